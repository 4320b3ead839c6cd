package vc.bjn.catalyst.listenerservice.listener;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

/**
 * AMQP listener that subscribes to control commands, and dispatches them to the
 * appropriate handler method.
 */
@Component
@EnableScheduling
public class AmqpListener implements SchedulingConfigurer {
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpListener.class);

    @Autowired
    private Environment environment;

    @Autowired
    private Provider<Channel> channelProvider;
    private Channel channel;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private Handlers handlers;
    
    @Value("${amqp.username}")
    private String amqpUsername;
    
    @Value("${listenerServiceId}")
    private String listenerServiceId;

    private Consumer consumer;
    private String consumerTag;
    private String queueName;

    /**
     * Guards restartAmqp so the watchdog and failure callbacks never run overlapping restarts.
     */
    private AtomicBoolean restartInProgress = new AtomicBoolean();

    /**
     * Volatile because consumer delivery threads write it while the scheduler and health server
     * threads read it. It starts at construction time, so the first window counts as healthy.
     */
    private volatile long lastAmqpTime = System.currentTimeMillis();

    /** Number of milliseconds to go without receiving any AMQP messages before considering listener stuck. */
    private static final int STORM_TIMEOUT = 2 * 60 * 1000;

    /** Check the storm timeout once every minute. */
    private static final int STORM_CHECK = 60 * 1000;

    @PostConstruct
    private void init() {
        // Only the first channel comes from here; cleanupChannel replaces it on each restart.
        channel = channelProvider.get();
    }

    /** Should be called when a potential AMQP command is received.  Resets the storm detection window. */
    public void onDelivery() {
        lastAmqpTime = System.currentTimeMillis();
    }

    /* (non-Javadoc)
     * @see org.springframework.scheduling.annotation.SchedulingConfigurer#configureTasks(org.springframework.scheduling.config.ScheduledTaskRegistrar)
     */
    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // Fixed delay: each check starts 60000 ms after the previous one ended. Errors are logged
        // here rather than escaping the scheduled task.
        taskRegistrar.addFixedDelayTask(new Runnable() {
            @Override
            public void run() {
                try {
                    checkStorm();
                } catch (Throwable t) {
                    LOGGER.error("Error checking on Storm", t);
                }
            }
        }, STORM_CHECK);
    }

    /**
     * Storm watchdog.  We capture the last time we saw a delivery, and if we stay silent for too long we
     * attempt to reconnect our consumer and hope to recover the problem.  If the channel is closed or missing,
     * recovery may already be in progress, so we wait considerably longer before forcing a restart.
     */
    protected void checkStorm() {
        if (!isHealthy()) {
            LOGGER.error("Failed to hear from Storm within the last {}ms; attempting to reset consumer.", STORM_TIMEOUT);
            if (channel == null || !channel.isOpen()) {
                // With STORM_TIMEOUT at 120000 ms, a closed or missing channel is left alone until
                // 480000 ms (8 minutes) of silence. Between 2 and 8 minutes the watchdog only
                // logs.
                if (System.currentTimeMillis() - lastAmqpTime < 4 * STORM_TIMEOUT) {
                    LOGGER.error("Channel is null or not currently open (but recovery may be in progress). Doing nothing for now.");
                    return;
                } else {
                    LOGGER.error(
                        "Channel has been closed or null for a long time.  Will attempt to create a new consumer anyway.");
                }
            }

            restartAmqp();
        } else {
            LOGGER.info("Last AMQP delivery was at {}, {} ago", lastAmqpTime, System.currentTimeMillis() - lastAmqpTime);
        }
    }

    /** If amqp fails, this can be called to try to reset our state to clean and restart AMQP. */
    public void restartAmqp() {
        // A caller that loses this race returns at once; it neither waits for nor repeats the
        // running restart.
        if (!restartInProgress.compareAndSet(false, true)) {
            return;
        }
        try {
            LOGGER.info("Restarting AMQP after problems!");
            cleanupChannel();

            LOGGER.info("Creating new listener.");
            listen();
        } finally {
            // Cleared even when listen throws (for example when listenerServiceId is missing), so
            // a later restart can try again.
            restartInProgress.set(false);
        }
    }

    /** Clean up our current state. */
    private void cleanupChannel() {
        if (channel != null && channel.isOpen()) {
            try {
                channel.close();
            } catch (IOException e) {
                LOGGER.error("Got error closing channel", e);
            }
        }

        // The replacement channel is fetched before the cancel and queue delete, so both go
        // through the new channel.
        channel = channelProvider.get();
        if (consumerTag != null && channel != null) {
            try {
                channel.basicCancel(consumerTag);
            } catch (IOException e) {
                LOGGER.error("Cancel of stale consumer failed, but we're resetting it anyway.", e);
            }
            consumerTag = null;
        }

        // queueName and consumerTag hold only the values from the most recent listen(topic) call.
        if (channel != null && queueName != null) {
            try {
                channel.queueDelete(queueName);
            } catch (IOException e) {
                LOGGER.error("Deletion of queue failed, but we're resetting so it's okay", e);
            }
        }
    }

    /**
     * Listen for commands.
     */
    public void listen() {
        // A missing username is only logged; the topics below are still built, containing "null".
        if (this.amqpUsername == null) {
            LOGGER.error("amqp.username is not set." 
                        + "  Please specify the amqp.username and amqp.password in config.properties.");
        }
        // One consumer serves both subscriptions and is tied to the current channel, so it is
        // rebuilt after every channel replacement.
        consumer = new ListenerConsumer(amqpUsername, channel, objectMapper, handlers, this);
        // Throws when listenerServiceId is missing, in which case the exchange polling
        // subscription below is never made.
        listenForControlCommands();
        listenForExchangeCalendarPolling();

        // Assume no commands for first window
        lastAmqpTime = System.currentTimeMillis();
    }

    /**
     * Listen to commands for ourself.
     *
     */
    protected void listenForControlCommands() {
        if (this.listenerServiceId !=  null && !this.listenerServiceId.isEmpty()) {
            // For example, username "acme" and id "12345" give "acme$12345.#". In a topic exchange
            // '#' matches zero or more dot-separated words; ListenerConsumer takes the second word
            // as the command name.
            String topic = this.amqpUsername + "$" + this.listenerServiceId + ".#";
            listen(topic);
        } else {
            LOGGER.error("Add a line in your configuration properties file that looks like 'listenerServiceId=12345', where" +
                             " 12345 is the ID of the Listener Service as provisioned in Storm.");
            throw new RuntimeException("Missing required configuration 'listenerServiceId'.");
        }
    }

    /**
     * Listen for commands to get/update subscriptions/calendars.
     *
     */
    protected void listenForExchangeCalendarPolling() {
        String topic = this.amqpUsername + "$" + "exchange" + ".#";
        listen(topic);
    }

    /**
     * Set up a listener that receives ALL messages from this exchange/queue that match the given topic.
     *
     * @param topic AMQP topic to match
     */
    private void listen(String topic) {
        try {
            // The queue is named after the topic, is non-durable and non-exclusive, and is
            // auto-deleted once its last consumer is gone.
            queueName = channel.queueDeclare(topic, false, false, true, null).getQueue();
            String exchangeName = getExchangeName();
            channel.queueBind(queueName, exchangeName, topic);

            // Manual acknowledgement: ListenerConsumer acks each delivery after handling it.
            consumerTag = channel.basicConsume(queueName, false, consumer);

            LOGGER.info("Listening for AMQP messages from exchange " + exchangeName + ", for topic " + queueName);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Return amqp exchange name for this service.
     *
     * @return exchange name
     */
    private String getExchangeName() {
        return AmqpConnectionParams.attendingExchangeForEnterprise(amqpUsername);
    }

    /**
     * Initial intent is for a healthcheck to be able to connect to the health check
     * server and receive a simple 'OK' or 'FAIL'; anything else and the healthcheck would
     * restart us.
     *
     * @return whether we've seen an AMQP delivery recently
     */
    public boolean isHealthy() {
        // Healthy if a delivery arrived, or listening started, within the last 120000 ms. For
        // example, a last time of t stays healthy up to and including t + 120000.
        return lastAmqpTime >= System.currentTimeMillis() - STORM_TIMEOUT;
    }
}
