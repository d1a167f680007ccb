/*
 * Serves as the plugin entry point for a ticket system on a Bukkit-style server. On enable it
 * writes the default config, creates the language and database managers and connects to the
 * database. If the connection fails, it logs the error, disables itself and returns before any
 * command is registered. It then wires three commands to a single shared tab completer, and
 * /minevo is handled in this class. The managers are exposed through getters to the command
 * classes, which all receive this plugin instance.
 */
package de.minevo;

import de.minevo.commands.TicketCommand;
import de.minevo.commands.TicketTabCompleter;
import de.minevo.commands.TicketsCommand;
import de.minevo.database.DatabaseManager;
import de.minevo.manager.LanguageManager;

import java.sql.SQLException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class for the mineVo plugin.
 * <p>
 * This plugin provides a ticket system that stores its data in a database.
 */
public final class MineVo extends JavaPlugin {

    private LanguageManager languageManager;
    private DatabaseManager databaseManager;

    @Override
    public void onEnable() {
        // Runs before either manager is constructed, so a missing config.yml is already written
        // when they are created.
        saveDefaultConfig();

        this.languageManager = new LanguageManager(this);
        this.databaseManager = new DatabaseManager(this);

        try {
            this.databaseManager.connect();
        } catch (SQLException exception) {
            getLogger().severe("Could not connect to database: " + exception.getMessage());
            // Returning here skips registerCommands, so a failed connection leaves no working
            // commands. databaseManager is already assigned, so onDisable will still call
            // disconnect on it.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        registerCommands();

        getLogger().info("mineVo has been enabled!");
        getLogger().info("Version: " + getPluginMeta().getVersion());
    }

    @Override
    public void onDisable() {
        // Guards the case where onEnable never reached the assignment, for example when a manager
        // constructor threw.
        if (this.databaseManager != null) {
            this.databaseManager.disconnect();
        }

        getLogger().info("mineVo has been disabled!");
    }

    /**
     * Registers all commands and their tab-completion handlers.
     */
    private void registerCommands() {
        // One completer instance serves all three commands.
        TicketTabCompleter tabCompleter = new TicketTabCompleter(this);

        // getCommand yields null when the name is not declared in the plugin descriptor, and that
        // command is then skipped without an error.
        PluginCommand ticketCommand = getCommand("ticket");
        if (ticketCommand != null) {
            ticketCommand.setExecutor(new TicketCommand(this));
            ticketCommand.setTabCompleter(tabCompleter);
        }

        PluginCommand ticketsCommand = getCommand("tickets");
        if (ticketsCommand != null) {
            ticketsCommand.setExecutor(new TicketsCommand(this));
            ticketsCommand.setTabCompleter(tabCompleter);
        }

        PluginCommand mainCommand = getCommand("minevo");
        if (mainCommand != null) {
            // The method reference fits the CommandExecutor signature, so no separate executor
            // class is needed.
            mainCommand.setExecutor(this::handleMainCommand);
            mainCommand.setTabCompleter(tabCompleter);
        }
    }

    /**
     * Handles /minevo.
     */
    private boolean handleMainCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only an exact first argument of reload, matched case-insensitively, triggers a reload,
        // and any other input falls through to help.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("minevo.admin")) {
                sender.sendMessage(this.languageManager.get("general.no-permission"));
                return true;
            }

            // Permission is checked before arity, so "/minevo reload x" from a sender without
            // minevo.admin gets the no-permission message, not help.
            if (args.length != 1) {
                showHelp(sender);
                return true;
            }

            // The config is reloaded before the language files, and the database connection is not
            // touched.
            reloadConfig();
            this.languageManager.reload();

            sender.sendMessage(this.languageManager.get("general.reload"));
            getLogger().info("Configuration and language files reloaded. Database connection remains unchanged.");
            return true;
        }

        showHelp(sender);
        // Returning true on every path suppresses Bukkit's usage message.
        return true;
    }

    /**
     * Shows only commands that the sender can currently use.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(this.languageManager.get("help.header"));

        // The three tiers are checked independently, so an admin without minevo.use does not see
        // the create and list lines.
        if (sender.hasPermission("minevo.use")) {
            sender.sendMessage(this.languageManager.get("help.create"));
            sender.sendMessage(this.languageManager.get("help.list"));
        }

        if (sender.hasPermission("minevo.staff")) {
            sender.sendMessage(this.languageManager.get("help.tickets"));
            sender.sendMessage(this.languageManager.get("help.info"));
            sender.sendMessage(this.languageManager.get("help.take"));
            sender.sendMessage(this.languageManager.get("help.teleport"));
            sender.sendMessage(this.languageManager.get("help.reply"));
            sender.sendMessage(this.languageManager.get("help.close"));
        }

        if (sender.hasPermission("minevo.admin")) {
            sender.sendMessage(this.languageManager.get("help.delete"));
            sender.sendMessage(this.languageManager.get("help.purge"));
            sender.sendMessage(this.languageManager.get("help.reload"));
        }
    }

    /**
     * Returns null if called before onEnable assigns the field.
     */
    public LanguageManager getLanguageManager() {
        return this.languageManager;
    }

    public DatabaseManager getDatabaseManager() {
        return this.databaseManager;
    }
}
