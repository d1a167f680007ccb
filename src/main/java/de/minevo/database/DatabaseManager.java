/*
 * Holds one JDBC connection to either SQLite or MySQL, chosen by database.type in the plugin
 * config, and runs the ticket and reply queries over it. connect must run first: it opens the
 * connection and then creates the tickets and replies tables if they are missing. The other
 * methods use the shared connection field, and disconnect closes and clears it. Status values
 * OPEN, TAKEN and CLOSED are set through conditional updates that report whether a row changed.
 * readTicket turns rows into Ticket objects, and replies are removed with their ticket through the
 * foreign key's ON DELETE CASCADE.
 */
package de.minevo.database;

import de.minevo.MineVo;
import de.minevo.model.Ticket;
import de.minevo.model.TicketReply;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Central persistence layer for MineVo.
 */
public class DatabaseManager {

    private final MineVo plugin;

    /**
     * Null before connect and again after disconnect.
     */
    private Connection connection;
    /**
     * Lowercased config value, sqlite or mysql once connect has passed its switch; createTables
     * reads it to pick the SQL dialect.
     */
    private String databaseType;

    public DatabaseManager(MineVo plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the configured database connection and prepares the schema.
     */
    public void connect() throws SQLException {
        String configuredType = plugin.getConfig().getString("database.type", "sqlite");
        // A null from the config falls back to sqlite, and lowercasing lets "MySQL" or "SQLITE"
        // match.
        databaseType = configuredType == null ? "sqlite" : configuredType.toLowerCase(Locale.ROOT);

        switch (databaseType) {
            case "sqlite" -> connectSQLite();
            case "mysql" -> connectMySQL();
            default -> throw new SQLException("Unsupported database type: " + databaseType);
        }

        // If schema creation fails, the connection is closed before the exception is rethrown, so
        // a failed connect leaves no open connection behind.
        try {
            createTables();
        } catch (SQLException exception) {
            disconnect();
            throw exception;
        }
        plugin.getLogger().info("Database connected successfully: "
                + databaseType.toUpperCase(Locale.ROOT));
    }

    /**
     * The data folder is created on demand. The file name defaults to tickets.db when missing or
     * blank and is resolved inside that folder.
     */
    private void connectSQLite() throws SQLException {
        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            throw new SQLException("Could not create plugin data folder.");
        }

        String fileName = plugin.getConfig().getString("database.file", "tickets.db");
        if (fileName == null || fileName.isBlank()) {
            fileName = "tickets.db";
        }

        File databaseFile = new File(dataFolder, fileName);
        connection = DriverManager.getConnection(
                "jdbc:sqlite:" + databaseFile.getAbsolutePath()
        );

        // busy_timeout makes SQLite wait up to 5000 ms for a lock instead of failing at once.
        // foreign_keys has to be switched on per SQLite connection for the replies cascade and
        // reference checks to apply.
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA busy_timeout = 5000");
            statement.execute("PRAGMA foreign_keys = ON");
        }
    }

    /**
     * Reads settings with defaults and rejects blank host, database or user and ports outside 1 to
     * 65535. Host and database are restricted to plain characters because both are concatenated
     * into the JDBC URL; the password may be empty.
     */
    private void connectMySQL() throws SQLException {
        String host = plugin.getConfig().getString("database.mysql.host", "localhost");
        int port = plugin.getConfig().getInt("database.mysql.port", 3306);
        String database = plugin.getConfig().getString("database.mysql.database", "minevo");
        String username = plugin.getConfig().getString("database.mysql.username", "minevo");
        String password = plugin.getConfig().getString("database.mysql.password", "");
        boolean useSSL = plugin.getConfig().getBoolean("database.mysql.use-ssl", false);

        if (host == null || host.isBlank()
                || database == null || database.isBlank()
                || username == null || username.isBlank()
                || port < 1 || port > 65535) {
            throw new SQLException("Invalid MySQL configuration.");
        }
        if (!host.matches("[a-zA-Z0-9._:-]+")
                || !database.matches("[a-zA-Z0-9_]+")) {
            throw new SQLException("Invalid MySQL host or database name.");
        }

        // Timeouts are in milliseconds: 5 s to connect and 10 s per socket read.
        String url = "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useSSL=" + useSSL
                + "&allowPublicKeyRetrieval=false"
                + "&characterEncoding=UTF-8"
                + "&connectionTimeZone=SERVER"
                + "&connectTimeout=5000"
                + "&socketTimeout=10000";
        connection = DriverManager.getConnection(url, username, password);
    }

    /**
     * Anything other than mysql is treated as SQLite; connect has already rejected other types.
     */
    private void createTables() throws SQLException {
        if (databaseType.equals("mysql")) {
            createMySQLTables();
        } else {
            createSQLiteTables();
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this on each start leaves existing data
     * untouched. Status defaults to OPEN, and the assignment and close-reason columns stay NULL
     * until a ticket is taken or closed.
     */
    private void createSQLiteTables() throws SQLException {
        String ticketsTable = """
                CREATE TABLE IF NOT EXISTS tickets (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    player_uuid TEXT NOT NULL,
                    player_name TEXT NOT NULL,
                    description TEXT NOT NULL,
                    world TEXT NOT NULL,
                    x REAL NOT NULL,
                    y REAL NOT NULL,
                    z REAL NOT NULL,
                    created_at INTEGER NOT NULL,
                    status TEXT NOT NULL DEFAULT 'OPEN',
                    assigned_uuid TEXT,
                    assigned_name TEXT,
                    close_reason TEXT
                )
                """;

        String repliesTable = """
                CREATE TABLE IF NOT EXISTS replies (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    ticket_id INTEGER NOT NULL,
                    author_uuid TEXT NOT NULL,
                    author_name TEXT NOT NULL,
                    message TEXT NOT NULL,
                    created_at INTEGER NOT NULL,
                    FOREIGN KEY (ticket_id)
                        REFERENCES tickets(id)
                        ON DELETE CASCADE
                )
                """;

        // The tickets table is created before replies because replies references it.
        try (Statement statement = connection.createStatement()) {
            statement.execute(ticketsTable);
            statement.execute(repliesTable);
            statement.execute("""
                    CREATE INDEX IF NOT EXISTS idx_tickets_player
                    ON tickets(player_uuid)
                    """);
            statement.execute("""
                    CREATE INDEX IF NOT EXISTS idx_tickets_status
                    ON tickets(status)
                    """);
            statement.execute("""
                    CREATE INDEX IF NOT EXISTS idx_replies_ticket
                    ON replies(ticket_id)
                    """);
        }
    }

    /**
     * Uses the same columns as SQLite with MySQL types and inline indexes. Player and assignee
     * names are limited to 16 characters and reply author names to 32.
     */
    private void createMySQLTables() throws SQLException {
        String ticketsTable = """
                CREATE TABLE IF NOT EXISTS tickets (
                    id INT AUTO_INCREMENT PRIMARY KEY,
                    player_uuid VARCHAR(36) NOT NULL,
                    player_name VARCHAR(16) NOT NULL,
                    description TEXT NOT NULL,
                    world VARCHAR(255) NOT NULL,
                    x DOUBLE NOT NULL,
                    y DOUBLE NOT NULL,
                    z DOUBLE NOT NULL,
                    created_at BIGINT NOT NULL,
                    status VARCHAR(16) NOT NULL DEFAULT 'OPEN',
                    assigned_uuid VARCHAR(36),
                    assigned_name VARCHAR(16),
                    close_reason TEXT,
                    INDEX idx_tickets_player (player_uuid),
                    INDEX idx_tickets_status (status)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
                """;

        String repliesTable = """
                CREATE TABLE IF NOT EXISTS replies (
                    id INT AUTO_INCREMENT PRIMARY KEY,
                    ticket_id INT NOT NULL,
                    author_uuid VARCHAR(36) NOT NULL,
                    author_name VARCHAR(32) NOT NULL,
                    message TEXT NOT NULL,
                    created_at BIGINT NOT NULL,
                    INDEX idx_replies_ticket (ticket_id),
                    CONSTRAINT fk_replies_ticket
                        FOREIGN KEY (ticket_id)
                        REFERENCES tickets(id)
                        ON DELETE CASCADE
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
                """;

        try (Statement statement = connection.createStatement()) {
            statement.execute(ticketsTable);
            statement.execute(repliesTable);
        }
    }

    public int createTicket(Player player, String description) throws SQLException {
        String sql = """
                INSERT INTO tickets (
                    player_uuid,
                    player_name,
                    description,
                    world,
                    x, y, z,
                    created_at,
                    status
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'OPEN')
                """;

        // RETURN_GENERATED_KEYS lets the auto-increment ID be returned to the caller.
        try (PreparedStatement statement = connection.prepareStatement(
                sql, Statement.RETURN_GENERATED_KEYS
        )) {
            // World and coordinates are taken from the player's position at creation time;
            // created_at is epoch milliseconds.
            statement.setString(1, player.getUniqueId().toString());
            statement.setString(2, player.getName());
            statement.setString(3, description);
            statement.setString(4, player.getWorld().getName());
            statement.setDouble(5, player.getLocation().getX());
            statement.setDouble(6, player.getLocation().getY());
            statement.setDouble(7, player.getLocation().getZ());
            statement.setLong(8, System.currentTimeMillis());

            statement.executeUpdate();

            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getInt(1);
                }
            }

            // Reached only when the insert produced no key, so callers never receive an ID that
            // was not assigned.
            throw new SQLException("Could not retrieve the new ticket ID.");
        }
    }

    /**
     * Returns null when no row has that ID.
     */
    public Ticket getTicket(int id) throws SQLException {
        String sql = "SELECT * FROM tickets WHERE id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, id);

            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    return readTicket(result);
                }
            }
        }

        return null;
    }

    /**
     * A null status lists every ticket; otherwise only rows whose status equals the string
     * exactly. Results come newest first by ID.
     */
    public List<Ticket> getTickets(String status) throws SQLException {
        List<Ticket> tickets = new ArrayList<>();
        String sql = status == null
                ? "SELECT * FROM tickets ORDER BY id DESC"
                : "SELECT * FROM tickets WHERE status = ? ORDER BY id DESC";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            if (status != null) {
                statement.setString(1, status);
            }

            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    tickets.add(readTicket(result));
                }
            }
        }

        return tickets;
    }

    /**
     * Returns every ticket of one player regardless of status, newest first.
     */
    public List<Ticket> getPlayerTickets(UUID uuid) throws SQLException {
        List<Ticket> tickets = new ArrayList<>();
        String sql = """
                SELECT * FROM tickets
                WHERE player_uuid = ?
                ORDER BY id DESC
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());

            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    tickets.add(readTicket(result));
                }
            }
        }

        return tickets;
    }

    /**
     * Counts the player's tickets with any status other than CLOSED. COUNT returns one row, and
     * the 0 fallback covers an empty result.
     */
    public int countOpenTickets(UUID uuid) throws SQLException {
        String sql = """
                SELECT COUNT(*) FROM tickets
                WHERE player_uuid = ?
                AND status != 'CLOSED'
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());

            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getInt(1) : 0;
            }
        }
    }

    /**
     * The status = 'OPEN' condition makes taking a single-row check-and-set: if two staff members
     * take the same ticket, only the first update matches and the second returns false. False also
     * covers an unknown ID or a ticket already taken or closed.
     */
    public boolean takeTicket(int id, UUID staffUuid, String staffName) throws SQLException {
        String sql = """
                UPDATE tickets
                SET status = 'TAKEN',
                    assigned_uuid = ?,
                    assigned_name = ?
                WHERE id = ?
                AND status = 'OPEN'
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, staffUuid.toString());
            statement.setString(2, staffName);
            statement.setInt(3, id);
            return statement.executeUpdate() > 0;
        }
    }

    /**
     * Closes any ticket that is not yet CLOSED and stores the reason. It returns false for a
     * missing or already closed ticket, so closing twice does not overwrite the first reason.
     */
    public boolean closeTicket(int id, String reason) throws SQLException {
        String sql = """
                UPDATE tickets
                SET status = 'CLOSED',
                    close_reason = ?
                WHERE id = ?
                AND status != 'CLOSED'
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, reason);
            statement.setInt(2, id);
            return statement.executeUpdate() > 0;
        }
    }

    /**
     * Does not check that the ticket exists itself; with foreign keys enforced, an unknown
     * ticketId makes the insert throw.
     */
    public void addReply(int ticketId,
                         UUID authorUuid,
                         String authorName,
                         String message) throws SQLException {

        String sql = """
                INSERT INTO replies (
                    ticket_id,
                    author_uuid,
                    author_name,
                    message,
                    created_at
                ) VALUES (?, ?, ?, ?, ?)
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, ticketId);
            statement.setString(2, authorUuid.toString());
            statement.setString(3, authorName);
            statement.setString(4, message);
            statement.setLong(5, System.currentTimeMillis());
            statement.executeUpdate();
        }
    }

    /**
     * Flattens replies to "author: message" strings in insertion order.
     */
    public List<String> getReplies(int ticketId) throws SQLException {
        List<String> replies = new ArrayList<>();
        String sql = """
                SELECT author_name, message
                FROM replies
                WHERE ticket_id = ?
                ORDER BY id ASC
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, ticketId);

            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    replies.add(result.getString("author_name")
                            + ": "
                            + result.getString("message"));
                }
            }
        }

        return replies;
    }

    /**
     * Returns full reply records ordered by time, with the ID breaking ties between replies stored
     * in the same millisecond.
     */
    public List<TicketReply> getReplyDetails(int ticketId) throws SQLException {
        List<TicketReply> replies = new ArrayList<>();
        String sql = """
                SELECT id,
                       ticket_id,
                       author_uuid,
                       author_name,
                       message,
                       created_at
                FROM replies
                WHERE ticket_id = ?
                ORDER BY created_at ASC, id ASC
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, ticketId);

            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    replies.add(new TicketReply(
                            result.getInt("id"),
                            result.getInt("ticket_id"),
                            UUID.fromString(result.getString("author_uuid")),
                            result.getString("author_name"),
                            result.getString("message"),
                            result.getLong("created_at")
                    ));
                }
            }
        }

        return replies;
    }

    /**
     * Replies go with the ticket through ON DELETE CASCADE; returns false when no row had that ID.
     */
    public boolean deleteTicket(int id) throws SQLException {
        String sql = "DELETE FROM tickets WHERE id = ?";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, id);
            return statement.executeUpdate() > 0;
        }
    }

    /**
     * When all is true every ticket is removed, otherwise only CLOSED ones. The return value
     * counts deleted tickets only, not replies removed by the cascade.
     */
    public int purgeTickets(boolean all) throws SQLException {
        String sql = all
                ? "DELETE FROM tickets"
                : "DELETE FROM tickets WHERE status = 'CLOSED'";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            return statement.executeUpdate();
        }
    }

    /**
     * Maps the current row to a Ticket. assigned_uuid is NULL until a ticket is taken, so it is
     * parsed only when present, while player_uuid must hold a valid UUID string or UUID.fromString
     * throws.
     */
    private Ticket readTicket(ResultSet result) throws SQLException {
        String assignedUuid = result.getString("assigned_uuid");

        return new Ticket(
                result.getInt("id"),
                UUID.fromString(result.getString("player_uuid")),
                result.getString("player_name"),
                result.getString("description"),
                result.getString("world"),
                result.getDouble("x"),
                result.getDouble("y"),
                result.getDouble("z"),
                result.getLong("created_at"),
                result.getString("status"),
                assignedUuid == null ? null : UUID.fromString(assignedUuid),
                result.getString("assigned_name"),
                result.getString("close_reason")
        );
    }

    /**
     * Closes the database connection.
     */
    public void disconnect() {
        // Calling it before connect or after an earlier disconnect returns at once.
        if (connection == null) {
            return;
        }

        try {
            if (!connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("Could not close database: "
                    + exception.getMessage());
        } finally {
            connection = null;
        }
    }
}
