/*
 * Holds static tables for downloadable driver and library packages, purchase product ids and
 * default connection settings. DRIVER_NAMES, DRIVER_HASHES and DRIVER_SIZES are parallel arrays of
 * 29 entries each, so one index selects a package's name, checksum and byte size, and any entry
 * added or removed must change all three at the same position. Several fields are null rather than
 * empty, so readers must check them before use.
 */
package app.menu;

public abstract class DriverCatalog {
    /**
     * Most packages appear as four consecutive entries, one per CPU suffix arm, arm_64, x86 and
     * x86_64; the single entry ending in _any stands alone and shifts the later groups by one.
     */
    public static final String[] DRIVER_NAMES = {"drv_escpr_1_7_17_arm", "drv_escpr_1_7_17_arm_64", "drv_escpr_1_7_17_x86", "drv_escpr_1_7_17_x86_64", "drv_gutenprint_5_2_8_pre1s_arm", "drv_gutenprint_5_2_8_pre1s_arm_64", "drv_gutenprint_5_2_8_pre1s_x86", "drv_gutenprint_5_2_8_pre1s_x86_64", "drv_hplip_3_22_2_arm", "drv_hplip_3_22_2_arm_64", "drv_hplip_3_22_2_x86", "drv_hplip_3_22_2_x86_64", "drv_splix_2_0_0s_arm", "drv_splix_2_0_0s_arm_64", "drv_splix_2_0_0s_x86", "drv_splix_2_0_0s_x86_64", "lib_extra_fonts_1_0_1_any", "lib_k2render_1_25_arm", "lib_k2render_1_25_arm_64", "lib_k2render_1_25_x86", "lib_k2render_1_25_x86_64", "lib_modpdfium_1_0_0_arm", "lib_modpdfium_1_0_0_arm_64", "lib_modpdfium_1_0_0_x86", "lib_modpdfium_1_0_0_x86_64", "lib_sane_1_0_0_arm", "lib_sane_1_0_0_arm_64", "lib_sane_1_0_0_x86", "lib_sane_1_0_0_x86_64"};
    // Checksums and byte sizes, matched to DRIVER_NAMES by index.
    public static final String[] DRIVER_HASHES = {"96d599560cab4cc38426d4285295cd486a430c808696facbf257d6d5bcdcc704", "ee8720c9e97d30248cbc4114f66a757b6ec66ca6ede0ec8224d0c28e741e8dd9", "aaba7b69fa21304ea5aa31d86711e24981b0b3c4997dbdb29163a78ef126d9b6", "5e9826626555c38127fa1c6030e8801c6e4746ae6ba78cae8a6e91d806e9ea21", "0601684cf40114c2170edbd6f52e2ba625e3cab898222031c6708420a6a274c5", "89fc12127cd4106a3e923176f79e7f4ab81ea66f28d499f331d318ddb025bd9a", "a79353a3d8c869a3754e1080b7803d5ee506765d48097f84f706d5bdccd6f0b7", "54bec30683f14b9466c975e199798796d9f941a70490535935078bb114d219f7", "0ab002e6579cd2342ecfe482513e9decfed3eab4fc559212bf79ad207197b794", "0e69a76d7e29481af065904d613be6861b3f9ff9620176b26b2650cf1858ddbc", "1599d11da391ae0249cc3f33db90598844e33ce9efad35558a94d6095f3bbdac", "bdc945a7e7603f6fd1b1f3c2d225096a20e430d371228079fe412149c30280ba", "db6b36816cf90ef3908183ec68b7378848c246ee0007d8459d6d4df016a61f5a", "a4cbd90f90254f0feebe987e2b1c9a7921ab4495938a1e779912eb84f8c7768b", "17b7a8e739eb6e9a08fe50a25f1a875c1072fc62eb40f2eafea49c9f4557022b", "6c74d9e0aa686820bbc91daab329513a48810fb8f3542dce882dea37f0cdc686", "4482ca8ebd30539a8b0d47667abae6657829eb8790d5717900eae95781f6a932", "f16e47a0887f593a4b594cc50d87941fbd742944d2db600df5f09806cf217f2d", "e3e1ed87081862774deb4f960f0d87713628136a6398d6efac537569c5949967", "1ddcb1f7dd0248fdd2f385309e6da10b7c9005ed924b74c44ceac834c1114f97", "20c5ef9691f3c43c5b47903ad70978eef98642e30fb5d58b225daaffbb99c9da", "16dd870ee911d94ebb91186ceffbcb92a5e27969302cd01c87206cd9b1ab74d7", "3e4ae67ae0390ec32cbc314ff645603a1faf58537924cfb855d203195a192df3", "8d66791c85559227ac8c6319777833f15760cc97c428fb2093b99c03f0293fb4", "274a4cb73370617d0079836a054dbac81124f3fb7e30822dd4442f191936dc19", "c2d368a49a42a52ce7c2dc558459bf41e7b6803fa8bb35b29e32ab6218ec2942", "1594091e11957d4a562135943a8e839371b0f3f17abb0bdee99a1ebd4aa2a5d1", "a0c1360a69986557b00fafb6002dc10ad841dd619347191a16e65d06ceebb8f9", "473cddea491bb1845756575ccc25537c126f7714073499ec766cca14cc812b69"};
    /**
     * Index 0 pairs the first name with the first checksum and 80068 bytes.
     */
    public static final int[] DRIVER_SIZES = {80068, 84687, 89616, 95034, 1370887, 1407409, 1392198, 1460996, 4745756, 4905224, 4803441, 4942609, 439413, 468502, 468870, 490899, 11914349, 8913103, 9883321, 9818713, 9869488, 3179233, 3155823, 3441064, 3362849, 1251353, 1187732, 1393995, 1384753};
    // Values left unset in this build.
    public static final String OPTIONAL_ID = null;
    /**
     * Two subscription product ids, one per billing period named in the id.
     */
    public static final String[] SUBSCRIPTION_SKUS = {"sub.premium.month_1", "sub.premium.month_12"};
    public static final String OPTIONAL_NAME = null;
    /**
     * A null array, not an empty one, so iterating it without a check throws.
     */
    public static final String[] OPTIONAL_IDS = null;
    public static final String OPTIONAL_LABEL = null;
    public static final String OPTIONAL_TITLE = null;
    public static final String OPTIONAL_TEXT = null;
    // Preference key of the old upgrade flag; unset in this build, so no old flag grants premium.
    public static final String LEGACY_UPGRADE_KEY = null;
    // Driver search servers and remote sign-in defaults; the addresses point at this machine's stand-in.
    public static final String[] DEFAULT_ADDRESSES = {"127.0.0.1"};
    /**
     * Default host name kept alongside DEFAULT_ADDRESSES, which holds one loopback address.
     */
    public static final String DEFAULT_HOST_NAME = "localhost";
    /**
     * No default remote credentials are set; both stay null.
     */
    public static final String DEFAULT_REMOTE_USERNAME = null;
    public static final String DEFAULT_REMOTE_PASSWORD = null;
}
