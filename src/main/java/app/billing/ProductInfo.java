/*
 * Describes a purchasable product by id, type and price info, and supplies a shared formatter that
 * tidies store price strings for display.
 */
package app.billing;

import app.diagnostics.AppLog;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public interface ProductInfo {
    public static final PriceFormatter DEFAULT = PriceFormatter.INSTANCE;

    public static final class PriceFormatter {
        static final PriceFormatter INSTANCE = new PriceFormatter();

        private PriceFormatter() {
        }

        /**
         * Strips a zero fraction only before whitespace or the end, so "199.00 RUB" becomes "199
         * RUB" and then RUB becomes the escaped sign, while "1,000.50" is left alone. Both labels
         * are matched case-sensitively and the result is trimmed.
         */
        public final String formatPrice(String price) {
            Intrinsics.checkNotNullParameter(price, "price");
            return StringsKt.trim(StringsKt.replace(StringsKt.replace(new Regex("[.,]00(?=\\s|$)").replace(price, ""), "\u0440\u0443\u0431.", "\u20bd", false), "RUB", "\u20bd", false)).toString();
        }
    }

    String getId();

    AppLog.ProductPrice getPriceInfo();

    String getType();
}
