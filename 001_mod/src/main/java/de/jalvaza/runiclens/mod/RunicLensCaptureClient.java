/*
 * Runs the client side of the RunicLens capture mod on Fabric. It hooks client ticks, a chat
 * command, screen rendering, entity attacks, item use, incoming chat and shutdown, and passes what
 * it sees into trackers and parsers whose results go out as protocol messages over a
 * ServerConnection. Capture depends on MinecraftServerGate: captureTick sets trackingActive
 * whenever the allowed server hash changes, and send and sendLatest drop every message while it is
 * false. One inventory snapshot is cached and resampled at most every 500 ms, and chat handling,
 * lootbag and sugar-ball tracking and identity announcements all share it. Connection status,
 * update notices, update chunks and image needs come in through callbacks on the connection, and
 * chat output from them is routed to the client thread with client.execute.
 */
package de.jalvaza.runiclens.mod;

import de.jalvaza.runiclens.mod.capture.BackendServerTracker;
import de.jalvaza.runiclens.mod.capture.BossMailTracker;
import de.jalvaza.runiclens.mod.capture.CharacterMessageParser;
import de.jalvaza.runiclens.mod.capture.ChatRarityResolver;
import de.jalvaza.runiclens.mod.capture.CombatActionBarTracker;
import de.jalvaza.runiclens.mod.capture.InventoryCapture;
import de.jalvaza.runiclens.mod.capture.InventorySamplingGate;
import de.jalvaza.runiclens.mod.capture.ItemIconCapture;
import de.jalvaza.runiclens.mod.capture.ItemLibraryCapture;
import de.jalvaza.runiclens.mod.capture.LootBoostTracker;
import de.jalvaza.runiclens.mod.capture.LootMessageParser;
import de.jalvaza.runiclens.mod.capture.LootbagTracker;
import de.jalvaza.runiclens.mod.capture.ManaMessageParser;
import de.jalvaza.runiclens.mod.capture.ManaTracker;
import de.jalvaza.runiclens.mod.capture.MenuDataCapture;
import de.jalvaza.runiclens.mod.capture.MissingItemImageStore;
import de.jalvaza.runiclens.mod.capture.MobKillCapture;
import de.jalvaza.runiclens.mod.capture.SugarBallTracker;
import de.jalvaza.runiclens.mod.config.CaptureConnectionConfig;
import de.jalvaza.runiclens.mod.config.CaptureStorageMigration;
import de.jalvaza.runiclens.mod.transport.CaptureAppBridge;
import de.jalvaza.runiclens.mod.transport.CaptureConnectionStatus;
import de.jalvaza.runiclens.mod.transport.ConnectionStatusNoticeGate;
import de.jalvaza.runiclens.mod.transport.ServerConnection;
import de.jalvaza.runiclens.mod.transport.WebSocketServerConnection;
import de.jalvaza.runiclens.mod.update.ModUpdateDownload;
import de.jalvaza.runiclens.mod.update.ModUpdateInstaller;
import de.jalvaza.runiclens.mod.update.UpdateNoticeGate;
import de.jalvaza.runiclens.protocol.CaptureBridgePaths;
import de.jalvaza.runiclens.protocol.ClientRole;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.RunicLensUserPaths;
import de.jalvaza.runiclens.protocol.dto.CaptureHello;
import de.jalvaza.runiclens.protocol.dto.InventorySnapshot;
import de.jalvaza.runiclens.protocol.dto.ItemIconUploadResult;
import de.jalvaza.runiclens.protocol.dto.ItemImageNeedList;
import de.jalvaza.runiclens.protocol.dto.LootCandidate;
import de.jalvaza.runiclens.protocol.dto.MobKillObservation;
import de.jalvaza.runiclens.protocol.dto.ModUpdateChunk;
import de.jalvaza.runiclens.protocol.dto.ModUpdateInfo;
import de.jalvaza.runiclens.protocol.dto.ModUpdateRequest;
import de.jalvaza.runiclens.protocol.dto.PlayerSnapshot;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

/**
 * Entry point for the Fabric client. onInitializeClient publishes the instance in a static field
 * so the static overlay hook can reach it.
 */
public final class RunicLensCaptureClient implements ClientModInitializer {
	/**
	 * Minimum gap between inventory captures. The item library and icon scan also stamps this
	 * timestamp, so the two share one sampling budget.
	 */
	private static final long INVENTORY_SAMPLE_MS = 500L;
	private static final long ITEM_LIBRARY_SCAN_MS = 1_000L;
	/**
	 * Written once in onInitializeClient. acceptOverlayMessage does nothing while it is still
	 * null.
	 */
	private static volatile RunicLensCaptureClient instance;

