/*
 * Builds the settings page where each dialog with a "don't ask again" choice is a checked row. A
 * Choice pairs a title with a getter and a setter of that dialog's shown flag, kept in the default
 * preferences, in AppPreferences or in a PrintHandSettings prompt. The checks are set from the
 * getters once, when the view is made, and each tap writes the row's new check state through the
 * setter, so the stored setting follows the check mark.
 */
package com.torrofen.printhand.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.AppPreferences;
import com.torrofen.printhand.PrintHandSettings;
import com.torrofen.printhand.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The dialogs settings page: the dialogs that offer "don't ask again", each checked while it is
 * still shown; a tap turns it back on (or off), in the setting the dialog itself keeps.
 */
public class FragmentSettingsDetailsDialogs extends FragmentSettingsDetails {

    /** One dialog: its name, whether it is shown, and the setter of that choice. */
    static final class Choice {
        final int title;
        final BooleanSupplier shown;
        final Consumer<Boolean> setShown;

        Choice(int title, BooleanSupplier shown, Consumer<Boolean> setShown) {
            this.title = title;
            this.shown = shown;
            this.setShown = setShown;
        }
    }

    List<Choice> getChoices() {
        App app = (App) requireContext().getApplicationContext();
        // The object returned by getRenderEngineSelector holds the print result and mobile network
        // flags.
        AppPreferences dialogs = app.getRenderEngineSelector();
        PrintHandSettings settings = app.getAppSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        List<Choice> choices = new ArrayList<>();
        // The welcome dialog (DialogFragmentWelcome) that offers to set a printer up.
        choices.add(new Choice(R.string.dialog_setup_printer, () -> !prefs.getBoolean("DontAskSetupPrinter", false),
                shown -> prefs.edit().putBoolean("DontAskSetupPrinter", !shown).apply()));
        choices.add(new Choice(R.string.dialog_print_result, dialogs::isShowPrintResult, dialogs::setShowPrintResult));
        choices.add(new Choice(R.string.dialog_mobile_network, dialogs::isShowEnableWifiWithEthernet, dialogs::setShowEnableWifiWithEthernet));
        choices.add(new Choice(R.string.dialog_location, settings.gpsPrompt::isEnabled, settings.gpsPrompt::setEnabled));
        choices.add(new Choice(R.string.dialog_wifi_setup, settings.showWifiDialog::isEnabled, settings.showWifiDialog::setEnabled));
        return choices;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_settings_details_printers, container, false);
        ListView list = result.findViewById(android.R.id.list);
        List<Choice> choices = getChoices();
        List<String> titles = new ArrayList<>();
        for (Choice choice : choices) {
            titles.add(getString(choice.title));
        }
        // Multiple choice lets every row keep its own check state.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, titles));
        for (int i = 0; i < choices.size(); i++) {
            // Index i matches both the title list and the choice list, because both keep the order
            // of getChoices.
            list.setItemChecked(i, choices.get(i).shown.getAsBoolean());
        }
        // The list toggles the check before it calls this listener, so isItemChecked already gives
        // the new state: a row that was checked and is tapped passes false.
        list.setOnItemClickListener((parent, view, position, id) -> choices.get(position).setShown.accept(list.isItemChecked(position)));
        return result;
    }

}
