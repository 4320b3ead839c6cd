package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Assume;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import vc.bjn.catalyst.data.config.FromUUID;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.listener.MulticastConfigListener;

/**
 * Config discovery on the multicast group. The listener and a sender run in a JVM inside a network namespace that
 * this test makes (only lo, multicast on, 224.0.0.0/4 routed to lo); nothing is sent from the host's namespace.
 */
public class MulticastConfigListenerTest {
    private static final String GROUP = "239.66.74.78";
    private static final int PORT = 48295;

    @Test
    public void configIceRequestsGetTheApiSettingsAndOtherMessagesNothing() throws Exception {
        // Skips rather than fails when not root, because ip netns add needs root; the check is by
        // user name only.
        Assume.assumeTrue("ip netns needs root", "root".equals(System.getProperty("user.name")));
        // A random eight-character suffix keeps concurrent or leftover namespaces apart, for
        // example relay-discovery-1a2b3c4d.
        String namespace = "relay-discovery-" + UUID.randomUUID().toString().substring(0, 8);
        ServiceProcess.run("ip", "netns", "add", namespace);
        try {
            ServiceProcess.run("ip", "-n", namespace, "link", "set", "lo", "up");
            ServiceProcess.run("ip", "-n", namespace, "link", "set", "lo", "multicast", "on");
            ServiceProcess.run("ip", "-n", namespace, "route", "add", "224.0.0.0/4", "dev", "lo");
            List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec", namespace));
            command.addAll(ServiceProcess.java(MulticastConfigListenerTest.class.getName()));
            // run requires exit status 0, which main reaches through System.exit(0) only after
            // every assertion has held.
            ServiceProcess.run(command.toArray(new String[0]));
        } finally {
            // Runs even when the child fails, so no namespace is left behind.
            ServiceProcess.run("ip", "netns", "delete", namespace);
        }
    }

    /** Inside the namespace: the listener started as ListenerServiceMain starts it, and Storm's side on the group. */
    public static void main(String[] args) throws Exception {
        // The service's own ObjectMapper, handed to the listener as the objectMapper bean and used
        // by receive to parse what arrives.
        ObjectMapper mapper = new ApplicationConfig().objectMapper();
        Map<String, Object> config = new HashMap<>();
        config.put("api.uri", "https://api.example/v1");
        config.put("api.name", "api.example");
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst puts these values ahead of other property sources, so api.uri and api.name
        // resolve to them; the response content must echo them as apiUri and apiHostName.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("config", config));
        context.getBeanFactory().registerSingleton("objectMapper", mapper);
        context.register(MulticastConfigListener.class);
        context.refresh();
        // The listener must be running before the sender starts sending on the group.
        context.getBean(MulticastConfigListener.class).start();

        // The sender binds the same port and joins the group, so it also receives its own commands
        // as well as the listener's responses.
        MulticastSocket socket = new MulticastSocket(PORT);
        socket.joinGroup(InetAddress.getByName(GROUP));
        // The half-second timeout is what ends each receive call.
        socket.setSoTimeout(500);
        // A fresh from id that differs from the listener's FromUUID, so these commands come from
        // another peer.
        String me = UUID.randomUUID().toString();
        List<JsonNode> responses = new ArrayList<>();
        // Resends the first config.ice up to 20 times, at least 500 ms each, so about 10 seconds
        // in all, in case the listener is not yet on the group when the first packet goes out; it
        // stops at the first response.
        for (int tries = 0; responses.isEmpty() && tries < 20; tries++) {
            send(socket, "{\"type\":\"command\",\"from\":\"" + me + "\",\"salt\":\"s1\",\"command\":\"config.ice\"}");
            receive(socket, mapper, responses);
        }
        // Each of the next three must get no response: s2 lists the listener's own id in exclude,
        // s3 is another command, and s4 comes from the listener's own id.
        send(socket, "{\"type\":\"command\",\"from\":\"" + me + "\",\"salt\":\"s2\",\"command\":\"config.ice\","
                + "\"exclude\":[\"" + FromUUID.getUUID() + "\"]}");
        send(socket, "{\"type\":\"command\",\"from\":\"" + me + "\",\"salt\":\"s3\",\"command\":\"config.other\"}");
        send(socket, "{\"type\":\"command\",\"from\":\"" + FromUUID.getUUID() + "\",\"salt\":\"s4\",\"command\":\"config.ice\"}");
        // Four half-second windows catch any late or unwanted response before counting.
        for (int i = 0; i < 4; i++) {
            receive(socket, mapper, responses);
        }

        // Exactly one response; an answer to s2, s3 or s4, or a late answer to a resent s1, would
        // make this 2 or more.
        assertEquals(1, responses.size());
        JsonNode response = responses.get(0);
        // The request's salt comes back as hiddenSalt, which ties the response to s1.
        assertEquals("s1", response.get("hiddenSalt").asText());
        assertEquals(FromUUID.getUUID(), response.get("from").asText());
        assertEquals("https://api.example/v1", response.get("content").get("apiUri").asText());
        assertEquals("api.example", response.get("content").get("apiHostName").asText());
        // Exits at once so nothing still running in this JVM can keep it from ending; status 0 is
        // what the parent test checks.
        System.exit(0);
    }

    private static void send(MulticastSocket socket, String message) throws Exception {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        // Each message goes as one UTF-8 datagram to the group address and port.
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(GROUP), PORT));
    }

    /** Collects the responses that arrive within half a second. */
    private static void receive(MulticastSocket socket, ObjectMapper mapper, List<JsonNode> responses) throws Exception {
        // A datagram longer than 1500 bytes is cut to the buffer and would then fail to parse.
        byte[] buffer = new byte[1500];
        try {
            while (true) {
                // A new packet each time resets its length to the full buffer; a reused one would
                // keep the previous datagram's shorter length.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                JsonNode message = mapper.readTree(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                // The sender's own commands come back on the group too; only messages of type
                // response are kept.
                if ("response".equals(message.path("type").asText())) {
                    responses.add(message);
                }
            }
        } catch (SocketTimeoutException e) {
            // nothing more for now
        }
    }
}
