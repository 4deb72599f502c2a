package dev.brivezo.plugin.core.panel.es.connection;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A named Elasticsearch connection. Secrets (passwords, api keys) are not stored here.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EsConnectionProfile implements Serializable {

	private String id;

	private String name;

	/** Plain URL or a cloud id. */
	private String url;

	@Builder.Default
	private AuthType authType = AuthType.NONE;

	/** User name for authentication. */
	private String username;

	/** Path to a CA certificate used for HTTPS. */
	private String caCertPath;

	/** Accept any HTTPS certificate. */
	private boolean trustAllCertificates;

	/** The URL to actually connect to: cloud id resolved, no trailing slash. */
	@JsonIgnore
	public String getEffectiveUrl() {
		// A null url becomes an empty string, so the result is never null.
		String raw = url == null ? "" : url.trim();
		String decoded = CloudId.toUrl(raw);
		// When CloudId.toUrl returns null, the trimmed text is used unchanged.
		String out = decoded != null ? decoded : raw;
		while (out.endsWith("/")) {
			out = out.substring(0, out.length() - 1);
		}
		return out;
	}

	@JsonIgnore
	public String getDisplayTarget() {
		return getEffectiveUrl();
	}

	@JsonIgnore
	public boolean needsSecret() {
		// A null authType counts as needing no secret.
		return authType != null && authType.needsSecret();
	}
}
