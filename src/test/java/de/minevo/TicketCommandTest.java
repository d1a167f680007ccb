/*
 * Drives each /ticket subcommand as four senders with rising rights: Alex with a plain player's
 * rights, Mod with minevo.staff, Boss as an op, and the console. Each case starts from a fresh
 * server with no tickets, so ids count from 1 in order of creation. Each case checks both the
 * answers that run collects and what was stored, read through the database manager or a direct
 * SQLite connection. last reads the newest message a player received, which is how notices to
 * someone other than the sender are checked.
 */
package de.minevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.minevo.model.Ticket;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 4 to 13: /ticket as a player (Alex), a staff member (Mod), an admin (Boss) and the console.
 */
class TicketCommandTest extends ServerTest {

    @BeforeEach
    void joinPlayers() throws Exception {
        startWithPlayers();
    }

    /**
     * Fails with an index error if the player has received nothing, so it is only called after a
     * message is certain.
     */
    String last(Player player) {
        List<String> received = player.getReceived();
        return received.get(received.size() - 1);
    }

    @Test
    void createStoresThePositionAndListShowsOwnTicketsNewestFirst() throws Exception {
        assertTrue(run(alex, "ticket create my house is gone").endsWith("Ticket §e#1 §ahas been created."));
        // The staff notice reaches Mod as a message of his own, so it is read from Mod's list
        // rather than from run's answer.
        assertTrue(last(mod).contains("Alex §7opened ticket §e#1"));
        run(alex, "ticket create a creeper blew up my very long wall");
        Ticket ticket = plugin.getDatabaseManager().getTicket(1);
        // Alex joined at 10, 64, -5 in world, and ticket 1 keeps exactly that position.
        assertEquals(List.of("world", 10.0, 64.0, -5.0), List.of(ticket.getWorld(), ticket.getX(), ticket.getY(), ticket.getZ()));

        String list = run(alex, "ticket list");
        assertTrue(list.contains("Your tickets</bold> <gray>(2)"), list);
        // Newest first: ticket 2's info link must appear before ticket 1's.
        assertTrue(list.indexOf("'/ticket info 2'") < list.indexOf("'/ticket info 1'"), list);
        assertTrue(list.contains("<click:run_command:'/ticket info 2'><hover:show_text:'<white>a creeper blew up my very long wall"), list);
        // The 35-character description appears shortened with ... in the line, while the hover
        // text above keeps it whole.
        assertTrue(list.contains("<#55E890>#2</#55E890></bold><white> a creeper blew up my ..."), list);
        // The list holds only the sender's own tickets, so Mod sees none although two exist.
        assertTrue(run(mod, "ticket list").contains("You have no tickets."));
    }

    @Test
    void createRefusesBadInputAndKeepsTheOpenTicketLimit() throws Exception {
        assertTrue(run(server.getConsole(), "ticket create hi").contains("Only players"));
        Player muted = server.join("Muted", 0, 64, 0, false, "-minevo.use");
        assertTrue(run(muted, "ticket create hi").contains("do not have permission"));
        assertTrue(run(alex, "ticket create").contains("Usage: /ticket create"));
        // 501 characters is one over the limit; the loop below uses exactly 500, which is
        // accepted.
        assertTrue(run(alex, "ticket create " + "x".repeat(501)).contains("at most 500"));

        // Three open tickets reach the default per-player limit, so the fourth attempt below is
        // refused.
        for (int i = 0; i < 3; i++) {
            run(alex, "ticket create " + "x".repeat(500));
        }
        run(mod, "ticket take 1");
        // Taken tickets still count; closed ones don't.
        assertTrue(run(alex, "ticket create four").contains("limit of open tickets"));
        run(mod, "ticket close 2");
        // Closing ticket 2 frees a slot, and the new ticket gets id 4 because the refused attempt
        // stored nothing.
        assertTrue(run(alex, "ticket create four").contains("#4"));

        // With max-open-per-player at 0, the fifth ticket is accepted although three tickets still
        // count, and with notify-staff false Mod gets no new message.
        writeConfig("tickets:", "  max-open-per-player: 0", "  notify-staff: false");
        plugin.reloadConfig();
        int notices = mod.getReceived().size();
        assertTrue(run(alex, "ticket create five").contains("#5"));
        assertEquals(notices, mod.getReceived().size());
    }

