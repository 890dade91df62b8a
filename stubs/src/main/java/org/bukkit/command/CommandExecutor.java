// Stand-in for the Bukkit API (not the real library): runs a plug-in command.
package org.bukkit.command;

public interface CommandExecutor {

    /** Returns false to have the command's usage shown. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
