/*
 * Handles every click in the plugin's protection menus. Each click is cancelled first, then handed
 * to one handler per menu id. Handlers that change a protection build a new record from the
 * current one, save it through persistUpdatedProtection and only then reopen their menu with the
 * saved copy. Member changes are also pushed to the WorldGuard region after saving, while flag
 * changes are written to the region directly and never touch the repository. The only state kept
 * between clicks is a per-player time lock on upgrade confirmations. Confirmation menus read their
 * target back from the holder's context string.
 */
package com.zendeto.lederprotections.listener;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.flag.ProtectionFlagDefinition;
import com.zendeto.lederprotections.flag.ProtectionFlagProfile;
import com.zendeto.lederprotections.gui.ProtectionAdminListGui;
import com.zendeto.lederprotections.gui.ProtectionBlockedGui;
import com.zendeto.lederprotections.gui.ProtectionBlockedRemoveConfirmGui;
import com.zendeto.lederprotections.gui.ProtectionCoOwnerSettingsGui;
import com.zendeto.lederprotections.gui.ProtectionFlagsGui;
import com.zendeto.lederprotections.gui.ProtectionGuiContext;
import com.zendeto.lederprotections.gui.ProtectionGuiHolder;
import com.zendeto.lederprotections.gui.ProtectionGuiSecurity;
import com.zendeto.lederprotections.gui.ProtectionListGui;
import com.zendeto.lederprotections.gui.ProtectionMainGui;
import com.zendeto.lederprotections.gui.ProtectionManagementGui;
import com.zendeto.lederprotections.gui.ProtectionMemberRemoveConfirmGui;
import com.zendeto.lederprotections.gui.ProtectionMembersGui;
import com.zendeto.lederprotections.gui.ProtectionRulesActionGui;
import com.zendeto.lederprotections.gui.ProtectionRulesResetConfirmGui;
import com.zendeto.lederprotections.gui.ProtectionRulesRoleGui;
import com.zendeto.lederprotections.gui.ProtectionUpgradeConfirmGui;
import com.zendeto.lederprotections.protection.ProtectionCoOwnerSettings;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.protection.ProtectionTeleportService;
import com.zendeto.lederprotections.protection.ProtectionUpgradeService;
import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRole;
import com.zendeto.lederprotections.rule.ProtectionRuleState;
import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles clicks in every menu whose top inventory holder is a ProtectionGuiHolder and routes them
 * by the holder's GUI id. Every handler of a protection's menus looks the protection up again by
 * the held record's id, then re-checks rights against it and builds its changes from it, because
 * rights and the record can change while a menu stays open. The upgrade confirmation passes the
 * held record on, since the upgrade service reads the stored one itself.
 */
public final class ProtectionGuiClickListener implements Listener {

    /**
     * This permission passes every rights helper below. Right-clicking an entry in the admin list
     * requires it even when the narrower browse permission is enough to view the list.
     */
    private static final String ADMIN_PERMISSION = "lederprotections.admin";
    /**
     * This permission is enough to browse and teleport from the admin list, but on its own it does
     * not open a protection's main menu.
     */
    private static final String ADMIN_PROTECTIONS_PERMISSION = "lederprotections.admin.protections";
    /**
     * After an accepted upgrade confirmation, this many milliseconds must pass before the same
     * player's next confirmation is accepted. For example, a claim at time 5000 blocks
     * confirmations until time 6000.
     */
    private static final long UPGRADE_CLICK_LOCK_MILLIS = 1000L;

    private final LederProtections plugin;
    private final ProtectionMainGui protectionMainGui;
    private final ProtectionFlagsGui protectionFlagsGui;
    private final ProtectionCoOwnerSettingsGui protectionCoOwnerSettingsGui;
    private final ProtectionMembersGui protectionMembersGui;
    private final ProtectionMemberRemoveConfirmGui protectionMemberRemoveConfirmGui;
    private final ProtectionListGui protectionListGui;
    private final ProtectionAdminListGui protectionAdminListGui;
    private final ProtectionManagementGui protectionManagementGui;
    private final ProtectionBlockedGui protectionBlockedGui;
    private final ProtectionBlockedRemoveConfirmGui protectionBlockedRemoveConfirmGui;
    private final ProtectionRulesRoleGui protectionRulesRoleGui;
    private final ProtectionRulesActionGui protectionRulesActionGui;
    private final ProtectionRulesResetConfirmGui protectionRulesResetConfirmGui;
    private final ProtectionUpgradeConfirmGui protectionUpgradeConfirmGui;
    private final ProtectionTeleportService protectionTeleportService;
    /**
     * Maps a player id to the epoch millisecond at which that player's upgrade lock ends. Only
     * tryClaimUpgradeClickLock reads or writes it, and expired entries are purged lazily on each
     * claim.
     */
    private final Map<UUID, Long> upgradeClickLocks = new HashMap<>();

