/*
 * Collects drawable resource ids as public, static, reassignable ints, the form that
 * ThemeResources.loadDrawable takes. Ninety-seven letter-named ids get hex literals in the static
 * block, and the rest are read from R.drawable by field initializers. On first use of the class,
 * Java runs those initializers and the block in source order. The named fields above the block are
 * therefore set before it and those below it after it. No field reads another, so this order
 * changes no value.
 */
package app.menu;

import com.torrofen.printhand.R;

public abstract class drawableIds {
    /**
     * The drawableUp series pairs each letter from A through S with a 0-suffixed partner, while T
     * through Z stand alone, giving 45 fields. Code that walks the letters must not expect a
     * partner past S.
     */
    public static int drawableUpA;
    public static int drawableUpA0;
    public static int drawableUpB;
    public static int drawableUpB0;
    public static int drawableUpC;
    public static int drawableUpC0;
    public static int drawableUpD;
    public static int drawableUpD0;
    public static int drawableUpE;
    public static int drawableUpE0;
    public static int drawableUpF;
    public static int drawableUpF0;
    public static int drawableUpG;
    public static int drawableUpG0;
    public static int drawableUpH;
    public static int drawableUpH0;
    public static int drawableUpI;
    public static int drawableUpI0;
    public static int drawableUpJ;
    public static int drawableUpJ0;
    public static int drawableUpK;
    public static int drawableUpK0;
    public static int drawableUpL;
    public static int drawableUpL0;
    public static int drawableUpM;
    public static int drawableUpM0;
    public static int drawableUpN;
    public static int drawableUpN0;
    public static int drawableUpO;
    public static int drawableUpO0;
    public static int drawableUpP;
    public static int drawableUpP0;
    public static int drawableUpQ;
    public static int drawableUpQ0;
    public static int drawableUpR;
    public static int drawableUpR0;
    public static int drawableUpS;
    public static int drawableUpS0;
    public static int drawableUpT;
    public static int drawableUpU;
    public static int drawableUpV;
    public static int drawableUpW;
    public static int drawableUpX;
    public static int drawableUpY;
    public static int drawableUpZ;
    /**
     * The plain drawable series has a 0-suffixed partner for every letter from A through Z, 52
     * fields in all.
     */
    public static int drawableA;
    public static int drawableA0;
    public static int drawableB;
    public static int drawableB0;
    public static int drawableC;
    public static int drawableC0;
    public static int drawableD;
    public static int drawableD0;
    public static int drawableE;
    public static int drawableE0;
    public static int drawableF;
    public static int drawableF0;
    public static int drawableG;
    public static int drawableG0;
    public static int drawableH;
    public static int drawableH0;
    public static int drawableI;
    public static int drawableI0;
    public static int drawableJ;
    public static int drawableJ0;
    public static int drawableK;
    public static int drawableK0;
    public static int drawableL;
    public static int drawableL0;
    public static int drawableM;
    public static int drawableM0;
    public static int drawableN;
    public static int drawableN0;
    public static int drawableO;
    public static int drawableO0;
    public static int drawableP;
    public static int drawableP0;
    public static int drawableQ;
    public static int drawableQ0;
    public static int drawableR;
    public static int drawableR0;
    public static int drawableS;
    public static int drawableS0;
    public static int drawableT;
    public static int drawableT0;
    public static int drawableU;
    public static int drawableU0;
    public static int drawableV;
    public static int drawableV0;
    public static int drawableW;
    public static int drawableW0;
    public static int drawableX;
    public static int drawableX0;
    public static int drawableY;
    public static int drawableY0;
    public static int drawableZ;
    public static int drawableZ0;

    /**
     * These named fields take their values from R.drawable, so they follow the ids the resource
     * build assigns. The letter-named fields set below are fixed numbers instead.
     */
    public static int checkableRowBackground = R.drawable.checkable_row_background;
    public static int titledValueBackground = R.drawable.titled_value_background;
    public static int itemBackground = R.drawable.item_background;
    public static int itemBackgroundChecked = R.drawable.item_background_checked;

