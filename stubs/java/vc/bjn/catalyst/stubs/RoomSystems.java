/*
 * Stand-in for the room systems the Listener Service controls (devices are not rebuilt here): five simulated
 * endpoints, one per control protocol, on 127.0.0.1. One HTTP port serves the Tandberg (/putxml, /getxml),
 * Polycom HDX (/a_manualdial.cgi, /a_apicommand.cgi, /systemstatus.xml), Polycom RealPresence (/rest/session,
 * /rest/conferences...) and Lifesize ICON (/rest/new, /rest/request/<session>/<call>) APIs, and one SSH port runs
 * the Lifesize commands (Apache MINA sshd), as does a plain line-based port like the Lifesize telnet command line
 * ("exit" closes it; it greets first). Each endpoint keeps its call state: dialing starts a call to the number
 * given, hanging up ends it, and status requests answer from it. Every request must carry the configured
 * username/password: Basic (Tandberg) or Digest (HDX) HTTP authentication, a /rest/session login and session_id
 * cookie (RealPresence), an LSBasic session (ICON), or an SSH password.
 *
 * By hand: RoomSystems <username> <password> [httpPort] [sshPort] [cliPort]
 */
package vc.bjn.catalyst.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RoomSystems implements Closeable {
    public static final String TANDBERG = "tandberg";
    public static final String HDX = "hdx";
    public static final String REALPRESENCE = "realpresence";
    public static final String ICON = "icon";
    public static final String SSH = "ssh";

    private static final String XML = "text/xml";
    private static final String JSON = "application/json";
    private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final Pattern SSH_DIAL = Pattern.compile("control call dial -p (\\S+) (\\S+)");

    private final ObjectMapper mapper = new ObjectMapper();
    private final String username;
    private final String password;
    /** base64 of username:password, as Basic and LSBasic authorization carry it */
    private final String credentials;
    /** number each endpoint is calling; no entry while idle */
    private final Map<String, String> calls = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer http;
    private final SshServer ssh;
    private final ServerSocket cli;

    public RoomSystems(String username, String password, int httpPort, int sshPort, int cliPort) throws IOException {
        this.username = username;
        this.password = password;
        credentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));

        http = StandInHttp.http(httpPort);
        StandInHttp.serve(http, "/", this::handle);

        ssh = SshServer.setUpDefaultServer();
        ssh.setHost("127.0.0.1");
        ssh.setPort(sshPort);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ssh.setPasswordAuthenticator((user, pass, session) -> username.equals(user) && password.equals(pass));
        ssh.setCommandFactory((channel, command) -> new LifesizeCommand(command));
        ssh.start();

        cli = new ServerSocket(cliPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptCli, "lifesize-cli");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getSshPort() {
        return ssh.getPort();
    }

    public int getCliPort() {
        return cli.getLocalPort();
    }

    /** @return the number the endpoint is calling, or null while it is idle */
    public String getCall(String endpoint) {
        return calls.get(endpoint);
    }

    private void dial(String endpoint, String number) {
        calls.put(endpoint, number);
    }

    private void hangUp(String endpoint) {
        calls.remove(endpoint);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String body = StandInHttp.body(exchange);

        if (path.startsWith("/rest/session")) {
            JsonNode login = mapper.readTree(body);
            ObjectNode reply = mapper.createObjectNode();
            boolean success = "Login".equals(login.path("action").asText())
                    && username.equals(login.path("user").asText()) && password.equals(login.path("password").asText());
            reply.put("success", success);
            if (success) {
                reply.putObject("session").put("sessionId", newSession());
            }
            StandInHttp.respond(exchange, 200, JSON, reply.toString());
        } else if (path.startsWith("/rest/conferences")) {
            String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            Matcher session = Pattern.compile("session_id=([\\w-]+)").matcher(cookie);
            if (!session.find() || !sessions.contains(session.group(1))) {
                StandInHttp.respond(exchange, 403, JSON, "{\"error\":\"login required\"}");
            } else {
                realPresence(exchange, path, body);
            }
        } else if (path.equals("/rest/new")) {
            if (("LSBasic " + credentials).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                StandInHttp.respond(exchange, 200, JSON, mapper.createObjectNode().put("session", newSession()).toString());
            } else {
                StandInHttp.respond(exchange, 401, JSON, "{}");
            }
        } else if (path.startsWith("/rest/request/")) {
            String[] parts = path.split("/");
            if (parts.length != 5 || !sessions.contains(parts[3])) {
                StandInHttp.respond(exchange, 401, JSON, "{}");
            } else {
                icon(exchange, parts[4], mapper.readTree(body));
            }
        } else if (path.equals("/putxml") || path.equals("/getxml")) {
            if (authorized(exchange, "Basic", TANDBERG)) {
                tandberg(exchange, path, body);
            }
        } else if (path.equals("/a_manualdial.cgi") || path.equals("/a_apicommand.cgi") || path.equals("/systemstatus.xml")) {
            if (authorized(exchange, "Digest", HDX)) {
                hdx(exchange, path, StandInHttp.params(body));
            }
        } else {
            StandInHttp.respond(exchange, 404, "text/plain", "no such page");
        }
    }

    private String newSession() {
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        return session;
    }

    //region Tandberg

    private void tandberg(HttpExchange exchange, String path, String body) throws Exception {
        // Any query on /getxml is ignored and the call status is returned, whereas a Tandberg
        // codec answers with the status subtree that its location parameter names.
        if (path.equals("/getxml")) {
            String call = getCall(TANDBERG);
            StandInHttp.respond(exchange, 200, XML, call == null ? "<EmptyResult/>"
                    : "<Status><Call item=\"1\"><RemoteNumber>" + call + "</RemoteNumber>"
                      + "<Status>Connected</Status></Call></Status>");
            return;
        }
        Document command = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        Element number = (Element) command.getElementsByTagName("Number").item(0);
        if (command.getElementsByTagName("Dial").getLength() > 0 && number != null) {
            dial(TANDBERG, number.getTextContent());
        } else if (command.getElementsByTagName("DisconnectAll").getLength() > 0) {
            hangUp(TANDBERG);
        } else {
            StandInHttp.respond(exchange, 400, XML, "<Result status=\"Error\"/>");
            return;
        }
        StandInHttp.respond(exchange, 200, XML, "<Result status=\"OK\"/>");
    }

    //endregion

    //region Polycom HDX

    private void hdx(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        if (path.equals("/a_manualdial.cgi")) {
            dial(HDX, form.get("dialnumber"));
            StandInHttp.respond(exchange, 200, "text/html", "<html>dialing</html>");
        } else if (path.equals("/a_apicommand.cgi")) {
            boolean hangUp = "hangup all".equals(form.get("apicommand"));
            if (hangUp) {
                hangUp(HDX);
            }
            StandInHttp.respond(exchange, 200, XML, "<apiresponse><command status=\""
                    + (hangUp ? "success" : "failed") + "\">" + form.get("apicommand") + "</command></apiresponse>");
        } else {
            StandInHttp.respond(exchange, 200, XML, "<SystemStatus><INACALL><STATE>"
                    + (getCall(HDX) == null ? "off" : "on") + "</STATE></INACALL></SystemStatus>");
        }
    }

    //endregion

    //region Polycom RealPresence

    private void realPresence(HttpExchange exchange, String path, String body) throws IOException {
        String method = exchange.getRequestMethod();
        if (path.equals("/rest/conferences") && method.equals("GET")) {
            ArrayNode conferences = mapper.createArrayNode();
            if (getCall(REALPRESENCE) != null) {
                conferences.addObject().put("id", 0).putArray("connections")
                        .addObject().put("address", getCall(REALPRESENCE)).put("state", "CONNECTED");
            }
            StandInHttp.respond(exchange, 200, JSON, conferences.toString());
        } else if (path.equals("/rest/conferences") || path.equals("/rest/conferences/0/connections")) {
            dial(REALPRESENCE, StandInHttp.params(body).get("address"));
            StandInHttp.respond(exchange, 200, JSON, "{\"id\":0}");
        } else if (path.equals("/rest/conferences/0") && "hangup".equals(StandInHttp.params(body).get("action"))) {
            hangUp(REALPRESENCE);
            StandInHttp.respond(exchange, 200, JSON, "{}");
        } else {
            StandInHttp.respond(exchange, 404, JSON, "{}");
        }
    }

    //endregion

    //region Lifesize ICON

    private void icon(HttpExchange exchange, String call, JsonNode request) throws IOException {
        ObjectNode reply = mapper.createObjectNode();
        if (call.equals("Conf_dialCall")) {
            dial(ICON, request.path("params").path("number").asText());
        } else if (call.equals("Conf_terminateConferenceCalls")) {
            hangUp(ICON);
        } else if (call.equals("Conf_getNumConnectedCalls")) {
            reply.put("total", getCall(ICON) == null ? 0 : 1);
        } else {
            StandInHttp.respond(exchange, 404, JSON, "{}");
            return;
        }
        StandInHttp.respond(exchange, 200, JSON, reply.toString());
    }

    //endregion

    //region Lifesize SSH

    private String lifesize(String command) {
        Matcher dial = SSH_DIAL.matcher(command);
        if (dial.matches()) {
            dial(SSH, dial.group(2));
        } else if (command.equals("control call hangup -a")) {
            hangUp(SSH);
        } else if (command.equals("status call active")) {
            String call = getCall(SSH);
            return call == null ? "ok,00\n" : "1,Connected," + call + "\nok,00\n";
        } else if (!command.equals("control wakeup")) {
            return "error,01\n";
        }
        return "ok,00\n";
    }

    private void acceptCli() {
        while (!cli.isClosed()) {
            try (Socket client = cli.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                 OutputStream out = client.getOutputStream()) {
                out.write("Lifesize command line\n".getBytes(StandardCharsets.UTF_8));
                for (String line = in.readLine(); line != null && !line.trim().equals("exit"); line = in.readLine()) {
                    out.write(lifesize(line.trim()).getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // the client went away, or the stand-in is closing
            }
        }
    }

    private final class LifesizeCommand implements Command {
        private final String command;
        private OutputStream out;
        private ExitCallback exit;

        private LifesizeCommand(String command) {
            this.command = command;
        }

        @Override
        public void start(ChannelSession channel, Environment env) throws IOException {
            out.write(lifesize(command).getBytes(StandardCharsets.UTF_8));
            out.flush();
            exit.onExit(0);
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }

    //endregion

    //region HTTP authentication

    private boolean authorized(HttpExchange exchange, String scheme, String realm) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        boolean valid;
        if (scheme.equals("Basic")) {
            valid = authorization.equals("Basic " + credentials);
        } else {
            valid = authorization.startsWith("Digest ") && digestValid(exchange.getRequestMethod(), authorization);
        }
        if (!valid) {
            exchange.getResponseHeaders().set("WWW-Authenticate", scheme.equals("Basic")
                    ? "Basic realm=\"" + realm + "\""
                    : "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + UUID.randomUUID() + "\"");
            StandInHttp.respond(exchange, 401, "text/plain", "unauthorized");
        }
        return valid;
    }

    private boolean digestValid(String method, String authorization) {
        Map<String, String> params = new HashMap<>();
        Matcher param = DIGEST_PARAM.matcher(authorization);
        while (param.find()) {
            params.put(param.group(1), param.group(2) != null ? param.group(2) : param.group(3));
        }
        // Any nonce is accepted, not only one this server issued, and the realm comes from the
        // client unchecked, whereas RFC 2617 has the server verify the nonce. Only the qop=auth
        // formula is computed, so a response made without qop does not match.
        String ha1 = md5(params.get("username") + ":" + params.get("realm") + ":" + password);
        String ha2 = md5(method + ":" + params.get("uri"));
        String expected = md5(ha1 + ":" + params.get("nonce") + ":" + params.get("nc") + ":" + params.get("cnonce")
                + ":" + params.get("qop") + ":" + ha2);
        return username.equals(params.get("username")) && expected.equals(params.get("response"));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    //endregion

    @Override
    public void close() throws IOException {
        http.stop(0);
        ssh.stop(true);
        cli.close();
    }

    public static void main(String[] args) throws Exception {
        RoomSystems rooms = new RoomSystems(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0,
                args.length > 3 ? Integer.parseInt(args[3]) : 0, args.length > 4 ? Integer.parseInt(args[4]) : 0);
        System.out.println("Room systems: HTTP on 127.0.0.1:" + rooms.getHttpPort()
                + " (Tandberg, HDX, RealPresence, ICON), SSH on 127.0.0.1:" + rooms.getSshPort()
                + " and command line on 127.0.0.1:" + rooms.getCliPort() + " (Lifesize)");
    }
}
