/*
 * Answers PlaceholderAPI requests of the form %lederprotections_<key>%. onRequest lowercases and
 * trims the key, serves server-wide values that need no player, and otherwise hands the key to
 * resolvePlayerPlaceholder. That method handles player_type_<type>_<value> keys, plain player keys
 * and current_<key> keys about the protection the player stands in. Limits, remaining counts and
 * the current protection need the player online; offline players fall back to -1, the type's
 * configured maximum or default values. Keys that are not recognized produce null.
 */
package com.zendeto.lederprotections.hook.placeholderapi;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionBounds;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.protection.ProtectionType;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Expansion de PlaceholderAPI para exponer datos de LederProtections.
 *
 * <p>Solo se registra cuando PlaceholderAPI está instalado y activo.
 * Los placeholders de ubicación actual usan
 * {@link com.zendeto.lederprotections.protection.ProtectionLookupService}.</p>
 */
public final class ProtectionPlaceholderExpansion extends PlaceholderExpansion {
    /**
     * Prefix used in placeholder text, as in %lederprotections_total%.
     */
    private static final String IDENTIFIER = "lederprotections";
    /**
     * Text returned for missing names and for current_ keys when the player stands in no
     * protection.
     */
    private static final String NONE = "none";
    private static final String YES = "yes";
    private static final String NO = "no";

    private final LederProtections plugin;

