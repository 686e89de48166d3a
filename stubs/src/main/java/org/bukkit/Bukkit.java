// Stand-in for the Bukkit API, which no registry here serves: only the members ServerRestart calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

/**
 * Forwards static calls to the StandInServer set by setServer, which can replace it, where Bukkit
 * throws; unloadWorld ignores save.
 */
public final class Bukkit {

    private static StandInServer server;

    private Bukkit() {}

    public static void setServer(StandInServer running) { server = running; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static List<World> getWorlds() { return server.getWorlds(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static void broadcastMessage(String message) { server.broadcastMessage(message); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatch(sender, commandLine);
    }

    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world); }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
}
