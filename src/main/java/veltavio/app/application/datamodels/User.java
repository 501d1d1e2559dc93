/*
 * Plain carrier for a conversation summary passing through Firebase, with every field held as
 * text, unread_count included. The seven-argument constructor fills it for writing, and the empty
 * constructor and setters let Firebase rebuild it, with keys taken from the getter names. Its
 * fields match UserEntity's by name, but unread_count is text here and an int there, and
 * UserEntity's owner has no field here.
 */
package veltavio.app.application.datamodels;

/**
 * A conversation entry as it is queued in Firebase under
 * v1/users/&lt;receiver&gt;/&lt;inbox&gt;/user_details: who wrote (name, id, photo, username), the
 * last message and the unread count as text. Firebase reads it back through the no-argument
 * constructor and the setters.
 */
public class User {
    private String last_message;
    private String name;
    private String id;
    private String photo;
    private String unread_count;
    private String username;
    private String inbox;

    public User() {
    }

    /**
     * Arguments run last_message, name, id, photo, unread_count, username, inbox. All are Strings,
     * so a swapped pair still compiles.
     */
    public User(String last_message, String name, String id, String photo, String unread_count,
                String username, String inbox) {
        this.last_message = last_message;
        this.name = name;
        this.id = id;
        this.photo = photo;
        this.unread_count = unread_count;
        this.username = username;
        this.inbox = inbox;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getUnread_count() {
        return unread_count;
    }

    public void setUnread_count(String unread_count) {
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
}
