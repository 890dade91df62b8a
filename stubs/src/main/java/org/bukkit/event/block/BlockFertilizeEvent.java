// Stand-in for the Bukkit API (not the real library): bone meal is about to change the listed blocks.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockFertilizeEvent extends Event implements Cancellable {

    private final Player player;
    private final List<BlockState> blocks;
    private boolean cancelled;

    /** The player is null when a dispenser fertilizes. */
    public BlockFertilizeEvent(Player player, List<BlockState> blocks) {
        this.player = player;
        this.blocks = blocks;
    }

    public Player getPlayer() {
        return player;
    }

    public List<BlockState> getBlocks() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
