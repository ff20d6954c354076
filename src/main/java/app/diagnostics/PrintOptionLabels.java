/*
 * Turns printer records and printer option values into display text and icons, reading all wording
 * from Android string resources through the given Context. Printer titles come from jobTitle,
 * which picks a format by the printer's kind and cleans display names with extractModelName;
 * describeJob then either splits that title on " @ " or pairs it with detailFor's detail line.
 * Option values are dispatched by runtime type in optionLabel, iconForOption and summaryFor. Label
 * helpers try, in that order, a fixed switch on the value's id or name, the shared phrase table in
 * resolveOptionLabel, and finally the raw name or id, though several skip one of these stages. The
 * only state is static regexes and an immutable map, so calls need no particular order.
 */
package app.diagnostics;

import kotlin.Pair;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.collections.CollectionsKt;

import options.AttributeOption;
import options.ColorModeAttribute;
import options.CopiesOption;
import options.DuplexAttribute;
import options.InputTypeOption;
import options.JobSettings;
import options.MediaList;
import options.OrientationOption;
import options.PaperSourceOption;
import options.ResolutionList;
import options.ScaleOption;
import options.TrayOption;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.core.Printer;

import app.menu.ResourceIds;
import app.menu.drawableIds;

import app.ui.ThemeResources;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Helpers for printer titles and detail text, user-visible option labels (API values → strings.xml),
 * option icons and summaries, and printer icons.
 */
public abstract class PrintOptionLabels {

    /**
     * Matches a whole name made of one token containing at least one digit, followed by a
     * parenthesized part of three or more characters, and captures that part as group 1; for
     * "XP-100 (Office Printer)" the group is "Office Printer". The token class has no space, so
     * "My Printer (Desk)" does not match.
     */
    private static final Regex modelNamePattern =
            new Regex("^[A-Za-z0-9._-]*\\d[A-Za-z0-9._-]*\\s*\\((.{3,})\\)\\s*$");
    /**
     * Matches a trailing bracket or parenthesis holding four or more hex digits, colons, dots,
     * underscores or dashes, plus surrounding whitespace. Opening and closing signs need not pair,
     * so "[ab:cd)" also matches. Removing it from "Desk unit [a1:b2:c3]" leaves "Desk unit".
     */
    private static final Regex bracketIdPattern =
            new Regex("\\s*[\\[(][0-9A-Fa-f:._-]{4,}[\\])]\\s*$");

    /** Title plus detail line for a printer; a title of the form "name @ peer" is split into both parts. */
    public static Pair<String, String> describeJob(Printer printer, Context context) {
        String title = jobTitle(printer, context);
        // Kind 11 is excluded because its title is the fixed not-found string and its second line
        // must come from detailFor. The test is case-sensitive and needs a space on both sides of
        // the @, so "name@peer" is never split.
        if (printer.kind != 11
                && StringsKt.contains(title, " @ ", false)) {
            // Only the first " @ " splits, so "a @ b @ c" gives "a" and "b @ c". The
            // missing-delimiter default is never used, because contains has already shown the
            // delimiter is present.
            String peer = StringsKt.trim(StringsKt.substringAfter(title, " @ ", title)).toString();
            String printerName = StringsKt.trim(StringsKt.substringBefore(title, " @ ", title)).toString();
            // A peer that trims to empty falls through to the plain title and detail pair, so no
            // blank second line is shown.
            if (!peer.isEmpty()) {
                return TuplesKt.to(printerName, peer);
            }
        }
        // detailFor returns an empty string for every kind but 11, so the second element is
        // usually "".
        return TuplesKt.to(title, detailFor(printer, context));
    }

