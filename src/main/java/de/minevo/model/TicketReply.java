/*
 * Holds one stored reply as fixed values, tied to its ticket by ticketId. Only the author name,
 * message and time can be read back; id, ticketId and authorUuid are kept but have no getter.
 */
package de.minevo.model;

import java.util.UUID;

/**
 * One row of the replies table. The console's replies carry the all-zero UUID.
 */
public class TicketReply {

    private final int id;
    private final int ticketId;
    private final UUID authorUuid;
    private final String authorName;
    private final String message;
    private final long createdAt;

    public TicketReply(int id, int ticketId, UUID authorUuid, String authorName, String message, long createdAt) {
        this.id = id;
        this.ticketId = ticketId;
        this.authorUuid = authorUuid;
        this.authorName = authorName;
        this.message = message;
        this.createdAt = createdAt;
    }

    public String getAuthorName() {
        return this.authorName;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Epoch milliseconds.
     */
    public long getCreatedAt() {
        return this.createdAt;
    }
}
