// Stand-in for the Bukkit API, which no registry here serves: only the members ServerRestart calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private PluginDescriptionFile description;
    private File configFile;
    private URLClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Called by the server after it has loaded the plug-in from its jar. */
    public final void init(PluginDescriptionFile description, File dataFolder, URLClassLoader loader, PrintStream out) {
        this.description = description;
        this.configFile = new File(dataFolder, "config.yml");
        this.loader = loader;
        for (String name : description.getCommands().keySet()) {
            commands.put(name, new PluginCommand());
        }
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + description.getName() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
    }

    /** Called by the server: marks the plug-in enabled, then onEnable; disabled first, then onDisable. */
    public final void setEnabled(boolean enabled) {
        // Runs onEnable or onDisable even when the state is unchanged; Bukkit acts only on a
        // change.
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() { return enabled; }

    public void onEnable() {}

    public void onDisable() {}

    /** Copies config.yml out of the plug-in's jar into its data folder when it is not there yet. */
    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        configFile.getParentFile().mkdirs();
        try (InputStream in = loader.findResource("config.yml").openStream()) {
            Files.copy(in, configFile.toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Missing keys get no defaults here; Bukkit sets the jar's config.yml as defaults.
        config = FileConfiguration.loadConfiguration(configFile);
    }

    public PluginCommand getCommand(String name) { return commands.get(name); }

    public PluginDescriptionFile getDescription() { return description; }

    public Logger getLogger() { return logger; }
}
