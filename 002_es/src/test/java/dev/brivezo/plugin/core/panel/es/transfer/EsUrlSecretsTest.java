/*
 * Checks that split removes user info and credential query parameters from a node URL,
 * percent-decodes them, and files each secret under the AuthType it belongs to.
 */
package dev.brivezo.plugin.core.panel.es.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.panel.es.connection.AuthType;

import org.junit.jupiter.api.Test;

/** How credentials are told apart from the rest of a node URL. */
class EsUrlSecretsTest {

    @Test
    void secretsAreTakenOutOfUrls() {
        // The password is everything after the first colon, decoded to p:w:. Parameter names match
        // in any case, the first token wins over a later one, empty pairs from && vanish, and the
        // fragment stays.
        EsUrlSecrets.Split split = EsUrlSecrets.split("https://u%40x:p:w%3A@host:9200/p?API_KEY=K&a=1&&Token=T&token=U#f");
        assertEquals("https://host:9200/p?a=1#f", split.url());
        assertEquals("u@x", split.user());
        assertEquals("p:w:", split.secretFor(AuthType.BASIC));
        assertEquals("K", split.secretFor(AuthType.API_KEY));
        assertEquals("T", split.secretFor(AuthType.BEARER));
        assertNull(split.secretFor(AuthType.NONE));

        // An empty password is ignored, so pwd supplies x. A malformed escape such as %zz is kept
        // as written.
        EsUrlSecrets.Split params = EsUrlSecrets.split("http://h?password=&pwd=x&bearer=%zz");
        assertEquals("http://h", params.url());
        assertEquals("x", params.secretFor(AuthType.BASIC));
        assertEquals("%zz", params.secretFor(AuthType.BEARER));

        // Even empty user info counts as a secret and is stripped. Text without a scheme is left
        // untouched, and null has no secrets.
        assertTrue(EsUrlSecrets.split("http://@h").hasSecrets());
        assertEquals("http://h", EsUrlSecrets.split("http://@h").url());
        EsUrlSecrets.Split bare = EsUrlSecrets.split("u:p@host:9200");
        assertEquals("u:p@host:9200", bare.url());
        assertFalse(bare.hasSecrets());
        assertFalse(EsUrlSecrets.split(null).hasSecrets());
    }
}
