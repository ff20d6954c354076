/*
 * Prints a test page. startTestPreview makes the given printer current on the document engine
 * before starting the activity, and onCreate installs a ReceiptRenderer. When options load,
 * onOptionsLoaded fills that renderer with label/value pairs describing the printer and each
 * option group's selection.
 */
package com.torrofen.printhand.ui;

import app.core.Printer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torrofen.printhand.App;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import menu.drawableIds;
import menu.ResourceIds;

import app.print.layout.ReceiptRenderer;
import app.print.layout.DriverCatalog;

import app.diagnostics.PrintOptionLabels;

public class ActivityPreviewTest extends PrintPreviewActivity {

    public static void startTestPreview(Context context, String progressUuid, Printer printer) {
        if (printer != null) {
            App app = (App) context.getApplicationContext();
            // A null printer leaves the engine's current printer as it was.
            app.getDocumentEngine().setCurrentPrinter(printer);
        }
        Intent intent = PrintPreviewActivity.newIntent(context, ActivityPreviewTest.class, progressUuid);
        context.startActivity(intent);
    }

    @Override
    protected void onOptionsLoaded(Printer printer, List<OptionGroup> optionGroups, DriverCatalog printTask) {
        super.onOptionsLoaded(printer, optionGroups, printTask);
        // Only a ReceiptRenderer task receives the pairs, which is the task onCreate installs.
        if (printer != null && optionGroups != null && printTask instanceof ReceiptRenderer) {
            // LinkedHashMap keeps insertion order, so the page lists job title, printer info,
            // transport, then the option groups; a repeated label overwrites the earlier value but
            // keeps its first position.
            Map<String, String> translation = new LinkedHashMap<String, String>();
            translation.put(PrintOptionLabels.jobTitle(printer, this), PrintOptionLabels.detailFor(printer, this));
            // The printer-info row appears only for printable printers with info, and the
            // transport row only for network printers with a transport.
            if (printer.getPrinterInfo() != null && printer.isPrintable()) {
                translation.put(getString(ResourceIds.printerInfoLabel), printer.getPrinterInfo().getName());
            }
            if (printer.getTransport() != null && printer.isNetwork()) {
                translation.put(getString(ResourceIds.transportLabel), printer.getTransport().name);
            }
            for (OptionGroup optionGroup: optionGroups) {
                translation.put(PrintOptionLabels.summaryFor(optionGroup.selected, this), PrintOptionLabels.optionLabel(optionGroup.selected, this));
            }
            ((ReceiptRenderer) printTask).setTranslations(translation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultIcon = drawableIds.iconTest;
        documentName = getString(ResourceIds.testPageTitle);
        setPrintTask(new ReceiptRenderer(getApplication(), getSource()));
    }
}
