/*
 * Checks Paper.fromXml on a driver pack's paper element: sizes in tenths of a millimetre become
 * truncated points, and an area measured from the bottom edge becomes a top-down printable
 * rectangle.
 */
package com.torrofen.printservice.core.printerparameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.ByteArrayInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

/** Paper sizes read from a driver pack's XML (tenths of mm) become points and a top-down printable area. */
@RunWith(RobolectricTestRunner.class)
public class PaperFromXmlTest {

	private static Element element(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	@Test
	public void driverPackPaperXml_givesPointsAndFlippedPrintableArea() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Paper a4 = Paper.fromXml(context, element(
				"<paper format=\"9\" name=\"A4\" width=\"2100\" height=\"2970\" area-x=\"50\" area-y=\"70\" area-width=\"2000\" area-height=\"2800\"/>"));
		assertEquals("9", a4.getId());
		assertEquals("A4", a4.getTitle());
		// 2100 tenths is 210 mm, 595.3 pt, truncated to 595; 2970 gives 841.9, so 841.
		assertEquals(595, a4.width);
		assertEquals(841, a4.height);
		// area-y counts from the bottom edge: top = 841 - 793 - 19, bottom = 841 - 19
		assertEquals(14, a4.printableArea.left);
		assertEquals(29, a4.printableArea.top);
		assertEquals(14 + 566, a4.printableArea.right);
		assertEquals(822, a4.printableArea.bottom);
		assertEquals("false", a4.drv_params);

		Paper custom = Paper.fromXml(context, element("<paper format=\"256\" width=\"1000\" height=\"1500\"/>"));
		// Format 256 gives drv_params true, where format 9 gave false.
		assertEquals("true", custom.drv_params);
		assertEquals(0, custom.printableArea.top);
		// With no area the whole page is printable: 1500 tenths is 425.2 pt, so the bottom is 425.
		assertEquals(425, custom.printableArea.bottom);

		// A width of 2 tenths truncates to 0 pt, and fromXml gives null for it.
		assertNull(Paper.fromXml(context, element("<paper format=\"1\" width=\"2\" height=\"2970\"/>")));
	}
}