    /**
     * Every dependency is checked for null here, so a missing one fails at construction with its
     * parameter name rather than at the first click.
     */
    public ProtectionGuiClickListener(final LederProtections plugin,
                                      final ProtectionMainGui protectionMainGui,
                                      final ProtectionFlagsGui protectionFlagsGui,
                                      final ProtectionCoOwnerSettingsGui protectionCoOwnerSettingsGui,
                                      final ProtectionMembersGui protectionMembersGui,
                                      final ProtectionMemberRemoveConfirmGui protectionMemberRemoveConfirmGui,
                                      final ProtectionListGui protectionListGui,
                                      final ProtectionAdminListGui protectionAdminListGui,
                                      final ProtectionManagementGui protectionManagementGui,
                                      final ProtectionBlockedGui protectionBlockedGui,
                                      final ProtectionBlockedRemoveConfirmGui protectionBlockedRemoveConfirmGui,
                                      final ProtectionRulesRoleGui protectionRulesRoleGui,
                                      final ProtectionRulesActionGui protectionRulesActionGui,
                                      final ProtectionRulesResetConfirmGui protectionRulesResetConfirmGui,
                                      final ProtectionUpgradeConfirmGui protectionUpgradeConfirmGui,
                                      final ProtectionTeleportService protectionTeleportService) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.protectionMainGui = Objects.requireNonNull(protectionMainGui, "protectionMainGui");
        this.protectionFlagsGui = Objects.requireNonNull(protectionFlagsGui, "protectionFlagsGui");
        this.protectionCoOwnerSettingsGui = Objects.requireNonNull(protectionCoOwnerSettingsGui, "protectionCoOwnerSettingsGui");
        this.protectionMembersGui = Objects.requireNonNull(protectionMembersGui, "protectionMembersGui");
        this.protectionMemberRemoveConfirmGui = Objects.requireNonNull(protectionMemberRemoveConfirmGui, "protectionMemberRemoveConfirmGui");
        this.protectionListGui = Objects.requireNonNull(protectionListGui, "protectionListGui");
        this.protectionAdminListGui = Objects.requireNonNull(protectionAdminListGui, "protectionAdminListGui");
        this.protectionManagementGui = Objects.requireNonNull(protectionManagementGui, "protectionManagementGui");
        this.protectionBlockedGui = Objects.requireNonNull(protectionBlockedGui, "protectionBlockedGui");
        this.protectionBlockedRemoveConfirmGui = Objects.requireNonNull(protectionBlockedRemoveConfirmGui, "protectionBlockedRemoveConfirmGui");
        this.protectionRulesRoleGui = Objects.requireNonNull(protectionRulesRoleGui, "protectionRulesRoleGui");
        this.protectionRulesActionGui = Objects.requireNonNull(protectionRulesActionGui, "protectionRulesActionGui");
        this.protectionRulesResetConfirmGui = Objects.requireNonNull(protectionRulesResetConfirmGui, "protectionRulesResetConfirmGui");
        this.protectionUpgradeConfirmGui = Objects.requireNonNull(protectionUpgradeConfirmGui, "protectionUpgradeConfirmGui");
        this.protectionTeleportService = Objects.requireNonNull(protectionTeleportService, "protectionTeleportService");
    }

    /**
     * ignoreCancelled is false, so this handler runs even when a listener at a lower priority has
     * already cancelled the event. Plugin menus are therefore always locked down here.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(final InventoryClickEvent event) {
        // The holder of the top inventory decides the match. A click in the player's own lower
        // inventory while a plugin menu is open also reaches this handler and gets cancelled.
        if (!(event.getView().getTopInventory().getHolder() instanceof ProtectionGuiHolder holder)) {
            return;
        }

        // This runs before every filter below, so even clicks that are later dropped, by
        // non-players or on empty slots, pass through the security helper.
        ProtectionGuiSecurity.cancelAndRefresh(event, plugin);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // When the helper rejects the click, it stays cancelled and nothing else happens.
        if (!ProtectionGuiSecurity.canProcessMenuClick(event)) {
            return;
        }

        // Empty slots and air are ignored, so each handler below can use the clicked item without
        // a null check. Handlers compare raw slots, which number the top inventory from zero.
        final ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType().isAir()) {
            return;
        }

        // An id that matches none of the cases falls into the empty default, so the click is
        // cancelled and has no effect. Only the flag menus receive the clicked item, because they
        // read tags from it. Only the list menus receive the click type.
        switch (holder.getGuiId()) {
            case ProtectionMainGui.GUI_ID -> handleMainGuiClick(player, holder, event.getRawSlot());
            case ProtectionFlagsGui.MENU_GUI_ID -> handleFlagsMenuClick(player, holder, event.getRawSlot(), clickedItem);
            case ProtectionFlagsGui.PROFILE_GUI_ID -> handleFlagsProfileClick(player, holder, event.getRawSlot(), clickedItem);
            case ProtectionListGui.GUI_ID -> handleProtectionListClick(player, holder, event.getRawSlot(), event.getClick());
            case ProtectionAdminListGui.GUI_ID -> handleAdminProtectionListClick(player, holder, event.getRawSlot(), event.getClick());
            case ProtectionManagementGui.GUI_ID -> handleManagementGuiClick(player, holder, event.getRawSlot());
            case ProtectionCoOwnerSettingsGui.GUI_ID -> handleCoOwnerSettingsClick(player, holder, event.getRawSlot());
            case ProtectionMembersGui.GUI_ID -> handleMembersGuiClick(player, holder, event.getRawSlot(), event.getClick());
            case ProtectionMemberRemoveConfirmGui.GUI_ID -> handleMemberRemoveConfirmClick(player, holder, event.getRawSlot());
            case ProtectionBlockedGui.GUI_ID -> handleBlockedGuiClick(player, holder, event.getRawSlot(), event.getClick());
            case ProtectionBlockedRemoveConfirmGui.GUI_ID -> handleBlockedRemoveConfirmClick(player, holder, event.getRawSlot());
            case ProtectionRulesRoleGui.GUI_ID -> handleRulesRoleGuiClick(player, holder, event.getRawSlot());
            case ProtectionRulesActionGui.GUI_ID -> handleRulesActionGuiClick(player, holder, event.getRawSlot());
            case ProtectionRulesResetConfirmGui.GUI_ID -> handleRulesResetConfirmGuiClick(player, holder, event.getRawSlot());
            case ProtectionUpgradeConfirmGui.GUI_ID -> handleUpgradeConfirmGuiClick(player, holder, event.getRawSlot());
            default -> {
            }
        }
    }

    /**
     * Access is re-checked against the stored record on every click, and losing it closes the
     * menu. Slots other than the three buttons do nothing.
     */
    private void handleMainGuiClick(final Player player, final ProtectionGuiHolder holder, final int slot) {
        final ProtectionRecord record = currentRecord(holder);

        if (!canOpenGui(player, record)) {
            player.closeInventory();
            plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
            return;
        }

        if (slot == ProtectionMainGui.SLOT_MANAGEMENT) {
            protectionManagementGui.open(player, record);
            return;
        }

        if (slot == ProtectionMainGui.SLOT_BACK) {
            protectionListGui.open(player);
            return;
        }

        if (slot == ProtectionMainGui.SLOT_CLOSE) {
            player.closeInventory();
        }
    }

    /**
     * The fixed buttons are tested before any entry lookup, so those slots never resolve to a
     * protection.
     */
    private void handleProtectionListClick(final Player player,
                                           final ProtectionGuiHolder holder,
                                           final int slot,
                                           final ClickType clickType) {
        // The page is read first because the notification toggle and the page buttons both reopen
        // the list relative to it.
        final int page = protectionListGui.getPage(holder);

        if (slot == ProtectionListGui.SLOT_CLOSE) {
            player.closeInventory();
            return;
        }

        if (slot == ProtectionListGui.SLOT_SHOP) {
            plugin.getProtectionShopGui().open(player);
            return;
        }

        if (slot == ProtectionListGui.SLOT_NOTIFICATIONS) {
            toggleEntryExitNotifications(player, page);
            return;
        }

        if (slot == ProtectionListGui.SLOT_PREVIOUS_PAGE) {
            // Clamped at zero, so previous on page 0 reopens page 0. The next-page button applies
            // no upper bound here and simply passes page + 1.
            protectionListGui.open(player, Math.max(0, page - 1));
            return;
        }

        if (slot == ProtectionListGui.SLOT_NEXT_PAGE) {
            protectionListGui.open(player, page + 1);
            return;
        }

        // Entries are resolved again from the player, the page and the slot, not read from the
        // holder. A slot without an entry yields an empty Optional and the click does nothing.
        final Optional<ProtectionRecord> optionalRecord = protectionListGui.getProtectionAtSlot(player, page, slot);
        if (optionalRecord.isEmpty()) {
            return;
        }

        final ProtectionRecord record = optionalRecord.get();

        // A left click, including shift-left, goes straight to the teleport service with no rights
        // check in this method. Middle clicks, drops and number keys match neither branch below.
        if (clickType.isLeftClick()) {
            protectionTeleportService.teleport(player, record);
            return;
        }

        // A right click needs menu access for the record the list returned. On failure a message
        // is sent, but the list stays open.
        if (clickType.isRightClick()) {
            if (!canOpenGui(player, record)) {
                plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
                return;
            }

            protectionMainGui.open(player, record);
        }
    }

    private void handleAdminProtectionListClick(final Player player,
                                                final ProtectionGuiHolder holder,
                                                final int slot,
                                                final ClickType clickType) {
        // The browse permission is checked on every click, because it can be revoked while the
        // menu is open. Failure closes the menu.
        if (!hasAdminProtectionBrowserPermission(player)) {
            player.closeInventory();
            plugin.getLanguageService().send(player, "messages.command.no-permission");
            return;
        }

        // The holder carries the current filter, sort and page. Each button below derives a new
        // view from it and reopens the menu with that view.
        final ProtectionAdminListGui.AdminListView view = protectionAdminListGui.getView(holder);

        if (slot == ProtectionAdminListGui.SLOT_CLOSE) {
            player.closeInventory();
            return;
        }

        if (slot == ProtectionAdminListGui.SLOT_PLAYER_LIST) {
            protectionListGui.open(player);
            return;
        }

        if (slot == ProtectionAdminListGui.SLOT_CLEAR_FILTER) {
            protectionAdminListGui.open(player, view.clearFilters());
            return;
        }

        if (slot == ProtectionAdminListGui.SLOT_SORT) {
            protectionAdminListGui.open(player, view.nextSort());
            return;
        }

        if (slot == ProtectionAdminListGui.SLOT_PREVIOUS_PAGE) {
            // Page navigation clamps at zero in the same way as the personal list.
            protectionAdminListGui.open(player, view.withPage(Math.max(0, view.page() - 1)));
            return;
        }

        if (slot == ProtectionAdminListGui.SLOT_NEXT_PAGE) {
            protectionAdminListGui.open(player, view.withPage(view.page() + 1));
            return;
        }

        // Unlike the personal list, entries are resolved from the holder's stored view rather than
        // recomputed for the player.
        final Optional<ProtectionRecord> optionalRecord = protectionAdminListGui.getProtectionAtSlot(holder, slot);
        if (optionalRecord.isEmpty()) {
            return;
        }

        final ProtectionRecord record = optionalRecord.get();

        if (clickType.isLeftClick()) {
            protectionTeleportService.teleport(player, record);
            return;
        }

        // Opening a protection from the admin list requires full admin permission rather than only
        // the browse permission.
        if (clickType.isRightClick()) {
            if (!player.hasPermission(ADMIN_PERMISSION)) {
                plugin.getLanguageService().send(player, "messages.command.no-permission");
                return;
            }

            protectionMainGui.open(player, record);
        }
    }

    /**
     * The preference service returns the new state after toggling. That state chooses the message,
     * and then the list reopens on the same page.
     */
    private void toggleEntryExitNotifications(final Player player, final int page) {
        final boolean enabled = plugin.getPlayerPreferenceService().toggleEntryExitActionBar(player.getUniqueId());
        plugin.getLanguageService().send(
                player,
                enabled
                        ? "messages.preferences.actionbar-entry-exit-enabled"
                        : "messages.preferences.actionbar-entry-exit-disabled"
        );
        protectionListGui.open(player, page);
    }

    /**
     * Rights are tiered by button. The members list needs only menu access, because its actions
     * check rights themselves. Rules and flag profiles need flag editing. Co-owner settings, blocked players and
     * upgrade need owner or admin.
     */
    private void handleManagementGuiClick(final Player player, final ProtectionGuiHolder holder, final int slot) {
        final ProtectionRecord record = currentRecord(holder);

        // Passing this check is the only requirement for the members and back buttons. Every other
        // button applies its own stricter check after it.
        if (!canOpenGui(player, record)) {
            player.closeInventory();
            plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
            return;
        }

        if (slot == ProtectionManagementGui.SLOT_MEMBERS) {
            protectionMembersGui.open(player, record);
            return;
        }

        if (slot == ProtectionManagementGui.SLOT_FLAGS) {
            if (!canEditFlags(player, record)) {
                plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
                return;
            }

            protectionRulesRoleGui.open(player, record);
            return;
        }

        if (slot == ProtectionManagementGui.SLOT_FLAG_PROFILES) {
            if (!canEditFlags(player, record)) {
                plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
                return;
            }

            protectionFlagsGui.openProfilesMenu(record, player);
            return;
        }

        if (slot == ProtectionManagementGui.SLOT_COOWNER_SETTINGS) {
            if (!canOwnerOnlyManage(player, record)) {
                plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
                return;
            }

            protectionCoOwnerSettingsGui.open(player, record);
            return;
        }

        if (slot == ProtectionManagementGui.SLOT_BLOCKED) {
            if (!canOwnerOnlyManage(player, record)) {
                plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
                return;
            }

            protectionBlockedGui.open(player, record);
            return;
        }

        if (slot == ProtectionManagementGui.SLOT_UPGRADE) {
            if (!canOwnerOnlyManage(player, record)) {
                // A failed upgrade check sends a message key specific to upgrades instead of the
                // generic access message.
                plugin.getLanguageService().send(player, "messages.upgrade.not-owner");
                return;
            }

            protectionUpgradeConfirmGui.open(player, record);
            return;
        }

        if (slot == ProtectionManagementGui.SLOT_BACK) {
            protectionMainGui.open(player, record);
            return;
        }

        if (slot == ProtectionManagementGui.SLOT_CLOSE) {
            player.closeInventory();
        }
    }

    private void handleUpgradeConfirmGuiClick(final Player player, final ProtectionGuiHolder holder, final int slot) {
        // Both cancel and confirm work with the record stored in the holder. This method does not
        // re-read the repository.
        final ProtectionRecord record = holder.getProtectionRecord();

        if (protectionUpgradeConfirmGui.isCancelSlot(slot)) {
            protectionManagementGui.open(player, record);
            return;
        }

        // Slots other than cancel and confirm are ignored without a message.
        if (!protectionUpgradeConfirmGui.isConfirmSlot(slot)) {
            return;
        }

        processUpgradeConfirmation(player, record);
    }

    /**
     * The lock is claimed before the upgrade service runs, so a double click within the lock
     * window performs at most one upgrade. The lock is not released when the upgrade ends; it only
     * expires with time.
     */
    private void processUpgradeConfirmation(final Player player, final ProtectionRecord record) {
        if (!tryClaimUpgradeClickLock(player)) {
            return;
        }

        final ProtectionUpgradeService.UpgradeResult result =
                plugin.getProtectionUpgradeService().upgrade(player, record);
        // On failure the service's own message path and placeholders are sent, and management
        // reopens with the unchanged held record.
        if (!result.success()) {
            plugin.getLanguageService().send(player, result.messagePath(), result.placeholders());
            protectionManagementGui.open(player, record);
            return;
        }

        // On success no message is sent here, and management reopens with the record the service
        // returned.
        protectionManagementGui.open(player, result.updatedRecord());
    }

    private boolean tryClaimUpgradeClickLock(final Player player) {
        final long now = System.currentTimeMillis();
        // Entries whose end time is at or before now are dropped, which keeps the map from holding
        // players whose lock has passed. For example, a lock ending at 6000 checked at 6000 is
        // removed, so the claim succeeds.
        upgradeClickLocks.entrySet().removeIf(entry -> entry.getValue() <= now);

        final UUID playerId = player.getUniqueId();
        final Long lockedUntil = upgradeClickLocks.get(playerId);
        // A rejected click returns without touching the stored time, so repeated clicks do not
        // extend the lock.
        if (lockedUntil != null && lockedUntil > now) {
            return false;
        }

        // Claiming at time 5000 stores 6000, which blocks a click at 5600 and allows one at 6000.
        upgradeClickLocks.put(playerId, now + UPGRADE_CLICK_LOCK_MILLIS);
        return true;
    }

    private void handleCoOwnerSettingsClick(final Player player, final ProtectionGuiHolder holder, final int slot) {
        final ProtectionRecord record = currentRecord(holder);

        // Co-owner settings are limited to the owner or an admin. The check runs before any
        // button, and failing it closes the menu.
        if (!canOwnerOnlyManage(player, record)) {
            player.closeInventory();
            plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
            return;
        }

        if (slot == ProtectionCoOwnerSettingsGui.SLOT_BACK) {
            protectionManagementGui.open(player, record);
            return;
        }

        if (slot == ProtectionCoOwnerSettingsGui.SLOT_CLOSE) {
            player.closeInventory();
            return;
        }

        // Each toggle saves at once and reopens this menu with the saved record.
        if (slot == ProtectionCoOwnerSettingsGui.SLOT_EDIT_FLAGS) {
            toggleCoOwnerCanEditFlags(player, record);
            return;
        }

        if (slot == ProtectionCoOwnerSettingsGui.SLOT_MANAGE_MEMBERS) {
            toggleCoOwnerCanManageMembers(player, record);
        }
    }

    private void handleMembersGuiClick(final Player player,
                                       final ProtectionGuiHolder holder,
                                       final int slot,
                                       final ClickType clickType) {
        final ProtectionRecord record = currentRecord(holder);
        // The page is read before the rights check because the navigation buttons and entry
        // actions all reuse it.
        final int page = protectionMembersGui.getPage(holder);

        if (!canOpenGui(player, record)) {
            player.closeInventory();
            plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
            return;
        }

        if (slot == ProtectionMembersGui.SLOT_BACK) {
            protectionManagementGui.open(player, record);
            return;
        }

        if (slot == ProtectionMembersGui.SLOT_CLOSE) {
            player.closeInventory();
            return;
        }

        if (slot == ProtectionMembersGui.SLOT_PREVIOUS_PAGE) {
            // The previous button clamps at zero, while the next button passes page + 1 unchecked.
            protectionMembersGui.open(player, record, Math.max(0, page - 1));
            return;
        }

        if (slot == ProtectionMembersGui.SLOT_NEXT_PAGE) {
            protectionMembersGui.open(player, record, page + 1);
            return;
        }

        // The entry is looked up in the current record for this page, so it reflects the saved
        // member lists. A slot with no member returns null.
        final ProtectionMembersGui.MemberEntry entry = protectionMembersGui.getEntryAtSlot(record, page, slot);
        if (entry == null) {
            return;
        }

        // Opening this menu needs only base access. Left click changes a role, which is owner-only
        // inside toggleMemberRole. Right click asks for removal, with a tier chosen by role in
        // openRemoveConfirmation.
        if (clickType.isLeftClick()) {
            toggleMemberRole(player, record, entry, page);
            return;
        }

        if (clickType.isRightClick()) {
            openRemoveConfirmation(player, record, entry, page);
        }
    }

    private void handleMemberRemoveConfirmClick(final Player player, final ProtectionGuiHolder holder, final int slot) {
        final ProtectionRecord record = currentRecord(holder);
        // A missing or unparsable context sends the player back to the members menu without a page
        // argument.
        final RemoveTarget removeTarget = parseRemoveTarget(holder.getContext());
        if (removeTarget == null) {
            protectionMembersGui.open(player, record);
            return;
        }

        // Cancel returns to the page the removal was started from, as stored in the context.
        if (protectionMemberRemoveConfirmGui.isCancelSlot(slot)) {
            protectionMembersGui.open(player, record, removeTarget.page());
            return;
        }

        if (!protectionMemberRemoveConfirmGui.isConfirmSlot(slot)) {
            return;
        }

        // Rights are checked only on confirm, inside removeMemberOrCoOwner, against the record as
        // it is now.
        removeMemberOrCoOwner(player, record, removeTarget);
    }

    private void handleBlockedGuiClick(final Player player,
                                       final ProtectionGuiHolder holder,
                                       final int slot,
                                       final ClickType clickType) {
        final ProtectionRecord record = currentRecord(holder);
        final int page = protectionBlockedGui.getPage(holder);

        // Blocked-player management is owner-or-admin only, checked on every click. Failing it
        // closes the menu.
        if (!canOwnerOnlyManage(player, record)) {
            player.closeInventory();
            plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
            return;
        }

        if (slot == ProtectionBlockedGui.SLOT_BACK) {
            protectionManagementGui.open(player, record);
            return;
        }

        if (slot == ProtectionBlockedGui.SLOT_CLOSE) {
            player.closeInventory();
            return;
        }

        if (slot == ProtectionBlockedGui.SLOT_PREVIOUS_PAGE) {
            protectionBlockedGui.open(player, record, Math.max(0, page - 1));
            return;
        }

        if (slot == ProtectionBlockedGui.SLOT_NEXT_PAGE) {
            protectionBlockedGui.open(player, record, page + 1);
            return;
        }

        // Only a right click acts on an entry, and the page buttons above accept any click type.
        if (!clickType.isRightClick()) {
            return;
        }

        final ProtectionBlockedGui.BlockedEntry entry = protectionBlockedGui.getEntryAtSlot(record, page, slot);
        if (entry == null) {
            return;
        }

        // The confirm menu receives the id, the name and the page, and parseUnblockTarget later
        // reads the id and page back from its holder context.
        protectionBlockedRemoveConfirmGui.open(player, record, entry.uniqueId(), entry.name(), page);
    }

    private void handleBlockedRemoveConfirmClick(final Player player,
                                                 final ProtectionGuiHolder holder,
                                                 final int slot) {
        final ProtectionRecord record = currentRecord(holder);
        final UnblockTarget unblockTarget = parseUnblockTarget(holder.getContext());
        // With an unreadable context, the player returns to the blocked list without a page
        // argument.
        if (unblockTarget == null) {
            protectionBlockedGui.open(player, record);
            return;
        }

        if (protectionBlockedRemoveConfirmGui.isCancelSlot(slot)) {
            protectionBlockedGui.open(player, record, unblockTarget.page());
            return;
        }

        if (!protectionBlockedRemoveConfirmGui.isConfirmSlot(slot)) {
            return;
        }

        // Rights are checked only once confirm is chosen, so cancel still returns to the list for
        // a player who has since lost access.
        if (!canOwnerOnlyManage(player, record)) {
            player.closeInventory();
            plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
            return;
        }

        // The name is read from the record before the entry is removed. If the player is no longer
        // in the blocked map, the id's string form is shown instead.
        final String playerName = record.blockedPlayers().getOrDefault(
                unblockTarget.uniqueId(),
                unblockTarget.uniqueId().toString()
        );
        // The with and without methods produce a new record. The previous one is kept so
        // persistUpdatedProtection can pass both to the reindex.
        final ProtectionRecord updatedRecord = record.withoutBlockedPlayer(unblockTarget.uniqueId());
        if (!persistUpdatedProtection(player, record, updatedRecord)) {
            return;
        }

        plugin.getLanguageService().send(player, "messages.command.block-remove-success", Map.of(
                "player", playerName,
                "id", record.id()
        ));
        // The list reopens with the saved record on the stored page, so the removed entry no
        // longer appears.
        protectionBlockedGui.open(player, updatedRecord, unblockTarget.page());
    }

    private void handleRulesRoleGuiClick(final Player player, final ProtectionGuiHolder holder, final int slot) {
        final ProtectionRecord record = currentRecord(holder);

        // Rule editing uses the flag-editing tier, so a co-owner needs the matching co-owner
        // setting.
        if (!canEditFlags(player, record)) {
            player.closeInventory();
            plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
            return;
        }

        if (slot == ProtectionRulesRoleGui.SLOT_BACK) {
            protectionManagementGui.open(player, record);
            return;
        }

        if (slot == ProtectionRulesRoleGui.SLOT_CLOSE) {
            player.closeInventory();
            return;
        }

        // Slots that hold no role return null and are ignored.
        final ProtectionRole role = protectionRulesRoleGui.getRoleAtSlot(slot);
        if (role == null) {
            return;
        }

        protectionRulesActionGui.open(player, record, role);
    }

    private void handleRulesActionGuiClick(final Player player, final ProtectionGuiHolder holder, final int slot) {
        final ProtectionRecord record = currentRecord(holder);
        final ProtectionRole role = protectionRulesActionGui.getRole(holder);

        // A holder without a role sends the player back to the role picker. This happens before
        // the rights check.
        if (role == null) {
            protectionRulesRoleGui.open(player, record);
            return;
        }

        if (!canEditFlags(player, record)) {
            player.closeInventory();
            plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
            return;
        }

        if (slot == ProtectionRulesActionGui.SLOT_RESET) {
            // Reset opens a confirmation only when the role has overrides. Otherwise it reports
            // that there is nothing to reset, using the translated role name.
            if (!record.ruleOverrides().hasOverridesForRole(role)) {
                plugin.getLanguageService().send(player, "messages.protection.rule-reset-empty", Map.of(
                        "role", plugin.getLanguageService().getRaw("rule-roles." + role.name())
                ));
                return;
            }

            protectionRulesResetConfirmGui.open(player, record, role);
            return;
        }

        if (slot == ProtectionRulesActionGui.SLOT_BACK) {
            protectionRulesRoleGui.open(player, record);
            return;
        }

        if (slot == ProtectionRulesActionGui.SLOT_CLOSE) {
            player.closeInventory();
            return;
        }

        final ProtectionAction action = protectionRulesActionGui.getActionAtSlot(slot);
        if (action == null) {
            return;
        }

        // A null raw value means the role has no override for this action. getNextRuleState then
        // turns it into ALLOW.
        final ProtectionRuleState current = record.ruleOverrides().getRaw(role, action);
        final ProtectionRuleState next = getNextRuleState(current);

        // The message is sent and the menu reopened only after the save succeeds. When saving
        // fails, the player sees the save-failed message and the old menu stays open.
        final ProtectionRecord updatedRecord = record.withRuleOverride(role, action, next);
        if (!persistUpdatedProtection(player, record, updatedRecord)) {
            return;
        }

        plugin.getLanguageService().send(player, "messages.protection.rule-updated", Map.of(
                "action", plugin.getLanguageService().getRaw(action.getNamePath()),
                "role", plugin.getLanguageService().getRaw("rule-roles." + role.name()),
                "state", plugin.getLanguageService().getRaw(next.getLanguagePath())
        ));

        protectionRulesActionGui.open(player, updatedRecord, role);
    }

    private void handleRulesResetConfirmGuiClick(final Player player,
                                                 final ProtectionGuiHolder holder,
                                                 final int slot) {
        final ProtectionRecord record = currentRecord(holder);
        // The role being reset is read from the confirmation holder, and a missing role returns
        // the player to the role picker.
        final ProtectionRole role = protectionRulesResetConfirmGui.getRole(holder);

        if (role == null) {
            protectionRulesRoleGui.open(player, record);
            return;
        }

        if (!canEditFlags(player, record)) {
            player.closeInventory();
            plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
            return;
        }

        if (protectionRulesResetConfirmGui.isCancelSlot(slot)) {
            protectionRulesActionGui.open(player, record, role);
            return;
        }

        if (!protectionRulesResetConfirmGui.isConfirmSlot(slot)) {
            return;
        }

        // Removes every override of this one role and leaves the other roles' overrides as they
        // are.
        final ProtectionRecord updatedRecord = record.withRuleOverrides(record.ruleOverrides().withoutRole(role));
        if (!persistUpdatedProtection(player, record, updatedRecord)) {
            return;
        }

        plugin.getLanguageService().send(player, "messages.protection.rule-reset-success", Map.of(
                "role", plugin.getLanguageService().getRaw("rule-roles." + role.name())
        ));

        // After a reset, the action menu reopens with the saved record so the role's actions show
        // without overrides.
        protectionRulesActionGui.open(player, updatedRecord, role);
    }

    private void handleFlagsMenuClick(final Player player,
                                      final ProtectionGuiHolder holder,
                                      final int slot,
                                      final ItemStack clickedItem) {
        final ProtectionRecord record = currentRecord(holder);

        if (!canEditFlags(player, record)) {
            player.closeInventory();
            plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
            return;
        }

        // In this menu, back and close are fixed raw slots 45 and 53 rather than named constants.
        if (slot == 45) {
            protectionManagementGui.open(player, record);
            return;
        }

        if (slot == 53) {
            player.closeInventory();
            return;
        }

        // The profile id comes from a string tag on the clicked item. Items without the tag, such
        // as decoration, are ignored.
        final String profileId = getProfileId(clickedItem);
        if (profileId == null || profileId.isBlank()) {
            return;
        }

        final Optional<ProtectionFlagProfile> optionalProfile = plugin.getProtectionFlagRegistry().getProfile(profileId);
        if (optionalProfile.isEmpty()) {
            return;
        }

        // Bukkit.getWorld returns null for a world that is not loaded. In that case the player is
        // told, and the profile menu is not opened.
        final World world = Bukkit.getWorld(record.worldName());
        if (world == null) {
            plugin.getLanguageService().send(player, "messages.protection.gui-world-missing");
            return;
        }

        protectionFlagsGui.openProfileFlags(record, world, player, optionalProfile.get());
    }

    private void handleFlagsProfileClick(final Player player,
                                          final ProtectionGuiHolder holder,
                                          final int slot,
                                          final ItemStack clickedItem) {
        final ProtectionRecord record = currentRecord(holder);

        if (!canEditFlags(player, record)) {
            player.closeInventory();
            plugin.getLanguageService().send(player, "messages.protection.gui-access-lost");
            return;
        }

        // Slot 45 here goes back to the profile list instead of the management menu.
        if (slot == 45) {
            protectionFlagsGui.openProfilesMenu(record, player);
            return;
        }

        if (slot == 53) {
            player.closeInventory();
            return;
        }

        // A flag item must carry both its flag name and its profile id, because the registry finds
        // a definition only by that pair.
        final String flagName = getFlagName(clickedItem);
        final String profileId = getProfileId(clickedItem);

        if (flagName == null || flagName.isBlank() || profileId == null || profileId.isBlank()) {
            return;
        }

        final Optional<ProtectionFlagDefinition> optionalDefinition = plugin.getProtectionFlagRegistry()
                .getDefinition(profileId, flagName);
        if (optionalDefinition.isEmpty()) {
            return;
        }

        final ProtectionFlagDefinition definition = optionalDefinition.get();

        // Besides the menu-wide flag-editing right, each flag can require its own permission,
        // which admins bypass.
        if (!canUseSpecificFlag(player, definition)) {
            plugin.getLanguageService().send(player, "messages.command.no-permission");
            return;
        }

        final World world = Bukkit.getWorld(record.worldName());
        if (world == null) {
            plugin.getLanguageService().send(player, "messages.protection.gui-world-missing");
            return;
        }

        // Flag values are read from and written to the WorldGuard region directly, so no
        // repository save or reindex happens on this path.
        final StateFlag.State currentState = plugin.getWorldGuardRegionService()
                .getStateFlagValue(world, record.worldGuardRegion(), definition.flagName());

        final StateFlag.State nextState = plugin.getWorldGuardRegionService()
                .getNextState(currentState);

        final boolean updated = plugin.getWorldGuardRegionService()
                .setStateFlagValue(world, record.worldGuardRegion(), definition, nextState);

        // A failed write reports the flag name and leaves the menu open without reopening it.
        if (!updated) {
            plugin.getLanguageService().send(
                    player,
                    "messages.flags.update-failed",
                    Map.of("flag", definition.flagName())
            );
            return;
        }

        // A null state means the flag is unset on the region, so the DEFAULT key is used. For
        // example, ALLOW is looked up as flag-states.ALLOW.
        final String stateKey = nextState == null
                ? "DEFAULT"
                : nextState.name();

        final String translatedState = plugin.getLanguageService()
                .getRaw("flag-states." + stateKey);

        plugin.getLanguageService().send(
                player,
                "messages.flags.updated",
                Map.of(
                        "flag", definition.flagName(),
                        "state", translatedState
                )
        );

        // The profile is looked up again. If it is no longer registered, the menu is not reopened.
        plugin.getProtectionFlagRegistry()
                .getProfile(profileId)
                .ifPresent(profile -> protectionFlagsGui.openProfileFlags(record, world, player, profile));
    }

    private void toggleMemberRole(final Player player,
                                  final ProtectionRecord record,
                                  final ProtectionMembersGui.MemberEntry entry,
                                  final int page) {
        // Changing a role is owner-or-admin only, even though the members menu itself opens for
        // any co-owner.
        if (!canOwnerOnlyManage(player, record)) {
            plugin.getLanguageService().send(player, "messages.protection.member-action-no-access");
            return;
        }

        // The world must be loaded before anything is saved, so the repository is never changed
        // without the WorldGuard sync that follows.
        final World world = Bukkit.getWorld(record.worldName());
        if (world == null) {
            plugin.getLanguageService().send(player, "messages.protection.gui-world-missing");
            return;
        }

        final ProtectionRecord updatedRecord;

        // A co-owner is demoted to member; any other entry is promoted to co-owner and removed
        // from members. For example, a MEMBER entry gets withCoOwner and then withoutMember.
        if (entry.role() == ProtectionMembersGui.MemberRole.CO_OWNER) {
            updatedRecord = record
                    .withoutCoOwner(entry.uniqueId())
                    .withMember(entry.uniqueId(), entry.name());
        } else {
            updatedRecord = record
                    .withCoOwner(entry.uniqueId(), entry.name())
                    .withoutMember(entry.uniqueId());
        }

        // Saving comes before the WorldGuard sync, so a failed save leaves the region untouched.
        if (!persistUpdatedProtection(player, record, updatedRecord)) {
            return;
        }

        syncWorldGuardMembers(world, updatedRecord);

        plugin.getLanguageService().send(
                player,
                "messages.protection.member-role-changed",
                Map.of("player", entry.name())
        );

        protectionMembersGui.open(player, updatedRecord, page);
    }

    private void openRemoveConfirmation(final Player player,
                                        final ProtectionRecord record,
                                        final ProtectionMembersGui.MemberEntry entry,
                                        final int page) {
        // Removing a co-owner needs the owner tier, while removing a member needs the
        // member-management tier, which co-owners can get through their settings.
        if (entry.role() == ProtectionMembersGui.MemberRole.CO_OWNER && !canOwnerOnlyManage(player, record)) {
            plugin.getLanguageService().send(player, "messages.protection.member-action-no-access");
            return;
        }

        if (entry.role() == ProtectionMembersGui.MemberRole.MEMBER && !canManageMembers(player, record)) {
            plugin.getLanguageService().send(player, "messages.protection.member-action-no-access");
            return;
        }

        protectionMemberRemoveConfirmGui.open(
                player,
                record,
                entry.uniqueId(),
                entry.name(),
                entry.role(),
                page
        );
    }

    private void removeMemberOrCoOwner(final Player player,
                                       final ProtectionRecord record,
                                       final RemoveTarget removeTarget) {
        // The role is taken from the current record, not from the role stored in the context. A
        // player promoted or demoted while the confirmation was open is therefore checked against
        // the tier for their role now.
        final boolean isCoOwner = record.isCoOwner(removeTarget.uniqueId());
        final boolean isMember = record.isMember(removeTarget.uniqueId());

        // When the target is in neither list, the members page simply reopens without a message.
        if (!isCoOwner && !isMember) {
            protectionMembersGui.open(player, record, removeTarget.page());
            return;
        }

        if (isCoOwner && !canOwnerOnlyManage(player, record)) {
            plugin.getLanguageService().send(player, "messages.protection.member-action-no-access");
            protectionMembersGui.open(player, record, removeTarget.page());
            return;
        }

        if (isMember && !canManageMembers(player, record)) {
            plugin.getLanguageService().send(player, "messages.protection.member-action-no-access");
            protectionMembersGui.open(player, record, removeTarget.page());
            return;
        }

        final World world = Bukkit.getWorld(record.worldName());
        if (world == null) {
            plugin.getLanguageService().send(player, "messages.protection.gui-world-missing");
            return;
        }

        // When the id is in both maps, only the co-owner entry is removed.
        final ProtectionRecord updatedRecord = isCoOwner
                ? record.withoutCoOwner(removeTarget.uniqueId())
                : record.withoutMember(removeTarget.uniqueId());

        if (!persistUpdatedProtection(player, record, updatedRecord)) {
            return;
        }

        syncWorldGuardMembers(world, updatedRecord);

        // The name comes from the record before removal, because the updated record no longer
        // lists this player.
        plugin.getLanguageService().send(player, "messages.protection.member-removed", Map.of(
                "player", getStoredMemberName(record, removeTarget.uniqueId())
        ));

        protectionMembersGui.open(player, updatedRecord, removeTarget.page());
    }

    /**
     * The owner is passed to WorldGuard on its own, and co-owners and members are passed together
     * as one set. The LinkedHashSet puts co-owners first and drops an id that appears in both
     * maps. The full set is sent on every call.
     */
    private void syncWorldGuardMembers(final World world, final ProtectionRecord record) {
        final Set<UUID> worldGuardMembers = new LinkedHashSet<>();
        worldGuardMembers.addAll(record.coOwners().keySet());
        worldGuardMembers.addAll(record.members().keySet());

        plugin.getWorldGuardRegionService().syncRegionOwnersAndMembers(
                world,
                record.worldGuardRegion(),
                record.ownerUniqueId(),
                worldGuardMembers
        );
    }

    /**
     * The protection as the repository holds it now. One that no longer exists keeps the held
     * copy, which the repository refuses to update.
     */
    private ProtectionRecord currentRecord(final ProtectionGuiHolder holder) {
        final ProtectionRecord heldRecord = holder.getProtectionRecord();
        return plugin.getProtectionRepository().findById(heldRecord.id()).orElse(heldRecord);
    }

    private boolean persistUpdatedProtection(final Player player,
                                             final ProtectionRecord previousRecord,
                                             final ProtectionRecord updatedRecord) {
        // The lookup index is updated only after the repository accepts the change. When it fails,
        // callers return at once, so the open menu keeps showing the old state.
        if (!plugin.getProtectionRepository().updateProtection(updatedRecord)) {
            plugin.getLanguageService().send(player, "messages.protection.save-failed");
            return false;
        }

        // Both the old and the new record are passed to the reindex.
        plugin.getProtectionLookupService().reindexProtection(previousRecord, updatedRecord);
        return true;
    }

    private void toggleCoOwnerCanEditFlags(final Player player, final ProtectionRecord record) {
        final boolean current = record.coOwnerSettings().canEditFlags();
        // The flag is flipped from the current record. For example, true becomes false, and the
        // message reports the value read back from the updated record.
        final ProtectionRecord updatedRecord = record.withCoOwnerCanEditFlags(!current);

        if (!persistUpdatedProtection(player, record, updatedRecord)) {
            return;
        }

        sendCoOwnerSettingUpdated(
                player,
                updatedRecord,
                "messages.command.coowner-setting-flags",
                updatedRecord.coOwnerSettings().canEditFlags()
        );
        protectionCoOwnerSettingsGui.open(player, updatedRecord);
    }

    private void toggleCoOwnerCanManageMembers(final Player player, final ProtectionRecord record) {
        final boolean current = record.coOwnerSettings().canManageMembers();
        final ProtectionRecord updatedRecord = record.withCoOwnerCanManageMembers(!current);

        if (!persistUpdatedProtection(player, record, updatedRecord)) {
            return;
        }

        sendCoOwnerSettingUpdated(
                player,
                updatedRecord,
                "messages.command.coowner-setting-members",
                updatedRecord.coOwnerSettings().canManageMembers()
        );
        protectionCoOwnerSettingsGui.open(player, updatedRecord);
    }

    /**
     * Sends two messages: first a header naming the protection's display name and id, then the
     * setting's own line with the translated enabled or disabled word.
     */
    private void sendCoOwnerSettingUpdated(final Player player,
                                           final ProtectionRecord record,
                                           final String settingMessageKey,
                                           final boolean enabled) {
        final String state = plugin.getLanguageService().getRaw(
                enabled
                        ? "messages.command.state-enabled"
                        : "messages.command.state-disabled"
        );

        plugin.getLanguageService().send(player, "messages.command.coowner-setting-updated", Map.of(
                "name", record.displayName(),
                "id", record.id()
        ));

        plugin.getLanguageService().send(player, settingMessageKey, Map.of(
                "state", state
        ));
    }

    /**
     * A missing override becomes ALLOW, and any existing state moves on through its own
     * nextGuiState.
     */
    private ProtectionRuleState getNextRuleState(final ProtectionRuleState current) {
        if (current == null) {
            return ProtectionRuleState.ALLOW;
        }

        return current.nextGuiState();
    }

    /**
     * hasItemMeta is checked first, so getItemMeta is never called on an item without meta. This
     * returns null when the item has no flag-name tag.
     */
    private String getFlagName(final ItemStack itemStack) {
        if (!itemStack.hasItemMeta()) {
            return null;
        }

        final ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return null;
        }

        return meta.getPersistentDataContainer().get(
                protectionFlagsGui.getGuiFlagKey(),
                PersistentDataType.STRING
        );
    }

    /**
     * Works the same way as getFlagName, but reads the profile-id tag, and returns null when that
     * tag is missing.
     */
    private String getProfileId(final ItemStack itemStack) {
        if (!itemStack.hasItemMeta()) {
            return null;
        }

        final ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return null;
        }

        return meta.getPersistentDataContainer().get(
                protectionFlagsGui.getGuiProfileKey(),
                PersistentDataType.STRING
        );
    }

    /**
     * Returns null when the context is missing or does not parse as a member removal. The stored
     * role is kept, but removeMemberOrCoOwner uses the record's current role instead.
     */
    private RemoveTarget parseRemoveTarget(final String storedContext) {
        return ProtectionGuiContext.parseRemoveMember(storedContext)
                .map(context -> new RemoveTarget(
                        context.uniqueId(),
                        context.role(),
                        context.page()
                ))
                .orElse(null);
    }

    /**
     * Returns null when the context does not parse as an unblock target.
     */
    private UnblockTarget parseUnblockTarget(final String storedContext) {
        return ProtectionGuiContext.parseUnblock(storedContext)
                .map(context -> new UnblockTarget(context.uniqueId(), context.page()))
                .orElse(null);
    }

    /**
     * The co-owner map is checked before the member map, and the id's string form is the fallback
     * when the player is in neither.
     */
    private String getStoredMemberName(final ProtectionRecord record, final UUID uniqueId) {
        if (record.coOwners().containsKey(uniqueId)) {
            return record.coOwners().get(uniqueId);
        }

        if (record.members().containsKey(uniqueId)) {
            return record.members().get(uniqueId);
        }

        return uniqueId.toString();
    }

    /**
     * Either permission is enough to browse the admin list.
     */
    private boolean hasAdminProtectionBrowserPermission(final Player player) {
        return player.hasPermission(ADMIN_PERMISSION) || player.hasPermission(ADMIN_PROTECTIONS_PERMISSION);
    }

    /**
     * Base menu access covers admins, the owner and co-owners. Plain members fail this check.
     */
    private boolean canOpenGui(final HumanEntity player, final ProtectionRecord record) {
        if (player.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }

        if (record.isOwner(player.getUniqueId())) {
            return true;
        }

        return record.isCoOwner(player.getUniqueId());
    }

    /**
     * Admins and the owner always pass, and non-co-owners always fail. A co-owner depends on the
     * record's settings, or on DEFAULT when the settings are null.
     */
    private boolean canEditFlags(final HumanEntity player, final ProtectionRecord record) {
        if (player.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }

        if (record.isOwner(player.getUniqueId())) {
            return true;
        }

        if (!record.isCoOwner(player.getUniqueId())) {
            return false;
        }

        final ProtectionCoOwnerSettings settings = record.coOwnerSettings();
        if (settings == null) {
            return ProtectionCoOwnerSettings.DEFAULT.canEditFlags();
        }

        return settings.canEditFlags();
    }

    /**
     * Follows the same tiers as canEditFlags, but reads the member-management setting instead.
     */
    private boolean canManageMembers(final HumanEntity player, final ProtectionRecord record) {
        if (player.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }

        if (record.isOwner(player.getUniqueId())) {
            return true;
        }

        if (!record.isCoOwner(player.getUniqueId())) {
            return false;
        }

        final ProtectionCoOwnerSettings settings = record.coOwnerSettings();
        if (settings == null) {
            return ProtectionCoOwnerSettings.DEFAULT.canManageMembers();
        }

        return settings.canManageMembers();
    }

    /**
     * Only admins and the owner pass, whatever the co-owner settings say.
     */
    private boolean canOwnerOnlyManage(final HumanEntity player, final ProtectionRecord record) {
        if (player.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }

        return record.isOwner(player.getUniqueId());
    }

    /**
     * Admins skip the per-flag check, and everyone else needs the permission named in the flag
     * definition.
     */
    private boolean canUseSpecificFlag(final Player player, final ProtectionFlagDefinition definition) {
        if (player.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }

        return player.hasPermission(definition.permission());
    }

    /**
     * Holds the removal target and the members page read back from a confirmation menu's context.
     */
    private record RemoveTarget(UUID uniqueId, ProtectionMembersGui.MemberRole role, int page) {
    }

    /**
     * Holds the blocked player to remove and the page of the blocked list to return to.
     */
    private record UnblockTarget(UUID uniqueId, int page) {
    }
}
