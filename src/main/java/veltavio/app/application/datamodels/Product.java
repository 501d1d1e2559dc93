/*
 * Adds location, row type and topic to HomeDataModel so that one list can hold both products and
 * shops. The type value decides how the inherited price field and this topic are to be read.
 */
package veltavio.app.application.datamodels;

/**
 * One row of a product or shop list: a home-tab product with its location, row type and topic.
 * For a shop row (type "shop") price holds the shop's motto and topic its notification topic.
 */
public class Product extends HomeDataModel {
    private String location;
    private String type;
    private String topic;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
