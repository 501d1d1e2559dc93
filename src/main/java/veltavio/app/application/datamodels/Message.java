/*
 * Plain carrier for a chat message passing through Firebase, with every field held as text. The
 * full constructor sets all fields at once for sending. The empty constructor and the setters let
 * Firebase rebuild it from stored data, so all three have to stay public. Firebase takes the
 * stored keys from the getter names, so renaming a getter renames its key.
 */
package veltavio.app.application.datamodels;

/**
 * A chat message as it is queued in Firebase under v1/users/&lt;receiver&gt;/&lt;inbox&gt;/messages.
 * Firebase reads it back through the no-argument constructor and the setters.
 */
public class Message {
    private String messageSender;
    private String messageText;
    private String readStatus;
    private String inbox;
    private String messageType;
    /**
     * This field is named imageurl, while MessageEntity uses imageUrl. item_id here is what
     * MessageEntity keeps in date. Copying between the two classes has to map these fields by
     * hand.
     */
    private String imageurl;
    private String item_id;

    public Message() {
    }

    public Message(String messageSender, String messageText, String readStatus, String inbox,
                   String messageType, String imageurl, String item_id) {
        this.messageSender = messageSender;
        this.messageText = messageText;
        this.readStatus = readStatus;
        this.inbox = inbox;
        this.messageType = messageType;
        this.imageurl = imageurl;
        this.item_id = item_id;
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

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getItem_id() {
        return item_id;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }
}
