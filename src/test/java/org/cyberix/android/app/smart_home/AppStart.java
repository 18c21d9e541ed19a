package org.cyberix.android.app.smart_home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric against the server named by -Dserver (default: the stand-in at
 * https://127.0.0.1:8073) and prints the screen it settles on. Not a test: the README runs it with
 * `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.pointAt(System.getProperty("server", "https://127.0.0.1:8073"));
        System.out.println(Host.describe(Host.launch()));
    }
}
