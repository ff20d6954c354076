/*
 * Lists the three outcomes a purchase attempt can end in.
 */
package app.billing;

public enum PurchaseState {
    PURCHASED,
    CANCELLED,
    FAILED
}
