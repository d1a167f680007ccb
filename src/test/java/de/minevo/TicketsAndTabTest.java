/*
 * Checks /tickets, the staff listing filtered by status, and tab completion for all three
 * commands, using the three tickets made in setup. With no flag the listing shows open and taken
 * tickets, -C or -c shows closed ones and -a shows all. Completion offers only the subcommands and
 * ticket ids the sender may act on, newest id first.
 */
package de.minevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 14 and 16: the staff listing and tab completion for /ticket, /tickets and /minevo.
 */
class TicketsAndTabTest extends ServerTest {

    /**
     * Alex owns #1 (closed) and #2 (taken); Bob owns #3 (open).
     */
    @BeforeEach
    void joinPlayersAndOpenTickets() throws Exception {
        startWithPlayers();
        Player bob = server.join("Bob", 0, 64, 0, false);
        run(alex, "ticket create my house is gone");
        run(alex, "ticket create second");
        run(bob, "ticket create third");
        run(mod, "ticket close 1");
        run(mod, "ticket take 2");
    }

    @Test
    void ticketsListsByFlag() {
        String open = run(mod, "tickets");
        assertTrue(open.contains("Tickets</bold> <gray>(2)") && !open.contains("'/ticket info 1'"), open);
        // Newest first: Bob's ticket 3 comes before Alex's ticket 2.
        assertTrue(open.indexOf("'/ticket info 3'") < open.indexOf("'/ticket info 2'"), open);
        // The hover text starts with the status in its colour, followed by the description.
        assertTrue(open.contains("<hover:show_text:'<#FFBF47>Taken<br><white>second"), open);

        String closed = run(mod, "tickets -C");
        assertTrue(closed.contains("(1)") && closed.contains("<hover:show_text:'<#FF657A>Closed<br><white>my house is gone"), closed);
        assertTrue(run(mod, "tickets -a").contains("(3)"));
        assertTrue(run(mod, "tickets -x").contains("Usage: /tickets"));
        // Two flags at once are a usage error.
        assertTrue(run(mod, "tickets -a -c").contains("Usage: /tickets"));
        assertTrue(run(alex, "tickets").contains("do not have permission"));

        // Purging the only closed ticket leaves -c with nothing to show.
        run(boss, "ticket purge -c");
        assertTrue(run(mod, "tickets -c").contains("No tickets found."));
    }

    @Test
    void completionFollowsPermissionsAndStatus() {
        assertEquals(List.of("create", "list", "info"), server.tabComplete(alex, "ticket "));
        assertEquals(List.of("create", "list", "info", "take", "teleport", "reply", "close"), server.tabComplete(mod, "ticket "));
        assertEquals(List.of("create", "list", "info", "take", "teleport", "reply", "close", "delete", "purge"),
                server.tabComplete(boss, "ticket "));
        // Matching ignores case: T completes to take and teleport.
        assertEquals(List.of("take", "teleport"), server.tabComplete(mod, "ticket T"));

        // Alex is offered only his own tickets, the closed one included, and take offers him
        // nothing.
        assertEquals(List.of("2", "1"), server.tabComplete(alex, "ticket info "));
        assertEquals(List.of(), server.tabComplete(alex, "ticket take "));
        // take offers only the open ticket 3, reply and close add the taken ticket 2, and teleport
        // lists all three.
        assertEquals(List.of("3"), server.tabComplete(mod, "ticket take "));
        assertEquals(List.of("3", "2"), server.tabComplete(mod, "ticket reply "));
        // close offers its -r flag ahead of the ids, and after -r the same ids follow.
        assertEquals(List.of("-r", "3", "2"), server.tabComplete(mod, "ticket close "));
        assertEquals(List.of("3", "2"), server.tabComplete(mod, "ticket close -r "));
        assertEquals(List.of("3", "2", "1"), server.tabComplete(mod, "ticket teleport "));
        // delete completes nothing for staff and every id for an admin.
        assertEquals(List.of(), server.tabComplete(mod, "ticket delete "));
        assertEquals(List.of("3", "2", "1"), server.tabComplete(boss, "ticket delete "));
        assertEquals(List.of("-c", "-a"), server.tabComplete(boss, "ticket purge "));

        assertEquals(List.of("-a", "-c"), server.tabComplete(mod, "tickets "));
        assertEquals(List.of(), server.tabComplete(alex, "tickets "));
        assertEquals(List.of("reload"), server.tabComplete(boss, "minevo r"));
        // reload is offered to Boss but not to Mod.
        assertFalse(server.tabComplete(mod, "minevo ").contains("reload"));
    }
}
