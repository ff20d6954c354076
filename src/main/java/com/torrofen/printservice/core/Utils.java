/*
 * Static helpers that persist printers as XML under two storage keys, import printers from an
 * external XML file into those same stores, pick a cache directory and push the runtime to release
 * memory. Saving builds a fresh document whose root element is named after the key and appends one
 * child per printer through saveToElement. Loading reads that key back and turns each element
 * child of the single root into a Printer. The storage and directory methods read the static
 * context field, and getTempDir falls back to ext_storage_root. Errors are printed, and in some
 * methods reported through PrintersManager, rather than thrown.
 */
package com.torrofen.printservice.core;

import android.content.Context;
import android.os.Build;

import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.secure.FileUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utils {

	private final static boolean DEBUG_SCAN_LOG = false;
	
	public static final String ELEMENT_RECENT_PRINTERS = "recentPrinters";
	private static final String ELEMENT_CURRENT_PRINTER = "currentPrinter";
	
	/**
	 * Assigned outside this class; getTempDir builds its fallback cache path from it.
	 */
	public static String ext_storage_root;
	
	public static Context context;
	
	
	public static void scanDebugLog(String tag, String string) {
	}
	
	/**
	 * A null printer stores an empty root, which loadCurrentPrinters reads back as null. A printer
	 * that is not a Printer fails the cast before anything is written, and the exception is only
	 * printed.
	 */
	public static void saveCurrentPrinter(IPrinter currentPrinter) {
		try {
			Document mDocument = XmlUtils.newDocument();
			Element newElementCP = mDocument.createElement(ELEMENT_CURRENT_PRINTER);
			mDocument.appendChild(newElementCP);
			if (currentPrinter != null) ((Printer) currentPrinter).saveToElement(newElementCP);
			FileUtils.putXmlData(Utils.context, mDocument, ELEMENT_CURRENT_PRINTER);		
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Children are appended in list order and read back in that order, so the order of the recent
	 * list survives a round trip. Null entries are skipped, and a null list fails in the loop and
	 * is only printed.
	 */
	public static void saveRecentPrintersList(LinkedList<IPrinter> listRecentPrinters) {
		try {
			Document mDocument = XmlUtils.newDocument();
			Element newElementCP = mDocument.createElement(ELEMENT_RECENT_PRINTERS);
			mDocument.appendChild(newElementCP);
			for (IPrinter iPrinter : listRecentPrinters) {
				if (iPrinter != null) ((Printer) iPrinter).saveToElement(newElementCP);
			}
			FileUtils.putXmlData(Utils.context, mDocument, ELEMENT_RECENT_PRINTERS);		
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Any failure, or a root count other than exactly one, yields an empty list rather than null.
	 */
	public static LinkedList<IPrinter> loadRecentPrintersList() {
		LinkedList<IPrinter> listRecentPrinters = new LinkedList<IPrinter>();
		try {
			NodeList elementsNodeList = FileUtils.getXmlData(Utils.context, ELEMENT_RECENT_PRINTERS).getElementsByTagName(ELEMENT_RECENT_PRINTERS);
			int lengthElementsNodeList = elementsNodeList.getLength();
			if (lengthElementsNodeList == 1) {
				NodeList listNodes = elementsNodeList.item(0).getChildNodes();
				for (int j = 0, length = listNodes.getLength(); j < length; j++) {
					// Skips whitespace text and other non-element children between the printer
					// elements.
					if (listNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
						IPrinter printer = new Printer((Element) listNodes.item(j));
						listRecentPrinters.add(printer);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} 
		return listRecentPrinters;
	}
	
	
	/**
	 * If the root holds several element children, each one overwrites the previous, so the last
	 * one is returned.
	 */
	public static IPrinter loadCurrentPrinters() {
		IPrinter currentPrinter = null;
		try {
			NodeList elementsNodeList = FileUtils.getXmlData(Utils.context, ELEMENT_CURRENT_PRINTER).getElementsByTagName(ELEMENT_CURRENT_PRINTER);
			int lengthElementsNodeList = elementsNodeList.getLength();
			if (lengthElementsNodeList == 1) {
				NodeList listNodes = elementsNodeList.item(0).getChildNodes();
				for (int j = 0, length = listNodes.getLength(); j < length; j++) {
					if (listNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
						currentPrinter = new Printer((Element) listNodes.item(j));
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} 
		return currentPrinter;
	}
	

	
	
	
	
	// imports printers from an XML file into the current and recent printer stores, then deletes the file
	public static void loadPrintersFromFile(File printers) {
		try {
			// Both stores are rebuilt from scratch, so each import replaces every previously saved
			// current and recent printer, even for a kind that has no entry in the file.
			Document currentPrinterDoc = XmlUtils.newDocument();
			Element currentPrinterElement = currentPrinterDoc.createElement(ELEMENT_CURRENT_PRINTER);
			currentPrinterDoc.appendChild(currentPrinterElement);
			
			Document recentPrintersDoc = XmlUtils.newDocument();
			Element recentPrintersElement = recentPrintersDoc.createElement(ELEMENT_RECENT_PRINTERS);
			recentPrintersDoc.appendChild(recentPrintersElement);
	
			Document doc = XmlUtils.getDocument(printers);
			Node root = doc.getDocumentElement();
			NodeList printersNodeList = root.getChildNodes();
			for (int i = 0; i < printersNodeList.getLength(); i++) {
				Node printer = printersNodeList.item(i);
				if (printer.getNodeType() == Node.ELEMENT_NODE) {
					String name = XmlUtils.getFirstNodeValue(printer, "name");
					String model = XmlUtils.getFirstNodeValue(printer, "model");
					// Upper-casing lets "ipp" or "Ipp" match the protocol checks below.
					String protocol = XmlUtils.getFirstNodeValue(printer, "protocol").toUpperCase(Locale.US);
					String ip = XmlUtils.getFirstNodeValue(printer, "ip");
					String port = XmlUtils.getFirstNodeValue(printer, "port");
					String queue = XmlUtils.getFirstNodeValue(printer, "queue");
					String owner = XmlUtils.getFirstNodeValue(printer, "owner");
					boolean current = Boolean.parseBoolean(XmlUtils.getFirstNodeValue(printer, "current"));
					
					// The index counts every child node, including whitespace text, so ids can
					// skip numbers.
					String id = "xml_printer" + i + "id";
					String connectionString = "";
					if (queue.length() > 0 && !queue.startsWith("/")) {
						queue = "/" + queue;
					}
					if ("RAW".equals(protocol)) {
						id += "._pdl-datastream._tcp.local.";
						connectionString = "pdl://" + ip + ":" + port + queue;
					} else if ("LPD".equals(protocol)) {
						id += "._printer._tcp.local.";
						connectionString = "lpd://" + ip + ":" + port + queue;
					} else if ("IPP".equals(protocol)) {
						id += "._ipp._tcp.local.";
						connectionString = "ipp://" + ip + ":" + port + queue;
					} else if ("BJNP".equals(protocol)) {
						id += "._canon-bjnp1._tcp.local.";
						connectionString = "bjnp://" + ip + ":" + port + queue;
					} else if ("WRPT".equals(protocol)) {
						id += "._wprt._tcp.local.";
						connectionString = "wrpt://" + ip + ":" + port + queue;
					}
					
					// Every entry flagged current goes under the current root, and
					// loadCurrentPrinters keeps only the last of them.
					Element elementPrinter = XmlUtils.appendElement(current ? currentPrinterElement : recentPrintersElement, "printer");
					XmlUtils.appendElement(elementPrinter, "id", id);
					XmlUtils.appendElement(elementPrinter, "type", String.valueOf(7));
					XmlUtils.appendElement(elementPrinter, "title", name);
					XmlUtils.appendElement(elementPrinter, "model", model);
					XmlUtils.appendElement(elementPrinter, "owner.name", owner);
					XmlUtils.appendElement(elementPrinter, "transport_type.id", id);
					XmlUtils.appendElement(elementPrinter, "transport_type.name", protocol);
					XmlUtils.appendElement(elementPrinter, "transport_type.connectionString", connectionString);
				}
			}
			
			// Both stores are written only after every entry has been read, so a parse failure
			// leaves them unchanged.
			FileUtils.putXmlData(Utils.context, currentPrinterDoc, ELEMENT_CURRENT_PRINTER);
			FileUtils.putXmlData(Utils.context, recentPrintersDoc, ELEMENT_RECENT_PRINTERS);
			
		} catch(Exception e) {
			e.printStackTrace();
			PrintersManager.reportThrowable(e);
		} finally {
			// The source file is deleted even when the import failed.
			printers.delete();
		}
	}
	
	
	public static File getTempDir() {
		File result = null;
		boolean api_8_supported = false;
		try {
			// The SDK level is read by reflection. When the field is missing, the external cache
			// lookup is skipped.
			int SDK_INT = Build.VERSION.class.getField("SDK_INT").getInt(null);
			api_8_supported = (SDK_INT >= 8);
		} catch (NoSuchFieldException e) {
			api_8_supported = false;
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportThrowable(e);
		}
		if (api_8_supported) {
			try {
				// If the method is missing or returns null, the path under ext_storage_root is
				// used.
				Method methodGetCacheDir = Context.class.getMethod("getExternalCacheDir");
				result = (File) methodGetCacheDir.invoke(Utils.context);
			} catch (NoSuchMethodException e) {
				result = null;
			} catch (Exception e) {
				e.printStackTrace();
				PrintersManager.reportThrowable(e);
			}
		}
		if (result == null) {
			result = new File(Utils.ext_storage_root + "/PrintService/cache");
		}
		// The directory is created when absent before being returned.
		if (!result.exists()) {
			result.mkdirs();
		}
		return result;
	}
	
	
	public static File getFilesDirExt(String dir) {
		return FileUtils.getFilesDirExt(Utils.context, dir);
	}
	
	
	public static File getFilesDirInt(String dir) {
		return FileUtils.getFilesDirInt(Utils.context, dir);
	}
	
	
	// clear VMRuntime.externalBytesAllocated
	public static void clearExternalBytesAllocated() {
		Class<?> vmRuntimeClsObj = null;
		try {
			// Without this runtime class the method does nothing.
			vmRuntimeClsObj = Class.forName("dalvik.system.VMRuntime");
		} catch (ClassNotFoundException e) {
		}
		if (vmRuntimeClsObj != null) {
			try {
				Method getRuntimeMethod = vmRuntimeClsObj.getMethod("getRuntime");
				Object vmRuntimeInstance = getRuntimeMethod.invoke(null);

				Method getExternalBytesAllocatedMethod = vmRuntimeClsObj.getMethod("getExternalBytesAllocated");
				Object externalBytesAllocated = getExternalBytesAllocatedMethod.invoke(vmRuntimeInstance);

				// The current counter is passed back as the amount freed, which lowers it by its
				// whole value. The boxed result is unboxed to the long parameter by reflection.
				Method trackExternalFreeMethod = vmRuntimeClsObj.getMethod("trackExternalFree", Long.TYPE);
				trackExternalFreeMethod.invoke(vmRuntimeInstance, externalBytesAllocated);
			} catch (Exception exx) {
				exx.printStackTrace();
				PrintersManager.reportThrowable(exx);
			}
		}
	}

	
	/**
	 * The runtime steps are attempted first. The standard gc and finalization calls run whether or
	 * not they succeed. The two sleep-and-gc rounds then block the caller for at least about 200
	 * ms.
	 */
	public static void freeMem() {
		Class<?> vmRuntimeClsObj = null;
		try {
			vmRuntimeClsObj = Class.forName("dalvik.system.VMRuntime");
		} catch (ClassNotFoundException e) {
		}
		if (vmRuntimeClsObj != null) {
			try {
				Method getRuntimeMethod = vmRuntimeClsObj.getMethod("getRuntime");
				Object vmRuntimeInstance = getRuntimeMethod.invoke(null);
				
				Method gcSoftReferencesMethod = vmRuntimeClsObj.getMethod("gcSoftReferences");
				gcSoftReferencesMethod.invoke(vmRuntimeInstance);

				Method runFinalizationSyncMethod = vmRuntimeClsObj.getMethod("runFinalizationSync");
				runFinalizationSyncMethod.invoke(vmRuntimeInstance);
			} catch (Exception exx) {
				exx.printStackTrace();
				PrintersManager.reportThrowable(exx);
			}
		}
		
		Runtime.getRuntime().gc();
		Runtime.getRuntime().runFinalization();
		
		try {
			Thread.sleep(100);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		System.gc();
		
		try {
			Thread.sleep(100);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		System.gc();
	}
	
}
