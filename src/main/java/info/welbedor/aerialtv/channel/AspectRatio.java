/*
 * Sizes a video rectangle against a width x height display area for each display mode, given the
 * stream's aspect ratio aspectWidth:aspectHeight. ORIGINAL, SIXTEEN_NINE and FOUR_THREE fit the
 * whole picture inside the area at the stream's ratio or a fixed one. CROP scales the picture up
 * until it covers the area, and STRETCH returns the area itself. Each constant also carries a
 * string resource for its label, and fromName maps a stored name back to a constant.
 */
package info.welbedor.aerialtv.channel;

import info.welbedor.aerialtv.R;

import java.util.HashMap;
import java.util.Map;

public enum AspectRatio {
    ORIGINAL(R.string.asp_original, new Calculator() {
        @Override
        public Size calculate(int width, int height, long aspectWidth, long aspectHeight) {
            return calculateFit(width, height, aspectWidth, aspectHeight);
        }
    }),
    SIXTEEN_NINE(R.string.asp_16_9, new Calculator() {
        @Override
        public Size calculate(int width, int height, long aspectWidth, long aspectHeight) {
            return calculateFit(width, height, 16, 9);
        }
    }),
    FOUR_THREE(R.string.asp_4_3, new Calculator() {
        @Override
        public Size calculate(int width, int height, long aspectWidth, long aspectHeight) {
            return calculateFit(width, height, 4, 3);
        }
    }),
    CROP(R.string.asp_crop, new Calculator() {
        @Override
        public Size calculate(int width, int height, long aspectWidth, long aspectHeight) {
            return calculateFill(width, height, aspectWidth, aspectHeight);
        }
    }),
    STRETCH(R.string.asp_stretch, new Calculator() {
        @Override
        public Size calculate(int width, int height, long aspectWidth, long aspectHeight) {
            // Passing the area as its own ratio makes tooTall false, so the result is (height *
            // width / height, height), which is (width, height) whenever height is nonzero.
            return calculateFit(width, height, width, height);
        }
    });

    public static final AspectRatio DEFAULT = ORIGINAL;

    private final int stringResId;
    private final Calculator calculator;

    /**
     * Keyed by name(), the same string Channel.write stores, so a saved ratio maps back to its
     * constant here.
     */
    private static final Map<String, AspectRatio> BY_NAME = new HashMap<>(AspectRatio.values().length);
    static {
        for (AspectRatio value : AspectRatio.values()) {
            BY_NAME.put(value.name(), value);
        }
    }
    /**
     * Any name with no constant, including null, yields the fallback rather than an exception.
     */
    public static AspectRatio fromName(String name, AspectRatio fallback) {
        AspectRatio res = BY_NAME.get(name);
        return res == null ? fallback : res;
    }
    AspectRatio(int stringResId, Calculator calculator) {
        this.stringResId = stringResId;
        this.calculator = calculator;
    }

    public int getStringResId() {
        return stringResId;
    }
    public Size calculate(int width, int height, long aspectWidth, long aspectHeight) {
        return calculator.calculate(width, height, aspectWidth, aspectHeight);
    }

    // Largest size with the given aspect ratio that fits inside width x height
    private static Size calculateFit(int width, int height, long aspectRatioWidth, long aspectRatioHeight) {
        // The products are long because the ratio parameters are long, which keeps large sizes
        // from overflowing int. Example: a 1920x1200 area at 16:9 gives 1200*16=19200 >
        // 1920*9=17280, so the result is 1920 x 1920*9/16 = 1920x1080. Division truncates, and a
        // zero ratio width throws ArithmeticException on this branch.
        boolean tooTall = height * aspectRatioWidth > width * aspectRatioHeight;
        if (tooTall) {
            return new Size(width, (int)(width * aspectRatioHeight / aspectRatioWidth));
        } else {
            // Example: a 1920x1080 area at 4:3 gives 4320 <= 5760, so the result is 1080*4/3 =
            // 1440 wide by 1080 high.
            return new Size((int)(height * aspectRatioWidth / aspectRatioHeight), height);
        }
    }

    // Smallest size with the given aspect ratio that covers width x height
    private static Size calculateFill(int width, int height, long aspectRatioWidth, long aspectRatioHeight) {
        // The test is the reverse of calculateFit, so the result overflows the area in one
        // dimension instead. Example: a 1920x1080 area at 4:3 is too wide, giving 1920 x 1920*3/4
        // = 1920x1440, which is taller than the area.
        boolean tooWide = height * aspectRatioWidth < width * aspectRatioHeight;
        if (tooWide) {
            return new Size(width, (int)(width * aspectRatioHeight / aspectRatioWidth));
        } else {
            return new Size((int)(height * aspectRatioWidth / aspectRatioHeight), height);
        }
    }

    /**
     * An immutable result whose private constructor means only the calculators above create
     * instances.
     */
    public static class Size {
        public final int width;
        public final int height;

        private Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Lets each enum constant supply its own sizing rule, which AspectRatio.calculate delegates
     * to.
     */
    private interface Calculator {
        Size calculate(int width, int height, long aspectRatioWidth, long aspectRatioHeight);
    }
}
