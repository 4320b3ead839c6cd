/*
 * Controls Polycom HDX endpoints through their web CGI pages and XML status page. Dial and hangup
 * post form-encoded params through sendCommand. Dial only checks for a successful HTTP status,
 * while hangup also parses the XML reply and requires a success status on its command element.
 * Call state comes from a GET of systemstatus.xml. Transport failures, non-2xx replies, a failed
 * hangup status and a status page without an INACALL element all become RemoteCommandException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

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
 * Sends commands to Polycom (HDX)
 *
 */
@Component
public class PolycomHttpHdxDispatcher implements Dispatcher {

    private static final String PATH_STATUS = "/systemstatus.xml";
    private static final String PATH_COMMAND = "/a_apicommand.cgi";
    private static final String PATH_DIAL = "/a_manualdial.cgi";

    /**
     * Form field names for the HDX pages: dial number, rate, API command and connection type.
     */
    private static final String PARAM_SPEEDS = "speeds";
    private static final String PARAM_DIALNUMBER = "dialnumber";
    private static final String PARAM_APICOMMAND = "apicommand";
    private static final String PARAM_SIGNALINGPROTOCOL = "macconnectiontype";

    @Autowired
    private DialStringGenerator dialStringGenerator;
    @Autowired
    private WebTargetFactory webTargetFactory;

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws RemoteCommandException {

        Map<String, String> params = new HashMap<>();

        params.put(PARAM_DIALNUMBER, bridgeAddress);
        // The rate is sent as text, so 1472 becomes "1472".
        params.put(PARAM_SPEEDS, String.valueOf(PolycomConstants.CONNECTION_SPEED));
        // When getForEndpoint gives null (the first candidate passed here), macconnectiontype is
        // left out of the form.
        String signalingProtocol = SignalingProtocol.getForEndpoint(endpoint, null, "h323", "sip_speakerphone");
        if (signalingProtocol != null) {
            params.put(PARAM_SIGNALINGPROTOCOL, signalingProtocol);
        }

        // Uses the overload without a response type, so only the HTTP status of the dial is
        // checked.
        sendCommand(endpoint, PATH_DIAL, params);
    }

    @Override
    public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle)
            throws RemoteCommandException {
        // Builds the full dial string from the meeting and styles, then reuses dial.
        String dialString = dialStringGenerator
                .getDialString(bridgeAddress, meeting.getMeetingId(), meeting.getPasscode(), dialStyle, endpoint.getAddressStyle());

        dial(endpoint, dialString);
    }

    @Override
    public void hangup(Endpoint endpoint) throws RemoteCommandException {
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_APICOMMAND, PolycomConstants.COMMAND_HANGUP);
        // Hangup needs the reply body, so it asks for an XML Document.
        Document responseDoc = sendCommand(endpoint, PATH_COMMAND, params, Document.class);
        // Success requires the status attribute of the first command element under the root to
        // equal "success". For example, status="success" passes, while status="failed" throws
        // below.
        boolean succeeded = "success".equals(responseDoc
                .getDocumentElement()
                .getElementsByTagName("command")
                .item(0)
                .getAttributes()
                .getNamedItem("status")
                .getNodeValue());
        if (!succeeded) {
            throw new RemoteCommandException(endpoint, "hangup failed");
        }
    }

    /**
     * With a response type, the reply is read as that type and the client throws
     * WebApplicationException for error statuses. With null, the raw Response is checked by hand
     * and null is returned.
     */
    private <T>T sendCommand(Endpoint endpoint, String path, Map<String, String> params, Class<T> responseType)
            throws RemoteCommandException {
        // Each map entry becomes a single-valued form field.
        Entity<Form> form = Entity.form(new MultivaluedHashMap<>(params));
        Invocation.Builder request =
                webTargetFactory
                        .forEndpoint(endpoint)
                        .path(path)
                        .request();
        try {
            if (responseType != null) {
                return request.post(form, responseType);
            } else {
                Response response = null;
                try {
                    response = request.post(form);
                    // Any status outside 2xx, such as 401 or 500, is rethrown as
                    // WebApplicationException so the outer catch wraps it like other failures.
                    if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                        throw new WebApplicationException(response);
                    }
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
                return null;
            }
        } catch (ProcessingException | WebApplicationException e) {
            throw new RemoteCommandException(endpoint, e);
        }
    }

    /**
     * Shorthand for calls that ignore the reply body.
     */
    private void sendCommand(Endpoint endpoint, String path, Map<String, String> params) throws RemoteCommandException {
        sendCommand(endpoint, path, params, null);
    }

    @Override
    public boolean isCallActive(Endpoint endpoint) throws RemoteCommandException {

        Document responseDoc;
        try {
            responseDoc =
                    webTargetFactory
                            .forEndpoint(endpoint)
                            .path(PATH_STATUS)
                            .request()
                            .get(Document.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw new RemoteCommandException(endpoint, e);
        }

        // getElementsByTagName searches all descendants of the root, so INACALL is found at any
        // depth, and the first match is used.
        Element inACall = (Element) responseDoc
                .getDocumentElement()
                .getElementsByTagName("INACALL")
                .item(0);
        if (inACall != null) {
            // Takes the text of the first STATE element inside INACALL.
            String onOff = inACall
                    .getElementsByTagName("STATE")
                    .item(0)
                        .getFirstChild()
                            .getNodeValue();
            // Any state other than exactly "off" counts as in a call, so "on" gives true.
            return !"off".equals(onOff);
        } else {
            // A page with no INACALL element is reported as a failure rather than as no call.
            throw new RemoteCommandException(endpoint, "Empty XML document");
        }
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.POLYCOM_HTTP_HDX;
    }
}
