// Stand-in for the Bukkit API, which no registry here serves: only the members ServerRestart calls.
package org.bukkit.plugin;

/** What the scheduler keeps tasks by; the plug-in calls nothing on it. */
public interface Plugin {
}