    @Test
    void infoShowsRepliesAndReasonAndGivesStaffTheActions() throws Exception {
        run(alex, "ticket create my house is gone");
        run(alex, "ticket create second");
        run(mod, "ticket take 1");
        assertTrue(run(mod, "ticket reply 1 on my way").contains("reply to ticket §e#1 §ahas been sent"));
        assertTrue(last(alex).contains("#1 §7has a new reply"));
        run(server.getConsole(), "ticket reply 1 from the console");
        // Replies come back as name: message strings in the order they were written, with the
        // console under the name CONSOLE.
        assertEquals(List.of("Mod: on my way", "CONSOLE: from the console"), plugin.getDatabaseManager().getReplies(1));
        try (Connection connection = database();
             ResultSet result = connection.createStatement().executeQuery("SELECT author_uuid FROM replies WHERE author_name = 'CONSOLE'")) {
            assertTrue(result.next());
            assertEquals("00000000-0000-0000-0000-000000000000", result.getString(1));
        }

        String taken = run(mod, "ticket info 1");
        // Mod holds ticket 1, so his staff actions are Reply and Close but not Take; the open
        // ticket 2 still offers Take.
        assertTrue(taken.contains("Assigned to: <white>Mod") && taken.contains("[Reply]") && taken.contains("[Close]"), taken);
        assertFalse(taken.contains("[Take]"), taken);
        assertTrue(run(mod, "ticket info 2").contains("[Take]"));

        assertTrue(run(mod, "ticket close -r 1 fixed it").contains("#1 §ahas been closed."));
        List<String> told = alex.getReceived();
        // Closing with a reason sends the owner two messages, first the close notice and then the
        // reason, so the second-to-last and last messages are checked.
        assertTrue(told.get(told.size() - 2).endsWith("#1 §7has been closed.") && last(alex).endsWith("Reason: §ffixed it"));

        String info = run(alex, "ticket info 1");
        for (String part : List.of("Ticket #1", "Closed", "Player: <white>Alex", "Description: <white>my house is gone",
                "Close reason: <white>fixed it", "Replies (2)", "<yellow>Mod", "<white>on my way", "<yellow>CONSOLE")) {
            assertTrue(info.contains(part), part + " in " + info);
        }
        // Alex is not staff and gets no action buttons; on a closed ticket, staff still get
        // Teleport but no longer Reply or Close.
        assertFalse(info.contains("[Teleport]"), info);
        String closed = run(mod, "ticket info 1");
        assertTrue(closed.contains("[Teleport]") && !closed.contains("[Reply]") && !closed.contains("[Close]"), closed);

        Player bob = server.join("Bob", 0, 64, 0, false);
        // Bob neither owns ticket 1 nor holds staff rights, so he may not view it.
        assertTrue(run(bob, "ticket info 1").contains("do not have permission"));
        assertTrue(run(alex, "ticket info").contains("Usage: /ticket info"));
        assertTrue(run(alex, "ticket info abc").contains("valid ticket ID"));
        // 0 is refused as an id just like a non-number, while 99 is a valid id that matches no
        // ticket.
        assertTrue(run(alex, "ticket info 0").contains("valid ticket ID"));
        assertTrue(run(alex, "ticket info 99").contains("Ticket not found"));
    }

    @Test
    void replyAndCloseRefuseBadInput() throws Exception {
        run(alex, "ticket create broken");
        assertTrue(run(alex, "ticket reply 1 hi").contains("do not have permission"));
        assertTrue(run(mod, "ticket reply 1").contains("Usage: /ticket reply"));
        assertTrue(run(mod, "ticket reply x hi").contains("valid ticket ID"));
        // reply's bound reads 1 to 500 characters, while create's reads at most 500.
        assertTrue(run(mod, "ticket reply 1 " + "x".repeat(501)).contains("1 to 500 characters"));
        assertTrue(run(mod, "ticket reply 99 hi").contains("Ticket not found"));

        // Each form is incomplete or has an extra word: no id, an extra word without -r, and -r
        // with an id but no reason.
        for (String usage : List.of("ticket close", "ticket close 1 extra", "ticket close -r 1")) {
            assertTrue(run(mod, usage).contains("Usage: /ticket close"), usage);
        }
        assertTrue(run(mod, "ticket close -r 1 " + "x".repeat(501)).contains("reason must be 1 to 500"));
        assertTrue(run(mod, "ticket close 99").contains("Ticket not found"));
        assertTrue(run(mod, "ticket close 1").contains("has been closed"));
        // Closing without -r stores no reason, so closeReason stays null.
        assertNull(plugin.getDatabaseManager().getTicket(1).getCloseReason());
        // Once a ticket is closed, both a second close and a reply are refused.
        assertTrue(run(mod, "ticket close -r 1 again").contains("already closed"));
        assertTrue(run(mod, "ticket reply 1 late").contains("already closed"));
    }

