// Stands in for the Paper API: a joined player with a position, an op flag and granted permissions.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;

import standin.Sender;

public class Player extends Sender {
    private final UUID uniqueId;
    private final boolean op;
    private final Set<String> permissions;
    private Location location;

    public Player(Server server, String name, Location location, boolean op, Set<String> permissions) {
        super(server, name);
        // The UUID an offline-mode server gives this name.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.op = op;
        this.permissions = permissions;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    /**
     * A granted permission holds and one given as "-name" is denied; otherwise plugin.yml's
     * default decides, and an undeclared one is for ops.
     */
    @Override
    public boolean hasPermission(String permission) {
        if (permissions.contains(permission) || permissions.contains("-" + permission)) {
            return permissions.contains(permission);
        }
        return switch (server.getPermissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public CompletableFuture<Boolean> teleportAsync(Location target) {
        location = target;
        server.log("Teleported " + getName() + " to " + target.getWorld().getName()
                + " " + target.getX() + " " + target.getY() + " " + target.getZ());
        return CompletableFuture.completedFuture(true);
    }
}
