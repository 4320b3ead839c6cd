/*
 * Handles an Invitation by resolving the endpoint's dispatcher and placing a call to the bridge
 * address. When a meeting is present it uses dialAndJoin, passing the meeting and dial style;
 * without one it only dials the address. An empty InvitationResult is returned once dispatch
 * finishes, and errors propagate as exceptions.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.Invitation;
import vc.bjn.catalyst.data.message.result.InvitationResult;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

@Component
public class InvitationHandler implements Handler<Invitation, InvitationResult> {
    private final static Logger LOGGER = LoggerFactory.getLogger(InvitationHandler.class);
    @Autowired
    private Dispatchers dispatchers;

    @Override
    public InvitationResult handle(Invitation invitation)
            throws ListenerException.RemoteCommandException,
            ListenerServiceException.UnknownControlProtocol {
        LOGGER.trace("handle(invitation)");

        Endpoint endpoint = invitation.getEndpoint();
        LOGGER.trace("looking up dispatcher...");
        Dispatcher dispatcher = dispatchers.getForEndpoint(endpoint);

        LOGGER.trace("Dispatching invitation using {}", dispatcher.getClass().getSimpleName());
        // The meeting alone picks the path: with a null meeting, the dial style is never used.
        if (invitation.getMeeting() != null) {
            dispatcher.dialAndJoin(endpoint, invitation.getBridgeAddress(),
                    invitation.getMeeting(),
                    invitation.getDialStyle());
        } else {
            dispatcher.dial(endpoint, invitation.getBridgeAddress());
        }

        // Reached only after dial or dialAndJoin returns without throwing.
        return new InvitationResult();
    }

    @Override
    public Class<Invitation> getCommandClass() {
        return Invitation.class;
    }
}
