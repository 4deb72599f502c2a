/*
 * Copies every file in the folder named by the kube.sample property into the KUBECONFIG file's
 * folder, overwriting existing files, so tests that change that data can restore it.
 */
package dev.brivezo.plugin.core.panel.k8s;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Puts the kubectl stand-in's sample back into the folder surefire's KUBECONFIG names. */
final class KubeSample {

    private KubeSample() {
    }

    static void reset() throws IOException {
        Path target = Path.of(System.getenv("KUBECONFIG")).getParent();
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("kube.sample")))) {
            for (Path file : files.toList()) {
                Files.copy(file, target.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
