/*
 * Holds one stored ticket as fixed values: who opened it, what they wrote, where they stood, when,
 * and how far it has been handled. Every field is set once in the constructor and only read back
 * through getters, so a ticket that is taken or closed is read back as a new Ticket rather than
 * changed in place.
 */
package de.minevo.model;

import java.util.UUID;

/**
 * One row of the tickets table. assignedUuid, assignedName and closeReason are null until the
 * ticket is taken or closed.
 */
public class Ticket {

    private final int id;
    private final UUID playerUuid;
    private final String playerName;
    private final String description;
    /**
     * Only the world's name is kept, not a world object; a name the server lacks makes teleporting
     * to the ticket fail.
     */
    private final String world;
    /**
     * Coordinates are kept as doubles, so a player standing at 10, 64, -5 reads back as 10.0,
     * 64.0, -5.0.
     */
    private final double x;
    private final double y;
    private final double z;
    private final long createdAt;
    private final String status;
    private final UUID assignedUuid;
    private final String assignedName;
    private final String closeReason;

    /**
     * Takes all thirteen values in the same order as the fields and checks none of them, so nulls
     * pass straight through to the getters.
     */
    public Ticket(int id, UUID playerUuid, String playerName, String description, String world,
                  double x, double y, double z, long createdAt, String status,
                  UUID assignedUuid, String assignedName, String closeReason) {
        this.id = id;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.description = description;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.createdAt = createdAt;
        this.status = status;
        this.assignedUuid = assignedUuid;
        this.assignedName = assignedName;
        this.closeReason = closeReason;
    }

    public int getId() {
        return this.id;
    }

    public UUID getPlayerUuid() {
        return this.playerUuid;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    public String getDescription() {
        return this.description;
    }

    public String getWorld() {
        return this.world;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    /**
     * Epoch milliseconds.
     */
    public long getCreatedAt() {
        return this.createdAt;
    }

    /**
     * OPEN, TAKEN or CLOSED.
     */
    public String getStatus() {
        return this.status;
    }

    public UUID getAssignedUuid() {
        return this.assignedUuid;
    }

    public String getAssignedName() {
        return this.assignedName;
    }

    public String getCloseReason() {
        return this.closeReason;
    }
}
