// Stand-in for a Minecraft server, which no registry here serves: just enough to load and run ServerRestart.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Runs in the working directory, as a Minecraft server does: plug-ins from plugins/*.jar, the worlds
 * world, world_nether and world_the_end, 20 ticks a second, console lines from standard input.
 * Built-ins: stop, restart, join &lt;name&gt; [permission...], as &lt;name&gt; &lt;command&gt;; a line ending in a Tab
 * prints the completions of what stands before it.
 */
public final class StandInServer {

    final PrintStream out;
    final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Thread mainThread = Thread.currentThread();
    private final Scheduler scheduler = new Scheduler();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private boolean stopping;
    private boolean stopped;

    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public void sendMessage(String message) { out.println(message); }

        @Override
        public String getName() { return "CONSOLE"; }
    };

    public StandInServer(PrintStream out) {
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        server.start(jars == null ? List.of() : Arrays.asList(jars));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) server.consoleLines.add(line);
            } catch (Exception ignored) {
                // no console left: the server keeps running
            }
        });
        reader.setDaemon(true);
        reader.start();
        while (!server.isStopped()) {
            server.tick();
            Thread.sleep(50);
        }
        System.exit(0);
    }

    /** Loads the worlds, then each plug-in (a jar or a folder holding plugin.yml), then enables them. */
    public void start(List<File> pluginFiles) throws Exception {
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.add(new StandInWorld(name));
        }
        for (File file : pluginFiles) {
            URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
            PluginDescriptionFile description;
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
            plugin.init(description, new File("plugins", description.getName()), loader, out);
            plugins.add(plugin);
        }
        for (JavaPlugin plugin : plugins) plugin.setEnabled(true);
        out.println("Done! Befehle: stop, restart, join <Name> [Rechte...], as <Name> <Befehl>; Tab am Zeilenende ergaenzt.");
    }

    /** One tick on the main thread: console lines, then due tasks; a stop disables the plug-ins after it. */
    public void tick() {
        for (String line; (line = consoleLines.poll()) != null; ) {
            if (line.endsWith("\t")) out.println(String.join("  ", complete(console, line.substring(0, line.length() - 1))));
            else dispatch(console, line);
        }
        scheduler.tick();
        if (stopping && !stopped) {
            stopped = true;
            for (JavaPlugin plugin : plugins) plugin.setEnabled(false);
            out.println("Server gestoppt.");
        }
    }

    public boolean isStopped() { return stopped; }

    /** A command line without or with its leading '/': a built-in (console only) or a plug-in's command. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (sender == console) {
            switch (words[0]) {
                // restart only stops here, as stop does; Spigot would also run its restart script
                // when one is set.
                case "stop", "restart" -> {
                    out.println("Server stoppt (" + words[0] + ")...");
                    stopping = true;
                    return true;
                }
                case "join" -> {
                    if (args.length == 0) break;
                    players.add(new StandInPlayer(this, args[0], Set.of(Arrays.copyOfRange(args, 1, args.length))));
                    broadcastMessage(args[0] + " ist dem Spiel beigetreten.");
                    return true;
                }
                case "as" -> {
                    for (StandInPlayer player : players) {
                        if (args.length > 1 && player.getName().equals(args[0])) {
                            return dispatch(player, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
                        }
                    }
                }
                default -> { }
            }
        }
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage("Unbekannter Befehl: " + line.trim());
            return false;
        }
        return command.execute(sender, words[0], args);
    }

    /** The completions for a typed line; an empty last word completes from scratch. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^\\s*/?", "").split(" ", -1);
        PluginCommand command = command(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String label) {
        return plugins.stream().map(plugin -> plugin.getCommand(label)).filter(c -> c != null).findFirst().orElse(null);
    }

    public BukkitScheduler getScheduler() { return scheduler; }

    public List<World> getWorlds() { return List.copyOf(worlds); }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

    public void broadcastMessage(String message) {
        // Every player gets it; Bukkit sends broadcasts only to holders of bukkit.broadcast.user.
        for (StandInPlayer player : players) player.sendMessage(message);
        console.sendMessage(message);
    }

    public CommandSender getConsoleSender() { return console; }

    /** The main world, as on a real server, cannot be unloaded. */
    public boolean unloadWorld(World world) { return world != worlds.get(0) && worlds.remove(world); }

    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
}