    /**
     * Picks the title by kind, and the first matching branch wins. Kinds 8, 3 and 5 fill
     * label_ip_port with a name and an identifier: kind 8 needs only a display name and puts the
     * unknown label in place of a missing identifier, while kinds 3 and 5 need both fields.
     * Without a display name, the trimmed description is used, and the generic printer string is
     * the last resort.
     */
    public static String jobTitle(Printer printer, Context context) {
        // Kind 11 ignores every field of the printer.
        if (printer.kind == 11) {
            return context.getString(ResourceIds.printer_not_found);
        }
        // Example: kind 8 with displayName "XP-100 (Office Printer)" and a null identifier fills
        // the format with "Office Printer" and the unknown label.
        if (printer.kind == 8 && printer.displayName != null && !StringsKt.isBlank(printer.displayName)) {
            return context.getString(ResourceIds.label_ip_port,
                    extractModelName(printer.displayName), nameOrUnknown(printer.identifier, context));
        }
        // This two-field kind 3 branch must come before the display-name-only kind 3 branch below.
        // Otherwise that branch would catch every kind 3 printer and drop the identifier.
        if (printer.kind == 3 && printer.displayName != null && !StringsKt.isBlank(printer.displayName)
                && printer.identifier != null && !StringsKt.isBlank(printer.identifier)) {
            return context.getString(ResourceIds.label_ip_port,
                    StringsKt.trim(printer.displayName).toString(), StringsKt.trim(printer.identifier).toString());
        }
        // Kind 5 cleans the display name with extractModelName but only trims the identifier.
        // Without an identifier, it drops to the generic display-name branch.
        if (printer.kind == 5 && printer.displayName != null && !StringsKt.isBlank(printer.displayName)
                && printer.identifier != null && !StringsKt.isBlank(printer.identifier)) {
            return context.getString(ResourceIds.label_ip_port,
                    extractModelName(printer.displayName), StringsKt.trim(printer.identifier).toString());
        }
        // Kind 3 is the only kind whose lone display name skips extractModelName, so a bracketed
        // suffix stays visible.
        if (printer.kind == 3 && printer.displayName != null && !StringsKt.isBlank(printer.displayName)) {
            return StringsKt.trim(printer.displayName).toString();
        }
        // Also reached by kind 5 printers that lack an identifier, and by every kind not handled
        // above.
        if (printer.displayName != null && !StringsKt.isBlank(printer.displayName)) {
            return extractModelName(printer.displayName);
        }
        // The description is only trimmed, not cleaned, and is used only when the display name is
        // null or blank.
        if (printer.description != null && !StringsKt.isBlank(printer.description)) {
            return StringsKt.trim(printer.description).toString();
        }
        return context.getString(ResourceIds.printer);
    }

    /**
     * Prefers the parenthesized name after a model code (if it contains a letter),
     * otherwise strips a trailing bracketed hex id from the name.
     */
    public static String extractModelName(String name) {
        // Trimming first lets the ^ and $ anchors of both patterns see the visible text.
        String trimmed = StringsKt.trim(name).toString();
        MatchResult match = modelNamePattern.find(trimmed, 0);
        if (match != null) {
            List<String> groups = match.getGroupValues();
            // Index 0 of the group list is the whole match, and index 1 is the parenthesized text.
            String inner = groups != null ? groups.get(1) : null;
            if (inner != null) {
                String candidate = StringsKt.trim(inner).toString();
                if (candidate != null) {
                    // A letter is required so that a purely numeric id in parentheses is not taken
                    // as the name. For "X1 (1234)" this loop finds no letter; the stripping step
                    // then removes "(1234)" as a bracketed id and returns "X1". Character.isLetter
                    // accepts letters of any script.
                    for (int ci = 0; ci < candidate.length(); ci++) {
                        if (Character.isLetter(candidate.charAt(ci))) {
                            return candidate;
                        }
                    }
                }
            }
        }
        // The $ anchor in the pattern limits the replacement to the end of the name.
        String stripped = StringsKt.trim(bracketIdPattern.replace(trimmed, "")).toString();
        // A name that is only a bracketed id, such as "[abcd]", strips to nothing, so the trimmed
        // original is returned instead of an empty title.
        return stripped.length() == 0 ? trimmed : stripped;
    }

