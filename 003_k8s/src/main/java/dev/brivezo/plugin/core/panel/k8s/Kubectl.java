package dev.brivezo.plugin.core.panel.k8s;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the {@code kubectl} binary with a fixed argument vector.
 *
 * <p>stdout and stderr are read at the same time, so a chatty command never blocks on a full
 * pipe. A command that outlives its timeout, or whose cancellation check turns true, is ended
 * together with the processes it started.
 */
final class Kubectl implements AutoCloseable {

	/** How often a running command checks its timeout and cancellation. */
	private static final long POLL_MILLIS = 50;

	/** Output of a command that exited with 0. */
	record Result(String stdout) {
	}

	private final String executable;
	/** The commands still running, ended by close(). */
	private final Set<Process> running = ConcurrentHashMap.newKeySet();

	Kubectl() {
		this(executable());
	}

	/** Runs the given program instead of the one found on PATH. */
	Kubectl(String executable) {
		this.executable = executable;
	}

	/**
	 * The kubectl found on PATH as an absolute path, or plain "kubectl" when PATH holds none, so
	 * starting it fails as not installed.
	 */
	static String executable() {
		String path = System.getenv("PATH");
		if (path != null) {
			for (String folder : path.split(File.pathSeparator)) {
				if (folder.isBlank()) {
					continue;
				}
				Path candidate = Path.of(folder, "kubectl");
				if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
					return candidate.toAbsolutePath().toString();
				}
			}
		}
		return "kubectl";
	}

	Result run(List<String> args, Duration timeout, BooleanSupplier cancelled) throws KubeException {
		List<String> command = new ArrayList<>();
		command.add(executable);
		command.addAll(args);
		Process process;
		try {
			process = new ProcessBuilder(command).start();
		} catch (IOException e) {
			throw new KubeException(KubeException.Kind.NOT_INSTALLED, e.getMessage(), e);
		}
		running.add(process);
		try {
			// Nothing is ever typed into kubectl here.
			process.getOutputStream().close();
			CompletableFuture<String> stdout = read(process.getInputStream());
			CompletableFuture<String> stderr = read(process.getErrorStream());
			long deadline = System.nanoTime() + timeout.toNanos();
			while (!process.waitFor(POLL_MILLIS, TimeUnit.MILLISECONDS)) {
				if (cancelled != null && cancelled.getAsBoolean()) {
					end(process);
					throw new KubeException(KubeException.Kind.CANCELLED, Messages.tr("error.cancelled"));
				}
				if (System.nanoTime() - deadline >= 0) {
					end(process);
					throw new KubeException(KubeException.Kind.TIMEOUT,
							"kubectl " + String.join(" ", args) + " (" + timeout.toSeconds() + "s)");
				}
			}
			int exitCode = process.exitValue();
			if (exitCode != 0) {
				throw KubeErrors.classify(stderr.join(), exitCode);
			}
			return new Result(stdout.join());
		} catch (KubeException e) {
			throw e;
		} catch (IOException e) {
			end(process);
			throw new KubeException(KubeException.Kind.COMMAND_FAILED, e.getMessage(), e);
		} catch (InterruptedException e) {
			// An interrupted caller is a cancelled one; the flag is kept for the caller.
			Thread.currentThread().interrupt();
			end(process);
			throw new KubeException(KubeException.Kind.CANCELLED, Messages.tr("error.cancelled"), e);
		} finally {
			running.remove(process);
		}
	}

	private static CompletableFuture<String> read(InputStream stream) {
		CompletableFuture<String> text = new CompletableFuture<>();
		Thread.ofVirtual().name("brivezo-kubectl-output").start(() -> {
			try (stream) {
				text.complete(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				// The process was ended while its output was read.
				text.complete("");
			}
		});
		return text;
	}

	/** Ends the process and whatever it started, such as the JVM behind a wrapper script. */
	private static void end(Process process) {
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
	}

	@Override
	public void close() {
		for (Process process : running) {
			end(process);
		}
		running.clear();
	}
}
