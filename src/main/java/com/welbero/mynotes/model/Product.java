/*
 * Describes the membership plans as fixed values. getProduct maps each of the three id constants
 * to a new Product and any other id to null, and the private constructor allows no other
 * instances.
 */
package com.welbero.mynotes.model;

public class Product {
    private String id;
    private String name;
    private int price;
    private String description;
    
    public static final String MONTHLY = "monthly_pro";
    public static final String YEARLY = "yearly_pro";
    public static final String LIFETIME = "lifetime_pro";
    
    public static Product getProduct(String productId) {
        // A switch on a null String throws NullPointerException, so callers must pass a non-null
        // id.
        switch (productId) {
            case MONTHLY:
                // The price fields pair 600 with a description of 6 per month, making each price
                // one hundred times the amount in its description; ApiService sends that integer
                // unchanged.
                return new Product(MONTHLY, "月度会员", 600, "每月6元");
            case YEARLY:
                return new Product(YEARLY, "年度会员", 5000, "每年50元");
            case LIFETIME:
                return new Product(LIFETIME, "终身会员", 6800, "一次性付费68元");
            default:
                return null;
        }
    }
    
    private Product(String id, String name, int price, String description) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.description = description;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public int getPrice() { return price; }
    public String getDescription() { return description; }
}
