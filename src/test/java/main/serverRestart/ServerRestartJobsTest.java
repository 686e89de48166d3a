/*
 * Each test edits config keys, starts the StandInServer with ServerRestart loaded, and drives it
 * with console lines and ticks. It then checks the printed output and the files in the working
 * directory. Console lines take effect at once, but timers only advance when the test ticks, and
 * tickUntil keeps ticking while asynchronous backups run. All output is one growing text, so order
 * checks compare indexOf positions and counts come from splitting that text.
 */
package main.serverRestart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** One test a job of /serverrestart, through the plug-in as the stand-in server loads it. */
class ServerRestartJobsTest extends ServerTestBase {

    @Test
    void startWritesConfigAndStartsTimer() throws Exception {
        // Nothing is set here, so the fixed restart time 04:00 in the log line comes from the
        // shipped config.
        start();
        assertTrue(new File("plugins/ServerRestart/config.yml").isFile());
        assertTrue(printed().contains("[ServerRestart] ServerRestart v1.2 aktiviert."));
        assertTrue(printed().contains("[ServerRestart] Fixed Restart: 04:00 in "));
    }

    @Test
    void scheduledRestartWarnsThenBacksUpKicksAndRestarts() throws Exception {
        set("restart_time.type", "relative");
        set("restart_time.relative_minutes", 2);
        set("message_intervall", 1);
        set("actionbar_time", 1);
        start();
        // No timer task runs before the first tick, so Alex is online in time to receive even the
        // first warning.
        console("join Alex");
        tickUntil("Server gestoppt.");
        String out = printed();
        assertTrue(out.contains("[Title an Alex] §6Server-Neustart in §c02:00§6!"));
        assertTrue(out.contains("[Chat an Alex] §6Server-Neustart in §c01:00§6!"));
        // split with limit -1 keeps empty pieces, so the number of pieces minus one is the number
        // of occurrences: two warnings give three pieces.
        assertEquals(2, out.split("\\[Chat an Alex] §6Server-Neustart", -1).length - 1);
        // The action bar must show 00:02 but not 01:01, so it only appears close to the restart.
        assertFalse(out.contains("[ActionBar an Alex] §eNeustart in §c01:01"));
        assertTrue(out.contains("[ActionBar an Alex] §eNeustart in §c00:02"));
        assertTrue(out.contains("[Kick an Alex] §cServer startet neu."));
        // The backup has to be logged before the server stops.
        assertTrue(out.indexOf("Backup erstellt") < out.indexOf("Server stoppt (restart)"));
        assertTrue(onlyZip().isFile());
    }

    @Test
    void helpForNoArgumentHelpAndUnknownWord() throws Exception {
        start();
        // No argument, help with a leading slash, and an unknown word must each print the full
        // help. The restore line appears once per help, so three helps count three.
        console("serverrestart");
        console("/serverrestart help");
        console("serverrestart quatsch");
        assertEquals(3, printed().split("§7/serverrestart §frestore", -1).length - 1);
    }

    @Test
    void statusShowsNextRestartRemainingModeAndBackup() throws Exception {
        start();
        console("serverrestart info");
        // (?s) lets .* cross line breaks, so other lines may come between these, while each
        // matched line ends right after its value. fixed, enabled and keep=5 come from the shipped
        // config.
        assertTrue(printed().matches("(?s).*Next Restart: §f\\d\\d\\.\\d\\d\\.\\d{4} 04:00\n.*Remaining: §f\\d+m \\d\\ds\n"
                + ".*Mode: §ffixed\n.*Backup: §fenabled§7, keep=§f5\n.*"), printed());
    }

    @Test
    void backupZipsWorldsWithoutIgnoredFilesAndKeepsTheNewest() throws Exception {
        set("backup.keep", 2);
        set("backup.ignore", List.of("Notes.txt"));
        // latest.log, chunk.tmp and notes.txt must all stay out of the zip, notes.txt even though
        // the ignore entry is spelled Notes.txt. None of the level.dat entries expected below is
        // written here.
        for (String name : List.of("region/r.0.0.mca", "latest.log", "chunk.tmp", "notes.txt")) {
            Files.createDirectories(Path.of("world/region"));
            Files.writeString(Path.of("world", name), name);
        }
        // With keep 2, these two folders plus the new backup make three. The two-hour-old one must
        // go and the one-hour-old one stay.
        backupDir("Backup-alt", 7_200_000);
        backupDir("Backup-mittel", 3_600_000);
        start();
        console("serverrestart backup");
        tickUntil("§aBackup abgeschlossen.");
        assertTrue(printed().contains("Altes Backup gelöscht: Backup-alt"));
        // Once Backup-alt is deleted and Backup-mittel is filtered out, the only folder left is
        // the new backup.
        File newest = new File("backups").listFiles((dir, name) -> !name.equals("Backup-mittel"))[0];
        assertEquals(Set.of("Backup-mittel", newest.getName()), Set.of(new File("backups").list()));
        try (ZipFile zip = new ZipFile(new File(newest, "worlds.zip"))) {
            assertEquals(Set.of("world/level.dat", "world/region/r.0.0.mca", "world_nether/level.dat", "world_the_end/level.dat"),
                    zip.stream().map(ZipEntry::getName).collect(Collectors.toSet()));
        }
    }

