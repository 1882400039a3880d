/*
 * Keeps one WebSocket connection from the UI to the RunicLens server, greets it with UI_HELLO, and
 * after HELLO_ACK subscribes and hands decoded state and item-library replies to the consumers
 * given at construction. A daemon thread runs every 2 seconds. It reconnects when the socket is
 * gone or state has gone stale, and otherwise re-requests the initial state. Item requests keep
 * only the latest of each kind. They are sent at once when acknowledged and replayed after each
 * HELLO_ACK. The socket field is replaced and cleared under the object's monitor, so callbacks
 * from a superseded socket leave the current one alone.
 */
package de.jalvaza.runiclens.ui.transport;

import de.jalvaza.runiclens.protocol.ClientRole;
import de.jalvaza.runiclens.protocol.MessageEnvelope;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.TextMessageAccumulator;
import de.jalvaza.runiclens.protocol.dto.ItemDetails;
import de.jalvaza.runiclens.protocol.dto.ItemDetailsRequest;
import de.jalvaza.runiclens.protocol.dto.ItemIconData;
import de.jalvaza.runiclens.protocol.dto.ItemIconRequest;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryPage;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryPageRequest;
import de.jalvaza.runiclens.protocol.dto.OverlayState;
import de.jalvaza.runiclens.ui.config.UiConnectionConfig;

