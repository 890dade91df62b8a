/*
 * Checks that role rules decide player actions inside a small protection at 0, 64, 2, and that the
 * same actions pass outside or when done by the owner. Each test gets a fresh owner, visitor and
 * record from the setup. Events are fired directly or through host helpers, and a cancelled event
 * or a false result counts as refused. The last two tests show how answers are chosen. Blocked
 * players stay denied even when visitors are allowed, and a bypass permission passes. Protection
 * overrides beat config profiles, and turning rules off in config lets everything through.
 */
package com.zendeto.lederprotections.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeto.lederprotections.PluginTestBase;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRole;
import com.zendeto.lederprotections.rule.ProtectionRuleState;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent.RemoveCause;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 36: role rules on player actions inside a protection (x -5..5, z -3..7, around the spawn). */
class RoleRulesTest extends PluginTestBase {

    /**
     * Reset before every test by the setup method, so no test sees another test's players or
     * overrides.
     */
    private Player owner;
    private Player visitor;
    private ProtectionRecord record;

    @BeforeEach
    void protectTheSpawn() {
        owner = join("Owner", false);
        visitor = join("Visitor", false);
        // 0 ± 5 gives x from -5 to 5, and 2 ± 5 gives z from -3 to 7.
        record = placeStone(owner, "small", 0, 64, 2);
    }

    @Test
    void visitorMayNotBreakOrPlaceBlocksButTheOwnerMay() {
        // The grass at 2, 63, 2 is inside. A refused break leaves the block in place and tells the
        // visitor why.
        assertFalse(host.breakBlock(visitor, 2, 63, 2));
        assertEquals(Material.GRASS_BLOCK, block(2, 63, 2).getType());
        assertTrue(received("Visitor", "No puedes hacer eso en"));
        host.hold(visitor, new ItemStack(Material.STONE));
        // Placing is refused as well. The owner may break the same block, and the visitor may
        // break one outside at 20, 63, 20.
        assertFalse(host.place(visitor, 2, 64, 2));

        assertTrue(host.breakBlock(owner, 2, 63, 2));
        assertTrue(host.breakBlock(visitor, 20, 63, 20), "outside the protection");
    }

    @Test
    void visitorMayNotUseBucketsOrBoneMeal() {
        assertTrue(cancelled(new PlayerBucketFillEvent(visitor, block(2, 63, 2))));
        // Emptying fills the block on the clicked face: outside -> inside is judged, inside -> outside is not.
        assertTrue(cancelled(new PlayerBucketEmptyEvent(visitor, block(6, 63, 2), BlockFace.WEST)));
        // Clicking the block at x 5 on its east face fills x 6, which is outside, so the action is
        // not judged.
        assertFalse(cancelled(new PlayerBucketEmptyEvent(visitor, block(5, 63, 2), BlockFace.EAST)));

        host.hold(visitor, new ItemStack(Material.BONE_MEAL));
        assertTrue(host.rightClick(visitor, 2, 63, 2).isCancelled());
        // Fertilizing by a player is judged, but a fertilize event with no player passes.
        assertTrue(cancelled(new BlockFertilizeEvent(visitor, List.of(block(2, 64, 2).getState()))));
        assertFalse(cancelled(new BlockFertilizeEvent(null, List.of(block(2, 64, 2).getState()))));
    }

    @Test
    void visitorMayNotUseDoorsButtonsLeversOrPlates() {
        block(1, 64, 1).setType(Material.OAK_DOOR);
        block(2, 64, 1).setType(Material.STONE_BUTTON);
        block(3, 64, 1).setType(Material.LEVER);
        block(4, 64, 1).setType(Material.OAK_PRESSURE_PLATE);

        assertTrue(host.rightClick(visitor, 1, 64, 1).isCancelled());
        assertTrue(host.rightClick(visitor, 2, 64, 1).isCancelled());
        assertTrue(host.rightClick(visitor, 3, 64, 1).isCancelled());
        // Pressure plates are physical interactions rather than right-clicks, so they arrive as
        // their own event.
        assertTrue(cancelled(new PlayerInteractEvent(visitor, Action.PHYSICAL, null, block(4, 64, 1), null)));
        assertFalse(host.rightClick(visitor, 2, 63, 2).isCancelled(), "plain blocks have no use rule");
        assertFalse(host.rightClick(owner, 1, 64, 1).isCancelled());
    }