	/**
	 * A random value until onInitializeClient replaces it with the installation id from the
	 * connection config. sessionId, by contrast, stays random for the lifetime of this object.
	 */
	private String clientId = UUID.randomUUID().toString();
	private final String sessionId = UUID.randomUUID().toString();
	/**
	 * Every outgoing message takes the next value, including identity, control and update-request
	 * messages, so numbers start at 1 and rise by one per message within the session.
	 */
	private final AtomicLong sequence = new AtomicLong();
	private ServerConnection connection;
	private int ticks;
	private CaptureAppBridge appBridge;
	/**
	 * The name last announced by ensureIdentityAnnounced. Resetting it to empty forces the next
	 * send to announce the player again, and it is reset on every server-hash change.
	 */
	private String announcedPlayer = "";
	private final BackendServerTracker backendServer = new BackendServerTracker();
	private final LootBoostTracker lootBoosts = new LootBoostTracker();
	private final MenuDataCapture menuData = new MenuDataCapture();
	/**
	 * Built in a field initializer with send, the backend server id and a loot-boost snapshot as
	 * callbacks, so MobKillCapture can emit messages on its own through the same gated send path.
	 */
	private final MobKillCapture mobKills = new MobKillCapture(
		this::send,
		backendServer::currentServerId,
		lootBoosts::snapshot
	);
	private final InventoryCapture inventory = new InventoryCapture();
	private final ItemLibraryCapture itemLibrary = new ItemLibraryCapture();
	private final ItemIconCapture itemIcons = new ItemIconCapture();
	/**
	 * A placeholder with no file and no keys until onInitializeClient replaces it with a store
	 * backed by the item-image-needs file and seeded with the connection's buffered icon keys.
	 */
	private MissingItemImageStore missingItemImages = new MissingItemImageStore(null, Set.of());
	private final LootbagTracker lootbags = new LootbagTracker();
	private final SugarBallTracker sugarBalls = new SugarBallTracker();
	private final LootMessageParser lootMessages = new LootMessageParser();
	private final BossMailTracker bossMail = new BossMailTracker(lootMessages);
	private final CharacterMessageParser characterMessages = new CharacterMessageParser();
	private final ManaMessageParser manaMessages = new ManaMessageParser();
	private final ManaTracker mana = new ManaTracker();
	/**
	 * Lucky drops waiting for their grace period. Each is queued with resolveAt = now + 1200, so
	 * entries added in time order stay ordered by resolveAt, which resolveLuckyDrops relies on
	 * when it only checks the head.
	 */
	private final ArrayDeque<PendingLuckyDrop> pendingLuckyDrops = new ArrayDeque<>();
	/**
	 * Long.MIN_VALUE means no lucky-drop message has been accepted yet. The other timestamps below
	 * use the same value as their reset state when the player leaves an allowed server.
	 */
	private long lastLuckyDropMessageMs = Long.MIN_VALUE;
	private long lastInventorySampleMs = Long.MIN_VALUE;
	private long lastItemLibraryScanMs = Long.MIN_VALUE;
	private long lastImmediateInventorySentAt = Long.MIN_VALUE;
	/**
	 * The LocalPlayer that cachedInventory was taken from, compared by identity. A different
	 * player object forces a fresh capture and resets lootbag tracking.
	 */
	private Object inventoryOwner;
	private InventorySnapshot cachedInventory;
	/**
	 * Statuses may be queued from any thread. flushConnectionStatus drains them only when a player
	 * exists.
	 */
	private final ConcurrentLinkedQueue<PendingConnectionStatus> pendingConnectionStatuses = new ConcurrentLinkedQueue<>();
	private final ConnectionStatusNoticeGate connectionNotices = new ConnectionStatusNoticeGate();
	/**
	 * Volatile because connection callbacks write these fields and the upgrade command reads them.
	 */
	private volatile ModUpdateInfo availableUpdate;
	private volatile ModUpdateDownload updateDownload;
	private final UpdateNoticeGate updateNotices = new UpdateNoticeGate();
	private final GameServerAllowlist gameServerAllowlist = GameServerAllowlist.load();
	private final MinecraftServerGate gameServerGate = new MinecraftServerGate(gameServerAllowlist);
	/**
	 * Volatile because send, sendLatest and the lambda queued by showConnectionStatus all read
	 * them. Only captureTick changes them.
	 */
	private volatile boolean trackingActive;
	private volatile String currentGameServerHash = "";

