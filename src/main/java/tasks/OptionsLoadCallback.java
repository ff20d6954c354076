/*
 * Converts a printer's loaded options into the form the preview screen takes and posts them to
 * that screen. accept turns each LabelPair into a kotlin.Pair of the same two values, in the same
 * order. It then passes the list to PrintPreviewActivity.postPreviewResultFrom together with the
 * request tag and the launch flag it was built with.
 */
package tasks;

import com.torrofen.printhand.ui.PrintPreviewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import options.AttributeOption;
import util.LabelPair;

/**
 * Receives a printer's loaded options (each the list of choices with the selected one) and hands
 * them to the preview screen that asked, under the request tag of its progress dialog. The preview
 * reads each option as a pair of choices and selection. It may be called off the UI thread; the
 * screen posts the result over.
 */
public class OptionsLoadCallback implements Consumer<List<LabelPair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue>>> {

    private final PrintPreviewActivity activity;
    private final String requestTag;
    /**
     * Passed through unchanged; only the preview screen acts on it.
     */
    private final boolean launchPreviewAfterLoad;

    public OptionsLoadCallback(PrintPreviewActivity activity, String requestTag, boolean launchPreviewAfterLoad) {
        this.activity = activity;
        this.requestTag = requestTag;
        this.launchPreviewAfterLoad = launchPreviewAfterLoad;
    }

    @Override
    public void accept(List<LabelPair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue>> loaded) {
        // Raw list of kotlin.Pair, first the choices and second the selected value; an empty input
        // gives an empty list, which is still posted.
        List pairs = new ArrayList();
        for (LabelPair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue> option : loaded) {
            pairs.add(new kotlin.Pair(option.first(), option.second()));
        }
        PrintPreviewActivity.postPreviewResultFrom(activity, requestTag, launchPreviewAfterLoad, pairs);
    }
}
