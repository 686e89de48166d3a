/*
 * Each test sets up one edge case and checks what is printed or that the server keeps running. The
 * cases are a clock time already past, an unknown language, a restore without arm, zip or empty
 * server, and a backup or restore that cannot write or delete. The last test locks a world folder
 * so that deleting from it fails. It unlocks the folder afterwards so the next test's cleanup can
 * remove it.
 */
package main.serverRestart;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: timer, language, the restore's refusals, and failed backups and restores. */
class ServerRestartRulesTest extends ServerTestBase {

    @Test
    void fixedTimeAlreadyPassedTodayIsTomorrow() throws Exception {
        // HH:mm drops the seconds. At 10:30:45 the target 09:30 tomorrow lies 23 h minus 45 s
        // ahead, so the ticks divided by 20 come to at most 23 h and less than 61 s short of it.
        // This holds only if the plug-in reckons in the same zone.
        String anHourAgo = LocalTime.now(ZoneId.of("Europe/Zurich")).minusHours(1).format(DateTimeFormatter.ofPattern("HH:mm"));
        set("restart_time.fixed_time", anHourAgo);
        start();
        Matcher m = Pattern.compile("Fixed Restart: " + anHourAgo + " in (\\d+) Ticks").matcher(printed());
        assertTrue(m.find(), printed());
        long seconds = Long.parseLong(m.group(1)) / 20;
        assertTrue(seconds > 23 * 3600 - 61 && seconds <= 23 * 3600, "seconds: " + seconds);
    }

    @Test
    void unknownLanguageFallsBackToEnglishMessages() throws Exception {
        set("language", "fr");
        set("restart_time.type", "relative");
        set("restart_time.relative_minutes", 1);
        set("message_intervall", 1);
        start();
        console("join Alex");
        // A single tick must already bring the first warning, at 01:00.
        tick(1);
        assertTrue(printed().contains("[Chat an Alex] §6Server restart in §c01:00§6!"), printed());
    }

    @Test
    void restoreRefusesUnlessArmedTheBackupHasItsZipAndTheServerIsEmpty() throws Exception {
        backupDir("Backup-ohne-zip", 0);
        start();
        // Each refusal is reached in turn: not armed, armed then cancelled, no worlds.zip in the
        // folder, and a player online.
        console("serverrestart restore confirm Backup-ohne-zip");
        assertTrue(printed().contains("§cNicht armed."));
        console("serverrestart restore arm");
        console("serverrestart restore cancel");
        console("serverrestart restore status");
        assertTrue(printed().contains("§7Armed: §ffalse"));
        console("serverrestart restore arm");
        console("serverrestart restore confirm Backup-ohne-zip");
        assertTrue(printed().contains("§cRestore confirm fehlgeschlagen."));
        console("join Alex");
        console("serverrestart restore confirm Backup-ohne-zip");
        assertTrue(printed().contains("§cRestore blockiert: Spieler sind online."));
        // 40 ticks are two seconds, and the server must still be running after all these refused
        // confirms.
        tick(40);
        assertFalse(server.isStopped());
    }

    @Test
    void shutdownBackupThatFailsIsNotReportedAsDone() throws Exception {
        set("backup.trigger.shutdown", true);
        // A plain file named backups stands where the backup folder has to be created, so the
        // shutdown backup fails.
        Files.writeString(Path.of("backups"), "eine Datei, wo der Backup-Ordner hingehört");
        start();
        console("stop");
        tick(1);
        assertTrue(printed().contains("[ServerRestart] Shutdown-Backup nicht abgeschlossen."), printed());
    }

    @Test
    void restoreThatCannotDeleteAWorldFileReportsFailure() throws Exception {
        set("restore.countdown_seconds", 0);
        start();
        console("serverrestart backup");
        tickUntil("§aBackup abgeschlossen.");
        String backup = onlyZip().getParentFile().getName();
        Path locked = Files.createDirectories(Path.of("world/gesperrt"));
        Files.writeString(locked.resolve("datei.txt"), "bleibt");
        Files.writeString(locked.resolve("probe.txt"), "");
        lock(locked, true);
        try {
            // delete() really removes the probe where the lock does not hold, and then the test is
            // skipped rather than failed.
            assumeFalse(locked.resolve("probe.txt").toFile().delete(), "this machine lets any file be deleted");
            console("serverrestart restore arm");
            console("serverrestart restore confirm " + backup);
            tickUntil("Server gestoppt.");
            assertTrue(printed().contains("[ServerRestart] Restore FEHLGESCHLAGEN. Backup/Logs prüfen!"), printed());
        } finally {
            // Unlocking in finally lets the next test's cleanup delete the folder.
            lock(locked, false);
        }
    }

    /** Read-only for a user; for root, which may delete anyway, also immutable where chattr works. */
    private static void lock(Path dir, boolean on) throws Exception {
        // A folder without write permission keeps a normal user from removing its entries, but
        // root is not held back by it.
        dir.toFile().setWritable(!on);
        try {
            // chattr +i makes the folder immutable even for root. Where no chattr program exists,
            // start throws IOException and only the read-only flag remains.
            new ProcessBuilder("chattr", on ? "+i" : "-i", dir.toString()).start().waitFor();
        } catch (IOException noChattr) {
            // then the folder is only read-only
        }
    }
}
