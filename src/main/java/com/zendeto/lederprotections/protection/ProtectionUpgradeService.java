/*
 * Upgrades a stored protection to the next type configured for it. It re-reads the record by id,
 * checks it with preview, charges the player, widens the WorldGuard region, may swap the physical
 * stone block, then saves and reindexes. Each step after the charge has an undo if a later step
 * fails: region bounds go back to the record's old bounds, a swapped stone is set back, and the
 * payment is refunded, with any failed undo logged as severe. preview can also be called alone to
 * get eligibility, new bounds and cost without charging the player.
 */
package com.zendeto.lederprotections.protection;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.economy.ProtectionEconomyService;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Holds no state besides the plugin reference and reads every setting from config on each call, so
 * config changes apply to the next upgrade without rebuilding the service.
 */
public final class ProtectionUpgradeService {

    /**
     * Holders pass the permission check and the owner check, and they skip the cost when
     * upgrades.admin-bypass-cost is true.
     */
    private static final String ADMIN_PERMISSION = "lederprotections.admin";

    private final LederProtections plugin;

    public ProtectionUpgradeService(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Steps run in a fixed order: re-read, source check, preview, charge, region, stone, save,
     * reindex, audit. Nothing is charged until preview passes, so early rejections need no refund.
     * On success this method sends the success message itself. On failure it only returns the
     * message path and placeholders.
     */
    public UpgradeResult upgrade(Player player, ProtectionRecord record) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");

        // Looks the record up by id so that decisions use the stored state rather than the
        // caller's copy, which may be stale.
        Optional<ProtectionRecord> optionalCurrentRecord = plugin.getProtectionRepository().findById(record.id());

        if (optionalCurrentRecord.isEmpty()) {
            return UpgradeResult.fail("messages.upgrade.protection-missing", Map.of(
                "id", record.id()
            ));
        }

        ProtectionRecord currentRecord = optionalCurrentRecord.get();

        // The stored protection must still match what the caller asked to upgrade
        if (!isSameUpgradeSource(record, currentRecord)) {
            return UpgradeResult.fail("messages.upgrade.protection-changed", Map.of(
                "id", record.id()
            ));
        }

        // Runs preview on the stored record, so new bounds, stone position and cost come from
        // persisted data.
        UpgradePreview preview = preview(player, currentRecord);

        if (!preview.success()) {
            return UpgradeResult.fail(preview.messagePath(), preview.placeholders());
        }

        ProtectionEconomyService.PaymentResult paymentResult = plugin.getProtectionEconomyService().charge(
            player,
            preview.cost(),
            ProtectionEconomyService.PaymentMessages.upgrade(),
            false
        );

        if (!paymentResult.success()) {
            return UpgradeResult.fail(paymentResult.messagePath(), paymentResult.placeholders());
        }

        // If this fails, only the payment has been taken, so a refund is the only undo needed.
        boolean regionUpdated = plugin.getWorldGuardRegionService()
            .updateRegionBounds(preview.world(), currentRecord.worldGuardRegion(), preview.newBounds());

        if (!regionUpdated) {
            refundUpgradePayment(player, currentRecord, paymentResult, "upgrade-worldguard-failed");

            return UpgradeResult.fail("messages.upgrade.worldguard-failed", Map.of());
        }

        // Stays false when stone changing is disabled, so a later save failure does not try to
        // restore a block that was never touched.
        boolean physicalStoneChanged = false;

        // The setting is read again here, not taken from preview. If it changes between the two
        // calls, the stone is changed without its earlier material check, though
        // changePhysicalStone still checks the block itself.
        if (shouldChangePhysicalStone()) {
            physicalStoneChanged = changePhysicalStone(
                preview.world(),
                currentRecord,
                preview.currentType(),
                preview.nextType()
            );

            if (!physicalStoneChanged) {
                // The region has already been resized by now, so it is reverted before the refund.
                rollbackRegionAfterPostPaymentFailure(player, currentRecord, paymentResult, "upgrade-stone-change-failed");

                return UpgradeResult.fail("messages.upgrade.stone-change-failed", Map.of());
            }
        }

        // The stone keeps its coordinates. Only the type id and bounds change.
        ProtectionRecord updatedRecord = currentRecord.withTypeStoneAndBounds(
            preview.nextType().id(),
            currentRecord.stoneX(),
            currentRecord.stoneY(),
            currentRecord.stoneZ(),
            preview.newBounds()
        );

        boolean saved = plugin.getProtectionRepository().updateProtection(updatedRecord);

        if (!saved) {
            // A failed save undoes all three effects: region bounds, the stone (only if it was
            // changed), then the payment.
            rollbackAfterFailedSave(player, currentRecord, preview.currentType(), preview.nextType(), paymentResult, physicalStoneChanged);

            return UpgradeResult.fail("messages.upgrade.save-failed", Map.of());
        }

        // Runs only after the save succeeds, so the lookup index is not moved to bounds that were
        // never stored. It gets both the old and the new record.
        plugin.getProtectionLookupService().reindexProtection(currentRecord, updatedRecord);
        plugin.getProtectionAuditService().protectionUpgraded(
            player,
            currentRecord,
            updatedRecord,
            preview.currentType(),
            preview.nextType(),
            preview.cost()
        );

        plugin.getLanguageService().send(player, "messages.upgrade.success", Map.of(
            "from", preview.currentType().id(),
            "to", preview.nextType().id(),
            "cost", plugin.getProtectionEconomyService().format(preview.cost())
        ));

        return UpgradeResult.success(updatedRecord);
    }

