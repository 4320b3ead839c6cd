package vc.bjn.catalyst.listenerservice.listener;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springbyexample.bean.scope.thread.ThreadScopeRunnable;

import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.message.result.ErrorResult;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

/**
 * AMQP Listener that invokes the appropriate command handler when we receive a
 * request to perform the command.
 */
public class ListenerConsumer extends DefaultConsumer {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ListenerConsumer.class);

    private final ObjectMapper objectMapper;
    private final Handlers handlers;
    private final String enterpriseName;

    /**
     * AmqpListener maintains our last-message timestamp for storm detection.
     */
    private final AmqpListener listener;

    /**
     * Make a new ListenerConsumer.
     *
     * @param enterpriseName name of the Storm enterprise in which we're operating.
     * @param channel AMQP channel we use to receive and send messages.
     * @param objectMapper a mapper we use to deserialize commands
     * @param handlers a set of handlers to deal with incoming commands and issue replies
     */
    public ListenerConsumer(String enterpriseName, Channel channel, ObjectMapper objectMapper, // NOPMD - ListenerConsumer
                                                                                  // is too simple to officially count
                                                                                  // as DataClass

            Handlers handlers, // NOPMD - Handlers is not a data bundle
            AmqpListener listener) {
        super(channel);

        this.enterpriseName = enterpriseName;
        this.objectMapper = objectMapper;
        this.handlers = handlers;
        this.listener = listener;
    }

    /**
     * Invoke the appropriate handler for this command, and send a reply
     * with the result.
     */
    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, // NOPMD - use of shared data
            AMQP.BasicProperties properties, byte[] body) {

        // Every delivery resets the watchdog before any parsing, so even unusable messages count
        // as activity.
        listener.onDelivery();

        String topic = envelope.getRoutingKey();
        LOGGER.trace("received command (topic={}) {}", topic,
                new String(body));

        // Assumes at least one dot in the routing key. For example, "acme$12345.getStatus" gives
        // "getStatus".
        String commandName = topic.split("\\.")[1];

        ListenerTask task = new ListenerTask(commandName, envelope, properties,
                body);

        // Each command runs on its own daemon thread, so the consumer thread returns at once and a
        // slow handler does not hold up later deliveries. ThreadScopeRunnable wraps the task in a
        // thread scope for its run.
        Thread thread = new Thread(new ThreadScopeRunnable(task));
        thread.setName(this.getClass().getSimpleName() + "#handleDelivery[" + commandName + "]");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Task to run the command handler in a separate thread and compose/send the
     * reply message.
     */
    private final class ListenerTask implements Runnable {

        private final String commandName;
        private final byte[] body; // NOPMD - mutable data is required
        private final AMQP.BasicProperties properties;
        private final Envelope envelope;

        public ListenerTask(String commandName, Envelope envelope,
                AMQP.BasicProperties properties, byte[] body) {
            this.commandName = commandName;
            this.body = body; // NOPMD - Mutable data required here
            this.properties = properties;
            this.envelope = envelope;

        }

        @Override
        public void run() {
            try {
                RemoteResult result;
                try {
                    // These two exceptions still produce a reply carrying an ErrorResult.
                    // ForwardsCompatibility is attributed to LISTENER, RemoteCommandException to
                    // EXTERNAL.
                    result = handlers.handle(commandName, body);
                } catch (ListenerServiceException.ForwardsCompatibility e) { // NOPMD - The Catalyst RemoteResult model
                                                    // accommodates all known use cases
                    // This is something that would benefit from another layer of logging, if possible...
                    result = new ErrorResult(e, EventSource.LISTENER);
                } catch (ListenerException.RemoteCommandException e) {
                    // With more time, we would most likely create additional
                    // RemoteResult handlers according to AMQP spec.

                    result = new ErrorResult(e, EventSource.EXTERNAL);
                }

                sendReply(properties.getReplyTo(),
                        properties.getCorrelationId(), result);
            } catch (JsonProcessingException e) { // NOPMD - Data objects all annotated
                LOGGER.error("json processing", e);
                throw new RuntimeException(e);
            } catch (IOException e) {
                LOGGER.error("io exception", e);
                throw new RuntimeException(e); // NOPMD - Exceptions logged only, not handled
            } catch (ListenerServiceException.BadCommand e) {
                // A bad command is logged only; no reply is sent to the requester.
                LOGGER.error("Bad command from Storm", e);
                LOGGER.error(new String(e.body));
            } catch (Throwable t) {
                LOGGER.error("uncaught exception in ListenerTask", t);
                // Rethrown after logging; this ends only this task's thread, and the finally block
                // still acks.
                throw t;
            } finally {
                try {
                    LOGGER.trace("acknowledging delivery tag {}",
                            envelope.getDeliveryTag());
                    // Always acked, whether the command succeeded, failed or got no reply, so no
                    // delivery is ever redelivered. Delivery tags belong to the channel that
                    // delivered them, hence this consumer's own channel.
                    getChannel().basicAck(envelope.getDeliveryTag(), false);
                } catch (IOException e) {
                    LOGGER.error("could not ack", e);
                }
            }
        }

        private void sendReply(String replyTo, String correlationId,
                RemoteResult result) throws JsonProcessingException, IOException {
            byte[] replyBytes = objectMapper.writeValueAsBytes(result);
            AMQP.BasicProperties replyProperties = AmqpConnectionParams
                    .persistentJSONBuilder().correlationId(correlationId)
                    .build();

            LOGGER.trace("sending reply for correlation id {}", correlationId);

            // The reply goes to the enterprise's exchange, with replyTo as the routing key and the
            // request's correlation id attached.
            getChannel().basicPublish(
                    AmqpConnectionParams
                            .attendingExchangeForEnterprise(enterpriseName),
                    replyTo, replyProperties, replyBytes);
        }

    }
}
