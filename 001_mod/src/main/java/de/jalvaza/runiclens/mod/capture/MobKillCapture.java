/*
 * Detects deaths of mobs that the local player plausibly caused and sends each as an ENTITY_KILLED
 * observation. It also ties boss kills announced by mail to a recently seen boss entity.
 * attacked() records the player's hits. tick() expires claims and, at most every 250 ms, scans
 * rendered entities: it caches a parsed identity per UUID, collects boss candidates and reports
 * confirmed deaths once per entity. Boss candidates skip the ordinary path; confirmBossKill
 * matches them against the token's catalog rule and remembers the claim per recipient.
 * observeInventory feeds boss key counts to BossSpawnTracker.
 */
package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.protocol.BossTokenCatalog;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.protocol.dto.InventorySnapshot;
import de.jalvaza.runiclens.protocol.dto.MobKillObservation;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class MobKillCapture {
    /**
     * A hit older than 12 s no longer counts as a direct attack, and tracked hits are dropped
     * after this long.
     */
    private static final long ATTACK_TIMEOUT_MS = 12_000L;
    private static final long KILL_CONFIRMATION_WINDOW_MS = ATTACK_TIMEOUT_MS;
    /**
     * A second mail for the same recipient with a non-normal roll type within 5 s reuses the
     * previous claim instead of resolving a new boss.
     */
    private static final long BOSS_MAIL_REUSE_WINDOW_MS = 5_000L;
    private static final long ENTITY_SCAN_INTERVAL_MS = 250L;
    private static final long UNRESOLVED_IDENTITY_REFRESH_MS = 2_000L;
    /**
     * Claimed boss UUIDs are kept for 60 s. Candidates unseen for half of this (30 s) are dropped
     * and can no longer be matched to a mail.
     */
    private static final long CLAIM_RETENTION_MS = 60_000L;
    /**
     * 81 is 9 squared, so the proximity check compares squared distance against a radius of 9
     * blocks.
     */
    private static final double PROXIMITY_KILL_RADIUS_SQ = 81.0d;
    /**
     * Identity given to mannequins named Fuchsgeist. Kills of this identity need a direct attack
     * plus a kill confirmation in mayBelongToLocalPlayer.
     */
    private static final String FOX_SPIRIT_KEY = "minecraft:mannequin|fuchsgeist|unique";
    // Name plates of the form "[health/max] Name Lvl N".
    private static final Pattern STRUCTURED_NAME = Pattern
        .compile("^\\[(\\d{1,6})/(\\d{1,6})]\\s+(.+?)\\s+(?i:lvl)\\.?\\s+(\\d{1,4})$");
    /**
     * Health-only name plates such as "[20/20] Name". This is tried only after STRUCTURED_NAME
     * fails to match.
     */
    private static final Pattern HEALTH_NAME = Pattern.compile("^\\[(\\d{1,6})/(\\d{1,6})]\\s+(.+?)$");

    /**
     * Mobs the player hit, with the hit time. An entry leaves on confirmed death or after
     * ATTACK_TIMEOUT_MS.
     */
    private final Map<UUID, TrackedMob> attacked = new HashMap<>();
    /**
     * Parsed identity per entity. Keys containing "|" count as resolved and are not parsed again.
     */
    private final Map<UUID, MobIdentity> identities = new HashMap<>();
    /**
     * Earliest time at which an unresolved identity (key equal to the bare entity type) is parsed
     * again.
     */
    private final Map<UUID, Long> identityRefreshAt = new HashMap<>();
    /**
     * Entities whose identity matches a catalog boss rule. Their deaths are never reported by
     * tick, only through confirmBossKill.
     */
    private final Map<UUID, BossCandidate> bossCandidates = new HashMap<>();
    private final Map<String, ClaimedBoss> recentBossClaims = new HashMap<>();
    /**
     * UUIDs already claimed by a mail, with the claim time. Such entities become neither
     * candidates nor ordinary kills again.
     */
    private final Map<UUID, Long> claimedBossEntityIds = new HashMap<>();
    private final BossSpawnTracker bossSpawns = new BossSpawnTracker();
    /**
     * UUIDs already reported. add() returning false blocks a second report while the corpse stays
     * visible.
     */
    private final Set<UUID> reportedEntityIds = new HashSet<>();
    /**
     * Long.MIN_VALUE lets the first scan pass the sampling gate.
     */
    private long lastEntityScanAt = Long.MIN_VALUE;
    private final BiConsumer<MessageType, Object> sender;
    private final Function<Minecraft, String> serverIdProvider;
    private final LongFunction<LootBoostTracker.Snapshot> boostProvider;

    /**
     * Uses proxyServerId, which returns the same id for every client, and a boost provider that
     * always yields Snapshot.none().
     */
    public MobKillCapture(BiConsumer<MessageType, Object> sender) {
        this(sender, MobKillCapture::proxyServerId, ignored -> LootBoostTracker.Snapshot.none());
    }

    public MobKillCapture(
        BiConsumer<MessageType, Object> sender,
        Function<Minecraft, String> serverIdProvider) {
        this(sender, serverIdProvider, ignored -> LootBoostTracker.Snapshot.none());
    }

    public MobKillCapture(BiConsumer<MessageType, Object> sender,
        Function<Minecraft, String> serverIdProvider,
        LongFunction<LootBoostTracker.Snapshot> boostProvider) {
        this.sender = sender;
        this.serverIdProvider = serverIdProvider;
        this.boostProvider = boostProvider;
    }

    /**
     * The identity is parsed at hit time, while the name plate still shows the live mob.
     */
    public void attacked(Entity entity) {
        if (entity instanceof LivingEntity living && !(entity instanceof Player) && !isExcluded(living)) {
            remember(living, System.currentTimeMillis());
            attacked.put(entity.getUUID(), new TrackedMob(living, System.currentTimeMillis()));
        }
    }

    public void tick(Minecraft client) {
        long now = System.currentTimeMillis();
        // Without a level or player, every map and the spawn tracker are reset, so UUIDs and
        // claims are not carried into the next world.
        if (client.level == null || client.player == null) {
            attacked.clear();
            identities.clear();
            identityRefreshAt.clear();
            bossCandidates.clear();
            recentBossClaims.clear();
            claimedBossEntityIds.clear();
            reportedEntityIds.clear();
            bossSpawns.reset();
            lastEntityScanAt = Long.MIN_VALUE;
            return;
        }
        // These expiry steps run every tick, even when the scan gate below skips the scan.
        // Candidate pruning reads claimedBossEntityIds after that map has been expired.
        recentBossClaims.entrySet()
            .removeIf(entry -> now - entry.getValue().mailObservedAt() > BOSS_MAIL_REUSE_WINDOW_MS);
        claimedBossEntityIds.entrySet()
            .removeIf(entry -> now - entry.getValue() > CLAIM_RETENTION_MS);
        bossCandidates.entrySet()
            .removeIf(entry -> claimedBossEntityIds.containsKey(entry.getKey())
                || now - entry.getValue().lastSeenAt() > CLAIM_RETENTION_MS / 2L);
        // When the gate refuses, this tick neither scans entities nor checks tracked hits.
        if (!InventorySamplingGate.shouldSample(now, lastEntityScanAt, ENTITY_SCAN_INTERVAL_MS)) {
            return;
        }
        lastEntityScanAt = now;

        Set<UUID> visibleEntityIds = new HashSet<>();
        for (Entity entity : client.level.entitiesForRendering()) {
            if (entity instanceof LivingEntity living && !(entity instanceof Player) && !isExcluded(living)) {
                visibleEntityIds.add(entity.getUUID());
                remember(living, now);
                UUID entityId = entity.getUUID();
                boolean dead = isConfirmedDeath(living.getHealth(), living.deathTime);
                // reportedEntityIds.add comes last, so an entity is marked reported only when
                // every other check passes; a death that fails ownership now can still be reported
                // on a later scan.
                if (dead
                    && !isTrackedBoss(living)
                    && !claimedBossEntityIds.containsKey(living.getUUID())
                    && mayBelongToLocalPlayer(client, living, now)
                    && reportedEntityIds.add(entityId)) {
                    report(living, now, serverIdProvider.apply(client), playerName(client));
                } else if (!dead) {
                    reportedEntityIds.remove(entityId);
                }
            }
        }

        // Covers attacked mobs that are not in the rendered list. reportedEntityIds keeps this
        // from duplicating the first pass. A dead entry is removed whether or not it was reported.
        Iterator<Map.Entry<UUID, TrackedMob>> iterator = attacked.entrySet().iterator();
        while (iterator.hasNext()) {
            TrackedMob tracked = iterator.next().getValue();
            if (isConfirmedDeath(tracked.entity().getHealth(), tracked.entity().deathTime)) {
                if (!isTrackedBoss(tracked.entity())
                    && !claimedBossEntityIds.containsKey(tracked.entity().getUUID())
                    && mayBelongToLocalPlayer(client, tracked.entity(), now)
                    && reportedEntityIds.add(tracked.entity().getUUID())) {
                    report(tracked.entity(), now, serverIdProvider.apply(client), playerName(client));
                }
                iterator.remove();
            } else if (now - tracked.attackedAt() > ATTACK_TIMEOUT_MS) {
                iterator.remove();
            }
        }
        // Report marks stay only for visible or attacked entities. Identities also stay for boss
        // candidates, so a candidate keeps its identity until it expires.
        reportedEntityIds.removeIf(id -> !visibleEntityIds.contains(id) && !attacked.containsKey(id));
        identities.keySet().removeIf(id -> !visibleEntityIds.contains(id)
            && !attacked.containsKey(id)
            && !bossCandidates.containsKey(id));
        identityRefreshAt.keySet().removeIf(id -> !identities.containsKey(id));
    }

    /**
     * Sums quantities per boss name over items whose display name BossSpawnTracker recognizes as a
     * boss key. For example, stacks of 3 and 2 with the same boss name give 5.
     */
    public void observeInventory(InventorySnapshot snapshot, long now) {
        if (snapshot == null) {
            return;
        }
        Map<String, Integer> keyCounts = new HashMap<>();
        snapshot.items().values().forEach(item -> {
            String bossName = BossSpawnTracker.bossNameFromKey(item.displayName());
            if (bossName != null) {
                keyCounts.merge(bossName, item.quantity(), Integer::sum);
            }
        });
        bossSpawns.observeCounts(keyCounts, now);
    }

    public String confirmBossKill(Minecraft client, long observedAt, String recipient, String rollType) {
        // The short overload assumes the token named "Boss Token Stufe 1".
        return confirmBossKill(client, observedAt, recipient, rollType, "Boss Token Stufe 1");
    }

    /**
     * Returns an evidence string describing how the owner was attributed, or null when nothing was
     * sent.
     */
    public String confirmBossKill(
        Minecraft client,
        long observedAt,
        String recipient,
        String rollType,
        String bossTokenName) {
        if (client == null || recipient == null || recipient.isBlank()) {
            return null;
        }
        Optional<BossTokenCatalog.BossRule> expectedRule = BossTokenCatalog.confirmedRuleForToken(bossTokenName);
        String owner = recipient.strip();
        String ownerKey = normalize(owner);
        String normalizedRoll = rollType == null ? "normal" : rollType.strip()
            .toLowerCase(Locale.ROOT);
        ClaimedBoss previousRoll = recentBossClaims.get(ownerKey);
        // Example: a claim at t=1000 followed by a roll mail at t=4000 gives 3000 <= 5000, so the
        // claim is reused; at t=7000 it is not. Tier must match when the token is known.
        if (!normalizedRoll.equals("normal")
            && previousRoll != null
            && observedAt - previousRoll.mailObservedAt() <= BOSS_MAIL_REUSE_WINDOW_MS
            && (expectedRule.isEmpty() || previousRoll.tokenTier() == expectedRule.get().tier())) {
            sendClaim(previousRoll, owner);
            return "mail-recipient;owner=" + owner + ";reused-for-roll=" + normalizedRoll;
        }
        // An unknown token that could not reuse a claim sends nothing.
        if (expectedRule.isEmpty()) {
            return null;
        }
        BossTokenCatalog.BossRule rule = expectedRule.get();
        // Comparing the boolean puts false before true, so dead candidates win over live ones.
        // Ties go to the earliest lastSeenAt, then to the UUID string, which keeps the pick
        // deterministic.
        BossCandidate boss = bossCandidates.values().stream()
            .filter(candidate -> !claimedBossEntityIds.containsKey(candidate.entity().getUUID()))
            .filter(candidate -> rule.matches(candidate.identity().key(), candidate.identity().displayName()))
            .filter(candidate -> observedAt - candidate.lastSeenAt() <= CLAIM_RETENTION_MS / 2L)
            .min(Comparator.comparing((BossCandidate candidate) -> candidate.entity().isAlive()
                && !isConfirmedDeath(candidate.entity().getHealth(), candidate.entity().deathTime))
                .thenComparingLong(BossCandidate::lastSeenAt)
                .thenComparing(candidate -> candidate.entity().getUUID().toString()))
            .orElse(null);
        // With no matching candidate, the claim uses the rule's fallback key and name, zero
        // coordinates and an id built from owner and time. It is stored for reuse, but no UUID is
        // marked claimed.
        if (boss == null) {
            LootBoostTracker.Snapshot boost = boostProvider.apply(observedAt);
            MobIdentity expectedBoss = new MobIdentity(rule.fallbackKey(), rule.fallbackName());
            ClaimedBoss fallback = new ClaimedBoss(
                "fallback:" + ownerKey + ":" + observedAt,
                expectedBoss,
                rule.tier(),
                observedAt,
                0.0d,
                0.0d,
                0.0d,
                serverIdProvider.apply(client),
                boost,
                observedAt,
                false);
            recentBossClaims.put(ownerKey, fallback);
            sendClaim(fallback, owner);
            return "mail-recipient-fallback;owner=" + owner + ";coordinates=unavailable";
        }
        MobIdentity identity = boss.identity();
        LootBoostTracker.Snapshot boost = boostProvider.apply(observedAt);
        ClaimedBoss claim = new ClaimedBoss(
            boss.entity().getUUID().toString(),
            identity,
            rule.tier(),
            observedAt,
            boss.entity().getX(),
            boss.entity().getY(),
            boss.entity().getZ(),
            serverIdProvider.apply(client),
            boost,
            observedAt,
            boss.locallySpawned());
        // Marking the UUID and removing the candidate stops another mail from matching the same
        // boss, and stops tick from reporting it.
        claimedBossEntityIds.put(boss.entity().getUUID(), observedAt);
        bossCandidates.remove(boss.entity().getUUID());
        recentBossClaims.put(ownerKey, claim);
        sendClaim(claim, owner);
        return ownershipEvidence(boss.locallySpawned(), playerName(client), owner) + ";owner=" + owner;
    }

    /**
     * The "boss-mail:" prefix keeps these ids apart from the plain UUIDs sent by report(). The
     * player field carries the mail recipient, and a reused claim keeps its original kill time.
     */
    private void sendClaim(ClaimedBoss claim, String owner) {
        sender.accept(MessageType.ENTITY_KILLED, new MobKillObservation(
            "boss-mail:" + claim.entityId(),
            claim.identity().key(),
            claim.identity().displayName(),
            claim.killObservedAt(),
            claim.x(),
            claim.y(),
            claim.z(),
            claim.serverId(),
            owner,
            claim.boost().multiplier(),
            claim.boost().evidence()));
    }

    /**
     * Fox spirit identities need a direct hit plus a kill confirmation. Other mobs need a direct
     * hit or sole proximity, plus a kill confirmation only while in combat mode.
     */
    private boolean mayBelongToLocalPlayer(Minecraft client, LivingEntity entity, long now) {
        TrackedMob direct = attacked.get(entity.getUUID());
        boolean directAttack = direct != null && now - direct.attackedAt() <= ATTACK_TIMEOUT_MS;
        MobIdentity identity = identities.get(entity.getUUID());
        if (identity != null && identity.key().equals(FOX_SPIRIT_KEY)) {
            // Fox spirit mannequins need a direct local attack and a confirmed kill.
            return directAttack && CombatActionBarTracker.hasRecentKillConfirmation(KILL_CONFIRMATION_WINDOW_MS);
        }
        // Example: squared distance 64 (8 blocks) passes and 100 fails. Any other non-spectator
        // player inside the same radius also defeats proximity.
        boolean proximity = client.player.distanceToSqr(entity) <= PROXIMITY_KILL_RADIUS_SQ
            && client.level.players().stream()
                .noneMatch(player -> player != client.player
                    && !player.isSpectator()
                    && player.distanceToSqr(entity) <= PROXIMITY_KILL_RADIUS_SQ);
        boolean locallyPlausible = directAttack || proximity;
        if (!CombatActionBarTracker.isInCombatMode()) {
            return locallyPlausible;
        }
        return locallyPlausible
            && CombatActionBarTracker.hasRecentKillConfirmation(KILL_CONFIRMATION_WINDOW_MS);
    }

    /**
     * Caches an identity for the entity and refreshes its boss candidate entry.
     */
    private void remember(LivingEntity entity, long now) {
        UUID entityId = entity.getUUID();
        MobIdentity cached = identities.get(entityId);
        // A resolved identity skips parsing and only refreshes the candidate's lastSeenAt.
        if (cached != null && cached.key().contains("|")) {
            rememberBossCandidate(entity, cached, now);
            return;
        }
        Long refreshAt = identityRefreshAt.get(entityId);
        if (refreshAt != null && now < refreshAt) {
            return;
        }
        // The custom name plate is preferred over the display name.
        String raw = entity.getCustomName() == null
            ? entity.getDisplayName().getString()
            : entity.getCustomName().getString();
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
        if (type.equals("minecraft:mannequin") && isFoxSpiritName(raw)) {
            identities.put(entityId, new MobIdentity(FOX_SPIRIT_KEY, "Fuchsgeist"));
            identityRefreshAt.remove(entityId);
            return;
        }
        MobIdentity identity = identityFromName(type, raw, entity.getName().getString());
        // Parsing produced only the bare type. putIfAbsent keeps any earlier entry, and a retry is
        // scheduled 2 s later.
        if (identity.key().equals(type)) {
            identities.putIfAbsent(entityId, new MobIdentity(type, entity.getName().getString()));
            identityRefreshAt.put(entityId, now + UNRESOLVED_IDENTITY_REFRESH_MS);
            return;
        }
        identities.put(entityId, identity);
        identityRefreshAt.remove(entityId);
        rememberBossCandidate(entity, identity, now);
    }

    private void rememberBossCandidate(LivingEntity entity, MobIdentity identity, long now) {
        if (isSupportedBoss(identity)) {
            if (claimedBossEntityIds.containsKey(entity.getUUID())) {
                return;
            }
            BossCandidate previous = bossCandidates.get(entity.getUUID());
            // Parsed as (previous && previous.locallySpawned()) || claim, so the flag stays true
            // once set. bossSpawns.claim is called only while it is not yet true.
            boolean locallySpawned = previous != null && previous.locallySpawned()
                || bossSpawns.claim(identity.displayName(), now);
            bossCandidates.put(entity.getUUID(), new BossCandidate(entity, identity, now, locallySpawned));
        }
    }

    /**
     * Example: type "minecraft:zombie" with "[150/200] Goblin Lvl 7" gives key "minecraft:zombie|"
     * + slug + "|lvl7" and name "Goblin Lvl 7". A health-only plate gives type|slug. Anything else
     * gives the bare type, which remember treats as unresolved.
     */
    static MobIdentity identityFromName(String type, String raw, String fallbackName) {
        String safeType = type == null || type.isBlank() ? "minecraft:unknown" : type.strip();
        String safeRaw = raw == null ? "" : raw.strip();
        Matcher structured = STRUCTURED_NAME.matcher(safeRaw);
        if (structured.matches()) {
            String name = canonicalMobName(structured.group(3).strip());
            // The pattern allows at most 4 digits here, so parseInt cannot overflow.
            int level = Integer.parseInt(structured.group(4));
            return new MobIdentity(safeType + "|" + normalize(name) + "|lvl" + level, name + " Lvl " + level);
        }
        Matcher healthOnly = HEALTH_NAME.matcher(safeRaw);
        if (healthOnly.matches()) {
            String name = canonicalMobName(healthOnly.group(3).strip());
            // This sheep gets one fixed key whatever the entity type.
            if (name.equals("Zuckerwatteschaf")) {
                return new MobIdentity("minecraft:sheep|zuckerwatteschaf|lvl1", "Zuckerwatteschaf Lvl 1");
            }
            return new MobIdentity(safeType + "|" + normalize(name), name);
        }
        String fallback = fallbackName == null || fallbackName.isBlank() ? "Unbekannt" : fallbackName.strip();
        return new MobIdentity(safeType, fallback);
    }

    /**
     * Without a cached identity, the registry type and plain name are used. The identity is
     * dropped after sending; while the corpse stays visible, remember parses it again, but
     * reportedEntityIds blocks a second report.
     */
    private void report(LivingEntity entity, long observedAt, String serverId, String playerName) {
        MobIdentity identity = identities.getOrDefault(
            entity.getUUID(),
            new MobIdentity(
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(),
                entity.getName().getString()));
        LootBoostTracker.Snapshot boost = boostProvider.apply(observedAt);
        sender.accept(MessageType.ENTITY_KILLED, new MobKillObservation(
            entity.getUUID().toString(),
            identity.key(),
            identity.displayName(),
            observedAt,
            entity.getX(),
            entity.getY(),
            entity.getZ(),
            serverId,
            playerName,
            boost.multiplier(),
            boost.evidence()));
        identities.remove(entity.getUUID());
        identityRefreshAt.remove(entity.getUUID());
    }

    private static String normalize(String value) {
        return CaptureTextNormalizer.slug(value);
    }

    static boolean isConfirmedDeath(float health, int deathTime) {
        return health <= 0.0f || deathTime > 0;
    }

    /**
     * Any slug containing "zuckerwatte" or "zuckerwolle" together with "schaf" maps to one name,
     * so those spellings share one key.
     */
    static String canonicalMobName(String value) {
        if (value == null) {
            return "Unbekannt";
        }
        String normalized = CaptureTextNormalizer.slug(value);
        if ((normalized.contains("zuckerwatte") || normalized.contains("zuckerwolle"))
            && normalized.contains("schaf")) {
            return "Zuckerwatteschaf";
        }
        return value.strip();
    }

    /**
     * Mannequins are excluded unless they carry the Fuchsgeist name; other types are checked
     * against the fixed list.
     */
    private static boolean isExcluded(LivingEntity entity) {
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
        if (!type.equals("minecraft:mannequin")) {
            return isExcludedEntityType(type);
        }
        String name = entity.getCustomName() == null
            ? entity.getDisplayName().getString()
            : entity.getCustomName().getString();
        return isExcludedEntity(type, name);
    }

    /**
     * Type comparison is case-insensitive, and a null type becomes "", which is not excluded.
     */
    static boolean isExcludedEntity(String entityType, String displayName) {
        String type = entityType == null ? "" : entityType.strip().toLowerCase(Locale.ROOT);
        if (type.equals("minecraft:mannequin")) {
            return !isFoxSpiritName(displayName);
        }
        return isExcludedEntityType(type);
    }

    /**
     * Accepts the bare name or the name inside either plate pattern, compared by slug.
     */
    private static boolean isFoxSpiritName(String displayName) {
        String value = displayName == null ? "" : displayName.strip();
        if (normalize(value).equals("fuchsgeist")) {
            return true;
        }
        Matcher structured = STRUCTURED_NAME.matcher(value);
        if (structured.matches()) {
            return normalize(structured.group(3)).equals("fuchsgeist");
        }
        Matcher healthOnly = HEALTH_NAME.matcher(value);
        return healthOnly.matches() && normalize(healthOnly.group(3)).equals("fuchsgeist");
    }

    static boolean isExcludedEntityType(String entityType) {
        return switch (entityType == null ? "" : entityType.strip().toLowerCase(Locale.ROOT)) {
            case "minecraft:horse", "minecraft:zombie_horse", "minecraft:skeleton_horse",
                "minecraft:bat" -> true;
            default -> false;
        };
    }

    private static String proxyServerId(Minecraft client) {
        return "local-or-unknown";
    }

    /**
     * Empty string when there is no client or player.
     */
    private static String playerName(Minecraft client) {
        return client == null || client.player == null ? "" : client.player.getGameProfile()
            .name();
    }

    private boolean isTrackedBoss(LivingEntity entity) {
        return bossCandidates.containsKey(entity.getUUID());
    }

    static boolean isSupportedBossName(String displayName) {
        return BossTokenCatalog.isConfirmedBossName(displayName);
    }

    static MobIdentity bossIdentityForToken(String tokenName) {
        return BossTokenCatalog.confirmedRuleForToken(tokenName)
            .map(rule -> new MobIdentity(rule.fallbackKey(), rule.fallbackName()))
            .orElse(null);
    }

    /**
     * "spawn-key" requires a locally spawned boss whose mail recipient equals the local player
     * ignoring case. Every other case, including null names, gives "mail-recipient".
     */
    static String ownershipEvidence(boolean locallySpawned, String localPlayer, String owner) {
        return locallySpawned && localPlayer != null && owner != null
            && localPlayer.equalsIgnoreCase(owner) ? "spawn-key" : "mail-recipient";
    }

    private static boolean isSupportedBoss(MobIdentity identity) {
        return identity != null
            && BossTokenCatalog.confirmedRuleForIdentity(identity.key(), identity.displayName()).isPresent();
    }

    private record TrackedMob(LivingEntity entity, long attackedAt) {
    }

    private record BossCandidate(
        LivingEntity entity, MobIdentity identity, long lastSeenAt, boolean locallySpawned) {
    }

    private record ClaimedBoss(
        String entityId,
        MobIdentity identity,
        int tokenTier,
        long killObservedAt,
        double x,
        double y,
        double z,
        String serverId,
        LootBoostTracker.Snapshot boost,
        long mailObservedAt,
        boolean locallySpawned) {
    }

    record MobIdentity(String key, String displayName) {
    }
}
