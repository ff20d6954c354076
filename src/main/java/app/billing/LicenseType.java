/*
 * Enumerates four kinds of license; no behaviour is attached to them here.
 */
package app.billing;

public enum LicenseType {
    FREEMIUM,
    PREMIUM,
    EMBEDDED_CODE,
    CUSTOM
}
