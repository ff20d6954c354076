/*
 * Renders a job into an in-memory PDF, with one PDF page for each page of each copy, then hands
 * the whole document to the transport in one write. The constructor registers paper sizes in
 * points and a single printout mode. canPrint reads the size, printable area and resolution from
 * the current printer context and reports progress through the callback as pages are drawn.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds.PaperStrings;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterContext;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;

import java.io.OutputStream;
import java.util.Vector;

/**
 * The PDF printer: each page is drawn on a page of a PDF document (the page's picture, else its
 * image at the printout mode's resolution) and the document is written to the transport.
 */
public class DriverPDF extends Driver {

	public DriverPDF(Context context) {
		super("printer_pdf", "PDF Printer", null, context);
		PrinterOption paper = new PrinterOption(context, "paper", PaperStrings.parameter_paper, true);
		// Sizes are in points (1/72 inch), the unit PdfDocument page sizes use, and the printable
		// area covers the whole sheet.
		Paper a4 = new Paper(context, "a4", PaperStrings.paper_a4, 595, 842, new Rect(0, 0, 595, 842), "");
		Paper letter = new Paper(context, "letter", PaperStrings.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "");
		paper.addValue(a4);
		paper.addValue(letter);
		paper.setDefaultValue(selectPaper(a4, letter));
		applyOption(paper);
		PrinterOption printoutmode = new PrinterOption(context, "printoutmode", PaperStrings.parameter_printoutmode, false);
		PrintoutMode mode = new PrintoutMode(context, "normal", PaperStrings.printoutmode_normal, "150x150");
		printoutmode.addValue(mode);
		printoutmode.setDefaultValue(mode);
		applyOption(printoutmode);
	}

	@Override
	public boolean canPrint(Vector<PrintPage> pages, int copies, PrintCallback callback) {
		if (!super.canPrint(pages, copies, callback)) {
			return false;
		}
		callback.start();
		Result result = Result.OK;
		int printed = 0;
		// Every path closes the document in the finally block, whether the job succeeds or fails.
		PdfDocument document = new PdfDocument();
		try {
			PrinterContext context = getCurrentPrinterContext();
			int width = context.getWidth();
			int height = context.getHeight();
			Rect area = context.getPrintableArea();
			int dpi = context.getXResolution();
			callback.startingPrintJob();
			// Cancellation is checked before each copy and each page. A cancel stops drawing, but
			// the pages finished so far are still written and the reported result becomes CANCEL.
			for (int copy = 0; copy < copies && !callback.needCancel(); copy++) {
				for (int p = 0; p < pages.size() && !callback.needCancel(); p++) {
					callback.preparePage(p);
					// Page numbers run on across copies: two copies of three pages give pages 1 to
					// 6.
					PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, printed + 1).create());
					Canvas canvas = page.getCanvas();
					// Shifts drawing to the printable area's corner so content lands inside the
					// margins.
					canvas.translate(area.left, area.top);
					Picture picture = pages.get(p).getPicture();
					if (picture != null) {
						canvas.drawPicture(picture, new Rect(0, 0, area.width(), area.height()));
					} else {
						// Without a picture, the page is rasterised at the context's resolution.
						// An A4 area of 595 by 842 points at 150 dpi asks for a 1239 by 1754
						// bitmap, which is then scaled back into the area.
						Bitmap image = pages.get(p).getBitmapFragment(new Rect(0, 0, area.width() * dpi / 72, area.height() * dpi / 72));
						canvas.drawBitmap(image, null, new Rect(0, 0, area.width(), area.height()), null);
						// Freed right after drawing so that only one page bitmap is held at a
						// time.
						image.recycle();
					}
					document.finishPage(page);
					// Each page is reported as fully sent once it is drawn, though the bytes reach
					// the printer only at the end.
					callback.sendingPage(p, 100);
					printed++;
				}
			}
			callback.finishingPrintJob();
			// The transport buffers what is written; close then delivers the buffered document and
			// throws if delivery fails.
			OutputStream out = transport.getOutputStream(false);
			document.writeTo(out);
			out.flush();
			transport.close();
		} catch (Exception e) {
			// Any failure in drawing, writing or delivery becomes PRINTING_ERROR, carrying the
			// exception's message.
			PrintersManager.reportError(e);
			result = Result.PRINTING_ERROR;
			ResultType type = ResultType.ERROR_INTERNAL;
			type.setMessage(e.getMessage());
			result.setType(type);
		} finally {
			document.close();
		}
		// Cancel takes priority over an error in the reported result. printed counts pages across
		// copies, so two copies of three pages report 3 and 6.
		callback.finish(callback.needCancel() ? Result.CANCEL : result, pages.size(), printed);
		return true;
	}
}
