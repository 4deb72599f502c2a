package dev.brivezo.plugin.core.panel.es.client;

import java.io.IOException;

/**
 * A reply from the cluster whose status is not 2xx.
 */
public final class EsHttpException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int status;

    public EsHttpException(int status, String message) {
        super(message);
        this.status = status;
    }

    /** The HTTP status of the reply. */
    public int status() {
        return status;
    }

    /** 404: the index, alias or endpoint does not exist. */
    public boolean isNotFound() {
        return status == 404;
    }

    /** 401: the credentials were refused. */
    public boolean isUnauthorized() {
        return status == 401;
    }
}
