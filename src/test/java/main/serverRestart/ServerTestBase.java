/*
 * Each test gets an empty working directory and its own copy of the shipped config, which set
 * edits and writes to disk. It also gets a StandInServer whose output lands in an in-memory
 * buffer. Tests then dispatch console lines, tick the server by hand and read the buffer back. A
 * set after start only changes the file, which the plug-in sees after a reload.
 */
package main.serverRestart;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/** Runs the stand-in server in the working directory (target/server) with ServerRestart loaded from target/classes. */
abstract class ServerTestBase {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Loaded anew for each test instance, so every test starts from the shipped values and its set
     * calls add up.
     */
    private final Map<String, Object> config = new Yaml().load(ServerTestBase.class.getResourceAsStream("/config.yml"));
    StandInServer server;

    @BeforeEach
    void emptyServerFolder() throws IOException {
        try (Stream<Path> files = Files.walk(Path.of("."))) {
            // Reverse order visits entries before their folder, so each folder is empty when
            // deleted. The working directory itself has one name and is kept.
            files.sorted(Comparator.reverseOrder()).filter(p -> p.getNameCount() > 1).forEach(p -> p.toFile().delete());
        }
    }

    /** Sets a dotted key in plugins/ServerRestart/config.yml, the rest as shipped. */
    @SuppressWarnings("unchecked")
    void set(String path, Object value) throws IOException {
        String[] keys = path.split("\\.");
        Map<String, Object> section = config;
        // Every key but the last must name an existing section of the config, or the lookup or the
        // cast fails.
        for (int i = 0; i < keys.length - 1; i++) section = (Map<String, Object>) section.get(keys[i]);
        section.put(keys[keys.length - 1], value);
        Path file = Path.of("plugins/ServerRestart/config.yml");
        Files.createDirectories(file.getParent());
        // The whole map is written each time, so earlier set calls stay in the file.
        Files.writeString(file, new Yaml().dump(config));
    }

    void start() throws Exception {
        server = new StandInServer(new PrintStream(printed, true, UTF_8));
        // The code source of ServerRestartPlugin is the class folder, which start loads as a
        // plug-in through the plugin.yml inside it.
        server.start(List.of(new File(ServerRestartPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
    }

    void console(String line) {
        server.dispatch(Bukkit.getConsoleSender(), line);
    }

    String printed() {
        return printed.toString(UTF_8);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    /** Ticks as fast as it can until the text is printed; async backups run meanwhile. */
    void tickUntil(String text) {
        // 15 s, in nanoseconds.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!printed().contains(text)) {
            // The text is checked before each tick, so text already printed returns at once
            // without ticking.
            assertTrue(System.nanoTime() < end, "never printed: " + text + "\n" + printed());
            server.tick();
        }
    }

    /** The zip of the one backup there is, in its dated folder. */
    static File onlyZip() {
        File[] dirs = new File("backups").listFiles();
        assertEquals(1, dirs.length);
        // Two digits, two digits, four digits, then two pairs of digits joined by a dash.
        assertTrue(dirs[0].getName().matches("Backup-\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d-\\d\\d"), dirs[0].getName());
        return new File(dirs[0], "worlds.zip");
    }

    static void backupDir(String name, long ageMillis) {
        File dir = new File("backups", name);
        dir.mkdirs();
        // Backdating the modification time gives the folders an age order without waiting.
        dir.setLastModified(System.currentTimeMillis() - ageMillis);
    }
}
