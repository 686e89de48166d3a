/*
 * Makes a backup of every loaded world: each world is saved on the main thread, then all world
 * folders go into one worlds.zip inside a new timestamped folder under the backup path, and the
 * oldest backup folders beyond the keep count are deleted. createBackupAsync returns a future that
 * completes with true or false; the zip and retention step runs as an async task, or inline when
 * the plugin is already disabled. createWorldBundleZip turns any exception into false after
 * logging it.
 */
package main.serverRestart.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import main.serverRestart.config.PluginConfig;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * BACKUPSYSTEM - ZIP ASYNCHRON, UNSCHÄDLICH FÜR HAUPTTHREAD
 *
 * - Welt speichern (main thread)
 * - ZIP + Retention -> async (beim Shutdown direkt)
 * - Keine FileWriter auf Main Thread
 */
public final class BackupService {

    private final JavaPlugin plugin;
    private final PluginConfig cfg;

    public BackupService(JavaPlugin plugin, PluginConfig cfg) {
        this.plugin = plugin;
        this.cfg = cfg;
    }

    /**
     * Completes with true at once when backups are disabled, so callers count that as success.
     * Otherwise the future gets the zip result, on whichever thread ran the zip.
     */
    public CompletableFuture<Boolean> createBackupAsync(String reason) {

        if (!cfg.backupEnabled()) {
            return CompletableFuture.completedFuture(true);
        }

        CompletableFuture<Boolean> future = new CompletableFuture<>();

        // 1) Welt speichern (main thread)
        Runnable saveAndZip = () -> {
            // A world that fails to save is logged and skipped; the zip still runs with whatever
            // that world has on disk.
            for (World world : Bukkit.getWorlds()) {
                try {
                    world.save();
                } catch (Exception ex) {
                    plugin.getLogger().log(Level.WARNING,
                            "Konnte Welt nicht speichern: " + world.getName(), ex);
                }
            }

            // 2) Backup async ausführen; im onDisable ist das Plugin schon deaktiviert und darf nichts mehr planen: direkt
            if (!plugin.isEnabled()) {
                future.complete(createWorldBundleZip());
                return;
            }
            // Zip and retention run off the main thread, so the future completes on a worker
            // thread and whenComplete callbacks run there.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                future.complete(createWorldBundleZip());
            });
        };
        // schon auf dem Main Thread (z.B. onDisable): sofort, sonst wartet der Aufrufer auf sich selbst
        if (Bukkit.isPrimaryThread()) saveAndZip.run();
        else Bukkit.getScheduler().runTask(plugin, saveAndZip);

        return future;
    }

    private boolean createWorldBundleZip() {
        try {
            File backupRoot = new File(cfg.backupPath());
            if (!backupRoot.exists() && !backupRoot.mkdirs()) {
                plugin.getLogger().severe("Backup-Ordner konnte nicht erstellt werden!");
                return false;
            }

            // The pattern dd.MM.yyyy HH-mm in the configured zone gives minute precision and
            // avoids a colon, which Windows forbids in file names.
            String timestamp = LocalDateTime.now(cfg.zoneId())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH-mm"));

            File backupDir = new File(backupRoot, "Backup-" + timestamp);
            // mkdirs returns false when the folder already exists, so a second backup within the
            // same minute fails with false instead of overwriting.
            if (!backupDir.mkdirs()) {
                plugin.getLogger().severe("Backup-Unterordner konnte nicht erstellt werden!");
                return false;
            }

            File zipFile = new File(backupDir, "worlds.zip");
            zipAllWorlds(zipFile.toPath(), cfg.backupIgnoreNames());

            plugin.getLogger().info("Backup erstellt: " + backupDir.getName());

            // Runs after the new folder exists, so the new backup is counted; an exception here
            // makes the result false even though the zip was written.
            applyRetention(backupRoot.toPath(), cfg.backupKeep());
            return true;

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Backup fehlgeschlagen", e);
            return false;
        }
    }

    /**
     * Each world's files go under an entry folder named after the world. A file that fails is
     * logged and skipped, so the zip can be partial while the backup is still reported as
     * successful.
     */
    private void zipAllWorlds(Path zipFile, List<String> ignore) throws IOException {

        try (FileOutputStream fos = new FileOutputStream(zipFile.toFile());
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            // Deflate level 7 on the 0 to 9 scale, between the default and the maximum.
            zos.setLevel(7);

            for (World world : Bukkit.getWorlds()) {

                Path worldDir = world.getWorldFolder().toPath();
                String worldName = world.getName();

                try (Stream<Path> paths = Files.walk(worldDir)) {
                    paths.forEach(path -> {

                        try {
                            if (Files.isSymbolicLink(path)) return;
                            if (Files.isDirectory(path)) return;

                            // Lowercased with Locale.ROOT so ignore matching does not depend on
                            // the server locale.
                            String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);

                            if (shouldIgnore(fileName, ignore)) return;

                            Path relative = worldDir.relativize(path);
                            // Backslashes from Windows paths become '/', the separator zip entry
                            // names use.
                            String entryName = worldName + "/" + relative.toString().replace("\\", "/");

                            zos.putNextEntry(new ZipEntry(entryName));
                            Files.copy(path, zos);
                            zos.closeEntry();

                        } catch (Exception ex) {
                            plugin.getLogger().log(Level.WARNING, "ZIP-Fehler bei Datei: " + path, ex);
                        }
                    });
                }
            }
        }
    }

    /**
     * Every subdirectory of the root counts, sorted oldest first by modification time, and the
     * first length minus keep are deleted. Example: 12 folders with keep 10 delete the 2 oldest;
     * keep 0 deletes every folder, the new one too.
     */
    private void applyRetention(Path backupRoot, int keep) throws IOException {

        try (Stream<Path> dirs = Files.list(backupRoot)) {

            Path[] backups = dirs
                    .filter(Files::isDirectory)
                    .sorted(Comparator.comparingLong(p -> p.toFile().lastModified()))
                    .toArray(Path[]::new);

            if (backups.length <= keep) return;

            for (int i = 0; i < backups.length - keep; i++) {
                deleteDirectory(backups[i]);
                plugin.getLogger().info("Altes Backup gelöscht: " + backups[i].getFileName());
            }
        }
    }

    private void deleteDirectory(Path path) throws IOException {
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse path order deletes children before their parent folder; a file that cannot
            // be deleted is ignored, which leaves that folder in place.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try { Files.deleteIfExists(p); }
                        catch (IOException ignored) {}
                    });
        }
    }

    /**
     * The fixed rules for session.lock, .log and .tmp apply first; user entries then match whole
     * file names ignoring case, with no wildcards, e.g. the entry uid.dat skips every file named
     * uid.dat in any world or subfolder.
     */
    private boolean shouldIgnore(String name, List<String> ignore) {
        if (name == null) return false;

        // Minecraft File Lock NICHT zippen
        if (name.equals("session.lock")) return true;

        // Logs ignorieren
        if (name.endsWith(".log")) return true;

        // Temporäre Dateien ignorieren
        if (name.endsWith(".tmp")) return true;

        // User-Ignore-Liste
        if (ignore == null) return false;

        return ignore.stream()
                .anyMatch(i -> i.equalsIgnoreCase(name));
    }
}
