// Stand-in for the Vault API (not the real library): the plug-in the host registers as "Vault"; the economy is a separate service.
package net.milkbowl.vault;

import org.bukkit.plugin.java.JavaPlugin;

public class VaultPlugin extends JavaPlugin {
}
