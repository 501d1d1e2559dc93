/*
 * Holds one text reference to a picked image, with no check that the image exists.
 */
package veltavio.app.application.datamodels;

/**
 * An image picked for upload, by its uri or file path.
 */
public class ImageDataModel {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
