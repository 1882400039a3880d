// Stand-in for the RunicLens server's update offer: a given capture jar, signed with the stand-in
// update key whose public half the mod ships.
package de.jalvaza.runiclens.stub.server;

import de.jalvaza.runiclens.protocol.dto.ModUpdateChunk;
import de.jalvaza.runiclens.protocol.dto.ModUpdateInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

final class UpdateOffer {
    private static final int CHUNK_SIZE = 65_536;

    private final byte[] jar;
    private final ModUpdateInfo info;

    UpdateOffer(Path jarFile, String version, Path signingKey) throws Exception {
        jar = Files.readAllBytes(jarFile);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(signingKey))));
        signer.update(jar);
        info = new ModUpdateInfo(version, jar.length, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar)),
                Base64.getEncoder().encodeToString(signer.sign()), "Ed25519", CHUNK_SIZE);
    }

    ModUpdateInfo info() {
        return info;
    }

    /** True when the offered x.y.z is above the given capture version (numerically, part by part). */
    boolean newerThan(String captureVersion) {
        String[] offered = info.version().split("\\.");
        String[] running = captureVersion.replaceFirst("[-+].*$", "").split("\\.");
        for (int index = 0; index < 3; index++) {
            long left = Long.parseLong(offered[index]);
            long right = index < running.length && running[index].matches("\\d+") ? Long.parseLong(running[index]) : 0L;
            if (left != right) return left > right;
        }
        return false;
    }

    List<ModUpdateChunk> chunks() {
        int total = (jar.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        List<ModUpdateChunk> chunks = new ArrayList<>();
        for (int index = 0; index < total; index++) {
            byte[] part = Arrays.copyOfRange(jar, index * CHUNK_SIZE, Math.min(jar.length, (index + 1) * CHUNK_SIZE));
            chunks.add(new ModUpdateChunk(info.version(), index, total, info.sha256(), Base64.getEncoder().encodeToString(part)));
        }
        return chunks;
    }
}
