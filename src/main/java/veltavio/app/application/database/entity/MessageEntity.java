/*
 * Room entity for message_table: one message row with its text, type, read status, inbox, owner
 * and time, all held as text except the generated id. Room reads and writes the columns through
 * the getters and setters, and the column names follow the field names. Renaming a field therefore
 * renames its column.
 */
package veltavio.app.application.database.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One chat message kept on the device. messageSender is the other party of the conversation,
 * message_owner the signed-in user the row belongs to, inbox "buying" or "selling", messageType
 * "outgoing", "incoming" or "image" (an enquiry showing imageUrl), and date the item id of an
 * enquiry. The generated id grows with each insert, so it gives the arrival order.
 */
@Entity(tableName = "message_table")
public class MessageEntity {
    /**
     * Left at 0 on a new message so Room assigns the next id on insert. MessageDao's getMessage
     * orders by this id, so it fixes the order the chat shows.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String messageSender;
    private String messageText;
    private String readStatus;
    private String inbox;
    private String messageType;
    private String date;
    private String imageUrl;
    /**
     * MessageDao's query names the message_owner column, as it does messageSender and inbox, so
     * renaming any of these fields means changing that query too.
     */
    private String message_owner;
    private String createdAts;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessageSender() {
        return messageSender;
    }

    public void setMessageSender(String messageSender) {
        this.messageSender = messageSender;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public String getInbox() {
        return inbox;
    }

    public void setInbox(String inbox) {
        this.inbox = inbox;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getMessage_owner() {
        return message_owner;
    }

    public void setMessage_owner(String message_owner) {
        this.message_owner = message_owner;
    }

    public String getCreatedAts() {
        return createdAts;
    }

    /** Sets the message's time; Room also writes the column through it. */
    public void createdAts(String createdAts) {
        this.createdAts = createdAts;
    }
}
