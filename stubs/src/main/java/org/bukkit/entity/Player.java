// Stand-in for the Bukkit API (not the real library): a connected (or known) player; records what it is sent.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.projectiles.ProjectileSource;

public class Player extends HumanEntity implements OfflinePlayer, CommandSender, ProjectileSource {

    private final List<String> messages = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final Spigot spigot = new Spigot();
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(UUID uniqueId, String name) {
        super(uniqueId, name);
    }

    /** Chat messages received, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    /** Action-bar texts received (legacy text), oldest first. */
    public List<String> getActionBars() {
        return actionBars;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        output(message);
    }

    public Spigot spigot() {
        return spigot;
    }

    @Override
    public boolean isOnline() {
        Server server = Bukkit.getServer();
        return server != null && server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    /** Fires PlayerTeleportEvent; unless cancelled moves there (PlayerChangedWorldEvent when the world changes). */
    @Override
    public boolean teleport(Location target) {
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, target.clone(),
                PlayerTeleportEvent.TeleportCause.PLUGIN);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        setLocation(event.getTo());
        if (from != null && from.getWorld() != getWorld()) {
            Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
        return true;
    }

    /** Host API: walks to a position, firing PlayerMoveEvent; returns false when a listener cancelled it. */
    public boolean move(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to.clone());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        setLocation(event.getTo());
        return true;
    }

    /** Fires PlayerGameModeChangeEvent and applies the mode unless it was cancelled. */
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) {
            return;
        }
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            gameMode = mode;
        }
    }

    /** The client is not simulated, so there is nothing to resend. */
    public void updateInventory() {
    }

    /** Particles are not drawn. */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
    }

    private void output(String text) {
        Server server = Bukkit.getServer();
        if (server != null) {
            server.output(getName(), text);
        }
    }

    /** The chat-component side of a player. */
    public class Spigot {

        /** Action-bar components are recorded in getActionBars(); any other position counts as chat. */
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (position == ChatMessageType.ACTION_BAR) {
                actionBars.add(text);
                output("[ACTIONBAR] " + text);
            } else {
                Player.this.sendMessage(text);
            }
        }
    }
}
