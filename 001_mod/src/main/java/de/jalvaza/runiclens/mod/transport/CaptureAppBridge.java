/*
 * Runs a loopback TCP server on a system-chosen port and writes its address, port, secret and
 * process id as JSON into one or more descriptor files. A daemon thread handles one connection at
 * a time: a client that sends the secret as its first line gets one JSON session line back, and
 * then the socket is closed. The player name is set from outside through updatePlayer and read on
 * the serving thread. close ends the loop and deletes only those descriptor files that still carry
 * this process's id and secret.
 */
package de.jalvaza.runiclens.mod.transport;

import de.jalvaza.runiclens.mod.config.CaptureConnectionConfig;
import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.dto.CaptureBridgeDescriptor;
import de.jalvaza.runiclens.protocol.dto.CaptureBridgeSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loopback bridge for local apps. The game publishes a descriptor with port and
 * a random secret; a local process presenting that secret receives the current
 * capture session, valid for a short time.
 */
public final class CaptureAppBridge implements AutoCloseable {
	/**
	 * Longer first lines are rejected before any comparison.
	 */
	private static final int MAX_SECRET_LENGTH = 256;

	private final CaptureConnectionConfig config;
	private final List<Path> descriptorFiles;
	/**
	 * Fixed for the bridge's lifetime; it is written into every descriptor and checked again in
	 * handle and deleteIfOwned.
	 */
	private final String secret = randomSecret();
	private final ServerSocket server;
	private final Thread thread;

	/**
	 * Volatile because updatePlayer writes it from another thread while serve reads it; empty
	 * means no valid player.
	 */
	private volatile String playerName = "";
	/**
	 * Set by close so that serve leaves its loop and does not report the exception caused by the
	 * closed socket.
	 */
	private volatile boolean closed;

