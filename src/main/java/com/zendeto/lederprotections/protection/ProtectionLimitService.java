/*
 * Decides whether a player may create another protection of a given type by comparing owned counts
 * from the repository with a global limit and a per-type limit. Each limit starts from
 * configuration, is raised by configured permission-override sections, and is then raised again by
 * permission nodes that end in a number. A value of -1 means unlimited at every stage, and
 * sanitizeLimit clamps every value into the range -1 to 100000. The check order is the master
 * switch, then the admin bypass, then the global limit, then the type limit. A denial returns a
 * message path with placeholders that the caller passes on.
 */
package com.zendeto.lederprotections.protection;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.storage.YamlProtectionRepository;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class ProtectionLimitService {

    /**
     * Upper clamp for any configured or permission-derived limit; larger values are logged and
     * reduced to this.
     */
    private static final int MAX_SAFE_LIMIT = 100_000;
    private static final String ADMIN_PERMISSION = "lederprotections.admin";

    private final LederProtections plugin;
    private final YamlProtectionRepository protectionRepository;

    public ProtectionLimitService(
            LederProtections plugin,
            YamlProtectionRepository protectionRepository
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.protectionRepository = Objects.requireNonNull(protectionRepository, "protectionRepository");
    }

    /**
     * The global limit is checked before the type limit, so a player at both limits sees the
     * global message. In that message, "current"/"max" and "global_current"/"global_max" carry the
     * same numbers.
     */
    public LimitCheckResult canCreateProtection(Player player, ProtectionType type) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(type, "type");

        // Turning limits off skips every count and permission lookup.
        if (!plugin.getConfigValidationService().getBoolean("limits.enabled", true)) {
            return LimitCheckResult.success();
        }

        if (plugin.getConfigValidationService().getBoolean("limits.admin-bypass", true)
                && player.hasPermission(ADMIN_PERMISSION)) {
            return LimitCheckResult.success();
        }

        int globalLimit = resolveGlobalLimit(player);
        int currentGlobal = protectionRepository.countByOwner(player.getUniqueId());

        if (isReached(currentGlobal, globalLimit)) {
            return LimitCheckResult.denied(
                    "messages.protection.global-limit-reached",
                    Map.of(
                            "type", type.id(),
                            "current", String.valueOf(currentGlobal),
                            "max", formatLimit(globalLimit),
                            "global_current", String.valueOf(currentGlobal),
                            "global_max", formatLimit(globalLimit)
                    )
            );
        }

        int typeLimit = resolveTypeLimit(player, type);
        int currentType = protectionRepository.countByOwnerAndType(player.getUniqueId(), type.id());

        if (isReached(currentType, typeLimit)) {
            return LimitCheckResult.denied(
                    "messages.protection.limit-reached",
                    Map.of(
                            "type", type.id(),
                            "current", String.valueOf(currentType),
                            "max", formatLimit(typeLimit),
                            "global_current", String.valueOf(currentGlobal),
                            "global_max", formatLimit(globalLimit)
                    )
            );
        }

        return LimitCheckResult.success();
    }

    /**
     * Example: a base of 5, an override section granting 10 and a node
     * "lederprotections.limit.global.20" resolve to 20. With the plain prefix, that node leaves
     * the suffix "global.20", which is not all digits, so it is ignored there.
     */
    public int resolveGlobalLimit(Player player) {
        Objects.requireNonNull(player, "player");

        int baseLimit = plugin.getConfigValidationService()
                .getBoundedInt("limits.global.max-protections", -1, -1, MAX_SAFE_LIMIT);

        int configuredLimit = resolvePermissionOverrides(
                player,
                "limits.global.permission-overrides",
                baseLimit
        );

        return resolveDirectPermissionNodes(
                player,
                configuredLimit,
                "lederprotections.limit.",
                "lederprotections.limit.global."
        );
    }

    /**
     * The base comes either from the stone type's own maximum or from one shared default,
     * depending on the setting. For type "1", the nodes "lederprotections.limit.type.1.3",
     * "lederprotections.limit.x1.3" and "lederprotections.limit.1.3" each raise the limit to 3.
     */
    public int resolveTypeLimit(Player player, ProtectionType type) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(type, "type");

        boolean useStonesLimit = plugin.getConfigValidationService()
                .getBoolean("limits.per-type.use-stones-max-protections", true);

        int baseLimit;

        if (useStonesLimit) {
            baseLimit = sanitizeLimit(type.maxProtections(), "stones." + type.id() + ".max-protections");
        } else {
            baseLimit = plugin.getConfigValidationService()
                    .getBoundedInt("limits.per-type.default-max-protections", -1, -1, MAX_SAFE_LIMIT);
        }

        int configuredLimit = resolvePermissionOverrides(
                player,
                "limits.per-type.permission-overrides." + type.id(),
                baseLimit
        );

        return resolveDirectPermissionNodes(
                player,
                configuredLimit,
                "lederprotections.limit.type." + type.id() + ".",
                "lederprotections.limit.x" + type.id() + ".",
                "lederprotections.limit." + type.id() + "."
        );
    }

    /**
     * Counts go straight to the repository on each call; nothing is cached here.
     */
    public int countGlobal(Player player) {
        Objects.requireNonNull(player, "player");

        return protectionRepository.countByOwner(player.getUniqueId());
    }

    public int countType(Player player, ProtectionType type) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(type, "type");

        return protectionRepository.countByOwnerAndType(player.getUniqueId(), type.id());
    }

    /**
     * -1 is the only negative value sanitizeLimit lets through; it is shown with the language
     * file's "unlimited" text.
     */
    public String formatLimit(int limit) {
        // Negative limits mean unlimited
        if (limit < 0) {
            return plugin.getLanguageService().getRaw("gui.common.unlimited");
        }

        return String.valueOf(limit);
    }

    /**
     * Overrides can only raise the limit, never lower it. An unlimited fallback returns at once,
     * and any granted override with a negative value makes the result unlimited. Example: fallback
     * 3 with entries vip=5 and mvp=8, for a player holding only vip, gives 5.
     */
    private int resolvePermissionOverrides(Player player, String path, int fallback) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(path);

        if (section == null) {
            return sanitizeLimit(fallback, path);
        }

        int effectiveLimit = sanitizeLimit(fallback, path);

        if (effectiveLimit < 0) {
            return -1;
        }

        // The highest limit among the permissions the player has wins
        for (Map.Entry<String, Object> entry : section.getValues(true).entrySet()) {
            // Permission names hold dots, which nest them; deep keys give the whole name.
            if (entry.getValue() instanceof ConfigurationSection) {
                continue;
            }

            String permission = entry.getKey();
            // Values are read before the permission check, so a bad value is logged even for
            // permissions the player lacks; the current effective limit is the fallback for
            // unreadable values.
            int configuredLimit = readLimit(entry.getValue(), effectiveLimit, path + "." + permission);

            if (!player.hasPermission(permission)) {
                continue;
            }

            if (configuredLimit < 0) {
                return -1;
            }

            if (configuredLimit > effectiveLimit) {
                effectiveLimit = configuredLimit;
            }
        }

        return effectiveLimit;
    }

    /**
     * Like the override step, this only raises the limit or makes it unlimited. The "unlimited"
     * nodes are checked through hasPermission first and then again while scanning, where the
     * comparison ignores case.
     */
    private int resolveDirectPermissionNodes(Player player, int fallback, String... prefixes) {
        int effectiveLimit = sanitizeLimit(fallback, "direct-permission-nodes");

        if (effectiveLimit < 0) {
            return -1;
        }

        for (String prefix : prefixes) {
            if (player.hasPermission(prefix + "unlimited")) {
                return -1;
            }
        }

        // Nodes like <prefix><number> raise the limit to that number
        for (PermissionAttachmentInfo permissionInfo : player.getEffectivePermissions()) {
            // Negated permissions are skipped, so an entry set to false neither grants nor blocks
            // a number.
            if (!permissionInfo.getValue()) {
                continue;
            }

            String permission = permissionInfo.getPermission().toLowerCase(Locale.ROOT);

            for (String rawPrefix : prefixes) {
                String prefix = rawPrefix.toLowerCase(Locale.ROOT);

                if (!permission.startsWith(prefix)) {
                    continue;
                }

                String suffix = permission.substring(prefix.length());

                if (suffix.equals("unlimited")) {
                    return -1;
                }

                Optional<Integer> optionalLimit = parseDirectPermissionLimit(suffix);

                if (optionalLimit.isEmpty()) {
                    continue;
                }

                int limit = sanitizeLimit(optionalLimit.get(), permission);

                if (limit > effectiveLimit) {
                    effectiveLimit = limit;
                }
            }
        }

        return effectiveLimit;
    }

    /**
     * The digit-only scan rejects signs, spaces and dots, so "-1", "+5" and "2.5" are ignored.
     * parseInt still guards against overflow, as with "99999999999".
     */
    private Optional<Integer> parseDirectPermissionLimit(String suffix) {
        if (suffix == null || suffix.isBlank()) {
            return Optional.empty();
        }

        for (int index = 0; index < suffix.length(); index++) {
            if (!Character.isDigit(suffix.charAt(index))) {
                return Optional.empty();
            }
        }

        try {
            return Optional.of(Integer.parseInt(suffix));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Numbers are truncated by intValue, so 5.9 becomes 5. Strings are trimmed before parsing, and
     * any other value type is logged and replaced by the fallback.
     */
    private int readLimit(Object rawValue, int fallback, String source) {
        if (rawValue instanceof Number number) {
            return sanitizeLimit(number.intValue(), source);
        }

        if (rawValue instanceof String text) {
            try {
                return sanitizeLimit(Integer.parseInt(text.trim()), source);
            } catch (NumberFormatException exception) {
                plugin.getLogger().warning("Límite inválido en " + source + ": " + text + ". Se usará " + fallback + ".");
                return sanitizeLimit(fallback, source);
            }
        }

        plugin.getLogger().warning("Límite inválido en " + source + ". Se usará " + fallback + ".");
        return sanitizeLimit(fallback, source);
    }

    /**
     * -1 is never reached, while a limit of 0 blocks every creation. Example: 3 owned against a
     * limit of 3 counts as reached.
     */
    private boolean isReached(int current, int limit) {
        return limit >= 0 && current >= limit;
    }

    /**
     * Example: -5 is logged and becomes -1 (unlimited); 200000 is logged and becomes 100000.
     */
    private int sanitizeLimit(int limit, String source) {
        if (limit < -1) {
            plugin.getLogger().warning("Límite inválido en " + source + ": " + limit + ". Se usará -1.");
            return -1;
        }

        if (limit > MAX_SAFE_LIMIT) {
            plugin.getLogger().warning("Límite demasiado alto en " + source + ": " + limit + ". Se usará " + MAX_SAFE_LIMIT + ".");
            return MAX_SAFE_LIMIT;
        }

        return limit;
    }

    /**
     * A success has an empty message path and no placeholders. A denial copies its placeholders,
     * treating null as empty, into an unmodifiable map.
     */
    public record LimitCheckResult(
            boolean allowed,
            String messagePath,
            Map<String, String> placeholders
    ) {

        public static LimitCheckResult success() {
            return new LimitCheckResult(true, "", Map.of());
        }

        public static LimitCheckResult denied(String messagePath, Map<String, String> placeholders) {
            Map<String, String> safePlaceholders = new LinkedHashMap<>();

            if (placeholders != null) {
                safePlaceholders.putAll(placeholders);
            }

            return new LimitCheckResult(false, messagePath, Map.copyOf(safePlaceholders));
        }
    }
}
