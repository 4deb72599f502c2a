/*
 * Carries a failure category alongside the raw diagnostic given as message. userMessage pairs a
 * translated summary for the category with that diagnostic, and KubeErrors.classify is one place
 * that builds these.
 */
package dev.brivezo.plugin.core.panel.k8s;

import java.io.IOException;
import java.io.Serial;

/** kubectl failure carrying a category and a short diagnostic. */
public final class KubeException extends IOException {

	@Serial
	private static final long serialVersionUID = 1L;

	public enum Kind {
		NOT_INSTALLED, UNREACHABLE, UNAUTHORIZED, FORBIDDEN, NOT_FOUND, CONFLICT, TIMEOUT, CANCELLED, COMMAND_FAILED
	}

	private final Kind kind;

	/** @param message detail shown after the translated summary. */
	public KubeException(Kind kind, String message) {
		super(message);
		this.kind = kind;
	}

	public KubeException(Kind kind, String message, Throwable cause) {
		super(message, cause);
		this.kind = kind;
	}

	public Kind kind() {
		return kind;
	}

	/**
	 * Every category except CANCELLED appends the detail; cancellation shows its summary alone.
	 */
	public String userMessage() {
		return switch (kind) {
			case NOT_INSTALLED -> withDetail(Messages.tr("error.not.installed"));
			case UNREACHABLE -> withDetail(Messages.tr("error.unreachable"));
			case UNAUTHORIZED -> withDetail(Messages.tr("error.unauthorized"));
			case FORBIDDEN -> withDetail(Messages.tr("error.forbidden"));
			case NOT_FOUND -> withDetail(Messages.tr("error.not.found"));
			case CONFLICT -> withDetail(Messages.tr("error.conflict"));
			case TIMEOUT -> withDetail(Messages.tr("error.timeout"));
			case CANCELLED -> Messages.tr("error.cancelled");
			case COMMAND_FAILED -> withDetail(Messages.tr("error.failed"));
		};
	}

	private String withDetail(String summary) {
		String detail = getMessage();
		// The detail follows after a blank line and is dropped when null, blank or equal to the
		// summary, so the same text is not shown twice.
		return detail == null || detail.isBlank() || summary.equals(detail)
				? summary
				: summary + System.lineSeparator() + System.lineSeparator() + detail;
	}
}
