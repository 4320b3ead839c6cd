/*
 * Answers multicast discovery requests for ICE configuration. When both api.uri and api.name
 * properties exist, start() launches a daemon thread that joins a fixed multicast group and port
 * and reads JSON DiscoveryMessages in a loop. Messages from this instance, messages that exclude
 * this instance's UUID, anything that is not a DiscoveryCommand, and commands other than
 * "config.ice" are dropped without reply. A surviving request gets a DiscoveryResponse carrying an
 * IceConfig with the API URI and host name, sent back to the same group and port. An I/O error
 * rebuilds the socket, and a failed rebuild ends the thread; stop() interrupts it.
 */
package vc.bjn.catalyst.listenerservice.listener;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.config.DiscoveryCommand;
import vc.bjn.catalyst.data.config.DiscoveryMessage;
import vc.bjn.catalyst.data.config.DiscoveryResponse;
import vc.bjn.catalyst.data.config.FromUUID;
import vc.bjn.catalyst.data.config.IceConfig;

/**
 * Listens for multicast ICE configuration discovery requests and replies with the configured API settings.
 */
@Component
public class MulticastConfigListener {

    private static final String API_NAME = "api.name";
    private static final String API_URI = "api.uri";

    private static final Logger LOGGER = LoggerFactory.getLogger(MulticastConfigListener.class);

    @Autowired
    private Environment environment;

    @Autowired
    private ObjectMapper objectMapper;

    private Thread listenerThread;

    public void start() {
        // Both are required because getResponse reads both properties when building a reply.
        if (environment.containsProperty(API_URI) && environment.containsProperty(API_NAME)) {
            // The thread handle is kept so stop() can interrupt it.
            listenerThread = new Thread(new ListenerThread());
            listenerThread.setDaemon(true);
            listenerThread.start();

        } else {
            LOGGER.info("{} and {} properties are not both present; not starting configuration discovery listener.",
                API_URI, API_NAME);
        }
    }

    public void stop() {
        listenerThread.interrupt();
    }

    private class ListenerThread implements Runnable {

        private MulticastSocket socket;

        private void prepareSocket() throws IOException {
            // On the reinitialisation path the old socket is closed first so the new one can bind
            // the same port.
            if (socket != null) {
                socket.close();
            }
            // The same port and group are the destination of replies in generateAndSendResponse.
            socket = new MulticastSocket(48295);
            socket.joinGroup(InetAddress.getByName("239.66.74.78"));
            // Passing true asks that this socket's own sent packets not be looped back locally; it
            // is only a hint, so the own-UUID check in protocolLoop still filters them.
            socket.setLoopbackMode(true);
        }

        @Override
        public void run() {
            try {
                prepareSocket();
            } catch (IOException e) {
                LOGGER.error("Unable to prepare socket! Giving up!", e);
                return;
            }
            protocolLoop();
            if (socket != null) {
                socket.close();
            }
        }

