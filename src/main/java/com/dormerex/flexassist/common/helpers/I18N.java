/*
 * Keeps one Resources reference and returns string resources with each {n} placeholder replaced by
 * the nth argument's toString. init must run before _T, and later init calls keep the first
 * Resources.
 */
package com.dormerex.flexassist.common.helpers;

import android.content.res.Resources;

// A class for easy translation support

public class I18N {
    private static Resources resources;

    public static void init(Resources res) {
        if (resources == null) {
            resources = res;
        }
    }

    public static String _T(int resId, Object... args) {
        if (resources == null) {
            throw new RuntimeException("Forgot to initialize i18n");
        }

        String translation = resources.getString(resId);

        int index = 0;
        for (Object obj : args) {
            // Example: for a string "{0} of {1}" and arguments 3 and 5, the result is "3 of 5".
            translation = translation.replace("{" + index++ + "}", obj.toString());
        }

        return translation;
    }
}
