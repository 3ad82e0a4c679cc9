package com.dormerex.cyberlib.common;

import android.content.res.Resources;

public class I18N {
    private static Resources resources = null;

    /**
     * Only the first call takes effect. Later Resources are ignored.
     */
    public static void init(Resources resources) {
        if (I18N.resources == null)
            I18N.resources = resources;
    }

    /**
     * Translate a string, replacing {N} with any following parameters
     * If no parameters following, will return simple lookup
     */
    public static String _T(int resID, Object... params) {
        // Calling _T before init throws.
        if (resources == null) {
            throw new RuntimeException("Forgot to initialize i18n");
        }

        String str = resources.getString(resID);
        // Placeholders are replaced in index order: "Count {0}" with 3 gives "Count 3". A null
        // parameter throws.
        for (int i = 0; i < params.length; i++) {
            str = str.replace("{" + i + "}", params[i].toString());
        }

        return str;
    }
}
