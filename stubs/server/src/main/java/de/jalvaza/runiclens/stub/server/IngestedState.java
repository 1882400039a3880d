// Stand-in for the RunicLens server's store: what was ingested, kept in memory, and the plainest
// reading of it as statistics, characters and the item library.
package de.jalvaza.runiclens.stub.server;

import com.google.gson.JsonObject;

import de.jalvaza.runiclens.protocol.ItemLibraryBatchTransfer;
import de.jalvaza.runiclens.protocol.MessageEnvelope;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.dto.CharacterSnapshot;
import de.jalvaza.runiclens.protocol.dto.ContextSnapshot;
import de.jalvaza.runiclens.protocol.dto.DropStatistics;
import de.jalvaza.runiclens.protocol.dto.ItemDefinition;
import de.jalvaza.runiclens.protocol.dto.ItemDetails;
import de.jalvaza.runiclens.protocol.dto.ItemIconData;
import de.jalvaza.runiclens.protocol.dto.ItemIconRequest;
import de.jalvaza.runiclens.protocol.dto.ItemIconUpload;
import de.jalvaza.runiclens.protocol.dto.ItemIconUploadResult;
import de.jalvaza.runiclens.protocol.dto.ItemImageNeedList;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryBatch;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryBatchChunk;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryEntry;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryPage;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryPageRequest;
import de.jalvaza.runiclens.protocol.dto.ItemShopOffer;
import de.jalvaza.runiclens.protocol.dto.ItemShopOfferObservation;
import de.jalvaza.runiclens.protocol.dto.ItemStackObservation;
import de.jalvaza.runiclens.protocol.dto.LootCandidate;
import de.jalvaza.runiclens.protocol.dto.MenuDataSnapshot;
import de.jalvaza.runiclens.protocol.dto.MobKillObservation;
import de.jalvaza.runiclens.protocol.dto.OverlayState;
import de.jalvaza.runiclens.protocol.dto.PetSnapshot;
import de.jalvaza.runiclens.protocol.dto.PlayerSnapshot;
import de.jalvaza.runiclens.protocol.dto.StorageStatus;
import de.jalvaza.runiclens.protocol.dto.XpGainObservation;
import de.jalvaza.runiclens.protocol.dto.XpWindowSummary;
import de.jalvaza.runiclens.protocol.item.ItemCanonicalizer;
import de.jalvaza.runiclens.protocol.item.ItemLibraryClassification;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Every non-private method is synchronized on the instance, so all maps and counters change under
 * one lock. ingest gathers item-library chunks by transfer id until chunkCount distinct indexes
 * are present. It then passes the assembled batch back through itself. Any other message is
 * dropped when its messageId repeats; otherwise it is routed by type into per-player data, into
 * drop statistics for three scopes (all, server, player) or into the library, and only then
 * counted and appended to received. overlay, imageNeeds, page, details and icon read that state
 * back. revision grows with each stored message. Each library change sets libraryRevision to the
 * larger of one more than before and the current time in milliseconds.
 */
public final class IngestedState {
    private static final long MINUTE = 60_000L;
    private static final long[] XP_WINDOW_MINUTES = {5, 15, 30};

    private final Set<String> seenMessageIds = new HashSet<>();
    private final Map<String, Map<Integer, ItemLibraryBatchChunk>> chunkGroups = new HashMap<>();
    private final Map<String, String> playersByInstallation = new HashMap<>();
    private final Set<String> connectedInstallations = new HashSet<>();
    private final Stats global = new Stats();
    private final Map<String, Stats> byServer = new TreeMap<>();
    private final Map<String, Stats> byPlayer = new TreeMap<>();
    private final Map<String, Player> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, LibraryEntry> library = new TreeMap<>();
    private final List<MessageEnvelope> received = new ArrayList<>();
    private long receivedMessages;
    private long writtenBytes;
    private long lastStoredAt;
    private long revision;
    private long libraryRevision = System.currentTimeMillis();

