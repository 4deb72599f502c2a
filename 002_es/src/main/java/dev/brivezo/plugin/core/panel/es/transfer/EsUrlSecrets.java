/*
 * split parses a URL by hand into scheme, authority, path, query and fragment, removes user info
 * and any query parameter whose decoded, lowercased name is in SecretParameters, and returns a
 * Split with the rebuilt URL and the removed user, password and parameters. Split.secretFor then
 * picks the one value that matters for an auth type, and hasSecrets reports whether anything was
 * removed. decode handles percent escapes in user info and parameters.
 */
package dev.brivezo.plugin.core.panel.es.transfer;

import dev.brivezo.plugin.core.panel.es.connection.AuthType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Separates inline credentials and known secret query parameters from
 * Elasticsearch node URLs.
 */
final class EsUrlSecrets {

    /**
     * The union of the three subsets plus "secret", so a "secret" parameter is stripped but never
     * chosen by secretFor.
     */
    private static final Set<String> SecretParameters = Set.of(
            "password", "passwd", "pwd", "secret", "token", "accesstoken", "access_token",
            "apikey", "api_key", "api-key", "bearer", "bearer_token");
    private static final Set<String> PasswordParameters = Set.of("password", "passwd", "pwd");
    private static final Set<String> ApiKeyParameters = Set.of("apikey", "api_key", "api-key");
    private static final Set<String> TokenParameters = Set.of("token", "accesstoken", "access_token",
            "bearer", "bearer_token");

    private EsUrlSecrets() {
    }

    /** URL stripped of credential material plus the removed values. */
    static final class Split {
        private final String url;
        private final String user;
        private final String password;
        /**
         * Removed parameter names, lowercased, mapped to their first value in URL order.
         */
        private final Map<String, String> parameters;

        Split(String url, String user, String password, Map<String, String> parameters) {
            this.url = url;
            this.user = user;
            this.password = password;
            this.parameters = parameters;
        }

        /** The URL without its user info and secret parameters. */
        String url() {
            return url;
        }

        /** The decoded user name embedded in the original URL, if any. */
        String user() {
            return user;
        }

        boolean hasSecrets() {
            return user != null || password != null || !parameters.isEmpty();
        }

        /**
         * The single secret the connection authenticates with: the URL password
         * for BASIC, otherwise the first non-blank secret parameter relevant to
         * the auth type. Null when none applies.
         */
        String secretFor(AuthType authType) {
            if (authType == null) {
                return null;
            }
            return switch (authType) {
                case BASIC -> nonBlank(password) != null ? password : parameter(PasswordParameters);
                case API_KEY -> parameter(ApiKeyParameters);
                case BEARER -> parameter(TokenParameters);
                case NONE -> null;
            };
        }

        private String parameter(Set<String> names) {
            // Iterates in URL order and skips blank values: "?token=&bearer=x" gives "x" for
            // BEARER.
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (names.contains(entry.getKey()) && nonBlank(entry.getValue()) != null) {
                    return entry.getValue();
                }
            }
            return null;
        }
    }

    /**
     * Removes inline user info and secret query parameters; the rest of the URL
     * is kept as written.
     */
    static Split split(String url) {
        if (url == null) {
            return new Split(null, null, null, Map.of());
        }
        int scheme = url.indexOf("://");
        // Without "://" nothing is parsed, so "localhost:9200" comes back whole with no secrets.
        if (scheme < 0) {
            return new Split(url, null, null, Map.of());
        }
        int authorityStart = scheme + 3;
        // Authority ends at the first path, query, or fragment delimiter.
        int authorityEnd = url.length();
        for (int i = authorityStart; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                authorityEnd = i;
                break;
            }
        }
        String authority = url.substring(authorityStart, authorityEnd);
        String user = null;
        String password = null;
        // lastIndexOf keeps an '@' inside the password: "u:p@ss@h" gives user "u", password
        // "p@ss", host "h".
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            String info = authority.substring(0, at);
            // The first colon separates the user, so later colons stay in the password.
            int colon = info.indexOf(':');
            user = colon < 0 ? info : info.substring(0, colon);
            password = colon < 0 ? null : decode(info.substring(colon + 1));
            user = user.isEmpty() ? null : decode(user);
            // Empty user info still counts as embedded credentials.
            if (user == null && password == null) {
                user = "";
            }
            authority = authority.substring(at + 1);
        }
        String rest = url.substring(authorityEnd);
        // The fragment is cut off first so a '?' inside it is not taken as a query.
        int fragmentAt = rest.indexOf('#');
        String fragment = fragmentAt < 0 ? "" : rest.substring(fragmentAt);
        String beforeFragment = fragmentAt < 0 ? rest : rest.substring(0, fragmentAt);
        int queryAt = beforeFragment.indexOf('?');
        String path = queryAt < 0 ? beforeFragment : beforeFragment.substring(0, queryAt);
        LinkedHashMap<String, String> removed = new LinkedHashMap<>();
        StringBuilder kept = new StringBuilder();
        if (queryAt >= 0) {
            // The -1 limit keeps trailing empty pairs, which the next check skips, so "?&a=1&"
            // becomes "?a=1".
            for (String pair : beforeFragment.substring(queryAt + 1).split("&", -1)) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                // Names are decoded, trimmed and lowercased, so "Api_Key" matches.
                String name = decode(eq < 0 ? pair : pair.substring(0, eq)).trim().toLowerCase(Locale.ROOT);
                if (SecretParameters.contains(name)) {
                    // putIfAbsent keeps the first value; a bare "token" without '=' stores an
                    // empty value.
                    removed.putIfAbsent(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                } else {
                    // Kept pairs are appended undecoded; if every parameter is removed the '?'
                    // disappears too.
                    kept.append(kept.isEmpty() ? "?" : "&").append(pair);
                }
            }
        }
        String stripped = url.substring(0, authorityStart) + authority + path + kept + fragment;
        return new Split(stripped, user, password, removed);
    }

    // Decodes %XX escapes as UTF-8; returns the value unchanged when any escape
    // is malformed.
    private static String decode(String text) {
        if (text.indexOf('%') < 0) {
            return text;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Works on UTF-8 bytes, so non-ASCII characters pass through as their original bytes.
        byte[] raw = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            // A '%' needs two following bytes; a trailing "%4" falls to the malformed branch and
            // the text is returned unchanged.
            if (raw[i] == '%' && i + 2 < raw.length) {
                int hi = Character.digit(raw[i + 1], 16);
                int lo = Character.digit(raw[i + 2], 16);
                if (hi < 0 || lo < 0) {
                    return text;
                }
                bytes.write(hi * 16 + lo);
                i += 2;
            } else if (raw[i] == '%') {
                return text;
            } else {
                bytes.write(raw[i]);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static String nonBlank(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}
