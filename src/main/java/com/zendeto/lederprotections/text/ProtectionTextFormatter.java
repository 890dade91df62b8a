/*
 * Static helpers that turn configured message text into chat-ready strings. Named placeholders
 * written as {key} are replaced first, then ampersand color codes are translated through Bukkit's
 * ChatColor. Every entry point maps null or empty input to an empty string or an empty immutable
 * list instead of throwing.
 */
package com.zendeto.lederprotections.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;

public final class ProtectionTextFormatter {

    private ProtectionTextFormatter() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static String colorize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public static String format(String text, Map<String, String> placeholders) {
        // Placeholders are substituted before colorizing, so & codes inside a replacement value
        // are translated too.
        return colorize(applyPlaceholders(text, placeholders));
    }

    public static List<String> colorizeLines(List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return List.of();
        }

        List<String> formattedLines = new ArrayList<>(lines.size());

        for (String line : lines) {
            formattedLines.add(colorize(line));
        }

        return formattedLines;
    }

    public static List<String> formatLines(List<String> lines, Map<String, String> placeholders) {
        if (lines == null || lines.isEmpty()) {
            return List.of();
        }

        List<String> formattedLines = new ArrayList<>(lines.size());

        for (String line : lines) {
            formattedLines.add(format(line, placeholders));
        }

        return formattedLines;
    }

    public static String applyPlaceholders(String text, Map<String, String> placeholders) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        if (placeholders == null || placeholders.isEmpty()) {
            return text;
        }

        String result = text;

        // Keys are replaced one after another in the map's iteration order, so a value that itself
        // contains another {key} can be expanded by a later entry. Example: with owner=X, "By
        // {owner}" becomes "By X".
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null) {
                continue;
            }

            String placeholder = "{" + entry.getKey() + "}";
            result = result.replace(placeholder, entry.getValue());
        }

        return result;
    }

    public static String stripColor(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        // Translating first means & codes are stripped as well, not only section-sign codes.
        String stripped = ChatColor.stripColor(colorize(text));

        return stripped == null ? "" : stripped;
    }
}
