/*
 * Node kinds of the explorer tree; each EsResource factory fixes one.
 */
package dev.brivezo.plugin.core.panel.es.resource;

public enum ResourceKind {
    EXPLORER_ROOT,
    CONNECTION,
    INDEX,
    DOCS,
    FILE,
    DOC,
    LIMIT_MARKER
}
