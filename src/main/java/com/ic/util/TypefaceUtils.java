/*
 * Loads the Helvetica Neue font from assets on the first call and caches it in a static field.
 * Later calls return that same instance and ignore their context.
 */
package com.ic.util;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceUtils {
    private static final String HELVETICA_TYPE_NAME = "HelveticaNeue.ttf";
    
    private static Typeface helvetica;
    
    public static Typeface getHelvetica(Context context) {
        if (helvetica == null) {
            helvetica = Typeface.createFromAsset(context.getAssets(), HELVETICA_TYPE_NAME);
        }
        return helvetica;
    }

}
