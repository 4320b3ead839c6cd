/*
 * Callbacks for failures of an AMQP connection, channel or consumer, and for consumer recovery.
 */
package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;

public interface AmqpEventHandler {
	void onConnectionFailure();
	void onConsumerFailure(Consumer consumer);
	void onChannelFailure(Channel channel);
	void onConsumerRecovery(Consumer consumer);
}
