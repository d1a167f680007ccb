/*
 * Handles the staff ticket listing: after a permission and argument check it loads tickets from
 * the database manager, then prints a title with the count, separators and one line per ticket.
 * With no argument it shows every ticket that is not CLOSED, with -c only CLOSED ones and with -a
 * all of them. Each line comes from createTicketEntry, which colours the ID through statusColor
 * and trims the description with shorten. It also attaches a hover with the full text and a click
 * that runs /ticket info for that ID.
 */
package de.minevo.commands;

import de.minevo.MineVo;
import de.minevo.manager.LanguageManager;
import de.minevo.model.Ticket;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class TicketsCommand implements CommandExecutor {

    /**
     * Maximum visible length of the description preview, including the three-dot ellipsis.
     */
    private static final int PREVIEW_LENGTH = 24;

    private final MineVo plugin;

    public TicketsCommand(MineVo plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {

        LanguageManager lang = plugin.getLanguageManager();

        if (!sender.hasPermission("minevo.staff")) {
            sender.sendMessage(lang.get("general.no-permission"));
            return true;
        }

        // Accepted forms are no argument or exactly one -a or -c in any case; anything else prints
        // the usage message.
        boolean validUsage =
                args.length == 0
                        || (args.length == 1
                        && (args[0].equalsIgnoreCase("-a")
                        || args[0].equalsIgnoreCase("-c")));
        if (!validUsage) {
            sender.sendMessage(lang.get("staff.list-usage"));
            return true;
        }

        try {
            List<Ticket> tickets;

            // Open and taken tickets are filtered in memory from the full list, because getTickets
            // only filters on one exact status.
            if (args.length == 0) {
                tickets = plugin.getDatabaseManager()
                        .getTickets(null)
                        .stream()
                        .filter(ticket -> !ticket.getStatus().equals("CLOSED"))
                        .toList();
            } else if (args[0].equalsIgnoreCase("-c")) {
                tickets = plugin.getDatabaseManager().getTickets("CLOSED");
            } else {
                tickets = plugin.getDatabaseManager().getTickets(null);
            }

            // Two blank lines set the listing apart from earlier chat output.
            sender.sendMessage(Component.empty());
            sender.sendMessage(Component.empty());
            sender.sendMessage(lang.componentSafe(
                    "ui.tickets.title",
                    "%count%", String.valueOf(tickets.size())
            ));
            sender.sendMessage(lang.componentSafe("ui.separator"));

            if (tickets.isEmpty()) {
                sender.sendMessage(lang.componentSafe("ui.tickets.empty"));
            }

            for (Ticket ticket : tickets) {
                sender.sendMessage(createTicketEntry(ticket));
            }

            sender.sendMessage(lang.componentSafe("ui.separator"));
        } catch (SQLException exception) {
            plugin.getLogger().severe("Could not list tickets: " + exception.getMessage());
            sender.sendMessage(lang.get("general.database-error"));
        }

        return true;
    }

    private Component createTicketEntry(Ticket ticket) {
        LanguageManager lang = plugin.getLanguageManager();

        // Formats with the pattern day.month.year hour:minute in the JVM default time zone. A new
        // formatter is made per entry, so no SimpleDateFormat instance is shared.
        String date =
                new SimpleDateFormat("dd.MM.yy HH:mm").format(new Date(ticket.getCreatedAt()));

        String preview =
                shorten(ticket.getDescription(), PREVIEW_LENGTH);

        Component entry = Component.empty()
                .append(Component.text(date + " ")
                        .color(TextColor.color(0x55CFFF)))
                .append(Component.text("#" + ticket.getId())
                        .color(statusColor(ticket.getStatus()))
                        .decorate(TextDecoration.BOLD))
                .append(Component.text(" " + preview)
                        .color(NamedTextColor.WHITE));

        // The status label key is built from the lowercased status, so TAKEN reads
        // ui.status.taken; the hover shows that label above the full description.
        Component status = lang.componentSafe(
                "ui.status." + ticket.getStatus().toLowerCase(Locale.ROOT)
        );
        Component hover = status.append(Component.newline())
                .append(lang.componentSafe(
                        "ui.tickets.hover",
                        "%description%", ticket.getDescription()
                ));

        return entry
                .clickEvent(ClickEvent.runCommand(
                        "/ticket info " + ticket.getId()
                ))
                .hoverEvent(HoverEvent.showText(hover));
    }

    /**
     * Comparison ignores case; any unknown status falls back to white.
     */
    private TextColor statusColor(String status) {
        return switch (status.toUpperCase(Locale.ROOT)) {
            case "OPEN" -> TextColor.color(0x55E890);
            case "TAKEN" -> TextColor.color(0xFFBF47);
            case "CLOSED" -> TextColor.color(0xFF657A);
            default -> NamedTextColor.WHITE;
        };
    }

    /**
     * Line breaks and whitespace runs collapse to single spaces before measuring, so the preview
     * fits one chat line. With maxLength 24, a 30-character description keeps its first 21
     * characters plus "...", 24 in total. A null or empty description yields an empty string.
     */
    private String shorten(String text, int maxLength) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        String normalized = text
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replaceAll("\\s+", " ")
                .trim();

        if (normalized.length() <= maxLength) {
            return normalized;
        }

        return normalized.substring(0, maxLength - 3) + "...";
    }
}
