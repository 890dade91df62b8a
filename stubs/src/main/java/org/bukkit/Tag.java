// Stand-in for the Bukkit API (not the real library): material groups, computed from the material names.
package org.bukkit;

import java.util.function.Predicate;

/**
 * Membership here comes only from the material name's suffix, not from Minecraft's tag data as in
 * Bukkit.
 */
public final class Tag {

    public static final Tag DOORS = new Tag(material -> material.name().endsWith("_DOOR"));
    public static final Tag TRAPDOORS = new Tag(material -> material.name().endsWith("_TRAPDOOR"));
    public static final Tag FENCE_GATES = new Tag(material -> material.name().endsWith("_FENCE_GATE"));
    public static final Tag BUTTONS = new Tag(material -> material.name().endsWith("_BUTTON"));
    public static final Tag PRESSURE_PLATES = new Tag(material -> material.name().endsWith("_PRESSURE_PLATE"));

    private final Predicate<Material> members;

    private Tag(Predicate<Material> members) {
        this.members = members;
    }

    public boolean isTagged(Material material) {
        return material != null && members.test(material);
    }
}
