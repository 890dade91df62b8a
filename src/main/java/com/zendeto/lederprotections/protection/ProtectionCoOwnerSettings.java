/*
 * Two permission flags granted to a co-owner; each with method returns a copy with one flag
 * changed.
 */
package com.zendeto.lederprotections.protection;

public record ProtectionCoOwnerSettings(
        boolean canEditFlags,
        boolean canManageMembers
) {

    /**
     * Both permissions off.
     */
    public static final ProtectionCoOwnerSettings DEFAULT = new ProtectionCoOwnerSettings(false, false);

    public ProtectionCoOwnerSettings withCanEditFlags(boolean value) {
        return new ProtectionCoOwnerSettings(value, canManageMembers);
    }

    public ProtectionCoOwnerSettings withCanManageMembers(boolean value) {
        return new ProtectionCoOwnerSettings(canEditFlags, value);
    }
}
