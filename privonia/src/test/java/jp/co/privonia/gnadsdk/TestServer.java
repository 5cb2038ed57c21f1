package jp.co.privonia.gnadsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The tests' stand-in servers: a local HTTPS MockWebServer that this JVM trusts, and the host's
 * part that the tests play (the main looper, the views).
 */
public final class TestServer {
    /**
     * A single localhost certificate, built once per JVM. Every server here presents it, and the
     * clients trust only it.
     */
    private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost").build();
    private static final HandshakeCertificates SERVER_CERTIFICATES = new HandshakeCertificates.Builder()
            .heldCertificate(CERTIFICATE).build();

    private TestServer() {
    }

    private static void trustTestCertificate() {
        HandshakeCertificates client = new HandshakeCertificates.Builder()
                .addTrustedCertificate(CERTIFICATE.certificate()).build();
        // Replaces the JVM-wide default, so every HttpsURLConnection opened later in this JVM, the
        // SDK's included, trusts the test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
    }

    /** An HTTPS server on localhost; point the SDK at {@code server.url(path)}. */
    public static MockWebServer start() throws IOException {
        trustTestCertificate();
        MockWebServer server = new MockWebServer();
        server.useHttps(SERVER_CERTIFICATES.sslSocketFactory(), false);
        // Port 0 lets the system pick a free port; read it back with getPort() or url().
        server.start(InetAddress.getByName("localhost"), 0);
        return server;
    }

    /**
     * An HTTPS server that this JVM uses as its proxy, for the addresses fixed in the code: it
     * answers the CONNECT, then the request itself, which keeps its own host in the Host header.
     */
    public static MockWebServer startAsProxy() throws IOException {
        trustTestCertificate();
        // A proxied request names a host other than localhost, so the usual hostname check would
        // reject the localhost certificate. This check accepts a peer only when it presents
        // exactly the test certificate.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                return session.getPeerCertificates()[0].equals(CERTIFICATE.certificate());
            } catch (Exception e) {
                return false;
            }
        });
        MockWebServer server = new MockWebServer();
        // True makes the server act as a tunnel: it answers CONNECT first, then switches the
        // socket to TLS.
        server.useHttps(SERVER_CERTIFICATES.sslSocketFactory(), true);
        server.start(InetAddress.getByName("localhost"), 0);
        // These are JVM-wide properties; stopProxy clears them so that later tests do not route
        // through a stopped server.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Queues the answer to the CONNECT that precedes a proxied request. */
    public static void enqueueTunnel(MockWebServer server) {
        // Each proxied request needs this queued ahead of its own response, because the CONNECT
        // uses up one queued answer.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
    }

    public static void stopProxy(MockWebServer server) throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.shutdown();
    }

    public static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds; the device's clock
     * moves on with the time waited.
     */
    public static void await(Callable<Boolean> condition) {
        await(condition, 10000);
    }

    public static void await(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            // Each round runs 20 ms of main-looper time, then sleeps 20 ms of real time so the
            // SDK's background threads can progress. An exception from the condition fails the
            // test.
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met within " + timeoutMillis + " ms");
    }

    /** How many threads of that name are running, e.g. HandlerThreads that the SDK started. */
    public static long threads(String name) {
        // Counts only live threads whose name matches exactly, at the moment of the call.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
    }

    /** Every view of the given type under root, in drawing order. */
    public static <T extends View> List<T> findViews(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself counts, and children follow depth-first in child order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findViews(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
