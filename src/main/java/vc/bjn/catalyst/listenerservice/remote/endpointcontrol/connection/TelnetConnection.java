/*
 * Controls an endpoint over Telnet using the Apache Commons Net client. There are no prompt
 * markers, so replies are collected by timing. After sending, the code sleeps a fixed time and
 * then drains whatever bytes have arrived. open connects, wraps the client streams in toEndpoint
 * and fromEndpoint, and returns the endpoint's greeting. Each call writes one line and returns the
 * text that follows. The stream fields are set only by open, so call needs a prior open.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.data.entity.Endpoint;

public class TelnetConnection implements EndpointConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(TelnetConnection.class);

    private static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Milliseconds, applied to both the connect timeout and the socket read timeout.
     */
    private static final int CONNECT_OR_COMMAND_TIMEOUT = 8000;

    /**
     * Milliseconds to sleep after each write, or after the first greeting byte, before reading the
     * reply.
     */
    private static final int MAGIC_WAIT = 700;

    private final TelnetClient client;

    private PrintStream toEndpoint;
    private InputStream fromEndpoint;

    /**
     * Reused by every readAll, so calls on one instance must not overlap.
     */
    private final byte[] readBuffer = new byte[1024];

    public TelnetConnection() {
        client = new TelnetClient();
        client.setConnectTimeout(CONNECT_OR_COMMAND_TIMEOUT);
        client.setDefaultTimeout(CONNECT_OR_COMMAND_TIMEOUT);
        // With no reader thread, reads go straight to the socket on the caller's thread, so the
        // default timeout applies to them.
        client.setReaderThread(false);
    }

    @Override
    public String open(Endpoint endpoint) throws IOException {
        Integer port = endpoint.getPort();
        if (port == null) {
            port = endpoint.getControlProtocol().getDefaultControlPort();
        }

        LOGGER.debug("Connecting to {}:{}...", endpoint.getIpAddress().getHostAddress(), port);
        client.connect(endpoint.getIpAddress(), port);
        LOGGER.debug("Connected.");

        toEndpoint = new PrintStream(client.getOutputStream());
        fromEndpoint = client.getInputStream();

        // wait for the first byte of the endpoint's greeting
        fromEndpoint.read();

        pause();

        return readAll();
    }

    /**
     * Reads once, blocking if needed, then keeps reading while more bytes are already buffered. It
     * stops at end of stream or when nothing more is waiting. For example, with 1500 bytes
     * waiting, it reads 1024, then 476, and then available() is 0.
     */
    private String readAll() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int bytesRead;
        do {
            bytesRead = fromEndpoint.read(readBuffer);
            // A read of -1 at end of stream is clamped to 0, so nothing is appended for it.
            bytes.write(readBuffer, 0, Math.max(bytesRead, 0));
        } while (bytesRead >= 0 && fromEndpoint.available() > 0);
        String read = new String(bytes.toByteArray(), CHARSET);
        LOGGER.debug("<< {}", read);
        return read;
    }

    @Override
    public String call(String request) throws IOException {
        // println appends the platform line separator and flush sends it at once.
        write(request);

        pause();

        return readAll();
    }

    private static void pause() {
        // magic wait time to ensure it processed our command.
        try {
            Thread.sleep(MAGIC_WAIT);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers still see the interrupt; the read
            // then goes ahead early.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        try {
            client.disconnect();
        } catch (IOException e) {}
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    private void write(String toWrite) {
        LOGGER.debug(">> {}", toWrite);
        toEndpoint.println(toWrite);
        toEndpoint.flush();
    }

}
