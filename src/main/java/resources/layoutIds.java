/*
 * Holds layout resource ids in static, non-final fields, each read through the fully qualified R
 * class when the class is initialised. The fields are not constant expressions, so Java switch
 * case labels cannot use them.
 */
package resources;

/** Layouts of the premium purchase screen and its benefits sheet, and of the home screen. */
public abstract class layoutIds {
  public static int activity_purchase = com.torrofen.printhand.R.layout.activity_purchase;
  /**
   * The benefits_* layouts and sheet_benefits are separate resources, each with its own field, so
   * adding a new cell layout needs a new field here.
   */
  public static int benefits_cell_check = com.torrofen.printhand.R.layout.benefits_cell_check;
  public static int benefits_cell_noted = com.torrofen.printhand.R.layout.benefits_cell_noted;
  public static int benefits_cell_value = com.torrofen.printhand.R.layout.benefits_cell_value;
  public static int benefits_footnote = com.torrofen.printhand.R.layout.benefits_footnote;
  public static int benefits_header = com.torrofen.printhand.R.layout.benefits_header;
  public static int benefits_separator = com.torrofen.printhand.R.layout.benefits_separator;
  public static int sheet_benefits = com.torrofen.printhand.R.layout.sheet_benefits;
  public static int activity_main = com.torrofen.printhand.R.layout.activity_main;
  public static int toolbar_premium_button = com.torrofen.printhand.R.layout.toolbar_premium_button;
  public static int dialog_terms = com.torrofen.printhand.R.layout.dialog_terms;
  public static int fragment_settings_details_menu = com.torrofen.printhand.R.layout.fragment_settings_details_menu;
}
