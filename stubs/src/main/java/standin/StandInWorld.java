// Stand-in for a Minecraft server, which no registry here serves: just enough to load and run ServerRestart.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.LocalDateTime;

import org.bukkit.World;

/** A world is its folder in the server folder: loading locks it with session.lock, saving writes level.dat. */
final class StandInWorld implements World {

    private final String name;
    private final File folder;

    StandInWorld(String name) {
        this.name = name;
        this.folder = new File(name);
        write("session.lock", "locked " + LocalDateTime.now());
    }

    @Override
    public String getName() { return name; }

    @Override
    public File getWorldFolder() { return folder; }

    @Override
    public void save() {
        // Writes level.dat as plain text, unlike Minecraft, which stores it as compressed NBT.
        write("level.dat", "name=" + name + "\nsaved=" + LocalDateTime.now() + "\n");
    }

    @Override
    public void setAutoSave(boolean value) {
        // the stand-in saves only when asked to
    }

    private void write(String fileName, String content) {
        try {
            Files.createDirectories(folder.toPath());
            Files.writeString(folder.toPath().resolve(fileName), content);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
