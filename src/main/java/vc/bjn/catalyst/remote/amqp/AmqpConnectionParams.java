/*
 * Shared AMQP exchange names and message settings, with a properties builder preset for persistent
 * JSON messages that expire after one minute.
 */
package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.AMQP;

public final class AmqpConnectionParams {

	public static final String TOPIC_EXCHANGE     = "topic";
	public static final String EXCHANGE_ANALYTICS = "catalyst.analytics";
	private static final String EXCHANGE_LISTENER = "catalyst.listener";
	public static final String MESSAGE_EXPIRATION = "60000"; //1 minute

	private AmqpConnectionParams() {}

	public static AMQP.BasicProperties.Builder persistentJSONBuilder() {
		// Delivery mode 2 marks messages persistent, and the expiration is a per-message TTL in
		// milliseconds, given as a string.
		return new AMQP.BasicProperties.Builder().contentType("application/json").deliveryMode(2).expiration(AmqpConnectionParams.MESSAGE_EXPIRATION);
	}

	public static String attendingExchangeForEnterprise(final String enterpriseName){
		// For example, "ent1" gives "ent1$catalyst.listener".
		return enterpriseName + "$" + EXCHANGE_LISTENER;
	}

}
