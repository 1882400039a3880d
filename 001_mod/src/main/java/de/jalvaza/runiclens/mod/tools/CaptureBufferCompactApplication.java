/*
 * Command-line tool that compacts item-library traffic in the outbound buffer and records the
 * library keys it finds in the known-item store. With no argument it compacts the canonical buffer
 * file in place, after first copying it to a timestamped backup. With one path it compacts a
 * temporary copy, leaves the given file untouched and reports that file as the backup. It then
 * prints the backup path, the message and byte counts, and the number of known keys.
 */
package de.jalvaza.runiclens.mod.tools;

import de.jalvaza.runiclens.mod.capture.KnownItemStore;
import de.jalvaza.runiclens.mod.state.OutboundBuffer;
import de.jalvaza.runiclens.protocol.RunicLensUserPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class CaptureBufferCompactApplication {
	private CaptureBufferCompactApplication() {
	}

	public static void main(String[] args) throws Exception {
		// Two or more arguments are refused; zero means the canonical buffer.
		if (args.length > 1) {
			throw new IllegalArgumentException("Höchstens eine Quellpufferdatei ist erlaubt");
		}
		Path canonical = RunicLensUserPaths.outboundBufferFile().toAbsolutePath().normalize();
		Path source = args.length == 1 ? Path.of(args[0]).toAbsolutePath().normalize() : canonical;
		if (!Files.isRegularFile(source)) {
			System.out.println("RunicLens: Kein Ausgangspuffer vorhanden.");
			return;
		}
		long beforeBytes = Files.size(source);
		String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
		Path working = source;
		Path backup;
		// Only the canonical file is changed in place, so only it needs a fresh backup first.
		if (source.equals(canonical)) {
			backup = source.getParent().resolve("backups").resolve(stamp + "-item-buffer-before-compaction.json");
			Files.createDirectories(backup.getParent());
			Files.copy(source, backup, StandardCopyOption.COPY_ATTRIBUTES);
		} else {
			// A foreign file is never rewritten; the work happens on a temporary copy, which is
			// deleted below.
			working = Files.createTempFile("runiclens-known-items-", ".json");
			Files.copy(source, working, StandardCopyOption.REPLACE_EXISTING);
			backup = source;
		}
		OutboundBuffer buffer = new OutboundBuffer(working);
		OutboundBuffer.ItemLibraryCompaction result = buffer.compactItemLibraryTraffic();
		// The keys are stored in both cases, even though a temporary copy's compacted content is
		// thrown away.
		new KnownItemStore(RunicLensUserPaths.knownItemDefinitionsFile())
				.remember(result.knownLibraryKeys());
		// Measured before the temporary copy is deleted, so for a foreign source this is the size
		// of the discarded compacted copy.
		long afterBytes = Files.size(working);
		if (!working.equals(source)) {
			Files.deleteIfExists(working);
		}
		System.out.println("BACKUP " + backup);
		System.out.println("MESSAGES " + result.beforeMessages() + " -> " + result.afterMessages());
		System.out.println("BYTES " + beforeBytes + " -> " + afterBytes);
		System.out.println("KNOWN_ITEMS " + result.knownLibraryKeys().size());
	}
}
