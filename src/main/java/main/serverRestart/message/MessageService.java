/*
 * Looks up message templates under "messages.<language>.<key>" in the plugin configuration and
 * turns '&' color codes into chat colors, while format fills the {minutes} and {seconds}
 * placeholders with two-digit values.
 */
package main.serverRestart.message;

import main.serverRestart.config.PluginConfig;
import main.serverRestart.util.TimeUtil;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

public final class MessageService {

    private final PluginConfig cfg;

    public MessageService(PluginConfig cfg) {
        this.cfg = cfg;
    }

    public String broadcastTemplate() {
        return getTemplate("broadcast_message");
    }

    public String kickTemplate() {
        return getTemplate("kick_message");
    }

    public String actionBarTemplate() {
        return getTemplate("actionbar_message");
    }

    public String format(String template, int minutes, int seconds) {
        // A null template is treated as empty, so format never fails on missing text.
        if (template == null) template = "";
        return color(template
                .replace("{minutes}", TimeUtil.twoDigits(minutes))
                .replace("{seconds}", TimeUtil.twoDigits(seconds)));
    }

    private String getTemplate(String key) {
        FileConfiguration c = cfg.raw();
        String lang = cfg.language();
        String msg = c.getString("messages." + lang + "." + key);
        // A key missing in the configured language falls back to the "en" entry, and then to an
        // empty string.
        if (msg == null) msg = c.getString("messages.en." + key, "");
        return color(msg);
    }

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s);
    }
}
