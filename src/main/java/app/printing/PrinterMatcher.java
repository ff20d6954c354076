/*
 * Decides whether a source, orientation, status and duplex setting match.
 */
package app.printing;

public interface PrinterMatcher {
    boolean matches(Integer source, Integer orientation, PrintStatus status, Integer duplex);
}