    /**
     * Three banner icons sit beside the four banner colors in colorIds. None of these ids carries
     * an error or warning name, so those two colors have no same-named icon.
     */
    public static int drawableInfo = R.drawable.ic_banner_info;
    public static int drawableSuccess = R.drawable.ic_banner_success;
    public static int drawableAlert = R.drawable.ic_banner_alert;

    static {
        // Up-series values rise with the letter, from 0x7f0800e6 to 0x7f080112, and their 0
        // partners rise from 0x7f08018a to 0x7f0801a5. The steps are uneven: for example,
        // 0x7f0800e7 for B is followed by 0x7f0800ea for C. No id can therefore be derived from
        // another by adding an offset.
        drawableUpA = 0x7f0800e6;
        drawableUpA0 = 0x7f08018a;
        drawableUpB = 0x7f0800e7;
        drawableUpB0 = 0x7f080192;
        drawableUpC = 0x7f0800ea;
        drawableUpC0 = 0x7f080195;
        drawableUpD = 0x7f0800eb;
        drawableUpD0 = 0x7f080196;
        drawableUpE = 0x7f0800ec;
        drawableUpE0 = 0x7f080197;
        drawableUpF = 0x7f0800ef;
        drawableUpF0 = 0x7f080198;
        drawableUpG = 0x7f0800f0;
        drawableUpG0 = 0x7f080199;
        drawableUpH = 0x7f0800f1;
        drawableUpH0 = 0x7f08019a;
        drawableUpI = 0x7f0800f6;
        drawableUpI0 = 0x7f08019b;
        drawableUpJ = 0x7f0800fc;
        drawableUpJ0 = 0x7f08019c;
        drawableUpK = 0x7f0800fd;
        drawableUpK0 = 0x7f08019d;
        drawableUpL = 0x7f0800fe;
        drawableUpL0 = 0x7f08019e;
        drawableUpM = 0x7f0800ff;
        drawableUpM0 = 0x7f08019f;
        drawableUpN = 0x7f080100;
        drawableUpN0 = 0x7f0801a0;
        drawableUpO = 0x7f080101;
        drawableUpO0 = 0x7f0801a1;
        drawableUpP = 0x7f080103;
        drawableUpP0 = 0x7f0801a2;
        drawableUpQ = 0x7f080104;
        drawableUpQ0 = 0x7f0801a3;
        drawableUpR = 0x7f080105;
        drawableUpR0 = 0x7f0801a4;
        drawableUpS = 0x7f080106;
        drawableUpS0 = 0x7f0801a5;
        drawableUpT = 0x7f080107;
        // From T on, the Up series has no 0 partner, and its values keep rising until they end at
        // 0x7f080112 for Z.
        drawableUpU = 0x7f08010b;
        drawableUpV = 0x7f08010e;
        drawableUpW = 0x7f08010f;
        drawableUpX = 0x7f080110;
        drawableUpY = 0x7f080111;
        drawableUpZ = 0x7f080112;
        // Plain-series values run from 0x7f0800ad to 0x7f0800e5, ending one below drawableUpA.
        // Their 0 partners run from 0x7f080113, one above drawableUpZ, to 0x7f080189, one below
        // drawableUpA0. The four series therefore fill disjoint ascending ranges in the order
        // plain, Up, plain 0, Up 0, and no two letter-named fields share a value.
        drawableA = 0x7f0800ad;
        drawableA0 = 0x7f080113;
        drawableB = 0x7f0800b0;
        drawableB0 = 0x7f080114;
        drawableC = 0x7f0800b6;
        drawableC0 = 0x7f080115;
        drawableD = 0x7f0800ba;
        drawableD0 = 0x7f080116;
        drawableE = 0x7f0800bc;
        drawableE0 = 0x7f080117;
        drawableF = 0x7f0800c0;
        drawableF0 = 0x7f080118;
        drawableG = 0x7f0800c1;
        drawableG0 = 0x7f080119;
        drawableH = 0x7f0800c9;
        drawableH0 = 0x7f08011a;
        drawableI = 0x7f0800ca;
        drawableI0 = 0x7f08011c;
        drawableJ = 0x7f0800ce;
        drawableJ0 = 0x7f08011e;
        drawableK = 0x7f0800cf;
        drawableK0 = 0x7f08011f;
        drawableL = 0x7f0800d0;
        drawableL0 = 0x7f080120;
        drawableM = 0x7f0800d1;
        drawableM0 = 0x7f080123;
        drawableN = 0x7f0800d5;
        drawableN0 = 0x7f080125;
        drawableO = 0x7f0800d7;
        drawableO0 = 0x7f080127;
        drawableP = 0x7f0800d9;
        drawableP0 = 0x7f080129;
        drawableQ = 0x7f0800db;
        drawableQ0 = 0x7f08012e;
        drawableR = 0x7f0800dd;
        drawableR0 = 0x7f080132;
        drawableS = 0x7f0800de;
        drawableS0 = 0x7f080133;
        drawableT = 0x7f0800df;
        drawableT0 = 0x7f080135;
        drawableU = 0x7f0800e0;
        drawableU0 = 0x7f080136;
        drawableV = 0x7f0800e1;
        drawableV0 = 0x7f080139;
        drawableW = 0x7f0800e2;
        drawableW0 = 0x7f08013a;
        drawableX = 0x7f0800e3;
        // The 0 partners jump from 0x7f08013a at W to 0x7f080185 at X, the widest step in this
        // block.
        drawableX0 = 0x7f080185;
        drawableY = 0x7f0800e4;
        drawableY0 = 0x7f080188;
        drawableZ = 0x7f0800e5;
        drawableZ0 = 0x7f080189;
    }
    /**
     * These named fields come after the static block, so they are set after it during
     * initialization.
     */
    public static int emptyIllustration = R.drawable.empty_illustration;
    public static int printerRowBackground = R.drawable.printer_row_background;
    public static int welcomeIllustration = R.drawable.welcome_illustration;
    /**
     * These are eight printer-type icons, listed alphabetically from bluetooth to winshared.
     * stringIds holds a printer_type title with the same suffix for each one.
     */
    public static int ic_printer_bluetooth = R.drawable.ic_printer_bluetooth;
    public static int ic_printer_business = R.drawable.ic_printer_business;
    public static int ic_printer_network = R.drawable.ic_printer_network;
    public static int ic_printer_phclient = R.drawable.ic_printer_phclient;
    public static int ic_printer_to_file = R.drawable.ic_printer_to_file;
    public static int ic_printer_usb = R.drawable.ic_printer_usb;
    public static int ic_printer_wifidirect = R.drawable.ic_printer_wifidirect;
    public static int ic_printer_winshared = R.drawable.ic_printer_winshared;
    /**
     * The remaining icons keep their R.drawable names unchanged, so each field can be found by
     * searching for its resource name.
     */
    public static int ic_link_24 = R.drawable.ic_link_24;
    public static int ic_wifi_24 = R.drawable.ic_wifi_24;
    public static int ic_bookmark_24 = R.drawable.ic_bookmark_24;
    public static int ic_import_24 = R.drawable.ic_import_24;
    public static int ic_nearby_24 = R.drawable.ic_nearby_24;
    public static int ic_usb_24 = R.drawable.ic_usb_24;
    public static int ic_close_24 = R.drawable.ic_close_24;
    public static int ic_queue_24 = R.drawable.ic_queue_24;
    public static int ic_file_24 = R.drawable.ic_file_24;
    public static int ic_copies_24 = R.drawable.ic_copies_24;
    public static int ic_paper_size_24 = R.drawable.ic_paper_size_24;
    public static int ic_article_24 = R.drawable.ic_article_24;
    public static int ic_history_24 = R.drawable.ic_history_24;
    public static int ic_palette_24 = R.drawable.ic_palette_24;
    public static int ic_block_24 = R.drawable.ic_block_24;
    public static int ic_check = R.drawable.ic_check;
}
