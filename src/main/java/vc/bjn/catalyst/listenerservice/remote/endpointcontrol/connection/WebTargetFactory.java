/*
 * Builds a JAX-RS WebTarget that points at an endpoint's HTTP control interface and carries its
 * credentials. The port and scheme come from the endpoint and its control protocol. The password
 * is decrypted on each request for a target. One of two authentication mechanisms is registered,
 * depending on the protocol.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Provider;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.remote.http.PostAuthenticationFilter;

@Component
public class WebTargetFactory {

    @Autowired
    private Provider<Client> httpClientProvider;

    @Autowired
    private PasswordDecryptionService decrypter;

    /**
     * Port order: the endpoint's port, then the protocol default, then 80 when there is no
     * protocol.
     */
    public WebTarget forEndpoint(Endpoint endpoint) {
        Integer port = endpoint.getPort();
        ControlProtocol controlProtocol = endpoint.getControlProtocol();
        if (port == null) {
            if (controlProtocol == null) {
                port = 80;
            } else {
                port = controlProtocol.getDefaultControlPort();
            }
        }

        try {
            String scheme = (port == 443) ? "https" : "http";
            // The URI has only a scheme, host and port; callers append their own paths.
            URI uri = new URI(scheme, null, endpoint.getIpAddress().getHostAddress(), port, null, null, null);

            WebTarget target = getTarget(uri);
            // No username means no authentication is registered at all.
            if (endpoint.getUsername() != null) {
                if (ControlProtocol.POLYCOM_HTTP_REALPRESENCE.equals(controlProtocol)) {
                    // RealPresence endpoints get their credentials through a custom POST authentication filter.
                    target.register(new PostAuthenticationFilter(endpoint.getUsername(), decrypter.decryptPassword(endpoint)));
                } else {
                    // universal: negotiates Basic or Digest authentication as the endpoint requests.
                    target.register(HttpAuthenticationFeature.universal(endpoint.getUsername(), decrypter.decryptPassword(endpoint)));
                }
            }


            return target;
        } catch (URISyntaxException e) {
            // URI errors and decryption errors are both rethrown unchecked, so callers get no
            // checked exception from this method.
            throw new RuntimeException(e);
        } catch (EncryptionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Protected, so subclasses can supply their own target.
     */
    protected WebTarget getTarget(URI uri) {
        return httpClientProvider.get().target(uri);
    }

}