import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class RunicLensServerClient implements WebSocket.Listener, AutoCloseable {
	private final HttpClient http = HttpClient.newHttpClient();
	private final UiConnectionConfig config;
	private final String clientId;
	private final String sessionId = UUID.randomUUID().toString();
	/**
	 * Incremented once per message actually handed to a socket, so the first message sent carries
	 * sequence 1.
	 */
	private final AtomicLong sequence = new AtomicLong();
	/**
	 * Reassembles fragmented text frames; it is reset on close and error so a half-received
	 * message from a dead socket cannot prefix the next connection's first message.
	 */
	private final TextMessageAccumulator incoming = new TextMessageAccumulator();
	private final Consumer<OverlayState> stateConsumer;
	private final Consumer<ItemLibraryPage> itemPageConsumer;
	private final Consumer<ItemDetails> itemDetailsConsumer;
	private final Consumer<ItemIconData> itemIconConsumer;
	private volatile WebSocket socket;
	/**
	 * A daemon thread so it does not keep the JVM alive; it runs both the periodic check and the
	 * delayed retries.
	 */
	private final ScheduledExecutorService reconnect = Executors.newSingleThreadScheduledExecutor(r -> {
		var thread = new Thread(r, "runiclens-ui-reconnect");
		thread.setDaemon(true);
		return thread;
	});
	private volatile boolean connecting;
	private volatile boolean acknowledged;
	private volatile boolean closed;
	private volatile boolean permanentFailure;
	/**
	 * Zero means no state has arrived yet, which disables the staleness check.
	 */
	private volatile long lastStateAt;

	/**
	 * Each field holds only the newest request of its kind, so a later call overwrites an unsent
	 * earlier one.
	 */
	private volatile ItemLibraryPageRequest pendingItemPage;
	private volatile ItemDetailsRequest pendingItemDetails;
	private volatile ItemIconRequest pendingItemIcon;

	public RunicLensServerClient(UiConnectionConfig config, Consumer<OverlayState> stateConsumer) {
		// No-op item consumers for callers that only need overlay state.
		this(config, stateConsumer, ignored -> {
		}, ignored -> {
		}, ignored -> {
		});
	}

	public RunicLensServerClient(UiConnectionConfig config, Consumer<OverlayState> stateConsumer,
			Consumer<ItemLibraryPage> itemPageConsumer, Consumer<ItemDetails> itemDetailsConsumer,
			Consumer<ItemIconData> itemIconConsumer) {
		this.config = config;
		this.clientId = config.installationId();
		this.stateConsumer = stateConsumer;
		this.itemPageConsumer = itemPageConsumer;
		this.itemDetailsConsumer = itemDetailsConsumer;
		this.itemIconConsumer = itemIconConsumer;
		// Starts in the constructor, first after 2 seconds, so the client connects on its own even
		// if connect() is never called.
		reconnect.scheduleAtFixedRate(this::refreshOrReconnect, 2, 2, TimeUnit.SECONDS);
	}

	public synchronized CompletableFuture<WebSocket> connect() {
		if (closed)
			return CompletableFuture.failedFuture(new IllegalStateException("client closed"));
		if (!config.configured())
			return CompletableFuture.failedFuture(new IllegalStateException("viewer credentials missing"));
		if (permanentFailure)
			return CompletableFuture.failedFuture(new IllegalStateException("viewer authentication rejected"));
		// An open socket is returned as is, so repeated calls do not open a second connection.
		if (socket != null && !socket.isOutputClosed())
			return CompletableFuture.completedFuture(socket);
		if (connecting)
			return CompletableFuture.failedFuture(new IllegalStateException("connection already pending"));
		connecting = true;
		var builder = http.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10));
		if (config.usesAuthentication())
			builder.header("Authorization", "Bearer " + config.bearerToken());
		return builder.buildAsync(config.serverUri(), this).thenApply(ws -> {
			synchronized (this) {
				connecting = false;
				socket = ws;
				// acknowledged stays false until this new socket's HELLO_ACK arrives, holding back
				// item requests until then.
				acknowledged = false;
			}
			send(MessageType.UI_HELLO, null);
			return ws;
		}).whenComplete((ws, error) -> {
			synchronized (this) {
				connecting = false;
			}
			if (error != null)
				scheduleReconnect();
		});
	}

	private void scheduleReconnect() {
		if (!closed)
			reconnect.schedule(() -> connect().exceptionally(error -> null), 1, TimeUnit.SECONDS);
	}

	private void refreshOrReconnect() {
		if (closed || permanentFailure || !config.configured())
			return;
		var current = socket;
		long now = System.currentTimeMillis();
		// Reconnect when the socket is gone or no state has arrived for too long
		if (current == null || current.isInputClosed() || current.isOutputClosed()
				|| (lastStateAt != 0 && now - lastStateAt > 8_000)) {
			if (current != null)
				current.abort();
			synchronized (this) {
				// Clears the field only if no other thread has already swapped in a newer socket.
				if (socket == current)
					socket = null;
			}
			connect().exceptionally(error -> null);
		} else if (acknowledged)
			send(MessageType.REQUEST_INITIAL_STATE, null);
	}

	private void send(MessageType type, Object payload) {
		// Reads the field once; with no socket the message is dropped and the sequence is not
		// advanced.
		var ws = socket;
		if (ws != null)
			ws.sendText(ProtocolJson.encode(ProtocolJson.message(ClientRole.UI, type, clientId, sessionId,
					sequence.incrementAndGet(), payload)), true);
	}

	public void requestItemPage(ItemLibraryPageRequest request) {
		this.pendingItemPage = request;
		if (acknowledged)
			send(MessageType.ITEM_LIBRARY_PAGE_REQUEST, request);
	}

	public void requestItemDetails(String libraryKey) {
		this.pendingItemDetails = new ItemDetailsRequest(libraryKey);
		if (acknowledged)
			send(MessageType.ITEM_LIBRARY_DETAILS_REQUEST, this.pendingItemDetails);
	}

	public void requestItemIcon(String libraryKey, String resourcePackHash) {
		this.pendingItemIcon = new ItemIconRequest(libraryKey, resourcePackHash);
		if (acknowledged)
			send(MessageType.ITEM_LIBRARY_ICON_REQUEST, this.pendingItemIcon);
	}

	@Override
	public synchronized CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
		String completeMessage = incoming.append(data, last);
		if (completeMessage == null) {
			ws.request(1);
			return null;
		}

		MessageEnvelope message = ProtocolJson.decode(completeMessage);
		if (message.messageType() == MessageType.HELLO_ACK) {
			// The order matters: the subscription and state request go first, then any pending
			// item requests, now that the server accepts them.
			acknowledged = true;
			send(MessageType.UI_SUBSCRIBE, null);
			send(MessageType.REQUEST_INITIAL_STATE, null);
			if (pendingItemPage != null)
				send(MessageType.ITEM_LIBRARY_PAGE_REQUEST, pendingItemPage);
			if (pendingItemDetails != null)
				send(MessageType.ITEM_LIBRARY_DETAILS_REQUEST, pendingItemDetails);
			if (pendingItemIcon != null)
				send(MessageType.ITEM_LIBRARY_ICON_REQUEST, pendingItemIcon);
		} else if (message.messageType() == MessageType.PROTOCOL_MISMATCH) {
			permanentFailure = true;
			acknowledged = false;
			// Status 1002 is the WebSocket protocol-error code; permanentFailure makes connect()
			// and the periodic task stop retrying.
			ws.sendClose(1002, "RunicLens protocol mismatch");
		} else if (message.messageType() == MessageType.INITIAL_STATE
				|| message.messageType() == MessageType.CURRENT_PLAYER_STATE) {
			// Stamped before the consumer runs, so a slow consumer does not make the connection
			// look stale.
			lastStateAt = System.currentTimeMillis();
			stateConsumer.accept(ProtocolJson.gson().fromJson(message.payload(), OverlayState.class));
		} else if (message.messageType() == MessageType.ITEM_LIBRARY_PAGE) {
			itemPageConsumer.accept(ProtocolJson.gson().fromJson(message.payload(), ItemLibraryPage.class));
		} else if (message.messageType() == MessageType.ITEM_LIBRARY_DETAILS) {
			itemDetailsConsumer.accept(ProtocolJson.gson().fromJson(message.payload(), ItemDetails.class));
		} else if (message.messageType() == MessageType.ITEM_LIBRARY_ICON) {
			itemIconConsumer.accept(ProtocolJson.gson().fromJson(message.payload(), ItemIconData.class));
		}
		// Message types not handled above are ignored, but the next message is still requested.
		ws.request(1);
		return null;
	}

	@Override
	public void onOpen(WebSocket ws) {
		WebSocket.Listener.super.onOpen(ws);
		// Initial demand for the first message; without it onText would never be called.
		ws.request(1);
	}

	@Override
	public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
		synchronized (this) {
			if (socket == ws)
				socket = null;
		}
		acknowledged = false;
		// The close reason must match one of the policy codes exactly; any other reason keeps
		// retries going.
		if (isPermanentPolicyFailure(reason))
			permanentFailure = true;
		incoming.reset();
		// Still scheduled after a policy failure, but connect() then refuses at once.
		scheduleReconnect();
		return WebSocket.Listener.super.onClose(ws, statusCode, reason);
	}

	@Override
	public void onError(WebSocket ws, Throwable error) {
		synchronized (this) {
			if (socket == ws)
				socket = null;
		}
		acknowledged = false;
		incoming.reset();
		scheduleReconnect();
	}

	@Override
	public void close() {
		// Set first, so a retry task that is running or queued finds the client closed.
		closed = true;
		reconnect.shutdownNow();
		if (socket != null)
			socket.sendClose(1000, "UI closed");
		http.close();
	}

	private static boolean isPermanentPolicyFailure(String reason) {
		// The null check is needed because a switch on a null String throws.
		return reason != null && switch (reason) {
			case "AUTHENTICATION_REJECTED", "AUTHORIZATION_REJECTED", "ENDPOINT_REJECTED", "HELLO_REJECTED",
					"REQUEST_REJECTED", "CLIENT_IDENTITY_REJECTED" ->
				true;
			default ->
				false;
			};
	}
}
