package dev.brivezo.plugin.core.panel.es.connection;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes an Elastic Cloud ID into the cluster endpoint it points at.
 *
 * <p>A Cloud ID is {@code name:BASE64} where the base64 payload is
 * {@code baseUrl$esUuid$...}. The elasticsearch endpoint is
 * {@code https://<esUuid>.<baseUrl>}.</p>
 */
public final class CloudId {

    private CloudId() {}

    /**
     * Returns the https endpoint encoded in a Cloud ID, or {@code null} when the
     * value is not a decodable Cloud ID.
     */
    public static String toUrl(String cloudId) {
        // A value containing "://" is already a URL, not a Cloud ID.
        if (cloudId == null || cloudId.isBlank() || cloudId.contains("://")) {
            return null;
        }
        // The first colon separates the name from the payload. Nothing follows a trailing colon,
        // so that is rejected.
        int colon = cloudId.indexOf(':');
        if (colon < 0 || colon == cloudId.length() - 1) {
            return null;
        }
        String encoded = cloudId.substring(colon + 1).trim();
        String decoded;
        try {
            // The basic decoder rejects stray characters, which is why the payload is trimmed
            // first.
            decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // At least the base host and the cluster id are needed. split drops trailing empty parts.
        String[] parts = decoded.split("\\$");
        if (parts.length < 2 || parts[0].isBlank() || parts[1].isBlank()) {
            return null;
        }
        // A port, when the base host carries one, goes after the full host name.
        String base = parts[0];
        String port = "";
        int portAt = base.lastIndexOf(':');
        if (portAt > 0) {
            port = base.substring(portAt);
            base = base.substring(0, portAt);
        }
        return "https://" + parts[1] + "." + base + port;
    }
}
