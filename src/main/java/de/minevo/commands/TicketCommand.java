/*
 * Handles the ticket command: onCommand picks a subcommand from the first argument and routes it
 * to one private handler. Each handler checks sender type, permissions and argument count, then
 * parses the ticket id with parseId. It then calls the plugin's database manager inside a try
 * block whose SQLException goes to databaseError. Text comes from the LanguageManager, either
 * directly or through ui for the "ui."-prefixed components. The status strings OPEN, TAKEN and
 * CLOSED decide colours and which clickable actions appear, and online owners or staff are told
 * about changes.
 */
package de.minevo.commands;

import de.minevo.MineVo;
import de.minevo.manager.LanguageManager;
import de.minevo.model.Ticket;
import de.minevo.model.TicketReply;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no state except the plugin reference, so every call reads configuration, language entries
 * and tickets fresh.
 */
public class TicketCommand implements CommandExecutor {

    /**
     * Maximum length of the description preview in list rows; with 24, a longer description keeps
     * 21 characters plus "...".
     */
    private static final int PREVIEW_LENGTH = 24;

    /**
     * Source of the language manager, configuration, database manager, logger, and the owner for
     * scheduled tasks.
     */
    private final MineVo plugin;

    public TicketCommand(MineVo plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the command's own usage text. With no arguments,
     * or an unknown subcommand, the sender gets the help listing. The subcommand is lower-cased
     * with Locale.ROOT so matching does not depend on the server's default locale.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> create(sender, args);
            case "list" -> list(sender);
            case "info" -> info(sender, args);
            case "take" -> take(sender, args);
            case "teleport" -> teleport(sender, args);
            case "reply" -> reply(sender, args);
            case "close" -> close(sender, args);
            case "delete" -> delete(sender, args);
            case "purge" -> purge(sender, args);
            default -> showHelp(sender);
        }
        return true;
    }

    /**
     * Prefixes the key with "ui." and passes placeholder/value pairs through, so ui("separator")
     * reads "ui.separator".
     */
    private Component ui(String key, String... replacements) {
        return plugin.getLanguageManager().componentSafe("ui." + key, replacements);
    }

    private void separator(CommandSender sender) {
        sender.sendMessage(ui("separator"));
    }

    /**
     * Two empty lines set the following block apart from earlier chat.
     */
    private void spacing(CommandSender sender) {
        sender.sendMessage(Component.empty());
        sender.sendMessage(Component.empty());
    }

    /**
     * Matching ignores case; any status other than the three known ones is shown in white.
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
     * The id text is "#" plus the number, bold and in the status colour, e.g. ticket 7 in OPEN
     * gives "#7" in the open colour.
     */
    private Component coloredTicketId(Ticket ticket) {
        return Component.text("#" + ticket.getId())
                .color(statusColor(ticket.getStatus()))
                .decorate(TextDecoration.BOLD);
    }

    /**
     * Only players with minevo.use can create tickets, because the database call takes the Player
     * itself.
     */
    private void create(CommandSender sender, String[] args) {
        LanguageManager lang = plugin.getLanguageManager();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(lang.get("general.only-players"));
            return;
        }
        if (!player.hasPermission("minevo.use")) {
            player.sendMessage(lang.get("general.no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(lang.get("ticket.create-usage"));
            return;
        }

        // Joins every argument after "create" with single spaces, so ["create", "lost", "items"]
        // becomes "lost items"; trimming drops outer spaces before the blank and 500-character
        // checks.
        String description = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
        if (description.isBlank()) {
            player.sendMessage(lang.get("ticket.create-usage"));
            return;
        }
        if (description.length() > 500) {
            player.sendMessage(lang.get("ticket.description-too-long"));
            return;
        }

        try {
            // The per-player limit defaults to 3, and a configured value of 0 or less turns it
            // off. With the default and 3 open tickets, count >= max rejects the new one.
            int max = plugin.getConfig().getInt("tickets.max-open-per-player", 3);
            int count = plugin.getDatabaseManager().countOpenTickets(player.getUniqueId());
            if (max > 0 && count >= max) {
                player.sendMessage(lang.get("ticket.limit-reached"));
                return;
            }

            // The id returned by the database goes into the creator's confirmation and the staff
            // notice.
            int id = plugin.getDatabaseManager().createTicket(player, description);
            player.sendMessage(lang.get("ticket.created", "%id%", String.valueOf(id)));

            // Staff notices are on unless tickets.notify-staff is false. They reach only players
            // who are online and hold minevo.staff at this moment.
            if (plugin.getConfig().getBoolean("tickets.notify-staff", true)) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (online.hasPermission("minevo.staff")) {
                        online.sendMessage(lang.get("ticket.new-ticket", "%id%", String.valueOf(id), "%player%", player.getName()));
                    }
                }
            }
        } catch (SQLException e) {
            databaseError(sender, e);
        }
    }

    /**
     * Lists the calling player's own tickets. Each row runs "/ticket info <id>" when clicked and
     * shows the full description on hover.
     */
    private void list(CommandSender sender) {
        LanguageManager lang = plugin.getLanguageManager();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(lang.get("general.only-players"));
            return;
        }
        if (!player.hasPermission("minevo.use")) {
            player.sendMessage(lang.get("general.no-permission"));
            return;
        }

        try {
            List<Ticket> tickets = plugin.getDatabaseManager().getPlayerTickets(player.getUniqueId());

            spacing(sender);
            sender.sendMessage(ui("my-tickets.title", "%count%", String.valueOf(tickets.size())));
            separator(sender);

            // An empty list still gets its closing separator, since the loop below simply does
            // nothing.
            if (tickets.isEmpty()) {
                sender.sendMessage(ui("my-tickets.empty"));
            }

            for (Ticket ticket : tickets) {
                String date = formatShortDate(ticket.getCreatedAt());
                String preview = shorten(ticket.getDescription(), PREVIEW_LENGTH);

                // Row layout is short date, coloured id, then the one-line preview.
                Component row = Component.empty()
                        .append(Component.text(date + " ").color(TextColor.color(0x55CFFF)))
                        .append(coloredTicketId(ticket))
                        .append(Component.text(" " + preview)
                                .color(NamedTextColor.WHITE));

                Component hover = ui("my-tickets.hover", "%description%", ticket.getDescription());
                sender.sendMessage(
                        row.clickEvent(ClickEvent.runCommand("/ticket info " + ticket.getId()))
                                .hoverEvent(HoverEvent.showText(hover))
                );
            }
            separator(sender);
        } catch (SQLException e) {
            databaseError(sender, e);
        }
    }

    /**
     * The argument count is checked before permissions, so a wrong count always yields the usage
     * text. Passing the permission check is not enough: the caller must also own the ticket or
     * hold minevo.staff. A non-player sender is never the owner.
     */
    private void info(CommandSender sender, String[] args) {
        LanguageManager lang = plugin.getLanguageManager();
        if (args.length != 2) {
            sender.sendMessage(lang.get("ticket.info-usage"));
            return;
        }
        if (!sender.hasPermission("minevo.use") && !sender.hasPermission("minevo.staff")) {
            sender.sendMessage(lang.get("general.no-permission"));
            return;
        }

        Integer id = parseId(sender, args[1]);
        if (id == null) {
            return;
        }

        try {
            Ticket ticket = plugin.getDatabaseManager().getTicket(id);
            if (ticket == null) {
                sender.sendMessage(lang.get("ticket.not-found"));
                return;
            }
            boolean owner = sender instanceof Player player && player.getUniqueId().equals(ticket.getPlayerUuid());
            boolean staff = sender.hasPermission("minevo.staff");
            if (!owner && !staff) {
                sender.sendMessage(lang.get("general.no-permission"));
                return;
            }

            spacing(sender);

            Component title = ui("details.title", "%id%", String.valueOf(id));
            // The language key comes from the lower-cased status, e.g. TAKEN reads
            // "ui.status.taken".
            Component status = ui("status." + ticket.getStatus().toLowerCase(Locale.ROOT));
            sender.sendMessage(title.append(Component.text(" ")).append(status));
            sender.sendMessage(ui("details.player", "%player%", ticket.getPlayerName(), "%date%", formatDate(ticket.getCreatedAt())));
            // The assignee line appears only once someone has taken the ticket.
            if (ticket.getAssignedName() != null) {
                sender.sendMessage(ui("details.assigned", "%staff%", ticket.getAssignedName()));
            }

            separator(sender);

            sender.sendMessage(ui("details.description", "%description%", ticket.getDescription()));

            // A reason that is null, empty or only whitespace is left out.
            if (ticket.getCloseReason() != null && !ticket.getCloseReason().isBlank()) {
                sender.sendMessage(ui("details.close-reason", "%reason%", ticket.getCloseReason()));
            }

            // Replies are printed in the order the database returns them, each as an author/date
            // line followed by the message.
            List<TicketReply> replies = plugin.getDatabaseManager().getReplyDetails(id);
            if (!replies.isEmpty()) {
                separator(sender);
                sender.sendMessage(ui("details.replies", "%count%", String.valueOf(replies.size())));
                for (TicketReply reply : replies) {
                    sender.sendMessage(ui("details.reply-author", "%author%", reply.getAuthorName(),
                            "%date%", formatDate(reply.getCreatedAt())));
                    sender.sendMessage(ui("details.reply-message", "%message%", reply.getMessage()));
                }
            }

            // Only staff see the clickable action row.
            if (staff) {
                separator(sender);
                sender.sendMessage(createActions(ticket));
            }
        } catch (SQLException e) {
            databaseError(sender, e);
        }
    }

    /**
     * Builds the action row from the status, and firstAction puts separators only between actions.
     * OPEN gives reply | take | teleport | close, TAKEN gives reply | teleport | close, and CLOSED
     * gives teleport only. These comparisons are exact and case-sensitive, unlike statusColor.
     */
    private Component createActions(Ticket ticket) {
        int id = ticket.getId();
        Component actions = Component.empty();
        boolean firstAction = true;

        if (!ticket.getStatus().equals("CLOSED")) {
            // Reply is only suggested, and the trailing space leaves the cursor ready for the
            // message text.
            actions = actions.append(action("reply", "/ticket reply " + id + " ", false));
            firstAction = false;
        }
        if (ticket.getStatus().equals("OPEN")) {
            if (!firstAction) {
                actions = actions.append(ui("actions.separator"));
            }
            actions = actions.append(action("take", "/ticket take " + id, true));
            firstAction = false;
        }

        if (!firstAction) {
            actions = actions.append(ui("actions.separator"));
        }
        // Teleport is always offered, whatever the status.
        actions = actions.append(action("teleport", "/ticket teleport " + id, true));

        if (!ticket.getStatus().equals("CLOSED")) {
            // Close is suggested in its "-r" form with a trailing space, so the reason can be
            // typed straight after the id.
            actions = actions.append(ui("actions.separator"))
                    .append(action("close", "/ticket close -r " + id + " ", false));
        }

        return actions;
    }

    /**
     * Label and hover text come from "ui.actions.<name>" and "ui.actions.hover-<name>". With
     * execute true the click runs the command at once; otherwise it only fills the chat input.
     */
    private Component action(String name, String command, boolean execute) {
        Component label = ui("actions." + name);
        Component hover = ui("actions.hover-" + name);
        return label
                .clickEvent(execute ? ClickEvent.runCommand(command) : ClickEvent.suggestCommand(command))
                .hoverEvent(HoverEvent.showText(hover));
    }

    /**
     * The staff permission is checked before the player check, so a console without it hears about
     * permission, not about players.
     */
    private void take(CommandSender sender, String[] args) {
        LanguageManager lang = plugin.getLanguageManager();
        if (!sender.hasPermission("minevo.staff")) {
            sender.sendMessage(lang.get("general.no-permission"));
            return;
        }
        if (!(sender instanceof Player staff)) {
            sender.sendMessage(lang.get("general.only-players"));
            return;
        }
        if (args.length != 2) {
            sender.sendMessage(lang.get("staff.take-usage"));
            return;
        }

        Integer id = parseId(sender, args[1]);
        if (id == null) {
            return;
        }

        try {
            Ticket ticket = plugin.getDatabaseManager().getTicket(id);
            if (ticket == null) {
                sender.sendMessage(lang.get("ticket.not-found"));
                return;
            }
            if (ticket.getStatus().equals("CLOSED")) {
                sender.sendMessage(lang.get("ticket.already-closed"));
                return;
            }
            if (ticket.getStatus().equals("TAKEN")) {
                // If the ticket has no assignee, equals returns false and the "already taken"
                // message is used.
                boolean alreadyMine = staff.getUniqueId().equals(ticket.getAssignedUuid());
                sender.sendMessage(lang.get(alreadyMine ? "ticket.already-yours" : "ticket.already-taken", "%id%", String.valueOf(id)));
                return;
            }

            // A false result from the database is reported as already taken, even though the
            // status read just before was neither TAKEN nor CLOSED.
            boolean success = plugin.getDatabaseManager().takeTicket(id, staff.getUniqueId(), staff.getName());
            if (!success) {
                sender.sendMessage(lang.get("ticket.already-taken"));
                return;
            }

            sender.sendMessage(lang.get("ticket.taken", "%id%", String.valueOf(id)));
            // Bukkit.getPlayer returns null for offline owners, so only an online owner is told.
            Player owner = Bukkit.getPlayer(ticket.getPlayerUuid());
            if (owner != null) {
                owner.sendMessage(lang.get("staff.owner-taken", "%id%", String.valueOf(id), "%staff%", staff.getName()));
            }
        } catch (SQLException e) {
            databaseError(sender, e);
        }
    }

    /**
     * Teleports the staff player to the world and coordinates stored on the ticket.
     * Bukkit.getWorld returns null when that world is not loaded, and that case is reported as a
     * failed teleport.
     */
    private void teleport(CommandSender sender, String[] args) {
        LanguageManager lang = plugin.getLanguageManager();
        if (!sender.hasPermission("minevo.staff")) {
            sender.sendMessage(lang.get("general.no-permission"));
            return;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(lang.get("general.only-players"));
            return;
        }
        if (args.length != 2) {
            sender.sendMessage(lang.get("ticket.teleport-usage"));
            return;
        }

        Integer id = parseId(sender, args[1]);
        if (id == null) {
            return;
        }

        try {
            Ticket ticket = plugin.getDatabaseManager().getTicket(id);
            if (ticket == null) {
                sender.sendMessage(lang.get("ticket.not-found"));
                return;
            }

            World world = Bukkit.getWorld(ticket.getWorld());
            if (world == null) {
                sender.sendMessage(lang.get("ticket.teleport-failed"));
                return;
            }

            Location target = new Location(world, ticket.getX(), ticket.getY(), ticket.getZ());
            if (!isValidLocation(target)) {
                sender.sendMessage(lang.get("ticket.teleport-failed"));
                return;
            }

            // teleportAsync finishes later, possibly off the main thread. The failure message is
            // therefore scheduled onto the main thread, and it is skipped if the plugin has been
            // disabled, since Bukkit refuses tasks from disabled plugins. A successful teleport
            // sends no message.
            player.teleportAsync(target).whenComplete((success, error) -> {
                if (!plugin.isEnabled()) {
                    return;
                }

                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (error != null || !Boolean.TRUE.equals(success)) {
                        player.sendMessage(lang.get("ticket.teleport-failed"));
                    }
                });
            });
        } catch (SQLException e) {
            databaseError(sender, e);
        }
    }

    /**
     * Accepts only finite coordinates, with x and z at most 29,999,984 in absolute value. The y
     * value must be at least one above the world's minimum height and more than two below its
     * maximum. For a world from -64 to 320, y must lie in [-63, 318).
     */
    private boolean isValidLocation(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return false;
        }

        double x = location.getX();
        double y = location.getY();
        double z = location.getZ();

        return Double.isFinite(x)
                && Double.isFinite(y)
                && Double.isFinite(z)
                && Math.abs(x) <= 29_999_984
                && Math.abs(z) <= 29_999_984
                && y >= world.getMinHeight() + 1
                && y < world.getMaxHeight() - 2;
    }

    /**
     * Staff may reply from the console as well, since no player check is made. The id is parsed
     * before the message is checked, so "reply abc hi" reports an invalid id.
     */
    private void reply(CommandSender sender, String[] args) {
        LanguageManager lang = plugin.getLanguageManager();
        if (!sender.hasPermission("minevo.staff")) {
            sender.sendMessage(lang.get("general.no-permission"));
            return;
        }
        if (args.length < 3) {
            sender.sendMessage(lang.get("staff.reply-usage"));
            return;
        }

        Integer id = parseId(sender, args[1]);
        if (id == null) {
            return;
        }

        // Everything after the id is the message. After trimming it must be 1 to 500 characters,
        // otherwise staff.reply-invalid is sent.
        String message = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
        if (message.isBlank() || message.length() > 500) {
            sender.sendMessage(lang.get("staff.reply-invalid"));
            return;
        }

        try {
            Ticket ticket = plugin.getDatabaseManager().getTicket(id);
            if (ticket == null) {
                sender.sendMessage(lang.get("ticket.not-found"));
                return;
            }
            // Closed tickets take no new replies. Open and taken tickets both do.
            if (ticket.getStatus().equals("CLOSED")) {
                sender.sendMessage(lang.get("ticket.already-closed"));
                return;
            }

            UUID authorUuid = sender instanceof Player player ? player.getUniqueId() : new UUID(0, 0);
            plugin.getDatabaseManager().addReply(id, authorUuid, sender.getName(), message);

            sender.sendMessage(lang.get("ticket.replied", "%id%", String.valueOf(id)));
            Player owner = Bukkit.getPlayer(ticket.getPlayerUuid());
            if (owner != null) {
                owner.sendMessage(lang.get("ticket.new-reply", "%id%", String.valueOf(id)));
            }
        } catch (SQLException e) {
            databaseError(sender, e);
        }
    }

    /**
     * Accepts "close <id>" with exactly two arguments, or "close -r <id> <reason...>" with at
     * least four. For ["close", "-r", "12", "spam"], id is 12 and reason is "spam". "close -r 12"
     * alone gets the usage text.
     */
    private void close(CommandSender sender, String[] args) {
        LanguageManager lang = plugin.getLanguageManager();
        if (!sender.hasPermission("minevo.staff")) {
            sender.sendMessage(lang.get("general.no-permission"));
            return;
        }

        boolean withReason = args.length >= 2 && args[1].equalsIgnoreCase("-r");
        if ((!withReason && args.length != 2) || (withReason && args.length < 4)) {
            sender.sendMessage(lang.get("staff.close-usage"));
            return;
        }

        // The id sits at index 2 after "-r" and at index 1 otherwise.
        Integer id = parseId(sender, args[withReason ? 2 : 1]);
        if (id == null) {
            return;
        }

        // Without "-r" the reason stays null and reaches closeTicket as null. With it, the reason
        // is always a string, so the blank check below cannot meet null.
        String reason = withReason ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)).trim() : null;
        if (withReason && (reason.isBlank() || reason.length() > 500)) {
            sender.sendMessage(lang.get("staff.close-reason-invalid"));
            return;
        }

        try {
            Ticket ticket = plugin.getDatabaseManager().getTicket(id);
            if (ticket == null) {
                sender.sendMessage(lang.get("ticket.not-found"));
                return;
            }
            if (ticket.getStatus().equals("CLOSED")) {
                sender.sendMessage(lang.get("ticket.already-closed"));
                return;
            }

            // A false result from closeTicket is reported the same way as a ticket already found
            // closed.
            boolean success = plugin.getDatabaseManager().closeTicket(id, reason);
            if (!success) {
                sender.sendMessage(lang.get("ticket.already-closed"));
                return;
            }

            sender.sendMessage(lang.get("ticket.closed", "%id%", String.valueOf(id)));
            Player owner = Bukkit.getPlayer(ticket.getPlayerUuid());
            if (owner != null) {
                owner.sendMessage(lang.get("staff.owner-closed", "%id%", String.valueOf(id)));
                // The owner gets the reason line only when the "-r" form was used.
                if (reason != null) {
                    owner.sendMessage(lang.get("info.close-reason", "%reason%", reason));
                }
            }
        } catch (SQLException e) {
            databaseError(sender, e);
        }
    }

    /**
     * Requires minevo.admin. A false result from deleteTicket is reported as not found, with no
     * separate lookup first.
     */
    private void delete(CommandSender sender, String[] args) {
        LanguageManager lang = plugin.getLanguageManager();
        if (!sender.hasPermission("minevo.admin")) {
            sender.sendMessage(lang.get("general.no-permission"));
            return;
        }
        if (args.length != 2) {
            sender.sendMessage(lang.get("staff.delete-usage"));
            return;
        }

        Integer id = parseId(sender, args[1]);
        if (id == null) {
            return;
        }

        try {
            boolean deleted = plugin.getDatabaseManager().deleteTicket(id);
            sender.sendMessage(deleted
                    ? lang.get("ticket.deleted", "%id%", String.valueOf(id))
                    : lang.get("ticket.not-found"));
        } catch (SQLException e) {
            databaseError(sender, e);
        }
    }

    /**
     * Only "-c" or "-a" (any case) is accepted as the single flag. "-a" passes true to
     * purgeTickets, and the row count it returns is shown to the sender.
     */
    private void purge(CommandSender sender, String[] args) {
        LanguageManager lang = plugin.getLanguageManager();
        if (!sender.hasPermission("minevo.admin")) {
            sender.sendMessage(lang.get("general.no-permission"));
            return;
        }
        if (args.length != 2 || (!args[1].equalsIgnoreCase("-c") && !args[1].equalsIgnoreCase("-a"))) {
            sender.sendMessage(lang.get("staff.purge-usage"));
            return;
        }

        boolean all = args[1].equalsIgnoreCase("-a");
        try {
            int count = plugin.getDatabaseManager().purgeTickets(all);
            sender.sendMessage(lang.get("ticket.purge-success", "%count%", String.valueOf(count)));
        } catch (SQLException e) {
            databaseError(sender, e);
        }
    }

    /**
     * A new SimpleDateFormat is built on every call, since instances are not thread-safe. The
     * timestamp is milliseconds since the epoch, formatted in the server's default time zone with
     * a four-digit year.
     */
    private String formatDate(long timestamp) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(timestamp));
    }

    /**
     * Same as formatDate but with a two-digit year, used for the compact list rows.
     */
    private String formatShortDate(long timestamp) {
        return new SimpleDateFormat("dd.MM.yy HH:mm").format(new Date(timestamp));
    }

    /**
     * Null or empty text gives "". Line breaks and whitespace runs become single spaces. Text
     * still longer than maxLength is cut to maxLength - 3 characters plus "...", so a 30-character
     * text with 24 becomes 21 characters and "...", exactly 24 in all.
     */
    private String shorten(String text, int maxLength) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        String oneLine = text
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replaceAll("\\s+", " ")
                .trim();

        if (oneLine.length() <= maxLength) {
            return oneLine;
        }
        return oneLine.substring(0, maxLength - 3) + "...";
    }

    /**
     * Accepts only positive values that fit in an int. Zero, negatives, non-numbers and
     * overflowing numbers all send general.invalid-id and return null. Callers just return on
     * null, because the message has already been sent.
     */
    private Integer parseId(CommandSender sender, String value) {
        try {
            int id = Integer.parseInt(value);
            if (id > 0) {
                return id;
            }
        } catch (NumberFormatException ignored) {
        }

        sender.sendMessage(plugin.getLanguageManager().get("general.invalid-id"));
        return null;
    }

    /**
     * Each permission adds its own block on its own, so an admin without minevo.use or
     * minevo.staff sees only the header and the admin lines. A sender with none sees only the
     * header.
     */
    private void showHelp(CommandSender sender) {
        LanguageManager lang = plugin.getLanguageManager();
        spacing(sender);
        sender.sendMessage(lang.get("help.header"));

        if (sender.hasPermission("minevo.use")) {
            sender.sendMessage(lang.get("help.create"));
            sender.sendMessage(lang.get("help.list"));
            sender.sendMessage(lang.get("help.info"));
        }
        if (sender.hasPermission("minevo.staff")) {
            sender.sendMessage(lang.get("help.tickets"));
            sender.sendMessage(lang.get("help.take"));
            sender.sendMessage(lang.get("help.teleport"));
            sender.sendMessage(lang.get("help.reply"));
            sender.sendMessage(lang.get("help.close"));
        }
        if (sender.hasPermission("minevo.admin")) {
            sender.sendMessage(lang.get("help.delete"));
            sender.sendMessage(lang.get("help.purge"));
        }
    }

    /**
     * The exception's message goes to the server log at severe level, while the sender only sees
     * the general database-error text.
     */
    private void databaseError(CommandSender sender, SQLException e) {
        plugin.getLogger().severe("Ticket database error: " + e.getMessage());
        sender.sendMessage(plugin.getLanguageManager().get("general.database-error"));
    }
}
