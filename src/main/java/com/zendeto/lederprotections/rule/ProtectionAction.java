package com.zendeto.lederprotections.rule;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;

/**
 * Acciones conocidas por el motor de reglas.
 *
 * <p>Cada acción se guarda con un identificador estable, por ejemplo {@code door-use},
 * porque ese identificador aparece en configuración y se usa para leer multiidioma con
 * rutas como {@code rule-actions.door-use.name}.</p>
 */
public enum ProtectionAction {
    BLOCK_BREAK("block-break"),
    BLOCK_PLACE("block-place"),

    /**
     * Uso genérico de cofres normales y trampados. Se resuelve al detectar un click sobre
     * {@code Material.CHEST} o {@code Material.TRAPPED_CHEST}.
     */
    CHEST_OPEN("chest-open"),

    /** Uso de barriles protegidos. */
    BARREL_OPEN("barrel-open"),

    /** Uso de shulker boxes protegidos. */
    SHULKER_OPEN("shulker-open"),
    DOOR_USE("door-use"),
    TRAPDOOR_USE("trapdoor-use"),
    FENCE_GATE_USE("fence-gate-use"),
    BUTTON_USE("button-use"),
    LEVER_USE("lever-use"),
    PRESSURE_PLATE_USE("pressure-plate-use"),
    ITEM_DROP("item-drop"),
    ITEM_PICKUP("item-pickup"),
    ANIMAL_DAMAGE("animal-damage"),
    PVP("pvp"),

    /** Uso de perlas de Ender dentro de un claim protegido. */
    ENDER_PEARL("ender-pearl");

    /**
     * The stable ID stored in configuration and used to build language paths. Renaming it breaks
     * existing YAML keys and translations.
     */
    private final String configKey;

    ProtectionAction(final String configKey) {
        this.configKey = configKey;
    }

    /**
     * Clave estable usada en configuración.
     */
    public String getConfigKey() {
        return configKey;
    }

    /** Ruta de traducción del nombre visible de esta acción. */
    public String getNamePath() {
        // For example, DOOR_USE gives "rule-actions.door-use.name".
        return "rule-actions." + configKey + ".name";
    }

    /** Ruta de traducción de la descripción visible de esta acción. */
    public String getDescriptionPath() {
        return "rule-actions." + configKey + ".description";
    }

    /**
     * Busca una acción por su ID de configuración, sin distinguir mayúsculas.
     *
     * @param configKey ID de acción en formato kebab-case
     * @return acción coincidente o {@code null}
     */
    public static ProtectionAction fromConfigKey(String configKey) {
        // A null or blank key returns null without scanning, so callers must handle null.
        if (configKey == null || configKey.isBlank()) {
            return null;
        }

        for (ProtectionAction action : values()) {
            // The comparison ignores case, so "Door-Use" matches DOOR_USE. The first match in
            // declaration order wins.
            if (action.configKey.equalsIgnoreCase(configKey)) {
                return action;
            }
        }
        return null;
    }

    /**
     * Resuelve una acción de interacción a partir del material clickeado.
     *
     * <p>Este helper centraliza qué material pertenece a cada acción configurable.</p>
     *
     * @param block bloque clickeado
     * @return acción resuelta o {@code null} si el material no tiene permiso configurable
     */
    public static ProtectionAction fromInteractBlock(Block block) {
        if (block == null) {
            return null;
        }

        Material material = block.getType();

        // The first matching check decides the action. A material covered by two checks would get
        // the earlier one.
        if (Tag.DOORS.isTagged(material)) {
            return DOOR_USE;
        }
        if (Tag.TRAPDOORS.isTagged(material)) {
            return TRAPDOOR_USE;
        }
        if (Tag.FENCE_GATES.isTagged(material)) {
            return FENCE_GATE_USE;
        }
        if (Tag.BUTTONS.isTagged(material)) {
            return BUTTON_USE;
        }
        // The lever is compared directly instead of through a tag.
        if (material == Material.LEVER) {
            return LEVER_USE;
        }
        if (Tag.PRESSURE_PLATES.isTagged(material)) {
            return PRESSURE_PLATE_USE;
        }
        if (isChestMaterial(material)) {
            return CHEST_OPEN;
        }
        if (material == Material.BARREL) {
            return BARREL_OPEN;
        }
        if (isShulkerBox(material)) {
            return SHULKER_OPEN;
        }

        // Materials outside these groups have no configurable action.
        return null;
    }

    /**
     * Indica si el material es un cofre normal o trampado.
     *
     * @param material material revisado
     * @return {@code true} si debe usar controles de {@link #CHEST_OPEN}
     */
    public static boolean isChestMaterial(Material material) {
        return material == Material.CHEST || material == Material.TRAPPED_CHEST;
    }

    /**
     * Indica si el material es uno de los contenedores shulker.
     *
     * @param material material revisado
     * @return {@code true} si debe usar controles de {@link #SHULKER_OPEN}
     */
    public static boolean isShulkerBox(Material material) {
        // The suffix check covers the plain box and every coloured one, such as RED_SHULKER_BOX.
        // The material must not be null because name() is called on it.
        return material.name().endsWith("SHULKER_BOX");
    }
}
