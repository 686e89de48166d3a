/*
 * Reads the plugin's settings from the FileConfiguration fetched once in the constructor, covering
 * restart timing, broadcast messages, backup and restore. Each getter reads one key on every call
 * and returns a built-in default when the key is absent. Some getters clamp numbers to a lower
 * bound, so callers can rely on those ranges.
 */
package main.serverRestart.config;

import java.io.File;
import java.time.ZoneId;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginConfig {

    private final JavaPlugin plugin;
    private final FileConfiguration cfg;

    public PluginConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        this.cfg = plugin.getConfig();
    }

    public JavaPlugin plugin() { return plugin; }
    public FileConfiguration raw() { return cfg; }

    public ZoneId zoneId() {
        String tz = cfg.getString("timezone", "Europe/Zurich");
        // An unknown or malformed zone ID makes ZoneId.of throw, so for example "Mars/Base" falls
        // back to the same default zone.
        try {
            return ZoneId.of(tz);
        } catch (Exception ignored) {
            return ZoneId.of("Europe/Zurich");
        }
    }

    public String restartType() {
        return cfg.getString("restart_time.type", "fixed");
    }

    public String fixedTime() {
        return cfg.getString("restart_time.fixed_time", "04:00");
    }

    public int relativeMinutes() {
        return cfg.getInt("restart_time.relative_minutes", 240);
    }

    public String language() {
        return cfg.getString("language", "ger");
    }

    public int messageStartMinutes() {
        return cfg.getInt("message_start", 10);
    }

    public int messageIntervalMinutes() {
        // The value is clamped to at least one minute, so a configured 0 or -3 yields 1.
        return Math.max(1, cfg.getInt("message_intervall", 5));
    }

    public int actionBarMinutes() {
        // Negative values become 0, while 0 itself stays 0.
        return Math.max(0, cfg.getInt("actionbar_time", 3));
    }

    public boolean titleBroadcastEnabled() {
        return cfg.getBoolean("title_broadcast", true);
    }

    public boolean chatBroadcastEnabled() {
        return cfg.getBoolean("chat_broadcast", true);
    }

    // --- Backup ---
    public boolean backupEnabled() {
        return cfg.getBoolean("backup.enabled", true);
    }

    public String backupPath() {
        return cfg.getString("backup.path", "backups");
    }

    public File backupRootDir() {
        // A relative path such as the default "backups" resolves against the process working
        // directory, not the plugin folder.
        return new File(backupPath());
    }

    public int backupKeep() {
        // A configured keep of 0 or less becomes 1.
        return Math.max(1, cfg.getInt("backup.keep", 5));
    }

    public boolean backupOnRestart() {
        return cfg.getBoolean("backup.trigger.restart", true);
    }

    public boolean backupOnShutdown() {
        return cfg.getBoolean("backup.trigger.shutdown", false);
    }

    public List<String> backupIgnoreNames() {
        return cfg.getStringList("backup.ignore");
    }

    // --- Restore ---
    public boolean restoreEnabled() {
        return cfg.getBoolean("restore.enabled", true);
    }

    public int restoreArmTimeoutSeconds() {
        // A configured 5 seconds becomes 10, the minimum.
        return Math.max(10, cfg.getInt("restore.arm_timeout_seconds", 60));
    }

    public int restoreCountdownSeconds() {
        // Negative values become 0.
        return Math.max(0, cfg.getInt("restore.countdown_seconds", 10));
    }

    public boolean restoreRequireEmptyServer() {
        return cfg.getBoolean("restore.require_empty_server", true);
    }

    public String restoreZipName() {
        return cfg.getString("restore.zip_name", "worlds.zip");
    }
}
