// Stand-in for the Bukkit API (not the real library): kinds of entities.
package org.bukkit.entity;

public enum EntityType {
    PLAYER,
    ITEM,
    ARMOR_STAND,
    ITEM_FRAME,
    GLOW_ITEM_FRAME,
    PAINTING,
    END_CRYSTAL,
    ARROW,
    SNOWBALL,
    EGG,
    ENDER_PEARL,
    FIREBALL,
    TNT,
    CREEPER,
    ZOMBIE,
    SKELETON,
    COW,
    PIG,
    SHEEP,
    CHICKEN,
    HORSE,
    MINECART,
    HOPPER_MINECART,
    CHEST_MINECART,
    OAK_BOAT
}
