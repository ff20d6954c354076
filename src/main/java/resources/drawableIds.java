/*
 * Gives three home-screen drawable ids static fields named after their resources.
 */
package resources;

/** Drawables of the home screen. */
public abstract class drawableIds {
  public static int toolbar_logo = com.torrofen.printhand.R.drawable.toolbar_logo;
  public static int navigation_icon = com.torrofen.printhand.R.drawable.navigation_icon;
  public static int menu_more = com.torrofen.printhand.R.drawable.menu_more;
}
