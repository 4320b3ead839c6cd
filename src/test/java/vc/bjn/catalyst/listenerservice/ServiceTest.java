/*
 * Drives the running service through Storm on the broker and checks replies for hello, ping,
 * unknown commands and bodies that are not JSON, then health, reconnection and start-up failures.
 * Most tests share world.service and world.storm from TestWorld.get, so they depend on that one
 * service staying up; the last three start their own context or process through ServiceProcess and
 * close it.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.data.message.command.HelloRequest;
import vc.bjn.catalyst.data.message.command.Invitation;
import vc.bjn.catalyst.data.message.command.Ping;
import vc.bjn.catalyst.listenerservice.listener.AmqpListener;

/**
 * The service as ListenerServiceMain starts it, answering Storm on the local RabbitMQ.
 */
public class ServiceTest {
    private final TestWorld world = TestWorld.get();

    /**
     * Declared so that the field initializer's TestWorld.get may throw a checked exception.
     */
    public ServiceTest() throws Exception {
    }

    private JsonNode hello(long timestamp) throws Exception {
        HelloRequest hello = new HelloRequest();
        hello.setTimestamp(timestamp);
        // ask returns null after 30 seconds with no reply, which the reconnect test relies on.
        return world.storm.ask(TestWorld.SERVICE_ID, hello);
    }

    @Test
    public void helloRequestIsAnsweredWithItsTimestampAndTheVersion() throws Exception {
        // The timestamp must come back unchanged, so any long value works.
        JsonNode reply = hello(1765432100000L);
        assertEquals(1765432100000L, reply.get("timestamp").asLong());
        assertEquals(BuildVersion.get().toString(), reply.get("version").asText());
    }

    @Test
    public void pingTellsWhetherTheEndpointAcceptsConnections() throws Exception {
        Ping ping = new Ping();
        // The room server's HTTP port accepts connections, so pingable must be true.
        ping.setEndpoint(TestWorld.endpoint("open", ControlProtocol.TANDBERG_HTTP, world.rooms.getHttpPort()));
        assertTrue(world.storm.reply(TestWorld.SERVICE_ID, ping).get("pingable").asBoolean());
        // A port from closedPort, where nothing accepts, must give false.
        ping.setEndpoint(TestWorld.endpoint("closed", ControlProtocol.TANDBERG_HTTP, TestWorld.closedPort()));
        assertFalse(world.storm.reply(TestWorld.SERVICE_ID, ping).get("pingable").asBoolean());
    }

    @Test
    public void unknownCommandsAndControlProtocolsAreTheListenersFault() throws Exception {
        // Routing key user$serviceId.Command; a command name with no handler must get a LISTENER
        // fault.
        JsonNode noHandler = world.storm.send(ServiceProcess.AMQP_USER + "$" + TestWorld.SERVICE_ID + ".NoSuchCommand",
                "{}".getBytes(StandardCharsets.UTF_8), 30000);
        assertEquals("LISTENER", noHandler.get("whoseFault").asText());
        assertEquals("no handler for command NoSuchCommand", noHandler.get("error").asText());

        Invitation invitation = new Invitation();
        // A null control protocol gives the invitation no protocol to be handled by.
        invitation.setEndpoint(TestWorld.endpoint("unmanaged", null, world.rooms.getHttpPort()));
        invitation.setBridgeAddress("bridge.example");
        JsonNode unknownProtocol = world.storm.reply(TestWorld.SERVICE_ID, invitation);
        assertEquals("LISTENER", unknownProtocol.get("whoseFault").asText());
        assertEquals("unknown ControlProtocol", unknownProtocol.get("error").asText());
    }