	@Override
	public void onInitializeClient() {
		instance = this;
		// Subdirectory config/runiclens of the game directory. It supplies one extra connection
		// file, one extra buffer file and the bridge descriptor path.
		Path configDirectory = Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("runiclens");
		Path connectionFile = RunicLensUserPaths.captureConnectionFile();
		Path bufferFile = RunicLensUserPaths.outboundBufferFile();
		List<Path> legacyDirectories = RunicLensUserPaths.legacyDataDirectories();
		// The config-directory file comes first, then one file per directory from
		// legacyDataDirectories, in that order. The array is passed to loadConnection as
		// additional sources beside connectionFile.
		List<Path> legacyConnectionFiles = new ArrayList<>();
		legacyConnectionFiles.add(configDirectory.resolve("connection.json"));
		legacyDirectories.forEach(directory -> legacyConnectionFiles.add(directory.resolve("capture-connection.json")));
		List<Path> legacyBufferFiles = new ArrayList<>();
		legacyBufferFiles.add(configDirectory.resolve("outbound-buffer.json"));
		legacyDirectories.forEach(directory -> legacyBufferFiles.add(directory.resolve("outbound-buffer.json")));
		CaptureConnectionConfig connectionConfig;
		// Any exception while loading falls back to CaptureConnectionConfig.unavailable() so the
		// mod still starts. The logged message says data is then only buffered locally.
		try {
			connectionConfig = CaptureStorageMigration.loadConnection(
				connectionFile,
				legacyConnectionFiles.toArray(Path[]::new)
			);
		} catch (Exception error) {
			connectionConfig = CaptureConnectionConfig.unavailable();
			System.err.println("RunicLens: Verbindungskonfiguration konnte nicht sicher geladen werden. Erfasste Daten werden nur lokal gepuffert.");
		}
		// From here on every message carries the installation id instead of the random initial
		// value.
		clientId = connectionConfig.installationId();
		// The five callbacks are showConnectionStatus, showUpdateAvailable, acceptUpdateChunk,
		// acceptImageNeeds and acceptIconUploadResult. The first three only touch queues or
		// volatile fields and use client.execute before any chat output.
		WebSocketServerConnection serverConnection = new WebSocketServerConnection(
			connectionConfig,
			bufferFile,
			this::showConnectionStatus,
			this::showUpdateAvailable,
			this::acceptUpdateChunk,
			this::acceptImageNeeds,
			this::acceptIconUploadResult,
			legacyBufferFiles.toArray(Path[]::new)
		);
		connection = serverConnection;
		missingItemImages = new MissingItemImageStore(
			RunicLensUserPaths.itemImageNeedsFile(),
			serverConnection.bufferedItemIconKeys()
		);
		// The item library starts from the known-definitions file plus the keys the connection
		// reports as already buffered.
		itemLibrary.initialize(
			RunicLensUserPaths.knownItemDefinitionsFile(),
			serverConnection.bufferedItemLibraryKeys()
		);
		// A failure here is only logged. appBridge stays null, and every later use checks for
		// null.
		try {
			appBridge = new CaptureAppBridge(
				connectionConfig,
				CaptureBridgePaths.globalDescriptorPath(),
				CaptureBridgePaths.legacyLocalDescriptorPath(),
				configDirectory.resolve("capture-app-bridge.json")
			);
		} catch (Exception error) {
			System.err.println("RunicLens: Die lokale Verbindung zur Desktop-App konnte nicht gestartet werden.");
		}
		// All periodic capture runs once per client tick in captureTick.
		ClientTickEvents.END_CLIENT_TICK.register(this::captureTick);
		// Registers /runiclens-upgrade, which is also the click target of the update notice built
		// in showUpdateAvailable.
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
			dispatcher.register(ClientCommands.literal("runiclens-upgrade")
				.executes(context -> requestUpgrade())));
		// After each screen is initialized, a listener is attached to its extract pass, so icons
		// are captured from what the screen actually rendered, and only on an allowed server.
		ScreenEvents.AFTER_INIT.register((client, screen, width, height) ->
			ScreenEvents.afterExtract(screen).register(
				(renderedScreen, graphics, mouseX, mouseY, tickDelta) -> {
					if (gameServerGate.currentAllowedHash(client).isPresent()) {
						itemIcons.afterExtract(renderedScreen);
					}
				}
			));
		// The attacked entity is only recorded for kill tracking. Returning PASS leaves the attack
		// itself unaffected.
		AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
			if (gameServerGate.currentAllowedHash(Minecraft.getInstance()).isPresent()) {
				mobKills.attacked(entity);
			}
			return InteractionResult.PASS;
		});
		// Only a main-hand use by the local player with no screen open on an allowed server is
		// noted. The cached inventory is passed only when it belongs to the current player object,
		// otherwise null.
		UseItemCallback.EVENT.register((player, world, hand) -> {
			Minecraft client = Minecraft.getInstance();
			if (player == client.player
				&& client.screen == null
				&& hand == InteractionHand.MAIN_HAND
				&& gameServerGate.currentAllowedHash(client).isPresent()) {
				lootbags.noteUse(
					inventory.fingerprint(player.getMainHandItem()),
					player.getMainHandItem().getHoverName().getString(),
					inventoryOwner == client.player ? cachedInventory : null,
					System.currentTimeMillis()
				);
			}
			return InteractionResult.PASS;
		});
		// Overlay (action-bar) text goes to acceptOverlayMessage and ordinary chat goes to
		// handleGameMessage. Any Throwable is caught so a failing parse only drops this message,
		// and it is then reported as TRANSMISSION_FAILED.
		ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
			try {
				if (overlay) {
					acceptOverlayMessage(message.getString());
				} else {
					handleGameMessage(message);
				}
			} catch (Throwable error) {
				System.err.println(
					"RunicLens: Chat-Erfassung wurde für diese Nachricht sicher verworfen: "
						+ error.getClass().getSimpleName()
						+ ": "
						+ error.getMessage()
				);
				showConnectionStatus(CaptureConnectionStatus.TRANSMISSION_FAILED);
			}
		});
		// On shutdown the bridge is closed before the connection. connection is always set by then
		// because it is assigned before any hook is registered.
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
			if (appBridge != null) {
				appBridge.close();
			}
			connection.close();
		});
	}

	/**
	 * Parses one chat line in a fixed order: loot boosts, server context, sugar-ball melts, boss
	 * mail, ordinary loot, lucky drops, an inventory snapshot if any loot was seen, then pet,
	 * cooldown and mana. The boost and server-context trackers see the line before loot is built
	 * from it.
	 */
	private void handleGameMessage(Component message) {
		Minecraft messageClient = Minecraft.getInstance();
		if (gameServerGate.currentAllowedHash(messageClient).isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		String line = message.getString();
		lootBoosts.accept(line, now);
		// A server-context message is sent only when BackendServerTracker reports a change for
		// this line.
		backendServer.accept(line, messageClient).ifPresent(context -> send(MessageType.SERVER_CONTEXT_CHANGED, context));
		if (messageClient.player != null) {
			// This may return the cached snapshot if it was sampled less than 500 ms ago.
			InventorySnapshot snapshot = inventorySnapshot(messageClient.player, now, false);
			sugarBalls.confirmMelt(line, snapshot, now)
				.forEach(candidate -> send(MessageType.DROP_CANDIDATE, candidate));
		}
		boolean lootSent = false;
		// Boss mail gets the rarity resolved from the formatted Component, which carries
		// information the plain text string lacks.
		Optional<BossMailTracker.BossMailDelivery> delivery = bossMail.accept(
			line,
			now,
			ChatRarityResolver.resolve(message)
		);
		if (delivery.isPresent()) {
			BossMailTracker.BossMailDelivery value = delivery.get();
			// Returns an evidence string or null. With item source s and evidence e, the candidate
			// is sent with source "s+e"; without evidence it becomes "s+boss-unconfirmed".
			String evidence = mobKills.confirmBossKill(
				messageClient,
				value.observedAt(),
				value.recipient(),
				value.rollType(),
				value.bossTokenName()
			);
			if (evidence != null) {
				value.items().forEach(item -> send(
					MessageType.DROP_CANDIDATE,
					new LootCandidate(
						item.fingerprint(),
						item.itemId(),
						item.displayName(),
						item.quantity(),
						item.rarity(),
						item.observedAt(),
						item.source() + "+" + evidence,
						value.recipient()
					)
				));
				lootSent = true;
			} else {
				// Absence of a locally confirmed boss kill must not discard a real loot delivery.
				value.items().forEach(item -> send(
					MessageType.DROP_CANDIDATE,
					new LootCandidate(
						item.fingerprint(),
						item.itemId(),
						item.displayName(),
						item.quantity(),
						item.rarity(),
						item.observedAt(),
						item.source() + "+boss-unconfirmed",
						value.recipient()
					)
				));
				lootSent = true;
			}
		}
		// Ordinary loot that bossMail releases at this time also counts as loot for the inventory
		// snapshot below.
		lootSent |= flushOrdinaryLoot(now);
		// Only parsed loot whose rarity is "-" is handled here, as a lucky drop. Other parsed
		// candidates are not sent from this method.
		Optional<LootCandidate> parsedLoot = lootMessages.parse(line, now);
		if (parsedLoot.isPresent() && parsedLoot.get().rarity().equals("-")) {
			LootCandidate candidate = parsedLoot.get();
			// Lucky-drop messages within two seconds of the previous one are treated as duplicates.
			if (lastLuckyDropMessageMs == Long.MIN_VALUE
				|| now - lastLuckyDropMessageMs > 2_000L) {
				lastLuckyDropMessageMs = now;
				// Combat XP needs a short grace period before the activity is resolved.
				pendingLuckyDrops.addLast(new PendingLuckyDrop(
					candidate,
					CombatActionBarTracker.currentActivityMode(),
					now + 1_200L
				));
			}
			// Set even for a dropped duplicate, so an inventory snapshot still follows the
			// message.
			lootSent = true;
		}
		if (lootSent && messageClient.player != null) {
			// sendImmediateInventoryIfNew skips a snapshot whose capturedAt was already sent, so a
			// cached snapshot is not sent twice.
			sendImmediateInventoryIfNew(inventorySnapshot(messageClient.player, now, false));
		}
		characterMessages.parsePet(line).ifPresent(pet -> send(MessageType.PET_OBSERVED, pet));
		characterMessages.parseCooldown(line, now)
			.ifPresent(timer -> send(MessageType.RAW_TIMER_OBSERVED, timer));
		manaMessages.parse(line).ifPresent(value ->
			mana.observe(value.current(), value.maximum(), now));
	}

	/**
	 * Static so the overlay path can reach the live instance through the instance field. It
	 * handles XP, pet and mana text, and only while the current server is allowed.
	 */
	public static void acceptOverlayMessage(String line) {
		RunicLensCaptureClient current = instance;
		if (current != null && !current.gameServerGate.currentAllowedHash(Minecraft.getInstance()).isEmpty()) {
			CombatActionBarTracker.process(line).ifPresent(xp ->
				current.send(MessageType.XP_GAIN_OBSERVED, xp));
			current.characterMessages.parsePet(line)
				.ifPresent(pet -> current.send(MessageType.PET_OBSERVED, pet));
			current.manaMessages.parse(line).ifPresent(value ->
				current.mana.observe(value.current(), value.maximum(), System.currentTimeMillis()));
		}
	}

	/**
	 * Runs every client tick. It first reconciles tracking state with the server gate, then does
	 * per-tick work, sampled inventory work every 500 to 1000 ms, and every 20th tick the connect,
	 * hello, snapshot and heartbeat messages.
	 */
	private void captureTick(Minecraft client) {
		long now = System.currentTimeMillis();
		// An empty or blank hash means the current server is not allowed.
		String allowedHash = gameServerGate.currentAllowedHash(client).orElse("");
		boolean allowed = !allowedHash.isBlank();
		// Any change of allowed state or of the server hash resets lootbag and boss-mail state,
		// the announced player and the tick counter. Leaving an allowed server also drops queued
		// statuses, pending lucky drops and the inventory cache.
		if (trackingActive != allowed || !currentGameServerHash.equals(allowedHash)) {
			lootbags.reset();
			bossMail.reset();
			trackingActive = allowed;
			currentGameServerHash = allowedHash;
			announcedPlayer = "";
			ticks = 0;
			if (!allowed) {
				// Do not retain connection diagnostics or capture state outside an
				// approved game server.
				pendingConnectionStatuses.clear();
				connectionNotices.onStatus(CaptureConnectionStatus.CONNECTED, now);
				pendingLuckyDrops.clear();
				inventoryOwner = null;
				cachedInventory = null;
				lastInventorySampleMs = Long.MIN_VALUE;
				lastItemLibraryScanMs = Long.MIN_VALUE;
				lastImmediateInventorySentAt = Long.MIN_VALUE;
			}
		}
		// Observed game state is only transmitted while on an approved server.
		connection.setTransmissionEnabled(allowed);
		if (appBridge != null) {
			// The bridge receives the player name only on an allowed server with a player present,
			// otherwise null.
			appBridge.updatePlayer(allowed && client.player != null ? client.player.getGameProfile().name() : null);
		}
		if (!allowed) {
			return;
		}
		// Everything below runs only on an allowed server. Queued statuses and due lucky drops are
		// flushed before new observations are made.
		flushConnectionStatus(client);
		resolveLuckyDrops(now);
		if (flushOrdinaryLoot(now) && client.player != null) {
			sendImmediateInventoryIfNew(inventorySnapshot(client.player, now, false));
		}
		backendServer.tick(client);
		ensureIdentityAnnounced(client);
		mobKills.tick(client);
		mana.tick(now);
		if (client.player != null) {
			// A new player object means earlier lootbag observations do not apply to this player.
			if (inventoryOwner != client.player) {
				lootbags.reset();
			}
			// The scan runs only when both intervals have passed. It stamps lastInventorySampleMs,
			// so inventorySnapshot keeps returning its cached snapshot until the inventory
			// interval passes again.
			if (InventorySamplingGate.shouldSample(now, lastItemLibraryScanMs, ITEM_LIBRARY_SCAN_MS)
				&& InventorySamplingGate.shouldSample(now, lastInventorySampleMs, INVENTORY_SAMPLE_MS)) {
				lastInventorySampleMs = now;
				itemLibrary.capture(client, backendServer.currentServerId(client), now).ifPresent(batch -> {
					send(MessageType.ITEM_LIBRARY_BATCH, batch);
					// Marked as queued right after sending so the same definitions are not
					// captured into another batch.
					itemLibrary.markQueued(batch);
				});
				itemIcons.capture(
					client,
					missingItemImages.captureCandidates(),
					icon -> {
						// Each icon is marked queued before it is sent, and the server result
						// later confirms or clears it through acceptIconUploadResult.
						missingItemImages.markQueued(icon.libraryKey());
						send(MessageType.ITEM_ICON_UPLOAD, icon);
					}
				);
				lastItemLibraryScanMs = now;
			}
			ItemStack held = client.player.getMainHandItem();
			String heldName = held.isEmpty() ? null : held.getHoverName().getString();
			// Lootbag tracking asks for an inventory based on the held item name and on whether a
			// screen other than the player inventory is open.
			boolean lootbagInventoryNeeded = lootbags.needsInventory(
				heldName,
				client.screen != null && !(client.screen instanceof InventoryScreen)
			);
			boolean sugarBallInventoryNeeded = sugarBalls.needsInventory(heldName);
			if ((lootbagInventoryNeeded || sugarBallInventoryNeeded)
				&& InventorySamplingGate.shouldSample(now, lastInventorySampleMs, INVENTORY_SAMPLE_MS)) {
				// A lightweight capture, which then becomes the cached snapshot returned to other
				// callers until the next sample.
				InventorySnapshot snapshot = inventorySnapshot(client.player, now, true);
				if (lootbagInventoryNeeded) {
					lootbags.observe(inventory.fingerprint(held), heldName, snapshot)
						.forEach(candidate -> send(MessageType.DROP_CANDIDATE, candidate));
				}
				if (sugarBallInventoryNeeded) {
					sugarBalls.observeHeld(inventory.fingerprint(held), heldName, snapshot)
						.forEach(candidate -> send(MessageType.DROP_CANDIDATE, candidate));
				}
			}
		}
		itemIcons.tick(client);
		// The code below runs on every 20th tick. ticks is reset to 0 on each server change, so
		// counting restarts there.
		if (++ticks % 20 != 0) {
			return;
		}
		// While disconnected, a connect attempt and a MOD_HELLO carrying the current server hash
		// are made every 20th tick.
		if (client.player != null && !connection.isConnected()) {
			connection.connect(client.player.getGameProfile().name());
			send(
				MessageType.MOD_HELLO,
				new CaptureHello(
					client.player.getGameProfile().name(),
					CaptureBuildInfo.version(),
					platformName(),
					currentGameServerHash
				)
			);
		}
		if (client.player != null) {
			PlayerSnapshot snapshot = new PlayerSnapshot(
				client.player.getName().getString(),
				client.player.experienceLevel,
				mana.current(),
				mana.maximum(),
				client.player.getHealth(),
				client.player.getMaxHealth()
			);
			// Player, inventory and heartbeat messages go through sendLatest, while discrete
			// observations such as menu data use send.
			sendLatest(MessageType.PLAYER_SNAPSHOT, snapshot);
			sendLatest(MessageType.INVENTORY_SNAPSHOT, inventorySnapshot(client.player, now, false));
			menuData.capture(client, backendServer.currentServerId(client), now)
				.ifPresent(menuSnapshot -> send(MessageType.MENU_DATA_OBSERVED, menuSnapshot));
		}
		// The status is intentionally refreshed every 20 ticks to prove liveness.
		sendLatest(MessageType.MOD_HEARTBEAT, null);
	}

	/**
	 * Resolves only entries whose grace period is over, checking the head of the queue. A drop
	 * observed at 10 000 ms becomes due at 11 200 ms. If a combat kill confirmation within 1 500
	 * ms of 10 000 is claimed, the source is "chat-event:combat"; otherwise it is "chat-event:"
	 * plus the mode recorded on arrival. The candidate is rebuilt without a player name, which
	 * attributedPayload fills in inside send.
	 */
	private void resolveLuckyDrops(long now) {
		while (!pendingLuckyDrops.isEmpty()
			&& pendingLuckyDrops.peekFirst().resolveAt() <= now) {
			PendingLuckyDrop pending = pendingLuckyDrops.removeFirst();
			LootCandidate value = pending.candidate();
			boolean combatXpChanged = CombatActionBarTracker.claimKillConfirmationNear(
				value.observedAt(),
				1_500L
			);
			String context = combatXpChanged ? "combat" : pending.activityMode();
			send(
				MessageType.DROP_CANDIDATE,
				new LootCandidate(
					value.fingerprint(),
					value.itemId(),
					value.displayName(),
					value.quantity(),
					value.rarity(),
					value.observedAt(),
					"chat-event:" + context
				)
			);
		}
	}

	/**
	 * Sends every ordinary candidate bossMail releases at this time and returns true if there was
	 * at least one.
	 */
	private boolean flushOrdinaryLoot(long now) {
		List<LootCandidate> candidates = bossMail.drainOrdinary(now);
		candidates.forEach(candidate -> send(MessageType.DROP_CANDIDATE, candidate));
		return !candidates.isEmpty();
	}

	/**
	 * Deduplicates by capturedAt, so callers can pass the cached snapshot freely; a null snapshot
	 * is ignored.
	 */
	private void sendImmediateInventoryIfNew(InventorySnapshot snapshot) {
		if (snapshot == null || snapshot.capturedAt() == lastImmediateInventorySentAt) {
			return;
		}
		lastImmediateInventorySentAt = snapshot.capturedAt();
		send(MessageType.INVENTORY_SNAPSHOT, snapshot);
	}

	private void acceptImageNeeds(ItemImageNeedList needs) {
		missingItemImages.apply(needs);
	}

	/**
	 * The result updates the needs store and also tells the icon capture the server's decision for
	 * that library key.
	 */
	private void acceptIconUploadResult(ItemIconUploadResult result) {
		missingItemImages.confirm(result);
		itemIcons.serverDecision(result.libraryKey());
	}

	/**
	 * Drops the message while tracking is inactive. For every type except hello, player snapshot
	 * and inventory snapshot, the current player is announced first, so other observations never
	 * arrive before the player's identity.
	 */
	private void send(MessageType type, Object payload) {
		if (!trackingActive || connection == null) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		if (type != MessageType.MOD_HELLO
			&& type != MessageType.PLAYER_SNAPSHOT
			&& type != MessageType.INVENTORY_SNAPSHOT) {
			ensureIdentityAnnounced(client);
		}
		payload = attributedPayload(payload, client);
		connection.send(ProtocolJson.message(
			ClientRole.MOD,
			type,
			clientId,
			sessionId,
			sequence.incrementAndGet(),
			payload
		));
	}

	/**
	 * Like send but through the connection's sendLatest path. It always ensures identity first and
	 * does no payload attribution.
	 */
	private void sendLatest(MessageType type, Object payload) {
		if (!trackingActive || connection == null) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		ensureIdentityAnnounced(client);
		connection.sendLatest(ProtocolJson.message(
			ClientRole.MOD,
			type,
			clientId,
			sessionId,
			sequence.incrementAndGet(),
			payload
		));
	}

	/**
	 * Announces each player name once: a player snapshot, then an inventory snapshot, both through
	 * connection.send directly. Going straight to the connection avoids re-entering send's
	 * identity check and its attribution step.
	 */
	private void ensureIdentityAnnounced(Minecraft client) {
		if (!trackingActive || connection == null || client == null || client.player == null) {
			return;
		}
		String playerName = client.player.getGameProfile().name();
		if (playerName == null || playerName.isBlank() || playerName.equals(announcedPlayer)) {
			return;
		}
		announcedPlayer = playerName;
		PlayerSnapshot snapshot = new PlayerSnapshot(
			playerName,
			client.player.experienceLevel,
			mana.current(),
			mana.maximum(),
			client.player.getHealth(),
			client.player.getMaxHealth()
		);
		connection.send(ProtocolJson.message(
			ClientRole.MOD,
			MessageType.PLAYER_SNAPSHOT,
			clientId,
			sessionId,
			sequence.incrementAndGet(),
			snapshot
		));
		connection.send(ProtocolJson.message(
			ClientRole.MOD,
			MessageType.INVENTORY_SNAPSHOT,
			clientId,
			sessionId,
			sequence.incrementAndGet(),
			inventorySnapshot(client.player, System.currentTimeMillis(), false)
		));
	}

	/**
	 * Refreshes the cache when the player object changed, when there is no cache, or when the
	 * sample interval has passed. The lightweight flag only matters on a refresh, and mob kill
	 * tracking sees every fresh snapshot.
	 */
	private InventorySnapshot inventorySnapshot(LocalPlayer player, long now, boolean lightweight) {
		boolean ownerChanged = inventoryOwner != player;
		if (ownerChanged
			|| cachedInventory == null
			|| InventorySamplingGate.shouldSample(now, lastInventorySampleMs, INVENTORY_SAMPLE_MS)) {
			inventoryOwner = player;
			cachedInventory = lightweight
				? inventory.captureLightweight(player, now)
				: inventory.capture(player, now);
			lastInventorySampleMs = now;
			mobKills.observeInventory(cachedInventory, now);
		}
		return cachedInventory;
	}

	/**
	 * Fills a missing or blank player name on loot candidates and mob kill observations with the
	 * local profile name, or empty when there is no player. Kill observations also get the current
	 * backend server id. Other payloads pass through unchanged.
	 */
	private Object attributedPayload(Object payload, Minecraft client) {
		String playerName = client != null && client.player != null
			? client.player.getGameProfile().name()
			: "";
		if (payload instanceof LootCandidate value
			&& (value.playerName() == null || value.playerName().isBlank())) {
			return new LootCandidate(
				value.fingerprint(),
				value.itemId(),
				value.displayName(),
				value.quantity(),
				value.rarity(),
				value.observedAt(),
				value.source(),
				playerName
			);
		}
		if (payload instanceof MobKillObservation value
			&& (value.playerName() == null || value.playerName().isBlank())) {
			return new MobKillObservation(
				value.entityId(),
				value.mobKey(),
				value.displayName(),
				value.observedAt(),
				value.x(),
				value.y(),
				value.z(),
				backendServer.currentServerId(client),
				playerName,
				value.lootRollMultiplier(),
				value.boostEvidence()
			);
		}
		return payload;
	}

	/**
	 * Uses a concurrent queue and flushes through client.execute, so this can be called from any
	 * thread; chat output only ever happens on the client thread, and like captureTick only on an
	 * approved server.
	 */
	private void showConnectionStatus(CaptureConnectionStatus status) {
		// The timestamp is taken at enqueue time, so the notice gate judges when the status
		// occurred, not when it was flushed.
		pendingConnectionStatuses.add(
			new PendingConnectionStatus(status, System.currentTimeMillis())
		);
		Minecraft client = Minecraft.getInstance();
		client.execute(() -> {
			if (trackingActive) {
				flushConnectionStatus(client);
			}
		});
	}

	/**
	 * The update info is stored even when the notice is suppressed, so the command can still find
	 * it. The chat notice is shown only if the gate allows it and a player exists.
	 */
	private void showUpdateAvailable(ModUpdateInfo info) {
		availableUpdate = info;
		if (!updateNotices.shouldDisplay()) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		client.execute(() -> {
			if (client.player == null) {
				return;
			}
			Component action = Component.literal(" [Upgrade durchführen]").withStyle(style -> style
				.withColor(0x42D7B5)
				.withUnderlined(true)
				.withClickEvent(new ClickEvent.RunCommand("/runiclens-upgrade")));
			client.gui.getChat().addClientSystemMessage(
				Component.literal("[RunicLens] Capture " + info.version() + " ist verfügbar.")
					.append(action));
		});
	}

	/**
	 * Returns 1 on success and 0 on failure, the usual command result values. The download object
	 * is created before the request is sent, so arriving chunks already have a target. Any failure
	 * clears it.
	 */
	private int requestUpgrade() {
		Minecraft client = Minecraft.getInstance();
		ModUpdateInfo info = availableUpdate;
		if (info == null || connection == null || !connection.isConnected()) {
			// Updates are only requested over an established connection.
			if (client.player != null) {
				client.gui.getChat().addClientSystemMessage(
					Component.literal("[RunicLens] Das sichere Update ist derzeit nicht verfügbar."));
			}
			return 0;
		}
		try {
			byte[] publicKey;
			// The verification key ships as a classpath resource. A missing resource throws and
			// ends up in the generic failure message.
			try (InputStream source = RunicLensCaptureClient.class.getResourceAsStream(
				"/runiclens-update-public-key.der")) {
				if (source == null) {
					throw new IllegalStateException("Öffentlicher Updateschlüssel fehlt");
				}
				publicKey = source.readAllBytes();
			}
			updateDownload = new ModUpdateDownload(
				info,
				RunicLensUserPaths.dataDirectory().resolve("updates"),
				publicKey
			);
			connection.sendControl(ProtocolJson.message(
				ClientRole.MOD,
				MessageType.MOD_UPDATE_REQUEST,
				clientId,
				sessionId,
				sequence.incrementAndGet(),
				new ModUpdateRequest(info.version())
			));
			if (client.player != null) {
				client.gui.getChat().addClientSystemMessage(
					Component.literal("[RunicLens] Signiertes Update wird verschlüsselt übertragen …"));
			}
			return 1;
		} catch (Exception error) {
			updateDownload = null;
			if (client.player != null) {
				client.gui.getChat().addClientSystemMessage(
					Component.literal("[RunicLens] Update konnte nicht vorbereitet werden. " + updateFailureHint()));
			}
			return 0;
		}
	}

	/**
	 * Chunks are ignored unless a download is in progress. When accept yields a staged file, the
	 * download is cleared and scheduling plus the chat message run on the client thread. Any
	 * exception from accept discards the whole download.
	 */
	private void acceptUpdateChunk(ModUpdateChunk chunk) {
		ModUpdateDownload download = updateDownload;
		if (download == null) {
			return;
		}
		try {
			download.accept(chunk).ifPresent(staged -> {
				updateDownload = null;
				Minecraft client = Minecraft.getInstance();
				client.execute(() -> {
					try {
						ModUpdateInstaller.schedule(client.gameDirectory.toPath(), staged);
						client.gui.getChat().addClientSystemMessage(
							Component.literal("[RunicLens] Update geprüft und vorgemerkt. Es wird beim Beenden von Minecraft installiert."));
					} catch (Exception error) {
						client.gui.getChat().addClientSystemMessage(
							Component.literal("[RunicLens] Update konnte nicht vorgemerkt werden. " + updateFailureHint()));
					}
				});
			});
		} catch (Exception error) {
			updateDownload = null;
			Minecraft client = Minecraft.getInstance();
			client.execute(() -> {
				if (client.player != null) {
					client.gui.getChat().addClientSystemMessage(
						Component.literal("[RunicLens] Update wurde wegen ungültiger Signatur oder Übertragung verworfen."));
				}
			});
		}
	}

	/**
	 * Does nothing without a player, so statuses stay queued until one exists. Each queued status
	 * goes through the notice gate, which chooses a status text, a lost-connection text or
	 * nothing; the gate is then polled once for a delayed help notice.
	 */
	private void flushConnectionStatus(Minecraft client) {
		if (client == null || client.player == null) {
			return;
		}
		PendingConnectionStatus pending;
		while ((pending = pendingConnectionStatuses.poll()) != null) {
			ConnectionStatusNoticeGate.Notice notice =
				connectionNotices.onStatus(pending.status(), pending.observedAt());
			if (notice == ConnectionStatusNoticeGate.Notice.STATUS) {
				showConnectionMessage(client, statusMessage(pending.status()));
			} else if (notice == ConnectionStatusNoticeGate.Notice.CONNECTION_LOST) {
				showConnectionMessage(
					client,
					"Verbindung zum RunicLens-Server verloren. Das ist zunächst unkritisch; Daten werden lokal gepuffert."
				);
			}
		}
		if (connectionNotices.poll(System.currentTimeMillis())
			== ConnectionStatusNoticeGate.Notice.CONTACT_HELP) {
			showConnectionMessage(client, transmissionHelp());
		}
	}

	/**
	 * Exhaustive over the statuses listed. All five failure statuses share one message.
	 */
	private static String statusMessage(CaptureConnectionStatus status) {
		return switch (status) {
			case CANDIDATE_SUBMITTED -> "Installation wurde zur Freigabe gemeldet.";
			case WAITING_FOR_APPROVAL -> "Wartet auf Freigabe. Erfasste Daten bleiben sicher lokal gespeichert.";
			case ACTIVATED -> "Installation wurde freigegeben und sicher aktiviert.";
			case CONNECTED -> "Sicher mit dem RunicLens-Server verbunden.";
			case REJECTED, CONFIGURATION_ERROR, PROTOCOL_MISMATCH, ACCESS_REVOKED, TRANSMISSION_FAILED ->
				"Verbindung zum RunicLens-Server verloren. Daten werden lokal gepuffert.";
		};
	}

	private static void showConnectionMessage(Minecraft client, String message) {
		client.gui.getChat().addClientSystemMessage(Component.literal("[RunicLens] " + message));
	}

	private static String transmissionHelp() {
		return "Daten können seit mindestens 5 Minuten nicht übertragen werden. "
			+ "Nimm Kontakt zu Morvell auf, um dir helfen zu lassen.";
	}

	private static String updateFailureHint() {
		return "Bitte versuche es später erneut.";
	}

	/**
	 * Checks "win" first, then "linux", then "mac". For example "Mac OS X" lowercases to "mac os
	 * x" and maps to macOS. Any other name is returned unchanged, or "unbekannt" when the property
	 * is missing.
	 */
	private static String platformName() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (os.contains("win")) {
			return "Windows";
		}
		if (os.contains("linux")) {
			return "Linux";
		}
		if (os.contains("mac")) {
			return "macOS";
		}
		return System.getProperty("os.name", "unbekannt");
	}

	/**
	 * A lucky drop waiting for its grace period, with the activity mode read when the message
	 * arrived and the time it becomes due.
	 */
	private record PendingLuckyDrop(
		LootCandidate candidate,
		String activityMode,
		long resolveAt
	) {
	}

	/**
	 * A connection status with the time it was reported, queued until the client thread flushes
	 * it.
	 */
	private record PendingConnectionStatus(CaptureConnectionStatus status, long observedAt) {
	}
}
