package dev.brivezo.plugin.core.panel.k8s;

import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;

import dev.brivezo.platform.plugin.BrivezoTerminalSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * A command, such as {@code kubectl exec}, running in a pseudo-terminal the host shows as a
 * terminal session.
 */
@Slf4j
final class PodTerminal implements BrivezoTerminalSession {

    private final String title;
    private final PtyProcess process;

    private PodTerminal(String title, PtyProcess process) {
        this.title = title;
        this.process = process;
    }

    /** Starts the command in a terminal of the given size, with this process's environment and TERM set. */
    static BrivezoTerminalSession start(List<String> command, String title, int columns, int rows) throws IOException {
        Map<String, String> environment = new HashMap<>(System.getenv());
        environment.put("TERM", "xterm-256color");
        PtyProcess process = new PtyProcessBuilder(command.toArray(String[]::new))
                .setEnvironment(environment)
                .setInitialColumns(columns)
                .setInitialRows(rows)
                .setRedirectErrorStream(true)
                .start();
        log.info("Terminal started: {}", title);
        return new PodTerminal(title, process);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public InputStream getInputStream() {
        return process.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return process.getOutputStream();
    }

    @Override
    public void close() {
        // Ends the shell together with whatever it started.
        ProcessHandle.of(process.pid()).ifPresent(shell -> shell.descendants().forEach(ProcessHandle::destroyForcibly));
        process.destroy();
    }
}
