package resources;

/** Resource ids of the app under flat names. */
public class R {

	public static int item_white = com.torrofen.printhand.R.drawable.item_white;
	public static int check_checked = com.torrofen.printhand.R.drawable.check_checked;
	public static int check_unchecked = com.torrofen.printhand.R.drawable.check_unchecked;
}