    /**
     * Returns the trimmed identifier, or the localized unknown label when the identifier is null,
     * empty or all whitespace.
     */
    public static String nameOrUnknown(String identifier, Context context) {
        if (identifier != null) {
            String value = StringsKt.trim(identifier).toString();
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return context.getString(ResourceIds.label_unknown);
    }

    /**
     * Only kind 11 has detail text; every other kind gets an empty string, which describeJob
     * passes on as the second element.
     */
    public static String detailFor(Printer printer, Context context) {
        if (printer.kind == 11) {
            return context.getString(ResourceIds.printer_not_found_detail);
        }
        return "";
    }

    // ── User-visible printer option labels (API values → strings.xml) ──

    private static final Map<String, Integer> mediaTypeNames = MapsKt.mapOf(
            TuplesKt.to("draft", ResourceIds.media_draft),
            TuplesKt.to("normal", ResourceIds.media_normal),
            TuplesKt.to("standard", ResourceIds.media_standard),
            TuplesKt.to("fast", ResourceIds.media_fast),
            TuplesKt.to("best", ResourceIds.media_best),
            TuplesKt.to("high", ResourceIds.media_high),
            TuplesKt.to("high quality", ResourceIds.media_high),
            TuplesKt.to("very high quality", ResourceIds.media_veryhigh),
            TuplesKt.to("photo", ResourceIds.media_photo),
            TuplesKt.to("draft grayscale", ResourceIds.media_draft_gray),
            TuplesKt.to("normal grayscale", ResourceIds.media_normal_gray),
            TuplesKt.to("standard grayscale", ResourceIds.media_standard_gray),
            TuplesKt.to("fast grayscale", ResourceIds.media_fast_gray),
            TuplesKt.to("best grayscale", ResourceIds.media_best_gray),
            TuplesKt.to("high quality grayscale", ResourceIds.media_high_gray),
            TuplesKt.to("very high quality grayscale", ResourceIds.media_veryhigh_gray),
            TuplesKt.to("photo grayscale", ResourceIds.media_photo_gray),
            TuplesKt.to("color", ResourceIds.media_color),
            TuplesKt.to("colour", ResourceIds.media_color),
            TuplesKt.to("grayscale", ResourceIds.media_grayscale),
            TuplesKt.to("monochrome", ResourceIds.media_monochrome),
            TuplesKt.to("normal color", ResourceIds.media_normal_color),
            TuplesKt.to("draft color", ResourceIds.media_draft_color),
            TuplesKt.to("black only grayscale", ResourceIds.media_black_only_gray),
            TuplesKt.to("plain paper", ResourceIds.media_plain_paper),
            TuplesKt.to("plain", ResourceIds.media_plain_paper),
            TuplesKt.to("photo paper", ResourceIds.media_photo_paper),
            TuplesKt.to("glossy photo paper", ResourceIds.media_glossy_photo),
            TuplesKt.to("matte paper", ResourceIds.media_matte_paper),
            TuplesKt.to("envelope", ResourceIds.media_envelope),
            TuplesKt.to("envelopes", ResourceIds.media_envelope),
            TuplesKt.to("postcard", ResourceIds.media_postcard),
            TuplesKt.to("transparency", ResourceIds.media_transparency),
            TuplesKt.to("labels", ResourceIds.media_labels),
            TuplesKt.to("cardstock", ResourceIds.media_cardstock),
            TuplesKt.to("recycled paper", ResourceIds.media_recycled_paper),
            TuplesKt.to("recycled", ResourceIds.media_recycled_paper),
            TuplesKt.to("unspecified", ResourceIds.media_unspecified),
            TuplesKt.to("main tray", ResourceIds.paper_main_tray),
            TuplesKt.to("upper tray", ResourceIds.paper_upper_tray),
            TuplesKt.to("lower tray", ResourceIds.paper_lower_tray),
            TuplesKt.to("photo tray", ResourceIds.paper_photo_tray),
            TuplesKt.to("rear tray", ResourceIds.paper_rear_tray),
            TuplesKt.to("front tray", ResourceIds.paper_front_tray),
            TuplesKt.to("multipurpose tray", ResourceIds.paper_multipurpose_tray),
            TuplesKt.to("multi-purpose tray", ResourceIds.paper_multipurpose_tray),
            TuplesKt.to("cassette", ResourceIds.paper_cassette),
            TuplesKt.to("manual", ResourceIds.paper_manual),
            TuplesKt.to("manual feed", ResourceIds.paper_manual_feed),
            TuplesKt.to("auto", ResourceIds.paper_auto),
            TuplesKt.to("auto select", ResourceIds.paper_auto_select),
            TuplesKt.to("auto-select", ResourceIds.paper_auto_select),
            TuplesKt.to("automatic", ResourceIds.paper_auto),
            TuplesKt.to("use printer default", ResourceIds.paper_use_printer_default),
            TuplesKt.to("printer default", ResourceIds.paper_use_printer_default),
            TuplesKt.to("default", ResourceIds.job_odr_mode_auto),
            TuplesKt.to("off", ResourceIds.job_duplex_none),
            TuplesKt.to("none", ResourceIds.job_duplex_none),
            TuplesKt.to("movable guides", ResourceIds.paper_movable_guides),
            TuplesKt.to("long edge (standard)", ResourceIds.job_duplex_mode_long),
            TuplesKt.to("short edge (flip)", ResourceIds.job_duplex_mode_short));

    /**
     * Matches a whole phrase of "tray", one space and a number, capturing the digits; "tray 2"
     * matches, but "tray2" and "upper tray 2" do not.
     */
    private static final Regex trayNumberPattern = new Regex("^tray (\\d+)$");

    /**
     * Looks up a phrase that is already trimmed and lowercased: first in mediaTypeNames, whose
     * keys are all lowercase, then as "tray N". Returns null when neither applies. Several keys
     * share one resource, so "color" and "colour" give the same text.
     */
    private static String lookupLabel(Context context, String lower) {
        Integer resId = mediaTypeNames.get(lower);
        if (resId != null) {
            return context.getString(resId.intValue());
        }
        MatchResult trayMatch = trayNumberPattern.find(lower, 0);
        if (trayMatch != null) {
            // Group 1 holds only digits. A digit run beyond int range makes Integer.parseInt throw
            // NumberFormatException, which reaches the caller.
            int num = Integer.parseInt(trayMatch.getGroupValues().get(1));
            // The number is passed as a format argument, so "tray 03" yields the same text as
            // "tray 3".
            return context.getString(ResourceIds.paper_tray_n, num);
        }
        return null;
    }

    /**
     * Translates a printer-supplied option name into localized text, or returns null when it is
     * not recognized, so that callers can fall back to their own raw value. A whole-phrase match
     * wins. Otherwise a name joined by " - " is translated part by part, and it succeeds only when
     * every part is known.
     */
    public static String resolveOptionLabel(Context context, String name) {
        if (name == null) {
            return null;
        }
        // Locale.ROOT keeps lowercasing independent of the device language, so keys still match
        // under locales with special case rules, such as Turkish dotted and dotless i.
        String lower = StringsKt.trim(name).toString().toLowerCase(Locale.ROOT);
        // A name that is empty or all whitespace returns null here.
        if (lower == null || (lower.length() <= 0 ? null : lower) == null) {
            return null;
        }
        String result = lookupLabel(context, lower);
        if (result != null) {
            return result;
        }
        // Example: "Plain Paper - Tray 2" misses the whole-phrase lookup, then splits into "plain
        // paper " and " tray 2", and each part is trimmed before its lookup. The separator is
        // exactly space, dash, space, so "multi-purpose tray" is never split and is found whole
        // instead.
        List<String> parts = StringsKt.split(lower, new String[]{" - "}, false, 0);
        // A name without " - " yields a single part that has already failed, so it is unknown.
        if (parts.size() <= 1) {
            return null;
        }
        List<String> labels = new ArrayList<>(parts.size());
        for (String s : parts) {
            // An unknown part adds a null rather than being skipped, so the check below can reject
            // the whole name.
            labels.add(lookupLabel(context, StringsKt.trim(s).toString()));
        }
        if (!labels.isEmpty()) {
            // One unknown part makes the whole result null, so a partly translated label is never
            // returned.
            for (String label : labels) {
                if (label == null) {
                    return null;
                }
            }
        }
        // A limit of -1 means no truncation, so the "..." marker is never added. The example above
        // yields the plain-paper text, " - ", and the numbered tray text for 2.
        return CollectionsKt.joinToString(labels, " - ", "", "", -1, "...", null);
    }

    /**
     * Maps the id without regard to case: "mono" and "gray" both give grayscale, and "color" gives
     * color. Any other id tries the translated name, then the name itself, then the id when the
     * name is null or blank. The id must be non-null because it is lowercased directly.
     */
    private static String colorModeLabel(ColorModeAttribute.Value value, Context context) {
        Integer resId = null;
        switch (value.id.toLowerCase(Locale.ROOT)) {
            case "mono":
            case "gray":
                resId = ResourceIds.media_grayscale;
                break;
            case "color":
                resId = ResourceIds.media_color;
                break;
        }
        if (resId != null) {
            String s = context.getString(resId.intValue());
            if (s != null) {
                return s;
            }
        }
        // resolveOptionLabel returns null for a null name, so a missing name goes straight to the
        // id fallback.
        String translated = resolveOptionLabel(context, value.name);
        if (translated != null) {
            return translated;
        }
        String name = value.name;
        return (name == null || StringsKt.isBlank(name)) ? value.id : name;
    }

    /**
     * Matches the mode name exactly, case included: "None", "DuplexTumble" for short edge and
     * "DuplexNoTumble" for long edge. Any other name is returned unchanged, without a phrase-table
     * step.
     */
    private static String duplexLabel(DuplexAttribute.DuplexMode mode, Context context) {
        Integer resId = null;
        String str = mode.name;
        // A Java switch on a null String throws NullPointerException, so this null check must stay
        // ahead of the switch.
        if (str != null) {
            switch (str) {
                case "None":
                    resId = ResourceIds.job_duplex_none;
                    break;
                case "DuplexTumble":
                    resId = ResourceIds.job_duplex_mode_short;
                    break;
                case "DuplexNoTumble":
                    resId = ResourceIds.job_duplex_mode_long;
                    break;
            }
        }
        if (resId != null) {
            String s = context.getString(resId.intValue());
            if (s != null) {
                return s;
            }
        }
        String name = mode.name;
        return (name == null || StringsKt.isBlank(name)) ? mode.name : name;
    }

    /**
     * Recognizes only the exact lowercase ids "enabled" and "disabled". Intrinsics.areEqual
     * tolerates a null id, and any other id, null included, is returned as it is.
     */
    private static String enabledLabel(JobSettings.EnabledOption option, Context context) {
        Integer resId = null;
        if (Intrinsics.areEqual(option.id, "enabled")) {
            resId = ResourceIds.job_enabled;
        } else if (Intrinsics.areEqual(option.id, "disabled")) {
            resId = ResourceIds.job_disabled;
        }
        if (resId != null) {
            String s = context.getString(resId.intValue());
            if (s != null) {
                return s;
            }
        }
        return option.id;
    }

    /**
     * Only "pdf" and "archive" are translated, with exact case. Other ids are shown raw, and the
     * value's name is never consulted.
     */
    private static String inputTypeLabel(InputTypeOption.Value value, Context context) {
        Integer resId = null;
        if (Intrinsics.areEqual(value.id, "pdf")) {
            resId = ResourceIds.job_input_type_pdf;
        } else if (Intrinsics.areEqual(value.id, "archive")) {
            resId = ResourceIds.job_input_type_archive;
        }
        if (resId != null) {
            String s = context.getString(resId.intValue());
            if (s != null) {
                return s;
            }
        }
        return value.id;
    }

    /**
     * The id is lowercased first, so "Tray1" and "TRAY1" both reach the tray 1 text. Unknown ids
     * fall back to translating the display name through the phrase table, then to the name, then
     * to the id.
     */
    private static String trayOptionLabel(PaperSourceOption.Value value, Context context) {
        Integer resId = null;
        switch (value.id.toLowerCase(Locale.ROOT)) {
            case "tray1":
                resId = ResourceIds.job_tray_tray_1;
                break;
            case "manual":
                resId = ResourceIds.paper_manual;
                break;
            case "default":
                resId = ResourceIds.job_tray_default;
                break;
        }
        if (resId != null) {
            String s = context.getString(resId.intValue());
            if (s != null) {
                return s;
            }
        }
        String translated = resolveOptionLabel(context, value.name);
        if (translated != null) {
            return translated;
        }
        String name = value.name;
        return (name == null || StringsKt.isBlank(name)) ? value.id : name;
    }

    /** User-visible label for an attribute option value; unknown kinds fall back to the id. */
    public static String optionLabel(AttributeOption.OptionValue value, Context context) {
        // Dispatches on the runtime type of the value, and the first matching instanceof picks the
        // helper. Any other kind, such as copies or scale values, returns value.name unchanged.
        if (value instanceof ResolutionList.Resolution res) {
            return printQualityLabel(res, context);
        } else if (value instanceof MediaList.MediaSize ms) {
            return paperSizeLabel(ms, context);
        } else if (value instanceof DuplexAttribute.DuplexMode dv) {
            return duplexLabel(dv, context);
        } else if (value instanceof PaperSourceOption.Value pv) {
            return trayOptionLabel(pv, context);
        } else if (value instanceof ColorModeAttribute.Value cv) {
            return colorModeLabel(cv, context);
        } else if (value instanceof TrayOption.Value tv) {
            return trayLabel(tv, context);
        } else if (value instanceof InputTypeOption.Value iv) {
            return inputTypeLabel(iv, context);
        } else if (value instanceof JobSettings.EnabledOption ep) {
            return enabledLabel(ep, context);
        } else {
            String id = value.name;
            return id;
        }
    }

    /** User-visible label for a print quality option. */
    public static String printQualityLabel(ResolutionList.Resolution res, Context context) {
        // Matches the lowercased name. A ".gray" suffix selects the grayscale variant of a level,
        // and "plain_normal" and "plain_normal.mono" map to the standard texts. Example:
        // "Best.Gray" becomes "best.gray" and then the best-grayscale text. res.name must be
        // non-null, since it is lowercased directly.
        Integer resId = null;
        switch (res.name.toLowerCase(Locale.ROOT)) {
            case "normal":
                resId = ResourceIds.media_normal;
                break;
            case "fast":
                resId = ResourceIds.media_fast;
                break;
            case "fast.gray":
                resId = ResourceIds.media_fast_gray;
                break;
            case "draft":
                resId = ResourceIds.media_draft;
                break;
            case "normal.gray":
                resId = ResourceIds.media_normal_gray;
                break;
            case "best":
                resId = ResourceIds.media_best;
                break;
            case "best.gray":
                resId = ResourceIds.media_best_gray;
                break;
            case "photo":
                resId = ResourceIds.pq_photo;
                break;
            case "default":
                resId = ResourceIds.job_odr_mode_auto;
                break;
            case "gray":
                resId = ResourceIds.media_grayscale;
                break;
            case "color":
                resId = ResourceIds.media_color;
                break;
            case "draft.gray":
                resId = ResourceIds.media_draft_gray;
                break;
            case "high":
                resId = ResourceIds.media_high;
                break;
            case "high.gray":
                resId = ResourceIds.media_high_gray;
                break;
            case "photo.gray":
                resId = ResourceIds.media_photo_gray;
                break;
            case "plain_normal":
                resId = ResourceIds.media_standard;
                break;
            case "plain_normal.mono":
                resId = ResourceIds.media_standard_gray;
                break;
            case "veryhigh":
                resId = ResourceIds.media_veryhigh;
                break;
            case "veryhigh.gray":
                resId = ResourceIds.media_veryhigh_gray;
                break;
        }
        if (resId != null) {
            String s = context.getString(resId.intValue());
            if (s != null) {
                return s;
            }
        }
        // Names outside the switch go through the phrase table. "High Quality - Photo", for
        // example, splits into "high quality" and "photo", and both parts are translated and
        // joined.
        String translated = resolveOptionLabel(context, res.name);
        if (translated != null) {
            return translated;
        }
        String name = res.name;
        return (name == null || StringsKt.isBlank(name)) ? res.name : name;
    }

    // ── Option label resolution ──

    public static String paperSizeLabel(MediaList.MediaSize size, Context context) {
        Integer resId;
        // Matches the lowercased name against a fixed list of size ids, so "A4" gives the A4 text
        // and "4x6in" the 4 by 6 inch text. There is no phrase-table step: an unknown size shows
        // its label, or its name when the label is null or blank. size.name must be non-null.
        switch (size.name.toLowerCase(Locale.ROOT)) {
            case "2x2in":
                resId = ResourceIds.paper_2x2in;
                break;
            case "2x3in":
                resId = ResourceIds.paper_2x3in;
                break;
            case "2x4in":
                resId = ResourceIds.paper_2x4in;
                break;
            case "2x5in":
                resId = ResourceIds.paper_2x5in;
                break;
            case "2x7in":
                resId = ResourceIds.paper_2x7in;
                break;
            case "2x9in":
                resId = ResourceIds.paper_2x9in;
                break;
            case "2x11in":
                resId = ResourceIds.paper_2x11in;
                break;
            case "2x22in":
                resId = ResourceIds.paper_2x22in;
                break;
            case "3x2in":
                resId = ResourceIds.paper_3x2in;
                break;
            case "3x3in":
                resId = ResourceIds.paper_3x3in;
                break;
            case "3x4in":
                resId = ResourceIds.paper_3x4in;
                break;
            case "3x5in":
                resId = ResourceIds.paper_3x5in;
                break;
            case "3x6in":
                resId = ResourceIds.paper_3x6in;
                break;
            case "3x7in":
                resId = ResourceIds.paper_3x7in;
                break;
            case "3x9in":
                resId = ResourceIds.paper_3x9in;
                break;
            case "3x10in":
                resId = ResourceIds.paper_3x10in;
                break;
            case "3x11in":
                resId = ResourceIds.paper_3x11in;
                break;
            case "3x12in":
                resId = ResourceIds.paper_3x12in;
                break;
            case "3x24in":
                resId = ResourceIds.paper_3x24in;
                break;
            case "4x2in":
                resId = ResourceIds.paper_4x2in;
                break;
            case "4x3in":
                resId = ResourceIds.paper_4x3in;
                break;
            case "4x4in":
                resId = ResourceIds.paper_4x4in;
                break;
            case "4x6in":
                resId = ResourceIds.paper_4x6in;
                break;
            case "4x8in":
                resId = ResourceIds.paper_4x8in;
                break;
            case "4x9in":
                resId = ResourceIds.paper_4x9in;
                break;
            case "4x12in":
                resId = ResourceIds.paper_4x12in;
                break;
            case "5x7in":
                resId = ResourceIds.paper_5x7in;
                break;
            case "8x10in":
                resId = ResourceIds.paper_8x10in;
                break;
            case "a3":
                resId = ResourceIds.paper_a3;
                break;
            case "a4":
                resId = ResourceIds.paper_a4;
                break;
            case "a5":
                resId = ResourceIds.paper_a5;
                break;
            case "a6":
                resId = ResourceIds.paper_a6;
                break;
            case "a7":
                resId = ResourceIds.paper_a7;
                break;
            case "b4":
                resId = ResourceIds.paper_b4;
                break;
            case "b5":
                resId = ResourceIds.paper_b5;
                break;
            case "l":
                resId = ResourceIds.paper_l;
                break;
            case "rd4x1":
                resId = ResourceIds.paper_rd4x1;
                break;
            case "rd4x2":
                resId = ResourceIds.paper_rd4x2;
                break;
            case "rd4x3":
                resId = ResourceIds.paper_rd4x3;
                break;
            case "rd4x4":
                resId = ResourceIds.paper_rd4x4;
                break;
            case "rd4x6":
                resId = ResourceIds.paper_rd4x6;
                break;
            case "rd4x9":
                resId = ResourceIds.paper_rd4x9;
                break;
            case "rd4x12":
                resId = ResourceIds.paper_rd4x12;
                break;
            case "l23x23":
                resId = ResourceIds.paper_l23x23;
                break;
            case "l29x90":
                resId = ResourceIds.paper_l29x90;
                break;
            case "l38x90":
                resId = ResourceIds.paper_l38x90;
                break;
            case "l39x48":
                resId = ResourceIds.paper_l39x48;
                break;
            case "l52x29":
                resId = ResourceIds.paper_l52x29;
                break;
            case "l62x100":
                resId = ResourceIds.paper_l62x100;
                break;
            case "l62x178":
                resId = ResourceIds.paper_l62x178;
                break;
            case "l62x203":
                resId = ResourceIds.paper_l62x203;
                break;
            case "l62x29":
                resId = ResourceIds.paper_l62x29;
                break;
            case "photo4x6":
                resId = ResourceIds.paper_photo4x6;
                break;
            case "photo5x7":
                resId = ResourceIds.paper_photo5x7;
                break;
            case "legal":
                resId = ResourceIds.paper_legal;
                break;
            case "letter":
                resId = ResourceIds.paper_letter;
                break;
            case "ledger":
                resId = ResourceIds.paper_ledger;
                break;
            case "folio":
                resId = ResourceIds.paper_folio;
                break;
            case "a4_proll":
                resId = ResourceIds.paper_a4_proll;
                break;
            case "a4_cs":
                resId = ResourceIds.paper_a4_cs;
                break;
            case "a4_roll":
                resId = ResourceIds.paper_a4_roll;
                break;
            case "custom_roll_2in":
                resId = ResourceIds.paper_custom_roll_2in;
                break;
            case "custom_roll_3in":
                resId = ResourceIds.paper_custom_roll_3in;
                break;
            case "custom_roll_4in":
                resId = ResourceIds.paper_custom_roll_4in;
                break;
            case "legal_proll":
                resId = ResourceIds.paper_legal_proll;
                break;
            case "legal_cs":
                resId = ResourceIds.paper_legal_cs;
                break;
            case "legal_roll":
                resId = ResourceIds.paper_legal_roll;
                break;
            case "letter_proll":
                resId = ResourceIds.paper_letter_proll;
                break;
            case "letter_cs":
                resId = ResourceIds.paper_letter_cs;
                break;
            case "letter_roll":
                resId = ResourceIds.paper_letter_roll;
                break;
            default:
                resId = null;
                break;
        }
        if (resId != null) {
            String s = context.getString(resId);
            if (s != null) {
                return s;
            }
        }
        String name = size.label;
        return (name == null || StringsKt.isBlank(name)) ? size.name : name;
    }

    /**
     * Tray values have no id switch; the label goes straight to the phrase table. So "Tray 3"
     * becomes the numbered tray text with 3, and "Upper Tray - Manual Feed" is translated part by
     * part. Falls back to the label, then to the id.
     */
    private static String trayLabel(TrayOption.Value value, Context context) {
        String translated = resolveOptionLabel(context, value.label);
        if (translated != null) {
            return translated;
        }
        String name = value.label;
        return (name == null || StringsKt.isBlank(name)) ? value.id : name;
    }

    // ── Recognizable icons ──

    /** Returns a recognizable icon for a printer based on its kind. */
    public static Drawable iconFor(Printer printer, Context context) {
        Integer resId;
        // Kinds 0 and 6 share one icon. A kind that is not listed gets no icon at all rather than
        // a default one.
        switch (printer.kind) {
            case 0:
                resId = drawableIds.ic_link_24;
                break;
            case 1:
                resId = drawableIds.ic_wifi_24;
                break;
            case 3:
                resId = drawableIds.ic_bookmark_24;
                break;
            case 4:
                resId = drawableIds.ic_import_24;
                break;
            case 5:
                resId = drawableIds.ic_nearby_24;
                break;
            case 6:
                resId = drawableIds.ic_link_24;
                break;
            case 8:
                resId = drawableIds.ic_usb_24;
                break;
            case 11:
                resId = drawableIds.ic_close_24;
                break;
            case 12:
                resId = drawableIds.ic_queue_24;
                break;
            default:
                resId = null;
                break;
        }
        // The loader is called only when a resource was chosen; otherwise null is returned, so
        // callers must handle a null Drawable.
        return resId != null ? ThemeResources.loadDrawable(context, resId) : null;
    }

    /** Returns the icon for an attribute option value, or null for kinds without one. */
    public static Drawable iconForOption(AttributeOption.OptionValue value, Context context) {
        Integer resId;
        // Covers the same eight value kinds that optionLabel routes to helpers. Copies, scale and
        // orientation values, and any other kind, get null.
        if (value instanceof ResolutionList.Resolution) {
            resId = drawableIds.ic_file_24;
        } else if (value instanceof MediaList.MediaSize) {
            resId = drawableIds.ic_copies_24;
        } else if (value instanceof DuplexAttribute.DuplexMode) {
            resId = drawableIds.ic_paper_size_24;
        } else if (value instanceof PaperSourceOption.Value) {
            resId = drawableIds.ic_article_24;
        } else if (value instanceof TrayOption.Value) {
            resId = drawableIds.ic_history_24;
        } else if (value instanceof ColorModeAttribute.Value) {
            resId = drawableIds.ic_palette_24;
        } else if (value instanceof InputTypeOption.Value) {
            resId = drawableIds.ic_block_24;
        } else if (value instanceof JobSettings.EnabledOption) {
            resId = drawableIds.ic_check;
        } else {
            resId = null;
        }
        return resId != null ? ThemeResources.loadDrawable(context, resId) : null;
    }

    /** Returns a one-line hint for an attribute option value, or an empty string. */
    public static String summaryFor(AttributeOption.OptionValue value, Context context) {
        Integer resId;
        // Covers those eight kinds plus copies, scale and OrientationOption.SpeedOption values. A
        // null value matches no instanceof test and so gets the empty string.
        if (value instanceof ResolutionList.Resolution) {
            resId = ResourceIds.pq_summary;
        } else if (value instanceof MediaList.MediaSize) {
            resId = ResourceIds.paper_summary;
        } else if (value instanceof DuplexAttribute.DuplexMode) {
            resId = ResourceIds.job_duplex_summary;
        } else if (value instanceof PaperSourceOption.Value) {
            resId = ResourceIds.pt_summary;
        } else if (value instanceof TrayOption.Value) {
            resId = ResourceIds.paper_menu_summary;
        } else if (value instanceof ColorModeAttribute.Value) {
            resId = ResourceIds.job_colormode_summary;
        } else if (value instanceof InputTypeOption.Value) {
            resId = ResourceIds.job_input_type_summary;
        } else if (value instanceof JobSettings.EnabledOption) {
            resId = ResourceIds.d_book_print_summary;
        } else if (value instanceof CopiesOption.Value) {
            resId = ResourceIds.copies_summary;
        } else if (value instanceof ScaleOption.Value) {
            resId = ResourceIds.scale_summary;
        } else if (value instanceof OrientationOption.SpeedOption) {
            resId = ResourceIds.orientation_summary;
        } else {
            resId = null;
        }
        if (resId != null) {
            String s = context.getString(resId.intValue());
            if (s != null) {
                return s;
            }
        }
        // When no hint applies, the result is an empty string, never null.
        return "";
    }

}
