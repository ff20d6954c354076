/*
 * Checks ProductInfo.DEFAULT.formatPrice against store price strings in several shapes.
 */
package app.billing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Prices on the premium screen drop a zero fraction and show roubles as the rouble sign. */
public class ProductInfoTest {

    @Test
    public void premiumPrices_dropZeroFractionAndUseRoubleSign() {
        // A zero fraction after either a comma or a dot is dropped, and both rouble spellings
        // become the sign with a space before it.
        assertEquals("12 \u20bd", ProductInfo.DEFAULT.formatPrice("12,00 RUB"));
        assertEquals("99 \u20bd", ProductInfo.DEFAULT.formatPrice("99.00 \u0440\u0443\u0431."));
        // ",00" followed by a digit is a thousands group, not a fraction.
        assertEquals("$1,000.50", ProductInfo.DEFAULT.formatPrice("$1,000.50"));
        // Spaces around the price are trimmed, and a non-zero fraction is kept as written.
        assertEquals("$4.99", ProductInfo.DEFAULT.formatPrice(" $4.99 "));
    }
}