    @Test
    void visitorMayNotOpenContainers() {
        block(1, 64, 3).setType(Material.CHEST);
        Location chest = block(1, 64, 3).getLocation();

        // A refused open returns null here, while the owner gets the view.
        assertNull(visitor.openInventory(new DoubleChest(chest).getInventory()));
        assertNotNull(owner.openInventory(new DoubleChest(chest).getInventory()));
    }

    @Test
    void visitorMayNotDropOrPickUpItems() {
        Item inside = new Item(at(1, 64, 1), new ItemStack(Material.DIRT));
        Item outside = new Item(at(20, 64, 20), new ItemStack(Material.DIRT));

        // Dropping and picking up are judged by where the item is, and the owner may pick up
        // inside.
        assertTrue(cancelled(new PlayerDropItemEvent(visitor, inside)));
        assertTrue(cancelled(new EntityPickupItemEvent(visitor, inside)));
        assertFalse(cancelled(new PlayerDropItemEvent(visitor, outside)));
        assertFalse(cancelled(new EntityPickupItemEvent(owner, inside)));
    }

    @Test
    void visitorMayNotHurtAnimalsOrPlayers() {
        Animals cow = new Animals(EntityType.COW, at(1, 64, 1));
        Projectile arrow = new Projectile(EntityType.ARROW, at(1, 65, 1), visitor);

        assertTrue(cancelled(new EntityDamageByEntityEvent(visitor, cow, DamageCause.ENTITY_ATTACK, 2)));
        // Damage from an arrow is charged to its shooter, the visitor.
        assertTrue(cancelled(new EntityDamageByEntityEvent(arrow, cow, DamageCause.PROJECTILE, 2)));
        EntityDamageByEntityEvent pvp = new EntityDamageByEntityEvent(visitor, owner, DamageCause.ENTITY_ATTACK, 2);
        assertTrue(cancelled(pvp));
        // Refused damage between players is both cancelled and set to 0.
        assertEquals(0.0, pvp.getDamage());
        assertFalse(cancelled(new EntityDamageByEntityEvent(owner, cow, DamageCause.ENTITY_ATTACK, 2)));
    }

    @Test
    void membersMayNotHurtVisitorsUnlessVisitorShieldingIsOff() {
        Player member = join("Member", false);
        command(owner, "lederprotections member add Member");

        // A member hitting a visitor is refused, while a member hitting the owner passes.
        assertTrue(cancelled(new EntityDamageByEntityEvent(member, visitor, DamageCause.ENTITY_ATTACK, 2)));
        assertFalse(cancelled(new EntityDamageByEntityEvent(member, owner, DamageCause.ENTITY_ATTACK, 2)));
        // The setting is read live: no reload runs before the next check, and visitor shielding is
        // now off.
        plugin.getConfig().set("rules.pvp.protect-visitors", false);
        assertFalse(cancelled(new EntityDamageByEntityEvent(member, visitor, DamageCause.ENTITY_ATTACK, 2)));
    }

    @Test
    void visitorMayNotUseEnderPearls() {
        // Among projectiles only the ender pearl is judged, and the pearl's teleport into the
        // protection is refused as well.
        assertTrue(cancelled(new ProjectileLaunchEvent(new Projectile(EntityType.ENDER_PEARL, at(1, 65, 1), visitor))));
        assertFalse(cancelled(new ProjectileLaunchEvent(new Projectile(EntityType.SNOWBALL, at(1, 65, 1), visitor))));
        assertTrue(cancelled(new PlayerTeleportEvent(visitor, at(20, 64, 20), at(1, 64, 1),
                PlayerTeleportEvent.TeleportCause.ENDER_PEARL)));
        assertTrue(host.teleport(visitor, 1, 64, 1), "a plug-in teleport is not a pearl");
    }

    @Test
    void visitorMayNotLightFires() {
        assertTrue(cancelled(new BlockIgniteEvent(block(2, 64, 2), BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, visitor)));
        assertFalse(cancelled(new BlockIgniteEvent(block(2, 64, 2), BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, owner)));
        // Fire spread has no player to judge.
        assertFalse(cancelled(new BlockIgniteEvent(block(2, 64, 2), BlockIgniteEvent.IgniteCause.SPREAD, null)));
    }

