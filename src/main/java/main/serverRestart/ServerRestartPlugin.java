/*
 * Bukkit plugin entry point that builds one shared PluginConfig and the services around it,
 * registers the serverrestart command handler and starts the restart scheduler on enable. On
 * disable it stops the scheduler, then either runs a pending restore and returns, or waits for an
 * optional shutdown backup. reloadAll rebuilds every service from the reread config and restarts
 * the scheduler, so code holding old service instances must fetch them again through the
 * accessors.
 */
package main.serverRestart;

import java.util.concurrent.TimeUnit;

import main.serverRestart.backup.BackupService;
import main.serverRestart.command.ServerRestartCommand;
import main.serverRestart.config.PluginConfig;
import main.serverRestart.message.MessageService;
import main.serverRestart.restart.RestartScheduler;
import main.serverRestart.restore.RestoreService;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * ServerRestartPlugin
 *
 * - Backup-ZIP asynchron ohne Hauptthread freeze
 * - Crash/Shutdown Backup Safety
 * - Manueller Befehl: /serverrestart backup
 *
 * Commands:
 * - /serverrestart status
 * - /serverrestart backup
 * - /serverrestart list
 * - /serverrestart reload
 * - /serverrestart info
 * - /serverrestart restartnow
 * - /serverrestart restore ...
 */
public final class ServerRestartPlugin extends JavaPlugin {

    /**
     * Null until onEnable runs initServices, which is why onDisable null-checks them; reloadAll
     * swaps all five for new instances.
     */
    private PluginConfig cfg;
    private MessageService messages;
    private BackupService backupService;
    private RestartScheduler restartScheduler;
    private RestoreService restoreService;


    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists, and runs before initServices so the
        // services are built after it is in place.
        saveDefaultConfig();

        initServices();

        // Bukkit returns null here when the command is not declared in plugin.yml; the plugin then
        // keeps running without a command.
        PluginCommand cmd = getCommand("serverrestart");
        if (cmd != null) {
            ServerRestartCommand exec = new ServerRestartCommand(this);
            cmd.setExecutor(exec);
            cmd.setTabCompleter(exec);
        } else {
            getLogger().warning("Command 'serverrestart' nicht gefunden (plugin.yml prüfen).");
        }

        getLogger().info("ServerRestart v" + getDescription().getVersion() + " aktiviert.");

        // Start Scheduler
        restartScheduler.start();
    }

    @Override
    public void onDisable() {
        // Scheduler stoppen
        if (restartScheduler != null) {
            // Stopped first so no scheduled restart or backup fires while the plugin shuts down.
            restartScheduler.stop();
        }

		try {
			if (restoreService != null && restoreService.isRestorePending()) {
				getLogger().warning("RESTORE PENDING -> Restore wird jetzt im Shutdown ausgeführt!");
				// A pending restore takes over the shutdown: on success or failure the method
				// returns, so the shutdown backup below is skipped; only an exception falls
				// through to it.
				boolean ok = restoreService.performRestoreOnShutdown();
				if (ok) {
					getLogger().info("Restore abgeschlossen. Server ist jetzt gestoppt – bitte neu starten.");
				} else {
					getLogger().severe("Restore FEHLGESCHLAGEN. Backup/Logs prüfen!");
				}
				// Wichtig: nach Restore nicht mehr normal backupen/aufräumen -> einfach raus
				return;
			}
		} catch (Exception ex) {
			getLogger().severe("Restore im Shutdown hat einen Fehler: " + ex.getMessage());
			// Weiter mit normalem Ablauf (Shutdown Backup optional) – ist aber im Crash-Zustand riskant.
		}

		
        // Shutdown Safety Backup: NUR wenn aktiviert und Config erlaubt
        if (cfg != null && backupService != null && cfg.backupEnabled() && cfg.backupOnShutdown()) {
            getLogger().info("Shutdown-Backup wird erstellt...");
            try {
                // Blocks for at most 10 seconds; a timeout or failure ends in the catch with a
                // warning. When onDisable runs on the main thread, the plugin is already disabled
                // and createBackupAsync saves and zips inline, so the future is normally complete
                // before get.
                boolean ok = backupService.createBackupAsync("shutdown")
                        .get(10, TimeUnit.SECONDS);
                if (ok) getLogger().info("Shutdown-Backup abgeschlossen.");
                else getLogger().warning("Shutdown-Backup nicht abgeschlossen.");
            } catch (Exception ex) {
                getLogger().warning("Shutdown-Backup nicht abgeschlossen: " + ex.getMessage());
            }
        }

        getLogger().info("ServerRestart deaktiviert.");
    }

    /**
     * Wird vom Command "reload" genutzt.
     */
    public void reloadAll() {
        // Rereads config.yml before initServices builds a new PluginConfig from the plugin.
        reloadConfig();
        // alten Timer stoppen, sonst läuft er neben dem neuen weiter
        if (restartScheduler != null) {
            restartScheduler.stop();
        }
        initServices();
        if (restartScheduler != null) {
            restartScheduler.start();
        }
    }

    /**
     * Order matters: cfg is built first because every service takes it, and messages and
     * backupService exist before the scheduler that receives them.
     */
    private void initServices() {
        this.cfg = new PluginConfig(this);
        this.messages = new MessageService(cfg);
        this.backupService = new BackupService(this, cfg);
        this.restartScheduler = new RestartScheduler(this, cfg, messages, backupService);
		this.restoreService = new RestoreService(this, cfg, messages);
    }

    /**
     * These return the current instances; after reloadAll they are new objects, so callers look
     * them up each time instead of keeping them.
     */
    public PluginConfig cfg() { return cfg; }
    public MessageService messages() { return messages; }
    public BackupService backupService() { return backupService; }
    public RestartScheduler restartScheduler() { return restartScheduler; }
	public RestoreService restoreService() { return restoreService; }

}
