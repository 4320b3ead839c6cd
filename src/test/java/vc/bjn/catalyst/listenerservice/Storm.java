/*
 * Acts as the sending side for tests: one channel publishes commands to the enterprise's topic
 * exchange and polls a private reply queue. The constructor declares the exchange, creates a
 * server-named queue and binds it under a random replyTo routing key, which every command carries.
 * send matches replies by a fresh correlation id and discards any others it pulls; ask builds the
 * routing key from the command's class name, and reply further requires that a reply came.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.util.UUID;

import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

/**
 * Plays Storm on the local broker: publishes commands on the listener exchange and reads the replies.
 */
final class Storm {
    static final ObjectMapper MAPPER = new ApplicationConfig().objectMapper();
    static final String CONNECTION_NAME = "storm-test";
    /**
     * The exchange name is derived from the AMQP user name.
     */
    private static final String EXCHANGE = AmqpConnectionParams.attendingExchangeForEnterprise(ServiceProcess.AMQP_USER);

    private final Channel channel;
    private final String replyQueue;
    /**
     * Random per instance, so this queue is bound only to its own reply key.
     */
    private final String replyTo = ServiceProcess.AMQP_USER + "$storm." + UUID.randomUUID();

    Storm() throws IOException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setPort(5672);
        factory.setUsername(ServiceProcess.AMQP_USER);
        factory.setPassword(ServiceProcess.AMQP_PASSWORD);
        // connection_name lets ServiceTest tell this connection apart when it closes the others.
        factory.getClientProperties().put("connection_name", CONNECTION_NAME);
        Connection connection = factory.newConnection();
        channel = connection.createChannel();
        // The third argument makes the topic exchange durable.
        channel.exchangeDeclare(EXCHANGE, AmqpConnectionParams.TOPIC_EXCHANGE, true);
        // The no-argument declare makes a server-named, exclusive, auto-delete queue.
        replyQueue = channel.queueDeclare().getQueue();
        channel.queueBind(replyQueue, EXCHANGE, replyTo);
    }

    /** Sends the command to the service and returns the reply, or null when none came within the time. */
    JsonNode ask(String serviceId, Object command) throws Exception {
        return send(ServiceProcess.AMQP_USER + "$" + serviceId + "." + command.getClass().getSimpleName(),
                MAPPER.writeValueAsBytes(command), 30000);
    }

    JsonNode send(String routingKey, byte[] body, long timeout) throws Exception {
        String correlationId = UUID.randomUUID().toString();
        // replyTo matches the binding key above; correlationId tells this call's reply from
        // earlier ones.
        channel.basicPublish(EXCHANGE, routingKey,
                new AMQP.BasicProperties.Builder().replyTo(replyTo).correlationId(correlationId).build(), body);
        for (long deadline = System.currentTimeMillis() + timeout; System.currentTimeMillis() < deadline; ) {
            // autoAck is true, so a reply with another correlation id, e.g. a late one after an
            // earlier timeout, is taken and dropped.
            GetResponse reply = channel.basicGet(replyQueue, true);
            if (reply == null) {
                // Waits 50 ms between polls of an empty queue.
                Thread.sleep(50);
            } else if (correlationId.equals(reply.getProps().getCorrelationId())) {
                return MAPPER.readTree(reply.getBody());
            }
        }
        // null once timeout milliseconds pass with no matching reply.
        return null;
    }

    JsonNode reply(String serviceId, Object command) throws Exception {
        JsonNode reply = ask(serviceId, command);
        assertNotNull("no reply to " + command, reply);
        return reply;
    }
}
