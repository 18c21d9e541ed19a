/*
 * Holds one process-wide IAuthIot. getAuthIOT returns null until initAuthIOT has run.
 */
package org.cyberix.android.iotapi.net.utils;

import org.cyberix.android.iotapi.interfaces.IAuthIot;

public class Utils {

    private static IAuthIot mAuthIOT;

    public static void initAuthIOT(IAuthIot authIot) {
        mAuthIOT = authIot;
    }
    public static IAuthIot getAuthIOT() {
        return mAuthIOT;
    }
}
