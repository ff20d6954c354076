/*
 * Stores XML documents as files named after a key in the app's private files folder, reads them
 * back, and makes sure named subfolders exist. putXmlData and getXmlData share the same path rule,
 * so a document saved under a name is found again under it.
 */
package com.torrofen.printservice.secure;

import android.content.Context;

import com.torrofen.printhandutils.XmlUtils;

import java.io.File;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** The print service's files: XML stores under a name in the app's files, and the packs' folders. */
public final class FileUtils {
	private FileUtils() {
	}

	private static File store(Context context, String name) {
		// The name "printers" maps to printers.xml in the app's files folder.
		return new File(context.getFilesDir(), name + ".xml");
	}

	public static void putXmlData(Context context, Document document, String name) throws Exception {
		// A transformer with default settings writes the whole document, replacing any earlier
		// file of that name.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(store(context, name)));
	}

	/** The stored document; a new empty one when nothing is stored under the name. */
	public static Document getXmlData(Context context, String name) throws Exception {
		File file = store(context, name);
		// A missing file is not an error: the caller gets an empty document and can fill it.
		return file.exists() ? XmlUtils.getDocument(file) : XmlUtils.newDocument();
	}

	public static File getFilesDirExt(Context context, String dir) {
		return mkdirs(new File(context.getExternalFilesDir(null), dir));
	}

	public static File getFilesDirInt(Context context, String dir) {
		return mkdirs(new File(context.getFilesDir(), dir));
	}

	private static File mkdirs(File dir) {
		// Returns the folder whether it already existed or was just made.
		dir.mkdirs();
		return dir;
	}
}
