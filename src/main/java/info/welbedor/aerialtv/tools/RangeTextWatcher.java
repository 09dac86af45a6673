/*
 * Reports whether edited text parses as a number within inclusive bounds, calling the listener on
 * every text change.
 */
package info.welbedor.aerialtv.tools;

import android.text.Editable;
import android.text.TextWatcher;

public class RangeTextWatcher implements TextWatcher {
	private final float minValue;
	private final float maxValue;
	private final RangeListener listener;

	public RangeTextWatcher(final float min, final float max, final RangeListener listener) {
		minValue = min;
		maxValue = max;
		this.listener = listener;
	}

	@Override
	public void beforeTextChanged(final CharSequence c, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(final CharSequence c, int start, int before, int count) {
		validate(c);
	}

	@Override
	public void afterTextChanged(Editable e) {
	}

	public void validate(final CharSequence c) {
		if (isInRange(c))
			listener.onInRange();
		else
			listener.onOutOfRange();
	}

	/**
	 * Text that is not a number, including empty text, counts as out of range. With bounds 1 and
	 * 10, "10" is in range while "" and "11" are not. NaN fails both comparisons.
	 */
	private boolean isInRange(final CharSequence c) {
		boolean res;
		try {
			float value = Float.valueOf(c.toString());
			res = (value >= minValue && value <= maxValue);
		} catch (NumberFormatException ignored) {
			res = false;
		}
		return res;
	}

	public interface RangeListener {
		void onInRange();

		void onOutOfRange();
	}

}
