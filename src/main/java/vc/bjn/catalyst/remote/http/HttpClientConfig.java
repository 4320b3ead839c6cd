package vc.bjn.catalyst.remote.http;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.filter.EncodingFilter;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Creates the JAX-RS (Jersey) clients that talk to endpoints and to the log upload server.
 */
@Configuration
public class HttpClientConfig {

    private boolean useGzip;

    /**
     * @param useGzip whether request bodies are sent gzip-compressed
     */
    public void setUseGzip(boolean useGzip) {
        this.useGzip = useGzip;
    }

    /**
     * A new client that speaks JSON and XML (DOM) and accepts the self-signed certificates room systems have.
     */
    @Bean
    @Scope("prototype")
    public Client httpClient() {
        ClientBuilder builder = ClientBuilder.newBuilder()
                .sslContext(createGullibleSslContext())
                .hostnameVerifier((hostname, session) -> true)
                .register(JacksonFeature.class);
        if (useGzip) {
            builder.register(EncodingFilter.class)
                   .register(BestCompressionGZipEncoder.class)
                   .property(ClientProperties.USE_ENCODING, "gzip");
        }
        return builder.build();
    }

    /**
     * @return an SSL context that trusts every server certificate
     */
    public static SSLContext createGullibleSslContext() {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { trustAll }, new SecureRandom());
            return sslContext;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create an SSL context", e);
        }
    }
}
