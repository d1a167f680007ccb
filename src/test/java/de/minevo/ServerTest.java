package de.minevo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Sender;

/**
 * Runs the plugin as the stand-in server loads it: plugin.yml from the test class path, a
 * temporary server folder.
 */
abstract class ServerTest {

    @TempDir
    Path folder;
    Server server;
    MineVo plugin;
    Player alex;
    Player mod;
    Player boss;

    /**
     * Lines given become plugins/MineVo/config.yml before the start; keys left out take the
     * code's defaults.
     */
    MineVo start(String... configLines) throws Exception {
        if (configLines.length > 0) {
            writeConfig(configLines);
        }
        server = new Server(folder.toFile(), null);
        plugin = (MineVo) server.load(getClass().getClassLoader());
        return plugin;
    }

    /**
     * Alex is a player, Mod holds minevo.staff and Boss is an op.
     */
    void startWithPlayers() throws Exception {
        start();
        alex = server.join("Alex", 10, 64, -5, false);
        mod = server.join("Mod", 0, 70, 0, false, "minevo.staff");
        boss = server.join("Boss", 0, 70, 0, true);
    }

    void writeConfig(String... lines) throws IOException {
        Path config = dataFolder().resolve("config.yml");
        Files.createDirectories(config.getParent());
        Files.write(config, List.of(lines));
    }

    Path dataFolder() {
        return folder.resolve("plugins/MineVo");
    }

    /**
     * Runs the line as the sender and gives what it received meanwhile, one message a line.
     */
    String run(Sender sender, String line) {
        int before = sender.getReceived().size();
        server.dispatch(sender, line);
        List<String> received = sender.getReceived();
        return String.join("\n", received.subList(before, received.size()));
    }

    Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + dataFolder().resolve("tickets.db"));
    }

    String log() {
        return String.join("\n", server.getLog());
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
