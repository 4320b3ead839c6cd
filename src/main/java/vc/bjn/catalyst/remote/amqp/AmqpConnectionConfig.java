/*
 * Supplies the application's RabbitMQ connection and channels as Spring beans under the default
 * profile. amqpConnection wraps the connection in Lyra so that failed connects and dropped
 * connections are retried and recovered with bounded backoff. It opens sockets through a factory
 * that tunes each one, and it turns on TLS and credentials from properties. The connection,
 * channel and consumer listeners log lifecycle events and pass recovery outcomes on to any
 * AmqpEventHandler beans. amqpChannel opens a fresh channel on the one shared connection each time
 * it is requested.
 */
package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import net.jodah.lyra.ConnectionOptions;
import net.jodah.lyra.Connections;
import net.jodah.lyra.config.Config;
import net.jodah.lyra.config.RecoveryPolicy;
import net.jodah.lyra.config.RetryPolicy;
import net.jodah.lyra.event.ChannelListener;
import net.jodah.lyra.event.ConnectionListener;
import net.jodah.lyra.event.ConsumerListener;
import net.jodah.lyra.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.TwoWayEncrypter;

@Configuration
@Profile("default")
public class AmqpConnectionConfig {

    /**
     * This caps both the retry policy for connecting and the recovery policy after a drop.
     */
    private static final int AMQP_RETRIES = 250;

    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpConnectionConfig.class);

    @Value("${amqp.host}")
    private String amqpHost;

    /**
     * The trailing colon makes the default an empty string, which usernameAndPasswordAreSet treats
     * as unset.
     */
    @Value("${amqp.username:}")
    private String amqpUsername;

    @Value("${amqp.password:}")
    private String amqpPassword;

    /**
     * 5671 is the customary AMQP-over-TLS port, matching the TLS-on default below; plain AMQP
     * normally uses 5672.
     */
    @Value("${amqp.port:5671}")
    private int amqpPort;
    
    /**
     * TLS is on unless the property says otherwise; when it is on, a default TLS context is
     * applied below.
     */
    @Value("${amqp.ssl:true}")
    private boolean amqpSSL;    

    @Value("${amqp.exchange.declare:false}")
    private boolean amqpExchangeDeclare;

    /**
     * This is optional: with no handler beans Spring leaves it null, which every listener checks
     * before looping.
     */
    @Autowired(required = false)
    private List<AmqpEventHandler> failureHandlers;

    @Bean
    public Connection amqpConnection() throws IOException {
        LOGGER.info("Registered {} failure handlers", failureHandlers == null ? 0 : failureHandlers.size());
        LOGGER.info("Connecting to AMQP server {}@{}...", amqpUsername, amqpHost);

        // Both policies share the same attempt limit and the same backoff, which starts at one
        // second and is capped at sixteen.
        Config config = new Config()
                            .withRecoveryPolicy(new RecoveryPolicy().
                                    withMaxAttempts(AMQP_RETRIES).
                                    withBackoff(Duration.seconds(1), Duration.seconds(16)))
                            .withConnectionListeners(createLoggingConnectionListener())
                            .withChannelListeners(createChannelListener())
                            .withConsumerListeners(createConsumerListener())
                            .withRetryPolicy(new RetryPolicy()
                                    .withMaxAttempts(AMQP_RETRIES).
                                    withBackoff(Duration.seconds(1), Duration.seconds(16)));
        // The same seven network exceptions are listed as both retryable and recoverable, so Lyra
        // treats them as transient for the initial connect and for later recovery rather than
        // giving up.
        config.getRetryableExceptions().add(UnknownHostException.class);
        config.getRetryableExceptions().add(SocketTimeoutException.class);
        config.getRetryableExceptions().add(EOFException.class);
        config.getRetryableExceptions().add(SocketException.class);
        config.getRetryableExceptions().add(ConnectException.class);
        config.getRetryableExceptions().add(NoRouteToHostException.class);
        config.getRetryableExceptions().add(PortUnreachableException.class);
        config.getRecoverableExceptions().add(UnknownHostException.class);
        config.getRecoverableExceptions().add(SocketTimeoutException.class);
        config.getRecoverableExceptions().add(EOFException.class);
        config.getRecoverableExceptions().add(SocketException.class);
        config.getRecoverableExceptions().add(ConnectException.class);
        config.getRecoverableExceptions().add(NoRouteToHostException.class);
        config.getRecoverableExceptions().add(PortUnreachableException.class);

        ConnectionOptions options = null;

        try {
            // A heartbeat every 15 seconds lets a dead broker link be noticed, and each connect
            // attempt gives up after 10 seconds.
            options = new ConnectionOptions()
                                  .withHost(amqpHost)
                                  .withRequestedHeartbeat(Duration.seconds(15))
                                  .withSocketFactory(new AmqpSocketFactory())
                                  .withConnectionTimeout(Duration.seconds(10))
                                  .withPort(amqpPort);

            if (amqpSSL) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null arguments make the context use the platform's default key managers, trust
                // managers and random source.
                sslContext.init(null, null, null);
                options = options.withSslProtocol(sslContext);
            }

            // Credentials are applied only when both username and password are non-empty;
            // otherwise the options carry none.
            if (usernameAndPasswordAreSet()) {
                TwoWayEncrypter decrypter = new AesSecretKeyPasswordEncrypter();

                // A password that is not in the encrypted format is only logged, and the
                // connection is still attempted without credentials.
                if (!decrypter.isEncryptedPassword(amqpPassword)) {
                    LOGGER.error("Password does not appear to be in the expected encrypted format.");
                    LOGGER.error("Please use --encrypt-password to encrypt the password.");
                }
                else {
                    LOGGER.debug("Using encrypted password");

                    // The username's UTF-8 bytes go to the decrypter as its second argument; only
                    // the decrypted password reaches the connection options.
                    String password = decrypter.decrypt(amqpPassword, amqpUsername.getBytes("UTF-8"));
                    options = options.withUsername(amqpUsername).withPassword(password);
                }
            }
        } catch (KeyManagementException e) {
            LOGGER.error("Unable to use SSL?", e);
            // SSL setup and decryption failures are all rethrown as IOException, the only checked
            // exception this bean method declares.
            throw new IOException(e);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Unable to use SSL?", e);
            throw new IOException(e);
        } catch (EncryptionException e) {
            LOGGER.error("Error decrypting password", e);
            throw new IOException(e);
        }

        // Lyra returns a connection that re-establishes itself, its channels and its consumers
        // according to the config above.
        Connection connection = Connections.create(options, config);
        // This logs the cause of each shutdown signal the connection reports.
        connection.addShutdownListener(new ShutdownListener() {
            @Override
            public void shutdownCompleted(ShutdownSignalException cause) {
                LOGGER.error("Received shutdown signal", cause);
            }
        });
        return connection;
    }

    /**
     * On success, consumer recovery calls onConsumerRecovery on each handler; on failure it calls
     * onConsumerFailure.
     */
    private ConsumerListener createConsumerListener() {
        return new ConsumerListener() {
            @Override public void onRecoveryStarted(Consumer consumer, Channel channel) {
                LOGGER.warn("Recovery started for consumer {} on channel {}", consumer, channel);
            }

            @Override public void onRecoveryCompleted(Consumer consumer, Channel channel) {
                LOGGER.error("Finished recovering consumer " + consumer);

                if(failureHandlers != null && !failureHandlers.isEmpty()) {
                    // Handlers run in list order on the thread running the listener callback, and
                    // one that throws ends the loop for the rest.
                    for (AmqpEventHandler handler : failureHandlers) {
                        handler.onConsumerRecovery(consumer);
                    }
                }
            }

            @Override public void onRecoveryFailure(Consumer consumer, Channel channel, Throwable failure) {
                LOGGER.error("Failed to rocover consumer " + consumer);

                if(failureHandlers != null && !failureHandlers.isEmpty()) {
                    for (AmqpEventHandler handler : failureHandlers) {
                        handler.onConsumerFailure(consumer);
                    }
                }

            }
        };
    }

    /**
     * Only a failed channel recovery reaches the handlers, via onChannelFailure; the other events
     * are just logged, and onCreate does nothing.
     */
    private ChannelListener createChannelListener() {
        return new ChannelListener() {
            @Override public void onRecoveryCompleted(Channel channel) {
                LOGGER.warn("Channel {} recovery completed", channel);
                LOGGER.info("Channel isOpen: {}", channel.isOpen());
            }

            @Override public void onRecoveryStarted(Channel channel) {
                LOGGER.warn("Recovery started for channel {}", channel);
            }

            @Override public void onCreate(Channel channel) {
            }

            @Override public void onCreateFailure(Throwable failure) {
                LOGGER.error("Channel creation failed", failure);
            }

            @Override public void onRecovery(Channel channel) {
                LOGGER.warn("Channel {} was recovered; isOpen: {}", channel, channel.isOpen());
            }

            @Override public void onRecoveryFailure(Channel channel, Throwable failure) {
                LOGGER.error("Channel recovery for channel {} failed", channel, failure);

                if(failureHandlers != null && !failureHandlers.isEmpty()) {
                    for (AmqpEventHandler handler : failureHandlers) {
                        handler.onChannelFailure(channel);
                    }
                }
            }
        };
    }

    /**
     * This logs connection lifecycle events, and a failed recovery also calls onConnectionFailure
     * on each handler.
     */
    private ConnectionListener createLoggingConnectionListener() {
        return new ConnectionListener() {
            @Override public void onRecoveryStarted(Connection connection) {
                LOGGER.warn("Starting recovery for connection " + connection);
            }

            @Override public void onRecoveryCompleted(Connection connection) {
                LOGGER.warn("Connection {} recovery completed", connection);
            }

            @Override public void onCreate(Connection connection) {
                LOGGER.info("Connected.");
                LOGGER.debug("Heartbeat interval is " + connection.getHeartbeat());
            }

            @Override public void onCreateFailure(Throwable failure) {
                LOGGER.error("Unable to create connection!", failure);
            }

            @Override public void onRecovery(Connection connection) {
                LOGGER.warn("Connection was recovered automatically for " + connection);
            }

            @Override public void onRecoveryFailure(Connection connection, Throwable failure) {
                LOGGER.error("Recovery of connection " + connection + " failed!", failure);
                if(failureHandlers != null && !failureHandlers.isEmpty()) {
                    for (AmqpEventHandler handler : failureHandlers) {
                        handler.onConnectionFailure();
                    }
                }
            }
        };
    }

    /**
     * Null and empty are both treated as unset for either value.
     */
    private boolean usernameAndPasswordAreSet() {
        return amqpUsername != null && !amqpUsername.isEmpty() && amqpPassword != null
                && !amqpPassword.isEmpty();
    }

    /**
     * With prototype scope, each injection point or getBean call gets a new channel from the
     * single connection bean, so different users of this bean do not share a channel.
     */
    @Bean
    @Scope("prototype")
    public Channel amqpChannel(Connection connection) throws IOException {
        return connection.createChannel();
    }

    /**
     * This wraps the platform's default socket factory so every socket made through any of the
     * five overloads passes through tuneSocket first.
     */
    private static final class AmqpSocketFactory extends SocketFactory {

        private final SocketFactory delegate;
        private static final Logger LOGGER = LoggerFactory.getLogger(AmqpSocketFactory.class);

        private AmqpSocketFactory() {
            delegate = SocketFactory.getDefault();
        }

        /**
         * This enables TCP keep-alive and address reuse, and it turns off lingering on close and
         * Nagle's algorithm. If an option cannot be set, the error is logged and the socket is
         * still returned with the options set so far.
         */
        private Socket tuneSocket(Socket socket) {
            try {
                socket.setKeepAlive(true);
                socket.setReuseAddress(true);
                socket.setSoLinger(false, 0);
                socket.setTcpNoDelay(true);
            } catch (SocketException socketException) {
                LOGGER.error("Unable to tune socket.", socketException);
            }
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return tuneSocket(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return tuneSocket(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            return tuneSocket(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return tuneSocket(delegate.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket() throws IOException {
            // The unconnected socket is tuned before it connects or binds, which is when
            // SO_REUSEADDR takes effect.
            return tuneSocket(delegate.createSocket());
        }
    }

}
