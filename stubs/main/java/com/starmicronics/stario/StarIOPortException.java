// Stands in for com.starmicronics.stario.StarIOPortException of the Star Micronics StarIO SDK (not
// served from Maven Central): a port that cannot be opened, written or released.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
    public StarIOPortException(String message) {
        super(message);
    }
}
