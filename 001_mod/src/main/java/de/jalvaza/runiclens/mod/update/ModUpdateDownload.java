/*
 * Assembles a signed capture JAR from numbered Base64 chunks in a preallocated part file, then
 * checks its SHA-256 and Ed25519 signature before renaming it to its final name. The constructor
 * fixes the chunk count. accept writes each chunk at its offset and tracks indices in a bit set,
 * and it verifies only once every index has arrived. Any failure deletes the part file.
 */
package de.jalvaza.runiclens.mod.update;

import de.jalvaza.runiclens.protocol.dto.ModUpdateChunk;
import de.jalvaza.runiclens.protocol.dto.ModUpdateInfo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.BitSet;
import java.util.HexFormat;
import java.util.Optional;

public final class ModUpdateDownload {
    private final ModUpdateInfo info;
    private final Path partFile;
    private final Path completedFile;
    private final byte[] publicKey;
    /**
     * One bit for each chunk index that has been written.
     */
    private final BitSet received;
    private final int expectedChunks;

    public ModUpdateDownload(ModUpdateInfo info, Path directory, byte[] publicKey) throws IOException {
        this.info = info;
        this.publicKey = publicKey.clone();
        // Ceiling division: size 10 with chunk size 4 gives (10 + 3) / 4 = 3 chunks.
        this.expectedChunks = (int) ((info.size() + info.chunkSize() - 1) / info.chunkSize());
        this.received = new BitSet(expectedChunks);
        Files.createDirectories(directory);
        this.partFile = fileInside(directory, "capture-" + info.version() + ".jar.part");
        this.completedFile = fileInside(directory, "capture-" + info.version() + ".jar");
        // Any stale part file is dropped and a new one is sized to the full artifact, so chunks
        // can be written in any order.
        Files.deleteIfExists(partFile);
        try (RandomAccessFile output = new RandomAccessFile(partFile.toFile(), "rw")) {
            output.setLength(info.size());
        }
    }

    /**
     * Resolves name in directory and throws unless the normalized result sits directly inside it,
     * so a version containing path separators or .. is refused.
     */
    private static Path fileInside(Path directory, String name) {
        Path file = directory.resolve(name);
        Path base = directory.toAbsolutePath().normalize();
        Path target = file.toAbsolutePath().normalize();
        if (!base.equals(target.getParent())) {
            throw new SecurityException("Ungültige Update-Version");
        }
        return file;
    }

    public synchronized Optional<Path> accept(ModUpdateChunk chunk) throws Exception {
        try {
            if (!chunk.version().equals(info.version())
                    || !chunk.sha256().equals(info.sha256())
                    || chunk.total() != expectedChunks) {
                throw new SecurityException("Update-Metadaten wechselten während des Downloads");
            }
            byte[] bytes = Base64.getDecoder().decode(chunk.contentBase64());
            // The last chunk holds the remainder: size 10, chunk size 4 and index 2 expect 10 - 8
            // = 2 bytes. Every other chunk expects exactly chunk size.
            int expectedSize = chunk.index() == expectedChunks - 1
                    ? (int) (info.size() - (long) chunk.index() * info.chunkSize())
                    : info.chunkSize();
            if (bytes.length != expectedSize) {
                throw new SecurityException("Ungültige Update-Teilgröße");
            }
            try (RandomAccessFile output = new RandomAccessFile(partFile.toFile(), "rw")) {
                output.seek((long) chunk.index() * info.chunkSize());
                output.write(bytes);
            }
            // A repeated index sets the same bit, so duplicates never count twice toward
            // completion.
            received.set(chunk.index());
            if (received.cardinality() != expectedChunks) {
                return Optional.empty();
            }
            byte[] artifact = Files.readAllBytes(partFile);
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(artifact));
            // HexFormat.of emits lowercase hex, so the expected hash must be lowercase too.
            // isEqual compares in time that does not depend on where the bytes differ.
            if (!MessageDigest.isEqual(hash.getBytes(StandardCharsets.US_ASCII), info.sha256().getBytes(StandardCharsets.US_ASCII))) {
                throw new SecurityException("Capture-Updatehash ungültig");
            }
            Signature verifier = Signature.getInstance("Ed25519");
            // The stored public key must be X.509-encoded, and the signature covers the whole
            // file.
            verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(publicKey)));
            verifier.update(artifact);
            if (!verifier.verify(Base64.getDecoder().decode(info.signatureBase64()))) {
                throw new SecurityException("Capture-Updatesignatur ungültig");
            }
            Files.move(partFile, completedFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return Optional.of(completedFile);
        } catch (Exception error) {
            try {
                Files.deleteIfExists(partFile);
            } catch (IOException cleanupError) {
                error.addSuppressed(cleanupError);
            }
            throw error;
        }
    }
}
