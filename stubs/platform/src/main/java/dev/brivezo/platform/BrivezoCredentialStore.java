// Stand-in for the Brivezo file manager's credential API (the host's own, not rebuilt), which keeps
// secrets in the OS keychain: here a properties file that only its owner may read.
package dev.brivezo.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

public class BrivezoCredentialStore {

    private final Path file;

    public BrivezoCredentialStore(Path file) {
        this.file = file;
    }

    public synchronized char[] get(String namespace, String key) {
        try {
            String value = load().getProperty(namespace + "." + key);
            return value == null ? null : value.toCharArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void set(String namespace, String key, char[] secret) throws IOException {
        Properties values = load();
        values.setProperty(namespace + "." + key, new String(secret));
        store(values);
    }

    public synchronized void remove(String namespace, String key) {
        try {
            Properties values = load();
            if (values.remove(namespace + "." + key) != null) {
                store(values);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Properties load() throws IOException {
        Properties values = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                values.load(in);
            }
        }
        return values;
    }

    private void store(Properties values) throws IOException {
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        if (!Files.exists(file)) {
            Files.createFile(file);
        }
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        }
        try (OutputStream out = Files.newOutputStream(file)) {
            values.store(out, null);
        }
    }
}
