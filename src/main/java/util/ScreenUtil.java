/*
 * Converts between dp and px and reads the screen width, all from the system display metrics.
 */
package util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen sizes from the system display metrics. The providers read them in static
 * initialisers, where no Context is at hand.
 */
public class ScreenUtil {

    /**
     * The metrics are read anew on every call.
     */
    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5
        // = 28 px.
        return (int) (dp * metrics().density + 0.5f);
    }

    public static int pxToDp(float px) {
        // 100 px at density 3 gives 33.33 + 0.5, cast to 33 dp.
        return (int) (px / metrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }
}
