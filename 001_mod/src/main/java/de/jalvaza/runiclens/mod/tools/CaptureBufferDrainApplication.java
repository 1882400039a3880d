/*
 * Repair-and-upload tool for the outbound capture buffer. It backs the buffer up and moves
 * legacy-protocol messages into a quarantine file. It then opens a WebSocket connection, sends a
 * MOD_HELLO and keeps calling connect until pendingCount reaches zero. With no arguments it asks
 * for the player name and a confirmation on the console and waits for Enter before exiting; with
 * exactly one argument it runs unattended. An invalid name, a missing access configuration or
 * server hash list, the ten-minute limit, or a policy rejection each end the run with an
 * exception.
 */
package de.jalvaza.runiclens.mod.tools;

import de.jalvaza.runiclens.mod.GameServerAllowlist;
import de.jalvaza.runiclens.mod.capture.KnownItemStore;
import de.jalvaza.runiclens.mod.config.CaptureConnectionConfig;
import de.jalvaza.runiclens.mod.state.OutboundBuffer;
import de.jalvaza.runiclens.mod.transport.WebSocketServerConnection;
import de.jalvaza.runiclens.protocol.ClientRole;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.RunicLensUserPaths;
import de.jalvaza.runiclens.protocol.RunicLensVersions;
import de.jalvaza.runiclens.protocol.dto.CaptureHello;

import java.io.Console;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

public final class CaptureBufferDrainApplication {
	private CaptureBufferDrainApplication() {
	}

