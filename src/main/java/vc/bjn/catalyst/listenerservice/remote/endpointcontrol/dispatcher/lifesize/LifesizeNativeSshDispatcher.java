/*
 * Controls Lifesize endpoints by running CLI commands over SSH. Each public operation opens its
 * own SSHConnection through sendCommands, runs one or more commands in order and closes it, so no
 * connection outlives a call. Dialing first wakes the device and then dials, while hangup and the
 * call-status check send one command each. Call status is judged from the text the device returns.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize;

import java.io.IOException;
import java.text.MessageFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerException.RemoteCommandException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.SSHConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * Sends SSH commands directly to a Lifesize endpoint
 *
 */
@Component
public class LifesizeNativeSshDispatcher implements Dispatcher {

    /**
     * Sent before the dial command within the same connection.
     */
    private static final String WAKEUP_COMMAND = "control wakeup";
    /**
     * MessageFormat puts argument 1 (protocol) before argument 0 (number), so number 1234@host
     * with protocol sip gives "control call dial -p sip 1234@host".
     */
    private static final String DIAL_COMMAND_PATTERN = "control call dial -p {1} {0}";
    private static final String HANGUP_COMMAND = "control call hangup -a";
    private static final String STATUS_COMMAND = "status call active";
    private static final String RESPONSE_CALLACTIVE = "Connected";

    @Autowired
    private DialStringGenerator dialStringGenerator;
    @Autowired
    private PasswordDecryptionService decrypter;

    @Override
    public void dial(Endpoint endpoint, String number) throws RemoteCommandException {
        // SignalingProtocol.getForEndpoint picks the -p value for this endpoint from the
        // candidates "auto", "h323" and "sip".
        String signalingProtocol = SignalingProtocol.getForEndpoint(endpoint, "auto", "h323", "sip");
        String command = MessageFormat.format(DIAL_COMMAND_PATTERN, number, signalingProtocol);
        sendCommands(endpoint, WAKEUP_COMMAND, command);
    }

    @Override
    public void dialAndJoin(Endpoint endpoint, String number, Meeting meeting, DialStyle dialStyle) throws RemoteCommandException {
        String dialString = dialStringGenerator
                .getDialString(number, meeting.getMeetingId(), meeting.getPasscode(), dialStyle, endpoint.getAddressStyle());
        dial(endpoint, dialString);
    }

    @Override
    public void hangup(Endpoint endpoint) throws RemoteCommandException {
        sendCommands(endpoint, HANGUP_COMMAND);
    }

    @Override
    public boolean isCallActive(Endpoint endpoint) throws RemoteCommandException {
        String result = sendCommands(endpoint, STATUS_COMMAND);
        // Any output containing "Connected" counts as an active call, and the match is
        // case-sensitive.
        return result.contains(RESPONSE_CALLACTIVE);
    }

    private String sendCommands(Endpoint endpoint, String... commands) throws RemoteCommandException {
        // try-with-resources closes the connection whether the commands succeed or throw.
        try (SSHConnection connection = new SSHConnection(decrypter)) {
            connection.open(endpoint);
            // A connection still unconnected after open is reported as a failure before any
            // command is sent.
            if (!connection.isConnected()) {
                throw new RemoteCommandException(endpoint, "ssh failed to connect!");
            }
            // Only the output of the last command is returned, so for dial the wakeup reply is
            // dropped; with no commands the result is null.
            String lastResult = null;
            for (String command : commands) {
                lastResult = connection.call(command);
            }
            return lastResult;
        } catch (IOException e) {
            // I/O errors from the SSH session are wrapped for the endpoint.
            throw new RemoteCommandException(endpoint, e);
        }
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.LIFESIZE_SSH;
    }
}
