/*
 * Runs the plugin's root command and its tab completion for protection stones: onCommand
 * lower-cases the first argument, checks the matching permission in canExecuteSubCommand and hands
 * off to one handler per subcommand, each of which checks its own preconditions, sends
 * language-keyed messages and returns. Handlers that change a protection build a new
 * ProtectionRecord through its with-methods, update the WorldGuard region first where ownership or
 * membership changes, then save through persistUpdatedProtection, re-syncing the region from the
 * unchanged record if the save fails, and then message and audit. Repair and sync handlers walk
 * every stored record, count outcomes and finish with a fresh diagnostic check. onTabComplete
 * applies the same permission helpers so suggestions match what the sender could run.
 */
package com.zendeto.lederprotections.command;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.diagnostic.ProtectionDiagnosticService;
import com.zendeto.lederprotections.diagnostic.ProtectionRuntimeStatusService;
import com.zendeto.lederprotections.gui.ProtectionAdminListGui;
import com.zendeto.lederprotections.hook.ProtectionCompatibilityService;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.protection.ProtectionTeleportHome;
import com.zendeto.lederprotections.protection.ProtectionType;
import com.zendeto.lederprotections.stone.ProtectionStoneService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Registered as both the executor and the tab completer for the command; it keeps no per-player
 * state, so every call reads the current repository, lookup index and configuration through the
 * plugin.
 */
public final class LederProtectionsCommand implements CommandExecutor, TabCompleter {

    /**
     * Holding this node passes every permission helper below and makes canOpenGui,
     * canManageMembers and canOwnerOnlyManage return true for any protection, whoever owns it.
     */
    private static final String ADMIN_PERMISSION = "lederprotections.admin";
    private static final String ADMIN_PROTECTIONS_PERMISSION = "lederprotections.admin.protections";
    /**
     * Base node for player features; shop, border and sethome need it plus their own node, while
     * admin alone also satisfies all three.
     */
    private static final String USE_PERMISSION = "lederprotections.use";
    private static final String SHOP_PERMISSION = "lederprotections.shop";
    private static final String BORDER_PERMISSION = "lederprotections.border";
    private static final String SETHOME_PERMISSION = "lederprotections.sethome";
    private static final String INFO_PERMISSION = "lederprotections.info";
    /**
     * Debug entries get names starting with this prefix; clearFakePlayers removes every member,
     * co-owner or blocked entry whose stored name starts with it, whatever its UUID.
     */
    private static final String FAKE_PREFIX = "LPFake";

    private final LederProtections plugin;
    private final ProtectionStoneService protectionStoneService;
    private final ProtectionDiagnosticService diagnosticService;
    private final ProtectionRuntimeStatusService runtimeStatusService;

    /**
     * The diagnostic and runtime status services are built here from the plugin rather than
     * fetched from it, so this command owns its own instances of them.
     */
    public LederProtectionsCommand(
            LederProtections plugin,
            ProtectionStoneService protectionStoneService
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.protectionStoneService = Objects.requireNonNull(protectionStoneService, "protectionStoneService");
        this.diagnosticService = new ProtectionDiagnosticService(plugin);
        this.runtimeStatusService = new ProtectionRuntimeStatusService(plugin);
    }

    /**
     * Always returns true, so Bukkit never falls back to printing the usage text from the plugin
     * description; every failure is reported through the language service instead.
     */
    @Override
    public boolean onCommand(
            CommandSender sender,
            Command command,
            String label,
            String[] args
    ) {
        // With no arguments a player who may use the plugin goes straight to the protection list
        // GUI; anyone else, including the console, gets the help page or a no-permission message.
        if (args.length == 0) {
            if (sender instanceof Player player && hasUsePermission(sender)) {
                plugin.getProtectionListGui().open(player);
                return true;
            }

            if (hasBaseCommandPermission(sender)) {
                sendHelp(sender, label);
            } else {
                plugin.getLanguageService().send(sender, "messages.command.no-permission");
            }

            return true;
        }

        // Lower-casing here lets "Give" and "GIVE" reach the same case below; arguments after the
        // first keep their original case.
        String subCommand = args[0].toLowerCase();

        // Permission is checked once before dispatch, so an unknown subcommand still needs the
        // base permission before it falls through to the help page.
        if (!canExecuteSubCommand(sender, subCommand)) {
            plugin.getLanguageService().send(sender, "messages.command.no-permission");
            return true;
        }

        // Several cases list aliases that share one handler; the tab completer and
        // canExecuteSubCommand keep their own alias lists, so a new alias has to be added in all
        // three places.
        switch (subCommand) {
            case "give" -> handleGive(sender, label, args);
            case "rename", "name" -> handleRename(sender, label, args);
            case "transfer" -> handleTransfer(sender, label, args);
            case "sethome", "settp" -> handleSetHome(sender);
            case "coowner", "coowners" -> handleCoOwner(sender, label, args);
            case "member", "members" -> handleMember(sender, label, args);
            case "block", "blocked", "bloqueados" -> handleBlock(sender, label, args);
            case "info", "status", "version" -> handleInfo(sender);
            case "admin" -> handleAdmin(sender, args);
            case "check" -> handleCheck(sender);
            case "hooks" -> handleHooks(sender);
            case "sync" -> handleSync(sender);
            case "repair" -> handleRepair(sender, label, args);
            case "shop", "tienda" -> handleShop(sender);
            case "border", "borde" -> handleBorder(sender);
            case "debug" -> handleDebug(sender, label, args);
            case "reload" -> handleReload(sender);
            case "protections", "protecciones", "list" -> handleProtectionList(sender);
            default -> sendHelp(sender, label);
        }

        return true;
    }

    /**
     * Repeats the use-permission check already done in canExecuteSubCommand, then opens the same
     * GUI as a bare command for players only.
     */
    private void handleProtectionList(CommandSender sender) {
        if (!hasUsePermission(sender)) {
            plugin.getLanguageService().send(sender, "messages.command.no-permission");
            return;
        }

        if (sender instanceof Player player) {
            plugin.getProtectionListGui().open(player);
            return;
        }

        plugin.getLanguageService().send(sender, "messages.command.player-only");
    }

    private void handleAdmin(CommandSender sender, String[] args) {
        if (!hasAdminProtectionBrowserPermission(sender)) {
            plugin.getLanguageService().send(sender, "messages.command.no-permission");
            return;
        }

        if (sender instanceof Player player) {
            // Filter arguments start at index 1, after the "admin" word, so "/cmd admin world:x"
            // hands "world:x" to the GUI's parser.
            ProtectionAdminListGui.AdminListView view = plugin.getProtectionAdminListGui().createViewFromArguments(args, 1);
            plugin.getProtectionAdminListGui().open(player, view);
            return;
        }

        plugin.getLanguageService().send(sender, "messages.command.player-only");
    }

    /**
     * Order matters: the permission check comes before the config switch, so a sender without
     * rights always sees no-permission even when the shop is disabled.
     */
    private void handleShop(CommandSender sender) {
        if (sender instanceof Player player) {
            if (!hasShopPermission(player)) {
                plugin.getLanguageService().send(player, "messages.command.no-permission");
                return;
            }

            if (!plugin.getConfigValidationService().getBoolean("shop.command-enabled", true)) {
                plugin.getLanguageService().send(player, "messages.shop.disabled");
                return;
            }

            plugin.getProtectionShopGui().open(player);
            return;
        }

        plugin.getLanguageService().send(sender, "messages.command.player-only");
    }

    private void handleBorder(CommandSender sender) {
        if (sender instanceof Player player) {
            if (!hasBorderPermission(player)) {
                plugin.getLanguageService().send(player, "messages.command.no-permission");
                return;
            }

            // The border is tied to the protection the player is standing in, found through the
            // chunk lookup index, not to an id argument.
            Optional<ProtectionRecord> optionalRecord = findCurrentProtection(player);

            if (optionalRecord.isEmpty()) {
                plugin.getLanguageService().send(player, "messages.border.not-inside");
                return;
            }

            plugin.getProtectionBorderService().toggleBorder(player, optionalRecord.get());
            return;
        }

        plugin.getLanguageService().send(sender, "messages.command.player-only");
    }

    /**
     * Expects give, player, type, amount; the target must be online because Bukkit.getPlayerExact
     * only sees online players.
     */
    private void handleGive(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            plugin.getLanguageService().send(sender, "messages.command.no-permission");
            return;
        }

