/*
 * Routes tab completion by command name to one of three completers. Each completer gates its
 * suggestions on the sender's minevo.use, minevo.staff or minevo.admin permission and narrows them
 * by case-insensitive prefix through filter. Ticket-ID arguments are read from the database on
 * every completion request through ticketIds, which picks a staff-wide or per-player ticket list
 * and filters it by a status mode. A database error yields no suggestions rather than an
 * exception.
 */
package de.minevo.commands;

import de.minevo.MineVo;
import de.minevo.model.Ticket;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Builds suggestions for the ticket, tickets and minevo commands, offering each option only to
 * senders holding the permission that command checks.
 */
public class TicketTabCompleter implements TabCompleter {

    /**
     * Supplies the database manager for ticket-ID lookups and the logger for failed ones.
     */
    private final MineVo plugin;

    public TicketTabCompleter(MineVo plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                               @NotNull String alias, @NotNull String[] args) {
        // The command name is lowercased with Locale.ROOT so matching does not depend on the
        // server locale; unknown commands get an empty list.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "ticket" -> completeTicket(sender, args);
            case "tickets" -> completeTickets(sender, args);
            case "minevo" -> completeMain(sender, args);
            default -> List.of();
        };
    }

    private List<String> completeTicket(CommandSender sender, String[] args) {
        if (args.length == 0) {
            return List.of();
        }

        // First argument: subcommand names collected in permission tiers. A staff member without
        // minevo.use still gets info exactly once because of the contains check.
        if (args.length == 1) {
            List<String> suggestions = new ArrayList<>();
            if (sender.hasPermission("minevo.use")) {
                suggestions.add("create");
                suggestions.add("list");
                suggestions.add("info");
            }
            if (sender.hasPermission("minevo.staff")) {
                if (!suggestions.contains("info")) suggestions.add("info");
                suggestions.add("take");
                suggestions.add("teleport");
                suggestions.add("reply");
                suggestions.add("close");
            }
            if (sender.hasPermission("minevo.admin")) {
                suggestions.add("delete");
                suggestions.add("purge");
            }
            return filter(suggestions, args[0]);
        }

        // The subcommand is lowercased, so "CLOSE" completes the same way as "close".
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            return switch (subcommand) {
                case "info" -> sender.hasPermission("minevo.staff")
                        || sender.hasPermission("minevo.use")
                        ? ticketIds(sender, "ALL", args[1]) : List.of();
                case "take" -> sender.hasPermission("minevo.staff")
                        ? ticketIds(sender, "OPEN", args[1]) : List.of();
                case "teleport" -> sender.hasPermission("minevo.staff")
                        ? ticketIds(sender, "ALL", args[1]) : List.of();
                case "reply" -> sender.hasPermission("minevo.staff")
                        ? ticketIds(sender, "ACTIVE", args[1]) : List.of();
                // The second argument of close may be either the -r flag or a ticket ID, so both
                // are offered together and matched against the typed prefix.
                case "close" -> {
                    if (!sender.hasPermission("minevo.staff")) {
                        yield List.of();
                    }
                    List<String> suggestions = new ArrayList<>();
                    suggestions.add("-r");
                    suggestions.addAll(ticketIds(sender, "ACTIVE", args[1]));
                    yield filter(suggestions, args[1]);
                }
                case "delete" -> sender.hasPermission("minevo.admin")
                        ? ticketIds(sender, "ALL", args[1]) : List.of();
                case "purge" -> sender.hasPermission("minevo.admin")
                        ? filter(List.of("-c", "-a"), args[1]) : List.of();
                default -> List.of();
            };
        }

        // After close -r the ticket ID moves to the third argument; only tickets that are not
        // CLOSED are offered there.
        if (args.length == 3
                && subcommand.equals("close")
                && args[1].equalsIgnoreCase("-r")
                && sender.hasPermission("minevo.staff")) {
            return ticketIds(sender, "ACTIVE", args[2]);
        }

        return List.of();
    }

    private List<String> completeTickets(CommandSender sender, String[] args) {
        if (!sender.hasPermission("minevo.staff")) {
            return List.of();
        }
        if (args.length == 1) {
            return filter(List.of("-a", "-c"), args[0]);
        }
        return List.of();
    }

    private List<String> completeMain(CommandSender sender, String[] args) {
        if (!sender.hasPermission("minevo.admin")) {
            return List.of();
        }
        if (args.length == 1) {
            return filter(List.of("reload"), args[0]);
        }
        return List.of();
    }

    /**
     * mode is ALL, OPEN (status OPEN only) or ACTIVE (any status but CLOSED). Staff and admins see
     * every ticket, other players only their own, and non-player senders without those permissions
     * get nothing. IDs keep the database order, newest first.
     */
    private List<String> ticketIds(CommandSender sender, String mode, String input) {
        try {
            List<Ticket> tickets;
            if (sender.hasPermission("minevo.staff")
                    || sender.hasPermission("minevo.admin")) {
                tickets = plugin.getDatabaseManager().getTickets(null);
            } else if (sender instanceof Player player) {
                tickets = plugin.getDatabaseManager().getPlayerTickets(player.getUniqueId());
            } else {
                return List.of();
            }

            List<String> ids = new ArrayList<>();
            for (Ticket ticket : tickets) {
                if (mode.equals("OPEN") && !ticket.getStatus().equals("OPEN")) {
                    continue;
                }
                if (mode.equals("ACTIVE") && ticket.getStatus().equals("CLOSED")) {
                    continue;
                }
                ids.add(String.valueOf(ticket.getId()));
            }
            return filter(ids, input);
        } catch (SQLException exception) {
            plugin.getLogger().warning("Could not complete ticket IDs: " + exception.getMessage());
            return List.of();
        }
    }

    /**
     * Case-insensitive prefix match: input "Te" keeps "teleport", input "1" keeps IDs 1, 12 and
     * 105, and an empty input keeps everything.
     */
    private List<String> filter(List<String> suggestions, String input) {
        String prefix = input.toLowerCase(Locale.ROOT);
        return suggestions.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
                .toList();
    }
}
