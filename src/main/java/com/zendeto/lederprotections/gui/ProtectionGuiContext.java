/*
 * Builds and parses the short strings that menu holders carry so a button click can rebuild its
 * menu: a page number, a rule role, a member-removal target or an unblock target. Each encoder
 * writes a fixed prefix followed by colon-separated fields, and the matching parser checks that
 * prefix, splits the string and converts each field. Malformed input yields page 0 or an empty
 * Optional rather than an exception. Pages are clamped to zero or above on both sides, so page(-3)
 * gives "page:0" and parsePage("page:-3") gives 0.
 */
package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.rule.ProtectionRole;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Codifica y decodifica el contexto mínimo necesario para reabrir GUIs desde botones.
 */
public final class ProtectionGuiContext {
    private static final String PAGE_PREFIX = "page:";
    private static final String ROLE_PREFIX = "role:";
    private static final String REMOVE_PREFIX = "remove:";
    private static final String UNBLOCK_PREFIX = "unblock:";

    private ProtectionGuiContext() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static String page(int page) {
        return PAGE_PREFIX + Math.max(0, page);
    }

    /**
     * Null input, another prefix or a non-numeric tail all give 0; for example "page:abc" gives 0
     * and "page:7" gives 7.
     */
    public static int parsePage(String context) {
        if (context == null || !context.startsWith(PAGE_PREFIX)) {
            return 0;
        }

        try {
            return Math.max(0, Integer.parseInt(context.substring(PAGE_PREFIX.length())));
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    public static String role(ProtectionRole role) {
        return ROLE_PREFIX + Objects.requireNonNull(role, "role").name();
    }

    /**
     * The tail must match a ProtectionRole constant name exactly, because valueOf is
     * case-sensitive; anything else gives an empty Optional.
     */
    public static Optional<ProtectionRole> parseRole(String context) {
        if (context == null || !context.startsWith(ROLE_PREFIX)) {
            return Optional.empty();
        }
        try {
            return Optional.of(ProtectionRole.valueOf(context.substring(ROLE_PREFIX.length())));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * The format is remove:<uuid>:<ROLE>:<page>. The UUID text contains hyphens but no colons, so
     * splitting on colons yields exactly four parts.
     */
    public static String removeMember(UUID uniqueId, ProtectionMembersGui.MemberRole role, int page) {
        Objects.requireNonNull(uniqueId, "uniqueId");
        Objects.requireNonNull(role, "role");
        return REMOVE_PREFIX + uniqueId + ":" + role.name() + ":" + Math.max(0, page);
    }

    public static Optional<RemoveMemberContext> parseRemoveMember(String context) {
        if (context == null || !context.startsWith(REMOVE_PREFIX)) {
            return Optional.empty();
        }

        // The prefix becomes parts[0], so the fields start at index 1. A stray colon anywhere
        // changes the part count, and the context is then rejected.
        String[] parts = context.split(":");
        if (parts.length != 4) {
            return Optional.empty();
        }

        // UUID.fromString and valueOf throw IllegalArgumentException, and NumberFormatException
        // extends it, so this one catch covers a bad value in any field.
        try {
            return Optional.of(new RemoveMemberContext(
                    UUID.fromString(parts[1]),
                    ProtectionMembersGui.MemberRole.valueOf(parts[2]),
                    Math.max(0, Integer.parseInt(parts[3]))
            ));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    public static String unblock(UUID uniqueId, int page) {
        Objects.requireNonNull(uniqueId, "uniqueId");
        return UNBLOCK_PREFIX + uniqueId + ":" + Math.max(0, page);
    }

    public static Optional<UnblockContext> parseUnblock(String context) {
        if (context == null || !context.startsWith(UNBLOCK_PREFIX)) {
            return Optional.empty();
        }

        // The format is unblock:<uuid>:<page>, which splits into three parts.
        String[] parts = context.split(":");
        if (parts.length != 3) {
            return Optional.empty();
        }

        try {
            return Optional.of(new UnblockContext(UUID.fromString(parts[1]), Math.max(0, Integer.parseInt(parts[2]))));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    public record RemoveMemberContext(UUID uniqueId, ProtectionMembersGui.MemberRole role, int page) {
    }

    public record UnblockContext(UUID uniqueId, int page) {
    }
}
