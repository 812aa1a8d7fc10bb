package dev.pages.hakimherab;

import static org.junit.Assert.*;

import android.util.Base64;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** The HTTPS calls and the upload / download, against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpsTest {
    static final char[] PASS = "secret".toCharArray();
    /**
     * Static and filled only while still null, so later tests reuse the same generated
     * certificate.
     */
    static KeyStore keys;
    final Map<String, Object> seen = new HashMap<>();
    HttpsServer server;
    String url;
    /**
     * Captured when the test instance is created, before any test changes the default, so stop can
     * restore it.
     */
    SSLSocketFactory deviceDefault = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before public void serve() throws Exception {
        if (keys == null) {
            File p12 = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keyalg", "RSA", "-alias", "server", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "secret")
                    .start();
            // A non-zero exit means there is no key store, so the test fails here rather than on a
            // missing file.
            assertEquals(0, p.waitFor());
            keys = KeyStore.getInstance("PKCS12");
            keys.load(new FileInputStream(p12), PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port; url reads it back after start.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            seen.put("method", ex.getRequestMethod());
            seen.put("admin", ex.getRequestHeaders().getFirst("X-Admin-Key"));
            seen.put("master", ex.getRequestHeaders().getFirst("X-Master-Key"));
            seen.put("type", ex.getRequestHeaders().getFirst("Content-Type"));
            seen.put("body", body);
            // /img answers the four-byte PNG signature under a content type that carries a
            // parameter; every other path answers "got" plus the body length, for example "got 7"
            // for {"a":1}.
            byte[] out = ex.getRequestURI().getPath().equals("/img") ? new byte[]{(byte) 0x89, 'P', 'N', 'G'}
                    : ("got " + body.length).getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", ex.getRequestURI().getPath().equals("/img")
                    ? "image/png; charset=x" : "text/plain");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        url = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes the device trust the server's certificate, as if a public CA had signed it. */
    void trustServer() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    @After public void stop() {
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceDefault);
        server.stop(0);
    }

    @Test public void httpSendsTheKeyAndBodyAndAnswersThePage() throws Exception {
        trustServer();
        Bridge b = new Bridge();
        // The fourth argument is the key: a plain value is sent as X-Admin-Key, and the JSON body
        // goes out with a UTF-8 JSON content type.
        b.call("http", 1, "POST", url + "/api", "adm1", "{\"a\":1}");
        assertEquals("window.__http(1,200,\"got 7\")", b.await("window.__http(1,"));
        assertEquals("adm1", seen.get("admin"));
        assertEquals("application/json; charset=utf-8", seen.get("type"));
        assertEquals("{\"a\":1}", new String((byte[]) seen.get("body"), "UTF-8"));
        // A key prefixed with M: is sent as X-Master-Key without the prefix and with no admin
        // header; an empty GET body gives "got 0".
        b.call("http", 2, "GET", url + "/api", "M:mk", "");
        assertEquals("window.__http(2,200,\"got 0\")", b.await("window.__http(2,"));
        assertEquals("mk", seen.get("master"));
        assertNull(seen.get("admin"));
    }

    @Test public void httpRefusesPlainHttp() throws Exception {
        Bridge b = new Bridge();
        // Port 1 is never contacted: a non-https URL fails up front with status 0 and this error
        // text.
        b.call("http", 3, "GET", "http://127.0.0.1:1/api", "", "");
        assertEquals("window.__http(3,0,\"ERR:IOException:https only\")", b.await("window.__http(3,"));
    }

    @Test public void anUntrustedServerIsRetriedOnceWithTheBundledRoots() throws Exception {
        Bridge b = new Bridge();
        // trustServer isn't called, so the default trust rejects the self-signed certificate.
        b.call("http", 4, "GET", url + "/api", "", "");
        String js = b.await("window.__http(4,");
        assertTrue(js, js.startsWith("window.__http(4,0,\"ERR:SSLHandshakeException:"));
        // The fallback store is built from roots.pem, none of whose roots signed this server.
        assertTrue(js, js.contains(" | fb:SSLHandshakeException:"));
        SSLSocketFactory fb = b.a.fallbackFactory();
        // The fallback factory is built once and cached.
        assertSame(fb, b.a.fallbackFactory());
        try (SSLSocket s = (SSLSocket) fb.createSocket("127.0.0.1", server.getAddress().getPort())) {
            // Sockets from it allow only TLS 1.2.
            assertArrayEquals(new String[]{"TLSv1.2"}, s.getEnabledProtocols());
        }
    }

    @Test public void uploadSendsTheCachedFileAndDownloadAnswersADataUrl() throws Exception {
        trustServer();
        Bridge b = new Bridge();
        byte[] photo = {1, 2, 3, 4, 5, 6, 7};
        // mediaUp reads its file by name from the activity's media directory, so the bytes are
        // placed there first.
        Files.write(new File(b.a.mdir(), "i1.jpg").toPath(), photo);
        b.call("mediaUp", 5, url + "/up", "adm", "i1.jpg", "image/jpeg");
        assertEquals("window.__http(5,200,\"got 7\")", b.await("window.__http(5,"));
        assertArrayEquals(photo, (byte[]) seen.get("body"));
        assertEquals("image/jpeg", seen.get("type"));
        assertEquals("adm", seen.get("admin"));
        b.call("mediaGet", 6, url + "/img", "", "image/jpeg");
        // The data URL takes its type from the server's answer, with the parameter dropped, rather
        // than from the requested image/jpeg, and its slash comes escaped as \/ inside the quoted
        // string.
        assertEquals("window.__http(6,200,\"data:image\\/png;base64,"
                + Base64.encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Base64.NO_WRAP) + "\")",
                b.await("window.__http(6,"));
        assertEquals("GET", seen.get("method"));
        // A name that steps out of the media directory gets no answer on the page within the 300
        // ms wait.
        b.call("mediaUp", 7, url + "/up", "adm", "../i1.jpg", "image/jpeg");
        Thread.sleep(300);
        assertFalse(b.js().startsWith("window.__http(7,"));
    }
}
