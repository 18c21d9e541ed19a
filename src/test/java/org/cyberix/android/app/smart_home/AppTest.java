package org.cyberix.android.app.smart_home;

import org.cyberix.android.stubserver.StubServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's job tests: a fresh stand-in server for each test, on the port pair given by
 * -Dstub.testPort (default 18073, with plain HTTP on 18071), and the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(Integer.getInteger("stub.testPort", 18073));
        Host.pointAt(server.url());
    }

    @After
    public void stopServer() {
        try {
            Host.shutdown();
        } finally {
            server.stop();
        }
    }
}
