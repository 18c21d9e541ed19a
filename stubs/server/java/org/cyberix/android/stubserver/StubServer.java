// Stand-in for the cloud IoT server (the real one can't be had here): its start, TLS and routing of the REST routes, the event websocket and the version probe.
package org.cyberix.android.stubserver;

import static org.cyberix.android.stubserver.State.o;
import static org.cyberix.android.stubserver.State.put;
import static org.cyberix.android.stubserver.State.str;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in of the cloud IoT server for this app's tests and runs. It serves the REST routes and
 * the event websocket (api/v1/event_ws) over HTTPS on 127.0.0.1 at a port ending in 73, and the
 * plain-HTTP version probe at the same port ending in 71, on in-memory state loaded from the seed
 * file (system property stub.seed, default stubs/server/seed.json). The TLS key is read from
 * stub.keystore (default target/stub-certs/server.p12, PKCS12, password "changeit"); access tokens
 * live stub.tokenSeconds (default 3600). Tests start it in-process with {@link #start(int)}.
 */
public final class StubServer {
    private final int port;
    private final State state;
    private final Home home;
    private final Api api;
    private final Http https;
    private final Http http;
    private final java.util.Set<String> broken = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private StubServer(int port) throws Exception {
        if (port % 100 != 73) {
            throw new IllegalArgumentException("The HTTPS port must end in 73 (the app probes the same port ending in 71)");
        }
        this.port = port;
        state = new State(Paths.get(System.getProperty("stub.seed", "stubs/server/seed.json")));
        home = new Home(state);
        api = new Api(state, home);
        char[] password = "changeit".toCharArray();
        var ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore", "target/stub-certs/server.p12")))) {
            ks.load(in, password);
        }
        var kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        var tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        var secure = tls.getServerSocketFactory().createServerSocket();
        var plain = new ServerSocket();
        try {
            for (ServerSocket s : new ServerSocket[]{secure, plain}) {
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress("127.0.0.1", s == secure ? port : port - 2), 50);
            }
        } catch (Exception e) {
            secure.close();
            plain.close();
            state.shutdown();
            throw e;
        }
        https = new Http(secure, r -> {
            if (broken.contains(r.path)) {
                throw new IllegalStateException("Back end failed on " + r.path);
            }
            return api.handle(r);
        }, state);
        http = new Http(plain, r -> "GET".equals(r.method) && "/api/v1/version".equals(r.path)
                ? Api.json(200, Api.version()) : new Http.Response(404, "text/plain", "Not found"), null);
    }

    /** Starts a server with fresh state from the seed on the given HTTPS port (ending in 73). */
    public static StubServer start(int httpsPort) {
        try {
            return new StubServer(httpsPort);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the stub server on port " + httpsPort, e);
        }
    }

    /** The base URL to give the app, e.g. https://127.0.0.1:8073. */
    public String url() {
        return "https://127.0.0.1:" + port;
    }

    /** Stops both listeners and closes every connection and websocket. */
    public void stop() {
        https.stop();
        http.stop();
        state.shutdown();
    }

    /**
     * Hands in a value a device reports, as a sensor or meter would: the property changes, a
     * PROP_CHANGE is pushed, and the journal and the guard react. A value starting with "{" is
     * taken as a JSON object; a plain value on a meter sets its current reading.
     */
    public void reportProperty(String controllerId, String nodeId, String propertyId, String value) {
        synchronized (state) {
            var d = device(controllerId, nodeId);
            var p = Home.prop(d, propertyId, false);
            if (p == null) {
                throw new IllegalArgumentException("No property " + propertyId + " on " + str(d, "title"));
            }
            home.setProperty(d, p, value.trim().startsWith("{") ? JsonParser.parseString(value) : new JsonPrimitive(value), null);
        }
    }

    /** Hands in a fault of the server's back end: requests on this path (e.g. api/v1/user) then fail with 500. */
    public void breakRoute(String path) {
        broken.add("/" + path);
    }

    /** Ends a fault handed in by {@link #breakRoute}: requests on this path are served again. */
    public void repairRoute(String path) {
        broken.remove("/" + path);
    }

    /** Hands in a network drop: every open websocket is cut without a close frame. */
    public void dropSockets() {
        state.dropSockets();
    }

    /** Hands in a device's new connection status (ONLINE, OFFLINE, NOT_WORKING...). */
    public void reportDeviceStatus(String controllerId, String nodeId, String status) {
        synchronized (state) {
            home.setStatus(device(controllerId, nodeId), status);
        }
    }

    /** Hands in a camera that scanned the app's QR code: it joins the house and ADD_FLUSSONIC_CAMERA_QR is pushed. */
    public void provisionQrCamera(String qrContent) {
        var m = Pattern.compile("CAM:([^;]+)").matcher(qrContent);
        synchronized (state) {
            var qr = m.find() ? state.qrCameras.remove(m.group(1)) : null;
            if (qr == null) {
                throw new IllegalArgumentException("Unknown or used QR code: " + qrContent);
            }
            var cam = put(api.newCamera(qr[0], state.user(qr[2]).getAsJsonArray("platforms").get(0).getAsString()),
                    "title", qr[1], "ip", "192.168.1.60:554", "serial", m.group(1));
            state.cameras.add(cam);
            state.push(qr[0], "ADD_FLUSSONIC_CAMERA_QR", o("camera", cam.deepCopy()));
            state.event(qr[0], "USER", "SUCCESS", "USER", qr[2], "Camera connected by QR: " + qr[1], qr[2]);
        }
    }

    private JsonObject device(String controllerId, String nodeId) {
        var d = home.device(controllerId, nodeId);
        if (d == null) {
            throw new IllegalArgumentException("No device " + controllerId + "/" + nodeId);
        }
        return d;
    }

    /** Starts the server (optional argument: the HTTPS port, default 8073) and keeps it running. */
    public static void main(String[] args) throws InterruptedException {
        var server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8073);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stub server at " + server.url() + " (version probe http://127.0.0.1:" + (server.port - 2) + "/api/v1/version)");
        Thread.currentThread().join();
    }
}
