/*
 * Charges and refunds players for protection actions through the economy held by an EconomyHook,
 * and turns each outcome into a result record plus an optional chat message. charge validates the
 * cost, skips free actions, checks the balance and then withdraws. The PaymentResult it returns is
 * what refund later takes to give the same amount back. Messages come from a PaymentMessages set
 * of language paths, and a blank path suppresses that message. Runtime exceptions from the
 * provider are caught and logged, so a failing economy plugin shows up as a failed result rather
 * than propagating.
 */
package com.zendeto.lederprotections.economy;

import com.zendeto.lederprotections.LederProtections;

import java.util.Map;
import java.util.Objects;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;

public final class ProtectionEconomyService {

    private final LederProtections plugin;
    private final EconomyHook economyHook;

    public ProtectionEconomyService(LederProtections plugin, EconomyHook economyHook) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.economyHook = Objects.requireNonNull(economyHook, "economyHook");
    }

    /**
     * Requires a stored provider; charge, refund and getBalance check this before calling
     * getEconomy().
     */
    public boolean isAvailable() {
        return economyHook.isAvailable() && economyHook.getEconomy() != null;
    }

    /**
     * Non-finite amounts skip the provider and print as Java writes them, e.g. NaN or Infinity.
     * Otherwise the provider's format is used, falling back to two decimals when there is no
     * economy.
     */
    public String format(double amount) {
        if (!Double.isFinite(amount)) {
            return String.valueOf(amount);
        }

        if (isAvailable()) {
            return economyHook.format(amount);
        }

        return String.format("%.2f", amount);
    }

    /**
     * Returns 0.0 both when no economy is connected and when the provider throws, so a zero here
     * does not prove the player has no money.
     */
    public double getBalance(Player player) {
        Objects.requireNonNull(player, "player");

        if (!isAvailable()) {
            return 0.0D;
        }

        try {
            return economyHook.getEconomy().getBalance(player);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("El proveedor económico falló al consultar balance de "
                    + player.getName() + ": " + exception.getMessage());
            return 0.0D;
        }
    }

    /**
     * Accepts zero and positive finite amounts; NaN, the infinities and negatives such as -1.0
     * fail.
     */
    public boolean isValidCost(double amount) {
        return Double.isFinite(amount) && amount >= 0.0D;
    }

    /**
     * Clamps a cost for display: negative or non-finite values become 0.0, e.g. -5.0 shows as 0.0
     * while 12.5 stays 12.5.
     */
    public double displayCost(double amount) {
        if (!Double.isFinite(amount) || amount < 0.0D) {
            return 0.0D;
        }

        return amount;
    }

    /**
     * Steps run in a fixed order: reject an invalid cost, treat zero as free, require an economy,
     * check has(), then withdraw. Because the zero check comes before the availability check, free
     * actions succeed even without Vault. paidPath is sent only on the success branch, and the
     * returned result has paid set to true only when a withdrawal succeeded.
     */
    public PaymentResult charge(
            Player player,
            double rawCost,
            PaymentMessages messages,
            boolean sendMessages
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(messages, "messages");

        // A cost of -3.0 lands here and reports invalidCostPath, with the raw value formatted into
        // the cost placeholder.
        if (!isValidCost(rawCost)) {
            plugin.getLogger().warning("Costo inválido detectado en operación económica para "
                    + player.getName() + ": " + rawCost);

            return failAndMaybeSend(
                    player,
                    messages.invalidCostPath(),
                    Map.of("cost", format(rawCost)),
                    sendMessages
            );
        }

        // After isValidCost this matches only 0.0 or -0.0 and returns a free result with paid set
        // to false, so a later refund skips it.
        if (rawCost <= 0.0D) {
            return PaymentResult.free();
        }

        if (!isAvailable()) {
            return failAndMaybeSend(player, messages.noEconomyPath(), Map.of(), sendMessages);
        }

        Economy economy = economyHook.getEconomy();

        Map<String, String> placeholders = Map.of("cost", format(rawCost));

        try {
            // Checking has() first turns a short balance into notEnoughMoneyPath instead of the
            // generic transactionFailedPath from the withdrawal.
            if (!economy.has(player, rawCost)) {
                return failAndMaybeSend(
                        player,
                        messages.notEnoughMoneyPath(),
                        placeholders,
                        sendMessages
                );
            }

            EconomyResponse response = economy.withdrawPlayer(player, rawCost);

            if (!response.transactionSuccess()) {
                plugin.getLogger().warning("Transacción económica fallida para "
                        + player.getName() + ": " + response.errorMessage);

                return failAndMaybeSend(
                        player,
                        messages.transactionFailedPath(),
                        placeholders,
                        sendMessages
                );
            }
        } catch (RuntimeException exception) {
            // Runtime exceptions from has() or withdrawPlayer() end as transactionFailedPath with
            // paid set to false, so refund returns notNeeded for such a result.
            plugin.getLogger().warning("El proveedor económico lanzó un error al cobrar a "
                    + player.getName() + ": " + exception.getMessage());

            return failAndMaybeSend(
                    player,
                    messages.transactionFailedPath(),
                    placeholders,
                    sendMessages
            );
        }

        if (sendMessages && isUsableMessage(messages.paidPath())) {
            plugin.getLanguageService().send(player, messages.paidPath(), placeholders);
        }

        return PaymentResult.paid(rawCost);
    }

    /**
     * Gives back the amount stored in a paid PaymentResult. Results from free or failed charges
     * return notNeeded without contacting the economy. The context string appears only in log
     * lines, where safeContext flattens its line breaks.
     */
    public RefundResult refund(
            Player player,
            PaymentResult paymentResult,
            PaymentMessages messages,
            boolean sendMessages,
            String context
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(paymentResult, "paymentResult");
        Objects.requireNonNull(messages, "messages");

        if (!paymentResult.paid()) {
            return RefundResult.notNeeded();
        }

        double cost = paymentResult.amount();

        // charge stores a positive amount, but a PaymentResult built elsewhere could hold 0, a
        // negative value or NaN. Such amounts are logged and reported as a failed refund without a
        // deposit.
        if (!isValidCost(cost) || cost <= 0.0D) {
            plugin.getLogger().warning("No se intentó reembolso por monto inválido. Jugador: "
                    + player.getName() + ", contexto: " + safeContext(context)
                    + ", monto: " + cost);

            return refundFailure(player, messages, sendMessages, cost);
        }

        if (!isAvailable()) {
            plugin.getLogger().warning("No se pudo reembolsar a "
                    + player.getName() + " porque la economía no está disponible. Contexto: "
                    + safeContext(context) + ", cantidad: " + cost);

            return refundFailure(player, messages, sendMessages, cost);
        }

        try {
            EconomyResponse response = economyHook.getEconomy().depositPlayer(player, cost);

            if (!response.transactionSuccess()) {
                plugin.getLogger().warning("No se pudo reembolsar a "
                        + player.getName() + ". Contexto: " + safeContext(context)
                        + ", cantidad: " + cost + ", error: " + response.errorMessage);

                return refundFailure(player, messages, sendMessages, cost);
            }
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("El proveedor económico lanzó un error al reembolsar a "
                    + player.getName() + ". Contexto: " + safeContext(context)
                    + ", error: " + exception.getMessage());

            return refundFailure(player, messages, sendMessages, cost);
        }

        // Placeholders are built after the deposit, so the refunded message goes out only when
        // depositPlayer reported success.
        Map<String, String> placeholders = Map.of("cost", format(cost));

        if (sendMessages && isUsableMessage(messages.refundedPath())) {
            plugin.getLanguageService().send(player, messages.refundedPath(), placeholders);
        }

        return RefundResult.success(cost);
    }

    /**
     * Used by every refund failure branch. It optionally sends refundFailedPath and returns
     * failed(cost), so attempted is true even for the branches that returned before calling
     * depositPlayer.
     */
    private RefundResult refundFailure(
            Player player,
            PaymentMessages messages,
            boolean sendMessages,
            double cost
    ) {
        if (sendMessages && isUsableMessage(messages.refundFailedPath())) {
            plugin.getLanguageService().send(
                    player,
                    messages.refundFailedPath(),
                    Map.of("cost", format(cost))
            );
        }

        return RefundResult.failed(cost);
    }

    /**
     * Copies the placeholders into an immutable map, with null becoming empty, and stores the same
     * path and map in the result. A caller that passed sendMessages as false still gets the path
     * and placeholders it needs to show the message later.
     */
    private PaymentResult failAndMaybeSend(
            Player player,
            String messagePath,
            Map<String, String> placeholders,
            boolean sendMessages
    ) {
        Map<String, String> safePlaceholders = placeholders == null
                ? Map.of()
                : Map.copyOf(placeholders);

        if (sendMessages && isUsableMessage(messagePath)) {
            plugin.getLanguageService().send(player, messagePath, safePlaceholders);
        }

        return PaymentResult.fail(messagePath, safePlaceholders);
    }

    /**
     * Null or blank paths count as unusable; this is how the empty paidPath, refundedPath and
     * refundFailedPath strings in shop() turn those messages off.
     */
    private boolean isUsableMessage(String messagePath) {
        return messagePath != null && !messagePath.isBlank();
    }

    /**
     * Replaces CR and LF with spaces so a context value cannot split a log entry across lines.
     * Null or blank input becomes the fixed text sin contexto.
     */
    private String safeContext(String context) {
        if (context == null || context.isBlank()) {
            return "sin contexto";
        }

        return context.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Language paths for each outcome: shop() leaves paidPath and both refund paths empty,
     * upgrade() leaves only paidPath empty, and teleport() fills all seven.
     */
    public record PaymentMessages(
            String noEconomyPath,
            String notEnoughMoneyPath,
            String transactionFailedPath,
            String invalidCostPath,
            String paidPath,
            String refundedPath,
            String refundFailedPath
    ) {

        public static PaymentMessages shop() {
            return new PaymentMessages(
                    "messages.shop.no-economy",
                    "messages.shop.not-enough-money",
                    "messages.shop.transaction-failed",
                    "messages.shop.invalid-cost",
                    "",
                    "",
                    ""
            );
        }

        public static PaymentMessages upgrade() {
            return new PaymentMessages(
                    "messages.upgrade.no-economy",
                    "messages.upgrade.not-enough-money",
                    "messages.upgrade.transaction-failed",
                    "messages.upgrade.invalid-cost",
                    "",
                    "messages.upgrade.refunded",
                    "messages.upgrade.refund-failed"
            );
        }

        public static PaymentMessages teleport() {
            return new PaymentMessages(
                    "messages.protection.teleport-no-economy",
                    "messages.protection.teleport-not-enough-money",
                    "messages.protection.teleport-transaction-failed",
                    "messages.protection.teleport-invalid-cost",
                    "messages.protection.teleport-paid",
                    "messages.protection.teleport-refunded",
                    "messages.protection.teleport-refund-failed"
            );
        }
    }

    /**
     * success means the action may proceed, whether free or paid. paid marks a withdrawal that
     * refund can reverse. Only fail() fills messagePath with a non-empty value and places entries
     * in placeholders.
     */
    public record PaymentResult(
            boolean success,
            boolean paid,
            double amount,
            String messagePath,
            Map<String, String> placeholders
    ) {

        public static PaymentResult free() {
            return new PaymentResult(true, false, 0.0D, "", Map.of());
        }

        public static PaymentResult paid(double amount) {
            return new PaymentResult(true, true, amount, "", Map.of());
        }

        public static PaymentResult fail(String messagePath, Map<String, String> placeholders) {
            return new PaymentResult(
                    false,
                    false,
                    0.0D,
                    messagePath == null ? "" : messagePath,
                    placeholders == null ? Map.of() : Map.copyOf(placeholders)
            );
        }
    }

    /**
     * attempted is false only for notNeeded, and success is false only for failed, so a skipped
     * refund still counts as successful.
     */
    public record RefundResult(boolean success, boolean attempted, double amount) {

        public static RefundResult notNeeded() {
            return new RefundResult(true, false, 0.0D);
        }

        public static RefundResult success(double amount) {
            return new RefundResult(true, true, amount);
        }

        public static RefundResult failed(double amount) {
            return new RefundResult(false, true, amount);
        }
    }
}
