package vc.bjn.catalyst.listenerservice.listener;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.ListenerServiceMain;
import vc.bjn.catalyst.remote.amqp.AmqpEventHandler;

/**
 * Reacts to AMQP-related failures in order to restart state so that failures can be corrected.  If it can
 * be corrected at all.
 */
@Component
public class AmqpFailureHandler implements AmqpEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpFailureHandler.class);

    @Autowired
    private AmqpListener amqpListener;

    /* (non-Javadoc)
     * @see vc.bjn.catalyst.remote.amqp.AmqpEventHandler#onConnectionFailure()
     */
    @Override
    public void onConnectionFailure() {
        LOGGER.error("Connection was not recoverable; interrupting main process to exit.");
        // A lost connection is not rebuilt here: the main process is interrupted so the service
        // exits rather than keep running without AMQP.
        ListenerServiceMain.interrupt();
    }

    /* (non-Javadoc)
     * @see vc.bjn.catalyst.remote.amqp.AmqpEventHandler#onConsumerFailure(com.rabbitmq.client.Consumer)
     */
    @Override
    public void onConsumerFailure(Consumer consumer) {
        // Consumer and channel failures both fall back to a full restart; restartAmqp drops calls
        // that arrive while a restart is running, so repeated callbacks cause only one.
        amqpListener.restartAmqp();
    }

    /* (non-Javadoc)
     * @see vc.bjn.catalyst.remote.amqp.AmqpEventHandler#onChannelFailure(com.rabbitmq.client.Channel)
     */
    @Override
    public void onChannelFailure(Channel channel) {
        amqpListener.restartAmqp();
    }

    @Override
    public void onConsumerRecovery(Consumer consumer) {
        // Even a recovered consumer triggers a full restart, so the channel, consumer and queues
        // are always rebuilt together.
        amqpListener.restartAmqp();
    }
}
