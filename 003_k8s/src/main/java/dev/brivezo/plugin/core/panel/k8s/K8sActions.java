package dev.brivezo.plugin.core.panel.k8s;

/**
 * Which actions the current location offers.
 *
 * <p>Derived from the kind, the plugin's read-only flag and, for pods, whether a
 * controller owns the pod.
 */
record K8sActions(boolean view, boolean logs, boolean delete, boolean scale, boolean restart) {

    static final K8sActions NONE = new K8sActions(false, false, false, false, false);

    static K8sActions forKind(K8sKind kind, boolean readOnly, boolean controlled) {
        if (kind == null) {
            return NONE;
        }
        // Namespaces are never writable, and read-only mode turns off delete, scale and restart
        // for every kind.
        boolean writable = !readOnly && kind != K8sKind.NAMESPACES;
        return new K8sActions(
                true,
                kind == K8sKind.PODS,
                writable,
                writable && kind.scalable(),
                writable && (kind.restartable() || (kind == K8sKind.PODS && controlled)));
    }
}