    @Test
    void visitorMayNotHitBreakOrUseDecorations() {
        // The armour stand and the item frame count as decorations; a cow does not, so interacting
        // with the cow passes.
        Entity stand = new Entity(EntityType.ARMOR_STAND, at(1, 64, 1));
        Hanging frame = new Hanging(EntityType.ITEM_FRAME, at(2, 65, 1));

        assertTrue(cancelled(new EntityDamageByEntityEvent(visitor, stand, DamageCause.ENTITY_ATTACK, 2)));
        assertTrue(cancelled(new PlayerInteractEntityEvent(visitor, frame, EquipmentSlot.HAND)));
        assertTrue(cancelled(new HangingBreakByEntityEvent(frame, visitor, RemoveCause.ENTITY)));
        assertFalse(cancelled(new PlayerInteractEntityEvent(visitor, new Animals(EntityType.COW, at(1, 64, 1)), EquipmentSlot.HAND)));
        // The owner may break the frame.
        assertFalse(cancelled(new HangingBreakByEntityEvent(frame, owner, RemoveCause.ENTITY)));
    }

    @Test
    void eachRoleGetsItsOwnAnswer() {
        Player member = join("Member", false);
        Player coOwner = join("CoOwner", false);
        Player blocked = join("Blocked", false);
        // The third argument grants the rule bypass permission.
        Player bypass = join("Bypass", false, "lederprotections.bypass.rules");
        command(owner, "lederprotections member add Member");
        command(owner, "lederprotections coowner add CoOwner");
        command(owner, "lederprotections block add Blocked");
        block(1, 64, 1).setType(Material.OAK_DOOR);

        // Members, co-owners and bypass holders may use the door; blocked players and visitors may
        // not.
        assertFalse(host.rightClick(member, 1, 64, 1).isCancelled());
        assertFalse(host.rightClick(coOwner, 1, 64, 1).isCancelled());
        assertFalse(host.rightClick(bypass, 1, 64, 1).isCancelled());
        assertTrue(host.rightClick(blocked, 1, 64, 1).isCancelled());
        assertTrue(host.rightClick(visitor, 1, 64, 1).isCancelled());

        // With visitors allowed by config, a blocked player is still denied.
        plugin.getConfig().set("rules.profiles.visitor.default", "allow");
        // The registry holds the rule profiles, so the config change takes effect only after
        // loadFromConfig.
        plugin.getProtectionRuleRegistry().loadFromConfig();
        assertFalse(host.rightClick(visitor, 1, 64, 1).isCancelled());
        // Blocked is a role of its own and stays denied even though visitors now pass.
        assertTrue(host.rightClick(blocked, 1, 64, 1).isCancelled());
    }

    @Test
    void protectionOverridesWinOverTheConfiguredProfiles() {
        block(1, 64, 1).setType(Material.OAK_DOOR);
        block(3, 64, 1).setType(Material.LEVER);
        // The config allows visitors to use levers, and the override allows them to use doors.
        plugin.getConfig().set("rules.profiles.visitor.actions.lever-use", "allow");
        plugin.getProtectionRuleRegistry().loadFromConfig();
        // withRuleOverride yields a record carrying the override, which updateProtection then
        // saves.
        plugin.getProtectionRepository().updateProtection(record
                .withRuleOverride(ProtectionRole.VISITOR, ProtectionAction.DOOR_USE, ProtectionRuleState.ALLOW));

        assertFalse(host.rightClick(visitor, 1, 64, 1).isCancelled());
        assertFalse(host.rightClick(visitor, 3, 64, 1).isCancelled());
        // Block breaking has neither an override nor a config allow.
        assertFalse(host.breakBlock(visitor, 2, 63, 2), "other actions keep the visitor default");

        // The record is read again from the repository so that the door override saved above is
        // kept; the setup's record predates it.
        plugin.getProtectionRepository().updateProtection(plugin.getProtectionRepository().findById(record.id()).orElseThrow()
                .withRuleOverride(ProtectionRole.VISITOR, ProtectionAction.LEVER_USE, ProtectionRuleState.DENY));
        // A deny override beats the config allow for levers.
        assertTrue(host.rightClick(visitor, 3, 64, 1).isCancelled());

        // With rules turned off and reloaded, even the lever that has a deny override is allowed.
        plugin.getConfig().set("rules.enabled", false);
        plugin.getProtectionRuleRegistry().loadFromConfig();
        assertFalse(host.rightClick(visitor, 3, 64, 1).isCancelled());
    }
}
