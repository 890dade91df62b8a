/*
 * Places a small protection at 10, 64, 10 before each test, so its area runs x and z from 5 to 15.
 * Each test then fires Bukkit events that start outside the area and land inside it, checking that
 * they are cancelled or trimmed. Matching cases that lie wholly inside or wholly outside must pass
 * untouched. Most checks go through cancelled. Explosions and redstone are called directly
 * instead, so the test can read the edited block list or current afterwards. Two helpers build an
 * arrow launched from a block and a container inventory tied to a block position.
 */
package com.zendeto.lederprotections.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeto.lederprotections.PluginTestBase;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.BlockProjectileSource;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 37: what comes from outside a protection (x and z 5..15) into it is stopped; the same inside is not. */
class OutsideProtectionTest extends PluginTestBase {

    @BeforeEach
    void protect() {
        // A radius of 5 around x 10 puts the edge between x 4, outside, and x 5, inside.
        placeStone(join("Owner", false), "small", 10, 64, 10);
    }

    @Test
    void dispensersOutsideMayNotReachIn() {
        // The dispenser at x 4 faces east toward x 5, just inside; the one at x 7 is already
        // inside.
        block(4, 64, 10).setBlockData(new Directional(Material.DISPENSER, BlockFace.EAST));
        block(7, 64, 10).setBlockData(new Directional(Material.DISPENSER, BlockFace.EAST));
        ItemStack water = new ItemStack(Material.WATER_BUCKET);

        assertTrue(cancelled(new BlockDispenseEvent(block(4, 64, 10), water)));
        assertFalse(cancelled(new BlockDispenseEvent(block(7, 64, 10), water)));

        // An arrow shot from outside along its path into the protection.
        assertTrue(cancelled(arrowFrom(block(2, 64, 10), 1)));
        // The same shooter aiming west never enters, and a shot fired from inside is not judged.
        assertFalse(cancelled(arrowFrom(block(2, 64, 10), -1)));
        assertFalse(cancelled(arrowFrom(block(7, 64, 10), 1)));
    }

    @Test
    void fluidsMayNotCrossTheEdge() {
        // Flow across the edge between x 4 and 5 is stopped in both directions; flows wholly
        // inside or far outside pass.
        assertTrue(cancelled(new BlockFromToEvent(block(4, 64, 10), block(5, 64, 10))));
        assertTrue(cancelled(new BlockFromToEvent(block(5, 64, 10), block(4, 64, 10))));
        assertFalse(cancelled(new BlockFromToEvent(block(7, 64, 10), block(8, 64, 10))));
        assertFalse(cancelled(new BlockFromToEvent(block(30, 64, 10), block(31, 64, 10))));
    }

    @Test
    void pistonsMayNotMoveBlocksAcrossTheEdge() {
        // Pushing east moves the block at 4 to 5, across the edge. With nothing to push, the
        // piston at 4 still reaches x 5.
        assertTrue(cancelled(new BlockPistonExtendEvent(block(3, 64, 10), List.of(block(4, 64, 10)), BlockFace.EAST)));
        assertTrue(cancelled(new BlockPistonExtendEvent(block(4, 64, 10), List.of(), BlockFace.EAST)), "the head enters");
        assertFalse(cancelled(new BlockPistonExtendEvent(block(7, 64, 10), List.of(block(8, 64, 10)), BlockFace.EAST)));
        // Sticky pistons facing east pull westwards, toward themselves: from outside a block that stays inside.
        assertTrue(cancelled(new BlockPistonRetractEvent(block(4, 64, 10), List.of(block(6, 64, 10)), BlockFace.WEST)));
        // A piston inside at x 7 pulls the block at 9 to 8, so everything stays inside.
        assertFalse(cancelled(new BlockPistonRetractEvent(block(7, 64, 10), List.of(block(9, 64, 10)), BlockFace.WEST)));
        assertFalse(cancelled(new BlockPistonRetractEvent(block(13, 64, 10), List.of(block(15, 64, 10)), BlockFace.WEST)),
                "a block at the edge pulled inwards stays inside");
    }

