/*
 * Room entity for user_table: one conversation summary per conversation id and owner. It carries
 * the other party's name, username and photo, the last message, the unread count and the inbox. id
 * and owner form the composite key, so both are @NonNull and start as empty strings rather than
 * null.
 */
package veltavio.app.application.database.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * One conversation in an inbox ("buying" or "selling") of one signed-in user (owner). The key is
 * the conversation id together with the owner, so writing the same conversation again for the same
 * owner replaces its row.
 */
@Entity(tableName = "user_table", primaryKeys = {"id", "owner"})
public class UserEntity {
    @NonNull
    private String id = "";
    private String last_message;
    private String name;
    private String photo;
    // An int column, so that getUnread can sum it and UserAdapter can hide the badge at 0. The
    // Firebase User keeps the same count as text.
    private int unread_count;
    private String username;
    private String inbox;
    @NonNull
    private String owner = "";
    private String createdAts;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getLast_message() {
        return last_message;
    }

    public void setLast_message(String last_message) {
        this.last_message = last_message;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getUnread_count() {
        return unread_count;
    }

    public void setUnread_count(int unread_count) {
        this.unread_count = unread_count;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getInbox() {
        return inbox;
    }

    public void setInbox(String inbox) {
        this.inbox = inbox;
    }

    @NonNull
    public String getOwner() {
        return owner;
    }

    public void setOwner(@NonNull String owner) {
        this.owner = owner;
    }

    public String getCreatedAts() {
        return createdAts;
    }

    // This setter and setcreatedAts differ only in case and write the same field, so either one
    // stamps the row's time.
    public void setCreatedAts(String createdAts) {
        this.createdAts = createdAts;
    }

    /** The form the callers use to stamp the row's time. */
    public void setcreatedAts(String createdAts) {
        this.createdAts = createdAts;
    }
}
