// Stand-in for a Minecraft server, which no registry here serves: just enough to load and run ServerRestart.
package standin;

import java.util.Set;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/** An online player with the permissions given at join; what it receives is printed, one line each. */
final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final Set<String> permissions;

    StandInPlayer(StandInServer server, String name, Set<String> permissions) {
        this.server = server;
        this.name = name;
        this.permissions = permissions;
    }

    @Override
    public String getName() { return name; }

    /**
     * Only the permissions named at join count; Bukkit also grants plugin.yml defaults and those
     * of operators.
     */
    @Override
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    @Override
    public void sendMessage(String message) { print("Chat", message); }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        print("Title", title + " | " + subtitle);
    }

    @Override
    public void kickPlayer(String message) {
        server.players.remove(this);
        print("Kick", message);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                print(position == ChatMessageType.ACTION_BAR ? "ActionBar" : "Chat", TextComponent.toPlainText(components));
            }
        };
    }

    private void print(String channel, String message) {
        server.out.println("[" + channel + " an " + name + "] " + message);
    }
}
