/*
 * Carries one product's id, price, name and picture url as plain text. price is a String, so any
 * formatting or arithmetic on it falls to the code that reads it. Product builds on this class.
 */
package veltavio.app.application.datamodels;

/**
 * One product on the home tab.
 */
public class HomeDataModel {
    private String id;
    private String price;
    private String item_name;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getItem_name() {
        return item_name;
    }

    public void setItem_name(String item_name) {
        this.item_name = item_name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
