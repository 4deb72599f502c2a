package dev.brivezo.plugin.core.panel.es.client;

import dev.brivezo.plugin.core.panel.es.connection.EsConnectionProfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The {@link EsTransport} over {@code java.net.http}. Every request passes
 * {@link ReadOnlyGuard#check} first, so a refused one never leaves this machine.
 */
public final class HttpEsTransport implements EsTransport {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);

    private final String baseUrl;

    /** The Authorization header value, or null when none is sent. */
    private final String authorization;

    private final HttpClient client;

    public HttpEsTransport(EsConnectionProfile profile, String secret) throws IOException {
        this.baseUrl = profile.getEffectiveUrl();
        this.authorization = authorization(profile, secret);
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT);
        try {
            if (profile.isTrustAllCertificates()) {
                builder.sslContext(sslContext(new TrustManager[] {new TrustAll()}));
            } else if (profile.getCaCertPath() != null && !profile.getCaCertPath().isBlank()) {
                builder.sslContext(sslContext(trusting(Path.of(profile.getCaCertPath()))));
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot use the CA certificate " + profile.getCaCertPath() + ": " + e.getMessage(), e);
        }
        this.client = builder.build();
    }

    private static String authorization(EsConnectionProfile profile, String secret) {
        // Without a secret nothing is sent, whatever the auth type.
        if (secret == null || profile.getAuthType() == null) {
            return null;
        }
        return switch (profile.getAuthType()) {
            case BASIC -> "Basic " + Base64.getEncoder().encodeToString(
                ((profile.getUsername() == null ? "" : profile.getUsername()) + ":" + secret)
                    .getBytes(StandardCharsets.UTF_8));
            case API_KEY -> "ApiKey " + secret;
            case BEARER -> "Bearer " + secret;
            case NONE -> null;
        };
    }

    private static TrustManager[] trusting(Path pem) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        try (InputStream in = Files.newInputStream(pem)) {
            int n = 0;
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                store.setCertificateEntry("ca-" + n++, certificate);
            }
            if (n == 0) {
                throw new GeneralSecurityException("no certificate in " + pem);
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        return factory.getTrustManagers();
    }

    private static SSLContext sslContext(TrustManager[] trustManagers) throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers, null);
        return context;
    }

    @Override
    public String send(String method, String path, String body) throws IOException {
        ReadOnlyGuard.check(method, path);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
            .timeout(REQUEST_TIMEOUT)
            .header("Accept", "application/json")
            .method(method, body == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        HttpResponse<String> response;
        try {
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted: " + method + " " + path, e);
        } catch (IOException e) {
            // java.net.http often throws without a message (a refused connection), so the request and
            // the cause's class name say what failed.
            throw new IOException(method + " " + baseUrl + path + " failed: "
                + (e.getMessage() != null ? e.getMessage() : e.getClass().getName()), e);
        }
        int status = response.statusCode();
        if (status < 200 || status > 299) {
            throw new EsHttpException(status, method + " " + path + " answered " + status + ": " + response.body());
        }
        return response.body();
    }

    @Override
    public void close() {
        client.close();
    }

    /** Accepts any server certificate and host name: the profile's trustAllCertificates. */
    private static final class TrustAll extends X509ExtendedTrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
