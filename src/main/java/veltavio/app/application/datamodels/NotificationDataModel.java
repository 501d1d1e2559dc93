/*
 * Plain carrier for a push-notification request in Firebase, with every field held as text. The
 * four-argument constructor fills it for writing, and the empty constructor and setters let
 * Firebase read it back. The keys follow the getter names, so renaming a getter changes the stored
 * key.
 */
package veltavio.app.application.datamodels;

/**
 * A push-notification request written to v1/notifications: a title, the username it goes to,
 * the message text and the username it comes from.
 */
public class NotificationDataModel {
    private String title;
    private String receiver;
    private String message;
    private String sender;

    public NotificationDataModel() {
    }

    /**
     * Arguments run title, receiver, message, sender, with the receiver before the sender. All
     * four are Strings, so a swapped pair still compiles.
     */
    public NotificationDataModel(String title, String receiver, String message, String sender) {
        this.title = title;
        this.receiver = receiver;
        this.message = message;
        this.sender = sender;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
}
