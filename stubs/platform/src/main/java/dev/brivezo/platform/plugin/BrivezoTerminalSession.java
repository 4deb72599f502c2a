// Stand-in for the Brivezo file manager's plug-in API (the host's own, not rebuilt): a terminal the host shows.
package dev.brivezo.platform.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface BrivezoTerminalSession {

    String getTitle();

    /** What the shell prints. */
    InputStream getInputStream();

    /** What is typed. */
    OutputStream getOutputStream();

    void close() throws IOException;
}