    public UpgradePreview preview(Player player, ProtectionRecord record) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");

        // Upgrades count as enabled when the key is absent.
        if (!plugin.getConfigValidationService().getBoolean("upgrades.enabled", true)) {
            return UpgradePreview.fail("messages.upgrade.disabled", Map.of());
        }

        String permission = plugin.getConfigValidationService().getString(
            "upgrades.permission",
            "lederprotections.upgrade"
        );

        // Having either the configured permission or the admin permission is enough. The
        // configured one defaults to lederprotections.upgrade.
        if (!player.hasPermission(permission) && !player.hasPermission(ADMIN_PERMISSION)) {
            return UpgradePreview.fail("messages.upgrade.no-permission", Map.of());
        }

        // Admins may upgrade protections they do not own.
        if (!record.isOwner(player.getUniqueId()) && !player.hasPermission(ADMIN_PERMISSION)) {
            return UpgradePreview.fail("messages.upgrade.not-owner", Map.of());
        }

        // The world must be loaded, because the new bounds and the stone block are both resolved
        // against it.
        World world = Bukkit.getWorld(record.worldName());

        if (world == null) {
            return UpgradePreview.fail("messages.upgrade.world-missing", Map.of());
        }

        Optional<ProtectionType> optionalCurrentType = plugin.getProtectionTypeRegistry().getById(record.typeId());

        if (optionalCurrentType.isEmpty()) {
            return UpgradePreview.fail("messages.upgrade.current-type-missing", Map.of(
                "type", record.typeId()
            ));
        }

        ProtectionType currentType = optionalCurrentType.get();

        if (!currentType.upgradeEnabled()) {
            return UpgradePreview.fail("messages.upgrade.not-upgradeable", Map.of(
                "type", currentType.id()
            ));
        }

        Optional<ProtectionType> optionalNextType = plugin.getProtectionTypeRegistry().getConfiguredUpgradeTarget(currentType);

        if (optionalNextType.isEmpty()) {
            return UpgradePreview.fail("messages.upgrade.next-type-missing", Map.of(
                "type", currentType.nextUpgradeTypeId()
            ));
        }

        ProtectionType nextType = optionalNextType.get();

        // Rejects a target that is not horizontally larger, for example an upgrade to the same
        // size or to a smaller type.
        if (!nextType.isHorizontallyLargerThan(currentType)) {
            return UpgradePreview.fail("messages.upgrade.next-not-larger", Map.of(
                "from", currentType.id(),
                "to", nextType.id()
            ));
        }

        // New bounds are built around the unchanged stone coordinates using the next type. The
        // full-height flag defaults to true.
        ProtectionBounds newBounds = ProtectionBounds.fromStoneLocation(
            world,
            record.stoneX(),
            record.stoneY(),
            record.stoneZ(),
            nextType,
            plugin.getConfigValidationService().getBoolean("settings.protect-full-height", true)
        );

        // Passes the protection's own id, so its current area is not counted as an overlap with
        // its own enlarged bounds.
        if (plugin.getProtectionLookupService().hasProtectionIntersecting(newBounds, record.id())) {
            return UpgradePreview.fail("messages.upgrade.overlap", Map.of());
        }

        // Passes the protection's own WorldGuard region for the same reason, so it is not counted
        // as overlapping.
        if (plugin.getWorldGuardRegionService().hasOverlap(world, newBounds, record.worldGuardRegion())) {
            return UpgradePreview.fail("messages.upgrade.overlap", Map.of());
        }

