/*
 * Keeps its own copy of the items beside an adapter of string labels, so spinner positions match
 * indexes in items and getSelected can map a position back to its object. setSelected and
 * getSelected find nothing until setItems has run.
 */
package info.welbedor.common;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a spinner with items shown by their labels and reads the chosen item back.
 */
public class SpinnerSelector<T> {
    private final Spinner spinner;
    private final List<T> items = new ArrayList<>();

    public SpinnerSelector(Spinner spinner) {
        this.spinner = spinner;
    }

    public void setItems(List<T> items) {
        setItems(items, null);
    }

    /**
     * A null formatter labels each item with its toString.
     */
    public void setItems(List<T> items, UnitFormatter formatter) {
        this.items.clear();
        // Copied, so later changes to the caller's list do not shift positions.
        this.items.addAll(items);
        final List<String> labels = new ArrayList<>(items.size());
        for (T item : items) {
            labels.add(formatter == null ? String.valueOf(item) : formatter.format(item));
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(),
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * An item that is not in the list leaves the selection as it is.
     */
    public void setSelected(T item) {
        final int position = items.indexOf(item);
        // indexOf uses equals, so an equal item selects the first match.
        if (position >= 0) spinner.setSelection(position);
    }

    /**
     * Null while the spinner has no items.
     */
    public T getSelected() {
        final int position = spinner.getSelectedItemPosition();
        // The bounds check also covers the -1 (INVALID_POSITION) an empty spinner reports.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }
}