    @Test
    void takeOnlyOpenTickets() throws Exception {
        run(alex, "ticket create a");
        run(alex, "ticket create b");
        assertTrue(run(server.getConsole(), "ticket take 1").contains("Only players"));
        assertTrue(run(alex, "ticket take 1").contains("do not have permission"));
        assertTrue(run(mod, "ticket take").contains("Usage: /ticket take"));

        assertTrue(run(mod, "ticket take 1").contains("You took ticket §e#1"));
        assertTrue(last(alex).contains("#1 §7was taken by §eMod"));
        Ticket ticket = plugin.getDatabaseManager().getTicket(1);
        // Taking sets the status to TAKEN and stores Mod's UUID as the assignee.
        assertEquals(List.of("TAKEN", mod.getUniqueId()), List.of(ticket.getStatus(), ticket.getAssignedUuid()));

        // A second take is answered one way for the staff member who already holds the ticket and
        // another way for anyone else.
        assertTrue(run(mod, "ticket take 1").contains("already taken ticket §e#1"));
        assertTrue(run(boss, "ticket take 1").contains("has already been taken"));
        run(mod, "ticket close 2");
        // A closed ticket cannot be taken.
        assertTrue(run(mod, "ticket take 2").contains("already closed"));
        assertTrue(run(mod, "ticket take 99").contains("Ticket not found"));
    }

    @Test
    void teleportGoesToTheStoredPositionOnlyWhenItIsReachable() throws Exception {
        run(alex, "ticket create here");
        run(mod, "ticket teleport 1");
        // Mod lands on the exact stored coordinates of Alex's ticket 1.
        assertEquals(List.of(10.0, 64.0, -5.0), List.of(mod.getLocation().getX(), mod.getLocation().getY(), mod.getLocation().getZ()));
        assertTrue(run(mod, "ticket teleport").contains("Usage: /ticket teleport"));
        assertTrue(run(mod, "ticket teleport 99").contains("Ticket not found"));

        // Flyer stands at y 400, above the server world's top at 320, so a teleport to the stored
        // spot must fail.
        Player flyer = server.join("Flyer", 0, 400, 0, false);
        run(flyer, "ticket create up high");
        assertTrue(run(mod, "ticket teleport 2").contains("Teleport failed"));

        // Pointing ticket 1 at a world the server lacks makes its teleport fail as well.
        try (Connection connection = database();
             PreparedStatement statement = connection.prepareStatement("UPDATE tickets SET world = ? WHERE id = ?")) {
            statement.setString(1, "world_nether");
            statement.setInt(2, 1);
            statement.executeUpdate();
        }
        assertTrue(run(mod, "ticket teleport 1").contains("Teleport failed"));
    }

    @Test
    void adminsDeleteWithRepliesAndPurgeClosedOrAll() throws Exception {
        run(alex, "ticket create a");
        run(alex, "ticket create b");
        run(alex, "ticket create c");
        run(mod, "ticket reply 1 hi");
        run(mod, "ticket close 2");

        assertTrue(run(mod, "ticket delete 1").contains("do not have permission"));
        assertTrue(run(boss, "ticket delete").contains("Usage: /ticket delete"));
        assertTrue(run(boss, "ticket delete 1").contains("Ticket §e#1 §ahas been deleted."));
        // Deleting ticket 1 removed its reply as well.
        assertEquals(List.of(), plugin.getDatabaseManager().getReplies(1));
        assertTrue(run(boss, "ticket delete 1").contains("Ticket not found"));

        assertTrue(run(mod, "ticket purge -a").contains("do not have permission"));
        assertTrue(run(boss, "ticket purge -x").contains("Usage: /ticket purge"));
        // Only ticket 2 was closed, so -c deletes one ticket and leaves ticket 3 as the first
        // remaining.
        assertTrue(run(boss, "ticket purge -c").contains("1 tickets deleted"));
        assertEquals(3, plugin.getDatabaseManager().getTickets(null).get(0).getId());
        assertTrue(run(boss, "ticket purge -a").contains("1 tickets deleted"));
        assertEquals(List.of(), plugin.getDatabaseManager().getTickets(null));
    }

    @Test
    void helpShowsTheLinesEachSenderMayUse() {
        String player = run(alex, "ticket");
        assertTrue(player.contains("MineVo Help") && player.contains("/ticket create") && !player.contains("/ticket take"), player);
        // An unknown subcommand also shows help, here with the staff lines but not the admin ones.
        String staff = run(mod, "ticket nonsense");
        assertTrue(staff.contains("/ticket take") && !staff.contains("/ticket delete"), staff);
        assertTrue(run(boss, "ticket").contains("/ticket purge"));
    }
}
