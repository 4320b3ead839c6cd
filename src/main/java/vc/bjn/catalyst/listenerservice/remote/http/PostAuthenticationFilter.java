/*
 * Lets a JAX-RS client recover from a rejected session: on a 403 it logs in at /rest/session on
 * the same host and replays the original request with the new session cookie. The replay's status,
 * headers and body are copied into the original response context, so callers see only the second
 * result. If the login reports failure, the 403 stays in place with its body already closed.
 */
package vc.bjn.catalyst.listenerservice.remote.http;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Client response filter that logs in on a 403 response and repeats the original request.
 */
public class PostAuthenticationFilter implements ClientResponseFilter {

    private final String username;
    private final String password;
    private final String authPath = "/rest/session";

    public PostAuthenticationFilter(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void filter(ClientRequestContext request, ClientResponseContext response) throws IOException {
        // Any other status, including 401, passes through untouched.
        if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
            // Close the stream we don't care about
            response.getEntityStream().close();
            String sessionId = startSession(request);
            if (sessionId != null) {
                repeatRequest(request, response, sessionId);
            }
        }
    }

    protected String startSession(ClientRequestContext request) {
        Client client = request.getClient();
        Map<String, String> authParams = new HashMap<>();
        authParams.put("action", "Login");
        authParams.put("user", username);
        authParams.put("password", password);

        // This keeps the scheme, host and port of the failed request but swaps its path and drops
        // its query string.
        UriBuilder uri = UriBuilder.fromUri(request.getUri()).replacePath(authPath).replaceQuery(null);

        // Credentials go as a JSON object with action, user and password fields; the reply's
        // success flag decides whether session.sessionId is read.
        JsonNode response = client.target(uri).request().post(Entity.json(authParams), JsonNode.class);
        if (response.get("success").asBoolean()) {
            // Here we parse the response and actually extract what we need, i.e. sessionId;
            return response.get("session").get("sessionId").asText();
        } else {
            return null;
        }
    }

    protected boolean repeatRequest(ClientRequestContext request, ClientResponseContext response, String sessionId) {
        Client client = request.getClient();
        String method = request.getMethod();

        MediaType mediaType = request.getMediaType();
        WebTarget resourceTarget = client.target(request.getUri());
        Invocation.Builder builder = resourceTarget.request(mediaType);

        MultivaluedMap<String, Object> originalHeaders = request.getHeaders();
        // The old Cookie header is removed from the original request's own header map, and that
        // map is then copied into the new builder, so only the fresh session_id cookie is sent.
        originalHeaders.remove("Cookie");
        builder.headers(originalHeaders);
        builder.cookie("session_id", sessionId);

        Invocation invocation;
        // A request without a body is rebuilt without an entity; any other request resends the
        // same entity object with the original media type.
        if (request.getEntity() == null) {
            invocation = builder.build(method);
        } else {
            invocation = builder.build(method, Entity.entity(request.getEntity(), mediaType));
        }

        Response nextResponse = invocation.invoke();

        // The new body stream is handed to the original response, so it stays open for the caller
        // to read; with no body, the new response is closed at once.
        if(nextResponse.hasEntity()) {
            response.setEntityStream(nextResponse.readEntity(InputStream.class));
        } else {
            nextResponse.close();
        }

        MultivaluedMap<String, String> headers = response.getHeaders();
        headers.clear();
        headers.putAll(nextResponse.getStringHeaders());
        response.setStatus(nextResponse.getStatus());
        // This is false only when the replay itself came back 401.
        return response.getStatus() != Response.Status.UNAUTHORIZED.getStatusCode();
    }
}
