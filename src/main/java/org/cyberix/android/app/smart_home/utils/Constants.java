/*
 * Static helpers that map home mode keys to captions taken from the application's string resources
 * and back again, plus a colour brightness scaler.
 */
package org.cyberix.android.app.smart_home.utils;

import android.graphics.Color;

import org.cyberix.android.app.smart_home.ApplicationSmartHome;
import org.cyberix.android.app.smart_home.R;

public class Constants {

    /**
     * Anything other than the three known keys, null included, gives "unknown".
     */
    public static String getHomeModeCaption(String value) {
        if ("onHoliday".equals(value))
            return ApplicationSmartHome.getContext().getString(R.string.on_holiday);
        else if ("notAtHome".equals(value))
            return ApplicationSmartHome.getContext().getString(R.string.not_at_home);
        else if ("atHome".equals(value))
            return ApplicationSmartHome.getContext().getString(R.string.at_home);
        else
            return "unknown";
    }

    /**
     * The reverse of getHomeModeCaption. A caption that matches none of the three resource strings
     * gives "unknown".
     */
    public static String getHomeModeValue(String caption) {
        if (ApplicationSmartHome.getContext().getString(R.string.on_holiday).equals(caption))
            return "onHoliday";
        else if (ApplicationSmartHome.getContext().getString(R.string.not_at_home).equals(caption))
            return "notAtHome";
        else if (ApplicationSmartHome.getContext().getString(R.string.at_home).equals(caption))
            return "atHome";
        else
            return "unknown";
    }

    /**
     * Scales each colour channel by factor and keeps alpha. For example, red 200 gives 300 at
     * factor 1.5, clamped to 255, and 100 at factor 0.5.
     */
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

}
