package resources;

/** View ids of the premium purchase screen and its benefits sheet. */
public abstract class viewIds {
  public static int action_button = com.torrofen.printhand.R.id.action_button;
  public static int action_holder = com.torrofen.printhand.R.id.action_holder;
  public static int benefits_list = com.torrofen.printhand.R.id.benefits_list;
  public static int billing_error = com.torrofen.printhand.R.id.billing_error;
  public static int bulk_licensing = com.torrofen.printhand.R.id.bulk_licensing;
  public static int code_action_holder = com.torrofen.printhand.R.id.code_action_holder;
  public static int code_error = com.torrofen.printhand.R.id.code_error;
  public static int code_form = com.torrofen.printhand.R.id.code_form;
  public static int code_form_title = com.torrofen.printhand.R.id.code_form_title;
  public static int code_info = com.torrofen.printhand.R.id.code_info;
  public static int code_input = com.torrofen.printhand.R.id.code_input;
  public static int code_submit = com.torrofen.printhand.R.id.code_submit;
  public static int content = com.torrofen.printhand.R.id.content;
  public static int custom_error = com.torrofen.printhand.R.id.custom_error;
  public static int embedded_code_error = com.torrofen.printhand.R.id.embedded_code_error;
  public static int enter_code = com.torrofen.printhand.R.id.enter_code;
  public static int ext_app_error = com.torrofen.printhand.R.id.ext_app_error;
  public static int in_app = com.torrofen.printhand.R.id.in_app;
  public static int item_label = com.torrofen.printhand.R.id.item_label;
  public static int item_mark = com.torrofen.printhand.R.id.item_mark;
  public static int item_value = com.torrofen.printhand.R.id.item_value;
  public static int legal_header = com.torrofen.printhand.R.id.legal_header;
  public static int preview_test = com.torrofen.printhand.R.id.preview_test;
  public static int price_first = com.torrofen.printhand.R.id.price_first;
  public static int price_second = com.torrofen.printhand.R.id.price_second;
  public static int prices_retry = com.torrofen.printhand.R.id.prices_retry;
  public static int prices_status = com.torrofen.printhand.R.id.prices_status;
  public static int privacy = com.torrofen.printhand.R.id.privacy;
  public static int progress = com.torrofen.printhand.R.id.progress;
  public static int progress_status = com.torrofen.printhand.R.id.progress_status;
  public static int refund = com.torrofen.printhand.R.id.refund;
  public static int restore_error = com.torrofen.printhand.R.id.restore_error;
  public static int successful = com.torrofen.printhand.R.id.successful;
  public static int support = com.torrofen.printhand.R.id.support;
  public static int terms = com.torrofen.printhand.R.id.terms;
  public static int toolbar = com.torrofen.printhand.R.id.toolbar;
}