	public static void main(String[] args) throws Exception {
		boolean interactive = args.length == 0;
		// Two or more arguments yield an empty name, which the check below rejects.
		String player = interactive ? askPlayer() : args.length == 1 ? args[0] : "";
		// Accepts 3 to 16 letters, digits or underscores: "Steve_01" passes, "ab" fails.
		if (!player.matches("[A-Za-z0-9_]{3,16}")) {
			throw new IllegalArgumentException("Genau ein gültiger Minecraft-Spielername ist erforderlich");
		}
		// Only interactive runs ask; any answer other than j or ja, in any case, aborts before a
		// file is touched.
		if (interactive && !confirmMinecraftStopped()) {
			System.out.println("Abgebrochen. Es wurden keine Dateien verändert.");
			pause();
			return;
		}
		Path bufferFile = RunicLensUserPaths.outboundBufferFile().toAbsolutePath().normalize();
		if (!Files.isRegularFile(bufferFile)) {
			System.out.println("RunicLens: Kein Ausgangspuffer vorhanden.");
			if (interactive) pause();
			return;
		}
		String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
		Path backupDirectory = bufferFile.getParent().resolve("backups");
		Files.createDirectories(backupDirectory);
		Path backup = backupDirectory.resolve(stamp + "-outbound-buffer-before-repair.json");
		// The copy is taken before the quarantine rewrites the buffer; without REPLACE_EXISTING it
		// fails if a backup with the same second stamp already exists.
		Files.copy(bufferFile, backup, StandardCopyOption.COPY_ATTRIBUTES);
		OutboundBuffer maintenance = new OutboundBuffer(bufferFile);
		Path quarantine = backupDirectory.resolve(stamp + "-outbound-buffer-legacy-protocol.json");
		// The result holds the quarantined count, the counts per protocol and type key, and the
		// number of messages left in the buffer.
		OutboundBuffer.ProtocolQuarantine result = maintenance.quarantineLegacyProtocolMessages(quarantine);
		System.out.println("BACKUP " + backup);
		System.out.println("QUARANTINED " + result.quarantinedMessages());
		// Sorted by key so the report order is stable from run to run.
		result.byProtocolAndType().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(
				entry -> System.out.println("QUARANTINE_TYPE " + entry.getKey() + " " + entry.getValue())
		);
		System.out.println("READY " + result.remainingMessages());
		CaptureConnectionConfig config = CaptureConnectionConfig.load(
				RunicLensUserPaths.captureConnectionFile()
		);
		// Needs either an activated access or one that can still enroll.
		if (!config.configured() && !config.needsEnrollment()) {
			throw new IllegalStateException("Capture-Zugang ist weder aktiviert noch registrierbar");
		}
		String session = UUID.randomUUID().toString();
		// The first approved server hash goes into the hello; an empty list aborts the run.
		String approvedGameServerHash = GameServerAllowlist.load().firstHash()
				.orElseThrow(() -> new IllegalStateException("Minecraft-Server-Hashliste fehlt"));
		try (WebSocketServerConnection connection = new WebSocketServerConnection(
				config,
				bufferFile,
				status -> System.out.println("STATUS " + status.name())
		)) {
			// Records the library keys of items still in the buffer before sending starts.
			new KnownItemStore(RunicLensUserPaths.knownItemDefinitionsFile())
					.remember(connection.bufferedItemLibraryKeys());
			connection.setTransmissionEnabled(true);
			connection.send(ProtocolJson.message(
					ClientRole.MOD,
					MessageType.MOD_HELLO,
					config.installationId(),
					session,
					1L,
					new CaptureHello(player, RunicLensVersions.CAPTURE_CURRENT, platformName(), approvedGameServerHash)
			));
			// Overall budget for draining, checked once per loop pass.
			Instant deadline = Instant.now().plus(Duration.ofMinutes(10));
			int previous = -1;
			while (connection.pendingCount() > 0) {
				if (Instant.now().isAfter(deadline)) {
					throw new IllegalStateException("Zeitlimit beim Übertragen des Capture-Puffers erreicht");
				}
				// connect runs on every 250 ms pass for as long as messages are pending.
				connection.connect(player);
				// A policy rejection stops the drain, leaving the rejected entry and everything
				// after it in the buffer.
				WebSocketServerConnection.PolicyFailure failure = connection.lastPolicyFailure().orElse(null);
				if (failure != null) {
					System.err.println("ABGEWIESEN_GRUND " + failure.reason());
					System.err.println("ABGEWIESEN_NACHRICHT " + safe(failure.messageId()));
					System.err.println("ABGEWIESEN_TYP " + safe(failure.messageType()));
					System.err.println("ABGEWIESEN_SPIELER " + safe(failure.playerName()));
					System.err.println("ABGEWIESEN_MOB " + safe(failure.mobKey()));
					System.err.println("ABGEWIESEN_QUELLE " + safe(failure.sourceClass()));
					System.err.println("STOPP Der abgewiesene Eintrag und alle folgenden Daten bleiben im Puffer. "
							+ "Bitte diese sechs Diagnosezeilen an Kestrel geben.");
					throw new IllegalStateException("Serverrichtlinie hat einen Puffereintrag abgewiesen");
				}
				int current = connection.pendingCount();
				// previous starts at -1, so the first count is always printed; after that only
				// changes are, e.g. 40, 40, 35 prints 40 and then 35.
				if (current != previous) {
					System.out.println("PENDING " + current);
					previous = current;
				}
				Thread.sleep(250);
			}
			System.out.println("PENDING 0");
			System.out.println("ERFOLG Der aktuelle Puffer wurde vollständig bestätigt.");
		}
		if (interactive) pause();
	}

	/**
	 * Throws when no console is attached, because the name cannot be asked; surrounding whitespace
	 * is removed.
	 */
	private static String askPlayer() {
		Console console = System.console();
		if (console == null) {
			throw new IllegalStateException("Konsole fehlt; Spielername als Parameter angeben");
		}
		return console.readLine("Minecraft-Name: ").strip();
	}

	/**
	 * Without a console the answer is empty, which counts as no.
	 */
	private static boolean confirmMinecraftStopped() {
		Console console = System.console();
		String answer = console == null
				? ""
				: console.readLine("Minecraft muss vollständig geschlossen sein. Jetzt reparieren und übertragen? [J/N] ");
		return answer != null && (answer.equalsIgnoreCase("j") || answer.equalsIgnoreCase("ja"));
	}

	/**
	 * Keeps the console window open until Enter is pressed; does nothing without a console.
	 */
	private static void pause() {
		Console console = System.console();
		if (console != null) {
			console.readLine("Zum Schließen Eingabetaste drücken ...");
		}
	}

	/**
	 * Yields e.g. "Linux amd64"; a missing property becomes "unknown".
	 */
	private static String platformName() {
		return System.getProperty("os.name", "unknown") + " " + System.getProperty("os.arch", "unknown");
	}

	/**
	 * Null or blank fields print as "-", so every diagnostic line still has a value.
	 */
	private static String safe(String value) {
		return value == null || value.isBlank() ? "-" : value;
	}
}