        if (args.length < 4) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.give-usage",
                    Map.of("label", label)
            );
            return;
        }

        Player target = Bukkit.getPlayerExact(args[1]);

        if (target == null) {
            plugin.getLanguageService().send(sender, "messages.command.player-not-online");
            return;
        }

        // Type ids are matched lower-cased, so the registry is expected to hold lower-case ids; an
        // unknown id prints the error and then the full list from getAvailableTypesText.
        String typeId = args[2].toLowerCase();
        Optional<ProtectionType> optionalType = plugin.getProtectionTypeRegistry().getById(typeId);

        if (optionalType.isEmpty()) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.invalid-type",
                    Map.of("type", typeId)
            );
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.available-types",
                    Map.of("types", getAvailableTypesText())
            );
            return;
        }

        int amount;

        // "abc" fails parsing and "0" or "-3" fail the sign check, both with the same
        // invalid-amount message; a large value like 500 passes and is clamped below.
        try {
            amount = Integer.parseInt(args[3]);
        } catch (NumberFormatException exception) {
            plugin.getLanguageService().send(sender, "messages.command.invalid-amount");
            return;
        }

        if (amount <= 0) {
            plugin.getLanguageService().send(sender, "messages.command.invalid-amount");
            return;
        }

        // The stone service gives at most one stack; messages and the audit state what it gives.
        amount = Math.min(amount, ProtectionStoneService.MAX_GIVE_AMOUNT);

        // A false result is reported as an invalid type, since the type was already checked above
        // and the service signals failure only through this flag.
        boolean given = protectionStoneService.giveStone(target, typeId, amount);

        if (!given) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.invalid-type",
                    Map.of("type", typeId)
            );
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.give-sender",
                Map.of(
                        "amount", String.valueOf(amount),
                        "type", typeId,
                        "player", target.getName()
                )
        );

        plugin.getLanguageService().send(
                target,
                "messages.command.give-target",
                Map.of(
                        "amount", String.valueOf(amount),
                        "type", typeId
                )
        );

        // The audit records the clamped amount and the target's UUID, so the log matches what the
        // player actually received.
        plugin.getProtectionAuditService().adminCommand(
                sender,
                "give",
                Map.of(
                        "target", target.getName(),
                        "target-uuid", target.getUniqueId().toString(),
                        "type", typeId,
                        "amount", String.valueOf(amount)
                )
        );
    }

    /**
     * Accepts "rename <name...>" for the protection the player stands in, or "rename <id>
     * <name...>" for a stored id; the first argument decides which form applies.
     */
    private void handleRename(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "messages.command.player-only");
            return;
        }

        if (args.length < 2) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.rename-usage",
                    Map.of("label", label)
            );
            return;
        }

        ProtectionRecord record;
        int nameStartIndex;

        // An exact id match takes priority, so a name whose first word equals an existing
        // protection id is read as that id, not as part of the name.
        Optional<ProtectionRecord> optionalById = plugin.getProtectionRepository().findById(args[1]);

        if (optionalById.isPresent()) {
            if (args.length < 3) {
                plugin.getLanguageService().send(
                        sender,
                        "messages.command.rename-usage",
                        Map.of("label", label)
                );
                return;
            }

            record = optionalById.get();
            nameStartIndex = 2;
        } else {
            // Text shaped like one of this plugin's region ids but with no stored record is
            // reported as not found rather than silently used as a name. Example: "/cmd rename
            // Home Base" with neither check matching renames the current protection to "Home
            // Base".
            if (looksLikeProtectionId(args[1])) {
                sendProtectionNotFound(sender, args[1]);
                return;
            }

            Optional<ProtectionRecord> currentRecord = findCurrentProtection(player);

            if (currentRecord.isEmpty()) {
                sendProtectionRequired(sender);
                return;
            }

            record = currentRecord.get();
            nameStartIndex = 1;
        }

        // Renaming is owner-only; co-owners are refused here even when they may edit flags or
        // members.
        if (!canOwnerOnlyManage(player, record)) {
            plugin.getLanguageService().send(sender, "messages.command.rename-no-access");
            return;
        }

        // buildName rejoins the split words with single spaces, so runs of spaces in the typed
        // name collapse to one.
        String newName = buildName(args, nameStartIndex);

        if (newName.isBlank()) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.rename-usage",
                    Map.of("label", label)
            );
            return;
        }

        ProtectionRecord updatedRecord = record.withDisplayName(newName);

        // Saving returns false after already messaging and auditing the failure, so the handler
        // just stops without a success message.
        if (!persistUpdatedProtection(sender, record, updatedRecord)) {
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.rename-success",
                Map.of(
                        "id", record.id(),
                        "name", newName
                )
        );

        // The audit uses the updated record but takes the old name from the original record, since
        // the new record no longer carries it.
        plugin.getProtectionAuditService().protectionManagement(
                player,
                updatedRecord,
                "rename",
                Map.of(
                        "old-name", record.displayName(),
                        "new-name", newName
                )
        );
    }

    /**
     * With three or more arguments the form is "transfer <id> <player>"; with two it is "transfer
     * <player>" for the protection the player stands in.
     */
    private void handleTransfer(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "messages.command.player-only");
            return;
        }

        if (args.length < 2) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.transfer-usage",
                    Map.of("label", label)
            );
            return;
        }

        ProtectionRecord record;
        String newOwnerName;

        if (args.length >= 3) {
            Optional<ProtectionRecord> optionalById = findProtectionByExplicitId(sender, args[1]);

            if (optionalById.isEmpty()) {
                return;
            }

            record = optionalById.get();
            newOwnerName = args[2];
        } else {
            // In the two-argument form an argument that is, or looks like, a protection id is
            // refused with usage text so an id is never taken as a player name.
            if (plugin.getProtectionRepository().findById(args[1]).isPresent() || looksLikeProtectionId(args[1])) {
                plugin.getLanguageService().send(
                        sender,
                        "messages.command.transfer-usage",
                        Map.of("label", label)
                );
                return;
            }

            Optional<ProtectionRecord> currentRecord = findCurrentProtection(player);

            if (currentRecord.isEmpty()) {
                sendProtectionRequired(sender);
                return;
            }

            record = currentRecord.get();
            newOwnerName = args[1];
        }

        if (!canOwnerOnlyManage(player, record)) {
            plugin.getLanguageService().send(sender, "messages.command.transfer-no-access");
            return;
        }

        // The new owner must be online or have joined the server before; names never seen are
        // rejected instead of resolved remotely.
        Optional<OfflinePlayer> optionalNewOwner = findKnownPlayer(newOwnerName);

        if (optionalNewOwner.isEmpty()) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.transfer-player-unknown",
                    Map.of("player", newOwnerName)
            );
            return;
        }

        OfflinePlayer newOwner = optionalNewOwner.get();

        if (newOwner.getUniqueId().equals(record.ownerUniqueId())) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.transfer-same-owner",
                    Map.of("player", newOwner.getName())
            );
            return;
        }

        // The region lives in the protection's world, so the transfer cannot proceed while that
        // world is not loaded.
        World world = Bukkit.getWorld(record.worldName());

        if (world == null) {
            plugin.getLanguageService().send(sender, "messages.protection.gui-world-missing");
            return;
        }

        // WorldGuard is changed before the record is saved; if it fails, nothing has been stored
        // and the record stays as it was.
        boolean transferred = plugin.getWorldGuardRegionService().transferRegionOwner(
                world,
                record.worldGuardRegion(),
                newOwner.getUniqueId()
        );

        if (!transferred) {
            plugin.getLanguageService().send(sender, "messages.command.transfer-worldguard-failed");
            return;
        }

        ProtectionRecord updatedRecord = record.withOwner(newOwner.getUniqueId(), newOwner.getName());

        // On a failed save the region is resynced from the old record, putting its owner and
        // member set back to match what is still stored.
        if (!persistUpdatedProtection(sender, record, updatedRecord)) {
            syncWorldGuardMembers(world, record);
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.transfer-success",
                Map.of(
                        "id", record.id(),
                        "player", newOwner.getName()
                )
        );

        // The new owner is told only while online; getPlayer is checked as well because an
        // OfflinePlayer may report online without a Player object.
        if (newOwner.isOnline() && newOwner.getPlayer() != null) {
            plugin.getLanguageService().send(
                    newOwner.getPlayer(),
                    "messages.command.transfer-target",
                    Map.of(
                            "id", record.id(),
                            "player", player.getName()
                    )
            );
        }

        plugin.getProtectionAuditService().protectionManagement(
                player,
                updatedRecord,
                "transfer",
                Map.of(
                        "old-owner", formatAuditPlayer(record.ownerName(), record.ownerUniqueId()),
                        "new-owner", formatAuditPlayer(newOwner.getName(), newOwner.getUniqueId())
                )
        );
    }

    /**
     * Checks run in this order: config switch, permission, standing in a protection, inside its
     * bounds, access, location safety, then save.
     */
    private void handleSetHome(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "messages.command.player-only");
            return;
        }

        if (!plugin.getConfigValidationService().getBoolean("teleport.sethome.enabled", true)) {
            plugin.getLanguageService().send(player, "messages.command.sethome-disabled");
            return;
        }

        if (!hasSetHomePermission(player)) {
            plugin.getLanguageService().send(player, "messages.command.no-permission");
            return;
        }

        Optional<ProtectionRecord> optionalRecord = findCurrentProtection(player);

        if (optionalRecord.isEmpty()) {
            sendProtectionRequired(player);
            return;
        }

        ProtectionRecord record = optionalRecord.get();
        Location location = player.getLocation();

        // The lookup is chunk based, so the exact bounds are checked again against the player's
        // own location before it can become the home.
        if (!record.bounds().contains(location)) {
            plugin.getLanguageService().send(player, "messages.command.sethome-outside");
            return;
        }

        // Owners and admins always pass; a co-owner passes only while
        // teleport.sethome.allow-coowners is true, which is its default.
        if (!canSetTeleportHome(player, record)) {
            plugin.getLanguageService().send(player, "messages.command.sethome-no-access");
            return;
        }

        if (!plugin.getProtectionTeleportService().isSafeTeleportHome(record, location)) {
            plugin.getLanguageService().send(player, "messages.command.sethome-unsafe");
            return;
        }

        // The stored home comes from the player's current location, and the reply reports its
        // block coordinates rather than the fractional ones.
        ProtectionRecord updatedRecord = record.withTeleportHome(ProtectionTeleportHome.fromLocation(location));

        if (!persistUpdatedProtection(player, record, updatedRecord)) {
            return;
        }

        plugin.getLanguageService().send(
                player,
                "messages.command.sethome-success",
                Map.of(
                        "name", record.displayName(),
                        "x", String.valueOf(location.getBlockX()),
                        "y", String.valueOf(location.getBlockY()),
                        "z", String.valueOf(location.getBlockZ())
                )
        );

        plugin.getProtectionAuditService().protectionManagement(
                player,
                updatedRecord,
                "sethome",
                Map.of(
                        "x", String.valueOf(location.getBlockX()),
                        "y", String.valueOf(location.getBlockY()),
                        "z", String.valueOf(location.getBlockZ())
                )
        );
    }

    /**
     * Only routes by the second argument; sender type and arguments are checked inside each
     * sub-handler.
     */
    private void handleCoOwner(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.coowner-usage",
                    Map.of("label", label)
            );
            return;
        }

        // remove, del and delete are aliases; an unknown action prints the co-owner usage text.
        switch (args[1].toLowerCase()) {
            case "add" -> handleCoOwnerAdd(sender, args);
            case "remove", "del", "delete" -> handleCoOwnerRemove(sender, args);
            case "list" -> handleCoOwnerList(sender, args);
            case "flags" -> handleCoOwnerFlags(sender, label, args);
            case "members" -> handleCoOwnerMembers(sender, label, args);
            default -> plugin.getLanguageService().send(
                    sender,
                    "messages.command.coowner-usage",
                    Map.of("label", label)
            );
        }
    }

    private void handleCoOwnerAdd(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "messages.command.player-only");
            return;
        }

        if (args.length < 3) {
            plugin.getLanguageService().send(sender, "messages.command.coowner-add-usage");
            return;
        }

        // Argument index 2 is the first word after "coowner add"; resolveTargetedProtection
        // decides whether it is an id or the player name and has already messaged the sender when
        // it returns null.
        TargetedProtection targeted = resolveTargetedProtection(player, args, 2);

        if (targeted == null) {
            return;
        }

        ProtectionRecord record = targeted.record();

        // Adding co-owners is owner-only, unlike member changes, which co-owners may make when the
        // protection's settings allow it.
        if (!canOwnerOnlyManage(player, record)) {
            plugin.getLanguageService().send(sender, "messages.command.coowner-no-access");
            return;
        }

        Optional<OfflinePlayer> optionalCoOwner = findKnownPlayer(targeted.targetName());

        if (optionalCoOwner.isEmpty()) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.coowner-player-unknown",
                    Map.of("player", targeted.targetName())
            );
            return;
        }

        OfflinePlayer coOwner = optionalCoOwner.get();

        // The owner cannot also be a co-owner; this is checked before the duplicate check so the
        // owner gets the clearer message.
        if (coOwner.getUniqueId().equals(record.ownerUniqueId())) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.coowner-is-owner",
                    Map.of("player", coOwner.getName())
            );
            return;
        }

        if (record.isCoOwner(coOwner.getUniqueId())) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.coowner-already-added",
                    Map.of("player", coOwner.getName())
            );
            return;
        }

        World world = Bukkit.getWorld(record.worldName());

        if (world == null) {
            plugin.getLanguageService().send(sender, "messages.protection.gui-world-missing");
            return;
        }

        // Co-owners are placed in the WorldGuard region's member list, the same list plain members
        // use, and the owner is kept separately as region owner.
        boolean addedWorldGuard = plugin.getWorldGuardRegionService().addRegionMember(
                world,
                record.worldGuardRegion(),
                coOwner.getUniqueId()
        );

        if (!addedWorldGuard) {
            plugin.getLanguageService().send(sender, "messages.command.coowner-worldguard-failed");
            return;
        }

        ProtectionRecord updatedRecord = record.withCoOwner(coOwner.getUniqueId(), coOwner.getName());

        // If the save fails the region is rebuilt from the unchanged record, dropping the member
        // that was just added to WorldGuard.
        if (!persistUpdatedProtection(sender, record, updatedRecord)) {
            syncWorldGuardMembers(world, record);
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.coowner-add-success",
                Map.of(
                        "player", coOwner.getName(),
                        "id", record.id()
                )
        );

        if (coOwner.isOnline() && coOwner.getPlayer() != null) {
            plugin.getLanguageService().send(
                    coOwner.getPlayer(),
                    "messages.command.coowner-add-target",
                    Map.of(
                            "id", record.id(),
                            "player", player.getName()
                    )
            );
        }

        // The audit target is written as name(uuid) by formatAuditPlayer.
        plugin.getProtectionAuditService().protectionManagement(
                player,
                updatedRecord,
                "coowner-add",
                Map.of("target", formatAuditPlayer(coOwner.getName(), coOwner.getUniqueId()))
        );
    }

    /**
     * Mirrors co-owner add: resolve the protection and the player, check ownership and co-owner
     * status, remove from WorldGuard, then save.
     */
    private void handleCoOwnerRemove(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "messages.command.player-only");
            return;
        }

        if (args.length < 3) {
            plugin.getLanguageService().send(sender, "messages.command.coowner-remove-usage");
            return;
        }

        TargetedProtection targeted = resolveTargetedProtection(player, args, 2);

        if (targeted == null) {
            return;
        }

        ProtectionRecord record = targeted.record();

        if (!canOwnerOnlyManage(player, record)) {
            plugin.getLanguageService().send(sender, "messages.command.coowner-no-access");
            return;
        }

        Optional<OfflinePlayer> optionalCoOwner = findKnownPlayer(targeted.targetName());

        if (optionalCoOwner.isEmpty()) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.coowner-player-unknown",
                    Map.of("player", targeted.targetName())
            );
            return;
        }

        OfflinePlayer coOwner = optionalCoOwner.get();

        // Only existing co-owners can be removed; a player who is only a member gets the
        // not-a-co-owner message and nothing changes.
        if (!record.isCoOwner(coOwner.getUniqueId())) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.coowner-not-coowner",
                    Map.of("player", coOwner.getName())
            );
            return;
        }

        World world = Bukkit.getWorld(record.worldName());

        if (world == null) {
            plugin.getLanguageService().send(sender, "messages.protection.gui-world-missing");
            return;
        }

        // The player leaves the region's member list before the record is saved, so a WorldGuard
        // failure stops the handler with nothing stored.
        boolean removedWorldGuard = plugin.getWorldGuardRegionService().removeRegionMember(
                world,
                record.worldGuardRegion(),
                coOwner.getUniqueId()
        );

        if (!removedWorldGuard) {
            plugin.getLanguageService().send(sender, "messages.command.coowner-worldguard-failed");
            return;
        }

        ProtectionRecord updatedRecord = record.withoutCoOwner(coOwner.getUniqueId());

        // On save failure the region is resynced from the unchanged record, which still lists this
        // player, so they return to the member list.
        if (!persistUpdatedProtection(sender, record, updatedRecord)) {
            syncWorldGuardMembers(world, record);
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.coowner-remove-success",
                Map.of(
                        "player", coOwner.getName(),
                        "id", record.id()
                )
        );

        plugin.getProtectionAuditService().protectionManagement(
                player,
                updatedRecord,
                "coowner-remove",
                Map.of("target", formatAuditPlayer(coOwner.getName(), coOwner.getUniqueId()))
        );
    }

    /**
     * Listing takes an optional id at index 2; without one it uses the protection the player
     * stands in.
     */
    private void handleCoOwnerList(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "messages.command.player-only");
            return;
        }

        Optional<ProtectionRecord> optionalRecord = resolveProtectionByOptionalIdOrCurrent(player, args, 2);

        if (optionalRecord.isEmpty()) {
            return;
        }

        ProtectionRecord record = optionalRecord.get();

        // Viewing is allowed to owners, co-owners and admins, a wider rule than the owner-only
        // rule for changes.
        if (!canOpenGui(player, record)) {
            plugin.getLanguageService().send(sender, "messages.command.coowner-no-access");
            return;
        }

        if (record.coOwners().isEmpty()) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.coowner-list-empty",
                    Map.of("id", record.id())
            );
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.coowner-list-header",
                Map.of("id", record.id())
        );

        // Names come straight from the stored record map and are sent raw, not through a language
        // key, so each line shows the name last stored for that player.
        for (String coOwnerName : record.coOwners().values()) {
            sender.sendMessage("§8- §a" + coOwnerName);
        }
    }

    private void handleCoOwnerFlags(CommandSender sender, String label, String[] args) {
        handleCoOwnerSettingToggle(sender, label, args, true);
    }

    private void handleCoOwnerMembers(CommandSender sender, String label, String[] args) {
        handleCoOwnerSettingToggle(sender, label, args, false);
    }

    /**
     * Shared body for "coowner flags" and "coowner members"; editFlags picks which co-owner
     * setting is toggled and which messages and audit action are used.
     */
    private void handleCoOwnerSettingToggle(
            CommandSender sender,
            String label,
            String[] args,
            boolean editFlags
    ) {
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "messages.command.player-only");
            return;
        }

        String settingName = editFlags ? "flags" : "members";

        if (args.length < 3) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.coowner-setting-usage",
                    Map.of(
                            "label", label,
                            "setting", settingName
                    )
            );
            return;
        }

        ProtectionRecord record;
        String valueText;

        // With four or more arguments, args[2] is a protection id and args[3] the value; otherwise
        // args[2] is the value for the current protection. Example: "coowner flags on" targets
        // where the player stands, "coowner flags abc off" targets id abc.
        if (args.length >= 4) {
            Optional<ProtectionRecord> optionalById = findProtectionByExplicitId(sender, args[2]);

            if (optionalById.isEmpty()) {
                return;
            }

            record = optionalById.get();
            valueText = args[3];
        } else {
            Optional<ProtectionRecord> currentRecord = findCurrentProtection(player);

            if (currentRecord.isEmpty()) {
                sendProtectionRequired(sender);
                return;
            }

            record = currentRecord.get();
            valueText = args[2];
        }

        // Changing what co-owners may do is owner-only, so a co-owner cannot widen their own
        // rights.
        if (!canOwnerOnlyManage(player, record)) {
            plugin.getLanguageService().send(sender, "messages.command.coowner-no-access");
            return;
        }

        // An unrecognised value such as "maybe" stops here before anything is saved.
        Optional<Boolean> optionalValue = parseToggle(valueText);

        if (optionalValue.isEmpty()) {
            plugin.getLanguageService().send(sender, "messages.command.invalid-toggle");
            return;
        }

        boolean value = optionalValue.get();

        ProtectionRecord updatedRecord = editFlags
                ? record.withCoOwnerCanEditFlags(value)
                : record.withCoOwnerCanManageMembers(value);

        if (!persistUpdatedProtection(sender, record, updatedRecord)) {
            return;
        }

        // The enabled or disabled word is fetched as raw text so it can be placed into the second
        // message's state placeholder.
        String translatedState = plugin.getLanguageService().getRaw(
                value
                        ? "messages.command.state-enabled"
                        : "messages.command.state-disabled"
        );

        plugin.getLanguageService().send(
                sender,
                "messages.command.coowner-setting-updated",
                Map.of(
                        "name", record.displayName(),
                        "id", record.id()
                )
        );

        plugin.getLanguageService().send(
                sender,
                editFlags
                        ? "messages.command.coowner-setting-flags"
                        : "messages.command.coowner-setting-members",
                Map.of("state", translatedState)
        );

        plugin.getProtectionAuditService().protectionManagement(
                player,
                updatedRecord,
                editFlags ? "coowner-flags-toggle" : "coowner-members-toggle",
                Map.of(
                        "setting", settingName,
                        "value", String.valueOf(value)
                )
        );
    }

    /**
     * Same routing shape as the co-owner command, with add, remove and list only.
     */
    private void handleMember(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.member-usage",
                    Map.of("label", label)
            );
            return;
        }

        switch (args[1].toLowerCase()) {
            case "add" -> handleMemberAdd(sender, args);
            case "remove", "del", "delete" -> handleMemberRemove(sender, args);
            case "list" -> handleMemberList(sender, args);
            default -> plugin.getLanguageService().send(
                    sender,
                    "messages.command.member-usage",
                    Map.of("label", label)
            );
        }
    }

    /**
     * Follows co-owner add but checks canManageMembers, so co-owners may add members when the
     * protection's co-owner settings allow it.
     */
    private void handleMemberAdd(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "messages.command.player-only");
            return;
        }

        if (args.length < 3) {
            plugin.getLanguageService().send(sender, "messages.command.member-add-usage");
            return;
        }

        TargetedProtection targeted = resolveTargetedProtection(player, args, 2);

        if (targeted == null) {
            return;
        }

        ProtectionRecord record = targeted.record();

        if (!canManageMembers(player, record)) {
            plugin.getLanguageService().send(sender, "messages.command.member-no-access");
            return;
        }

        Optional<OfflinePlayer> optionalMember = findKnownPlayer(targeted.targetName());

        if (optionalMember.isEmpty()) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.member-player-unknown",
                    Map.of("player", targeted.targetName())
            );
            return;
        }

        OfflinePlayer member = optionalMember.get();

        // The checks run owner, co-owner, blocked, then existing member, so each conflict gets its
        // own message before WorldGuard is touched; the co-owner case reuses the co-owner
        // duplicate message.
        if (member.getUniqueId().equals(record.ownerUniqueId())) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.member-is-owner",
                    Map.of("player", member.getName())
            );
            return;
        }

        if (record.isCoOwner(member.getUniqueId())) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.coowner-already-added",
                    Map.of("player", member.getName())
            );
            return;
        }

        // withMember leaves a blocked player's record unchanged, so the region must not gain them.
        if (record.isBlocked(member.getUniqueId())) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.block-already-added",
                    Map.of("player", member.getName())
            );
            return;
        }

        if (record.isMember(member.getUniqueId())) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.member-already-added",
                    Map.of("player", member.getName())
            );
            return;
        }

        World world = Bukkit.getWorld(record.worldName());

        if (world == null) {
            plugin.getLanguageService().send(sender, "messages.protection.gui-world-missing");
            return;
        }

        // The region gains the member before the record is saved; a WorldGuard failure leaves both
        // unchanged.
        boolean addedWorldGuard = plugin.getWorldGuardRegionService().addRegionMember(
                world,
                record.worldGuardRegion(),
                member.getUniqueId()
        );

        if (!addedWorldGuard) {
            plugin.getLanguageService().send(sender, "messages.command.member-worldguard-failed");
            return;
        }

        ProtectionRecord updatedRecord = record.withMember(member.getUniqueId(), member.getName());

        // On save failure the region is rebuilt from the old record, removing the member just
        // added to WorldGuard.
        if (!persistUpdatedProtection(sender, record, updatedRecord)) {
            syncWorldGuardMembers(world, record);
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.member-add-success",
                Map.of(
                        "player", member.getName(),
                        "id", record.id()
                )
        );

        if (member.isOnline() && member.getPlayer() != null) {
            plugin.getLanguageService().send(
                    member.getPlayer(),
                    "messages.command.member-add-target",
                    Map.of(
                            "id", record.id(),
                            "player", player.getName()
                    )
            );
        }

        plugin.getProtectionAuditService().protectionManagement(
                player,
                updatedRecord,
                "member-add",
                Map.of("target", formatAuditPlayer(member.getName(), member.getUniqueId()))
        );
    }

    /**
     * Removal follows the same order as adding: resolve, check permission, confirm membership,
     * update WorldGuard, then save.
     */
    private void handleMemberRemove(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "messages.command.player-only");
            return;
        }

        if (args.length < 3) {
            plugin.getLanguageService().send(sender, "messages.command.member-remove-usage");
            return;
        }

        TargetedProtection targeted = resolveTargetedProtection(player, args, 2);

        if (targeted == null) {
            return;
        }

        ProtectionRecord record = targeted.record();

        if (!canManageMembers(player, record)) {
            plugin.getLanguageService().send(sender, "messages.command.member-no-access");
            return;
        }

        Optional<OfflinePlayer> optionalMember = findKnownPlayer(targeted.targetName());

        if (optionalMember.isEmpty()) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.member-player-unknown",
                    Map.of("player", targeted.targetName())
            );
            return;
        }

        OfflinePlayer member = optionalMember.get();

        // A co-owner is not a member in this sense, so naming one here gets the not-a-member
        // message rather than removing them.
        if (!record.isMember(member.getUniqueId())) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.member-not-member",
                    Map.of("player", member.getName())
            );
            return;
        }

        World world = Bukkit.getWorld(record.worldName());

        if (world == null) {
            plugin.getLanguageService().send(sender, "messages.protection.gui-world-missing");
            return;
        }

        boolean removedWorldGuard = plugin.getWorldGuardRegionService().removeRegionMember(
                world,
                record.worldGuardRegion(),
                member.getUniqueId()
        );

        if (!removedWorldGuard) {
            plugin.getLanguageService().send(sender, "messages.command.member-worldguard-failed");
            return;
        }

        ProtectionRecord updatedRecord = record.withoutMember(member.getUniqueId());

        if (!persistUpdatedProtection(sender, record, updatedRecord)) {
            syncWorldGuardMembers(world, record);
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.member-remove-success",
                Map.of(
                        "player", member.getName(),
                        "id", record.id()
                )
        );

        plugin.getProtectionAuditService().protectionManagement(
                player,
                updatedRecord,
                "member-remove",
                Map.of("target", formatAuditPlayer(member.getName(), member.getUniqueId()))
        );
    }

    /**
     * Same rules as the co-owner list: optional id at index 2, and readable by owners, co-owners
     * and admins.
     */
    private void handleMemberList(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "messages.command.player-only");
            return;
        }

        Optional<ProtectionRecord> optionalRecord = resolveProtectionByOptionalIdOrCurrent(player, args, 2);

        if (optionalRecord.isEmpty()) {
            return;
        }

        ProtectionRecord record = optionalRecord.get();

        if (!canOpenGui(player, record)) {
            plugin.getLanguageService().send(sender, "messages.command.member-no-access");
            return;
        }

        if (record.members().isEmpty()) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.member-list-empty",
                    Map.of("id", record.id())
            );
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.member-list-header",
                Map.of("id", record.id())
        );

        for (String memberName : record.members().values()) {
            sender.sendMessage("§8- §a" + memberName);
        }
    }

    /**
     * Routes block add, remove and list; the command itself is also reachable as "blocked" and
     * "bloqueados".
     */
    private void handleBlock(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.block-usage",
                    Map.of("label", label)
            );
            return;
        }

        switch (args[1].toLowerCase()) {
            case "add" -> handleBlockAdd(sender, args);
            case "remove", "del", "delete" -> handleBlockRemove(sender, args);
            case "list" -> handleBlockList(sender, args);
            default -> plugin.getLanguageService().send(
                    sender,
                    "messages.command.block-usage",
                    Map.of("label", label)
            );
        }
    }

    /**
     * Blocking is owner-only and is stored on the record; blocked players are not part of the set
     * synced to WorldGuard.
     */
    private void handleBlockAdd(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "messages.command.player-only");
            return;
        }

        if (args.length < 3) {
            plugin.getLanguageService().send(sender, "messages.command.block-add-usage");
            return;
        }

        TargetedProtection targeted = resolveTargetedProtection(player, args, 2);

        if (targeted == null) {
            return;
        }

        ProtectionRecord record = targeted.record();

        if (!canOwnerOnlyManage(player, record)) {
            plugin.getLanguageService().send(sender, "messages.command.block-no-access");
            return;
        }

        Optional<OfflinePlayer> optionalBlocked = findKnownPlayer(targeted.targetName());

        if (optionalBlocked.isEmpty()) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.block-player-unknown",
                    Map.of("player", targeted.targetName())
            );
            return;
        }

        OfflinePlayer blocked = optionalBlocked.get();

        if (blocked.getUniqueId().equals(record.ownerUniqueId())) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.block-is-owner",
                    Map.of("player", blocked.getName())
            );
            return;
        }

        // The admin guard only applies while the target is online, because the permission is read
        // from their live Player; an admin blocking another admin is allowed.
        if (
                blocked.isOnline()
                        && blocked.getPlayer() != null
                        && blocked.getPlayer().hasPermission(ADMIN_PERMISSION)
                        && !player.hasPermission(ADMIN_PERMISSION)
        ) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.block-is-admin",
                    Map.of("player", blocked.getName())
            );
            return;
        }

        if (record.isBlocked(blocked.getUniqueId())) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.block-already-added",
                    Map.of("player", blocked.getName())
            );
            return;
        }

        World world = Bukkit.getWorld(record.worldName());

        if (world == null) {
            plugin.getLanguageService().send(sender, "messages.protection.gui-world-missing");
            return;
        }

        // A co-owner or member being blocked is first taken out of the WorldGuard region, and a
        // failure there stops the handler before the record changes.
        if (record.isCoOwner(blocked.getUniqueId()) || record.isMember(blocked.getUniqueId())) {
            boolean removedWorldGuard = plugin.getWorldGuardRegionService().removeRegionMember(
                    world,
                    record.worldGuardRegion(),
                    blocked.getUniqueId()
            );

            if (!removedWorldGuard) {
                plugin.getLanguageService().send(sender, "messages.command.block-worldguard-failed");
                return;
            }
        }

        ProtectionRecord updatedRecord = record.withBlockedPlayer(blocked.getUniqueId(), blocked.getName());

        // On save failure the region is resynced from the old record, so a co-owner or member
        // removed above gets back into WorldGuard.
        if (!persistUpdatedProtection(sender, record, updatedRecord)) {
            syncWorldGuardMembers(world, record);
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.block-add-success",
                Map.of(
                        "player", blocked.getName(),
                        "id", record.id()
                )
        );

        if (blocked.isOnline() && blocked.getPlayer() != null) {
            plugin.getLanguageService().send(
                    blocked.getPlayer(),
                    "messages.command.block-add-target",
                    Map.of(
                            "id", record.id(),
                            "player", player.getName()
                    )
            );
        }

        plugin.getProtectionAuditService().protectionManagement(
                player,
                updatedRecord,
                "block-add",
                Map.of("target", formatAuditPlayer(blocked.getName(), blocked.getUniqueId()))
        );
    }

    /**
     * Unblocking changes only the stored record, since blocked players were never in the region;
     * there is no WorldGuard step to undo.
     */
    private void handleBlockRemove(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "messages.command.player-only");
            return;
        }

        if (args.length < 3) {
            plugin.getLanguageService().send(sender, "messages.command.block-remove-usage");
            return;
        }

        TargetedProtection targeted = resolveTargetedProtection(player, args, 2);

        if (targeted == null) {
            return;
        }

        ProtectionRecord record = targeted.record();

        if (!canOwnerOnlyManage(player, record)) {
            plugin.getLanguageService().send(sender, "messages.command.block-no-access");
            return;
        }

        // The name may belong to a player the server has never seen, such as a debug entry, so
        // stored blocked names are searched as a fallback.
        Optional<TargetPlayer> optionalBlocked = findKnownOrStoredBlockedPlayer(record, targeted.targetName());

        if (optionalBlocked.isEmpty()) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.block-player-unknown",
                    Map.of("player", targeted.targetName())
            );
            return;
        }

        TargetPlayer blocked = optionalBlocked.get();

        if (!record.isBlocked(blocked.uniqueId())) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.block-not-blocked",
                    Map.of("player", blocked.name())
            );
            return;
        }

        ProtectionRecord updatedRecord = record.withoutBlockedPlayer(blocked.uniqueId());

        if (!persistUpdatedProtection(sender, record, updatedRecord)) {
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.block-remove-success",
                Map.of(
                        "player", blocked.name(),
                        "id", record.id()
                )
        );

        plugin.getProtectionAuditService().protectionManagement(
                player,
                updatedRecord,
                "block-remove",
                Map.of("target", formatAuditPlayer(blocked.name(), blocked.uniqueId()))
        );
    }

    /**
     * Unlike the member and co-owner lists, the blocked list is owner-only, so co-owners cannot
     * read it.
     */
    private void handleBlockList(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "messages.command.player-only");
            return;
        }

        Optional<ProtectionRecord> optionalRecord = resolveProtectionByOptionalIdOrCurrent(player, args, 2);

        if (optionalRecord.isEmpty()) {
            return;
        }

        ProtectionRecord record = optionalRecord.get();

        if (!canOwnerOnlyManage(player, record)) {
            plugin.getLanguageService().send(sender, "messages.command.block-no-access");
            return;
        }

        if (record.blockedPlayers().isEmpty()) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.block-list-empty",
                    Map.of("id", record.id())
            );
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.block-list-header",
                Map.of("id", record.id())
        );

        // Stored names are sent raw, one per line, without a language key.
        for (String blockedName : record.blockedPlayers().values()) {
            sender.sendMessage("§8- §c" + blockedName);
        }
    }

    /**
     * Needs the info node or admin; the report contents come entirely from the runtime status
     * service.
     */
    private void handleInfo(CommandSender sender) {
        if (!hasInfoPermission(sender)) {
            plugin.getLanguageService().send(sender, "messages.command.no-permission");
            return;
        }

        runtimeStatusService.sendReport(sender);
    }

    /**
     * Runs a full diagnostic pass and prints a summary with the checked count and number of issues
     * before any details.
     */
    private void handleCheck(CommandSender sender) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            plugin.getLanguageService().send(sender, "messages.command.no-permission");
            return;
        }

        ProtectionDiagnosticService.DiagnosticReport report = diagnosticService.check();

        plugin.getLanguageService().send(
                sender,
                "messages.command.check.summary",
                Map.of(
                        "checked", String.valueOf(report.checkedProtections()),
                        "issues", String.valueOf(report.issues().size())
                )
        );

        if (report.isClean()) {
            plugin.getLanguageService().send(sender, "messages.command.check.no-issues");
            return;
        }

        plugin.getLanguageService().send(sender, "messages.command.check.issues-header");

        // Each issue chooses its own message key by suffix on the check.issue prefix and supplies
        // its own placeholders, so a new issue type needs a matching language entry.
        for (ProtectionDiagnosticService.DiagnosticIssue issue : report.issues()) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.check.issue." + issue.key(),
                    issue.placeholders()
            );
        }
    }

    /**
     * Lines are built directly, not through language keys; each hook is marked differently for
     * available, enabled in config but unavailable, and disabled.
     */
    private void handleHooks(CommandSender sender) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            plugin.getLanguageService().send(sender, "messages.command.no-permission");
            return;
        }

        sender.sendMessage("§8§m--------------------------------");
        sender.sendMessage("§fLeder§9Protections §8- §fHooks opcionales");

        for (ProtectionCompatibilityService.CompatibilityHook hook : plugin.getCompatibilityService().getHooks()) {
            String color = hook.available()
                    ? "§a"
                    : hook.enabledInConfig()
                    ? "§7"
                    : "§c";
            // The version suffix is left out when the hook reports none or a blank one.
            String version = hook.version() == null || hook.version().isBlank()
                    ? ""
                    : " §8(" + hook.version() + ")";

            sender.sendMessage("§8- " + color + hook.displayName() + version + " §8- §f" + hook.statusText());
        }

        sender.sendMessage("§8§m--------------------------------");
    }

    private void handleSync(CommandSender sender) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            plugin.getLanguageService().send(sender, "messages.command.no-permission");
            return;
        }

        // Reloading the repository from storage must come before rebuilding the index, since the
        // rebuild reads whatever records the repository holds.
        plugin.getProtectionRepository().load();
        plugin.getProtectionLookupService().rebuild();

        // The diagnostic runs after the rebuild so its count of issues reflects the freshly loaded
        // state.
        ProtectionDiagnosticService.DiagnosticReport report = diagnosticService.check();

        plugin.getLanguageService().send(
                sender,
                "messages.command.sync.success",
                Map.of(
                        "protections", String.valueOf(plugin.getProtectionRepository().findAll().size()),
                        "chunks", String.valueOf(plugin.getProtectionLookupService().getIndexedChunkCount())
                )
        );

        plugin.getProtectionAuditService().adminCommand(
                sender,
                "sync",
                Map.of(
                        "protections", String.valueOf(plugin.getProtectionRepository().findAll().size()),
                        "chunks", String.valueOf(plugin.getProtectionLookupService().getIndexedChunkCount()),
                        "issues", String.valueOf(report.issues().size()),
                        "clean", String.valueOf(report.isClean())
                )
        );

        if (report.isClean()) {
            plugin.getLanguageService().send(sender, "messages.command.sync.clean");
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.sync.warning",
                Map.of("issues", String.valueOf(report.issues().size()))
        );
    }

    /**
     * Each repair action is admin-only and picked by the second argument; an unknown action is
     * echoed back in the error message.
     */
    private void handleRepair(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            plugin.getLanguageService().send(sender, "messages.command.no-permission");
            return;
        }

        if (args.length < 2) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.repair.usage",
                    Map.of("label", label)
            );
            return;
        }

        switch (args[1].toLowerCase()) {
            case "index" -> handleRepairIndex(sender);
            case "worldguard-members", "wg-members" -> handleRepairWorldGuardMembers(sender);
            case "missing-region", "region" -> handleRepairMissingRegion(sender);
            case "orphan-regions", "orphan-region", "orphans" -> handleRepairOrphanRegions(sender, label, args);
            case "missing-stones", "missing-stone", "stone-blocks", "stones" -> handleRepairMissingStones(sender, label, args);
            default -> plugin.getLanguageService().send(
                    sender,
                    "messages.command.repair.unknown-action",
                    Map.of("action", args[1])
            );
        }
    }

    /**
     * Unlike sync, this rebuilds only the chunk index from records already in memory and does not
     * reload storage.
     */
    private void handleRepairIndex(CommandSender sender) {
        plugin.getProtectionLookupService().rebuild();

        ProtectionDiagnosticService.DiagnosticReport report = diagnosticService.check();

        plugin.getLanguageService().send(
                sender,
                "messages.command.repair.index-success",
                Map.of(
                        "protections", String.valueOf(plugin.getProtectionRepository().findAll().size()),
                        "chunks", String.valueOf(plugin.getProtectionLookupService().getIndexedChunkCount())
                )
        );

        plugin.getProtectionAuditService().adminCommand(
                sender,
                "repair-index",
                Map.of(
                        "protections", String.valueOf(plugin.getProtectionRepository().findAll().size()),
                        "chunks", String.valueOf(plugin.getProtectionLookupService().getIndexedChunkCount()),
                        "issues", String.valueOf(report.issues().size()),
                        "clean", String.valueOf(report.isClean())
                )
        );

        if (report.isClean()) {
            plugin.getLanguageService().send(sender, "messages.command.repair.index-clean");
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.repair.index-warning",
                Map.of("issues", String.valueOf(report.issues().size()))
        );
    }

    /**
     * Resets each existing region's owner and member list from the stored record; records whose
     * world is not loaded or whose region is missing count as skipped, and sync failures as
     * failed.
     */
    private void handleRepairWorldGuardMembers(CommandSender sender) {
        int checked = 0;
        int repaired = 0;
        int skipped = 0;
        int failed = 0;

        for (ProtectionRecord record : plugin.getProtectionRepository().findAll()) {
            checked++;

            World world = Bukkit.getWorld(record.worldName());

            if (world == null) {
                skipped++;
                continue;
            }

            if (!plugin.getWorldGuardRegionService().regionExists(world, record.worldGuardRegion())) {
                skipped++;
                continue;
            }

            // Co-owners and members go into one ordered set, so a UUID listed in both is sent to
            // WorldGuard once; the owner is passed separately.
            Set<UUID> worldGuardMembers = new LinkedHashSet<>();
            worldGuardMembers.addAll(record.coOwners().keySet());
            worldGuardMembers.addAll(record.members().keySet());

            boolean synced = plugin.getWorldGuardRegionService().syncRegionOwnersAndMembers(
                    world,
                    record.worldGuardRegion(),
                    record.ownerUniqueId(),
                    worldGuardMembers
            );

            if (synced) {
                repaired++;
            } else {
                failed++;
            }
        }

        ProtectionDiagnosticService.DiagnosticReport report = diagnosticService.check();

        plugin.getLanguageService().send(
                sender,
                "messages.command.repair.worldguard-members-success",
                Map.of(
                        "checked", String.valueOf(checked),
                        "repaired", String.valueOf(repaired),
                        "skipped", String.valueOf(skipped),
                        "failed", String.valueOf(failed)
                )
        );

        plugin.getProtectionAuditService().adminCommand(
                sender,
                "repair-worldguard-members",
                Map.of(
                        "checked", String.valueOf(checked),
                        "repaired", String.valueOf(repaired),
                        "skipped", String.valueOf(skipped),
                        "failed", String.valueOf(failed),
                        "issues", String.valueOf(report.issues().size()),
                        "clean", String.valueOf(report.isClean())
                )
        );

        if (report.isClean()) {
            plugin.getLanguageService().send(sender, "messages.command.repair.worldguard-members-clean");
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.repair.worldguard-members-warning",
                Map.of("issues", String.valueOf(report.issues().size()))
        );
    }

    /**
     * Recreates regions that the record names but WorldGuard lacks; skip reasons are an unloaded
     * world, a blank region id, a region that already exists or an unknown type.
     */
    private void handleRepairMissingRegion(CommandSender sender) {
        int checked = 0;
        int repaired = 0;
        int skipped = 0;
        int failed = 0;

        for (ProtectionRecord record : plugin.getProtectionRepository().findAll()) {
            checked++;

            World world = Bukkit.getWorld(record.worldName());

            if (world == null) {
                skipped++;
                continue;
            }

            if (record.worldGuardRegion() == null || record.worldGuardRegion().isBlank()) {
                skipped++;
                continue;
            }

            if (plugin.getWorldGuardRegionService().regionExists(world, record.worldGuardRegion())) {
                skipped++;
                continue;
            }

            Optional<ProtectionType> optionalType = plugin.getProtectionTypeRegistry().getById(record.typeId());

            if (optionalType.isEmpty()) {
                skipped++;
                continue;
            }

            // The region is rebuilt from the stored bounds and owner with the type's settings;
            // members are added afterwards, and a record counts as repaired only if both steps
            // succeed.
            boolean created = plugin.getWorldGuardRegionService().createProtectionRegionFromRecord(
                    world,
                    record.worldGuardRegion(),
                    record.bounds(),
                    record.ownerUniqueId(),
                    optionalType.get()
            );

            if (!created) {
                failed++;
                continue;
            }

            Set<UUID> worldGuardMembers = new LinkedHashSet<>();
            worldGuardMembers.addAll(record.coOwners().keySet());
            worldGuardMembers.addAll(record.members().keySet());

            boolean syncedMembers = plugin.getWorldGuardRegionService().syncRegionOwnersAndMembers(
                    world,
                    record.worldGuardRegion(),
                    record.ownerUniqueId(),
                    worldGuardMembers
            );

            if (syncedMembers) {
                repaired++;
            } else {
                failed++;
            }
        }

        ProtectionDiagnosticService.DiagnosticReport report = diagnosticService.check();

        plugin.getLanguageService().send(
                sender,
                "messages.command.repair.missing-region-success",
                Map.of(
                        "checked", String.valueOf(checked),
                        "repaired", String.valueOf(repaired),
                        "skipped", String.valueOf(skipped),
                        "failed", String.valueOf(failed)
                )
        );

        plugin.getProtectionAuditService().adminCommand(
                sender,
                "repair-missing-region",
                Map.of(
                        "checked", String.valueOf(checked),
                        "repaired", String.valueOf(repaired),
                        "skipped", String.valueOf(skipped),
                        "failed", String.valueOf(failed),
                        "issues", String.valueOf(report.issues().size()),
                        "clean", String.valueOf(report.isClean())
                )
        );

        if (report.isClean()) {
            plugin.getLanguageService().send(sender, "messages.command.repair.missing-region-clean");
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.repair.missing-region-warning",
                Map.of("issues", String.valueOf(report.issues().size()))
        );
    }

    /**
     * Needs a mode: "check", "dry-run" or "list" only report, "confirm" deletes; anything else, or
     * no mode, prints usage.
     */
    private void handleRepairOrphanRegions(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.repair.orphan-regions-usage",
                    Map.of("label", label)
            );
            return;
        }

        String mode = args[2].toLowerCase();
        boolean dryRun = mode.equals("check") || mode.equals("dry-run") || mode.equals("list");
        boolean confirm = mode.equals("confirm");

        if (!dryRun && !confirm) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.repair.orphan-regions-usage",
                    Map.of("label", label)
            );
            return;
        }

        List<ProtectionDiagnosticService.OrphanWorldGuardRegion> orphanRegions = diagnosticService.findOrphanWorldGuardRegions();

        // Even when nothing is found an audit entry is written with zero counts, so each run is
        // logged.
        if (orphanRegions.isEmpty()) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.repair.orphan-regions-none"
            );

            plugin.getProtectionAuditService().adminCommand(
                    sender,
                    "repair-orphan-regions",
                    Map.of(
                            "mode", mode,
                            "found", "0",
                            "deleted", "0",
                            "failed", "0"
                    )
            );
            return;
        }

        // A dry run lists each orphan region by world and id and then hints at the confirm form;
        // nothing is deleted.
        if (dryRun) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.repair.orphan-regions-found",
                    Map.of("count", String.valueOf(orphanRegions.size()))
            );

            for (ProtectionDiagnosticService.OrphanWorldGuardRegion orphanRegion : orphanRegions) {
                plugin.getLanguageService().send(
                        sender,
                        "messages.command.repair.orphan-regions-entry",
                        Map.of(
                                "world", orphanRegion.worldName(),
                                "region", orphanRegion.regionId()
                        )
                );
            }

            plugin.getLanguageService().send(
                    sender,
                    "messages.command.repair.orphan-regions-confirm-hint",
                    Map.of("label", label)
            );

            plugin.getProtectionAuditService().adminCommand(
                    sender,
                    "repair-orphan-regions",
                    Map.of(
                            "mode", mode,
                            "found", String.valueOf(orphanRegions.size()),
                            "deleted", "0",
                            "failed", "0"
                    )
            );
            return;
        }

        int deleted = 0;
        int failed = 0;

        // Each orphan is deleted in its own world; an unloaded world counts as failed rather than
        // skipped here.
        for (ProtectionDiagnosticService.OrphanWorldGuardRegion orphanRegion : orphanRegions) {
            World world = Bukkit.getWorld(orphanRegion.worldName());

            if (world == null) {
                failed++;
                continue;
            }

            boolean removed = plugin.getWorldGuardRegionService().deleteRegion(
                    world,
                    orphanRegion.regionId()
            );

            if (removed) {
                deleted++;
            } else {
                failed++;
            }
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.repair.orphan-regions-deleted",
                Map.of(
                        "checked", String.valueOf(orphanRegions.size()),
                        "deleted", String.valueOf(deleted),
                        "failed", String.valueOf(failed)
                )
        );

        // The final diagnostic runs after deletion so the reported issue count shows what is left.
        ProtectionDiagnosticService.DiagnosticReport report = diagnosticService.check();

        plugin.getProtectionAuditService().adminCommand(
                sender,
                "repair-orphan-regions",
                Map.of(
                        "mode", mode,
                        "found", String.valueOf(orphanRegions.size()),
                        "deleted", String.valueOf(deleted),
                        "failed", String.valueOf(failed),
                        "issues", String.valueOf(report.issues().size()),
                        "clean", String.valueOf(report.isClean())
                )
        );

        if (report.isClean()) {
            plugin.getLanguageService().send(sender, "messages.command.repair.orphan-regions-clean");
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.repair.orphan-regions-warning",
                Map.of("issues", String.valueOf(report.issues().size()))
        );
    }

    /**
     * Uses the same check or confirm modes as orphan regions, working on physical stone blocks
     * found by the diagnostic service.
     */
    private void handleRepairMissingStones(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.repair.missing-stones-usage",
                    Map.of("label", label)
            );
            return;
        }

        String mode = args[2].toLowerCase();
        boolean dryRun = mode.equals("check") || mode.equals("dry-run") || mode.equals("list");
        boolean confirm = mode.equals("confirm");

        if (!dryRun && !confirm) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.repair.missing-stones-usage",
                    Map.of("label", label)
            );
            return;
        }

        List<ProtectionDiagnosticService.PhysicalStoneIssue> stoneIssues = diagnosticService.findPhysicalStoneIssues();

        if (stoneIssues.isEmpty()) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.repair.missing-stones-none"
            );

            plugin.getProtectionAuditService().adminCommand(
                    sender,
                    "repair-missing-stones",
                    Map.of(
                            "mode", mode,
                            "found", "0",
                            "repaired", "0",
                            "skipped", "0",
                            "failed", "0"
                    )
            );
            return;
        }

        if (dryRun) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.repair.missing-stones-found",
                    Map.of("count", String.valueOf(stoneIssues.size()))
            );

            // Dry-run lines show position, expected and actual material, and whether the issue is
            // marked repairable.
            for (ProtectionDiagnosticService.PhysicalStoneIssue issue : stoneIssues) {
                plugin.getLanguageService().send(
                        sender,
                        "messages.command.repair.missing-stones-entry",
                        Map.of(
                                "id", issue.protectionId(),
                                "world", issue.worldName(),
                                "x", String.valueOf(issue.x()),
                                "y", String.valueOf(issue.y()),
                                "z", String.valueOf(issue.z()),
                                "expected", issue.expectedMaterial().name(),
                                "actual", issue.actualMaterial().name(),
                                "state", formatStoneRepairState(issue)
                        )
                );
            }

            plugin.getLanguageService().send(
                    sender,
                    "messages.command.repair.missing-stones-confirm-hint",
                    Map.of("label", label)
            );

            plugin.getProtectionAuditService().adminCommand(
                    sender,
                    "repair-missing-stones",
                    Map.of(
                            "mode", mode,
                            "found", String.valueOf(stoneIssues.size()),
                            "repaired", "0",
                            "skipped", "0",
                            "failed", "0"
                    )
            );
            return;
        }

        int repaired = 0;
        int skipped = 0;
        int failed = 0;

        for (ProtectionDiagnosticService.PhysicalStoneIssue issue : stoneIssues) {
            // Issues the diagnostic marks as not repairable are skipped without looking at the
            // world.
            if (!issue.repairable()) {
                skipped++;
                continue;
            }

            World world = Bukkit.getWorld(issue.worldName());

            if (world == null) {
                failed++;
                continue;
            }

            Material currentMaterial = world.getBlockAt(
                    issue.x(),
                    issue.y(),
                    issue.z()
            ).getType();

            // The block is read again just before placing, and anything that is no longer air is
            // skipped, so a block placed since the scan is never overwritten.
            if (!currentMaterial.isAir()) {
                skipped++;
                continue;
            }

            // The second argument turns off physics updates, so placing the stone does not trigger
            // updates in neighbouring blocks.
            world.getBlockAt(
                    issue.x(),
                    issue.y(),
                    issue.z()
            ).setType(issue.expectedMaterial(), false);

            // Success is judged by reading the block back, so a placement that did not take counts
            // as failed.
            if (
                    world.getBlockAt(issue.x(), issue.y(), issue.z()).getType()
                            == issue.expectedMaterial()
            ) {
                repaired++;
            } else {
                failed++;
            }
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.repair.missing-stones-repaired",
                Map.of(
                        "checked", String.valueOf(stoneIssues.size()),
                        "repaired", String.valueOf(repaired),
                        "skipped", String.valueOf(skipped),
                        "failed", String.valueOf(failed)
                )
        );

        ProtectionDiagnosticService.DiagnosticReport report = diagnosticService.check();

        plugin.getProtectionAuditService().adminCommand(
                sender,
                "repair-missing-stones",
                Map.of(
                        "mode", mode,
                        "found", String.valueOf(stoneIssues.size()),
                        "repaired", String.valueOf(repaired),
                        "skipped", String.valueOf(skipped),
                        "failed", String.valueOf(failed),
                        "issues", String.valueOf(report.issues().size()),
                        "clean", String.valueOf(report.isClean())
                )
        );

        if (report.isClean()) {
            plugin.getLanguageService().send(sender, "messages.command.repair.missing-stones-clean");
            return;
        }

        plugin.getLanguageService().send(
                sender,
                "messages.command.repair.missing-stones-warning",
                Map.of("issues", String.valueOf(report.issues().size()))
        );
    }

    /**
     * Maps the repairable flag to the state word shown in dry-run entries.
     */
    private String formatStoneRepairState(ProtectionDiagnosticService.PhysicalStoneIssue issue) {
        if (issue.repairable()) {
            return "safe";
        }

        return "occupied";
    }

    /**
     * Debug commands need admin, the debug config switch and a player sender, checked in that
     * order.
     */
    private void handleDebug(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            plugin.getLanguageService().send(sender, "messages.command.no-permission");
            return;
        }

        if (!plugin.getConfigValidationService().getBoolean("debug", false)) {
            plugin.getLanguageService().send(sender, "messages.command.debug-disabled");
            return;
        }

        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "messages.command.player-only");
            return;
        }

        if (args.length < 2) {
            plugin.getLanguageService().send(
                    sender,
                    "messages.command.debug-usage",
                    Map.of("label", label)
            );
            return;
        }

        switch (args[1].toLowerCase()) {
            case "fake" -> handleDebugFake(player, label, args);
            case "clear-fakes", "clearfake", "clear" -> handleDebugClearFakes(player, label, args);
            default -> plugin.getLanguageService().send(
                    sender,
                    "messages.command.debug-usage",
                    Map.of("label", label)
            );
        }
    }

    /**
     * Expects "debug fake <type> [id] <amount>"; the type is lower-cased and must match one of the
     * alias groups below.
     */
    private void handleDebugFake(Player player, String label, String[] args) {
        if (args.length < 4) {
            plugin.getLanguageService().send(
                    player,
                    "messages.command.debug-fake-usage",
                    Map.of("label", label)
            );
            return;
        }

        String fakeType = args[2].toLowerCase();

        DebugTarget debugTarget = resolveDebugTarget(player, args, 3);

        if (debugTarget == null) {
            return;
        }

        // A zero or negative amount is rejected before any lookup or change.
        if (debugTarget.amount() <= 0) {
            plugin.getLanguageService().send(player, "messages.command.invalid-amount");
            return;
        }

        ProtectionRecord record = debugTarget.record();

        if (!canOwnerOnlyManage(player, record)) {
            plugin.getLanguageService().send(player, "messages.command.no-permission");
            return;
        }

        World world = Bukkit.getWorld(record.worldName());

        if (world == null) {
            plugin.getLanguageService().send(player, "messages.protection.gui-world-missing");
            return;
        }

        ProtectionRecord updatedRecord = record;

        // Each alias group adds that many entries, numbered from 1, to a copy of the record; only
        // members and co-owners affect WorldGuard.
        switch (fakeType) {
            case "members", "member", "miembros", "miembro" -> updatedRecord = addFakeMembers(
                    record,
                    debugTarget.amount()
            );

            case "coowners", "coowner", "coduenos", "codueños", "codueno", "codueño" -> updatedRecord = addFakeCoOwners(
                    record,
                    debugTarget.amount()
            );

            case "blocked", "blocks", "bloqueados", "bloqueado" -> updatedRecord = addFakeBlocked(
                    record,
                    debugTarget.amount()
            );

            default -> {
                plugin.getLanguageService().send(
                        player,
                        "messages.command.debug-fake-usage",
                        Map.of("label", label)
                );
                return;
            }
        }

        // The record is saved before WorldGuard is synced, so a failed sync only logs a warning
        // and leaves the saved entries in place.
        if (!persistUpdatedProtection(player, record, updatedRecord)) {
            return;
        }

        if (debugTypeRequiresWorldGuardSync(fakeType)) {
            boolean synced = syncWorldGuardMembers(world, updatedRecord);

            if (!synced) {
                plugin.getLogger().warning(
                        "No se pudo sincronizar WorldGuard después de debug fake en "
                                + record.id()
                                + "."
                );
            }
        }

        plugin.getLanguageService().send(
                player,
                "messages.command.debug-fake-success",
                Map.of(
                        "amount", String.valueOf(debugTarget.amount()),
                        "type", fakeType,
                        "id", record.id()
                )
        );

        plugin.getProtectionAuditService().adminCommand(
                player,
                "debug-fake",
                Map.of(
                        "protection", record.id(),
                        "fake-type", fakeType,
                        "amount", String.valueOf(debugTarget.amount())
                )
        );
    }

    /**
     * Takes an optional id at args[2]; without it the current protection is used.
     */
    private void handleDebugClearFakes(Player player, String label, String[] args) {
        Optional<ProtectionRecord> optionalRecord;

        if (args.length >= 3) {
            optionalRecord = findProtectionByExplicitId(player, args[2]);

            if (optionalRecord.isEmpty()) {
                return;
            }
        } else {
            optionalRecord = findCurrentProtection(player);

            if (optionalRecord.isEmpty()) {
                sendProtectionRequired(player);
                return;
            }
        }

        ProtectionRecord record = optionalRecord.get();

        if (!canOwnerOnlyManage(player, record)) {
            plugin.getLanguageService().send(player, "messages.command.no-permission");
            return;
        }

        // Entries are chosen by name prefix, so any stored name starting with the fake prefix is
        // removed from all three lists.
        ProtectionRecord updatedRecord = clearFakePlayers(record);

        if (!persistUpdatedProtection(player, record, updatedRecord)) {
            return;
        }

        World world = Bukkit.getWorld(record.worldName());

        // The region is synced only while its world is loaded; otherwise the record is saved and
        // the region is left as it is.
        if (world != null) {
            syncWorldGuardMembers(world, updatedRecord);
        }

        plugin.getLanguageService().send(
                player,
                "messages.command.debug-clear-fakes-success",
                Map.of("id", record.id())
        );

        plugin.getProtectionAuditService().adminCommand(
                player,
                "debug-clear-fakes",
                Map.of("protection", record.id())
        );
    }

    /**
     * Each index gets a UUID derived from the protection id, the kind and the index, so running
     * the same command twice reuses the same UUIDs instead of adding new ones.
     */
    private ProtectionRecord addFakeMembers(ProtectionRecord record, int amount) {
        ProtectionRecord updatedRecord = record;

        for (int index = 1; index <= amount; index++) {
            UUID uniqueId = createFakeUuid(record.id(), "member", index);
            String name = FAKE_PREFIX + "Member" + formatFakeIndex(index);

            updatedRecord = updatedRecord.withMember(uniqueId, name);
        }

        return updatedRecord;
    }

    private ProtectionRecord addFakeCoOwners(ProtectionRecord record, int amount) {
        ProtectionRecord updatedRecord = record;

        for (int index = 1; index <= amount; index++) {
            UUID uniqueId = createFakeUuid(record.id(), "coowner", index);
            String name = FAKE_PREFIX + "CoOwner" + formatFakeIndex(index);

            updatedRecord = updatedRecord.withCoOwner(uniqueId, name);
        }

        return updatedRecord;
    }

    private ProtectionRecord addFakeBlocked(ProtectionRecord record, int amount) {
        ProtectionRecord updatedRecord = record;

        for (int index = 1; index <= amount; index++) {
            UUID uniqueId = createFakeUuid(record.id(), "blocked", index);
            String name = FAKE_PREFIX + "Blocked" + formatFakeIndex(index);

            updatedRecord = updatedRecord.withBlockedPlayer(uniqueId, name);
        }

        return updatedRecord;
    }

    /**
     * Each loop iterates over a list of the keys taken before it starts, reading names from the
     * record as it stood at that point, so removing entries does not disturb the loop.
     */
    private ProtectionRecord clearFakePlayers(ProtectionRecord record) {
        ProtectionRecord updatedRecord = record;

        for (UUID uniqueId : new ArrayList<>(record.members().keySet())) {
            String name = record.members().get(uniqueId);

            if (isFakeName(name)) {
                updatedRecord = updatedRecord.withoutMember(uniqueId);
            }
        }

        for (UUID uniqueId : new ArrayList<>(updatedRecord.coOwners().keySet())) {
            String name = updatedRecord.coOwners().get(uniqueId);

            if (isFakeName(name)) {
                updatedRecord = updatedRecord.withoutCoOwner(uniqueId);
            }
        }

        for (UUID uniqueId : new ArrayList<>(updatedRecord.blockedPlayers().keySet())) {
            String name = updatedRecord.blockedPlayers().get(uniqueId);

            if (isFakeName(name)) {
                updatedRecord = updatedRecord.withoutBlockedPlayer(uniqueId);
            }
        }

        return updatedRecord;
    }

    /**
     * Rebuilds the region's owner and member list from the given record; callers pass the old
     * record to roll back after a failed save, or the new one after a debug change.
     */
    private boolean syncWorldGuardMembers(World world, ProtectionRecord record) {
        Set<UUID> worldGuardMembers = new LinkedHashSet<>();
        worldGuardMembers.addAll(record.coOwners().keySet());
        worldGuardMembers.addAll(record.members().keySet());

        return plugin.getWorldGuardRegionService().syncRegionOwnersAndMembers(
                world,
                record.worldGuardRegion(),
                record.ownerUniqueId(),
                worldGuardMembers
        );
    }

    /**
     * Blocked entries are left out because blocked players are never part of the WorldGuard member
     * set.
     */
    private boolean debugTypeRequiresWorldGuardSync(String fakeType) {
        return switch (fakeType) {
            case "members", "member", "miembros", "miembro",
                    "coowners", "coowner", "coduenos", "codueños",
                    "codueno", "codueño" -> true;

            default -> false;
        };
    }

    /**
     * Same id-or-current rule as resolveTargetedProtection, but the trailing argument is parsed as
     * an amount. Example: "debug fake members 10" uses the current protection with 10; "debug fake
     * members abc 10" uses id abc.
     */
    private DebugTarget resolveDebugTarget(Player player, String[] args, int index) {
        if (args.length <= index) {
            sendProtectionRequired(player);
            return null;
        }

        if (args.length > index + 1) {
            Optional<ProtectionRecord> optionalById = findProtectionByExplicitId(player, args[index]);

            if (optionalById.isEmpty()) {
                return null;
            }

            try {
                return new DebugTarget(optionalById.get(), Integer.parseInt(args[index + 1]));
            } catch (NumberFormatException exception) {
                plugin.getLanguageService().send(player, "messages.command.invalid-amount");
                return null;
            }
        }

        Optional<ProtectionRecord> currentRecord = findCurrentProtection(player);

        if (currentRecord.isEmpty()) {
            sendProtectionRequired(player);
            return null;
        }

        try {
            return new DebugTarget(currentRecord.get(), Integer.parseInt(args[index]));
        } catch (NumberFormatException exception) {
            plugin.getLanguageService().send(player, "messages.command.invalid-amount");
            return null;
        }
    }

    /**
     * UUID.nameUUIDFromBytes gives a name-based version 3 UUID, so the same protection id, kind
     * and index always give the same UUID.
     */
    private UUID createFakeUuid(String protectionId, String type, int index) {
        String source = "lederprotections:fake:" + protectionId + ":" + type + ":" + index;
        return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Pads to three digits so names sort in order up to 999: index 7 gives "007", while 1234 stays
     * "1234".
     */
    private String formatFakeIndex(int index) {
        return String.format("%03d", index);
    }

    private boolean isFakeName(String name) {
        return name != null && name.startsWith(FAKE_PREFIX);
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            plugin.getLanguageService().send(sender, "messages.command.no-permission");
            return;
        }

        // Bukkit's config reloads first, so the language and validation services read the new
        // file. The hooks and the registries load after them. The lookup rebuild comes last, as it depends on
        // protection types. Stored protection records are not reloaded here; sync does that.
        plugin.reloadConfig();
        plugin.getLanguageService().reload();
        plugin.getConfigValidationService().reload();
        plugin.getCompatibilityService().reload();
        plugin.getProtectionTypeRegistry().loadFromConfig();
        plugin.getProtectionFlagRegistry().loadFromConfig();
        plugin.getProtectionRuleRegistry().loadFromConfig();
        plugin.getProtectionLookupService().rebuild();

        // The reply reports how many protection types the registry now holds, so a config error
        // that dropped types shows up as a lower count.
        plugin.getLanguageService().send(
                sender,
                "messages.command.reload",
                Map.of("types", String.valueOf(plugin.getProtectionTypeRegistry().size()))
        );

        plugin.getProtectionAuditService().adminCommand(
                sender,
                "reload",
                Map.of(
                        "types", String.valueOf(plugin.getProtectionTypeRegistry().size()),
                        "protections", String.valueOf(plugin.getProtectionRepository().findAll().size()),
                        "chunks", String.valueOf(plugin.getProtectionLookupService().getIndexedChunkCount())
                )
        );
    }

    /**
     * Online players are checked first by exact name, then every player the server has seen is
     * searched ignoring case; the first match wins and entries with no name are skipped.
     */
    private Optional<OfflinePlayer> findKnownPlayer(String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }

        Player onlinePlayer = Bukkit.getPlayerExact(name);

        if (onlinePlayer != null) {
            return Optional.of(onlinePlayer);
        }

        return Arrays.stream(Bukkit.getOfflinePlayers())
                .filter(offlinePlayer -> offlinePlayer.getName() != null)
                .filter(offlinePlayer -> offlinePlayer.getName().equalsIgnoreCase(name))
                .findFirst();
    }

    /**
     * Known players take priority; only when none matches are the record's stored blocked names
     * compared ignoring case, giving back the stored UUID and name.
     */
    private Optional<TargetPlayer> findKnownOrStoredBlockedPlayer(ProtectionRecord record, String name) {
        Optional<OfflinePlayer> optionalKnownPlayer = findKnownPlayer(name);

        if (optionalKnownPlayer.isPresent()) {
            OfflinePlayer player = optionalKnownPlayer.get();

            if (player.getName() == null) {
                return Optional.empty();
            }

            return Optional.of(new TargetPlayer(player.getUniqueId(), player.getName()));
        }

        for (Map.Entry<UUID, String> entry : record.blockedPlayers().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                return Optional.of(new TargetPlayer(entry.getKey(), entry.getValue()));
            }
        }

        return Optional.empty();
    }

    /**
     * When more arguments follow index, args[index] is a protection id and the next one the player
     * name; otherwise args[index] is the name and the current protection is used. Returns null
     * after messaging the sender on any failure.
     */
    private TargetedProtection resolveTargetedProtection(Player player, String[] args, int index) {
        if (args.length <= index) {
            sendProtectionRequired(player);
            return null;
        }

        if (args.length > index + 1) {
            Optional<ProtectionRecord> optionalById = findProtectionByExplicitId(player, args[index]);

            if (optionalById.isEmpty()) {
                return null;
            }

            return new TargetedProtection(optionalById.get(), args[index + 1]);
        }

        Optional<ProtectionRecord> currentRecord = findCurrentProtection(player);

        if (currentRecord.isEmpty()) {
            sendProtectionRequired(player);
            return null;
        }

        return new TargetedProtection(currentRecord.get(), args[index]);
    }

    /**
     * An id at index is looked up as given; without one the current protection is used, with a
     * message when the player stands in none.
     */
    private Optional<ProtectionRecord> resolveProtectionByOptionalIdOrCurrent(Player player, String[] args, int index) {
        if (args.length > index) {
            return findProtectionByExplicitId(player, args[index]);
        }

        Optional<ProtectionRecord> currentRecord = findCurrentProtection(player);

        if (currentRecord.isEmpty()) {
            sendProtectionRequired(player);
        }

        return currentRecord;
    }

    /**
     * Uses the chunk lookup index, so the answer reflects the last rebuild or reindex rather than
     * a scan of stored records.
     */
    private Optional<ProtectionRecord> findCurrentProtection(Player player) {
        return plugin.getProtectionLookupService().findProtectionAt(player.getLocation());
    }

    private void sendProtectionRequired(CommandSender sender) {
        plugin.getLanguageService().send(sender, "messages.command.protection-required");
    }

    /**
     * The repository must accept the update before the lookup index is moved from the old record
     * to the new one; on failure nothing is reindexed and the caller is told to stop.
     */
    private boolean persistUpdatedProtection(
            CommandSender sender,
            ProtectionRecord previousRecord,
            ProtectionRecord updatedRecord
    ) {
        if (!plugin.getProtectionRepository().updateProtection(updatedRecord)) {
            plugin.getLanguageService().send(sender, "messages.protection.save-failed");

            plugin.getProtectionAuditService().adminCommand(
                    sender,
                    "protection-save-failed",
                    Map.of(
                            "protection", previousRecord.id(),
                            "type", updatedRecord.typeId(),
                            "world", updatedRecord.worldName()
                    )
            );
            return false;
        }

        plugin.getProtectionLookupService().reindexProtection(previousRecord, updatedRecord);
        return true;
    }

    /**
     * Sends the not-found message itself, so callers can simply return when the result is empty.
     */
    private Optional<ProtectionRecord> findProtectionByExplicitId(CommandSender sender, String protectionId) {
        Optional<ProtectionRecord> optionalRecord = plugin.getProtectionRepository().findById(protectionId);

        if (optionalRecord.isEmpty()) {
            sendProtectionNotFound(sender, protectionId);
        }

        return optionalRecord;
    }

    private void sendProtectionNotFound(CommandSender sender, String protectionId) {
        plugin.getLanguageService().send(
                sender,
                "messages.command.protection-not-found",
                Map.of("id", protectionId)
        );
    }

    /**
     * Defers to the WorldGuard service's rule for this plugin's region ids, used to tell id-like
     * text from names and player names.
     */
    private boolean looksLikeProtectionId(String text) {
        return plugin.getWorldGuardRegionService().isLederProtectionRegionId(text);
    }

    /**
     * Values are lower-cased first, so "ON" and "Yes" work; null and any word outside both lists
     * give empty, which callers report as an invalid toggle.
     */
    private Optional<Boolean> parseToggle(String text) {
        if (text == null) {
            return Optional.empty();
        }

        return switch (text.toLowerCase()) {
            case "on", "true", "yes", "si", "sí", "enable", "enabled", "activar", "activado" -> Optional.of(true);

            case "off", "false", "no", "disable", "disabled", "desactivar", "desactivado" -> Optional.of(false);

            default -> Optional.empty();
        };
    }

    /**
     * Help lines are built directly and grouped by permission, so each sender sees only the
     * commands they may run; the shop line also needs the shop command enabled in config.
     */
    private void sendHelp(CommandSender sender, String label) {
        if (!hasBaseCommandPermission(sender)) {
            plugin.getLanguageService().send(sender, "messages.command.no-permission");
            return;
        }

        sender.sendMessage("§8§m--------------------------------");
        sender.sendMessage("§fLeder§9Protections");

        if (hasUsePermission(sender)) {
            sender.sendMessage("§7/" + label + " protections §8- §fAbrir menú de protecciones.");
            sender.sendMessage("§7/" + label + " rename [id] <nuevo nombre>");
            sender.sendMessage("§7/" + label + " transfer [id] <jugador>");
            sender.sendMessage("§7/" + label + " sethome §8- §fDefinir punto de teletransporte.");
            sender.sendMessage("§7/" + label + " coowner add [id] <jugador>");
            sender.sendMessage("§7/" + label + " coowner remove [id] <jugador>");
            sender.sendMessage("§7/" + label + " coowner list [id]");
            sender.sendMessage("§7/" + label + " coowner flags [id] <on|off>");
            sender.sendMessage("§7/" + label + " coowner members [id] <on|off>");
            sender.sendMessage("§7/" + label + " member add [id] <jugador>");
            sender.sendMessage("§7/" + label + " member remove [id] <jugador>");
            sender.sendMessage("§7/" + label + " member list [id]");
            sender.sendMessage("§7/" + label + " block add [id] <jugador>");
            sender.sendMessage("§7/" + label + " block remove [id] <jugador>");
            sender.sendMessage("§7/" + label + " block list [id]");
            sender.sendMessage("§8Aliases GUI: §7/p, /protections, /protecciones");
        }

        if (
                hasShopPermission(sender)
                        && plugin.getConfigValidationService().getBoolean("shop.command-enabled", true)
        ) {
            sender.sendMessage("§7/" + label + " shop §8- §fAbrir tienda de protecciones.");
        }

        if (hasBorderPermission(sender)) {
            sender.sendMessage("§7/" + label + " border §8- §fMostrar u ocultar el borde de la protección.");
        }

        if (hasInfoPermission(sender)) {
            sender.sendMessage("§7/" + label + " info §8- §fVer diagnóstico rápido de plataforma.");
        }

        if (hasAdminProtectionBrowserPermission(sender)) {
            sender.sendMessage("§7/" + label + " admin [filtros] §8- §fVer todas las protecciones del servidor.");
        }

        if (sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage("§8§m-----------§8[ §cAdmin §8]§m-----------");
            sender.sendMessage("§7/" + label + " give <jugador> <tipo> <cantidad>");
            sender.sendMessage("§7/" + label + " check");
            sender.sendMessage("§7/" + label + " hooks");
            sender.sendMessage("§7/" + label + " sync");
            sender.sendMessage("§7/" + label + " repair index");
            sender.sendMessage("§7/" + label + " repair worldguard-members");
            sender.sendMessage("§7/" + label + " repair missing-region");
            sender.sendMessage("§7/" + label + " repair orphan-regions check");
            sender.sendMessage("§7/" + label + " repair missing-stones check");

            // Debug lines appear only while the debug switch is on, matching the check in
            // handleDebug.
            if (plugin.getConfigValidationService().getBoolean("debug", false)) {
                sender.sendMessage("§7/" + label + " debug fake <members|coowners|blocked> [id] <cantidad>");
                sender.sendMessage("§7/" + label + " debug clear-fakes [id]");
            }

            sender.sendMessage("§7/" + label + " reload");
        }

        sender.sendMessage("§8§m--------------------------------");
    }

    /**
     * Joins args from startIndex with single spaces and trims. Example: ["rename","Home","Base"]
     * from 1 gives "Home Base"; a startIndex at or past the end gives an empty string, which
     * callers treat as missing.
     */
    private String buildName(String[] args, int startIndex) {
        StringBuilder builder = new StringBuilder();

        for (int i = startIndex; i < args.length; i++) {
            if (!builder.isEmpty()) {
                builder.append(' ');
            }

            builder.append(args[i]);
        }

        return builder.toString().trim();
    }

    /**
     * Read-only access: admins, the owner and co-owners, whatever the co-owner settings say.
     */
    private boolean canOpenGui(Player player, ProtectionRecord record) {
        if (player.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }

        return record.isOwner(player.getUniqueId())
                || record.isCoOwner(player.getUniqueId());
    }

    /**
     * Admins and owners always pass; a co-owner passes only when the record's co-owner settings
     * allow managing members; everyone else fails.
     */
    private boolean canManageMembers(Player player, ProtectionRecord record) {
        if (player.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }

        if (record.isOwner(player.getUniqueId())) {
            return true;
        }

        if (!record.isCoOwner(player.getUniqueId())) {
            return false;
        }

        return record.coOwnerSettings().canManageMembers();
    }

    /**
     * Used for owner-level actions such as rename, transfer, co-owner changes, blocking and debug;
     * only admins and the owner pass.
     */
    private boolean canOwnerOnlyManage(Player player, ProtectionRecord record) {
        if (player.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }

        return record.isOwner(player.getUniqueId());
    }

    /**
     * Builds the comma-separated list shown after an invalid type, in the registry's iteration
     * order.
     */
    private String getAvailableTypesText() {
        List<String> typeIds = new ArrayList<>();

        for (ProtectionType type : plugin.getProtectionTypeRegistry().getAll()) {
            typeIds.add(type.id());
        }

        return String.join(", ", typeIds);
    }

    /**
     * Returns an empty list for senders without base permission; otherwise the argument count and
     * earlier words pick exactly one branch, and anything unmatched gets no suggestions.
     */
    @Override
    public List<String> onTabComplete(
            CommandSender sender,
            Command command,
            String label,
            String[] args
    ) {
        List<String> completions = new ArrayList<>();

        if (!hasBaseCommandPermission(sender)) {
            return completions;
        }

        // For the first word every alias is offered, each filtered by canSuggestSubCommand and by
        // the typed prefix.
        if (args.length == 1) {
            addRootCompletion(completions, sender, "give", args[0]);
            addRootCompletion(completions, sender, "rename", args[0]);
            addRootCompletion(completions, sender, "shop", args[0]);
            addRootCompletion(completions, sender, "tienda", args[0]);
            addRootCompletion(completions, sender, "name", args[0]);
            addRootCompletion(completions, sender, "transfer", args[0]);
            addRootCompletion(completions, sender, "sethome", args[0]);
            addRootCompletion(completions, sender, "settp", args[0]);
            addRootCompletion(completions, sender, "coowner", args[0]);
            addRootCompletion(completions, sender, "member", args[0]);
            addRootCompletion(completions, sender, "block", args[0]);
            addRootCompletion(completions, sender, "border", args[0]);
            addRootCompletion(completions, sender, "borde", args[0]);
            addRootCompletion(completions, sender, "protections", args[0]);
            addRootCompletion(completions, sender, "protecciones", args[0]);
            addRootCompletion(completions, sender, "list", args[0]);
            addRootCompletion(completions, sender, "info", args[0]);
            addRootCompletion(completions, sender, "status", args[0]);
            addRootCompletion(completions, sender, "version", args[0]);
            addRootCompletion(completions, sender, "admin", args[0]);
            addRootCompletion(completions, sender, "check", args[0]);
            addRootCompletion(completions, sender, "hooks", args[0]);
            addRootCompletion(completions, sender, "sync", args[0]);
            addRootCompletion(completions, sender, "repair", args[0]);
            addRootCompletion(completions, sender, "debug", args[0]);
            addRootCompletion(completions, sender, "reload", args[0]);

            return completions;
        }

        // Later words are completed only for a subcommand the sender may see, so hidden commands
        // stay hidden past the first word.
        if (args.length > 1 && !canSuggestSubCommand(sender, args[0])) {
            return completions;
        }

        // Any position after "admin" completes filters from the last word, since filters can be
        // given in any order and number.
        if (args[0].equalsIgnoreCase("admin")) {
            addAdminFilterCompletions(completions, args[args.length - 1]);

            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("coowner")) {
            addIfStartsWith(completions, "add", args[1]);
            addIfStartsWith(completions, "remove", args[1]);
            addIfStartsWith(completions, "list", args[1]);
            addIfStartsWith(completions, "flags", args[1]);
            addIfStartsWith(completions, "members", args[1]);

            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("member")) {
            addIfStartsWith(completions, "add", args[1]);
            addIfStartsWith(completions, "remove", args[1]);
            addIfStartsWith(completions, "list", args[1]);

            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("block")) {
            addIfStartsWith(completions, "add", args[1]);
            addIfStartsWith(completions, "remove", args[1]);
            addIfStartsWith(completions, "list", args[1]);

            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("repair")) {
            addIfStartsWith(completions, "index", args[1]);
            addIfStartsWith(completions, "worldguard-members", args[1]);
            addIfStartsWith(completions, "wg-members", args[1]);
            addIfStartsWith(completions, "missing-region", args[1]);
            addIfStartsWith(completions, "region", args[1]);
            addIfStartsWith(completions, "orphan-regions", args[1]);
            addIfStartsWith(completions, "orphans", args[1]);
            addIfStartsWith(completions, "missing-stones", args[1]);
            addIfStartsWith(completions, "stone-blocks", args[1]);

            return completions;
        }

        if (
                args.length == 3
                        && args[0].equalsIgnoreCase("repair")
                        && (
                        args[1].equalsIgnoreCase("orphan-regions")
                                || args[1].equalsIgnoreCase("orphan-region")
                                || args[1].equalsIgnoreCase("orphans")
                )
        ) {
            addIfStartsWith(completions, "check", args[2]);
            addIfStartsWith(completions, "dry-run", args[2]);
            addIfStartsWith(completions, "list", args[2]);
            addIfStartsWith(completions, "confirm", args[2]);

            return completions;
        }

        if (
                args.length == 3
                        && args[0].equalsIgnoreCase("repair")
                        && (
                        args[1].equalsIgnoreCase("missing-stones")
                                || args[1].equalsIgnoreCase("missing-stone")
                                || args[1].equalsIgnoreCase("stone-blocks")
                                || args[1].equalsIgnoreCase("stones")
                )
        ) {
            addIfStartsWith(completions, "check", args[2]);
            addIfStartsWith(completions, "dry-run", args[2]);
            addIfStartsWith(completions, "list", args[2]);
            addIfStartsWith(completions, "confirm", args[2]);

            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("debug")) {
            addIfStartsWith(completions, "fake", args[1]);
            addIfStartsWith(completions, "clear-fakes", args[1]);

            return completions;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("debug") && args[1].equalsIgnoreCase("fake")) {
            addIfStartsWith(completions, "members", args[2]);
            addIfStartsWith(completions, "coowners", args[2]);
            addIfStartsWith(completions, "blocked", args[2]);

            return completions;
        }

        // The fourth word may be a protection id or an amount, so both are offered; the fifth is
        // always an amount.
        if (args.length == 4 && args[0].equalsIgnoreCase("debug") && args[1].equalsIgnoreCase("fake")) {
            completeManageableProtections(sender, completions, args[3], true);
            addIfStartsWith(completions, "5", args[3]);
            addIfStartsWith(completions, "10", args[3]);
            addIfStartsWith(completions, "28", args[3]);
            addIfStartsWith(completions, "30", args[3]);
            addIfStartsWith(completions, "60", args[3]);

            return completions;
        }

        if (args.length == 5 && args[0].equalsIgnoreCase("debug") && args[1].equalsIgnoreCase("fake")) {
            addIfStartsWith(completions, "5", args[4]);
            addIfStartsWith(completions, "10", args[4]);
            addIfStartsWith(completions, "28", args[4]);
            addIfStartsWith(completions, "30", args[4]);
            addIfStartsWith(completions, "60", args[4]);

            return completions;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("debug") && args[1].equalsIgnoreCase("clear-fakes")) {
            completeManageableProtections(sender, completions, args[2], true);

            return completions;
        }

        // Give completions repeat the admin check, so they stay hidden even when the config shows
        // unauthorized completions.
        if (args.length == 2 && args[0].equalsIgnoreCase("give") && sender.hasPermission(ADMIN_PERMISSION)) {
            completeOnlinePlayers(completions, args[1]);
            return completions;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("give") && sender.hasPermission(ADMIN_PERMISSION)) {
            for (ProtectionType type : plugin.getProtectionTypeRegistry().getAll()) {
                addIfStartsWith(completions, type.id(), args[2]);
            }

            return completions;
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("give") && sender.hasPermission(ADMIN_PERMISSION)) {
            addIfStartsWith(completions, "1", args[3]);
            addIfStartsWith(completions, "8", args[3]);
            addIfStartsWith(completions, "16", args[3]);
            addIfStartsWith(completions, "64", args[3]);

            return completions;
        }

        // The second word of rename or transfer may be an id or free text, so owned protection ids
        // and online player names are both offered.
        if (
                args.length == 2
                        && (
                        args[0].equalsIgnoreCase("rename")
                                || args[0].equalsIgnoreCase("name")
                                || args[0].equalsIgnoreCase("transfer")
                )
        ) {
            completeManageableProtections(sender, completions, args[1], true);
            completeOnlinePlayers(completions, args[1]);

            return completions;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("transfer")) {
            completeOnlinePlayers(completions, args[2]);

            return completions;
        }

        if (
                args.length == 3
                        && args[0].equalsIgnoreCase("coowner")
                        && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))
        ) {
            completeManageableProtections(sender, completions, args[2], true);
            completeOnlinePlayers(completions, args[2]);

            return completions;
        }

        if (
                args.length == 4
                        && args[0].equalsIgnoreCase("coowner")
                        && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))
        ) {
            completeOnlinePlayers(completions, args[3]);

            return completions;
        }

        if (
                args.length == 3
                        && args[0].equalsIgnoreCase("coowner")
                        && (args[1].equalsIgnoreCase("flags") || args[1].equalsIgnoreCase("members"))
        ) {
            completeManageableProtections(sender, completions, args[2], true);
            addToggleCompletions(completions, args[2]);

            return completions;
        }

        if (
                args.length == 4
                        && args[0].equalsIgnoreCase("coowner")
                        && (args[1].equalsIgnoreCase("flags") || args[1].equalsIgnoreCase("members"))
        ) {
            addToggleCompletions(completions, args[3]);

            return completions;
        }

        // Member commands list protections the sender can open, owner or co-owner, matching the
        // wider access canManageMembers may grant.
        if (
                args.length == 3
                        && args[0].equalsIgnoreCase("member")
                        && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))
        ) {
            completeManageableProtections(sender, completions, args[2], false);
            completeOnlinePlayers(completions, args[2]);

            return completions;
        }

        if (
                args.length == 4
                        && args[0].equalsIgnoreCase("member")
                        && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))
        ) {
            completeOnlinePlayers(completions, args[3]);

            return completions;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("member") && args[1].equalsIgnoreCase("list")) {
            completeManageableProtections(sender, completions, args[2], false);
            return completions;
        }

        if (
                args.length == 3
                        && args[0].equalsIgnoreCase("block")
                        && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))
        ) {
            completeManageableProtections(sender, completions, args[2], true);
            completeOnlinePlayers(completions, args[2]);

            return completions;
        }

        if (
                args.length == 4
                        && args[0].equalsIgnoreCase("block")
                        && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))
        ) {
            completeOnlinePlayers(completions, args[3]);

            return completions;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("block") && args[1].equalsIgnoreCase("list")) {
            completeManageableProtections(sender, completions, args[2], true);
            return completions;
        }

        return completions;
    }

    /**
     * Any of use, info or admin-browser access is enough to run the bare command and see help.
     */
    private boolean hasBaseCommandPermission(CommandSender sender) {
        return hasUsePermission(sender)
                || hasInfoPermission(sender)
                || hasAdminProtectionBrowserPermission(sender);
    }

    private boolean hasUsePermission(CommandSender sender) {
        return sender.hasPermission(USE_PERMISSION)
                || sender.hasPermission(ADMIN_PERMISSION);
    }

    private boolean hasInfoPermission(CommandSender sender) {
        return sender.hasPermission(INFO_PERMISSION)
                || sender.hasPermission(ADMIN_PERMISSION);
    }

    private boolean hasAdminProtectionBrowserPermission(CommandSender sender) {
        return sender.hasPermission(ADMIN_PROTECTIONS_PERMISSION)
                || sender.hasPermission(ADMIN_PERMISSION);
    }

    /**
     * Shop, border and sethome each need the use permission plus their own node; admin satisfies
     * both halves.
     */
    private boolean hasShopPermission(CommandSender sender) {
        return hasUsePermission(sender)
                && (sender.hasPermission(SHOP_PERMISSION)
                || sender.hasPermission(ADMIN_PERMISSION));
    }

    private boolean hasBorderPermission(CommandSender sender) {
        return hasUsePermission(sender)
                && (sender.hasPermission(BORDER_PERMISSION)
                || sender.hasPermission(ADMIN_PERMISSION));
    }

    private boolean hasSetHomePermission(CommandSender sender) {
        return hasUsePermission(sender)
                && (sender.hasPermission(SETHOME_PERMISSION)
                || sender.hasPermission(ADMIN_PERMISSION));
    }

    /**
     * Owners and admins always pass; co-owners depend on a config switch that defaults to true.
     */
    private boolean canSetTeleportHome(Player player, ProtectionRecord record) {
        if (canOwnerOnlyManage(player, record)) {
            return true;
        }

        return plugin.getConfigValidationService().getBoolean("teleport.sethome.allow-coowners", true)
                && record.isCoOwner(player.getUniqueId());
    }

    /**
     * Lower-cases again so it gives the same answer when called from tab completion with raw
     * input; unknown words fall back to the base permission.
     */
    private boolean canExecuteSubCommand(CommandSender sender, String subCommand) {
        return switch (subCommand.toLowerCase()) {
            case "give", "check", "hooks", "sync", "repair", "debug", "reload" ->
                    sender.hasPermission(ADMIN_PERMISSION);

            case "admin" -> hasAdminProtectionBrowserPermission(sender);

            case "info", "status", "version" -> hasInfoPermission(sender);

            case "shop", "tienda" -> hasShopPermission(sender);

            case "border", "borde" -> hasBorderPermission(sender);

            case "sethome", "settp" -> hasSetHomePermission(sender);

            case "rename", "name", "transfer", "coowner", "coowners",
                 "member", "members", "block", "blocked", "bloqueados",
                 "protections", "protecciones", "list" -> hasUsePermission(sender);

            default -> hasBaseCommandPermission(sender);
        };
    }

    /**
     * When hiding is turned off in config every subcommand is suggested; otherwise debug and shop
     * are also hidden while disabled in config, and the rest follow canExecuteSubCommand.
     */
    private boolean canSuggestSubCommand(CommandSender sender, String subCommand) {
        if (!plugin.getConfigValidationService().getBoolean(
                "commands.hide-unauthorized-tab-completions",
                true
        )) {
            return true;
        }

        if (
                subCommand.equalsIgnoreCase("debug")
                        && !plugin.getConfigValidationService().getBoolean("debug", false)
        ) {
            return false;
        }

        if (
                (subCommand.equalsIgnoreCase("shop") || subCommand.equalsIgnoreCase("tienda"))
                        && !plugin.getConfigValidationService().getBoolean("shop.command-enabled", true)
        ) {
            return false;
        }

        return canExecuteSubCommand(sender, subCommand);
    }

    private void addRootCompletion(
            List<String> completions,
            CommandSender sender,
            String suggestion,
            String current
    ) {
        if (!canSuggestSubCommand(sender, suggestion)) {
            return;
        }

        addIfStartsWith(completions, suggestion, current);
    }

    private void addAdminFilterCompletions(List<String> completions, String current) {
        addIfStartsWith(completions, "owner:", current);
        addIfStartsWith(completions, "world:", current);
        addIfStartsWith(completions, "type:", current);
        addIfStartsWith(completions, "id:", current);
        addIfStartsWith(completions, "name:", current);
        addIfStartsWith(completions, "sort:owner", current);
        addIfStartsWith(completions, "sort:name", current);
        addIfStartsWith(completions, "sort:world", current);
        addIfStartsWith(completions, "sort:type", current);
        addIfStartsWith(completions, "sort:newest", current);
        addIfStartsWith(completions, "sort:oldest", current);

        for (World world : Bukkit.getWorlds()) {
            addIfStartsWith(completions, "world:" + world.getName(), current);
        }

        for (ProtectionType type : plugin.getProtectionTypeRegistry().getAll()) {
            addIfStartsWith(completions, "type:" + type.id(), current);
        }
    }

    /**
     * Player senders see only ids they pass ownerOnly's rule for, owner-level or open-GUI; the
     * console sees every stored id.
     */
    private void completeManageableProtections(
            CommandSender sender,
            List<String> completions,
            String current,
            boolean ownerOnly
    ) {
        for (ProtectionRecord record : plugin.getProtectionRepository().findAll()) {
            if (sender instanceof Player player) {
                if (ownerOnly) {
                    if (!canOwnerOnlyManage(player, record)) {
                        continue;
                    }
                } else if (!canOpenGui(player, record)) {
                    continue;
                }
            }

            addIfStartsWith(completions, record.id(), current);
        }
    }

    private void completeOnlinePlayers(List<String> completions, String current) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            addIfStartsWith(completions, player.getName(), current);
        }
    }

    private void addToggleCompletions(List<String> completions, String current) {
        addIfStartsWith(completions, "on", current);
        addIfStartsWith(completions, "off", current);
    }

    /**
     * Compares ignoring case and keeps the suggestion's own case; an empty current word matches
     * every suggestion.
     */
    private void addIfStartsWith(List<String> completions, String suggestion, String current) {
        if (suggestion.toLowerCase().startsWith(current.toLowerCase())) {
            completions.add(suggestion);
        }
    }

    /**
     * Missing or blank names and null UUIDs become "unknown". Example: a name "Builder" with a
     * null UUID gives "Builder(unknown)".
     */
    private String formatAuditPlayer(String name, UUID uniqueId) {
        String safeName = name == null || name.isBlank() ? "unknown" : name;
        String safeUniqueId = uniqueId == null ? "unknown" : uniqueId.toString();

        return safeName + "(" + safeUniqueId + ")";
    }

    /**
     * Pairs the resolved protection with the player name that followed it in the arguments.
     */
    private record TargetedProtection(ProtectionRecord record, String targetName) {
    }

    /**
     * Identifies a blocked player either from the server's known players or from the names stored
     * on the record.
     */
    private record TargetPlayer(UUID uniqueId, String name) {
    }

    /**
     * Pairs the resolved protection with the parsed amount; the amount is not range-checked here.
     */
    private record DebugTarget(ProtectionRecord record, int amount) {
    }
}
