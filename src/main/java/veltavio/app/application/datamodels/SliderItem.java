/*
 * Holds a slide's caption and picture url. SliderAdapterExample displays only imageUrl, so the
 * description is carried along but not shown there.
 */
package veltavio.app.application.datamodels;

/**
 * One slide of an image slider.
 */
public class SliderItem {
    private String description;
    private String imageUrl;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
