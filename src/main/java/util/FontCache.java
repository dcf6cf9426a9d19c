/*
 * Loads typefaces from asset paths and keeps them in a map keyed by path. Each path is read only
 * once, and entries are never removed.
 */
package util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from the assets, each path read once.
 */
public class FontCache {

    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    /**
     * Synchronized so two callers cannot both load the same path.
     */
    public static synchronized Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = cache.get(assetPath);
        if (typeface == null) {
            // A missing asset throws here, and nothing is cached for it.
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            cache.put(assetPath, typeface);
        }
        return typeface;
    }
}