    @Test
    public void aBodyThatIsNotJsonGetsNoReplyAndTheServiceGoesOn() throws Exception {
        // A body that is not JSON gets no reply within 3 seconds, so send returns null.
        assertNull(world.storm.send(ServiceProcess.AMQP_USER + "$" + TestWorld.SERVICE_ID + ".HelloRequest",
                "not json".getBytes(StandardCharsets.UTF_8), 3000));
        // A later hello is still answered, so the bad body did not stop consumption.
        assertEquals(7, hello(7).get("timestamp").asLong());
    }

    @Test
    public void healthPortSaysOkWhileDeliveriesArrive() throws Exception {
        // Makes sure a delivery has arrived before asking port 8880.
        hello(1);
        try (Socket socket = new Socket("127.0.0.1", 8880)) {
            // The first line the health socket sends must be OK.
            assertEquals("OK", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
        }
    }

    @Test
    public void theConsumerIsRestartedWhenTheBrokerDropsTheConnection() throws Exception {
        hello(1);
        int closed = 0;
        // rabbitmqctl -s prints one tab-separated line per connection: pid, then client
        // properties.
        for (String line : rabbitmqctl("list_connections", "pid", "client_properties").split("\n")) {
            // Every connection except Storm's own, recognised by its connection_name, is closed.
            if (!line.contains(Storm.CONNECTION_NAME)) {
                rabbitmqctl("close_connection", line.split("\t")[0], "test: broker drops the connection");
                closed++;
            }
        }
        assertTrue("no service connection found", closed > 0);
        // The service logs this line when it creates its listener again.
        world.service.await("Creating new listener.");
        // Hello is retried for up to 30 seconds, and each hello can itself wait 30, so this loop
        // can run close to a minute.
        for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; ) {
            JsonNode reply = hello(2);
            if (reply != null) {
                assertEquals(2, reply.get("timestamp").asLong());
                return;
            }
        }
        fail("no reply after the connection was recovered");
    }

    private static String rabbitmqctl(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("rabbitmqctl", "-s"));
        command.addAll(Arrays.asList(args));
        return ServiceProcess.run(command.toArray(new String[0]));
    }

    @Test
    public void anEmptyListenerServiceIdStopsTheStart() throws Exception {
        // The exception may come from creating the context or from listen; only its message is
        // checked.
        try (AnnotationConfigApplicationContext context = ServiceProcess.context(ServiceProcess.settings("listenerServiceId", ""))) {
            context.getBean(AmqpListener.class).listen();
            fail("listened without a listenerServiceId");
        } catch (RuntimeException e) {
            assertEquals("Missing required configuration 'listenerServiceId'.", e.getMessage());
        }
    }

    @Test
    public void aMissingConfigFileIsReported() throws Exception {
        // An empty temp folder has no config.properties; script gives the program a terminal.
        try (ServiceProcess service = ServiceProcess.terminal(Files.createTempDirectory("unconfigured"), "",
                ListenerServiceMain.class.getName())) {
            service.await("missing config.properties");
        }
    }

    @Test
    public void aPlainOrUndecryptableAmqpPasswordIsReported() throws Exception {
        try (ServiceProcess service = ServiceProcess.service(ServiceProcess.settings(
                "amqp.password", ServiceProcess.AMQP_PASSWORD, "listenerServiceId", "plain"))) {
            service.await("Please use --encrypt-password to encrypt the password.");
        }

        // Encrypted under a different username, so decrypting with the configured username's key
        // fails.
        String otherUsersPassword = new AesSecretKeyPasswordEncrypter().encrypt(ServiceProcess.AMQP_PASSWORD,
                "someone-else".getBytes(StandardCharsets.UTF_8));
        try (ServiceProcess service = ServiceProcess.service(ServiceProcess.settings(
                "amqp.password", otherUsersPassword, "listenerServiceId", "undecryptable"))) {
            // finish waits for the output to end; the output must show the error and no
            // connection.
            String output = service.finish();
            assertTrue(output, output.contains("Error decrypting password"));
            assertFalse("connected without the configured credentials", output.contains("Connected."));
        }
    }
}
