// Stands in for the Paper server's console sender, which holds every permission; players extend it.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Sender implements CommandSender {
    protected final Server server;
    private final String name;
    private final List<String> received = new ArrayList<>();

    public Sender(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    /**
     * Components are kept in MiniMessage form, so colours, clicks and hovers can be read.
     */
    @Override
    public void sendMessage(Component message) {
        receive(MiniMessage.miniMessage().serialize(message));
    }

    /**
     * Every message this sender has received, oldest first.
     */
    public List<String> getReceived() {
        return received;
    }

    private void receive(String text) {
        received.add(text);
        server.print(this instanceof Player ? "[" + name + "] " + text : text);
    }
}
