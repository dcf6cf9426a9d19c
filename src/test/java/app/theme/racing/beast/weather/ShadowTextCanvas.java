/*
 * A Robolectric shadow of the native text calls on BaseCanvas that records each string instead of
 * drawing it. It collects text into one static list, and take() hands over and empties that list.
 * The list is shared by every canvas in the test run, so a test should call take() to drop earlier
 * text before it reads.
 */
package app.theme.racing.beast.weather;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeBaseCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * Native canvas drawing that notes each text instead of drawing it, so that tests can read
 * the widgets' text.
 */
@Implements(className = "android.graphics.BaseCanvas", isInAndroidSdk = false)
public class ShadowTextCanvas extends ShadowNativeBaseCanvas {

    /**
     * Static and unsynchronized: every canvas in the test JVM appends to this one list.
     */
    static final List<String> drawn = new ArrayList<>();

    @Implementation
    protected static void nDrawText(long canvas, String text, int start, int end, float x, float y,
                                    int flags, long paint) {
        // Only the drawn range from start up to end is recorded.
        drawn.add(text.substring(start, end));
    }

    @Implementation
    protected static void nDrawTextOnPath(long canvas, String text, long path, float hOffset, float vOffset,
                                          int flags, long paint) {
        // Text drawn along a path has no range arguments, so the whole string is recorded.
        drawn.add(text);
    }

    /** The text drawn since the last call. */
    static List<String> take() {
        List<String> text = new ArrayList<>(drawn);
        drawn.clear();
        return text;
    }
}
