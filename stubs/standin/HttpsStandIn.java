/*
 * Stand-in plumbing, not the app's code: an HTTPS server on this machine for a host name that the
 * app's code names. The JVM's hosts file (-Djdk.net.hosts.file, made by the build) maps the name to
 * a loopback address; the server listens there on https's own port with the key pair that the build
 * makes (-Dstandin.keyStore), whose certificate the JVM's trust store holds. The stand-in servers of
 * this folder are started, and answer, through it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsStandIn {

    private HttpsStandIn() {
    }

    /** A server for the host, not yet started: the caller adds its contexts, then starts it. */
    public static HttpsServer create(String host) throws IOException {
        final char[] password = System.getProperty("standin.keyStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keyStore"))) {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            final SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(Executors.newCachedThreadPool());
            return server;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Answers the exchange with the status and the body of the content type (an empty body sends none). */
    public static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