    @Test
    void listShowsBackupsNewestFirst() throws Exception {
        // Alphabetical order would put Backup-alt first, so the expected order follows the ages
        // set here: one minute against two hours.
        backupDir("Backup-alt", 7_200_000);
        backupDir("Backup-neu", 60_000);
        start();
        console("serverrestart list");
        assertTrue(printed().contains("§6§lBackups §r§7(2)\n§71) §fBackup-neu\n§72) §fBackup-alt\n"), printed());
    }

    @Test
    void reloadReadsConfigAndReplacesTheTimer() throws Exception {
        set("restart_time.type", "relative");
        set("restart_time.relative_minutes", 1);
        start();
        set("restart_time.relative_minutes", 5);
        // The file now says five minutes, while the running timer still counts the one minute read
        // at start.
        console("serverrestart reload");
        assertTrue(printed().contains("§aConfig neu geladen. Scheduler neu gestartet.\n§6§lServerRestart §r§7Status"));
        // 1300 ticks at 20 a second are 65 s, past the 60 s of the old timer. No restart sequence
        // shows that reload replaced it, and 3m 56s left fits a five-minute timer started at the
        // reload.
        tick(1300);
        console("serverrestart status");
        assertFalse(printed().contains("Restart-Sequence gestartet"));
        assertTrue(printed().contains("Remaining: §f3m 56s"), printed());
    }

    @Test
    void restartNowBacksUpKicksAndRestarts() throws Exception {
        start();
        console("join Alex");
        console("serverrestart restartnow");
        tickUntil("Server gestoppt.");
        String out = printed();
        // The backup must finish before Alex is kicked, and the stop must come as a restart.
        assertTrue(out.indexOf("§aBackup abgeschlossen.") < out.indexOf("[Kick an Alex] §cServer startet neu."));
        assertTrue(out.contains("Server stoppt (restart)"));
        assertTrue(onlyZip().isFile());
    }

    @Test
    void stopWithShutdownTriggerLeavesABackup() throws Exception {
        set("backup.trigger.shutdown", true);
        start();
        // stop only sets a flag. The next tick disables the plug-in, and a disabled plug-in may
        // schedule nothing, so the shutdown backup must be done inside onDisable to be reported
        // after this one tick.
        console("stop");
        tick(1);
        assertTrue(printed().contains("[ServerRestart] Shutdown-Backup abgeschlossen."), printed());
        assertTrue(onlyZip().isFile());
    }

    @Test
    void restoreConfirmCountsDownStopsAndReplacesTheWorlds() throws Exception {
        set("restore.countdown_seconds", 1);
        start();
        console("serverrestart backup");
        tickUntil("§aBackup abgeschlossen.");
        // restore confirm takes the name of the one dated backup folder.
        String backup = onlyZip().getParentFile().getName();
        // This file is written after the backup, so it must be gone once the worlds are replaced
        // from it.
        Files.writeString(Path.of("world/nach-dem-backup.txt"), "weg damit");
        console("serverrestart restore arm");
        console("serverrestart restore confirm " + backup);
        tickUntil("Server gestoppt.");
        assertTrue(printed().contains("§cRestore: Server stoppt in §f1s§c..."));
        assertTrue(printed().contains("[ServerRestart] Restore abgeschlossen."));
        assertFalse(new File("world/nach-dem-backup.txt").exists());
        assertTrue(new File("world/level.dat").isFile() && new File("world_the_end/level.dat").isFile());
    }

    @Test
    void tabCompletesSubCommandsRestoreCommandsAndBackupNames() throws Exception {
        backupDir("Backup-11.12.2026 08-00", 0);
        start();
        // The expected list is not in alphabetical order, so the order the plug-in returns is part
        // of the check.
        assertEquals(List.of("reload", "restartnow", "restart", "restore"), server.complete(Bukkit.getConsoleSender(), "serverrestart re"));
        assertEquals(List.of("cancel", "confirm"), server.complete(Bukkit.getConsoleSender(), "serverrestart restore c"));
        // complete splits on single spaces, so the name arrives as two arguments,
        // backup-11.12.2026 and 0, yet the whole name with its space must come back. The
        // lower-case b requires a match that ignores case.
        assertEquals(List.of("Backup-11.12.2026 08-00"),
                server.complete(Bukkit.getConsoleSender(), "serverrestart restore confirm backup-11.12.2026 0"));
    }

    @Test
    void sendersWithoutPermissionGetKeineRechte() throws Exception {
        start();
        console("join Alex");
        // Bea holds only serverrestart.admin, and the restore subcommand still refuses her, asking
        // for serverrestart.restore.
        console("join Bea serverrestart.admin");
        console("as Alex serverrestart status");
        console("as Bea serverrestart restore list");
        assertTrue(printed().contains("[Chat an Alex] §cKeine Rechte. (serverrestart.admin)"));
        assertTrue(printed().contains("[Chat an Bea] §cKeine Rechte. (serverrestart.restore)"));
        // Neither refused sender may get any status text.
        assertFalse(printed().contains("Status"));
    }
}
