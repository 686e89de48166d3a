// Stand-in for the Bukkit API, which no registry here serves: only the members ServerRestart calls.
package org.bukkit.command;

public abstract class Command {
}
