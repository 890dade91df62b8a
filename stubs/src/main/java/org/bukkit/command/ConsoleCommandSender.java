// Stand-in for the Bukkit API (not the real library): the server console; holds every permission and records its messages.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {

    private final Server server;
    private final List<String> messages = new ArrayList<>();

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.output(getName(), message);
    }

    /** Messages sent to the console, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
