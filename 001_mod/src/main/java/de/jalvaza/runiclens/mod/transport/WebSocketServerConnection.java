/*
 * Keeps one WebSocket link to the capture server and feeds it from a persistent local outbound
 * buffer. Buffered messages leave the buffer only when an INGEST_ACK names their id. connect opens
 * either an enrollment socket, which sends an enrollment request and waits for ack, pending or
 * rejected, or a normal socket, which replays the stored hello and starts pumping only after a
 * matching HELLO_ACK. pump runs every 150 ms on a daemon thread and after sends and acks. onText
 * and onClose turn server replies and close reasons into flag changes, quarantine or
 * re-enrollment. connectionFailed resets per-socket state and schedules a backoff through
 * nextConnectAt. The volatile flags are shared between callers, the HTTP client's callback threads
 * and the sender thread, and synchronized methods guard the changes that span several fields.
 */
package de.jalvaza.runiclens.mod.transport;

import com.google.gson.JsonObject;

import de.jalvaza.runiclens.mod.config.CaptureConnectionConfig;
import de.jalvaza.runiclens.mod.state.OutboundBuffer;
import de.jalvaza.runiclens.protocol.ClientRole;
import de.jalvaza.runiclens.protocol.ItemLibraryBatchTransfer;
import de.jalvaza.runiclens.protocol.MessageEnvelope;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.ProtocolVersion;
import de.jalvaza.runiclens.protocol.TextMessageAccumulator;
import de.jalvaza.runiclens.protocol.dto.EnrollmentRequest;
import de.jalvaza.runiclens.protocol.dto.ItemIconUploadResult;
import de.jalvaza.runiclens.protocol.dto.ItemImageNeedList;
import de.jalvaza.runiclens.protocol.dto.ModUpdateChunk;
import de.jalvaza.runiclens.protocol.dto.ModUpdateInfo;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class WebSocketServerConnection implements ServerConnection, WebSocket.Listener {
    /**
     * Fixed delay between pump runs on the sender thread, a fallback to the pumps triggered by
     * send, acks and HELLO_ACK.
     */
    private static final long SEND_INTERVAL_MS = 150L;
    /**
     * Upper bound for the reconnect backoff, also used as the wait after a quarantine that failed
     * with an IOException.
     */
    private static final long MAX_RECONNECT_DELAY_MS = 60_000L;

    /**
     * One client for every socket this object opens; close shuts it down.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final CaptureConnectionConfig config;
    private final OutboundBuffer buffer;
    /**
     * Snapshot taken once in the constructor from the compaction result; the accessor returns this
     * same set.
     */
    private final Set<String> bufferedItemLibraryKeys;
    private final Set<String> bufferedItemIconKeys;
    private final Consumer<CaptureConnectionStatus> statusListener;
    private final Consumer<ModUpdateInfo> updateInfoListener;
    private final Consumer<ModUpdateChunk> updateChunkListener;
    private final Consumer<ItemImageNeedList> imageNeedsListener;
    private final Consumer<ItemIconUploadResult> iconUploadResultListener;
    /**
     * Joins fragmented text frames until the last one arrives; reset on every disconnect so a half
     * message from a dead socket is never prefixed to the next one.
     */
    private final TextMessageAccumulator incoming = new TextMessageAccumulator();
    /**
     * Ids of buffered messages sent but not yet acknowledged; pump sends only while this is empty,
     * and policyFailure uses it to tell which message a rejection refers to.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * Single daemon thread, so pumping never keeps the JVM alive; close stops it with shutdownNow.
     */
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "runiclens-capture-outbound");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guards sendChain; each sendText is chained after the previous one because the JDK WebSocket
     * fails a send while an earlier send is still outstanding.
     */
    private final Object sendLock = new Object();
    private CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);

    private volatile WebSocket socket;
    /**
     * Last MOD_HELLO passed to send, kept out of the buffer and replayed on each new normal
     * connection.
     */
    private volatile MessageEnvelope hello;
    private volatile boolean acknowledged;
    /**
     * Stops the hello from going out twice on one socket when send and connect's open callback
     * both try to send it.
     */
    private volatile boolean helloSent;
    /**
     * connect refuses to open a socket while this or permanentFailure is set; the local buffer is
     * still kept.
     */
    private volatile boolean protocolMismatch;
    private volatile boolean permanentFailure;
    private volatile boolean connecting;
    private volatile boolean enrollmentConnection;
    private volatile boolean closed;
    private volatile boolean transmissionEnabled;
    private volatile PolicyFailure lastPolicyFailure;
    private volatile String currentPlayerName = "";
    /**
     * Epoch millis before which connect returns without trying; 0 allows an immediate attempt.
     */
    private volatile long nextConnectAt;
    /**
     * Written only inside synchronized methods; it drives the exponential backoff in
     * connectionFailed.
     */
    private int consecutiveFailures;
    /**
     * These flags make sure each of these messages and statuses is reported once rather than on
     * every connect attempt.
     */
    private boolean missingConfigurationReported;
    private boolean pendingApprovalReported;
    private boolean candidateSubmissionReported;
    /**
     * Last status passed to the listener; notifyStatus skips a repeat of the same value.
     */
    private CaptureConnectionStatus lastStatus;

    public WebSocketServerConnection(CaptureConnectionConfig config, Path bufferFile) {
        // Each shorter constructor passes no-op listeners for whatever it lacks and ends in the
        // full constructor.
        this(config, bufferFile, ignored -> {});
    }

    public WebSocketServerConnection(
            CaptureConnectionConfig config,
            Path bufferFile,
            Consumer<CaptureConnectionStatus> statusListener
    ) {
        this(config, bufferFile, statusListener, new Path[0]);
    }

    public WebSocketServerConnection(
            CaptureConnectionConfig config,
            Path bufferFile,
            Consumer<CaptureConnectionStatus> statusListener,
            Path... legacyBufferFiles
    ) {
        this(config, bufferFile, statusListener, ignored -> {}, ignored -> {}, legacyBufferFiles);
    }

    public WebSocketServerConnection(
            CaptureConnectionConfig config,
            Path bufferFile,
            Consumer<CaptureConnectionStatus> statusListener,
            Consumer<ModUpdateInfo> updateInfoListener,
            Consumer<ModUpdateChunk> updateChunkListener,
            Path... legacyBufferFiles
    ) {
        this(config, bufferFile, statusListener, updateInfoListener, updateChunkListener, ignored -> {}, ignored -> {}, legacyBufferFiles);
    }

    public WebSocketServerConnection(
            CaptureConnectionConfig config,
            Path bufferFile,
            Consumer<CaptureConnectionStatus> statusListener,
            Consumer<ModUpdateInfo> updateInfoListener,
            Consumer<ModUpdateChunk> updateChunkListener,
            Consumer<ItemImageNeedList> imageNeedsListener,
            Consumer<ItemIconUploadResult> iconUploadResultListener,
            Path... legacyBufferFiles
    ) {
        this.config = config;
        this.buffer = new OutboundBuffer(bufferFile, legacyBufferFiles);
        // Null listeners become no-ops, so no callback site needs a null check.
        this.statusListener = statusListener == null ? ignored -> {} : statusListener;
        this.updateInfoListener = updateInfoListener == null ? ignored -> {} : updateInfoListener;
        this.updateChunkListener = updateChunkListener == null ? ignored -> {} : updateChunkListener;
        this.imageNeedsListener = imageNeedsListener == null ? ignored -> {} : imageNeedsListener;
        this.iconUploadResultListener = iconUploadResultListener == null ? ignored -> {} : iconUploadResultListener;
        // Compacts item library traffic in the buffer first and then records its known keys; the
        // constructor computes both sets once.
        OutboundBuffer.ItemLibraryCompaction compaction = buffer.compactItemLibraryTraffic();
        bufferedItemLibraryKeys = compaction.knownLibraryKeys();
        bufferedItemIconKeys = buffer.bufferedItemIconKeys();
        if (compaction.compactedMessages() > 0) {
            System.out.println("RunicLens: "
                    + compaction.compactedMessages()
                    + " alte Itembibliotheks-Pakete wurden verlustfrei auf "
                    + ((compaction.afterMessages() - ((compaction.beforeMessages() - compaction.compactedMessages()))))
                    + " Neufund-Pakete verdichtet.");
        }
        // Passes the configured installation id to the buffer before any send is scheduled.
        buffer.rebindClientId(config.installationId());
        // The buffer returns how many batches it changed; a log line appears only when that count
        // is above zero.
        int migrated = buffer.chunkOversizedItemLibraryBatches();
        if (migrated > 0) {
            System.out.println("RunicLens: " + migrated
                    + " große Itembibliotheks-Pakete wurden verlustfrei in Teilpakete überführt.");
        }
        // Starts the periodic pump after one interval; it runs until close calls shutdownNow.
        sender.scheduleWithFixedDelay(this::pump, SEND_INTERVAL_MS, SEND_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized so two callers cannot both pass the connecting check and open two sockets. The
     * player name is stored even when the call returns early, because a later enrollment attempt
     * needs it.
     */
    @Override
    public synchronized void connect(String playerName) {
        if (playerName != null && !playerName.isBlank()) {
            currentPlayerName = playerName.strip();
        }
        // Returns if sending is off, the object is closed or blocked, an attempt is under way, a
        // socket is still open, or the backoff has not run out.
        if (!transmissionEnabled || closed || protocolMismatch || permanentFailure || connecting
                || (socket != null && !socket.isOutputClosed())
                || System.currentTimeMillis() < nextConnectAt) {
            return;
        }
        boolean enroll = config.needsEnrollment();
        // With neither credentials nor pending enrollment, the error is reported once and the data
        // stays buffered.
        if (!config.configured() && !enroll) {
            if (!missingConfigurationReported) {
                missingConfigurationReported = true;
                System.err.println("RunicLens: Sichere Zugangsdaten fehlen. Die erfassten Daten bleiben lokal gepuffert.");
                notifyStatus(CaptureConnectionStatus.CONFIGURATION_ERROR);
            }
            return;
        }
        // Enrollment needs a name of 3 to 16 letters, digits or underscores; a name such as "Ab"
        // makes connect return silently until a valid name is given.
        if (enroll && !currentPlayerName.matches("[A-Za-z0-9_]{3,16}")) {
            return;
        }
        // Stays true until the open callback or connectionFailed clears it; this blocks any
        // parallel attempt meanwhile.
        connecting = true;
        WebSocket.Builder builder = client.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10));
        // Only a normal connection carries the bearer token; the enrollment socket sends the token
        // hash inside its request instead.
        if (!enroll && config.usesAuthentication()) {
            builder.header("Authorization", "Bearer " + config.bearerToken());
        }
        builder.buildAsync(enroll ? config.enrollmentUri() : config.serverUri(), this)
                .thenAccept(ws -> {
                    // The callback runs on a client thread after connect has returned, so it takes
                    // the monitor again; if close ran in between, the new socket is aborted rather
                    // than kept.
                    synchronized (this) {
                        connecting = false;
                        if (closed) {
                            ws.abort();
                            return;
                        }
                        socket = ws;
                        acknowledged = false;
                        helloSent = false;
                        enrollmentConnection = enroll;
                    }
                    // An enrollment socket never sends the hello; it sends the request once and
                    // waits for ENROLL_ACK, ENROLL_PENDING or ENROLL_REJECTED in onText.
                    if (enroll) {
                        if (!candidateSubmissionReported) {
                            candidateSubmissionReported = true;
                            notifyStatus(CaptureConnectionStatus.CANDIDATE_SUBMITTED);
                        }
                        EnrollmentRequest request = new EnrollmentRequest(
                                currentPlayerName,
                                config.installationId(),
                                config.tokenSha256(),
                                ""
                        );
                        // Sent with a null buffered id, so a send failure does not touch inFlight;
                        // sequence 1 and a random message id are used because the message is not
                        // taken from the buffer.
                        sendDirect(ws, ProtocolJson.message(
                                ClientRole.MOD,
                                MessageType.ENROLL_REQUEST,
                                config.installationId(),
                                UUID.randomUUID().toString(),
                                1L,
                                request
                        ), null);
                        return;
                    }
                    // If no hello is known yet, the socket stays idle until send stores one and
                    // sends it directly.
                    MessageEnvelope pendingHello = hello;
                    if (pendingHello == null) {
                        return;
                    }
                    helloSent = true;
                    sendDirect(ws, pendingHello, null);
                })
                .exceptionally(error -> { connectionFailed(null); return null; });
    }

    @Override
    public void send(MessageEnvelope message) {
        if (!transmissionEnabled) {
            return;
        }
        // The hello bypasses the buffer: it is stored for later connections and sent now only on
        // an open socket that has neither sent it nor been acknowledged.
        if (message.messageType() == MessageType.MOD_HELLO) {
            hello = message;
            WebSocket ws = socket;
            if (ws != null && !ws.isOutputClosed() && !acknowledged && !helloSent) {
                helloSent = true;
                sendDirect(ws, message, null);
            }
            return;
        }
        // Large item library batches enter the buffer as the parts returned by split instead of
        // one message.
        if (ItemLibraryBatchTransfer.requiresChunking(message)) {
            buffer.offerAll(ItemLibraryBatchTransfer.split(message));
        } else {
            buffer.offer(message);
        }
        pump();
    }

    @Override
    public void sendLatest(MessageEnvelope message) {
        if (!transmissionEnabled) {
            return;
        }
        // Uses the buffer's offerLatest instead of offer, then pumps like send.
        buffer.offerLatest(message);
        pump();
    }

    @Override
    public void sendControl(MessageEnvelope message) {
        if (!transmissionEnabled) {
            return;
        }
        WebSocket ws = socket;
        if (!acknowledged || ws == null || ws.isOutputClosed()) {
            return;
        }
        sendDirect(ws, message, null);
    }

    @Override
    public boolean isConnected() {
        return transmissionEnabled && acknowledged && socket != null && !socket.isOutputClosed();
    }

    @Override
    public synchronized void setTransmissionEnabled(boolean enabled) {
        if (closed || transmissionEnabled == enabled) {
            return;
        }
        transmissionEnabled = enabled;
        if (enabled) {
            nextConnectAt = 0L;
            return;
        }
        acknowledged = false;
        helloSent = false;
        connecting = false;
        enrollmentConnection = false;
        // Clearing inFlight lets pump resend an unacknowledged message after a later reconnect.
        inFlight.clear();
        incoming.reset();
        WebSocket active = socket;
        socket = null;
        if (active != null) {
            active.sendClose(WebSocket.NORMAL_CLOSURE, "Minecraft server not approved");
        }
    }

    public int pendingCount() {
        // Counts what buffer.pending() returns, including any message currently in flight.
        return buffer.pending().size();
    }

    /**
     * Returns the item library keys already held in the local outbound buffer.
     */
    public Set<String> bufferedItemLibraryKeys() {
        return bufferedItemLibraryKeys;
    }

    public Set<String> bufferedItemIconKeys() {
        return bufferedItemIconKeys;
    }

    public Optional<PolicyFailure> lastPolicyFailure() {
        return Optional.ofNullable(lastPolicyFailure);
    }

    @Override
    public void onOpen(WebSocket ws) {
        WebSocket.Listener.super.onOpen(ws);
        // The JDK WebSocket delivers nothing until request is called; one message is requested at
        // a time, and onText requests the next one on every path.
        ws.request(1);
    }

    @Override
    public synchronized CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        String completeMessage = incoming.append(data, last);
        // A null result means more fragments are still to come, so the next one is requested and
        // nothing is decoded yet.
        if (completeMessage == null) {
            ws.request(1);
            return null;
        }
        try {
            MessageEnvelope response = ProtocolJson.decode(completeMessage);
            // The three enrollment replies count only on an enrollment connection; on a normal
            // socket they reach none of the branches.
            if (response.messageType() == MessageType.ENROLL_ACK && enrollmentConnection) {
                try {
                    // If the enrolled state cannot be persisted, the connection stops for good and
                    // closes with 1011, so it does not keep enrolling.
                    config.markEnrolled();
                } catch (IOException error) {
                    permanentFailure = true;
                    System.err.println("RunicLens: Der lokal erzeugte Schlüssel konnte nicht gespeichert werden; erfasste Daten bleiben gepuffert.");
                    notifyStatus(CaptureConnectionStatus.CONFIGURATION_ERROR);
                    ws.sendClose(1011, "ENROLLMENT_SAVE_FAILED");
                    ws.request(1);
                    return null;
                }
                // Success resets the failure count and clears the pending-approval flag, so a
                // later pending state is logged again; the enrollment socket is then closed.
                enrollmentConnection = false;
                consecutiveFailures = 0;
                nextConnectAt = System.currentTimeMillis() + 250L;
                pendingApprovalReported = false;
                notifyStatus(CaptureConnectionStatus.ACTIVATED);
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "Enrollment complete");
            } else if (response.messageType() == MessageType.ENROLL_PENDING && enrollmentConnection) {
                if (!pendingApprovalReported) {
                    pendingApprovalReported = true;
                    System.out.println("RunicLens: Diese Installation wartet auf die Freigabe durch Quellwart. Erfasste Daten bleiben bis dahin lokal gepuffert.");
                }
                notifyStatus(CaptureConnectionStatus.WAITING_FOR_APPROVAL);
                // Sets the next attempt 30 s ahead; the pending branch in onClose keeps at least
                // this delay.
                nextConnectAt = System.currentTimeMillis() + 30_000L;
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "Enrollment pending");
            } else if (response.messageType() == MessageType.ENROLL_REJECTED && enrollmentConnection) {
                permanentFailure = true;
                System.err.println("RunicLens: Die automatische Registrierung wurde abgewiesen. Lokale Daten bleiben gepuffert; bitte die Freigabe durch Quellwart prüfen lassen.");
                notifyStatus(CaptureConnectionStatus.REJECTED);
                ws.sendClose(1008, "ENROLLMENT_REJECTED");
            } else if (response.messageType() == MessageType.PROTOCOL_MISMATCH) {
                // Blocks every later connect; acknowledged is cleared at once so pump and
                // sendControl stop before the socket closes.
                protocolMismatch = true;
                acknowledged = false;
                System.err.println("RunicLens: Protokollversion der Capture-Mod passt nicht zum zentralen Datendienst. Gepufferte Daten wurden nicht verworfen; bitte beide Komponenten aktualisieren.");
                notifyStatus(CaptureConnectionStatus.PROTOCOL_MISMATCH);
                ws.sendClose(1002, "RunicLens protocol mismatch");
            } else if (response.messageType() == MessageType.HELLO_ACK && response.protocolVersion() == ProtocolVersion.CURRENT) {
                acknowledged = true;
                consecutiveFailures = 0;
                nextConnectAt = 0L;
                notifyStatus(CaptureConnectionStatus.CONNECTED);
                pump();
            } else if (response.messageType() == MessageType.MOD_UPDATE_INFO && response.payload() != null) {
                updateInfoListener.accept(ProtocolJson.gson().fromJson(response.payload(), ModUpdateInfo.class));
            } else if (response.messageType() == MessageType.MOD_UPDATE_CHUNK && response.payload() != null) {
                updateChunkListener.accept(ProtocolJson.gson().fromJson(response.payload(), ModUpdateChunk.class));
            } else if (response.messageType() == MessageType.ITEM_IMAGE_NEEDS && response.payload() != null) {
                imageNeedsListener.accept(ProtocolJson.gson().fromJson(response.payload(), ItemImageNeedList.class));
            } else if (response.messageType() == MessageType.ITEM_ICON_UPLOAD_RESULT && response.payload() != null) {
                iconUploadResultListener.accept(
                        ProtocolJson.gson().fromJson(response.payload(), ItemIconUploadResult.class)
                );
            } else if (response.messageType() == MessageType.INGEST_ACK && response.payload() != null) {
                // The payload is the acknowledged message id. It is removed from the buffer and
                // from inFlight, and pump then sends the next one straight away instead of waiting
                // for the next tick.
                String messageId = response.payload().getAsString();
                buffer.acknowledge(messageId);
                inFlight.remove(messageId);
                pump();
            } else if (response.messageType() == MessageType.SERVER_ERROR) {
                System.err.println("RunicLens: Der zentrale Datendienst konnte eine Nachricht nicht dauerhaft bestätigen; sie bleibt im lokalen Puffer.");
                notifyStatus(CaptureConnectionStatus.TRANSMISSION_FAILED);
            }
        } catch (RuntimeException error) {
            System.err.println("RunicLens: Ungültige Antwort des zentralen Datendienstes; lokale Daten bleiben erhalten.");
            notifyStatus(CaptureConnectionStatus.TRANSMISSION_FAILED);
        }
        ws.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
        // A pending close resets the socket state without counting a failure. It returns early, so
        // no TRANSMISSION_FAILED status is sent and the delay of at least 30 s is not replaced by
        // the backoff.
        if ("Enrollment pending".equals(reason) || "ENROLLMENT_PENDING".equals(reason)) {
            synchronized (this) {
                if (socket == ws) {
                    socket = null;
                }
                connecting = false;
                acknowledged = false;
                helloSent = false;
                enrollmentConnection = false;
                inFlight.clear();
                incoming.reset();
                nextConnectAt = Math.max(nextConnectAt, System.currentTimeMillis() + 30_000L);
            }
            return WebSocket.Listener.super.onClose(ws, statusCode, reason);
        }
        // Rejected credentials switch the configuration back to enrollment and clear
        // permanentFailure, so a later connect enrolls again; connectionFailed below then runs as
        // for other reasons.
        if ("AUTHENTICATION_REJECTED".equals(reason)) {
            try {
                config.markEnrollmentRequired();
                permanentFailure = false;
                nextConnectAt = System.currentTimeMillis() + 1_000L;
                System.out.println("RunicLens: Die lokale Installation wird sicher erneut beim Server registriert; gepufferte Daten bleiben erhalten.");
                notifyStatus(CaptureConnectionStatus.WAITING_FOR_APPROVAL);
            } catch (IOException error) {
                permanentFailure = true;
                System.err.println("RunicLens: Sichere Anmeldung wurde abgewiesen. Zugangsdaten konnten nicht erneuert werden; lokale Daten bleiben gepuffert.");
                notifyStatus(CaptureConnectionStatus.ACCESS_REVOKED);
            }
        } else if ("REQUEST_REJECTED".equals(reason)) {
            // Must run before connectionFailed clears inFlight, because policyFailure finds the
            // rejected message through the single id in flight.
            lastPolicyFailure = policyFailure(reason);
            String rejectedId = lastPolicyFailure.messageId();
            try {
                // Quarantining only the rejected message lets the rest of the buffer go on sending
                // after the reconnect.
                boolean quarantined = buffer.quarantineRejected(rejectedId, reason);
                inFlight.remove(rejectedId);
                System.err.println(quarantined
                        ? "RunicLens: Eine fachlich ungültige Übertragung wurde lokal zur Prüfung quarantänisiert; der übrige Puffer wird weiter gesendet."
                        : "RunicLens: Die abgewiesene Übertragung konnte nicht eindeutig im lokalen Puffer gefunden werden.");
                notifyStatus(CaptureConnectionStatus.TRANSMISSION_FAILED);
                nextConnectAt = System.currentTimeMillis() + 1_000L;
            } catch (IOException error) {
                System.err.println("RunicLens: Die abgewiesene Übertragung konnte nicht sicher quarantänisiert werden; lokale Daten bleiben gepuffert.");
                notifyStatus(CaptureConnectionStatus.TRANSMISSION_FAILED);
                nextConnectAt = System.currentTimeMillis() + MAX_RECONNECT_DELAY_MS;
            }
        } else if (isPermanentPolicyFailure(reason)) {
            // Stops reconnecting for the fixed set of reasons in isPermanentPolicyFailure and
            // records which message was in flight.
            lastPolicyFailure = policyFailure(reason);
            // Stop further transmission; the local buffer is kept.
            permanentFailure = true;
            System.err.println("RunicLens: Der Server hat eine einzelne Übertragung abgewiesen (" + reason
                    + "). Die Zugangsdaten waren zuvor gültig; lokale Daten bleiben gepuffert.");
            notifyStatus(CaptureConnectionStatus.ACCESS_REVOKED);
        }
        // connectionFailed skips the backoff when permanentFailure or protocolMismatch is set, so
        // blocked connections get no TRANSMISSION_FAILED status.
        connectionFailed(ws);
        return WebSocket.Listener.super.onClose(ws, statusCode, reason);
    }

    @Override
    public void onError(WebSocket ws, Throwable error) {
        // Treated like a close; the check on socket identity in connectionFailed ignores errors
        // from a socket that has already been replaced.
        connectionFailed(ws);
    }

    @Override
    public synchronized void close() {
        closed = true;
        acknowledged = false;
        sender.shutdownNow();
        WebSocket ws = socket;
        socket = null;
        if (ws != null) {
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "Minecraft stopped");
        }
        buffer.flush();
        // shutdown, not close: close waits for the socket's last messages, whose delivery needs
        // this object's monitor, which is held here.
        client.shutdown();
    }

    /**
     * Not synchronized; it reads only volatile fields and the concurrent set, so the sender thread
     * and callback threads can all call it. It sends at most one message per call, and the atomic
     * add keeps two concurrent pumps from sending the same id.
     */
    private void pump() {
        WebSocket ws = socket;
        if (!transmissionEnabled || !acknowledged || ws == null || ws.isOutputClosed() || !inFlight.isEmpty()) {
            return;
        }
        for (MessageEnvelope message : buffer.pending()) {
            if (inFlight.add(message.messageId())) {
                sendDirect(ws, message, message.messageId());
                break;
            }
        }
    }

    /**
     * Calls are queued on sendChain under sendLock, so sends go out in call order and one at a
     * time.
     */
    private void sendDirect(WebSocket ws, MessageEnvelope message, String bufferedMessageId) {
        CompletableFuture<?> queued;
        synchronized (sendLock) {
            // handle turns an earlier failure into null so one failed send does not fail every
            // later one; the closed check runs when the send actually starts, not when it was
            // queued.
            queued = sendChain.handle((ignored, error) -> null).thenCompose(ignored -> ws.isOutputClosed()
                    ? CompletableFuture.failedFuture(new IOException("WebSocket closed"))
                    : ws.sendText(ProtocolJson.encode(message), true));
            sendChain = queued;
        }
        queued.whenComplete((ignored, error) -> {
            if (error == null) {
                return;
            }
            // Releasing the id lets pump pick the same message again after reconnecting; it stays
            // in the buffer because only an ack removes it.
            if (bufferedMessageId != null) {
                inFlight.remove(bufferedMessageId);
            }
            connectionFailed(ws);
        });
    }

    /**
     * Clears the socket only if it is the failed one, or on a failure to open, so a late callback
     * from an old socket cannot drop a newer one.
     */
    private synchronized void connectionFailed(WebSocket failedSocket) {
        if (failedSocket == null || socket == failedSocket) {
            socket = null;
        }
        incoming.reset();
        connecting = false;
        enrollmentConnection = false;
        acknowledged = false;
        helloSent = false;
        inFlight.clear();
        // Disabled, closed or blocked connections get their state reset but no status and no
        // backoff.
        if (!transmissionEnabled || closed || permanentFailure || protocolMismatch) {
            return;
        }
        notifyStatus(CaptureConnectionStatus.TRANSMISSION_FAILED);
        // The backoff is 1000 << min(6, n-1) ms with n capped at 7: n=1 gives 1 s, n=3 gives 4 s,
        // and n=7 gives 64 s, cut to 60 s.
        consecutiveFailures = Math.min(7, consecutiveFailures + 1);
        long base = Math.min(MAX_RECONNECT_DELAY_MS, 1_000L << Math.min(6, consecutiveFailures - 1));
        // Random jitter below a quarter of the base: for n=3 the base is 4000, so the next attempt
        // comes 4 to just under 5 s later, and the total never exceeds 60 s.
        long jitter = ThreadLocalRandom.current().nextLong(Math.max(1L, base / 4L));
        nextConnectAt = System.currentTimeMillis() + Math.min(MAX_RECONNECT_DELAY_MS, base + jitter);
    }

    /**
     * A null reason is never permanent; only the five listed reasons stop reconnection for good.
     */
    private static boolean isPermanentPolicyFailure(String reason) {
        return reason != null && switch (reason) {
            case "GAME_SERVER_REJECTED",
                    "CLIENT_IDENTITY_REJECTED",
                    "AUTHORIZATION_REJECTED",
                    "HELLO_REJECTED",
                    "ENDPOINT_REJECTED" -> true;
            default -> false;
        };
    }

    /**
     * A rejection is tied to a message only when exactly one id is in flight; otherwise, or if the
     * id is no longer pending, the result has type UNKNOWN and empty details.
     */
    private PolicyFailure policyFailure(String reason) {
        String rejectedId = inFlight.size() == 1 ? inFlight.iterator().next() : "";
        MessageEnvelope rejected = rejectedId.isBlank()
                ? null
                : buffer.pending().stream().filter(message -> rejectedId.equals(message.messageId()))
                        .findFirst().orElse(null);
        if (rejected == null) {
            return new PolicyFailure(reason, rejectedId, "UNKNOWN", "", "", "");
        }
        // A payload that is not a JSON object yields empty player, mob and source fields, because
        // payloadText returns "" for null.
        JsonObject payload = rejected.payload() != null && rejected.payload().isJsonObject()
                ? rejected.payload().getAsJsonObject()
                : null;
        return new PolicyFailure(
                reason,
                rejected.messageId(),
                rejected.messageType().name(),
                payloadText(payload, rejected.messageType() == MessageType.PLAYER_SNAPSHOT ? "name" : "playerName"),
                payloadText(payload, "mobKey"),
                sourceClass(payloadText(payload, "source"))
        );
    }

    /**
     * Missing, absent or JSON-null fields give "". Otherwise the value is stripped, has CR, LF and
     * tab replaced by spaces, and is cut to 80 characters for log-safe display.
     */
    private static String payloadText(JsonObject payload, String field) {
        if (payload == null || !payload.has(field) || payload.get(field).isJsonNull()) {
            return "";
        }
        String value = payload.get(field).getAsString().strip().replaceAll("[\\r\\n\\t]", " ");
        return value.substring(0, Math.min(80, value.length()));
    }

    /**
     * Reduces a free-form source to a short class: a known prefix wins, e.g. "chat-loot:abc"
     * becomes "chat-loot".
     */
    private static String sourceClass(String source) {
        if (source == null || source.isBlank()) {
            return "";
        }
        String normalized = source.toLowerCase(Locale.ROOT);
        for (String known : new String[]{
                "chat-boss-mail", "chat-loot", "boss-mail", "inventory", "dropitem-open",
                "dropitem-content", "combat", "video-confirmed"
        }) {
            if (normalized.startsWith(known)) {
                return known;
            }
        }
        // Without a known prefix, the text is cut at the first ':', else the first ';', else the
        // first '+', never beyond 40 characters; for example "a+b;c" becomes "a+b", because ';' is
        // checked before '+'.
        int end = normalized.indexOf(':');
        if (end < 0) end = normalized.indexOf(';');
        if (end < 0) end = normalized.indexOf('+');
        if (end < 0) end = Math.min(40, normalized.length());
        return normalized.substring(0, Math.min(end, 40));
    }

    /**
     * Snapshot of the last policy rejection, exposed through lastPolicyFailure with empty strings
     * for unknown parts.
     */
    public record PolicyFailure(
            String reason,
            String messageId,
            String messageType,
            String playerName,
            String mobKey,
            String sourceClass
    ) {}

    /**
     * Repeats of the last status are suppressed. Listener exceptions are caught so a failing
     * display cannot break connection handling. The monitor is reentrant, so synchronized callers
     * can call this directly.
     */
    private synchronized void notifyStatus(CaptureConnectionStatus status) {
        if (status == lastStatus) {
            return;
        }
        lastStatus = status;
        try {
            statusListener.accept(status);
        } catch (RuntimeException error) {
            System.err.println("RunicLens: Der Verbindungsstatus konnte nicht angezeigt werden.");
        }
    }
}
