// Stand-in for the WorldGuard API (not the real library): the built-in allow/deny flags, found by name through the FlagRegistry.
package com.sk89q.worldguard.protection.flags;

/**
 * WorldGuard's Flags declares many more flags than this subset, so FlagRegistry finds only these
 * names and gives null for any other, including names WorldGuard itself knows.
 */
public final class Flags {

    public static final StateFlag PASSTHROUGH = new StateFlag("passthrough");
    public static final StateFlag BUILD = new StateFlag("build");
    public static final StateFlag BLOCK_BREAK = new StateFlag("block-break");
    public static final StateFlag BLOCK_PLACE = new StateFlag("block-place");
    public static final StateFlag USE = new StateFlag("use");
    public static final StateFlag INTERACT = new StateFlag("interact");
    public static final StateFlag CHEST_ACCESS = new StateFlag("chest-access");
    public static final StateFlag PVP = new StateFlag("pvp");
    public static final StateFlag DAMAGE_ANIMALS = new StateFlag("damage-animals");
    public static final StateFlag ITEM_DROP = new StateFlag("item-drop");
    public static final StateFlag ITEM_PICKUP = new StateFlag("item-pickup");
    public static final StateFlag ENDERPEARL = new StateFlag("enderpearl");
    public static final StateFlag TNT = new StateFlag("tnt");
    public static final StateFlag CREEPER_EXPLOSION = new StateFlag("creeper-explosion");
    public static final StateFlag OTHER_EXPLOSION = new StateFlag("other-explosion");
    public static final StateFlag MOB_SPAWNING = new StateFlag("mob-spawning");
    public static final StateFlag MOB_DAMAGE = new StateFlag("mob-damage");
    public static final StateFlag FIRE_SPREAD = new StateFlag("fire-spread");
    public static final StateFlag LAVA_FLOW = new StateFlag("lava-flow");
    public static final StateFlag WATER_FLOW = new StateFlag("water-flow");
    public static final StateFlag LIGHTER = new StateFlag("lighter");
    public static final StateFlag LEAF_DECAY = new StateFlag("leaf-decay");
    public static final StateFlag ENTRY = new StateFlag("entry");
    public static final StateFlag EXIT = new StateFlag("exit");

    private Flags() {
    }
}
