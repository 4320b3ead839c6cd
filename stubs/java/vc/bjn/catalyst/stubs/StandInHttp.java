/*
 * Shared part of the HTTP stand-ins in stubs/ (room systems, Exchange, log upload server): request and response
 * helpers, and HTTPS servers on 127.0.0.1 with a self-signed certificate that keytool makes at start (no key file
 * is committed).
 */
package vc.bjn.catalyst.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

final class StandInHttp {
    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();

    private StandInHttp() {
    }

    static HttpServer http(int port) throws IOException {
        return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    static HttpsServer https(int port) throws IOException {
        Path store = Files.createTempDirectory("stand-in-tls").resolve("stand-in.p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String password = new String(STORE_PASSWORD);
        try {
            // The certificate is valid for 7 days from when the server is created.
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
                    "-keysize", "2048", "-dname", "CN=localhost", "-validity", "7", "-storetype", "PKCS12",
                    "-keystore", store.toString(), "-storepass", password, "-keypass", password)
                    .redirectErrorStream(true).start();
            String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keyStore.load(in, STORE_PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, STORE_PASSWORD);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            return server;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("Cannot make a self-signed certificate", e);
        }
    }

    /** A request handler that may fail; the failure is answered with 500. */
    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    static void serve(HttpServer server, String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                respond(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
    }

    static String body(HttpExchange exchange) throws IOException {
        return IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
    }

    /** Decodes application/x-www-form-urlencoded text, as in a form body or a query string. */
    static Map<String, String> params(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // An empty body is sent with length -1, meaning no body at all. Length 0 would start a
        // chunked body instead.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