        private void protocolLoop() {
            // One buffer is reused for every packet, and receive truncates any datagram longer
            // than its length.
            byte[] buffer = new byte[1500];

            // The interrupt set by stop() is seen here, once per pass, before the next blocking
            // receive.
            while (!Thread.interrupted()) {

                // Reset buffer in case it was too big for our last receipt
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                try {
                    LOGGER.debug("Waiting for a packet...");
                    socket.receive(packet);
                    DiscoveryMessage message = null;
                    // Only packet.getLength() bytes are decoded, because the reused buffer can
                    // still hold bytes from an earlier, longer packet.
                    String messageContent = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                    LOGGER.debug("Received packet [{}]", messageContent);
                    try {
                        // The instanceof check further down relies on the mapper producing a
                        // subtype such as DiscoveryCommand from the JSON.
                        message = objectMapper.readValue(messageContent, DiscoveryMessage.class);
                    } catch (JsonProcessingException e) {
                        // Unparseable input gets no reply; the loop just waits for the next
                        // packet.
                        LOGGER.warn("Could not process message " + messageContent, e);
                        continue;
                    }

                    // Don't respond to your own discovery requests
                    if (message.getFrom().equals(FromUUID.getUUID())) {
                        LOGGER.debug("Packet came from me; not replying.");
                        continue;
                    }

                    // Don't participate if asked to be excluded
                    if (message.getExclude().contains(FromUUID.getUUID())) {
                        LOGGER.debug("Sender doesn't want to hear from me; not replying");
                        continue;
                    }

                    // We only know how to deal with DiscoveryCommands (for now)
                    if (!(message instanceof DiscoveryCommand)) {
                        LOGGER.debug("Message was not a discovery command... ignoring");
                        continue;
                    }

                    DiscoveryCommand discoveryCommand = (DiscoveryCommand) message;

                    // We only currently know what to do with commands with command attribute
                    // "config.ice"
                    if (!discoveryCommand.getCommand().equals("config.ice")) {
                        LOGGER.debug("Unknown command: " + discoveryCommand.getCommand());
                        continue;
                    }

                    // The original message is passed on because the response echoes its salt.
                    generateAndSendResponse(message);

                } catch (IOException e) {
                    // Any IOException from receive or from sending the reply lands here; that
                    // packet is dropped and the socket rebuilt.
                    LOGGER.info("Got an IOException; reinitializing socket", e);
                    try {
                        prepareSocket();
                    } catch (IOException e2) {
                        LOGGER.error("Unable to prepare socket! Giving up!", e2);
                        // Leaving the loop returns to run(), which closes the socket.
                        break;
                    }
                }

            }
        }

        private void generateAndSendResponse(DiscoveryMessage message) throws IOException {
            try {
                DiscoveryMessage reply = getResponse(message);
                // Null only when api.uri has vanished from the environment since start().
                if (reply == null) {
                    LOGGER.warn("Couldn't generate an appropriate response.");
                    return;
                }

                // Ensure we don't serialize our null members if for some reason we have them 
                JsonInclude.Include serializationInclusion = objectMapper.getSerializationConfig().getSerializationInclusion();
                // The mapper is the shared injected instance, so the inclusion setting is changed
                // just for this write and restored right after, leaving other users of the mapper
                // unaffected.
                objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                String response = objectMapper.writeValueAsString(reply);
                objectMapper.setSerializationInclusion(serializationInclusion);

                // UTF-8 matches the charset used to decode incoming packets.
                byte[] responseBytes = response.getBytes(Charset.forName("UTF-8"));
                // The reply goes to the whole group, not to the sender's own address, so every
                // member receives it, including this instance.
                socket.send(new DatagramPacket(responseBytes, responseBytes.length,
                    InetAddress.getByName("239.66.74.78"), 48295));

                LOGGER.debug("Reply [" + response + "] sent.");

            } catch (JsonProcessingException e) {
                // If this was a DiscoveryResponse, we'd have to take more care, like sending an
                // empty response, so that the discovery originator doesn't have to wait around.
                // As it is here, Something Has Gone Terribly Wrong way out of normal bounds.
                LOGGER.error("Caught an unexpected exception when generating serialized response", e);
            }

        }

        private DiscoveryMessage getResponse(DiscoveryMessage message) {
            IceConfig config = new IceConfig();

            // With no URI there is nothing useful to send, so null tells the caller to skip
            // replying; a missing api.name stays null and is omitted by the NON_NULL setting.
            if (environment.getProperty(API_URI) != null) {
                config.setApiUri(environment.getProperty(API_URI));
                config.setApiHostName(environment.getProperty(API_NAME));

            } else {
                return null;
            }

            DiscoveryResponse response = new DiscoveryResponse();
            // The request's salt is copied into the response's hidden salt.
            response.setHiddenSalt(message.getSalt());
            response.setContent(config);
            // The sender UUID lets this instance drop its own reply when it comes back through the
            // group.
            response.setFrom(FromUUID.getUUID());

            return response;
        }

    }

}