    /** What an ingested message asks the server to answer beyond its acknowledgement. */
    record Outcome(Optional<ItemIconUploadResult> iconResult, boolean libraryGrew) {
        static final Outcome NONE = new Outcome(Optional.empty(), false);
    }

    synchronized void modConnected(String installationId, String playerName) {
        connectedInstallations.add(installationId);
        playersByInstallation.put(installationId, playerName);
    }

    synchronized void modDisconnected(String installationId) {
        connectedInstallations.remove(installationId);
    }

    /** Every message counted once, in the order it arrived (chunk groups as their whole batch). */
    public synchronized List<MessageEnvelope> received() {
        return List.copyOf(received);
    }

    /**
     * Counts a message once per messageId. A payload that cannot be read as its type throws, which
     * the caller answers with REQUEST_REJECTED.
     */
    synchronized Outcome ingest(String installationId, String helloPlayer, MessageEnvelope message, int bytes) {
        if (message.messageType() == MessageType.ITEM_LIBRARY_BATCH_CHUNK) {
            ItemLibraryBatchChunk chunk = read(message, ItemLibraryBatchChunk.class);
            ItemLibraryBatchTransfer.validate(chunk);
            Map<Integer, ItemLibraryBatchChunk> group = chunkGroups.computeIfAbsent(chunk.transferId(), ignored -> new TreeMap<>());
            group.put(chunk.chunkIndex(), chunk);
            if (group.size() < chunk.chunkCount()) return Outcome.NONE;
            chunkGroups.remove(chunk.transferId());
            return ingest(installationId, helloPlayer, ItemLibraryBatchTransfer.assemble(List.copyOf(group.values()),
                    message.clientId()), bytes);
        }
        if (!seenMessageIds.add(message.messageId())) return Outcome.NONE;
        Outcome outcome = Outcome.NONE;
        String playerName = playersByInstallation.getOrDefault(installationId, helloPlayer);
        switch (message.messageType()) {
            case PLAYER_SNAPSHOT -> {
                PlayerSnapshot snapshot = read(message, PlayerSnapshot.class);
                player(snapshot.name()).snapshot = snapshot;
                playersByInstallation.put(installationId, snapshot.name());
            }
            case SERVER_CONTEXT_CHANGED -> {
                ContextSnapshot context = read(message, ContextSnapshot.class);
                player(playerName).context = context;
                player(playerName).serverId = context.serverId();
            }
            case ENTITY_KILLED -> {
                MobKillObservation kill = read(message, MobKillObservation.class);
                require(!blank(kill.mobKey()));
                String name = blank(kill.playerName()) ? playerName : kill.playerName();
                Player player = player(name);
                player.latestKillMob = kill.mobKey();
                if (!blank(kill.serverId())) player.serverId = kill.serverId();
                scopes(name, player.serverId).forEach(stats -> stats.kill(kill));
            }
            case DROP_CANDIDATE -> {
                LootCandidate drop = read(message, LootCandidate.class);
                require(!blank(drop.fingerprint()) && drop.quantity() > 0);
                String name = blank(drop.playerName()) ? playerName : drop.playerName();
                Player player = player(name);
                scopes(name, player.serverId).forEach(stats -> stats.drop(drop, player.latestKillMob));
            }
            case PET_OBSERVED -> {
                PetSnapshot pet = read(message, PetSnapshot.class);
                require(!blank(pet.id()));
                player(playerName).pets.put(pet.id(), pet);
            }
            case RAW_TIMER_OBSERVED -> {
                JsonObject timer = read(message, JsonObject.class);
                player(playerName).cooldowns.put(timer.get("name").getAsString(), timer.get("endsAt").getAsLong());
            }
            case XP_GAIN_OBSERVED -> {
                XpGainObservation gain = read(message, XpGainObservation.class);
                require(!blank(gain.activity()) && gain.amount() > 0);
                player(playerName).xp.add(gain);
            }
            case ITEM_LIBRARY_BATCH -> outcome = new Outcome(Optional.empty(), addBatch(read(message, ItemLibraryBatch.class)));
            case ITEM_ICON_UPLOAD -> outcome = new Outcome(Optional.of(storeIcon(message.messageId(),
                    read(message, ItemIconUpload.class))), false);
            case MENU_DATA_OBSERVED -> read(message, MenuDataSnapshot.class);
            default -> { }
        }
        received.add(message);
        receivedMessages++;
        writtenBytes += bytes;
        lastStoredAt = System.currentTimeMillis();
        revision++;
        return outcome;
    }

