/*
 * Caches each Typeface by asset path so that repeated lookups return one shared object. The lookup
 * and the creation both run under the cache's lock, so two threads asking for one path create it
 * only once.
 */
package me.zalvenia.sdk.internal;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Typefaces from the app's assets, loaded once per name.
 */
public class Typefaces {

    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface get(Context context, String assetPath) {
        synchronized (cache) {
            Typeface typeface = cache.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                cache.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
