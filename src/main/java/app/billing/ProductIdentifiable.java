/*
 * Lets any implementing type report a product id string.
 */
package app.billing;

public interface ProductIdentifiable {
    String getProductId();
}
