/*
 * Starts the plugin on the default SQLite storage. It checks the enable log, the version read from
 * plugin.yml, the two tables and the three commands, then stops the plugin and checks the disable
 * log. A config naming an unknown database type must leave the plugin disabled, and then its
 * commands get no answer from it.
 */
package de.minevo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Sender;

/**
 * Jobs 1 and 2: enabling, disabling and a start that fails.
 */
class LifecycleTest extends ServerTest {

    @Test
    void enablesOnSqliteAndDisablesAgain() throws Exception {
        start();
        assertTrue(plugin.isEnabled());
        assertTrue(Files.exists(dataFolder().resolve("config.yml")));
        String version = plugin.getPluginMeta().getVersion();
        // A version still containing a ${ placeholder would show that plugin.yml was packaged
        // without its value filled in.
        assertFalse(version.contains("${"), version);
        assertTrue(log().contains("mineVo has been enabled!\n[INFO] [MineVo] Version: " + version), log());

        List<String> tables = new ArrayList<>();
        try (Connection connection = database();
             ResultSet result = connection.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
            while (result.next()) {
                tables.add(result.getString(1));
            }
        }
        assertTrue(tables.containsAll(List.of("tickets", "replies")), tables.toString());

        Sender console = server.getConsole();
        for (String command : List.of("ticket", "tickets", "minevo")) {
            String answer = run(console, command);
            // An empty answer or the server's unknown-command text would mean no executor handles
            // that command.
            assertFalse(answer.isEmpty() || answer.contains("Unknown command"), command + ": " + answer);
        }

        server.stop();
        assertFalse(plugin.isEnabled());
        assertTrue(log().endsWith("mineVo has been disabled!"), log());
        // The connection is gone, so no query can run any more.
        assertThrows(NullPointerException.class, () -> plugin.getDatabaseManager().getTickets(null));
    }

    @Test
    void unknownDatabaseTypeLeavesThePluginDisabled() throws Exception {
        start("database:", "  type: nosql");
        assertFalse(plugin.isEnabled());
        assertTrue(log().contains("Could not connect to database: Unsupported database type: nosql"), log());
        // The server answers Unknown command when a command has no executor, so this shows the
        // failed start registered none.
        assertTrue(run(server.getConsole(), "ticket list").contains("Unknown command"));
    }
}