    public ProtectionPlaceholderExpansion(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public @NotNull String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public @NotNull String getAuthor() {
        // When the plugin descriptor lists no authors, a fixed literal is returned instead of an
        // empty string.
        if (plugin.getDescription().getAuthors().isEmpty()) {
            return "ExampleAuthor";
        }
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // Normalizing lets "Total" and " total " match the same case; null params become an empty
        // string, which no case matches, so the request yields null.
        String identifier = normalize(params);
        return switch (identifier) {
            // These server-wide keys ignore the player, so they work even when the player is null.
            case "version" -> plugin.getDescription().getVersion();
            case "protections_total", "total" -> String.valueOf(plugin.getProtectionRepository().findAll().size());
            case "types_total", "stone_types_total" -> String.valueOf(plugin.getProtectionTypeRegistry().size());
            case "vault_available", "economy_available" -> yesNo(plugin.getEconomyHook().isAvailable());
            case "worldguard_available" -> yesNo(plugin.getWorldGuardHook().isHooked());
            case "placeholderapi_available" -> yesNo(plugin.getCompatibilityService().isAvailable("placeholderapi"));
            default -> resolvePlayerPlaceholder(player, identifier).orElse(null);
        };
    }

    private Optional<String> resolvePlayerPlaceholder(OfflinePlayer offlinePlayer, String identifier) {
        // Without a player or UUID no player-specific key can be answered, so the request ends as
        // null.
        if (offlinePlayer == null || offlinePlayer.getUniqueId() == null) {
            return Optional.empty();
        }
        // This prefix is checked before the switch; for example player_type_basic_remaining passes
        // "basic_remaining" on for parsing.
        if (identifier.startsWith("player_type_")) {
            return resolvePlayerTypePlaceholder(offlinePlayer, identifier.substring("player_type_".length()));
        }
        return switch (identifier) {
            case "player_uuid" -> Optional.of(offlinePlayer.getUniqueId().toString());
            case "player_name" -> Optional.of(safeName(offlinePlayer));
            case "player_protections_total", "player_total" -> Optional.of(String.valueOf(countProtections(offlinePlayer.getUniqueId())));
            case "player_protections_limit", "player_limit" -> Optional.of(resolveGlobalLimitText(offlinePlayer));
            case "player_protections_remaining", "player_remaining" -> Optional.of(resolveGlobalRemainingText(offlinePlayer, false));
            case "player_protections_remaining_formatted", "player_remaining_formatted" -> Optional.of(resolveGlobalRemainingText(offlinePlayer, true));
            // Yes only when the player is online and currently standing inside a protection.
            case "player_is_inside_protection", "inside_protection" -> Optional.of(yesNo(findCurrentProtection(offlinePlayer).isPresent()));
            // Any other key beginning with current_ is passed on without its prefix, for example
            // current_owner becomes "owner".
            default -> identifier.startsWith("current_")
                    ? resolveCurrentProtectionPlaceholder(offlinePlayer, identifier.substring("current_".length()))
                    : Optional.empty();
        };
    }

    private Optional<String> resolvePlayerTypePlaceholder(OfflinePlayer offlinePlayer, String payload) {
        // A payload without a known suffix, or one whose type part is blank, gives an empty result
        // and therefore null.
        TypePlaceholder parsed = parseTypePlaceholder(payload);
        if (parsed == null) {
            return Optional.empty();
        }
        Optional<ProtectionType> optionalType = plugin.getProtectionTypeRegistry().getById(parsed.typeId());
        if (optionalType.isEmpty()) {
            // A well-formed key naming an unknown type returns "0" for every value, including
            // limit and remaining.
            return Optional.of("0");
        }
        ProtectionType type = optionalType.get();
        UUID owner = offlinePlayer.getUniqueId();
        // The count is read once up front and used directly by count and total; limit resolves its
        // own value and remaining queries the repository again.
        int count = plugin.getProtectionRepository().countByOwnerAndType(owner, type.id());
        return switch (parsed.value()) {
            case "count", "total" -> Optional.of(String.valueOf(count));
            case "limit" -> Optional.of(resolveTypeLimitText(offlinePlayer, type));
            case "remaining" -> Optional.of(resolveTypeRemainingText(offlinePlayer, type, false));
            case "remaining_formatted" -> Optional.of(resolveTypeRemainingText(offlinePlayer, type, true));
            default -> Optional.empty();
        };
    }

    private Optional<String> resolveCurrentProtectionPlaceholder(OfflinePlayer offlinePlayer, String key) {
        Optional<ProtectionRecord> optionalRecord = findCurrentProtection(offlinePlayer);
        if (optionalRecord.isEmpty()) {
            // Outside any protection every key gets a value from defaultCurrentValue, including
            // keys the switch below would not recognize.
            return Optional.of(defaultCurrentValue(key));
        }
        ProtectionRecord record = optionalRecord.get();
        ProtectionBounds bounds = record.bounds();
        UUID uniqueId = offlinePlayer.getUniqueId();
        return switch (key) {
            case "id" -> Optional.of(record.id());
            case "name", "display_name" -> Optional.of(record.displayName());
            case "type", "type_id" -> Optional.of(record.typeId());
            case "owner" -> Optional.of(record.ownerName());
            case "owner_uuid" -> Optional.of(record.ownerUniqueId().toString());
            // The role is that of the requesting player within the protection they stand in.
            case "role" -> Optional.of(resolveRole(record, uniqueId));
            case "world" -> Optional.of(record.worldName());
            case "members" -> Optional.of(String.valueOf(record.members().size()));
            case "coowners", "co_owners" -> Optional.of(String.valueOf(record.coOwners().size()));
            case "blocked", "blocked_players" -> Optional.of(String.valueOf(record.blockedPlayers().size()));
            case "stone_x" -> Optional.of(String.valueOf(record.stoneX()));
            case "stone_y" -> Optional.of(String.valueOf(record.stoneY()));
            case "stone_z" -> Optional.of(String.valueOf(record.stoneZ()));
            case "min_x" -> Optional.of(String.valueOf(bounds.minX()));
            case "min_y" -> Optional.of(String.valueOf(bounds.minY()));
            case "min_z" -> Optional.of(String.valueOf(bounds.minZ()));
            case "max_x" -> Optional.of(String.valueOf(bounds.maxX()));
            case "max_y" -> Optional.of(String.valueOf(bounds.maxY()));
            case "max_z" -> Optional.of(String.valueOf(bounds.maxZ()));
            case "size_x" -> Optional.of(String.valueOf(bounds.sizeX()));
            case "size_y" -> Optional.of(String.valueOf(bounds.sizeY()));
            case "size_z" -> Optional.of(String.valueOf(bounds.sizeZ()));
            default -> Optional.empty();
        };
    }

    /**
     * Empty for offline players; uses the player's live location to find the protection there.
     */
    private Optional<ProtectionRecord> findCurrentProtection(OfflinePlayer offlinePlayer) {
        return asOnlinePlayer(offlinePlayer)
                .flatMap(player -> plugin.getProtectionLookupService().findProtectionAt(player.getLocation()));
    }

    private int countProtections(UUID owner) {
        return plugin.getProtectionRepository().countByOwner(owner);
    }

    private String resolveGlobalLimitText(OfflinePlayer offlinePlayer) {
        Optional<Player> onlinePlayer = asOnlinePlayer(offlinePlayer);
        if (onlinePlayer.isEmpty()) {
            // Offline players get the raw -1, not the formatted limit text.
            return String.valueOf(-1);
        }
        return plugin.getProtectionLimitService().formatLimit(plugin.getProtectionLimitService().resolveGlobalLimit(onlinePlayer.get()));
    }

    private String resolveGlobalRemainingText(OfflinePlayer offlinePlayer, boolean formatted) {
        Optional<Player> onlinePlayer = asOnlinePlayer(offlinePlayer);
        if (onlinePlayer.isEmpty()) {
            // The formatted variant reads the language key gui.common.unlimited; the raw variant
            // returns -1.
            return formatted ? plugin.getLanguageService().getRaw("gui.common.unlimited") : String.valueOf(-1);
        }
        int limit = plugin.getProtectionLimitService().resolveGlobalLimit(onlinePlayer.get());
        int current = plugin.getProtectionRepository().countByOwner(offlinePlayer.getUniqueId());
        return formatRemaining(limit, current, formatted);
    }

    private String resolveTypeLimitText(OfflinePlayer offlinePlayer, ProtectionType type) {
        Optional<Player> onlinePlayer = asOnlinePlayer(offlinePlayer);
        if (onlinePlayer.isEmpty()) {
            // Offline players get the type's configured maximum unformatted, whereas online
            // players go through the limit service and formatLimit.
            return String.valueOf(type.maxProtections());
        }
        return plugin.getProtectionLimitService().formatLimit(plugin.getProtectionLimitService().resolveTypeLimit(onlinePlayer.get(), type));
    }

    private String resolveTypeRemainingText(OfflinePlayer offlinePlayer, ProtectionType type, boolean formatted) {
        Optional<Player> onlinePlayer = asOnlinePlayer(offlinePlayer);
        // The count is taken before the online check because both branches need it; offline
        // players fall back to the type's configured maximum as their limit.
        int current = plugin.getProtectionRepository().countByOwnerAndType(offlinePlayer.getUniqueId(), type.id());
        if (onlinePlayer.isEmpty()) {
            return formatRemaining(type.maxProtections(), current, formatted);
        }
        int limit = plugin.getProtectionLimitService().resolveTypeLimit(onlinePlayer.get(), type);
        return formatRemaining(limit, current, formatted);
    }

    /**
     * The first branch covers an argument that is already an online Player. The second asks the
     * OfflinePlayer for its online Player object, which may be null.
     */
    private Optional<Player> asOnlinePlayer(OfflinePlayer offlinePlayer) {
        if (offlinePlayer instanceof Player player && player.isOnline()) {
            return Optional.of(player);
        }
        if (offlinePlayer.getPlayer() != null && offlinePlayer.getPlayer().isOnline()) {
            return Optional.of(offlinePlayer.getPlayer());
        }
        return Optional.empty();
    }

    private String formatRemaining(int limit, int current, boolean formatted) {
        // A negative limit means unlimited. Otherwise the remaining count is clamped at zero:
        // limit 5 with 2 used gives "3", and limit 5 with 7 used gives "0". The formatted flag
        // only changes the unlimited case.
        if (limit < 0) {
            return formatted ? plugin.getLanguageService().getRaw("gui.common.unlimited") : String.valueOf(-1);
        }
        return String.valueOf(Math.max(0, limit - current));
    }

    private String resolveRole(ProtectionRecord record, UUID uniqueId) {
        // The checks are ordered, so blocked wins over every other role and owner wins over
        // co-owner and member; a UUID listed as both co-owner and member reports "coowner".
        if (record.isBlocked(uniqueId)) {
            return "blocked";
        }
        if (record.isOwner(uniqueId)) {
            return "owner";
        }
        if (record.isCoOwner(uniqueId)) {
            return "coowner";
        }
        if (record.isMember(uniqueId)) {
            return "member";
        }
        return "visitor";
    }

    private String defaultCurrentValue(String key) {
        return switch (key) {
            // These are the numeric current_ keys, which default to "0"; every other key, known or
            // not, defaults to "none".
            case "members", "coowners", "co_owners", "blocked", "blocked_players",
                    "stone_x", "stone_y", "stone_z",
                    "min_x", "min_y", "min_z",
                    "max_x", "max_y", "max_z",
                    "size_x", "size_y", "size_z" -> "0";
            default -> NONE;
        };
    }

    private TypePlaceholder parseTypePlaceholder(String payload) {
        // The suffix is matched at the end of the payload, so type ids may themselves contain
        // underscores. For example "stone_big_remaining_formatted" gives type "stone_big" and
        // value "remaining_formatted", while a bare "_limit" leaves a blank type and returns null.
        for (String suffix : new String[]{"_remaining_formatted", "_remaining", "_limit", "_count", "_total"}) {
            if (!payload.endsWith(suffix)) {
                continue;
            }
            String typeId = payload.substring(0, payload.length() - suffix.length());
            // Dropping the leading underscore turns the suffix into the value that
            // resolvePlayerTypePlaceholder switches on.
            String value = suffix.substring(1);
            if (typeId.isBlank()) {
                return null;
            }
            return new TypePlaceholder(typeId, value);
        }
        return null;
    }

    private String normalize(String params) {
        // Locale.ROOT keeps the lowercasing independent of the server's default locale.
        return params == null ? "" : params.toLowerCase(Locale.ROOT).trim();
    }

    private String yesNo(boolean value) {
        return value ? YES : NO;
    }

    private String safeName(OfflinePlayer player) {
        // Null or blank names are shown as "none".
        return player.getName() == null || player.getName().isBlank() ? NONE : player.getName();
    }

    private record TypePlaceholder(String typeId, String value) {
    }
}