    @Test
    void explosionsOutsideSpareTheProtection() {
        // Each explosion lists one block at x 5, inside, and one at x 3, outside. Only the inside
        // block must be dropped from the list, without cancelling the whole event.
        EntityExplodeEvent creeper = new EntityExplodeEvent(at(3, 64, 10), List.of(block(5, 63, 10), block(3, 63, 10)));
        BlockExplodeEvent bed = new BlockExplodeEvent(block(3, 64, 10), List.of(block(5, 63, 10), block(3, 63, 10)));
        // An explosion centred inside keeps all its blocks.
        EntityExplodeEvent inside = new EntityExplodeEvent(at(10, 64, 8), List.of(block(8, 63, 8)));
        Bukkit.getPluginManager().callEvent(creeper);
        Bukkit.getPluginManager().callEvent(bed);
        Bukkit.getPluginManager().callEvent(inside);

        assertEquals(List.of(block(3, 63, 10)), creeper.blockList());
        assertEquals(List.of(block(3, 63, 10)), bed.blockList());
        assertEquals(List.of(block(8, 63, 8)), inside.blockList());
        // These damage events name no exploding entity, so only the armour stand's position
        // decides: inside at x 8, outside at x 30.
        assertTrue(cancelled(new EntityDamageEvent(new Entity(EntityType.ARMOR_STAND, at(8, 64, 8)),
                EntityDamageEvent.DamageCause.ENTITY_EXPLOSION, 5)));
        assertFalse(cancelled(new EntityDamageEvent(new Entity(EntityType.ARMOR_STAND, at(30, 64, 8)),
                EntityDamageEvent.DamageCause.ENTITY_EXPLOSION, 5)));
        // Hanging decorations inside are spared from explosions too.
        assertTrue(cancelled(new HangingBreakEvent(new Hanging(EntityType.PAINTING, at(8, 65, 8)),
                HangingBreakEvent.RemoveCause.EXPLOSION)));
    }

    @Test
    void hoppersMayNotMoveItemsAcrossTheEdge() {
        // Only the x position differs between the three: 5 is inside, 4 is outside and 6 is
        // inside.
        Inventory chestInside = container(5, 10);
        Inventory hopperOutside = container(4, 10);
        Inventory hopperInside = container(6, 10);

        // Items may not move in either direction between the chest inside and the hopper outside.
        assertTrue(cancelled(new InventoryMoveItemEvent(chestInside, hopperOutside)));
        assertTrue(cancelled(new InventoryMoveItemEvent(hopperOutside, chestInside)));
        assertFalse(cancelled(new InventoryMoveItemEvent(chestInside, hopperInside)));
        // A hopper inside may not pick up an item lying outside at x 4, but may pick one up at x
        // 6.
        assertTrue(cancelled(new InventoryPickupItemEvent(hopperInside, new Item(at(4, 64, 10), new ItemStack(Material.DIRT)))));
        assertFalse(cancelled(new InventoryPickupItemEvent(hopperInside, new Item(at(6, 65, 10), new ItemStack(Material.DIRT)))));
    }

    @Test
    void redstoneFromOutsideDoesNotPowerTheProtection() {
        // Each powered block sits next to the block its event is for: 4 beside 5 across the edge,
        // and 12 beside 11 inside.
        block(4, 64, 10).setPowered(true);
        block(12, 64, 10).setPowered(true);
        BlockRedstoneEvent fromOutside = new BlockRedstoneEvent(block(5, 64, 10), 0, 15);
        BlockRedstoneEvent fromInside = new BlockRedstoneEvent(block(11, 64, 10), 0, 15);
        Bukkit.getPluginManager().callEvent(fromOutside);
        Bukkit.getPluginManager().callEvent(fromInside);

        // Power from outside is stopped by setting the new current to 0, since BlockRedstoneEvent
        // cannot be cancelled.
        assertEquals(0, fromOutside.getNewCurrent());
        assertEquals(15, fromInside.getNewCurrent());
    }

    @Test
    void growthAndSpreadingFromOutsideStopAtTheEdge() {
        // The event's first block is the one spread into and the second is its source, so this
        // spreads from x 4 into x 5.
        assertTrue(cancelled(new BlockSpreadEvent(block(5, 63, 10), block(4, 63, 10))));
        assertFalse(cancelled(new BlockSpreadEvent(block(7, 63, 10), block(6, 63, 10))));
        assertFalse(cancelled(new BlockSpreadEvent(block(31, 63, 10), block(30, 63, 10))));
        // A tree grown from x 3 that would place a block at x 5 is cancelled as a whole.
        assertTrue(cancelled(new StructureGrowEvent(at(3, 64, 10),
                List.of(block(3, 65, 10).getState(), block(5, 66, 10).getState()))));
        assertFalse(cancelled(new StructureGrowEvent(at(8, 64, 10),
                List.of(block(8, 65, 10).getState(), block(9, 66, 10).getState()))));
    }

    private ProjectileLaunchEvent arrowFrom(Block dispenser, int directionX) {
        // The lambda reports the dispenser block as the shooter, so the arrow's starting block can
        // be found.
        BlockProjectileSource source = () -> dispenser;
        // The arrow starts at the block's centre. A directionX of 1 heads east toward the
        // protection, and -1 heads west away from it.
        Projectile arrow = new Projectile(EntityType.ARROW, dispenser.getLocation().add(0.5, 0.5, 0.5), source);
        arrow.setVelocity(new Vector(directionX, 0, 0));
        return new ProjectileLaunchEvent(arrow);
    }

    private Inventory container(int x, int z) {
        Block at = block(x, 64, z);
        // An anonymous block holder gives the inventory a block position that the edge check can
        // read.
        return Bukkit.createInventory(new BlockInventoryHolder() {
            @Override
            public Block getBlock() {
                return at;
            }

            @Override
            public Inventory getInventory() {
                return null;
            }
        }, 9, "container");
    }
}
