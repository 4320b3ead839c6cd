/*
 * Checks whether an endpoint is reachable by opening a SocketConnection to it and reporting the
 * connection state as pingable. An IOException while opening counts as offline instead of an
 * error, so handle never fails on an unreachable endpoint.
 */
package vc.bjn.catalyst.listenerservice.handler;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.message.command.Ping;
import vc.bjn.catalyst.data.message.result.PingResult;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.SocketConnection;

@Component
public class PingHandler implements Handler<Ping,PingResult> {
    private final static Logger LOGGER = LoggerFactory.getLogger(PingHandler.class);

    @Override
    public PingResult handle(Ping command) {
        PingResult result = new PingResult();
        try (
            SocketConnection socket = new SocketConnection()
        ) {
            socket.open(command.getEndpoint());
            // Uses isConnected after open, rather than the mere absence of an exception, to decide
            // pingable.
            result.setPingable(socket.isConnected());
        } catch (IOException e) {
            result.setPingable(false);
        }

        // Logs each ping outcome at info level, using the endpoint name.
        LOGGER.info("{} is {}", command.getEndpoint().getName(), result.isPingable() ? "online" : "offline");
        return result;
    }

    @Override
    public Class<Ping> getCommandClass() {
        return Ping.class;
    }
}