    private static <T> T read(MessageEnvelope message, Class<T> type) {
        T value = ProtocolJson.gson().fromJson(message.payload(), type);
        require(value != null);
        return value;
    }

    private static void require(boolean valid) {
        if (!valid) throw new IllegalArgumentException("Ungültige Nutzlast");
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private Player player(String name) {
        return players.computeIfAbsent(blank(name) ? "unbekannt" : name, Player::new);
    }

    private List<Stats> scopes(String playerName, String serverId) {
        return List.of(global, byServer.computeIfAbsent(serverId, ignored -> new Stats()),
                byPlayer.computeIfAbsent(playerName, ignored -> new Stats()));
    }

    /** The state an installation's app sees; an empty installation id is the owner's view. */
    synchronized OverlayState overlay(String installationId) {
        long now = System.currentTimeMillis();
        String active = installationId.isEmpty() ? null : playersByInstallation.get(installationId);
        Player player = active == null ? null : players.get(active);
        Map<String, CharacterSnapshot> characters = new TreeMap<>();
        Map<String, String> servers = new TreeMap<>();
        players.values().forEach(value -> {
            characters.put(value.name, value.character(now));
            servers.put(value.name, value.serverId);
        });
        return new OverlayState(
                active == null ? !connectedInstallations.isEmpty() : connectedInstallations.contains(installationId),
                player == null ? null : player.context,
                player == null ? null : player.snapshot,
                player == null ? Map.of() : player.cooldowns,
                List.of(),
                global.snapshot(),
                characters,
                servers,
                snapshots(byServer),
                snapshots(byPlayer),
                active,
                revision,
                new StorageStatus(true, "Arbeitsspeicher des Stand-in-Servers", receivedMessages, writtenBytes, 0, 0, 0, lastStoredAt));
    }

    private static Map<String, DropStatistics> snapshots(Map<String, Stats> scopes) {
        return scopes.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().snapshot()));
    }

    private static final class Player {
        final String name;
        final List<XpGainObservation> xp = new ArrayList<>();
        final Map<String, Long> cooldowns = new TreeMap<>();
        final Map<String, PetSnapshot> pets = new LinkedHashMap<>();
        PlayerSnapshot snapshot;
        ContextSnapshot context;
        String latestKillMob;
        String serverId = "unknown";

        Player(String name) {
            this.name = name;
        }

        /** XP summed over the last 5, 15 and 30 minutes, in all and by activity. */
        CharacterSnapshot character(long now) {
            xp.removeIf(gain -> now - gain.observedAt() > 30 * MINUTE);
            Map<String, long[]> byActivity = new TreeMap<>();
            long[] total = new long[3];
            for (XpGainObservation gain : xp) {
                long[] activity = byActivity.computeIfAbsent(gain.activity(), ignored -> new long[3]);
                long age = now - gain.observedAt();
                for (int window = 0; window < 3; window++) {
                    if (age <= XP_WINDOW_MINUTES[window] * MINUTE) {
                        activity[window] += gain.amount();
                        total[window] += gain.amount();
                    }
                }
            }
            Map<String, XpWindowSummary> summaries = new TreeMap<>();
            byActivity.forEach((activity, sums) -> summaries.put(activity, new XpWindowSummary(sums[0], sums[1], sums[2])));
            return new CharacterSnapshot(name, "", snapshot == null ? 0 : snapshot.level(), snapshot == null ? 0 : snapshot.mana(),
                    snapshot == null ? 0 : snapshot.maxMana(), total[0], total[1], total[2], summaries, cooldowns,
                    List.copyOf(pets.values()));
        }
    }

    /** Drop statistics of one scope (all, one server or one player). */
    private static final class Stats {
        final Map<String, Long> kills = new HashMap<>();
        final Map<String, Long> quantityByItem = new HashMap<>();
        final Map<String, Map<String, Long>> quantityByMobAndItem = new HashMap<>();
        final Map<String, Map<String, Long>> occurrencesByMobAndItem = new HashMap<>();
        final Map<String, String> mobNames = new HashMap<>();
        final Map<String, String> itemNames = new HashMap<>();
        final Map<String, String> itemRarities = new HashMap<>();
        final Map<String, Long> lootRolls = new HashMap<>();
        long totalKills;
        long totalDrops;

        void kill(MobKillObservation kill) {
            kills.merge(kill.mobKey(), 1L, Long::sum);
            if (!blank(kill.displayName())) mobNames.put(kill.mobKey(), kill.displayName());
            lootRolls.merge(kill.mobKey(), (long) Math.max(1, kill.lootRollMultiplier()), Long::sum);
            totalKills++;
        }

        /**
         * "dropitem-open:KEY:id" counts an opening of the item KEY and "dropitem-content:KEY:id" one
         * of its rewards; other drops belong to the player's latest kill.
         */
        void drop(LootCandidate drop, String latestKillMob) {
            String source = drop.source() == null ? "" : drop.source();
            String[] parts = source.split(":");
            if (source.startsWith("dropitem-open:") && parts.length > 1) {
                lootRolls.merge("dropitem:" + parts[1], (long) drop.quantity(), Long::sum);
                mobNames.put("dropitem:" + parts[1], drop.displayName());
            } else if (source.startsWith("dropitem-content:") && parts.length > 1) {
                item(drop);
                add(quantityByMobAndItem, "dropitem:" + parts[1], drop.fingerprint(), drop.quantity());
                add(occurrencesByMobAndItem, "dropitem:" + parts[1], drop.fingerprint(), 1);
            } else if (!source.startsWith("dropitem-")) {
                item(drop);
                quantityByItem.merge(drop.fingerprint(), (long) drop.quantity(), Long::sum);
                totalDrops += drop.quantity();
                if (latestKillMob != null) {
                    add(quantityByMobAndItem, latestKillMob, drop.fingerprint(), drop.quantity());
                    add(occurrencesByMobAndItem, latestKillMob, drop.fingerprint(), 1);
                }
            }
        }

        private void item(LootCandidate drop) {
            if (!blank(drop.displayName())) itemNames.put(drop.fingerprint(), drop.displayName());
            if (!blank(drop.rarity()) && !drop.rarity().equalsIgnoreCase("unknown")) itemRarities.put(drop.fingerprint(), drop.rarity());
        }

        private static void add(Map<String, Map<String, Long>> target, String mob, String item, long amount) {
            target.computeIfAbsent(mob, ignored -> new HashMap<>()).merge(item, amount, Long::sum);
        }

        DropStatistics snapshot() {
            return new DropStatistics(kills, quantityByItem, quantityByMobAndItem, occurrencesByMobAndItem, Map.of(),
                    mobNames, itemNames, itemRarities, lootRolls, totalKills, totalDrops);
        }
    }

    private static final class LibraryEntry {
        final Set<String> servers = new TreeSet<>();
        final Map<String, ItemShopOffer> offers = new LinkedHashMap<>();
        ItemDefinition definition;
        long firstSeen = Long.MAX_VALUE;
        long lastSeen;
        long observations;
        ItemIconUpload icon;

        void seen(long at) {
            firstSeen = Math.min(firstSeen, at);
            lastSeen = Math.max(lastSeen, at);
        }
    }

    /** True when the batch named a library key not known before. */
    private boolean addBatch(ItemLibraryBatch batch) {
        boolean grew = false;
        for (ItemDefinition definition : batch.definitions()) {
            require(definition != null && !blank(definition.libraryKey()));
            LibraryEntry entry = library.get(definition.libraryKey());
            if (entry == null) {
                entry = new LibraryEntry();
                library.put(definition.libraryKey(), entry);
                grew = true;
            }
            // A full capture replaces a shop-derived one; otherwise the latest definition stands.
            if (entry.definition == null || !(definition.dataQuality().equals("SHOP_DERIVED")
                    && entry.definition.dataQuality().equals("FULL"))) {
                entry.definition = definition;
            }
            entry.seen(batch.openedAt());
            if (!batch.serverId().isBlank()) entry.servers.add(batch.serverId());
        }
        for (ItemStackObservation observation : batch.observations()) {
            LibraryEntry entry = library.get(observation.libraryKey());
            if (entry == null) continue;
            entry.observations++;
            entry.seen(observation.observedAt());
        }
        for (ItemShopOfferObservation offer : batch.shopOffers()) {
            LibraryEntry entry = library.get(offer.libraryKey());
            if (entry == null) continue;
            String offerKey = ItemCanonicalizer.sha256(offer.libraryKey() + "|" + offer.price() + "|" + offer.currency() + "|"
                    + offer.seller() + "|" + offer.listedAtText() + "|" + offer.ageText()).substring(0, 32);
            ItemShopOffer previous = entry.offers.get(offerKey);
            entry.offers.put(offerKey, new ItemShopOffer(offerKey, offer.price(), offer.currency(), offer.seller(),
                    offer.listedAtText(), offer.ageText(), previous == null ? offer.observedAt() : Math.min(previous.firstSeen(), offer.observedAt()),
                    previous == null ? offer.observedAt() : Math.max(previous.lastSeen(), offer.observedAt()),
                    previous == null ? 1 : previous.observationCount() + 1, offer.serverId()));
        }
        libraryRevision = Math.max(libraryRevision + 1, System.currentTimeMillis());
        return grew;
    }

    /** Accepts a PNG of at most 64 KiB; a broken one is refused and stays needed. */
    private ItemIconUploadResult storeIcon(String messageId, ItemIconUpload upload) {
        require(!blank(upload.libraryKey()));
        byte[] png;
        try {
            png = Base64.getDecoder().decode(upload.pngBase64() == null ? "" : upload.pngBase64());
        } catch (IllegalArgumentException broken) {
            png = new byte[0];
        }
        LibraryEntry entry = library.get(upload.libraryKey());
        boolean valid = png.length > 8 && png.length <= 64 * 1024 && (png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
        if (!valid) {
            return new ItemIconUploadResult(messageId, upload.libraryKey(), false, entry != null && entry.icon == null,
                    libraryRevision, "Kein gültiges PNG");
        }
        if (entry == null) {
            entry = new LibraryEntry();
            library.put(upload.libraryKey(), entry);
        }
        entry.icon = upload;
        libraryRevision = Math.max(libraryRevision + 1, System.currentTimeMillis());
        return new ItemIconUploadResult(messageId, upload.libraryKey(), true, false, libraryRevision, "");
    }

    /** Library keys with a definition but no icon yet. */
    synchronized Optional<ItemImageNeedList> imageNeeds() {
        Set<String> needed = library.entrySet().stream()
                .filter(entry -> entry.getValue().definition != null && entry.getValue().icon == null)
                .map(Map.Entry::getKey).collect(Collectors.toSet());
        return needed.isEmpty() ? Optional.empty() : Optional.of(new ItemImageNeedList(1, libraryRevision, needed));
    }

    synchronized ItemLibraryPage page(ItemLibraryPageRequest request) {
        String query = request.query().strip().toLowerCase(Locale.ROOT);
        List<Map.Entry<String, LibraryEntry>> matches = library.entrySet().stream()
                .filter(entry -> entry.getValue().definition != null)
                .filter(entry -> query.isEmpty() || (entry.getValue().definition.displayName() + "\n"
                        + entry.getValue().definition.itemId() + "\n" + entry.getKey()).toLowerCase(Locale.ROOT).contains(query))
                .filter(entry -> rarityMatches(request.rarity(), entry.getValue().definition))
                .filter(entry -> request.dataQuality().isBlank()
                        || request.dataQuality().equalsIgnoreCase(entry.getValue().definition.dataQuality()))
                .filter(entry -> request.hasImage() == null || request.hasImage() == (entry.getValue().icon != null))
                .sorted(Comparator.comparing((Map.Entry<String, LibraryEntry> entry) -> entry.getValue().definition.displayName(),
                        String.CASE_INSENSITIVE_ORDER).thenComparing(Map.Entry::getKey))
                .toList();
        List<ItemLibraryEntry> items = matches.stream().skip((long) request.page() * request.pageSize()).limit(request.pageSize())
                .map(entry -> {
                    LibraryEntry value = entry.getValue();
                    ItemDefinition definition = value.definition;
                    return new ItemLibraryEntry(entry.getKey(), definition.familyKey(), definition.displayName(), definition.itemId(),
                            definition.rarity(), definition.dataQuality(), value.icon != null, variants(definition), value.firstSeen,
                            value.lastSeen, value.observations, value.icon == null ? "" : value.icon.iconHash());
                }).toList();
        return new ItemLibraryPage(request.page(), request.pageSize(), matches.size(), libraryRevision, items);
    }

    private static boolean rarityMatches(String rarity, ItemDefinition definition) {
        if (rarity.isBlank()) return true;
        if (rarity.equals("Vanilla")) return ItemLibraryClassification.isVanilla(definition);
        if (rarity.equals("-")) return definition.rarity().isBlank() || definition.rarity().equals("-");
        return rarity.equalsIgnoreCase(definition.rarity());
    }

    private int variants(ItemDefinition definition) {
        if (definition.familyKey().isBlank()) return 1;
        return (int) library.values().stream()
                .filter(entry -> entry.definition != null && definition.familyKey().equals(entry.definition.familyKey())).count();
    }

    /** The definition carries the stored icon's hashes, so the app knows to ask for it. */
    synchronized Optional<ItemDetails> details(String libraryKey) {
        LibraryEntry entry = library.get(libraryKey);
        if (entry == null || entry.definition == null) return Optional.empty();
        ItemDefinition d = entry.definition;
        ItemDefinition shown = entry.icon == null ? d : new ItemDefinition(d.schemaVersion(), d.libraryKey(), d.familyKey(),
                d.legacyFingerprint(), d.itemId(), d.displayName(), d.styledName(), d.rarity(), d.lore(), d.tooltip(),
                d.enchantments(), d.attributes(), d.customModelData(), d.maxStackSize(), d.maxDurability(), d.flags(),
                d.components(), d.definitionHash(), entry.icon.iconHash(), entry.icon.resourcePackHash(), d.dataQuality());
        List<ItemShopOffer> offers = entry.offers.values().stream()
                .sorted(Comparator.comparingLong(ItemShopOffer::lastSeen).reversed()).toList();
        return Optional.of(new ItemDetails(shown, entry.firstSeen, entry.lastSeen, entry.observations, variants(d),
                List.copyOf(entry.servers), offers));
    }

    synchronized ItemIconData icon(ItemIconRequest request) {
        LibraryEntry entry = library.get(request.libraryKey());
        ItemIconUpload icon = entry == null ? null : entry.icon;
        return icon == null
                ? new ItemIconData(request.libraryKey(), request.resourcePackHash(), "", "", 0, 0, false)
                : new ItemIconData(request.libraryKey(), icon.resourcePackHash(), icon.iconHash(), icon.pngBase64(),
                        icon.width(), icon.height(), true);
    }
}
