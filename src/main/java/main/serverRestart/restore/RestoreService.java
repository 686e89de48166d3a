/*
 * Runs a guarded restore of server worlds from a backup folder. A sender with the restore
 * permission arms the service for a configured timeout, then confirms a named backup directory
 * that must hold the configured zip, which marks a restore as pending. beginRestoreShutdown warns
 * players, optionally counts down on the scheduler, kicks everyone and dispatches the console stop
 * command. performRestoreOnShutdown acts only when a restore is pending: it saves and unloads
 * every loaded world, deletes their folders and extracts the zip into the working directory. The
 * arm deadline, arming name, pending name and pending flag are shared across these calls, and
 * cancel clears all four.
 */
package main.serverRestart.restore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import main.serverRestart.config.PluginConfig;
import main.serverRestart.message.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class RestoreService {

    private static final String PERM_RESTORE = "serverrestart.restore";

    private final JavaPlugin plugin;
    private final PluginConfig cfg;
    private final MessageService messages;

    /**
     * Epoch-millis deadline; 0 means disarmed. isArmed uses <=, so arming at t=1000 with a 30 s
     * timeout stays armed through t=31000.
     */
    private volatile long armedUntilMillis = 0L;
    private volatile String armedBy = null;
    private volatile String pendingBackupName = null;

    /**
     * Set only by confirmRestore and cleared only by cancel, which also runs after a successful
     * restore.
     */
    private final AtomicBoolean restorePending = new AtomicBoolean(false);

    public RestoreService(JavaPlugin plugin, PluginConfig cfg, MessageService messages) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.messages = messages;
    }

    public boolean canRestore(CommandSender sender) {
        return sender != null && sender.hasPermission(PERM_RESTORE);
    }

    public boolean isArmed() {
        // Disabling restore in the config disarms immediately, whatever the deadline.
        return cfg.restoreEnabled() && System.currentTimeMillis() <= armedUntilMillis;
    }

    public String armedBy() {
        return armedBy == null ? "-" : armedBy;
    }

    public long armedRemainingSeconds() {
        // Division truncates, so 1999 ms left reports 1 s; an expired deadline gives a negative or
        // zero quotient, clamped to 0.
        long left = armedUntilMillis - System.currentTimeMillis();
        return Math.max(0, left / 1000L);
    }

    public boolean isRestorePending() {
        return restorePending.get();
    }

    /**
     * Names of backup subdirectories, newest lastModified first; a missing or non-directory path,
     * or a null listing, yields an empty immutable list.
     */
    public List<String> listBackups() {
        File root = new File(cfg.backupPath());
        if (!root.exists() || !root.isDirectory()) return Collections.emptyList();

        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs == null) return Collections.emptyList();

        List<File> sorted = Arrays.stream(dirs)
                .sorted(Comparator.comparingLong(File::lastModified).reversed())
                .toList();

        List<String> out = new ArrayList<>();
        for (File d : sorted) out.add(d.getName());
        return out;
    }

    /**
     * Re-arming overwrites the arming name and restarts the timeout; multiplying by 1000L keeps
     * the deadline arithmetic in long.
     */
    public void arm(String who) {
        if (!cfg.restoreEnabled()) return;
        armedBy = (who == null ? "unknown" : who);
        armedUntilMillis = System.currentTimeMillis() + (cfg.restoreArmTimeoutSeconds() * 1000L);
    }

    public void cancel() {
        armedUntilMillis = 0L;
        armedBy = null;
        pendingBackupName = null;
        restorePending.set(false);
    }

    /**
     * Returns false without telling which check failed; success records the name and sets the
     * pending flag but leaves the arm deadline as it is.
     */
    public boolean confirmRestore(String backupName) {
        if (!cfg.restoreEnabled()) return false;
        if (!isArmed()) return false;
        // With the empty-server option on, a single online player blocks confirmation.
        if (cfg.restoreRequireEmptyServer() && Bukkit.getOnlinePlayers().size() > 0) return false;
        if (backupName == null || backupName.isBlank()) return false;

        File backupDir = new File(cfg.backupPath(), backupName);
        File zip = new File(backupDir, cfg.restoreZipName());
        if (!backupDir.exists() || !backupDir.isDirectory()) return false;
        if (!zip.exists() || !zip.isFile()) return false;

        pendingBackupName = backupName;
        restorePending.set(true);
        return true;
    }

    public boolean performRestoreOnShutdown() {
        // The flag and the name must both be set; the name is read once into a local so later
        // steps use one value.
        if (!restorePending.get() || pendingBackupName == null) return false;

        String backupName = pendingBackupName;
        File backupDir = new File(cfg.backupPath(), backupName);
        File zipFile = new File(backupDir, cfg.restoreZipName());

        plugin.getLogger().warning("Restore startet aus Backup: " + backupName);
        long start = System.currentTimeMillis();

        try {
            // save and unload worlds so their folders can be replaced
            List<World> worlds = new ArrayList<>(Bukkit.getWorlds());
            // Save failures are logged per world and the loop continues.
            for (World w : worlds) {
                try {
                    w.setAutoSave(false);
                    w.save();
                } catch (Exception ex) {
                    plugin.getLogger().log(Level.WARNING, "World save failed: " + w.getName(), ex);
                }
            }
            for (World w : worlds) {
                try {
                    // Passing false skips saving on unload because each world was just saved; a
                    // failed unload is logged and the next world is tried.
                    Bukkit.unloadWorld(w, false);
                } catch (Exception ex) {
                    plugin.getLogger().log(Level.WARNING, "World unload failed: " + w.getName(), ex);
                }
            }

            // delete existing world folders listed by getWorldFolder() (then replace with bundle)
            for (World w : worlds) {
                File folder = w.getWorldFolder();
                if (folder != null && folder.exists()) {
                    // An I/O error here leaves deleteDirectory as an exception, skips the
                    // remaining steps and lands in the catch below, so the pending state stays
                    // set.
                    deleteDirectory(folder.toPath());
                    plugin.getLogger().info("Deleted world folder: " + folder.getName());
                }
            }

            // extract bundle zip into server root
            Path serverRoot = Paths.get(".").toAbsolutePath().normalize();
            unzipWorldBundle(zipFile.toPath(), serverRoot);

            long ms = System.currentTimeMillis() - start;
            plugin.getLogger().info("Restore fertig in " + ms + "ms.");
            // Clears arming and pending state only after extraction succeeded.
            cancel();
            return true;
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Restore fehlgeschlagen", ex);
            return false;
        }
    }

    private void deleteDirectory(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Files.walk yields a directory before its contents; reverse ordering puts children
            // first, so each directory is already empty when deleted.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        // Wrapping lets the IOException leave the lambda; it escapes as
                        // UncheckedIOException and is caught by the generic catch in
                        // performRestoreOnShutdown.
                        try { Files.deleteIfExists(p); } catch (IOException ex) { throw new UncheckedIOException(ex); }
                    });
        }
    }

    private void unzipWorldBundle(Path zip, Path serverRoot) throws IOException {
        if (!Files.exists(zip)) throw new FileNotFoundException(zip.toString());

        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    zis.closeEntry();
                    continue;
                }

                // Backslash separators become slashes so such names resolve into subdirectories.
                String name = entry.getName().replace("\\", "/");
                Path out = serverRoot.resolve(name).normalize();

                // skip entries that would escape the server root
                if (!out.startsWith(serverRoot)) {
                    plugin.getLogger().warning("Blocked suspicious zip entry: " + name);
                    zis.closeEntry();
                    continue;
                }

                // Directory entries are skipped, so parents are created for each file entry.
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes and overwrites any existing file.
                Files.copy(zis, out, StandardCopyOption.REPLACE_EXISTING);

                zis.closeEntry();
            }
        }
    }

    /**
     * Spieler kicken und Server stoppen (gibt Countdown).
     */
    public void beginRestoreShutdown(CommandSender sender) {
        int cd = cfg.restoreCountdownSeconds();

        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(messages.format("&cServer stoppt für Restore...", 0, 0));
        }

        // A zero or negative countdown stops at once.
        if (cd <= 0) {
            stopNow(sender);
            return;
        }

        // Runs every 20 ticks starting immediately; with cd=3 it broadcasts 3, 2, 1 and stops on
        // the fourth run.
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            int left = cd;

            @Override
            public void run() {
                if (left <= 0) {
                    // cancelTasks cancels every task of this plugin, not just this timer.
                    Bukkit.getScheduler().cancelTasks(plugin);
                    stopNow(sender);
                    return;
                }

                Bukkit.broadcastMessage(color("&cRestore: Server stoppt in &f" + left + "s&c..."));
                left--;
            }
        }, 0L, 20L);
    }

    private void stopNow(CommandSender sender) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.kickPlayer(color("&cRestore gestartet. Server wird neu gestartet."));
        }

        plugin.getLogger().warning("Server wird jetzt gestoppt für Restore...");

        // Players are kicked first, then stop is issued as the console.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "stop");
    }

    private String color(String s) {
        // Null becomes an empty string before & codes are translated.
        return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s);
    }
}
