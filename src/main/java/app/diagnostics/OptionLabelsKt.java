/*
 * Turns driver option keys and values into display text. Known identifiers map to string resources
 * that are read through the Context, and some count values map to bare digit strings. Any
 * identifier that matches nothing is shown as-is. getOptionLabel and getValueLabel both go through
 * resolveLabel: the first for a value picked by index, the second for the option's current value.
 * getKeyLabel maps the option's key in the same way.
 */
package app.diagnostics;

import android.content.Context;

import app.menu.ResourceIds;

import app.print.layout.DriverCatalog.DriverOption;

import kotlin.jvm.internal.Intrinsics;

public abstract class OptionLabelsKt {
    /**
     * i indexes getValues(), so an index outside that array throws instead of falling back to a
     * label.
     */
    public static final String getOptionLabel(DriverOption driverOption, int i, Context context) {
        Intrinsics.checkNotNullParameter(driverOption, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        return resolveLabel(driverOption.getValues()[i], context);
    }

    /**
     * Tries a resource label first, then a digit string, and finally falls back to the raw
     * identifier.
     */
    private static final String resolveLabel(String str, Context context) {
        Number numValueOf;
        String strValue;
        // The yes/no values of all four draw toggles share the same two labels, so the label alone
        // does not show which toggle a value belongs to.
        switch (str) {
            case "cmy_no":
            case "rgb_no":
            case "text_no":
            case "black_no":
                numValueOf = Integer.valueOf(ResourceIds.labelNo);
                break;
            case "cmy_yes":
            case "rgb_yes":
            case "text_yes":
            case "black_yes":
                numValueOf = Integer.valueOf(ResourceIds.labelYes);
                break;
            case "content_area_paper_content_area":
                numValueOf = Integer.valueOf(ResourceIds.labelPaperContentArea);
                break;
            case "content_area_paper_fully":
                numValueOf = Integer.valueOf(ResourceIds.labelPaperFully);
                break;
            case "color_mode_color":
                numValueOf = Integer.valueOf(ResourceIds.labelColorMode);
                break;
            case "color_mode_grayscale":
                numValueOf = Integer.valueOf(ResourceIds.labelGrayscale);
                break;
            case "margin_zero":
                numValueOf = Integer.valueOf(ResourceIds.labelMarginZero);
                break;
            case "margin_quarter":
                numValueOf = Integer.valueOf(ResourceIds.labelMarginQuarter);
                break;
            case "margin_half":
                numValueOf = Integer.valueOf(ResourceIds.labelMarginHalf);
                break;
            case "margin_third":
                numValueOf = Integer.valueOf(ResourceIds.labelMarginThird);
                break;
            // "orientation_auto" and "content_size_auto" below resolve to the same labelAuto text.
            case "orientation_auto":
                numValueOf = Integer.valueOf(ResourceIds.labelAuto);
                break;
            case "orientation_landscape":
                numValueOf = Integer.valueOf(ResourceIds.labelLandscape);
                break;
            case "orientation_portrait":
                numValueOf = Integer.valueOf(ResourceIds.labelPortrait);
                break;
            case "content_size_fit":
                numValueOf = Integer.valueOf(ResourceIds.labelFit);
                break;
            case "content_size_original":
                numValueOf = Integer.valueOf(ResourceIds.labelOriginalSize);
                break;
            case "content_size_3_5":
                numValueOf = Integer.valueOf(ResourceIds.labelSize3x5);
                break;
            case "content_size_4_6":
                numValueOf = Integer.valueOf(ResourceIds.labelSize4x6);
                break;
            case "content_size_5_7":
                numValueOf = Integer.valueOf(ResourceIds.labelSize5x7);
                break;
            case "content_size_8_10":
                numValueOf = Integer.valueOf(ResourceIds.labelSize8x10);
                break;
            case "content_size_8_12":
                numValueOf = Integer.valueOf(ResourceIds.labelSize8x12);
                break;
            case "content_size_11_14":
                numValueOf = Integer.valueOf(ResourceIds.labelSize11x14);
                break;
            case "content_size_auto":
                numValueOf = Integer.valueOf(ResourceIds.labelAuto);
                break;
            case "horizontal_align_left":
                numValueOf = Integer.valueOf(ResourceIds.labelLeft);
                break;
            case "horizontal_align_right":
                numValueOf = Integer.valueOf(ResourceIds.labelRight);
                break;
            // Horizontal and vertical centring share labelCenter.
            case "horizontal_align_center":
                numValueOf = Integer.valueOf(ResourceIds.labelCenter);
                break;
            case "vertical_align_top":
                numValueOf = Integer.valueOf(ResourceIds.labelTop);
                break;
            case "vertical_align_bottom":
                numValueOf = Integer.valueOf(ResourceIds.labelBottom);
                break;
            case "vertical_align_center":
                numValueOf = Integer.valueOf(ResourceIds.labelCenter);
                break;
            case "font_size_small":
                numValueOf = Integer.valueOf(ResourceIds.labelSmall);
                break;
            case "font_size_normal":
                numValueOf = Integer.valueOf(ResourceIds.labelNormal);
                break;
            case "font_size_large":
                numValueOf = Integer.valueOf(ResourceIds.labelLarge);
                break;
            // All four sort families share one "newer first" and one "older first" label; only the
            // identifier prefix differs.
            case "conversations_by_date_newer_first":
            case "messages_by_date_newer_first":
            case "calendar_date_newer_first":
            case "date_newer_first":
                numValueOf = Integer.valueOf(ResourceIds.labelNewerFirst);
                break;
            case "conversations_by_date_older_first":
            case "messages_by_date_older_first":
            case "calendar_date_older_first":
            case "date_older_first":
                numValueOf = Integer.valueOf(ResourceIds.labelOlderFirst);
                break;
            // Sorting by companion name and by first or last name has its own ascending and
            // descending labels, which are not shared.
            case "conversations_by_companion_name_asc":
                numValueOf = Integer.valueOf(ResourceIds.labelCompanionNameAsc);
                break;
            case "conversations_by_companion_name_desc":
                numValueOf = Integer.valueOf(ResourceIds.labelCompanionNameDesc);
                break;
            case "first_name_asc":
                numValueOf = Integer.valueOf(ResourceIds.labelFirstNameAsc);
                break;
            case "first_name_desc":
                numValueOf = Integer.valueOf(ResourceIds.labelFirstNameDesc);
                break;
            case "last_name_asc":
                numValueOf = Integer.valueOf(ResourceIds.labelLastNameAsc);
                break;
            case "last_name_desc":
                numValueOf = Integer.valueOf(ResourceIds.labelLastNameDesc);
                break;
            case "first_name":
                numValueOf = Integer.valueOf(ResourceIds.labelFirstName);
                break;
            case "last_name":
                numValueOf = Integer.valueOf(ResourceIds.labelLastName);
                break;
            case "scale_type_crop":
                numValueOf = Integer.valueOf(ResourceIds.labelCrop);
                break;
            case "scale_type_inside":
                numValueOf = Integer.valueOf(ResourceIds.labelInside);
                break;
            default:
                numValueOf = null;
                break;
        }
        // A resource label is used only when getString returns non-null; otherwise the digit
        // mapping and the raw identifier are still tried.
        if (numValueOf != null) {
            String strString = context.getString(numValueOf.intValue());
            if (strString != null) {
                return strString;
            }
        }
        // Reached only when no resource matched. Item-count and column values become bare digits,
        // e.g. "columns_3" gives "3" and "items_per_page_16" gives "16".
        switch (str) {
            case "items_per_page_1":
            case "columns_1":
                strValue = "1";
                break;
            case "items_per_page_2":
            case "columns_2":
                strValue = "2";
                break;
            case "columns_3":
                strValue = "3";
                break;
            case "items_per_page_4":
            case "columns_4":
                strValue = "4";
                break;
            case "columns_5":
                strValue = "5";
                break;
            case "items_per_page_6":
                strValue = "6";
                break;
            case "items_per_page_9":
                strValue = "9";
                break;
            case "items_per_page_16":
                strValue = "16";
                break;
            default:
                strValue = null;
                break;
        }
        // Any value not listed in either switch is returned unchanged as its identifier.
        return strValue == null ? str : strValue;
    }

    /**
     * Maps the option's key to a heading label, with the raw key as the fallback when no resource
     * matches.
     */
    public static final String getKeyLabel(DriverOption driverOption, Context context) {
        Intrinsics.checkNotNullParameter(driverOption, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        String key = driverOption.getKey();
        Number numValueOf;
        switch (key) {
            case "color_mode":
                numValueOf = Integer.valueOf(ResourceIds.labelColorMode);
                break;
            case "margin":
                numValueOf = Integer.valueOf(ResourceIds.labelMargin);
                break;
            case "sort_conversations_by":
                numValueOf = Integer.valueOf(ResourceIds.labelSortConversationsBy);
                break;
            // "sort_calls_by", "sort_calendar_by" and "sort_by" all share labelSortBy;
            // conversations and messages have their own sort headings.
            case "sort_calls_by":
                numValueOf = Integer.valueOf(ResourceIds.labelSortBy);
                break;
            case "show_as":
                numValueOf = Integer.valueOf(ResourceIds.labelShowAs);
                break;
            case "columns":
                numValueOf = Integer.valueOf(ResourceIds.labelColumns);
                break;
            case "items_per_page":
                numValueOf = Integer.valueOf(ResourceIds.labelItemsPerPage);
                break;
            case "sort_messages_by":
                numValueOf = Integer.valueOf(ResourceIds.labelSortMessagesBy);
                break;
            case "sort_calendar_by":
                numValueOf = Integer.valueOf(ResourceIds.labelSortBy);
                break;
            case "orientation":
                numValueOf = Integer.valueOf(ResourceIds.labelOrientation);
                break;
            case "content_size":
                numValueOf = Integer.valueOf(ResourceIds.labelContentSize);
                break;
            case "font_size":
                numValueOf = Integer.valueOf(ResourceIds.labelFontSize);
                break;
            case "sort_by":
                numValueOf = Integer.valueOf(ResourceIds.labelSortBy);
                break;
            case "draw_black_color":
                numValueOf = Integer.valueOf(ResourceIds.labelDrawBlackColor);
                break;
            case "draw_cmy_colors":
                numValueOf = Integer.valueOf(ResourceIds.labelDrawCmyColors);
                break;
            case "draw_rgb_colors":
                numValueOf = Integer.valueOf(ResourceIds.labelDrawRgbColors);
                break;
            case "draw_text":
                numValueOf = Integer.valueOf(ResourceIds.labelDrawText);
                break;
            case "content_area":
                numValueOf = Integer.valueOf(ResourceIds.labelContentArea);
                break;
            case "scale_type":
                numValueOf = Integer.valueOf(ResourceIds.labelScaleType);
                break;
            case "horizontal_align":
                numValueOf = Integer.valueOf(ResourceIds.labelHorizontalAlign);
                break;
            case "vertical_align":
                numValueOf = Integer.valueOf(ResourceIds.labelVerticalAlign);
                break;
            default:
                numValueOf = null;
                break;
        }
        // As in resolveLabel, a null string from getString falls through to the raw key rather
        // than being returned.
        if (numValueOf != null) {
            String strString = context.getString(numValueOf.intValue());
            if (strString != null) {
                return strString;
            }
        }
        // An unknown key is shown as-is, so newly added keys still display something.
        return driverOption.getKey();
    }

    public static final String getValueLabel(DriverOption driverOption, Context context) {
        Intrinsics.checkNotNullParameter(driverOption, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        // Labels the option's current value using the same rules as getOptionLabel.
        return resolveLabel(driverOption.getValue(), context);
    }
}
