/*
 * Stand-in for the log upload server behind LogSender's LOG_UPLOAD_URI (a server that can't be had here): HTTPS on
 * 127.0.0.1 (port 443 for LogSender) with a self-signed certificate made at start. It takes
 * PUT /put-handler.php?timestamp=&type=&email=&filename= with a gzip-compressed body (Content-Encoding gzip, else
 * 400), gunzips it, stores it as <storage>/<timestamp>/<filename>, appends "filename type email" to
 * <storage>/<timestamp>/uploads.txt and answers 200; it answers 500 when it cannot store the file. LogSender's host
 * name is mapped to 127.0.0.1 on its side with -Djdk.net.hosts.file.
 *
 * By hand: LogUploadServer <storage folder> [port]
 */
package vc.bjn.catalyst.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class LogUploadServer implements Closeable {
    private final Path storage;
    private final HttpsServer server;

    public LogUploadServer(Path storage, int port) throws IOException {
        this.storage = storage;
        server = StandInHttp.https(port);
        StandInHttp.serve(server, "/put-handler.php", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInHttp.params(exchange.getRequestURI().getRawQuery());
        if (!exchange.getRequestMethod().equals("PUT") || !params.containsKey("timestamp") || !params.containsKey("filename")
                || !"gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            StandInHttp.respond(exchange, 400, "text/plain", "a gzip-compressed PUT with timestamp and filename expected");
            return;
        }
        try (InputStream body = new GZIPInputStream(exchange.getRequestBody())) {
            // Only the last name element of timestamp and filename is used, so a value that holds
            // folders is still stored directly under <storage>/<timestamp>.
            Path folder = Files.createDirectories(storage.resolve(Paths.get(params.get("timestamp")).getFileName()));
            Files.copy(body, folder.resolve(Paths.get(params.get("filename")).getFileName()), StandardCopyOption.REPLACE_EXISTING);
            String line = params.get("filename") + " " + params.get("type") + " " + params.get("email") + "\n";
            Files.write(folder.resolve("uploads.txt"), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        StandInHttp.respond(exchange, 200, "text/plain", "OK");
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new LogUploadServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("Log upload server on https://127.0.0.1:" + (args.length > 1 ? args[1] : "443")
                + "/put-handler.php, storing in " + args[0]);
    }
}