	public CaptureAppBridge(
			CaptureConnectionConfig config,
			Path descriptorFile,
			Path... additionalDescriptorFiles
	) throws IOException {
		this.config = config;
		// LinkedHashSet keeps the order but drops paths that normalize to the same file, so no
		// descriptor is written twice.
		LinkedHashSet<Path> files = new LinkedHashSet<>();
		files.add(descriptorFile.toAbsolutePath().normalize());
		if (additionalDescriptorFiles != null) {
			for (Path additional : additionalDescriptorFiles) {
				if (additional != null) {
					files.add(additional.toAbsolutePath().normalize());
				}
			}
		}
		this.descriptorFiles = List.copyOf(files);
		this.server = new ServerSocket();
		// Port 0 lets the system pick a free port; binding to the loopback address keeps the
		// server local; backlog 8.
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8);
		// Publishing succeeds if at least one descriptor is written; errors from the others are
		// dropped.
		int written = 0;
		IOException lastFailure = null;
		for (Path file : descriptorFiles) {
			try {
				writeDescriptor(file);
				written++;
			} catch (IOException error) {
				lastFailure = error;
			}
		}
		// With none written, the socket is closed and the last write error rethrown, so no serving
		// thread starts.
		if (written == 0) {
			try {
				server.close();
			} catch (IOException ignored) {
				// Preserve descriptor failure.
			}
			throw lastFailure == null
					? new IOException("Keine Capture-Brücke konnte veröffentlicht werden")
					: lastFailure;
		}
		this.thread = new Thread(this::serve, "runiclens-capture-app-bridge");
		// Daemon, so the serving thread never keeps the JVM alive.
		this.thread.setDaemon(true);
		this.thread.start();
	}

	public void updatePlayer(String value) {
		// Null or anything outside 3 to 16 letters, digits or underscores clears the name.
		playerName = value != null && value.matches("[A-Za-z0-9_]{3,16}") ? value : "";
	}

	private void serve() {
		while (!closed) {
			// One client at a time; try-with-resources closes the socket once handle returns.
			try (Socket socket = server.accept()) {
				handle(socket);
			} catch (IOException error) {
				if (!closed) {
					System.err.println("RunicLens: Lokale App-Verbindung konnte nicht verarbeitet werden.");
				}
			}
		}
	}

	private void handle(Socket socket) throws IOException {
		// Peers that are not loopback get no reply.
		if (!socket.getInetAddress().isLoopbackAddress()) {
			return;
		}
		// The two-second read timeout stops a silent client from holding the single serving
		// thread; the timeout arrives as an IOException and serve logs it.
		socket.setSoTimeout(2_000);
		BufferedReader input = new BufferedReader(
				new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)
		);
		String supplied = input.readLine();
		// A missing, overlong or wrong secret closes the socket without any response.
		if (supplied == null || supplied.length() > MAX_SECRET_LENGTH
				|| !constantTimeEquals(secret, supplied)) {
			return;
		}
		long now = System.currentTimeMillis();
		String player = playerName;
		// The name is read once into a local and checked again, so both branches see the same
		// value.
		boolean validPlayer = player.matches("[A-Za-z0-9_]{3,16}");
		// The bearer token goes out only when access is configured and a valid player is set;
		// otherwise the token is empty and the name is kept only if valid. Both forms expire 15 s
		// after now, e.g. now=1000 gives 16000.
		CaptureBridgeSession session = config.configured() && validPlayer
				? new CaptureBridgeSession(
						1,
						player,
						config.installationId(),
						config.uiUri().toString(),
						config.bearerToken(),
						now,
						now + 15_000L
				)
				: new CaptureBridgeSession(
						1,
						validPlayer ? player : "",
						config.installationId(),
						config.uiUri().toString(),
						"",
						now,
						now + 15_000L
				);
		BufferedWriter output = new BufferedWriter(
				new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)
		);
		output.write(ProtocolJson.gson().toJson(session));
		output.newLine();
		output.flush();
	}

	/**
	 * Writes to "<name>.tmp" beside the target and then moves it over the target, atomically where
	 * the file system allows, so readers do not find a half-written descriptor.
	 */
	private void writeDescriptor(Path descriptorFile) throws IOException {
		Files.createDirectories(descriptorFile.getParent());
		CaptureBridgeDescriptor value = new CaptureBridgeDescriptor(
				1,
				server.getInetAddress().getHostAddress(),
				server.getLocalPort(),
				secret,
				ProcessHandle.current().pid(),
				System.currentTimeMillis()
		);
		Path temporary = descriptorFile.resolveSibling(descriptorFile.getFileName() + ".tmp");
		Files.writeString(
				temporary,
				ProtocolJson.gson().toJson(value),
				StandardCharsets.UTF_8,
				StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING,
				StandardOpenOption.WRITE
		);
		// Permissions are restricted before the file appears under its final name, and again after
		// the move.
		secureBestEffort(temporary);
		try {
			Files.move(
					temporary,
					descriptorFile,
					StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE
			);
		} catch (AtomicMoveNotSupportedException ignored) {
			Files.move(temporary, descriptorFile, StandardCopyOption.REPLACE_EXISTING);
		}
		secureBestEffort(descriptorFile);
	}

	@Override
	public void close() {
		closed = true;
		try {
			server.close();
		} catch (IOException ignored) {
		}
		for (Path descriptorFile : descriptorFiles) {
			deleteIfOwned(descriptorFile);
		}
	}

	/**
	 * Deletes only if the file still holds this pid and secret, so a descriptor another process
	 * wrote over is left alone; read or parse errors also leave the file in place.
	 */
	private void deleteIfOwned(Path descriptorFile) {
		try {
			if (!Files.isRegularFile(descriptorFile)) {
				return;
			}
			CaptureBridgeDescriptor current = ProtocolJson.gson().fromJson(
					Files.readString(descriptorFile, StandardCharsets.UTF_8),
					CaptureBridgeDescriptor.class
			);
			if (current != null
					&& current.processId() == ProcessHandle.current().pid()
					&& constantTimeEquals(secret, current.secret())) {
				Files.deleteIfExists(descriptorFile);
			}
		} catch (IOException | RuntimeException ignored) {
		}
	}

	/**
	 * MessageDigest.isEqual takes the same time wherever the bytes differ; inputs of different
	 * length are simply unequal.
	 */
	private static boolean constantTimeEquals(String expected, String supplied) {
		return MessageDigest.isEqual(
				expected.getBytes(StandardCharsets.UTF_8),
				supplied.getBytes(StandardCharsets.UTF_8)
		);
	}

	/**
	 * 32 random bytes as unpadded URL-safe Base64 make 43 characters, well under
	 * MAX_SECRET_LENGTH.
	 */
	private static String randomSecret() {
		byte[] value = new byte[32];
		new SecureRandom().nextBytes(value);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
	}

	/**
	 * Sets owner read/write only on POSIX file systems; elsewhere the exception is ignored and the
	 * default permissions stay.
	 */
	private static void secureBestEffort(Path file) {
		try {
			Files.setPosixFilePermissions(file, Set.of(
					PosixFilePermission.OWNER_READ,
					PosixFilePermission.OWNER_WRITE
			));
		} catch (IOException | UnsupportedOperationException ignored) {
		}
	}
}
