package app.menu;

/**
 * Twenty-one ids, stringA to stringU, with entries 0x0000 to 0x0014 and no gap; letter order
 * matches numeric order. All share prefix 0x7f0e, so a value without it cannot belong in this
 * table.
 */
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
}
