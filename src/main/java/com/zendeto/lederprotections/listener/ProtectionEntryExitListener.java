/*
 * Shows an action-bar message when a player walks into or out of a protection. Each player's
 * current protection id is cached: join seeds it without a message, moves across a block boundary
 * and world changes compare the protection at the new spot with the cached id, and quit clears the
 * player's entries in both maps. A second map keeps the time of the last message sent, so quick
 * back-and-forth across a border is throttled by a configurable cooldown. Messages are also
 * skipped for players who have switched them off in their preferences.
 */
package com.zendeto.lederprotections.listener;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ProtectionEntryExitListener implements Listener {

    private static final String CONFIG_ENABLED = "actionbar.protection-entry-exit.enabled";
    private static final String CONFIG_COOLDOWN_MS = "actionbar.protection-entry-exit.cooldown-ms";
    /**
     * Default throttle in milliseconds. The configured value is clamped to the range 0 to 10000,
     * and 0 turns the cooldown off.
     */
    private static final int DEFAULT_COOLDOWN_MS = 750;

    private final LederProtections plugin;
    /**
     * Holds only players who are inside a protection. A missing key means outside, which is why
     * the exit branch removes the entry instead of storing null.
     */
    private final Map<UUID, String> lastProtectionByPlayer = new HashMap<>();
    private final Map<UUID, Long> lastMessageByPlayer = new HashMap<>();

    public ProtectionEntryExitListener(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Seeding on join means a player who logs in inside a protection sees no enter message, but
     * leaving it later still shows the exit message.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        rememberCurrentProtection(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uniqueId = event.getPlayer().getUniqueId();
        lastProtectionByPlayer.remove(uniqueId);
        lastMessageByPlayer.remove(uniqueId);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        handleProtectionTransition(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // Moves within the same block, such as turning the head, stop here. The protection lookup
        // therefore runs only when the player crosses into another block.
        if (!hasChangedBlock(event.getFrom(), event.getTo())) {
            return;
        }

        handleProtectionTransition(event.getPlayer(), event.getTo());
    }

    private void handleProtectionTransition(Player player, Location location) {
        // While the feature is disabled the cache is still kept current. Turning it on later then
        // does not fire a message for the place where the player already stands.
        if (!isEnabled()) {
            rememberCurrentProtection(player, location);
            return;
        }

        UUID uniqueId = player.getUniqueId();
        Optional<ProtectionRecord> currentProtection = plugin.getProtectionLookupService()
                .findProtectionAt(location);

        String currentId = currentProtection.map(ProtectionRecord::id).orElse(null);
        String previousId = lastProtectionByPlayer.get(uniqueId);

        // Covers both staying in the same protection and staying outside, where both ids are null.
        if (Objects.equals(previousId, currentId)) {
            return;
        }

        if (currentId == null) {
            lastProtectionByPlayer.remove(uniqueId);
            sendLeftMessage(player, previousId);
            return;
        }

        // A step straight from protection A into a touching protection B lands here: the cache
        // becomes B and only B's enter message is sent, with no exit message for A.
        lastProtectionByPlayer.put(uniqueId, currentId);
        sendEnteredMessage(player, currentProtection.get());
    }

    private void rememberCurrentProtection(Player player, Location location) {
        Optional<ProtectionRecord> currentProtection = plugin.getProtectionLookupService()
                .findProtectionAt(location);
        UUID uniqueId = player.getUniqueId();

        if (currentProtection.isPresent()) {
            lastProtectionByPlayer.put(uniqueId, currentProtection.get().id());
            return;
        }

        lastProtectionByPlayer.remove(uniqueId);
    }

    private void sendEnteredMessage(Player player, ProtectionRecord record) {
        sendActionBar(player, "messages.actionbar.protection-enter", record);
    }

    /**
     * The exit text needs the previous record's name and owner, so the record is fetched by id. If
     * that protection has been deleted in the meantime, no message is sent.
     */
    private void sendLeftMessage(Player player, String protectionId) {
        if (protectionId == null || protectionId.isBlank()) {
            return;
        }

        Optional<ProtectionRecord> previousProtection = plugin.getProtectionRepository().findById(protectionId);

        previousProtection.ifPresent(record -> sendActionBar(player, "messages.actionbar.protection-exit", record));
    }

    private void sendActionBar(Player player, String messagePath, ProtectionRecord record) {
        if (!plugin.getPlayerPreferenceService().isEntryExitActionBarEnabled(player.getUniqueId())) {
            return;
        }

        // The cooldown is per player and shared by enter and exit messages. The timestamp is
        // written only when a message is actually sent, so suppressed messages don't extend the
        // wait.
        if (isOnCooldown(player)) {
            return;
        }

        String message = plugin.getLanguageService().getText(messagePath, Map.of(
                "owner", safeOwnerName(record),
                "name", record.displayName(),
                "id", record.id()));

        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
        lastMessageByPlayer.put(player.getUniqueId(), System.currentTimeMillis());
    }

    private boolean isOnCooldown(Player player) {
        long cooldownMs = getCooldownMs();

        if (cooldownMs <= 0) {
            return false;
        }

        long now = System.currentTimeMillis();
        long lastMessage = lastMessageByPlayer.getOrDefault(player.getUniqueId(), 0L);

        // For example, with a cooldown of 750, a last message at 10000 and now at 10500, 500 <
        // 750, so the message is suppressed. At 10750 the difference equals 750 and the message
        // goes out. A player with no entry counts as 0.
        return now - lastMessage < cooldownMs;
    }

    private int getCooldownMs() {
        return plugin.getConfigValidationService().getBoundedInt(
                CONFIG_COOLDOWN_MS,
                DEFAULT_COOLDOWN_MS,
                0,
                10000);
    }

    private boolean isEnabled() {
        return plugin.getConfigValidationService().getBoolean(CONFIG_ENABLED, true);
    }

    private String safeOwnerName(ProtectionRecord record) {
        if (record.ownerName() == null || record.ownerName().isBlank()) {
            return "unknown";
        }

        return record.ownerName();
    }

    /**
     * Returns false when the destination is null or either world is missing. A world change counts
     * as a block change even at the same coordinates.
     */
    static boolean hasChangedBlock(Location from, Location to) {
        if (to == null || from.getWorld() == null || to.getWorld() == null) {
            return false;
        }

        if (!from.getWorld().equals(to.getWorld())) {
            return true;
        }

        return from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY()
                || from.getBlockZ() != to.getBlockZ();
    }

}
