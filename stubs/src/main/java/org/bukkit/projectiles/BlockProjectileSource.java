// Stand-in for the Bukkit API (not the real library): a block that shoots projectiles (a dispenser).
package org.bukkit.projectiles;

import org.bukkit.block.Block;

public interface BlockProjectileSource extends ProjectileSource {

    Block getBlock();
}
