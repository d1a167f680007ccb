// Stands in for the Paper API: completes a command's last argument.
package org.bukkit.command;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface TabCompleter {
    List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args);
}
