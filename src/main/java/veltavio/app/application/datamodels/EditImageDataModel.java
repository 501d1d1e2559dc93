/*
 * Plain fields with no logic, so that one list can hold both an item's existing images and newly
 * picked ones. The type and status values then tell a screen which image is which and which are to
 * be dropped.
 */
package veltavio.app.application.datamodels;

/**
 * An image of an item being edited: type "server" for an image the item already has (id is its
 * server id) or "client" for a newly picked one; status "deleted" marks a server image to drop.
 */
public class EditImageDataModel {
    private String id;
    private String url;
    private String type;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
