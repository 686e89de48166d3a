// Stand-in for the Bukkit API, which no registry here serves: only the members ServerRestart calls.
package org.bukkit.plugin;

/** What the scheduler keeps tasks by; a disabled plug-in may schedule none. */
public interface Plugin {
    boolean isEnabled();
}