        // The block check is skipped entirely when stone changing is disabled in config.
        if (shouldChangePhysicalStone() && !canChangePhysicalStone(world, record, currentType)) {
            return UpgradePreview.fail("messages.upgrade.stone-mismatch", Map.of());
        }

        double cost = calculateUpgradeCost(player, currentType, nextType);

        return UpgradePreview.success(world, currentType, nextType, newBounds, cost);
    }

    /**
     * Admins get a zero cost only when the config flag is on and they hold the permission.
     * Otherwise the price-difference mode is used by default. With that mode off, the cost is the
     * next type's full price, floored at zero: a price of 300 costs 300, and a price of -5 costs
     * 0.
     */
    private double calculateUpgradeCost(Player player, ProtectionType currentType, ProtectionType nextType) {
        boolean adminBypass = plugin.getConfigValidationService().getBoolean("upgrades.admin-bypass-cost", false);

        if (adminBypass && player.hasPermission(ADMIN_PERMISSION)) {
            return 0.0D;
        }

        boolean usePriceDifference = plugin.getConfigValidationService().getBoolean("upgrades.use-price-difference", true);

        if (usePriceDifference) {
            return currentType.calculateUpgradeCostTo(nextType);
        }

        return Math.max(0.0D, nextType.price());
    }

    private boolean shouldChangePhysicalStone() {
        return plugin.getConfigValidationService().getBoolean("upgrades.change-physical-stone", true);
    }

    /**
     * Read-only form of the check in changePhysicalStone. It lets preview reject a mismatched
     * block before any money is taken.
     */
    private boolean canChangePhysicalStone(World world, ProtectionRecord record, ProtectionType currentType) {
        Block block = world.getBlockAt(record.stoneX(), record.stoneY(), record.stoneZ());

        return block.getType() == currentType.material();
    }

    /**
     * Returns false without touching anything if the block no longer has the current type's
     * material. Passing false to setType skips Bukkit's physics update. Reading the type back
     * confirms the change took effect, and if it did not, the old material is put back.
     */
    private boolean changePhysicalStone(World world, ProtectionRecord record, ProtectionType currentType, ProtectionType nextType) {
        Block block = world.getBlockAt(record.stoneX(), record.stoneY(), record.stoneZ());

        if (block.getType() != currentType.material()) {
            plugin.getLogger().warning("No se cambio la piedra fisica del upgrade porque el bloque ya no coincide: " + record.id());

            return false;
        }

        block.setType(nextType.material(), false);

        // Put the original material back if the new one did not take
        if (block.getType() != nextType.material()) {
            block.setType(currentType.material(), false);

            return false;
        }

        return true;
    }

    /**
     * Compares type, world, stone coordinates and bounds, not owner or region name. If another
     * upgrade has already changed the stored typeId or bounds, this returns false and the request
     * is rejected as changed.
     */
    private boolean isSameUpgradeSource(ProtectionRecord requestedRecord, ProtectionRecord currentRecord) {
        return requestedRecord.typeId().equals(currentRecord.typeId())
            && requestedRecord.worldName().equals(currentRecord.worldName())
            && requestedRecord.stoneX() == currentRecord.stoneX()
            && requestedRecord.stoneY() == currentRecord.stoneY()
            && requestedRecord.stoneZ() == currentRecord.stoneZ()
            && requestedRecord.bounds().equals(currentRecord.bounds());
    }

    /**
     * Reverts the region first, then refunds. A region revert that fails is only logged, and the
     * refund still runs.
     */
    private void rollbackRegionAfterPostPaymentFailure(
        Player player,
        ProtectionRecord record,
        ProtectionEconomyService.PaymentResult paymentResult,
        String context
    ) {
        rollbackRegionBounds(record, context);
        refundUpgradePayment(player, record, paymentResult, context);
    }

    private void rollbackAfterFailedSave(
        Player player,
        ProtectionRecord record,
        ProtectionType currentType,
        ProtectionType nextType,
        ProtectionEconomyService.PaymentResult paymentResult,
        boolean physicalStoneChanged
    ) {
        // Each undo step runs even if an earlier one fails, because the helpers only log on
        // failure.
        rollbackRegionBounds(record, "upgrade-save-failed");

        if (physicalStoneChanged) {
            rollbackPhysicalStone(record, currentType, nextType);
        }

        refundUpgradePayment(player, record, paymentResult, "upgrade-save-failed");
    }

    /**
     * record is the pre-upgrade record, so record.bounds() holds the old bounds to restore. If the
     * world is not loaded, it logs and makes no attempt.
     */
    private void rollbackRegionBounds(ProtectionRecord record, String context) {
        World world = Bukkit.getWorld(record.worldName());

        if (world == null) {
            plugin.getLogger().severe(
                "No se pudo revertir la region WorldGuard porque el mundo no esta cargado. Contexto: "
                    + context
                    + ", proteccion: "
                    + record.id()
            );

            return;
        }

        boolean rolledBack = plugin.getWorldGuardRegionService().updateRegionBounds(
            world,
            record.worldGuardRegion(),
            record.bounds()
        );

        if (!rolledBack) {
            plugin.getLogger().severe(
                "No se pudo revertir la region WorldGuard despues de fallar el upgrade. Contexto: "
                    + context
                    + ", proteccion: "
                    + record.id()
            );
        }
    }

    /**
     * Reverts only if the block still shows the applied material, so a block changed by something
     * else since the upgrade is left alone.
     */
    private void rollbackPhysicalStone(ProtectionRecord record, ProtectionType currentType, ProtectionType nextType) {
        World world = Bukkit.getWorld(record.worldName());

        if (world == null) {
            plugin.getLogger().severe("No se pudo revertir la piedra fisica porque el mundo no esta cargado: " + record.id());

            return;
        }

        Block block = world.getBlockAt(record.stoneX(), record.stoneY(), record.stoneZ());

        if (block.getType() != nextType.material()) {
            plugin.getLogger().severe("No se revirtio la piedra fisica porque el bloque ya no coincide con el tipo aplicado: " + record.id());

            return;
        }

        // Physics updates are skipped, as in the forward change. The read-back below checks that
        // the old material was restored.
        block.setType(currentType.material(), false);

        if (block.getType() != currentType.material()) {
            plugin.getLogger().severe("No se pudo restaurar el material original de la piedra tras fallar el upgrade: " + record.id());
        }
    }

    /**
     * Passes the original PaymentResult to the refund. The context given to the economy service is
     * the context plus the protection id. A refund that fails is logged with its amount and is not
     * retried.
     */
    private void refundUpgradePayment(
        Player player,
        ProtectionRecord record,
        ProtectionEconomyService.PaymentResult paymentResult,
        String context
    ) {
        ProtectionEconomyService.RefundResult refundResult = plugin.getProtectionEconomyService().refund(
            player,
            paymentResult,
            ProtectionEconomyService.PaymentMessages.upgrade(),
            true,
            context + " " + record.id()
        );

        if (!refundResult.success()) {
            plugin.getLogger().severe(
                "No se pudo reembolsar un upgrade fallido. Contexto: "
                    + context
                    + ", proteccion: "
                    + record.id()
                    + ", cantidad: "
                    + refundResult.amount()
            );
        }
    }

    /**
     * On failure, world, both types and newBounds are null and cost is 0, so callers must check
     * success before reading them.
     */
    public record UpgradePreview(
        boolean success,
        String messagePath,
        Map<String, String> placeholders,
        World world,
        ProtectionType currentType,
        ProtectionType nextType,
        ProtectionBounds newBounds,
        double cost
    ) {

        public static UpgradePreview success(
            World world,
            ProtectionType currentType,
            ProtectionType nextType,
            ProtectionBounds newBounds,
            double cost
        ) {
            return new UpgradePreview(
                true,
                "",
                Map.of(),
                world,
                currentType,
                nextType,
                newBounds,
                cost
            );
        }

        /**
         * A null placeholder map becomes an empty map. Otherwise it is copied with Map.copyOf,
         * which rejects null keys or values.
         */
        public static UpgradePreview fail(String messagePath, Map<String, String> placeholders) {
            return new UpgradePreview(
                false,
                messagePath,
                placeholders == null ? Map.of() : Map.copyOf(placeholders),
                null,
                null,
                null,
                null,
                0.0D
            );
        }
    }

    /**
     * updatedRecord is null on failure. On success, messagePath is empty and placeholders is an
     * empty map.
     */
    public record UpgradeResult(
        boolean success,
        String messagePath,
        Map<String, String> placeholders,
        ProtectionRecord updatedRecord
    ) {

        public static UpgradeResult success(ProtectionRecord updatedRecord) {
            return new UpgradeResult(
                true,
                "",
                Map.of(),
                updatedRecord
            );
        }

        /**
         * Normalises placeholders the same way UpgradePreview.fail does, so a preview's
         * placeholders can be passed on unchanged.
         */
        public static UpgradeResult fail(String messagePath, Map<String, String> placeholders) {
            return new UpgradeResult(
                false,
                messagePath,
                placeholders == null ? Map.of() : Map.copyOf(placeholders),
                null
            );
        }
    }
}
