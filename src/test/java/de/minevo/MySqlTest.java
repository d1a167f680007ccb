/*
 * Runs the ticket flow against a MySQL-compatible server reached through environment settings, and
 * checks that bad connection settings leave the plugin disabled. setting reads the MINEVO_MYSQL_
 * variables with defaults, and config turns them into the config.yml lines that start takes. mysql
 * opens a direct JDBC connection so the tests can check tables outside the plugin. The first test
 * drops both tables before starting, so ticket ids begin at 1 on every run.
 */
package de.minevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Jobs 2 and 3 on MariaDB, which stands for MySQL. The MINEVO_MYSQL_* environment settings
 * point at the test database; .ci/run makes it and its user.
 */
class MySqlTest extends ServerTest {

    static final String HOST = setting("HOST", "localhost");
    static final String PORT = setting("PORT", "3306");
    static final String DATABASE = setting("DATABASE", "minevo_test");
    static final String USER = setting("USER", "minevo_test");
    static final String PASSWORD = setting("PASSWORD", "minevo_test");

    /**
     * For example, with MINEVO_MYSQL_PORT unset, setting("PORT", "3306") gives 3306.
     */
    static String setting(String name, String def) {
        return System.getenv().getOrDefault("MINEVO_MYSQL_" + name, def);
    }

    /**
     * Host and database are quoted in the YAML but the port is not, so a port like 70000 is read
     * as a number; user and password always come from the environment.
     */
    static String[] config(String host, String port, String database) {
        return new String[] {"database:", "  type: mysql", "  mysql:", "    host: '" + host + "'", "    port: " + port,
                "    database: '" + database + "'", "    username: '" + USER + "'", "    password: '" + PASSWORD + "'"};
    }

    Connection mysql() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD);
    }

    @Test
    void ticketsLiveInMysqlAndRepliesGoWithTheirTicket() throws Exception {
        try (Connection connection = mysql()) {
            // Both tables are dropped so the plugin creates them afresh and the first ticket gets
            // id 1.
            connection.createStatement().execute("DROP TABLE IF EXISTS replies, tickets");
        }
        start(config(HOST, PORT, DATABASE));
        assertTrue(log().contains("Database connected successfully: MYSQL"), log());

        Player steve = server.join("Steve", 10, 64, -5, false);
        assertTrue(run(steve, "ticket create lost my sword").contains("#1 §ahas been created."));
        run(server.getConsole(), "ticket reply 1 found it");
        assertEquals(List.of("CONSOLE: found it"), plugin.getDatabaseManager().getReplies(1));
        run(server.getConsole(), "ticket close -r 1 returned");
        assertEquals(List.of("CLOSED", "returned"), List.of(plugin.getDatabaseManager().getTicket(1).getStatus(),
                plugin.getDatabaseManager().getTicket(1).getCloseReason()));
        assertTrue(run(server.getConsole(), "ticket delete 1").contains("has been deleted"));

        // After ticket 1 is deleted, no reply may be left, and replies must use InnoDB, the MySQL
        // engine that enforces foreign keys.
        try (Connection connection = mysql();
             ResultSet replies = connection.createStatement().executeQuery("SELECT COUNT(*) FROM replies");
             ResultSet engine = connection.createStatement().executeQuery(
                     "SELECT ENGINE FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'replies'")) {
            assertTrue(replies.next() && engine.next());
            assertEquals(0, replies.getInt(1));
            assertEquals("InnoDB", engine.getString(1));
        }
    }

    @Test
    void refusedOrUnreachableSettingsLeaveThePluginDisabled() throws Exception {
        // Binding port 0 lets the system pick a free port; once the socket is closed, nothing
        // listens there, so a connection to it is refused.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        // Five bad settings: a blank host, a port above 65535, a host containing a slash, a
        // database name with a hyphen, and a port with no server behind it.
        List<String[]> configs = List.of(config(" ", PORT, DATABASE), config(HOST, "70000", DATABASE),
                config("host/path", PORT, DATABASE), config(HOST, PORT, "minevo-test"),
                config(HOST, String.valueOf(freePort), DATABASE));
        for (String[] lines : configs) {
            start(lines);
            assertFalse(plugin.isEnabled(), String.join("\n", lines));
            assertTrue(log().contains("Could not connect to database: "), log());
            assertTrue(run(server.getConsole(), "ticket").contains("Unknown command"));
            // Each case starts a new server, so the previous one is stopped here; ServerTest stops
            // the last one after the test.
            server.stop();
        }
    }
}
