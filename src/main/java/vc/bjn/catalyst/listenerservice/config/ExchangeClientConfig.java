/*
 * Spring configuration that builds the Exchange web service SOAP stub bean from the
 * calendar.exchange.* properties. With an empty SOAP URI the bean method returns null and
 * configures nothing. Otherwise it creates the stub for that URI and sets its Axis2 ServiceClient
 * options in turn: NTLM authentication with the decrypted password, an https protocol handler
 * built on HttpClientConfig's SSL context, and chunking switched off. A missing username or
 * password is logged by key name and then stops bean creation with a RuntimeException.
 */
package vc.bjn.catalyst.listenerservice.config;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServices;
import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicesStub;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.java.security.SSLProtocolSocketFactory;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.protocol.Protocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.remote.http.BackportedNTLMScheme;
import vc.bjn.catalyst.remote.http.HttpClientConfig;

/**
 * Creates Exchange ExchangeWebService client instance.
 */
@Configuration
public class ExchangeClientConfig
{
    static private final Logger LOGGER = LoggerFactory.getLogger(ExchangeClientConfig.class);

    /**
     * The trailing colon in each placeholder makes the default an empty string, so absent keys
     * give "" instead of failing placeholder resolution, and the isEmpty checks below depend on
     * that.
     */
    @Value("${calendar.exchange.soapUri:}")     private String soapUriString;
    @Value("${calendar.exchange.username:}")    private String username;
    @Value("${calendar.exchange.password:}")    private String encryptedPassword;
    @Value("${calendar.exchange.domain:}")      private String domain;
                                                private final boolean enableProxy = false; // default to false for now

    /**
     * Loads the SoapService to be used in making webservice requests.
     *
     * @return The SoapService.
     */
    @Bean
    public ExchangeServices exchangeClient()
        throws AxisFault, EncryptionException, MalformedURLException
    {
        // Stays null when no SOAP URI is configured, and that null is what the bean method
        // returns.
        ExchangeServicesStub exchangeClient = null;

        if (!soapUriString.isEmpty())
        {
            LOGGER.debug("Initializing Exchange SOAP client.");

            exchangeClient = new ExchangeServicesStub(soapUriString);

            try
            {
                ServiceClient serviceClient = exchangeClient._getServiceClient();
                // Only this parse can throw the MalformedURLException caught below. It runs after
                // the stub already exists, because the stub is built from the raw string.
                URL soapUrl = new URL(soapUriString);
                // Authentication goes first because it needs the parsed URL's host.
                this.configureAuthentication(serviceClient, soapUrl);
                this.configureSelfSignedSSL(serviceClient);
                this.configureTransferEncoding(serviceClient);
                if (enableProxy)
                {
                    configureProxy(serviceClient);
                }
            }
            catch (MalformedURLException e)
            {
                LOGGER.error("Invalid Exchange SOAP server URI \"{}\". It should look like \"{}\".",
                             soapUriString, "https://my-exchange/EWS/Exchange.asmx");
                // Rethrowing after the log makes bean creation, and so context creation, fail.
                throw e;
            }
        }

        return exchangeClient;
    }

    /**
     * Set up NTLM authentication on the web client.
     *
     * @param client The apache axis2 webservice client.
     * @param soapUrl The URL of the webservice.
     */
    private void configureAuthentication(final ServiceClient client, URL soapUrl)
        throws EncryptionException
    {
        // Checked before the password, so when both are missing only the username is reported.
        if (this.username.isEmpty())
        {
            LOGGER.error("Missing required configuration \"{}\"", "calendar.exchange.username");
            throw new RuntimeException();
        }
        else if (this.encryptedPassword.isEmpty())
        {
            LOGGER.error("Missing required configuration \"{}\"", "calendar.exchange.password");
            throw new RuntimeException();
        }

        // AuthPolicy is a static registry of commons-httpclient, so this replaces the NTLM scheme
        // class for every client in the JVM, not just this one.
        AuthPolicy.registerAuthScheme(AuthPolicy.NTLM, BackportedNTLMScheme.class);

        // Use NTLM authentication and include the username, password and domain.
        HttpTransportProperties.Authenticator authenticator = new HttpTransportProperties.Authenticator();

        List<String> authSchemes = new ArrayList<>();
        // The list holds only NTLM, so no other scheme is offered to the server.
        authSchemes.add(AuthPolicy.NTLM);

        authenticator.setAuthSchemes(authSchemes);
        authenticator.setDomain(this.domain);
        authenticator.setHost(soapUrl.getHost());
        authenticator.setUsername(this.username);

        AesSecretKeyPasswordEncrypter encrypter = new AesSecretKeyPasswordEncrypter();
        // The stored value is decrypted with the username's bytes as the second argument, the same
        // pairing ListenerServiceMain.doEncryptPassword uses with encrypt.
        String unencryptedPassword = encrypter.decrypt(encryptedPassword, this.username.getBytes());

        authenticator.setPassword(unencryptedPassword);

        client.getOptions().setProperty(HTTPConstants.AUTHENTICATE, authenticator);

        // Only the username and domain are logged, not the password.
        LOGGER.debug("username: {}, domain: {}", this.username, domain);
    }

    /**
     * Configure client to accept self-signed SSL certificate.
     *
     * @param serviceClient The apache axis2 webservice client.
     */
    private void configureSelfSignedSSL(ServiceClient serviceClient)
    {
        // create new protocol to support SSL self signed certificates
        Protocol customProtocol = new Protocol("https", new SSLProtocolSocketFactory(HttpClientConfig.createGullibleSslContext()), 443);

        // pass our new protocol to axis2 client options
        serviceClient.getOptions().setProperty(HTTPConstants.CUSTOM_PROTOCOL_HANDLER, customProtocol);
    }

    /**
     * Disable chunked transfer encoding.
     *
     * @param serviceClient The apache axis2 webservice client.
     */
    private void configureTransferEncoding(ServiceClient serviceClient)
    {
        // Setting this option to false makes Axis2 send requests without chunked transfer
        // encoding.
        serviceClient.getOptions().setProperty("__CHUNKED__", false);
    }

    private void configureProxy(ServiceClient serviceClient)
    {
        HttpTransportProperties.ProxyProperties proxy = new HttpTransportProperties.ProxyProperties();
        proxy.setProxyName("proxy.example");
        proxy.setProxyPort(9998);
        // Stored in the same options object that the other configure methods write to.
        serviceClient.getOptions().setProperty(HTTPConstants.PROXY, proxy);
    }
}
