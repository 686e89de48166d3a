/*
 * Handles /serverrestart and its tab completion. onCommand checks the admin permission, then
 * dispatches the first argument to a handler that fetches the current services through the plugin
 * accessors; unknown or missing arguments show help. The restore branch adds an enabled check and
 * a permission check and enforces arm before confirm, then hands the shutdown to the restore
 * service. Tab completion follows the same tree with the same permissions.
 */
package main.serverRestart.command;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import main.serverRestart.ServerRestartPlugin;
import main.serverRestart.restart.RestartScheduler;
import main.serverRestart.restore.RestoreService;
import main.serverRestart.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class ServerRestartCommand implements CommandExecutor, TabCompleter {

    /**
     * Admin gates every subcommand, so restore subcommands need both this and the restore
     * permission.
     */
    private static final String PERM_ADMIN = "serverrestart.admin";
    private static final String PERM_RESTORE = "serverrestart.restore";

    private final ServerRestartPlugin plugin;

    public ServerRestartCommand(ServerRestartPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (!sender.hasPermission(PERM_ADMIN)) {
            sender.sendMessage(color("&cKeine Rechte. (" + PERM_ADMIN + ")"));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        // Locale.ROOT keeps lowercasing independent of the server locale; in a Turkish locale, for
        // example, RESTORE would otherwise not become restore.
        String sub = args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "help" -> sendHelp(sender, label);

            // status and info are aliases.
            case "status", "info" -> sendStatus(sender);

            case "backup" -> handleBackup(sender);

            case "list" -> handleList(sender);

            case "reload" -> handleReload(sender);

            // restart is an alias of restartnow.
            case "restartnow", "restart" -> handleRestartNow(sender);

            case "restore" -> handleRestore(sender, label, args);

            default -> sendHelp(sender, label);
        }

        return true;
    }

    private void sendHelp(CommandSender s, String label) {
        s.sendMessage(color("&6&lServerRestart &r&7v" + plugin.getDescription().getVersion()));
        s.sendMessage(color("&7/" + label + " &fstatus &8- zeigt Countdown / Zielzeit"));
        s.sendMessage(color("&7/" + label + " &fbackup &8- erstellt sofort ein Backup"));
        s.sendMessage(color("&7/" + label + " &flist &8- listet Backups im Ordner"));
        s.sendMessage(color("&7/" + label + " &freload &8- lädt config neu & startet Scheduler neu"));
        s.sendMessage(color("&7/" + label + " &frestartnow &8- Backup (wenn aktiv) + /restart"));
        s.sendMessage(color("&7/" + label + " &frestore ... &8- Restore System (V1.2)"));
    }

    /**
     * Shared by status, info and reload.
     */
    private void sendStatus(CommandSender s) {
        RestartScheduler rs = plugin.restartScheduler();

        // A null target time or zero remaining ticks is read as no running timer.
        LocalDateTime next = rs.getNextRestartAt();
        long remainingTicks = rs.getRemainingTicks();

        if (next == null || remainingTicks <= 0) {
            s.sendMessage(color("&cKein aktiver Restart-Timer (Scheduler läuft nicht?)."));
            return;
        }

        // Assumes 20 ticks per second; e.g. 7450 ticks give 372 s, shown as 6m and 12s.
        long remainingSeconds = Math.max(0L, remainingTicks / 20L);
        long mins = remainingSeconds / 60L;
        long secs = remainingSeconds % 60L;

        s.sendMessage(color("&6&lServerRestart &r&7Status"));
        s.sendMessage(color("&7Next Restart: &f" + rs.getNextRestartAtFormatted(
                plugin.cfg().language(),
                plugin.cfg().zoneId()
        )));
        s.sendMessage(color("&7Remaining: &f" + mins + "m " + TimeUtil.twoDigits((int) secs) + "s"));
        s.sendMessage(color("&7Mode: &f" + plugin.cfg().restartType().toLowerCase(Locale.ROOT)));
        s.sendMessage(color("&7Backup: &f" + (plugin.cfg().backupEnabled() ? "enabled" : "disabled")
                + "&7, keep=&f" + plugin.cfg().backupKeep()));
    }

    private void handleBackup(CommandSender s) {
        // Checked here so the sender gets a message; the service itself would just report success
        // when backups are off.
        if (!plugin.cfg().backupEnabled()) {
            s.sendMessage(color("&cBackup ist in der config deaktiviert."));
            return;
        }

        s.sendMessage(color("&6Backup startet..."));

        // whenComplete runs on the thread that completed the future, often an async worker, so
        // chat output and logging move back to the main thread through runTask.
        plugin.backupService().createBackupAsync("manual")
                .whenComplete((ok, err) -> {
                    // zurück in Bukkit main thread für Message-Ausgabe
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (err != null) {
                            s.sendMessage(color("&cBackup Fehler: &f" + err.getMessage()));
                            plugin.getLogger().warning("Backup Fehler: " + err.getMessage());
                            return;
                        }
                        // ok is a Boolean that can be null, so it is null-checked before unboxing.
                        if (ok != null && ok) {
                            s.sendMessage(color("&aBackup abgeschlossen."));
                        } else {
                            s.sendMessage(color("&cBackup nicht erfolgreich (siehe Konsole)."));
                        }
                    });
                });
    }

    private void handleList(CommandSender s) {
        // Lists every subdirectory of the backup path, newest first by modification time, at most
        // 10; e.g. 13 folders show 10 lines and then ... +3 weitere.
        File root = new File(plugin.cfg().backupPath());
        if (!root.exists() || !root.isDirectory()) {
            s.sendMessage(color("&cBackup-Ordner existiert nicht: &f" + root.getPath()));
            return;
        }

        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs == null || dirs.length == 0) {
            s.sendMessage(color("&7Keine Backups gefunden."));
            return;
        }

        List<File> sorted = Arrays.stream(dirs)
                .sorted(Comparator.comparingLong(File::lastModified).reversed())
                .collect(Collectors.toList());

        s.sendMessage(color("&6&lBackups &r&7(" + sorted.size() + ")"));

        int limit = Math.min(10, sorted.size());
        for (int i = 0; i < limit; i++) {
            File d = sorted.get(i);
            s.sendMessage(color("&7" + (i + 1) + ") &f" + d.getName()));
        }

        if (sorted.size() > limit) {
            s.sendMessage(color("&7... +" + (sorted.size() - limit) + " weitere"));
        }
    }

    /**
     * reloadAll replaces the scheduler, so sendStatus afterwards reports the new timer.
     */
    private void handleReload(CommandSender s) {
        plugin.reloadAll();
        s.sendMessage(color("&aConfig neu geladen. Scheduler neu gestartet."));
        sendStatus(s);
    }

    private void handleRestartNow(CommandSender s) {
        s.sendMessage(color("&6RestartNow: Backup (falls aktiv) &7→ &6/restart"));
        // The callback relays messages from the scheduler to the sender and skips null or blank
        // ones.
        plugin.restartScheduler().triggerImmediateRestart("manual_command", msg -> {
            if (msg != null && !msg.isBlank()) s.sendMessage(color(msg));
        });
    }

    // ============================================================
    // RESTORE SUBCOMMANDS
    //
    // /serverrestart restore list
    // /serverrestart restore arm
    // /serverrestart restore status
    // /serverrestart restore cancel
    // /serverrestart restore confirm <BACKUPNAME...>
    //
    // Der RestoreService regelt Arm/Confirm + Shutdown-Übergabe.
    // ============================================================

    private void handleRestore(CommandSender s, String label, String[] args) {

        // The enabled check comes before the permission check, so while restore is disabled every
        // admin gets the disabled message.
        RestoreService rs = plugin.restoreService();
        if (rs == null || !plugin.cfg().restoreEnabled()) {
            s.sendMessage(color("&cRestore ist deaktiviert (restore.enabled=false)."));
            return;
        }

        if (!s.hasPermission(PERM_RESTORE)) {
            s.sendMessage(color("&cKeine Rechte. (" + PERM_RESTORE + ")"));
            return;
        }

        // args: restore <sub> ...
        if (args.length == 1) {
            sendRestoreHelp(s, label);
            return;
        }

        String sub = args[1].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "help" -> sendRestoreHelp(s, label);

            case "list" -> {
                // Up to 15 names are shown, in the order listBackups returns them.
                List<String> backups = rs.listBackups();
                if (backups.isEmpty()) {
                    s.sendMessage(color("&7Keine Backups gefunden."));
                    return;
                }
                s.sendMessage(color("&6&lRestore Backups &r&7(" + backups.size() + ")"));
                int limit = Math.min(15, backups.size());
                for (int i = 0; i < limit; i++) {
                    s.sendMessage(color("&7" + (i + 1) + ") &f" + backups.get(i)));
                }
                if (backups.size() > limit) {
                    s.sendMessage(color("&7... +" + (backups.size() - limit) + " weitere"));
                }
            }

            case "arm" -> {
                // The sender's name is recorded as the one who armed the restore.
                rs.arm(s.getName()); // Timeout aus der config
                s.sendMessage(color("&c&lRESTORE ARMED&r &7für &f" + plugin.cfg().restoreArmTimeoutSeconds() + "s"));
                s.sendMessage(color("&7Nutze: &f/" + label + " restore confirm <Backup-Name>"));
            }

            case "status" -> {
                s.sendMessage(color("&6&lRestore Status"));
                s.sendMessage(color("&7Enabled: &f" + plugin.cfg().restoreEnabled()));
                // armedBy and armedRemainingSeconds are printed as returned, even when nothing is
                // armed.
                s.sendMessage(color("&7Armed: &f" + rs.isArmed() + " &7(by " + rs.armedBy() + ", " + rs.armedRemainingSeconds() + "s)"));
                s.sendMessage(color("&7Pending: &f" + rs.isRestorePending()));
            }

            case "cancel" -> {
                rs.cancel();
                s.sendMessage(color("&aRestore abgebrochen / disarmed."));
            }

            // Steps run in order: armed, a backup name given, empty server if required,
            // confirmRestore succeeds; each failure returns with a message before
            // beginRestoreShutdown is reached.
            case "confirm" -> {
                if (!rs.isArmed()) {
                    s.sendMessage(color("&cNicht armed. Nutze zuerst: &f/" + label + " restore arm"));
                    return;
                }

                // Backup-Name = alles nach "confirm"
                if (args.length < 3) {
                    s.sendMessage(color("&cBitte Backup-Ordner angeben. Beispiel:"));
                    s.sendMessage(color("&7/" + label + " restore confirm &fBackup-17.01.2026 22-20"));
                    return;
                }

                // Backup folder names contain a space from the timestamp pattern, so all words
                // after confirm are joined with single spaces, e.g. Backup-X and 22-20 become
                // Backup-X 22-20.
                String backupName = joinFrom(args, 2);

                // Safety: leerer Server Pflicht?
                if (plugin.cfg().restoreRequireEmptyServer() && Bukkit.getOnlinePlayers().size() > 0) {
                    s.sendMessage(color("&cRestore blockiert: Spieler sind online."));
                    s.sendMessage(color("&7(require_empty_server=true)"));
                    return;
                }

                boolean ok = rs.confirmRestore(backupName);
                if (!ok) {
                    s.sendMessage(color("&cRestore confirm fehlgeschlagen."));
                    s.sendMessage(color("&7Check: Backup existiert? worlds.zip vorhanden? armed noch aktiv?"));
                    return;
                }

                s.sendMessage(color("&c&lRESTORE STARTET&r &7→ Server stoppt jetzt kontrolliert."));
                // Übergabe an RestoreService -> ServerShutdown welcher Restore im onDisable ausführt
                rs.beginRestoreShutdown(s);
            }

            default -> sendRestoreHelp(s, label);
        }
    }

    private void sendRestoreHelp(CommandSender s, String label) {
        s.sendMessage(color("&6&lRestore (V1.2)"));
        s.sendMessage(color("&7/" + label + " restore list"));
        s.sendMessage(color("&7/" + label + " restore arm"));
        s.sendMessage(color("&7/" + label + " restore status"));
        s.sendMessage(color("&7/" + label + " restore cancel"));
        s.sendMessage(color("&7/" + label + " restore confirm <Backup-Name>"));
        s.sendMessage(color("&8Hinweis: Restore stoppt den Server und führt Restore im Shutdown aus."));
    }

    /**
     * Joins args from start to the end with single spaces; a start at or past the end gives an
     * empty string.
     */
    private String joinFrom(String[] args, int start) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (i > start) sb.append(" ");
            sb.append(args[i]);
        }
        return sb.toString();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the admin permission nothing is suggested, matching onCommand.
        if (!sender.hasPermission(PERM_ADMIN)) return Collections.emptyList();

        if (args.length == 1) {
            List<String> subs = Arrays.asList("help", "status", "backup", "list", "reload", "restartnow", "restart", "restore");
            // Subcommands are prefix-matched against the lowercased typed text; an empty argument
            // lists them all.
            String start = args[0].toLowerCase(Locale.ROOT);
            return subs.stream().filter(s -> s.startsWith(start)).collect(Collectors.toList());
        }

        // restore subcommands
        if (args.length == 2 && args[0].equalsIgnoreCase("restore")) {
            // Restore completions are hidden from senders who cannot run restore.
            if (!sender.hasPermission(PERM_RESTORE)) return Collections.emptyList();
            List<String> subs = Arrays.asList("help", "list", "arm", "status", "cancel", "confirm");
            String start = args[1].toLowerCase(Locale.ROOT);
            return subs.stream().filter(s -> s.startsWith(start)).collect(Collectors.toList());
        }

        // restore confirm <backup...> autocomplete (einfach: erste Backupnamen vorschlagen)
        if (args.length >= 3 && args[0].equalsIgnoreCase("restore") && args[1].equalsIgnoreCase("confirm")) {
            if (!sender.hasPermission(PERM_RESTORE)) return Collections.emptyList();

            // The words after confirm are joined as in confirm and prefix-matched against backup
            // names ignoring case, with at most 20 suggestions; without a restore service nothing
            // is suggested.
            List<String> backups = plugin.restoreService() != null ? plugin.restoreService().listBackups() : Collections.emptyList();
            String typed = joinFrom(args, 2).toLowerCase(Locale.ROOT);
            return backups.stream()
                    .filter(b -> b.toLowerCase(Locale.ROOT).startsWith(typed))
                    .limit(20)
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /**
     * Turns & color codes into Bukkit's section-sign codes, e.g. &c into red.
     */
    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
