// Stand-in for the Bukkit API, which no registry here serves: only the members ServerRestart calls.
package org.bukkit.command;

public interface CommandSender {

    boolean hasPermission(String name);

    void sendMessage(String message);

    String getName();
}
