/*
 * Finds a running capture process through descriptor files and asks it for a viewer session. Each
 * descriptor names a loopback port, a shared secret and the writer's process id; probe(Path)
 * checks the file, then the process, then connects, sends the secret as one line and parses the
 * one-line JSON reply as a session. probe() runs this over the configured files in order and
 * returns the first READY result, otherwise the most advanced failure by priority. Nothing is
 * cached between calls: each probe rereads the files and opens new sockets.
 */
package de.jalvaza.runiclens.ui.transport;

import de.jalvaza.runiclens.protocol.CaptureBridgePaths;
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
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class CaptureBridgeClient {
    /**
     * States are listed from least to most progress; priority ranks them in the same order.
     */
    public enum State {
        NOT_FOUND,
        STALE,
        INVALID_DESCRIPTOR,
        UNREACHABLE,
        WAITING_FOR_PLAYER,
        WAITING_FOR_ACCESS,
        READY
    }

    public record Probe(State state, Optional<CaptureBridgeSession> session, Path descriptorFile) {
        public Probe {
            // Null becomes empty, so callers can always call methods on session.
            session = session == null ? Optional.empty() : session;
        }
    }

    private final List<Path> descriptorFiles;

    public CaptureBridgeClient(Path descriptorFile) {
        this(List.of(descriptorFile));
    }

    /**
     * Null entries are skipped and duplicates are removed after normalizing, keeping first-seen
     * order, which is also the probe order.
     */
    public CaptureBridgeClient(List<Path> descriptorFiles) {
        LinkedHashSet<Path> ordered = new LinkedHashSet<>();
        if (descriptorFiles != null) {
            for (Path descriptorFile : descriptorFiles) {
                if (descriptorFile != null) {
                    ordered.add(descriptorFile.toAbsolutePath().normalize());
                }
            }
        }
        if (ordered.isEmpty()) {
            throw new IllegalArgumentException("Mindestens ein Capture-Brückenpfad ist nötig");
        }
        this.descriptorFiles = List.copyOf(ordered);
    }

    public static CaptureBridgeClient defaults() {
        return new CaptureBridgeClient(defaultDescriptorPaths());
    }

    public static Path defaultDescriptorPath() {
        // Returns the override path when one is set, otherwise the global descriptor path.
        return defaultDescriptorPaths().getFirst();
    }

    public static List<Path> defaultDescriptorPaths() {
        // An override replaces all other candidates.
        Optional<Path> override = CaptureBridgePaths.overridePath();
        if (override.isPresent()) {
            return List.of(override.orElseThrow());
        }
        List<Path> candidates = new ArrayList<>();
        candidates.add(CaptureBridgePaths.globalDescriptorPath());
        candidates.add(CaptureBridgePaths.legacyLocalDescriptorPath());
        candidates.add(CaptureBridgePaths.defaultMinecraftDescriptorPath());
        // The LinkedHashSet drops candidates that coincide while keeping their order.
        return List.copyOf(new LinkedHashSet<>(candidates));
    }

    public Optional<CaptureBridgeSession> currentSession() {
        // The state is dropped here; the result is empty for every outcome but READY.
        return probe().session();
    }

    public Probe probe() {
        // This starting value covers the case where every file yields NOT_FOUND; the result then
        // names the first file.
        Probe best = new Probe(State.NOT_FOUND, Optional.empty(), descriptorFiles.getFirst());
        for (Path descriptorFile : descriptorFiles) {
            Probe candidate = probe(descriptorFile);
            if (candidate.state() == State.READY) {
                return candidate;
            }
            // Only a strictly higher rank replaces best, so among equal states the earliest file
            // wins; e.g. NOT_FOUND, STALE and UNREACHABLE across three files return the third
            // file's UNREACHABLE.
            if (priority(candidate.state()) > priority(best.state())) {
                best = candidate;
            }
        }
        return best;
    }

    private Probe probe(Path descriptorFile) {
        if (!Files.isRegularFile(descriptorFile)) {
            return new Probe(State.NOT_FOUND, Optional.empty(), descriptorFile);
        }
        final CaptureBridgeDescriptor descriptor;
        try {
            descriptor = ProtocolJson.gson().fromJson(
                    Files.readString(descriptorFile, StandardCharsets.UTF_8),
                    CaptureBridgeDescriptor.class
            );
        } catch (IOException | RuntimeException ignored) {
            return new Probe(State.INVALID_DESCRIPTOR, Optional.empty(), descriptorFile);
        }
        if (!validDescriptor(descriptor)) {
            return new Probe(State.INVALID_DESCRIPTOR, Optional.empty(), descriptorFile);
        }
        // ProcessHandle.of is empty when no process has that id, so a descriptor left behind by an
        // exited process gives STALE without any connection attempt.
        if (!ProcessHandle.of(descriptor.processId()).map(ProcessHandle::isAlive).orElse(false)) {
            return new Probe(State.STALE, Optional.empty(), descriptorFile);
        }

        // Waits up to 1 s to connect, then up to 2 s for each read.
        try (Socket socket = new Socket()) {
            socket.connect(
                    new InetSocketAddress(InetAddress.getByName(descriptor.host()), descriptor.port()),
                    1_000
            );
            socket.setSoTimeout(2_000);
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)
            );
            // The secret is sent first, as a single line.
            writer.write(descriptor.secret());
            writer.newLine();
            writer.flush();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)
            );
            String line = reader.readLine();
            // A stream closed before any line, or a line over 8192 characters, counts as
            // UNREACHABLE.
            if (line == null || line.length() > 8_192) {
                return new Probe(State.UNREACHABLE, Optional.empty(), descriptorFile);
            }
            CaptureBridgeSession session = ProtocolJson.gson().fromJson(line, CaptureBridgeSession.class);
            if (validSession(session)) {
                return new Probe(State.READY, Optional.of(session), descriptorFile);
            }
            // A version-1 reply that fails validSession means the process answered but is not
            // ready: with a well-formed player name it waits for access, otherwise for a player.
            if (session != null && session.schemaVersion() == 1) {
                boolean playerKnown = session.playerName() != null
                        && session.playerName().matches("[A-Za-z0-9_]{3,16}");
                return new Probe(
                        playerKnown ? State.WAITING_FOR_ACCESS : State.WAITING_FOR_PLAYER,
                        Optional.empty(),
                        descriptorFile
                );
            }
            return new Probe(State.INVALID_DESCRIPTOR, Optional.empty(), descriptorFile);
        } catch (IOException ignored) {
            // Covers connection failures, read timeouts and host lookup errors.
            return new Probe(State.UNREACHABLE, Optional.empty(), descriptorFile);
        } catch (RuntimeException ignored) {
            // Covers runtime errors such as a reply that Gson cannot parse.
            return new Probe(State.INVALID_DESCRIPTOR, Optional.empty(), descriptorFile);
        }
    }

    /**
     * Only the relative order matters; READY never reaches the comparison because probe() returns
     * it first.
     */
    private static int priority(State state) {
        return switch (state) {
            case NOT_FOUND -> 1;
            case INVALID_DESCRIPTOR -> 2;
            case STALE -> 3;
            case UNREACHABLE -> 4;
            case WAITING_FOR_PLAYER -> 5;
            case WAITING_FOR_ACCESS -> 6;
            case READY -> 7;
        };
    }

    /**
     * Besides the field ranges, the host must resolve to a loopback address, so the probe only
     * ever connects to the local machine.
     */
    private static boolean validDescriptor(CaptureBridgeDescriptor descriptor) {
        if (descriptor == null
                || descriptor.schemaVersion() != 1
                || descriptor.port() < 1
                || descriptor.port() > 65_535
                || descriptor.secret() == null
                || descriptor.secret().length() < 32
                || descriptor.secret().length() > 256) {
            return false;
        }
        try {
            return InetAddress.getByName(descriptor.host()).isLoopbackAddress();
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Only a session that passes every check here counts as READY; fromCapture in
     * UiConnectionConfig then applies its own endpoint and identity checks.
     */
    private static boolean validSession(CaptureBridgeSession session) {
        if (session == null
                || session.schemaVersion() != 1
                || session.playerName() == null
                || !session.playerName().matches("[A-Za-z0-9_]{3,16}")
                || session.bearerToken() == null
                || session.bearerToken().length() < 32
                || session.bearerToken().length() > 512) {
            return false;
        }
        try {
            // UUID.fromString throws IllegalArgumentException for a malformed id, which is caught
            // below.
            UUID.fromString(session.installationId());
            URI uri = URI.create(session.uiServerUri());
            long now = System.currentTimeMillis();
            // wss is accepted for any host, ws only for a loopback host.
            boolean endpoint = "/ui".equals(uri.getPath())
                && uri.getHost() != null
                && (("wss".equalsIgnoreCase(uri.getScheme()))
                || ("ws".equalsIgnoreCase(uri.getScheme())
                && InetAddress.getByName(uri.getHost()).isLoopbackAddress()));
            // issuedAt may be up to 5 s in the future to allow for clock skew, and the lifetime
            // may be at most 30 s; e.g. issuedAt = now - 1000 with expiresAt = now + 29000 gives
            // exactly 30000 and passes, while one more millisecond fails.
            return endpoint
                    && session.issuedAt() <= now + 5_000L
                    && session.expiresAt() >= now
                    && session.expiresAt() - session.issuedAt() <= 30_000L;
        } catch (IOException | IllegalArgumentException ignored) {
            return false;
        }
    }
}
