/*
 * Controls an endpoint over SSH by running each request as a remote shell command. open builds one
 * authenticated JSch session from the endpoint's address, port and decrypted password, and stores
 * it in the session field. Each call then opens its own exec channel on that session, reads the
 * command's whole stdout and closes the channel. The session stays open until close. Callers must
 * call open before call, because call uses the stored session directly.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;

public class SSHConnection implements EndpointConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(SSHConnection.class);

    /**
     * Milliseconds, used both as the session connect timeout and as the exec channel connect
     * timeout.
     */
    private static final int TIMEOUT = 8000;

    /**
     * Set by open and cleared by close. It is shared by every later call.
     */
    private Session session;
    private PasswordDecryptionService decrypter;

    public SSHConnection(PasswordDecryptionService decrypter) {
        this.decrypter = decrypter;
    }

    @Override
    public String open(Endpoint endpoint) throws IOException, ListenerException.AuthenticationFailed {
        // A port stored on the endpoint wins; otherwise the protocol's default control port is
        // used.
        Integer port = endpoint.getPort();
        if (port == null) {
            port = endpoint.getControlProtocol().getDefaultControlPort();
        }

        final JSch jsch = new JSch();
        // JSch.setConfig is static, so this turns off host key checking for every JSch instance in
        // the process, not only this one.
        JSch.setConfig("StrictHostKeyChecking", "no");

        try {
            // ensure previous session is closed
            if (session != null && session.isConnected()) {
                LOGGER.warn("Last session was still connected; closing it!");
                session.disconnect();
            }

            session = jsch.getSession(endpoint.getUsername(), endpoint.getIpAddress().getHostAddress(), port);
            // The stored password is decrypted here; a decryption failure reaches the
            // EncryptionException branch below.
            session.setPassword(decrypter.decryptPassword(endpoint));

            LOGGER.debug("Connecting to {}:{}...", endpoint.getIpAddress().getHostAddress(), port);
            session.connect(TIMEOUT);
            LOGGER.debug("connected");

            // SSH gives no greeting text to return, unlike Telnet.
            return null;
        } catch (JSchException e) {
            // JSch failures that report a message starting with "Auth" become
            // AuthenticationFailed. The last argument records whether a non-empty password was
            // configured. Every other JSch failure becomes an IOException.
            if (e.getMessage().startsWith("Auth")) {
                throw new ListenerException.AuthenticationFailed(
                        endpoint,
                        endpoint.getUsername(),
                        endpoint.getPassword() != null && !endpoint.getPassword().isEmpty());
            } else {
                throw new IOException("Connection error", e);
            }
        } catch (EncryptionException e) {
            throw new ListenerException.AuthenticationFailed(endpoint, "Error decrypting endpoint password", e);
        }

    }

    @Override
    public String call(String request) throws IOException {
        String result = null;
        InputStream stdoutStream = null;
        ChannelExec channel = null;
        try {
            // open channel
            channel = (ChannelExec) session.openChannel("exec");

            // execute remote command
            channel.setCommand(request);

            LOGGER.debug("Executing command: {}", request);

            // The remote command gets no stdin.
            channel.setInputStream(null);
            // The stdout stream is taken before connect so that no output is lost once the command
            // starts.
            stdoutStream = channel.getInputStream();
            channel.connect(TIMEOUT);

            // read output into our result
            result = IOUtils.toString(stdoutStream);

            LOGGER.debug("Result: {}", result);
        } catch (JSchException e) {
            throw new IOException(e);
        } finally {
            if (stdoutStream != null) {
                try {
                    stdoutStream.close();
                } catch (IOException e) {
                }
                stdoutStream = null;
            }
            if (channel != null) {
                channel.disconnect();
            }
        }
        return result;
    }

    @Override
    public void close() {
        if (session != null) {
            session.disconnect();
            // Clearing the field makes a repeated close a no-op and makes isConnected return
            // false.
            session = null;
        }
    }

    @Override
    public boolean isConnected() {
        // The session must exist, report connected and have passed authentication.
        return session != null && session.isConnected() && sessionIsAuthenticated(session);
    }

    /**
     * Reads the private isAuthed flag of the JSch Session by reflection. If the field cannot be
     * found or read, it logs an error and reports false, so isConnected then returns false.
     */
    private boolean sessionIsAuthenticated(Session session) {
        try {
            final Field isAuthed = Session.class.getDeclaredField("isAuthed");
            isAuthed.setAccessible(true);
            return isAuthed.getBoolean(session);
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            LOGGER.error("Couldn't perform reflection evil");
            return false;
        }
    }
}
