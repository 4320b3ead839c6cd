/*
 * Adapts HttpClient 4's NTLMScheme to the commons-httpclient 3 AuthScheme interface. Raw challenge
 * strings are wrapped as headers for the inner scheme, and credentials are converted to HttpClient
 * 4's NTCredentials. The resulting Authorization value is handed back as a string. Handshake state
 * lives in the one NTLMScheme instance, so the challenge and authenticate calls of one exchange
 * have to reach the same adapter.
 */
package vc.bjn.catalyst.listenerservice.remote.http;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.apache.http.auth.AUTH;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;

/**
 * NTLM (v2) authentication for commons-httpclient 3, which Axis2 uses, handing the NTLM messages
 * to HttpClient 4's NTLM scheme; commons-httpclient 3's own scheme speaks only NTLMv1.
 */
public class BackportedNTLMScheme implements AuthScheme {

    private final NTLMScheme ntlm = new NTLMScheme();

    @Override
    public void processChallenge(String challenge) throws MalformedChallengeException {
        try {
            // Wraps the raw challenge as a WWW-Authenticate header; the parsed state decides
            // whether the next authenticate call sends the first or the final NTLM message.
            ntlm.processChallenge(new BasicHeader(AUTH.WWW_AUTH, challenge));
        } catch (org.apache.http.auth.MalformedChallengeException e) {
            throw new MalformedChallengeException(e.getMessage(), e);
        }
    }

    @Override
    public String getSchemeName() {
        return "ntlm";
    }

    @Override
    public String getParameter(String name) {
        // NTLM challenges carry no parameters or realm, so both lookups return null.
        return null;
    }

    @Override
    public String getRealm() {
        return null;
    }

    @Override
    @Deprecated
    public String getID() {
        return getSchemeName();
    }

    @Override
    public boolean isConnectionBased() {
        // NTLM authenticates the connection rather than each request, so the handshake must stay
        // on one connection.
        return true;
    }

    @Override
    public boolean isComplete() {
        return ntlm.isComplete();
    }

    @Override
    public String authenticate(Credentials credentials, HttpMethod method) throws AuthenticationException {
        return authenticate(credentials, method.getName(), method.getPath());
    }

    @Override
    @Deprecated
    public String authenticate(Credentials credentials, String method, String uri) throws AuthenticationException {
        if (!(credentials instanceof NTCredentials)) {
            // Plain username and password credentials carry no host or domain, which NTLM needs,
            // so any other credential type is refused.
            throw new InvalidCredentialsException("NTLM needs NTCredentials, not " + credentials.getClass().getName());
        }
        NTCredentials nt = (NTCredentials) credentials;
        try {
            // getValue keeps only the header value, because commons-httpclient 3 adds the header
            // name itself. HttpClient 4's exception is rethrown as version 3's with the cause
            // kept.
            return ntlm.authenticate(
                    new org.apache.http.auth.NTCredentials(nt.getUserName(), nt.getPassword(), nt.getHost(), nt.getDomain()),
                    new BasicHttpRequest(method, uri)).getValue();
        } catch (org.apache.http.auth.AuthenticationException e) {
            throw new AuthenticationException(e.getMessage(), e);
        }
    }
}
