/*
 * Builds small jars in memory, signs them with an Ed25519 key read from the server stubs folder,
 * and feeds them to ModUpdateDownload as base64 chunks. The tests check reassembly in reverse
 * order, rejection of bad signatures, hashes and chunk versions, refusal of path-like versions,
 * and how CaptureJarIntegrity and ModUpdateBootstrap check and swap the active jar. The jar helper
 * is public and is also used by ServerDeliveryTest to produce the artifact its server offers.
 */
package de.jalvaza.runiclens.mod.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.protocol.dto.ModUpdateChunk;
import de.jalvaza.runiclens.protocol.dto.ModUpdateInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A signed update downloaded in chunks, checked and swapped in. */
public class ModUpdateDownloadTest {
    @TempDir
    Path directory;

    /**
     * Writes fabric.mod.json with a padding string of the given length, so callers control the
     * jar's size. Without the entrypoint the jar lacks the client class, and
     * CaptureJarIntegrity.verify refuses it with an IOException.
     */
    public static byte[] jar(boolean withEntrypoint, int padding) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new JarEntry("fabric.mod.json"));
            jar.write(("{\"version\":\"0.1.24\",\"padding\":\"" + "p".repeat(padding) + "\"}").getBytes());
            if (withEntrypoint) {
                jar.putNextEntry(new JarEntry("de/jalvaza/runiclens/mod/RunicLensCaptureClient.class"));
                jar.write(new byte[] {(byte) 0xCA, (byte) 0xFE});
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The key path is relative and so resolves against the working directory; the tests must run
     * from inside a module folder that sits next to stubs. Returns the Ed25519 signature over the
     * artifact as base64.
     */
    static String sign(byte[] artifact) throws Exception {
        PrivateKey key = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
                Files.readAllBytes(Path.of("..", "stubs", "server", "update-signing-key.pk8"))));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(artifact);
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    static byte[] publicKey() throws IOException {
        return ModUpdateDownloadTest.class.getResourceAsStream("/runiclens-update-public-key.der").readAllBytes();
    }

    /**
     * Takes the bytes from index*chunkSize up to the end or the next chunk boundary. For example,
     * with chunkSize 4,096 and a 9,200-byte artifact, index 2 yields bytes 8,192 to 9,200, which
     * is 1,008 bytes.
     */
    static ModUpdateChunk chunk(ModUpdateInfo info, byte[] artifact, int index, int total) {
        byte[] part = Arrays.copyOfRange(artifact, index * info.chunkSize(), Math.min(artifact.length, (index + 1) * info.chunkSize()));
        return new ModUpdateChunk(info.version(), index, total, info.sha256(), Base64.getEncoder().encodeToString(part));
    }

    @Test
    void chunksInAnyOrderGiveTheVerifiedJar() throws Exception {
        byte[] artifact = jar(true, 9_000);
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(artifact));
        ModUpdateInfo info = new ModUpdateInfo("0.1.24", artifact.length, hash, sign(artifact), "Ed25519", 4_096);
        // Ceiling division: a 9,200-byte artifact gives (9,200 + 4,095) / 4,096 = 3 chunks.
        int total = (artifact.length + 4_095) / 4_096;
        ModUpdateDownload download = new ModUpdateDownload(info, directory, publicKey());
        Optional<Path> staged = Optional.empty();
        // Chunks go in from last to first, and staged must stay empty until index 0, the final
        // one, completes the set. So completion depends on having every chunk, not on receiving
        // the highest index last.
        for (int index = total - 1; index >= 0; index--) {
            assertTrue(staged.isEmpty());
            staged = download.accept(chunk(info, artifact, index, total));
        }
        assertArrayEquals(artifact, Files.readAllBytes(staged.orElseThrow()));
        assertEquals(directory.resolve("capture-0.1.24.jar"), staged.orElseThrow());
        CaptureJarIntegrity.verify(staged.orElseThrow());
    }

    /**
     * Three failing downloads, each a single chunk because the artifacts are small. A signature
     * over a different jar must throw SecurityException and leave neither the .part file nor the
     * final jar. An all-zero expected hash must throw too, and so must a chunk whose version
     * differs from the offered one.
     */
    @Test
    void signatureOrHashMismatchDiscardsTheDownload() throws Exception {
        byte[] artifact = jar(true, 10);
        byte[] other = jar(true, 11);
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(artifact));
        ModUpdateInfo forged = new ModUpdateInfo("0.1.24", artifact.length, hash, sign(other), "Ed25519", 4_096);
        ModUpdateDownload download = new ModUpdateDownload(forged, directory, publicKey());
        assertThrows(SecurityException.class, () -> download.accept(chunk(forged, artifact, 0, 1)));
        assertFalse(Files.exists(directory.resolve("capture-0.1.24.jar.part")));
        assertFalse(Files.exists(directory.resolve("capture-0.1.24.jar")));

        ModUpdateInfo wrongHash = new ModUpdateInfo("0.1.24", artifact.length, "0".repeat(64), sign(artifact), "Ed25519", 4_096);
        ModUpdateDownload second = new ModUpdateDownload(wrongHash, directory, publicKey());
        assertThrows(SecurityException.class, () -> second.accept(chunk(wrongHash, artifact, 0, 1)));
        ModUpdateDownload third = new ModUpdateDownload(wrongHash, directory, publicKey());
        assertThrows(SecurityException.class, () -> third.accept(new ModUpdateChunk("0.1.25", 0, 1, "0".repeat(64), "AA==")));
    }

    /**
     * A version containing "../" or "/.." is refused when ModUpdateInfo or ModUpdateChunk is
     * built, before any file name is derived from it.
     */
    @Test
    void versionsThatCouldLeaveTheUpdateFolderAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new ModUpdateInfo("../0.1.24", 10, "0".repeat(64),
                Base64.getEncoder().encodeToString(new byte[64]), "Ed25519", 4_096));
        assertThrows(IllegalArgumentException.class, () -> new ModUpdateChunk("0.1.24/..", 0, 1, "0".repeat(64), "AA=="));
    }

    /**
     * The backup directory does not exist beforehand. After replace, the active path holds the
     * staged bytes, the backup holds the previous active bytes, and the staged file is gone.
     */
    @Test
    void bootstrapReplacesTheActiveJarOnlyWithACompleteCaptureJar() throws Exception {
        Path active = directory.resolve("mods").resolve("runiclens.jar");
        Files.createDirectories(active.getParent());
        Files.write(active, jar(true, 1));
        Path incomplete = directory.resolve("incomplete.jar");
        Files.write(incomplete, jar(false, 2));
        assertThrows(IOException.class, () -> CaptureJarIntegrity.verify(incomplete));
        assertThrows(IOException.class, () -> CaptureJarIntegrity.verify(directory.resolve("missing.jar")));

        byte[] update = jar(true, 3);
        Path staged = directory.resolve("staged.jar");
        Files.write(staged, update);
        byte[] previous = Files.readAllBytes(active);
        ModUpdateBootstrap.replace(active, staged, directory.resolve("backup").resolve("previous.jar"));
        assertArrayEquals(update, Files.readAllBytes(active));
        assertArrayEquals(previous, Files.readAllBytes(directory.resolve("backup").resolve("previous.jar")));
        assertFalse(Files.exists(staged));
    }
}
