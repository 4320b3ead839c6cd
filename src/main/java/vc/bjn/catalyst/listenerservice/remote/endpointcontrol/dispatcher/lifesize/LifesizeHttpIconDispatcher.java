/*
 * Drives Lifesize ICON endpoints through their HTTP REST interface to dial, hang up and check
 * whether a call is connected. Each command first logs in with a GET to rest/new, sending an
 * LSBasic Authorization header built from the endpoint's username and decrypted password. It reads
 * the session id from that reply and then posts a JSON body to rest/request/{session}/{command}.
 * No session is kept between commands, so each command makes two HTTP requests. Transport errors
 * and HTTP error statuses from either request surface as RemoteCommandException for the endpoint.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.internal.util.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerException.RemoteCommandException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * Sends commands to Lifesize ICON endpoints over HTTP.
 *
 */
@Component
public class LifesizeHttpIconDispatcher implements Dispatcher {

    /**
     * Each command name goes both into the URL path and into the "call" field of the JSON body, so
     * one constant keeps the two in step.
     */
    private static final String COMMAND_DIAL = "Conf_dialCall";
    private static final String COMMAND_HANGUP = "Conf_terminateConferenceCalls";
    private static final String COMMAND_ISCALLACTIVE = "Conf_getNumConnectedCalls";

    /**
     * Top-level keys of every posted body, shaped as {"call": <command>, "params": {...}}.
     */
    private static final String REQUEST_ENTITY_CALL = "call";
    private static final String REQUEST_ENTITY_PARAMS = "params";

    @Autowired
    private DialStringGenerator dialStringGenerator;
    @Autowired
    private WebTargetFactory webTargetFactory;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private PasswordDecryptionService decrypter;

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws RemoteCommandException {
        // Builds the dial body, which carries every listed param; bitrate is "0" and the others
        // are empty strings, except number and protocol, which vary per call.
        Map<String, Object> requestEntity = new HashMap<>();
        requestEntity.put(REQUEST_ENTITY_CALL, COMMAND_DIAL);
        Map<String, Object> requestEntityParams = new HashMap<>();
        requestEntityParams.put("bitrate", "0");
        requestEntityParams.put("confUid", "");
        requestEntityParams.put("from", "");
        requestEntityParams.put("name", "");
        requestEntityParams.put("number", bridgeAddress);
        // SignalingProtocol.getForEndpoint picks the protocol text for this endpoint from the
        // candidates "", "h323" and "sip".
        requestEntityParams.put("protocol",
                SignalingProtocol.getForEndpoint(endpoint, "", "h323", "sip"));
        requestEntityParams.put("transId", "");
        requestEntityParams.put("type", "video");

        requestEntity.put(REQUEST_ENTITY_PARAMS, requestEntityParams);

        // Session login runs inside getTargetWithSession, so its failures are thrown before this
        // post is made; the String reply body is read and discarded.
        try {
            getTargetWithSession(endpoint)
                    .path(COMMAND_DIAL)
                    .request()
                    .post(Entity.json(requestEntity), String.class);
        } catch (ProcessingException | WebApplicationException e) {
            // Posting with a response type makes the client throw WebApplicationException for
            // error statuses, so both a refusal and a connection failure land here.
            throw new RemoteCommandException(endpoint, e);
        }
    }

    @Override
    public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle)
            throws RemoteCommandException {
        // Combines the meeting id, passcode, dial style and the endpoint's address style into one
        // dial string, then reuses dial so the request format stays in one place.
        String dialString =
                dialStringGenerator.getDialString(
                        bridgeAddress,
                        meeting.getMeetingId(),
                        meeting.getPasscode(),
                        dialStyle,
                        endpoint.getAddressStyle());
        dial(endpoint, dialString);
    }

    @Override
    public void hangup(Endpoint endpoint) throws RemoteCommandException {
        // The hangup body carries a single param, an empty confUid.
        Map<String, Object> requestEntity = new HashMap<>();
        requestEntity.put(REQUEST_ENTITY_CALL, COMMAND_HANGUP);
        Map<String, Object> requestEntityParams = new HashMap<>();
        requestEntityParams.put("confUid", "");

        requestEntity.put(REQUEST_ENTITY_PARAMS, requestEntityParams);
        try {
            getTargetWithSession(endpoint)
                    .path(COMMAND_HANGUP)
                    .request()
                    .post(Entity.json(requestEntity), String.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw new RemoteCommandException(endpoint, e);
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint) throws RemoteCommandException {
        Map<String, Object> requestEntity = new HashMap<>();
        requestEntity.put(REQUEST_ENTITY_CALL, COMMAND_ISCALLACTIVE);
        // This query takes no params, but an empty params object is still sent so the body has the
        // same call/params shape as the others.
        requestEntity.put(REQUEST_ENTITY_PARAMS, new HashMap<>());
        JsonNode response;
        try {
            // Reads the reply as a JSON tree so the connected-call count can be taken from it.
            response = getTargetWithSession(endpoint)
                    .path(COMMAND_ISCALLACTIVE)
                    .request()
                    .post(Entity.json(requestEntity), JsonNode.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw new RemoteCommandException(endpoint, e);
        }
        // A nonzero "total" means a call is active: {"total":1} gives true and {"total":0} gives
        // false. Jackson's asInt yields 0 for text that is not a number, which reads as no call.
        return 0 != response.get("total").asInt();
    }

    /**
     * Requests a new session for every command and returns the base target
     * rest/request/{sessionId}; callers append the command name.
     */
    private WebTarget getTargetWithSession(Endpoint endpoint) throws RemoteCommandException {
        String sessionId = requestSessionId(endpoint);
        return webTargetFactory
                .forEndpoint(endpoint)
                .path("rest/request")
                .path(sessionId);
    }

    private String requestSessionId(Endpoint endpoint) throws RemoteCommandException {
        // Credentials are Base64-encoded as username:password behind the LSBasic scheme, and a
        // decryption failure is raised before any network traffic.
        String authHeaderValue = null;
        try {
            authHeaderValue =
                    "LSBasic "
                    + Base64.encodeAsString(
                    endpoint.getUsername() + ":" + decrypter.decryptPassword(endpoint));
        } catch (EncryptionException e) {
            throw new RemoteCommandException(endpoint,e);
        }
        JsonNode response;
        try {
            // Login is a GET whose JSON reply carries the session id in its "session" field.
            response =
                    webTargetFactory
                            .forEndpoint(endpoint)
                            .path("rest/new")
                            .request()
                            .header("Authorization", authHeaderValue)
                            .get(JsonNode.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw new RemoteCommandException(endpoint, e);
        }
        return response.get("session").textValue();
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.LIFESIZE_HTTP_ICON;
    }
}
