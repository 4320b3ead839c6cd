/*
 * Sends raw text requests over a plain TCP socket. Each reply is read until the peer closes the
 * stream or the read times out. The single socket is created in the constructor, so each instance
 * serves one connection: open connects it, call writes and reads on it, and close ends it.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.data.entity.Endpoint;

public class SocketConnection implements EndpointConnection {
    /**
     * Milliseconds, used for both the connect timeout and the read timeout (SO_TIMEOUT).
     */
    private static final int TIMEOUT = 500;

    private final Socket socket;

    public SocketConnection() {
        this.socket = new Socket();
    }

    @Override
    public String open(Endpoint endpoint) throws IOException {
        // A java.net.Socket cannot be reconnected once it is closed, so a second open on the same
        // instance fails.
        socket.connect(getSocketAddress(endpoint), TIMEOUT);
        socket.setSoTimeout(TIMEOUT);
        return null;
    }

    @Override
    public String call(String request) throws IOException {
        socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));

        StringWriter stringWriter = new StringWriter();
        // Copies until end of stream. If the peer sends data but keeps the connection open,
        // reading stops with a SocketTimeoutException after 500 ms with no data.
        IOUtils.copy(socket.getInputStream(), stringWriter);
        return stringWriter.toString();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {}
    }

    @Override
    public boolean isConnected() {
        // isConnected stays true after close, so isClosed must be checked as well.
        return socket.isConnected() && !socket.isClosed();
    }

    /**
     * The port is chosen in this order: the endpoint's own port, then its protocol's default
     * control port, then 80 when neither is set.
     */
    InetSocketAddress getSocketAddress(Endpoint endpoint) {
        Integer port = endpoint.getPort();
        ControlProtocol controlProtocol = endpoint.getControlProtocol();
        if (port == null && controlProtocol != null) {
            port = controlProtocol.getDefaultControlPort();
        } else if (port == null) {
            port = 80;
        }
        return new InetSocketAddress(endpoint.getIpAddress(), port);
    }
}
