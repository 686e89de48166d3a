/*
 * Counts down to a server restart, either to the next occurrence of a configured clock time or for
 * a configured number of minutes, using a Bukkit timer that runs once per second. While counting,
 * it sends action-bar countdowns and periodic title or chat broadcasts to online players. When one
 * second remains, or when triggerImmediateRestart is called, it can run an asynchronous backup.
 * Then, on the main thread, it kicks every player, dispatches the "restart" console command and
 * calls stop. The runningRestart flag lets only one restart sequence proceed at a time, and start
 * always calls stop first, so calling start again resets the countdown.
 */
package main.serverRestart.restart;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import main.serverRestart.backup.BackupService;
import main.serverRestart.config.PluginConfig;
import main.serverRestart.message.MessageService;
import main.serverRestart.util.TimeUtil;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class RestartScheduler {

    private final JavaPlugin plugin;
    private final PluginConfig cfg;
    private final MessageService messages;
    private final BackupService backupService;

    private BukkitTask task;
    /**
     * Set by whichever trigger method wins compareAndSet, so any later trigger backs off; cleared
     * only by stop.
     */
    private final AtomicBoolean runningRestart = new AtomicBoolean(false);

    /**
     * Null whenever no countdown has been set up, because stop clears it and start sets it again.
     */
    private volatile LocalDateTime nextRestartAt;
    /**
     * Mirrors the timer's local countdown for getRemainingTicks; it reads 0 when nothing is
     * counting.
     */
    private final AtomicLong remainingTicks = new AtomicLong(0);

    public RestartScheduler(JavaPlugin plugin, PluginConfig cfg, MessageService messages, BackupService backupService) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.messages = messages;
        this.backupService = backupService;
    }

    public void start() {
        // Cancelling any earlier task first keeps two timers from counting down together.
        stop();

        String type = cfg.restartType();
        final long restartTicks;

        // Any restart type other than "fixed", including null, is treated as relative.
        if ("fixed".equalsIgnoreCase(type)) {
            restartTicks = TimeUtil.fixedTimeDelayTicks(cfg.fixedTime(), cfg.zoneId());
            nextRestartAt = computeNextFixed(cfg.fixedTime(), cfg.zoneId());
            plugin.getLogger().info("Fixed Restart: " + cfg.fixedTime() + " in " + restartTicks + " Ticks");
        } else {
            // At 20 ticks per second, 30 minutes gives 30 * 60 * 20 = 36000 ticks.
            restartTicks = cfg.relativeMinutes() * 60L * 20L;
            nextRestartAt = LocalDateTime.now(cfg.zoneId()).plusMinutes(cfg.relativeMinutes());
            plugin.getLogger().info("Relative Restart: " + cfg.relativeMinutes() + " Minuten in " + restartTicks + " Ticks");
        }

        // A zero or negative delay returns without scheduling a task.
        if (restartTicks <= 0) {
            plugin.getLogger().warning("Restart-Timer ist ungueltig, Scheduler startet nicht.");
            remainingTicks.set(0);
            return;
        }

        remainingTicks.set(restartTicks);

        // Templates are resolved once here, so configuration changes apply only from the next
        // start.
        final String broadcastTpl = messages.broadcastTemplate();
        final String kickTpl = messages.kickTemplate();
        final String actionTpl = messages.actionBarTemplate();

        final long broadcastStartTicks = cfg.messageStartMinutes() * 60L * 20L;
        final long broadcastIntervalTicks = cfg.messageIntervalMinutes() * 60L * 20L;
        final long actionBarTicks = cfg.actionBarMinutes() * 60L * 20L;

        // Delay 0 and period 20 make the first run immediate and each later run one second apart.
        task = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            long remaining = restartTicks;

            @Override
            public void run() {
                if (remaining <= 0) {
                    remainingTicks.set(0);
                    return;
                }

                remainingTicks.set(remaining);

                // Restart-Sequenz bei 1 Sekunde Rest
                if (remaining <= 20) {
                    triggerRestartSequence(kickTpl);
                    return;
                }

                // Actionbar nur wenn <= X Minuten
                if (actionBarTicks > 0 && remaining <= actionBarTicks) {
                    // remaining is in ticks, and TimeUtil splits it into the minute and second
                    // values shown to players.
                    int m = TimeUtil.minutesFromTicks(remaining);
                    int s = TimeUtil.secondsFromTicks(remaining);
                    String msg = messages.format(actionTpl, m, s);
                    sendActionBar(msg);
                }

                // Broadcast ab message_start, alle message_intervall
                if (broadcastStartTicks > 0 && remaining <= broadcastStartTicks) {
                    // A broadcast fires only when remaining lands exactly on a multiple of the
                    // interval. For example, 36000 ticks with a start of 12000 and an interval of
                    // 2400 broadcasts at 12000, 9600, 7200, 4800 and 2400. The interval must be
                    // nonzero, since % 0 throws ArithmeticException.
                    if (remaining % broadcastIntervalTicks == 0) {
                        int m = TimeUtil.minutesFromTicks(remaining);
                        int s = TimeUtil.secondsFromTicks(remaining);
                        String msg = messages.format(broadcastTpl, m, s);

                        if (cfg.titleBroadcastEnabled()) sendTitle(msg);
                        if (cfg.chatBroadcastEnabled()) Bukkit.broadcastMessage(msg);
                    }
                }

                remaining -= 20;
            }
        }, 0L, 20L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Resetting the flag lets a later start or trigger run a restart again.
        runningRestart.set(false);
        remainingTicks.set(0);
        nextRestartAt = null;
    }

    public LocalDateTime getNextRestartAt() { return nextRestartAt; }
    public long getRemainingTicks() { return remainingTicks.get(); }

    /**
     * "ger" selects a day-first format, and any other language selects month-first. atZone only
     * attaches the given zone and does not convert, so the printed time is the one computed in the
     * configured zone.
     */
    public String getNextRestartAtFormatted(String language, ZoneId zoneId) {
        LocalDateTime dt = nextRestartAt;
        if (dt == null) return "-";
        if ("ger".equalsIgnoreCase(language)) {
            return dt.atZone(zoneId).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
        }
        return dt.atZone(zoneId).format(DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm", Locale.ENGLISH));
    }

    /**
     * LocalTime.parse expects ISO text such as "04:00". If today's target is not after now, the
     * next day is used, so at 05:00 a target of 04:00 means tomorrow at 04:00.
     */
    private LocalDateTime computeNextFixed(String fixedTimeHHmm, ZoneId zoneId) {
        LocalTime target = LocalTime.parse(fixedTimeHHmm);
        LocalDate today = LocalDate.now(zoneId);
        LocalDateTime candidate = LocalDateTime.of(today, target);

        LocalDateTime now = LocalDateTime.now(zoneId);
        if (!candidate.isAfter(now)) {
            candidate = candidate.plusDays(1);
        }
        return candidate;
    }

    /**
     * Startet sofort:
     *  - optional backup (async)
     *  - danach kick + restart
     */
    public void triggerImmediateRestart(String reason, Consumer<String> feedback) {
        if (!runningRestart.compareAndSet(false, true)) {
            if (feedback != null) feedback.accept("&cRestart läuft bereits.");
            return;
        }

        // The timer is cancelled directly instead of through stop, so runningRestart stays set for
        // the whole sequence.
        if (task != null) {
            task.cancel();
            task = null;
        }
        // getRemainingTicks reports one second while the backup runs.
        remainingTicks.set(20); // 1 Sekunde
        final String kickTpl = messages.kickTemplate();

        CompletableFuture<Boolean> backupFuture;
        if (cfg.backupEnabled() && cfg.backupOnRestart()) {
            if (feedback != null) feedback.accept("&6Backup startet...");
            // A null reason is passed to the backup as "restart".
            backupFuture = backupService.createBackupAsync(reason == null ? "restart" : reason);
        } else {
            backupFuture = CompletableFuture.completedFuture(true);
        }

        backupFuture.whenComplete((ok, err) -> {
            // whenComplete can run on the backup's thread, so runTask moves the kick and restart
            // onto the main server thread for the Bukkit player calls.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // An error, a false result and success all continue into the kick and restart, and
                // they differ only in the feedback sent.
                if (err != null) {
                    plugin.getLogger().severe("Backup hatte einen Fehler: " + err.getMessage());
                    if (feedback != null) feedback.accept("&cBackup Fehler: &f" + err.getMessage());
                } else if (ok != null && ok) {
                    if (feedback != null) feedback.accept("&aBackup abgeschlossen.");
                } else {
                    if (feedback != null) feedback.accept("&cBackup nicht erfolgreich (Server restartet trotzdem).");
                }

                // kick
                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.kickPlayer(messages.format(kickTpl, 0, 0));
                }

                // restart
                plugin.getLogger().info("Server wird jetzt neugestartet...");
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "restart");

                // stop runs after the command is dispatched, which clears the flag and the timing
                // state.
                stop();
            });
        });
    }

    // ---- intern

    private void triggerRestartSequence(String kickTpl) {
        // Called on every timer run once remaining is 20 or less, and only the first call
        // proceeds.
        if (!runningRestart.compareAndSet(false, true)) return;

        plugin.getLogger().info("Restart-Sequence gestartet...");

        CompletableFuture<Boolean> backupFuture;
        if (cfg.backupEnabled() && cfg.backupOnRestart()) {
            plugin.getLogger().info("Backup vor Restart startet (async)...");
            backupFuture = backupService.createBackupAsync("restart");
        } else {
            backupFuture = CompletableFuture.completedFuture(true);
        }

        backupFuture.whenComplete((ok, err) -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // On an exceptional completion ok is null, so both the severe line and the warning
                // below are logged.
                if (err != null) plugin.getLogger().severe("Backup hatte einen Fehler: " + err.getMessage());
                if (ok != null && ok) plugin.getLogger().info("Backup abgeschlossen.");
                else plugin.getLogger().warning("Backup nicht erfolgreich (Server restartet trotzdem).");

                // kick
                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.kickPlayer(messages.format(kickTpl, 0, 0));
                }

                // restart
                plugin.getLogger().info("Server wird jetzt neugestartet...");
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "restart");

                stop();
            });
        });
    }

    private void sendActionBar(String msg) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // msg already carries section-sign colors and is sent as a plain text component to
            // each player's action bar.
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(msg));
        }
    }

    private void sendTitle(String msg) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The title fades in over 10 ticks, stays for 40 and fades out over 10, with an empty
            // subtitle.
            p.sendTitle(msg, "", 10, 40, 10);
        }
    }
}
