// Stands in for the Paper API: the stand-in has one thread, so a task runs at once.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    public void runTask(JavaPlugin plugin, Runnable task) {
        task.run();
    }
}
