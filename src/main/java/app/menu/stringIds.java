/*
 * Collects string resource ids as public, static, reassignable ints. Twenty-one letter-named ids
 * get hex literals in the static block, and the named ids after it are read from R.string. The
 * named ones cover a cancel label, driver-choice prompts, numbered description and information
 * texts, an activity title, and title, subtitle and info texts for eight printer types.
 */
package app.menu;

import com.torrofen.printhand.R;

public abstract class stringIds {
    public static int stringA;
    public static int stringB;
    public static int stringC;
    public static int stringD;
    public static int stringE;
    public static int stringF;
    public static int stringG;
    public static int stringH;
    public static int stringI;
    public static int stringJ;
    public static int stringK;
    public static int stringL;
    public static int stringM;
    public static int stringN;
    public static int stringO;
    public static int stringP;
    public static int stringQ;
    public static int stringR;
    public static int stringS;
    public static int stringT;
    public static int stringU;

    static {
        // The literals run from 0x7f0e0000 through 0x7f0e0014 without a gap, one per letter from A
        // to U. As a result, stringA plus 5 equals stringF, but that arithmetic holds only while
        // the literals stay contiguous.
        stringA = 0x7f0e0000;
        stringB = 0x7f0e0001;
        stringC = 0x7f0e0002;
        stringD = 0x7f0e0003;
        stringE = 0x7f0e0004;
        stringF = 0x7f0e0005;
        stringG = 0x7f0e0006;
        stringH = 0x7f0e0007;
        stringI = 0x7f0e0008;
        stringJ = 0x7f0e0009;
        stringK = 0x7f0e000a;
        stringL = 0x7f0e000b;
        stringM = 0x7f0e000c;
        stringN = 0x7f0e000d;
        stringO = 0x7f0e000e;
        stringP = 0x7f0e000f;
        stringQ = 0x7f0e0010;
        stringR = 0x7f0e0011;
        stringS = 0x7f0e0012;
        stringT = 0x7f0e0013;
        stringU = 0x7f0e0014;
    }
    /**
     * The named fields follow the static block in the source, so Java assigns them after it when
     * the class initializes. None reads another, so the order changes no value. They are listed in
     * alphabetical order of resource name, which keeps each printer type's title, info and
     * subtitle together.
     */
    public static int cancel = R.string.cancel;
    public static int choose_driver_type = R.string.choose_driver_type;
    public static int driver_not_found = R.string.driver_not_found;
    public static int generic_driver_prompt = R.string.generic_driver_prompt;
    public static int main_description_2 = R.string.main_description_2;
    public static int main_description_3 = R.string.main_description_3;
    /**
     * These are eight numbered information texts, each in its own field with no array behind them.
     * Code that chooses one by number must map the number to a field itself.
     */
    public static int open_information_version_1 = R.string.open_information_version_1;
    public static int open_information_version_2 = R.string.open_information_version_2;
    public static int open_information_version_3 = R.string.open_information_version_3;
    public static int open_information_version_4 = R.string.open_information_version_4;
    public static int open_information_version_5 = R.string.open_information_version_5;
    public static int open_information_version_6 = R.string.open_information_version_6;
    public static int open_information_version_7 = R.string.open_information_version_7;
    public static int open_information_version_8 = R.string.open_information_version_8;
    /**
     * Each of the eight printer types has a title and a subtitle, ending in _sub or _sub_1, and
     * seven of them have an _info text. Business has no info id.
     */
    public static int printer_type_bluetooth = R.string.printer_type_bluetooth;
    public static int printer_type_bluetooth_info = R.string.printer_type_bluetooth_info;
    public static int printer_type_bluetooth_sub = R.string.printer_type_bluetooth_sub;
    public static int printer_type_business = R.string.printer_type_business;
    public static int printer_type_business_sub_1 = R.string.printer_type_business_sub_1;
    public static int printer_type_network = R.string.printer_type_network;
    public static int printer_type_network_info = R.string.printer_type_network_info;
    public static int printer_type_network_sub_1 = R.string.printer_type_network_sub_1;
    public static int printer_type_phclient = R.string.printer_type_phclient;
    public static int printer_type_phclient_info = R.string.printer_type_phclient_info;
    public static int printer_type_phclient_sub = R.string.printer_type_phclient_sub;
    public static int printer_type_to_file = R.string.printer_type_to_file;
    public static int printer_type_to_file_info = R.string.printer_type_to_file_info;
    public static int printer_type_to_file_sub_1 = R.string.printer_type_to_file_sub_1;
    public static int printer_type_usb = R.string.printer_type_usb;
    public static int printer_type_usb_info = R.string.printer_type_usb_info;
    public static int printer_type_usb_sub_1 = R.string.printer_type_usb_sub_1;
    public static int printer_type_wifidirect = R.string.printer_type_wifidirect;
    public static int printer_type_wifidirect_info = R.string.printer_type_wifidirect_info;
    public static int printer_type_wifidirect_sub = R.string.printer_type_wifidirect_sub;
    public static int printer_type_winshared = R.string.printer_type_winshared;
    public static int printer_type_winshared_info = R.string.printer_type_winshared_info;
    public static int printer_type_winshared_sub_1 = R.string.printer_type_winshared_sub_1;
    public static int select_driver_manually = R.string.select_driver_manually;
    public static int title_activity_printer = R.string.title_activity_printer;
    public static int use_generic_driver = R.string.use_generic_driver;
}
