// Stand-in for the Brivezo file manager's settings API (the host's own, not rebuilt): a properties file.
package dev.brivezo.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class BrivezoSettings {

    private final Path file;
    private final Properties values = new Properties();

    public BrivezoSettings(Path file) {
        this.file = file;
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public synchronized String get(String namespace, String key) {
        return values.getProperty(namespace + "." + key);
    }

    public synchronized void set(String namespace, String key, String value) {
        if (value == null) {
            values.remove(namespace + "." + key);
        } else {
            values.setProperty(namespace + "." + key, value);
        }
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                values.store(out, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
