/*
 * Drives a Tandberg video endpoint over its HTTP XML API as one Dispatcher implementation.
 * Commands built by TandbergCommands are POSTed as text/xml to /putxml, while call state is read
 * with a GET of /getxml?location=/Status/Call. Both dial methods first ask isCallActive and send a
 * dial only when no call is reported, so each dial costs two requests. HTTP and transport failures
 * become a RemoteCommandException, and 401 responses become its AuthenticationFailed subtype.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.http;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

@Component
public class TandbergHttpDispatcher implements Dispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(TandbergHttpDispatcher.class);

    /**
     * This is the root tag the status query returns when the endpoint has no call; any other root
     * means a call is present.
     */
    private static final String EMPTY_RESULT = "EmptyResult";

    private static final String STATUS_CALL = "/Status/Call";

    @Autowired
    private DialStringGenerator dialStringGenerator;

    @Autowired
    private WebTargetFactory webTargetFactory;

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress)
            throws ListenerException.RemoteCommandException {
        if (!isCallActive(endpoint)) {
            sendCommand(endpoint, TandbergCommands.dial(bridgeAddress, endpoint.getSignalingProtocol()));
        }
    }

    @Override
    public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle)
            throws ListenerException.RemoteCommandException {
        if (!isCallActive(endpoint)) {
            LOGGER.trace("not in a call, dialing...");
            // The generator combines the meeting id, passcode and both styles into the string the
            // endpoint dials, in place of the bare bridge address.
            String dialString = dialStringGenerator.getDialString(bridgeAddress, meeting.getMeetingId(),
                    meeting.getPasscode(),
                    dialStyle, endpoint.getAddressStyle());
            sendCommand(endpoint, TandbergCommands.dial(dialString, endpoint.getSignalingProtocol()));
        } else {
            LOGGER.trace("in a call, skipping...");
        }
    }

    @Override
    public void hangup(Endpoint endpoint) throws ListenerException.RemoteCommandException {
        // This is sent without checking call state first.
        sendCommand(endpoint, TandbergCommands.disconnectAll());
    }

    @Override
    public boolean isCallActive(Endpoint endpoint) throws ListenerException.RemoteCommandException {
        Document document = getStatus(endpoint, STATUS_CALL);
        // Only the root tag is inspected, never its children.
        String rootElementName = document.getDocumentElement().getTagName();
        return !rootElementName.equals(EMPTY_RESULT);
    }

    private void sendCommand(Endpoint endpoint, Object commandEnvelope)
            throws ListenerException.RemoteCommandException {
        // The response is declared outside the try so the finally block can close it whether the
        // post succeeded, returned an error status or threw.
        Response response = null;
        try {
            response =
                    webTargetFactory.forEndpoint(endpoint)
                                    .path("/putxml")
                                    .request()
                                    .post(Entity.entity(commandEnvelope, MediaType.TEXT_XML_TYPE));
            // post(Entity) returns error statuses instead of throwing, so a non-2xx response is
            // wrapped here and caught just below, getting the same mapping as getStatus errors.
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new WebApplicationException(response);
            }
        } catch (WebApplicationException e) {
            throw transformEndpointException(endpoint, e);
        } catch (ProcessingException e) {
            throw transformEndpointException(endpoint, e);
        } finally {
            if (response != null)
                response.close();
        }
    }

    /**
     * This handles transport-level failures such as refused connections or timeouts: it logs the
     * endpoint host and wraps the cause.
     */
    private ListenerException.RemoteCommandException transformEndpointException(Endpoint endpoint, ProcessingException e) {
        LOGGER.error("Processing exception {}: {}", endpoint.getIpAddress().getHostAddress(), e);
        return new ListenerException.RemoteCommandException(endpoint, e);
    }

    private ListenerException.RemoteCommandException transformEndpointException(Endpoint endpoint, WebApplicationException e) {
        // Only a 401 gets the authentication-specific exception. The log and the exception record
        // whether a password was configured, never the password itself.
        if (e.getResponse().getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
            // Null and empty both count as no password.
            boolean isPasswordEmpty = endpoint.getPassword() == null || endpoint.getPassword().isEmpty();
            LOGGER.error("Unauthorized HTTP API access to Tandberg endpoint {} for username {} and {}.",
                    endpoint.getIpAddress().getHostAddress(),
                    endpoint.getUsername(),
                    isPasswordEmpty ? "no password" : "a password");
            return new ListenerException.AuthenticationFailed(endpoint, endpoint.getUsername(), !isPasswordEmpty);
        } else {
            LOGGER.error("Unsuccessful HTTP API access to Tandberg endpoint {}: status code {}.",
                    endpoint.getIpAddress().getHostAddress(), e.getResponse().getStatus());
            return new ListenerException.RemoteCommandException(endpoint, e);
        }
    }

    /**
     * get(Document.class) parses the XML body into a DOM document and throws a
     * WebApplicationException subtype for non-2xx statuses, which the first catch handles.
     */
    private Document getStatus(Endpoint endpoint, String locationPath) throws ListenerException.RemoteCommandException {
        try {
            return webTargetFactory.forEndpoint(endpoint)
                                   .path("/getxml")
                                   .queryParam("location", locationPath)
                                   .request()
                                   .get(Document.class);
        } catch (WebApplicationException e) {
            throw transformEndpointException(endpoint, e);
        } catch (ProcessingException e) {
            throw transformEndpointException(endpoint, e);
        }
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.TANDBERG_HTTP;
    }

}
