/*
 * Controls Polycom RealPresence endpoints through their JSON REST API under /rest/conferences.
 * Dial posts a form with address, dial type and rate, and falls back to a second path when the
 * endpoint rejects the first. Hangup posts an action form to conference 0, and call state is read
 * from the conference list. Each failure is reported as RemoteCommandException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import com.fasterxml.jackson.databind.JsonNode;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerException.RemoteCommandException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * Sends commands with Polycom RealPresence
 *
 */
@Component
public class PolycomHttpRealPresenceDispatcher implements Dispatcher {

    @Autowired
    private DialStringGenerator dialStringGenerator;
    @Autowired
    private WebTargetFactory webTargetFactory;

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws RemoteCommandException {
        Form dialParams = new Form();
        dialParams.param("address", bridgeAddress);
        // SignalingProtocol.getForEndpoint picks the dial type from the candidates "AUTO", "H323"
        // and "SIP"; the rate is the shared 1472.
        dialParams.param("dialType", SignalingProtocol.getForEndpoint(endpoint, "AUTO", "H323", "SIP"));
        dialParams.param("rate", String.valueOf(PolycomConstants.CONNECTION_SPEED));
        try {
            // Reading the body as String makes the client throw WebApplicationException on an
            // error status, which triggers the retry below.
            webTargetFactory
                    .forEndpoint(endpoint)
                    .path("/rest/conferences")
                    .request()
                    .post(Entity.form(dialParams), String.class);
        } catch (WebApplicationException rejected) {
            // if the endpoint rejects the first request, dial through "/rest/conferences/0/connections"
            try {
                // The retry reuses the same form, and a second rejection or transport error is
                // final.
                webTargetFactory
                        .forEndpoint(endpoint)
                        .path("/rest/conferences/0/connections")
                        .request()
                        .post(Entity.form(dialParams), String.class);
            } catch (ProcessingException | WebApplicationException e) {
                throw new RemoteCommandException(endpoint, e);
            }
        } catch (ProcessingException e) {
            // A transport failure on the first request is not retried; only an HTTP rejection
            // leads to the second path.
            throw new RemoteCommandException(endpoint, e);
        }
    }

    @Override
    public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle)
            throws RemoteCommandException {
        // Builds the dial string from the meeting and styles, then dials it.
        String dialString = dialStringGenerator
                .getDialString(bridgeAddress, meeting.getMeetingId(), meeting.getPasscode(), dialStyle, endpoint.getAddressStyle());
        dial(endpoint, dialString);
    }

    @Override
    public void hangup(Endpoint endpoint) throws RemoteCommandException {
        WebTarget webTarget = webTargetFactory
                .forEndpoint(endpoint);
        try {
            // Targets only conference index 0, with the form action=hangup.
            webTarget
                    .path("/rest/conferences/0")
                    .request()
                    .post(Entity.form(new Form("action", "hangup")), String.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw new RemoteCommandException(endpoint, e);
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint) throws RemoteCommandException {
        WebTarget webTarget = webTargetFactory
                .forEndpoint(endpoint);
        JsonNode response;
        try {
            response = webTarget
                    .path("/rest/conferences")
                    .request()
                    .get(JsonNode.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw new RemoteCommandException(endpoint, e);
        }
        // A call is active when the first conference in the reply has a non-empty connections
        // array. JsonNode.path yields a missing node of size 0 for absent entries, so [] or a
        // conference without connections gives false, and [{"connections":[{}]}] gives true.
        return 0 != response
                .path(0)
                .path("connections")
                .size();
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.POLYCOM_HTTP_REALPRESENCE;
    }
}
