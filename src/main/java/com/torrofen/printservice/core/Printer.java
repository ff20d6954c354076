/*
 * Models one device that can print and may also scan. It is built either empty from a type code or
 * from a saved XML element. Device XML fills it in through addIdentity or loadDetails, mergeFrom
 * folds other discoveries into it, and saveToElement writes it back. Print options are kept per
 * ContextType as name to (value string, user-selected flag) pairs until attachDriver applies them
 * to a Driver, after which setOptionValue updates the driver and the stored map together. Print
 * jobs from every instance share one single-thread executor, and many methods dereference driver
 * or scanner directly, so attachDriver and setScanner must come first.
 */
package com.torrofen.printservice.core;

import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinterContext;
import com.torrofen.printservice.InstallListener;
import com.torrofen.printservice.MemoryManager;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.PrintDevice;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.TransportEntry;
import com.torrofen.printservice.core.printerparameters.PrinterContext;
import com.torrofen.printservice.core.printerparameters.PrinterContextImages;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.scan.IScanCallback;
import com.torrofen.printservice.scan.IScannerOption;
import com.torrofen.printservice.scan.IScannerOptionValue;
import com.torrofen.printservice.scan.SaneNative;
import com.torrofen.printservice.scan.ScanDriverSane;
import com.torrofen.printservice.scan.SaneOption;
import com.torrofen.printservice.scan.ScanDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transporttype.BTTransportType;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypeBJNP;
import com.torrofen.printservice.core.transporttype.TransportTypeComparator;
import com.torrofen.printservice.core.transporttype.TransportTypeIPP;
import com.torrofen.printservice.core.transporttype.TransportTypeLPD;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;
import com.torrofen.printservice.core.transporttype.TransportTypeStarMicronics;
import com.torrofen.printservice.core.transporttype.TransportTypeWRPT;
import com.torrofen.printservice.util.Memory;
import com.torrofen.printservice.util.Pair;
import com.torrofen.printservice.util.ServiceMode;
import com.torrofen.printservice.util.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import scanning.ScanCallback;

public class Printer implements PrintDevice, Serializable {
    
    /**
     * Unbounded and static, so every Printer queues its jobs here and submission never blocks or
     * is rejected.
     */
    private static final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * One core thread and one maximum thread run queued jobs strictly one after another in
     * submission order, across all printers; the 600-second keep-alive only affects threads above
     * the core size, and there are none.
     */
    private static final PrintExecutor executor = new PrintExecutor(1, 1, 600, TimeUnit.SECONDS, taskQueue);

    /**
     * Printer(int) leaves this null, yet attachDriver, saveToElement and getOwnerName read its
     * fields, so it must be set before those run.
     */
    public User owner;
    /**
     * Set by the constructors, forced to 1 for a restored Bluetooth transport and to 10 by
     * updateTypeForTransports; values 6 and 7 decide whether a transport is saved and restored
     * with the printer.
     */
    public int type;
    public String title;
    public String description;
    public String model;

    public Hashtable<String, String> capabilities;

    public boolean online;

    public CopyOnWriteArraySet<String> id;
    /**
     * Print transports, kept in TransportTypeComparator order by mergeFrom's inserts; the first
     * entry is the one openTransport, saveToElement and getPrimaryAddress use.
     */
    public CopyOnWriteArrayList<TransportType> listTransportTypes;
    /**
     * Scanner transports, kept in the same comparator order. Being transient, it comes back null
     * when the object is restored by Java serialization, as do scanner and scanOptions.
     */
    public transient CopyOnWriteArrayList<TransportType> sortedTransportTypes;

    public String drv_name;
    public String drv_readable_name;
    public String currentTransportTypeName;

    private Driver driver;
    private String latitude;
    private String longitude;
    private String clientId;
    private transient ScanDriver scanner = null;
    /**
     * ContextType to option id to (value string, user_selected). It is filled from XML or from the
     * driver's defaults, read back by attachDriver, and written by saveToElement only while no
     * driver is attached.
     */
    private Map<ContextType, Map<String, Pair<String, Boolean>>> options;
    /**
     * Scanner option id to value string. syncScanOptions either fills it from the scanner or
     * pushes it into the scanner.
     */
    private transient volatile Map<String, String> scanOptions;
    private String guid;
    private String shareId;

    /**
     * Builds an empty printer: the collections exist, but owner, title, driver and scanner stay
     * null until set.
     */
    public Printer(int type) {
    	this.type = type;
    	listTransportTypes = new CopyOnWriteArrayList<TransportType>();
    	sortedTransportTypes = new CopyOnWriteArrayList<TransportType>();
    	options = new HashMap<ContextType, Map<String,Pair<String, Boolean>>>();
    	scanOptions = new HashMap<String, String>();
		id = new CopyOnWriteArraySet<String>();
    }

    /**
     * Rebuilds a printer from the element that saveToElement writes, reading the same flattened
     * child names.
     */
    public Printer(Element parent) {
    	listTransportTypes = new CopyOnWriteArrayList<TransportType>();
    	sortedTransportTypes = new CopyOnWriteArrayList<TransportType>();
    	id = new CopyOnWriteArraySet<String>();
		NodeList list = parent.getElementsByTagName("id");
		for (int i = 0; i < list.getLength(); i++)	{
			if (list.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			if (!list.item(i).getNodeName().equals("id")) continue;
			NodeList children = list.item(i).getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				// Every child node's value is added, so a text-only id element contributes its
				// text as one identity.
				id.add(children.item(j).getNodeValue());
			}
		}
		
        options = new HashMap<ContextType, Map<String,Pair<String,Boolean>>>();

    	// The type text must be present and numeric, otherwise Integer.valueOf throws and
    	// construction fails.
    	type = Integer.valueOf(XmlUtils.getChildText(parent, "type"));
    	title = XmlUtils.getChildText(parent, "title");
    	model = XmlUtils.getChildText(parent, "model");
    	description = XmlUtils.getChildText(parent, "description");
    	currentTransportTypeName = XmlUtils.getChildText(parent, "current_transport_type_name");

    	// Owner fields are stored flat with an "owner." prefix, matching the names saveToElement
    	// writes.
    	owner = new User();
    	owner.address = XmlUtils.getChildText(parent, "owner.address");
    	owner.city    = XmlUtils.getChildText(parent, "owner.city");
    	owner.country = XmlUtils.getChildText(parent, "owner.country");
    	owner.email   = XmlUtils.getChildText(parent, "owner.email");
    	owner.id      = XmlUtils.getChildText(parent, "owner.id");
    	owner.login   = XmlUtils.getChildText(parent, "owner.login");
    	owner.name    = XmlUtils.getChildText(parent, "owner.name");
    	owner.nick    = XmlUtils.getChildText(parent, "owner.nick");
    	owner.password= XmlUtils.getChildText(parent, "owner.password");
    	owner.phone   = XmlUtils.getChildText(parent, "owner.phone");
    	owner.state   = XmlUtils.getChildText(parent, "owner.state");
    	owner.zip     = XmlUtils.getChildText(parent, "owner.zip");
    	
    	drv_name = XmlUtils.getChildText(parent, "drv_name");
    	drv_readable_name = XmlUtils.getChildText(parent, "drv_readable_name");
    	
    	latitude  = XmlUtils.getChildText(parent, "latitude");
    	longitude = XmlUtils.getChildText(parent, "longitude");
    	    	
        list = parent.getElementsByTagName("options");
        if (list.getLength()>0) options.clear();
        // Only the first options element is used, because the loop breaks after parsing it.
        for (int i=0; i<list.getLength(); i++) {
        	Node node = list.item(i);
        	if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            if (!node.getNodeName().equals("options")) continue;
            
            // options are flat unless a per-context DEFAULT node comes before "paper"
			boolean flat = true;
			NodeList curOptions = node.getChildNodes();
			for (int j=0; j<curOptions.getLength(); j++) {
				Node curOption = curOptions.item(j);
				if (curOption.getNodeType()!=Node.ELEMENT_NODE) continue;
				if (curOption.getNodeName().equals(ContextType.DEFAULT.name())) {
				    flat = false;
					break;
				}
				if (curOption.getNodeName().equals("paper")) {
				    flat = true;
					break;
				}
			}
			if (flat) {
				parseFlatOptions(node, options);
			} else {
			    parseContextOptions(node, options);
			}
			break;
		}
        
        // Each scan option element must have content, since its first child's value is read
        // without a check.
        this.scanOptions = new HashMap<String, String>();
        list = parent.getElementsByTagName("scan_options");
        Memory.log("Printer", "creating scan_options");
        if (list != null) {
        	Memory.log("Printer", "node != null");
        	for (int i = 0; i < list.getLength(); i++) {
        		if (list.item(i).getNodeType() != Node.ELEMENT_NODE)
        			continue;
        		if (!list.item(i).getNodeName().equals("scan_options"))
        			continue;
        		NodeList children = list.item(i).getChildNodes();
        		for (int j = 0; j < children.getLength(); j++) {
        			if (children.item(j).getNodeType() != Node.ELEMENT_NODE)
        				continue;
        			this.scanOptions.put(children.item(j).getNodeName(), children.item(j).getFirstChild().getNodeValue());
        		}
        	}
        } else {
        	Memory.log("Printer", "node == null");
        }
        
        // Only types 6 and 7 restore their single transport from the flattened transport_type
        // fields. Name matching is case-sensitive except for bluetooth, which is lower-cased
        // first.
        if (type==6 || type==7) {
            TransportType transportType = null;
            try {
    			String id = XmlUtils.getChildText(parent, "transport_type.id");
    			String name = XmlUtils.getChildText(parent, "transport_type.name");
    			String connectionString = XmlUtils.getChildText(parent, "transport_type.connectionString");
    			if ("RAW".equals(name)) {
    				transportType = new TransportTypeRAW(id, connectionString);
    			}
    			else if ("LPD".equals(name)) {
    				transportType = new TransportTypeLPD(id, connectionString);
    			}
    			else if ("IPP".equals(name)) {
    				transportType = new TransportTypeIPP(id, connectionString, "PH4Android");
    			}
    			else if ("BJNP".equals(name)) {
    				transportType = new TransportTypeBJNP(id, connectionString);
    			}
    			else if ("WRPT".equals(name)) {
    				transportType = new TransportTypeWRPT(id, connectionString);
    			}
    			else if ("StarMicronics".equals(name)) {
    				transportType = new TransportTypeStarMicronics(id, connectionString);
    			}
    			else if ("bluetooth".equals(name.toLowerCase())) {
    				transportType = new BTTransportType(id, connectionString);
    				// A restored Bluetooth transport switches the printer to type 1 and fixes the
    				// displayed transport name.
    				this.type = 1;
    				currentTransportTypeName = "Bluetooth";
    			}
                // A missing name throws on toLowerCase before this line and ends in the catch, so
                // no transport is added.
                listTransportTypes.add(transportType);
    		} catch (Exception e) {
    			e.printStackTrace();
    			// Any failure is reported, but the printer is still built, just without that
    			// transport.
    			PrintersManager.reportError(e);
            }
        }
		
	}

    /**
     * Reads the per-context form: each element child names a ContextType and holds option elements
     * carrying a user_selected attribute, and that context's map is replaced.
     */
    private void parseContextOptions(Node node, Map<ContextType, Map<String, Pair<String, Boolean>>> options) {
        NodeList curOptions = node.getChildNodes();
        for (int j=0; j<curOptions.getLength(); j++) {
            Node curOption = curOptions.item(j);
            if (curOption.getNodeType() == Node.ELEMENT_NODE) {

                // A child whose name is not a ContextType constant makes valueOf throw
                // IllegalArgumentException, which leaves the constructor.
                ContextType tmpType = ContextType.valueOf(curOption.getNodeName());
                
                Map<String, Pair<String, Boolean>> map = new HashMap<String, Pair<String,Boolean>>();
                
                NodeList aList = curOption.getChildNodes();
                for (int k=0; k<aList.getLength(); k++) {
                    final Node item = aList.item(k);
                    if(item.getNodeType() != Node.ELEMENT_NODE) continue;
                    
                    String key = item.getNodeName();
                    Node valueNode = item.getFirstChild();
                    // Empty option elements are skipped rather than stored with a null value.
                    if (valueNode == null) continue;
                    String value = valueNode.getNodeValue();
                    // The user_selected attribute must exist on every non-empty option, since
                    // getNamedItem's result is used directly.
                    boolean boolValue = "true".equals(item.getAttributes()
                            .getNamedItem("user_selected").getNodeValue());
                    map.put(key, new Pair<String, Boolean>(value, boolValue));
                }
                
                options.put(tmpType, map);
            }
        }
    }
    
    /**
     * Spreads the flat form over the DEFAULT, FILES and IMAGES contexts. Only paper can differ per
     * context, through the paper_files and paper_images keys; every other key goes to all three.
     */
    private void parseFlatOptions(Node node, Map<ContextType, Map<String, Pair<String, Boolean>>> options) {
        NodeList curOptions = node.getChildNodes();
        Map<String, Pair<String, Boolean>> defaults = new HashMap<String, Pair<String,Boolean>>();
        Map<String, Pair<String, Boolean>> files  = new HashMap<String, Pair<String,Boolean>>();
        Map<String, Pair<String, Boolean>> images = new HashMap<String, Pair<String,Boolean>>();
        
        for (int k=0; k<curOptions.getLength(); k++) {
            final Node item = curOptions.item(k);
            if(item.getNodeType() != Node.ELEMENT_NODE) continue;
            
            String key = item.getNodeName();
            // Every option element must have content, since its first child is dereferenced
            // directly.
            String value = item.getFirstChild().getNodeValue();
            boolean boolValue = true;
            if(key.startsWith("paper")) {
            	// The flag is computed before the prefix is stripped. "auto" gives ("auto",
            	// false), "a4" gives ("a4", true), and "default_auto" gives ("auto", true). Keys
            	// not starting with paper are always user-selected.
            	boolValue = !value.equalsIgnoreCase("auto");
            }
            if(value.startsWith("default_")) {
            	// Eight characters is exactly the length of "default_", so "default_a4" becomes
            	// "a4".
            	value = value.substring(8);
            }

            // copy paper to options
            if (key.equals("paper")) {
                defaults.put("paper", new Pair<String, Boolean>(value, boolValue));
            } else if (key.equals("paper_files")) {
                files.put("paper", new Pair<String, Boolean>(value, boolValue));
            } else if (key.equals("paper_images")) {
                images.put("paper", new Pair<String, Boolean>(value, boolValue));
            } else {
                defaults.put(key, new Pair<String, Boolean>(value, boolValue));
                files.put(key, new Pair<String, Boolean>(value, boolValue));
                images.put(key, new Pair<String, Boolean>(value, boolValue));
            }
        }
        options.put(ContextType.DEFAULT, defaults);
        options.put(ContextType.FILES, files);
        options.put(ContextType.IMAGES, images);
    }

    /**
     * Works in one of two directions. With no stored values, it copies the scanner's current
     * values in. Otherwise it pushes each stored value into the scanner option with the same id.
     * Requires a scanner, and assumes every option is a SaneOption.
     */
    private void syncScanOptions() {
        List<IScannerOption> list = scanner.getOptions();
        Memory.log("Printer", "read scan options callback");
        if (scanOptions.isEmpty()) {
            Memory.log("Printer", "scan options isEmpty");
            if (list != null) {
                // On this first read, values are copied by option id, so later pushes match by the
                // same key.
                for (IScannerOption option : list) {
                    SaneOption saneOption = (SaneOption) option;
                    scanOptions.put(saneOption.getId(), saneOption.getValue().getValueString());
                }
            }
        } else if (list != null) {
            Memory.log("Printer", "scan options not Empty");
            for (String key : scanOptions.keySet()) {
                for (IScannerOption option : list) {
                    if (((SaneOption) option).getId().equals(key)) {
                        try {
                            String value = scanOptions.get(key);
                            ((SaneOption) option).SetValue(value);
                        } catch (Exception e) {
                            Memory.log("Printer", "value not setted");
                            PrintersManager.reportError(e);
                        }
                    }
                }
            }
        } else {
            Memory.log("Printer", "scan options are null");
        }
    }

    @Override
    public int getType() {
        return type;
    }

	public String addIdentity(Element device, String domain) {
		// The stored identity is public-id plus "@" plus domain, for example "p1" and "d" give
		// "p1@d"; the same string is returned.
		String publicId = XmlUtils.getChildText(device, "public-id") + "@" + domain;
		id.add(publicId);

		// Unlike loadDetails, this compares case-sensitively, so only "True" marks the device
		// online.
		online = "True".equals(device.getAttribute("online"));
        description = XmlUtils.getChildText(device, "location");
        title = XmlUtils.getChildText(device, "title");
        model = XmlUtils.getChildText(device, "model");
        
        Element owner = XmlUtils.getChildElement(device, "owner");
        // The owner is replaced only when the element has an owner child; otherwise the previous
        // owner stays.
        if (owner != null) {
        	this.owner = new User();
        	this.owner.loadFromElement(owner);
        }            
        
        Element details = XmlUtils.getChildElement(device, "details");
		// Capabilities are always rebuilt, one entry per attribute of details/capabilities, so
		// stale entries from an earlier call disappear.
		capabilities = new Hashtable<String, String>();
        Element capx = XmlUtils.getChildElement(details, "capabilities");
		if (capx != null) {
			NamedNodeMap attrMap = capx.getAttributes();
			for (int i = 0; i < attrMap.getLength(); i++)
			{
				Node attr = attrMap.item(i);
				capabilities.put(attr.getNodeName(), attr.getNodeValue());
			}
		}
		
		return publicId;
	}
    
    @Override
    public List<OptionValue> getOptionValues(Option option) {
    	return option.getValuesList();	
    }
    
    @Override
    public void setDriverParam(int param, int value) {
    	if (driver!=null) driver.setContextSize(param, value);
    }
    
    public void applyDriverSetting(final int paramID, final int width, final int height) {
    	if (driver!=null) driver.onProgress(paramID, width, height);
    }
    
    @Override
    public void connectTransport(final int transportIndex, final InstallListener listener) {
        if (driver != null) {
            // Runs on a new thread, so onStart and onResult arrive on that thread, not the
            // caller's; without a driver nothing runs and the listener is never called.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onStart();
                        // An out-of-range index throws here and is reported to the listener as a
                        // transport setup error, like a failed connection.
                        Transport transport = listTransportTypes.get(transportIndex)
                                .createTransport();
                        transport.setPersistent(true);;
                        transport.connect();
                        // The driver uses this connection only after connect succeeds; the name
                        // and the saved printer change only on success.
                        driver.setTransport(transport);
                        currentTransportTypeName = listTransportTypes.get(transportIndex).getDisplayName();
                        Memory.savePrinter(Printer.this);
                        listener.onResult(Result.OK);
                    } catch (Exception e) {
                        e.printStackTrace();
                        PrintersManager.reportError(e);
                        Result result = Result.SETUP_ERROR;
                        ResultType type = ResultType.ERROR_TRANSPORT;
                        type.setMessage(e.getMessage());
                        result.setType(type);
                        listener.onResult(result);
                    }
                }
            }).start();
        }
    }

    @Override
    public void resetDriverContext(ContextType type){
        if (driver != null) {
            driver.setContextType(type);
        }
    }
    
	public void setScanner(ScanDriver sane) {
		this.scanner = sane;
		
	}

	public void addTransportType(TransportType transportType) {
		this.listTransportTypes.add(transportType);
		
	}

	public void loadDetails(User user, Element info) {
        id.add(XmlUtils.getChildText(info, "public-id"));
        // Case-insensitive, so "true", "True" and "TRUE" all mark the device online.
        online = "true".equals(info.getAttribute("online").toLowerCase());
        description = XmlUtils.getChildText(info, "location");
        title = XmlUtils.getChildText(info, "title");
        model = XmlUtils.getChildText(info, "model");
        latitude  = XmlUtils.getChildText(info, "latitude");
    	longitude = XmlUtils.getChildText(info, "longitude");
        
        Element owner = XmlUtils.getChildElement(info, "owner");
        if (owner != null) {
        	this.owner = new User();
        	this.owner.loadFromElement(owner);
        } else {
            // Without an owner element, the caller's user becomes the owner, so the owner is
            // always replaced here.
            this.owner = user;
        }
        
        Element details = XmlUtils.getChildElement(info, "details");
		capabilities = new Hashtable<String, String>();
        Element capx = XmlUtils.getChildElement(details, "capabilities");
		if (capx != null) {
			NamedNodeMap attrMap = capx.getAttributes();
			for (int i = 0; i < attrMap.getLength(); i++)
			{
				Node attr = attrMap.item(i);
				capabilities.put(attr.getNodeName(), attr.getNodeValue());
			}
		}

	}

	@Override
	public void setDescription(String value) {
		this.description = value;
		
	}

	@Override
	public void printDocument(String documentName, final Vector<PrintPage> pages, final int copies, final PrintCallback callback) {
        // The print type starts as remote and becomes local when isLocal matches. Any id ending in
        // the cloud suffix overrides both.
        String printType = "print_remote";
        Hashtable<String, String> schemes = new Hashtable<String, String>();
        if (isLocal()) {
            printType = "print_local";
        }
        for (String newId : id) {
        	if (newId.endsWith("cloudprint.google.")) {
        		printType = "print_cloud";
        }
        }
        if (printType.startsWith("print_local")) {
        	for (int i = 0; i < listTransportTypes.size(); i++) {
        		int pos = listTransportTypes.get(i).connectionString.indexOf("://"); 
        		if (pos > 0)
	        	schemes.put(listTransportTypes.get(i).name, 
        				    listTransportTypes.get(i).connectionString.substring(0, pos));
        }
         }
		// Requires an attached driver. The call returns at once, and the job runs later on the
		// shared executor and reports through callback.
		driver.setPrintJobName(documentName);
		executor.submitPrintJob(driver, pages, copies, callback);
	}

	/** The older screens' print: the job goes as printDocument sends it. */
	@Override
	public void print(String documentName, Vector<IPage> pages, int copies, IPrintCallback callback) {
		// The raw cast passes the IPage vector unchecked, so its elements must behave as PrintPage
		// when the driver reads them.
		printDocument(documentName, (Vector) pages, copies, callback);
	}

	@Override
	public IPrinterContext getContext() {
		// Requires an attached driver; there is no null check here or in paperAutoSelect.
		return driver.getContext();
	}

	@Override
	public void paperAutoSelect(int width, int height, ContextType contextType) {
		driver.paperAutoSelect(width, height, contextType);
	}

	/**
	 * Appends a printer element that the Element constructor can read back; owner must be set, and
	 * types 6 and 7 need at least one transport.
	 */
	public void saveToElement(Element parent) {
        Element print = XmlUtils.addElement(parent, "printer");
        for (String id_ : id) {
            XmlUtils.addTextElement(print, "id", id_);
        }
        XmlUtils.addTextElement(print, "type", Integer.toString(type));
        XmlUtils.addTextElement(print, "title", title);
        XmlUtils.addTextElement(print, "model", model);
        XmlUtils.addTextElement(print, "description", description);
        XmlUtils.addTextElement(print, "current_transport_type_name", currentTransportTypeName);
        XmlUtils.addTextElement(print, "owner.address", owner.address);
        XmlUtils.addTextElement(print, "owner.city", owner.city);
        XmlUtils.addTextElement(print, "owner.country", owner.country);
        XmlUtils.addTextElement(print, "owner.email", owner.email);
        XmlUtils.addTextElement(print, "owner.id", owner.id);
        XmlUtils.addTextElement(print, "owner.login", owner.login);
        XmlUtils.addTextElement(print, "owner.name", owner.name);
        XmlUtils.addTextElement(print, "owner.nick", owner.nick);
        XmlUtils.addTextElement(print, "owner.password", owner.password);
        XmlUtils.addTextElement(print, "owner.phone", owner.phone);
        XmlUtils.addTextElement(print, "owner.state", owner.state);
        XmlUtils.addTextElement(print, "owner.zip", owner.zip);
        
        XmlUtils.addTextElement(print, "latitude", latitude);
    	XmlUtils.addTextElement(print, "longitude", longitude);
        
    	XmlUtils.addTextElement(print, "drv_name", drv_name);
    	XmlUtils.addTextElement(print, "drv_readable_name", drv_readable_name);
    	
        // With a driver, live option values are written. Without one, the stored map is written.
        // Both use the context-name elements with a user_selected attribute that
        // parseContextOptions reads.
        if (driver!=null) {
        	
        	Element options = XmlUtils.addElement(print, "options");
        	
        	for (ContextType contextType:ContextType.values()){
    			PrinterContext context = driver.getPrinterContext(contextType);
    			// Contexts the driver does not provide are skipped, not written empty.
    			if (context==null) continue;
    			
    			Element contextOptions = XmlUtils.addElement(options, contextType.name());
        		List<Option> optionsList = context.getOptions();
        		
        		for (Option option:optionsList) {
        			Document document = contextOptions.getOwnerDocument();
        			Element item = document.createElement(option.getId());
        			PrinterOption printerOption = (PrinterOption) option;
        			item.setAttribute("user_selected", printerOption.isUserSelected() ? "true" : "false");
        			
        			Text text = document.createTextNode(printerOption.getValue2().getValueString());
        			item.appendChild(text);
        			
        			contextOptions.appendChild(item);
        		}
    		}
        	
        }else if(this.options != null) {
            Element options = XmlUtils.addElement(print, "options");
            for (ContextType type:ContextType.values()){
                Map<String, Pair<String,Boolean>> contextOptions = this.options.get(type);
                if (contextOptions==null) continue;
                
                Element items = XmlUtils.addElement(options, type.name());
                for (Entry<String, Pair<String, Boolean>> entry : contextOptions.entrySet()) {
					
                    Document document = items.getOwnerDocument();
                    Element element = document.createElement(entry.getKey());
                    element.setAttribute("user_selected", entry.getValue().second? "true" : "false");
                    
                    Text text = document.createTextNode(entry.getValue().first);
                    element.appendChild(text);
                    items.appendChild(element);
				}
	      	}
	    }
		if (hasSaneScanner()) {
			if (scanner != null) {
				List<IScannerOption> list = getScanOptions();
				if (list != null) {
					Element options = XmlUtils.addElement(print, "scan_options");
					for (IScannerOption option : list) {
                        SaneOption saneOption = (SaneOption) option;
						XmlUtils.addTextElement(options, saneOption.getId(), saneOption.getValue().getValueString());
					}
				}
			}
		}
        	if (type == 6 || type == 7)
        	{
        		// Only the first print transport is saved, matching the single one the constructor
        		// restores.
        		TransportType transportType = listTransportTypes.get(0);
        		XmlUtils.addTextElement(print, "transport_type.id", transportType.id);
        		XmlUtils.addTextElement(print, "transport_type.name", transportType.name);
        		XmlUtils.addTextElement(print, "transport_type.connectionString", transportType.connectionString);
	    }
	}

	/**
	 * Returns false and changes nothing for a null driver. Otherwise it attaches the driver,
	 * passes it the owner's credentials and records its id and readable name. The driver must
	 * provide a context for every ContextType.
	 */
	public boolean attachDriver(Driver _driver) {
		if (_driver != null) {
			this.driver = _driver;
			driver.setCredentials(owner.login, owner.password);
			
			drv_name = driver.getPid();
			drv_readable_name = driver.getPrinterName();
			
			for (ContextType contextType:ContextType.values()) {
				List<Option> baseLevelOptions = driver.getPrinterContext(contextType).getOptions();
				Map<String, Pair<String, Boolean>> storedContextOptions = options.get(contextType);
				if (storedContextOptions == null) {
					storedContextOptions = new HashMap<String, Pair<String,Boolean>>();
					options.put(contextType, storedContextOptions);
				}
				// With nothing stored for this context, the driver's defaults are recorded, so a
				// later saveToElement without the driver still has values.
				if (storedContextOptions.isEmpty()) {
					for (Option _option : baseLevelOptions) {
                        PrinterOption option = (PrinterOption) _option;
						storedContextOptions.put(option.getId(), 
				        		new Pair<String, Boolean>(
				        				option.getValue2().getValueString(),
				        				option.isUserSelected()));
					}
				} else {
					for (Option option : baseLevelOptions) {
						String id = option.getId();
						if (storedContextOptions.containsKey(id)) {
							List<OptionValue> list = option.getValuesList();
							for (OptionValue value : list)
							{
								// A stored value is applied only when the option offers a value
								// with the same string. For example, ("a4", true) selects a4 if
								// the paper option lists it; otherwise the driver keeps its own
								// choice.
								if (value.getValueString().equals(storedContextOptions.get(id).first)) {
									try {
										((PrinterOption) option).setValue(value, storedContextOptions.get(id).second);
									} catch (Exception e) {
										PrintersManager.reportError(e);
									}
								}
							}
						}
					}
				}
			}
			
		}
		else {
			return false;
		}
		return true;
	}

	public boolean startScan(IScanCallback scanNative, String[] scanData, int width, int height, boolean isPageMode) {
		// Requires a scanner; this uses the scanner's scan call, while runScan uses its startScan
		// call.
		return scanner.scan(scanNative, scanData, width, height, isPageMode);
	}

	/**
	 * Folds another discovery of the same device into this one. The argument must be a Printer.
	 * Returns true only when a transport was added; new ids alone do not count.
	 */
	public boolean mergeFrom(PrintDevice otherDev) {
        Printer other = (Printer) otherDev;
		boolean changed = false;
		
		// A scanner-only entry, with no print transports, takes its descriptive fields from the
		// other printer.
		if (hasSaneScanner() && listTransportTypes.isEmpty()) {
			this.owner = other.owner;
			this.title = other.title;
			this.model = other.model;
			this.capabilities = other.capabilities;
		}
		
		if (other.hasSaneScanner()) {
			for (TransportType transportType : other.sortedTransportTypes) {
				if (!sortedTransportTypes.contains(transportType)) {
					setScanner(other.scanner);
					// binarySearch assumes the list is already in comparator order. A negative
					// result r means insert at -(r+1), so -3 inserts at 2. A non-negative result
					// inserts next to the entry that compares equal.
					int index = Collections.binarySearch(sortedTransportTypes, transportType, new TransportTypeComparator());
					if (index < 0) {
						sortedTransportTypes.add(-(index + 1), transportType);
					} else {
						sortedTransportTypes.add(index, transportType);
					}
					changed = true;
				}
			}
		}
		else {
			for (TransportEntry transportType : otherDev.getTransportTypes()) {
				if (!listTransportTypes.contains(transportType)) {
					int index = Collections.binarySearch(listTransportTypes, (TransportType) transportType, new TransportTypeComparator());
					if (index < 0) {
						listTransportTypes.add(-(index + 1), (TransportType) transportType);
					} else {
						listTransportTypes.add(index, (TransportType) transportType);
					}
					changed = true;
				}
			}
		}
		
		// The id set drops duplicates, so repeated merges do not grow it.
		for (String id : other.id) {
			this.id.add(id);
	        
		}
		
		if (other.hasSaneScanner()) {
			// Needs this.scanner set, either here through setScanner when a new transport arrived
			// or earlier.
			syncScanOptions();
		}
		// Adding a transport may give the printer both print and scan transports, which changes
		// its type.
		if (changed) updateTypeForTransports();
		return changed;
	}

	@Override
	public boolean setOptionValue(Option option, OptionValue value) throws Exception {
		try {
		    // Any value set through this path is marked as chosen by the user.
		    boolean result = ((PrinterOption)option).setValue(value, true);
		    
		    if (driver!=null) {
		        // Also records the choice under the driver's current context so attachDriver can
		        // restore it; attachDriver has created every context's map. Without a driver,
		        // nothing is stored or saved.
		        options.get(driver.getContextType()).put(option.getId(), new Pair<String, Boolean>(value.getValueString(), true));
		        // Image-context options are also passed to that context, which may adjust other
		        // settings.
		        if(driver.getContextType() == ContextType.IMAGES) {
					((PrinterContextImages)driver.getCurrentPrinterContext()).onOptionChanged(option, value);	
				}
			    Memory.savePrinter(this);
		     }
		
		    return result;
		} catch(Exception e) {
			PrintersManager.reportError(e);
			// Failures are reported and rethrown, so callers still see them.
			throw e;
		}
	    
	}

    public boolean setScanParam(String name, IScannerOptionValue value) throws Exception {
		// Requires a scanner. Only when the scanner accepts the value is it kept in scanOptions,
		// which syncScanOptions pushes into a scanner later, and the printer is saved.
		boolean result = scanner.applyScanParam(name, value);
		if (result && scanner.applyScanParam(name, value)) {
			this.scanOptions.remove(name);
			this.scanOptions.put(name, value.getValue());
			Memory.savePrinter(this);
		}
		return result;
	}
    
    public PrinterContext getContext(ContextType type) throws Exception{
        return driver.getPrinterContext(type);
    }
    
    public IScannerOptionValue getScanParam(String id) {
		return scanner.readScanParam(id);
	}

	@Override
	public OptionValue getOptionValue(Option option) {
        // Exact class comparison: only options whose runtime class is SaneOption itself take this
        // branch; anything else is cast to PrinterOption.
        if (option.getClass().equals(SaneOption.class)) {
            return ((SaneOption)option).getValue();
        } else {
            return ((PrinterOption)option).getValue2();
        }
	}


	@Override
	public String getOwnerName() {
		return owner.name;
	}

	public void addSortedTransportType(TransportType transportType) {
		this.sortedTransportTypes.add(transportType);
        
	}
	
	public boolean runScan(IScanCallback scanNative, String[] scanData, int width, int height, boolean isPageMode) {
		return this.scanner.startScan(scanNative, scanData, width, height, isPageMode);
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	public void setCurrentTransportTypeName(String currentTransportTypeName) {
		this.currentTransportTypeName = currentTransportTypeName;
		
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public List<TransportEntry> getTransportTypes() {
		List<TransportEntry> t_list = new ArrayList<TransportEntry>();
		// Returns a new list each call, so callers can modify it without touching the printer's
		// transports.
		t_list.addAll(listTransportTypes);
		return t_list;
		
	}

	@Override
	public boolean equals(Object other) {
        if (other != null && other instanceof Printer)
	    {
	        // Equality is decided entirely by ServiceMode.isSamePrinter.
	        return ServiceMode.isSamePrinter(this, (Printer)other);
	    }
		return false;
	}

	@Override
	public MemoryManager getDriverContext() {
		// Requires an attached driver.
		return this.driver.getCurrentPrinterContext();
	}

	@Override
	public List<Option> getOptions() {
		// Without a driver, returns a fresh empty list instead of failing.
		return this.driver!=null ? this.driver.getCurrentPrinterContext().getOptions() : new ArrayList<Option>();
	}

	@Override
	public String getDriverReadableName() {
		return this.drv_readable_name;
	}

	@Override
	public String getCurrentTransportTypeName() {
		return this.currentTransportTypeName;
	}
	
	public List<IScannerOption> getScanOptions() {
		if(scanner != null) {
			return scanner.getOptions();
		} else {
			return null;
		}
	}

	public boolean isScanAvailable() {
		return scanner.isAvailable();
	}

	/** Whether this device is a scanner (one the SANE pack finds). */
	public boolean isScan() {
		return hasSaneScanner();
	}

	public boolean isScanDriverNull() {
		return scanner == null;
	}

	/** Reads the scanner's options from the device (the older scan screen loads them first); true when read. */
	public boolean loadScanOptions() {
		// Only a ScanDriverSane can read options; any other scanner, or none, gives false.
		return scanner instanceof ScanDriverSane && ((ScanDriverSane) scanner).readOptions();
	}

	/** Scans a page to the first of the files (the older scan screen's scan); false when no scan could start. */
	public boolean scan(String[] fileNames, ScanCallback callback) {
		// Passes zero width and height and not page mode, adapting the older callback through
		// scanCallback.
		return scanner.scan(scanCallback(callback), fileNames, 0, 0, false);
	}

	/** Scans a quick preview of the page (at the scanner's lowest resolution) to the first of the files. */
	public boolean scanPreview(String[] fileNames, ScanCallback callback) {
		return scanner.scanPreview(scanCallback(callback), fileNames, 0, 0, false);
	}

	/** Stops the running scan at its next progress report. */
	public void cancelScan() {
		// Only a ScanDriverSane can be cancelled; otherwise this does nothing.
		if (scanner instanceof ScanDriverSane) {
			((ScanDriverSane) scanner).cancelScan();
		}
	}

	/** Without a scanner, or one that cannot be reached, this printer does not scan. */
	public boolean isScanUnavailable() {
		return scanner == null || !scanner.isAvailable();
	}

	/** The scanner's progress and end, as the older scan screen takes them. */
	private static IScanCallback scanCallback(final ScanCallback callback) {
		// Progress arrives as onUpdate(percent, null, null) and the end as onUpdate(null, error,
		// fileName); preview bitmaps are dropped.
		return new IScanCallback() {
			@Override
			public void scanProgress(int percent) {
				callback.onUpdate(percent, null, null);
			}

			@Override
			public void finishPreview(android.graphics.Bitmap preview) {
			}

			@Override
			public void finishScan(String fileName, int error) {
				callback.onUpdate(null, error, fileName);
			}
		};
	}

	public boolean hasSaneScanner() {
		if (SaneNative.libStatus() == 0) {
			for (String identity : id) {
				if (identity.startsWith("sane://")) return true;
			}
		}
		return false;
	}

	public boolean hasNoScanner() {
		return scanner == null;
	}

	public void closeScanner() {
		scanner.close();
	}

    public String getClientId() {
        // clientId is never assigned in this class, so this falls back to the first id in the
        // set's insertion order; an empty set throws ArrayIndexOutOfBoundsException.
        return clientId == null ? (String)getIds().toArray()[0] : clientId;
    }

	public boolean isDriverAttached() {
		return driver != null;
	}

	public Set<String> getIds() {
		// Returns the live set, so callers' changes affect the printer.
		return id;
	}

	// address of the first transport, falling back to the first sorted transport
	public String getPrimaryAddress() {
		String primaryAddress = null;
		Iterator<TransportEntry> entries = getTransportTypes().iterator();
		if (entries.hasNext()) {
			// A transport whose address normalizes to null also falls through to the sorted list.
			primaryAddress = Memory.normalizeAddress(entries.next().getAddress());
		}
		if (primaryAddress == null) {
			Iterator<TransportType> sortedEntries = sortedTransportTypes.iterator();
			if (sortedEntries.hasNext()) {
				primaryAddress = Memory.normalizeAddress(sortedEntries.next().getAddress());
			}
		}
		return primaryAddress;
	}
	
	private boolean isLocal() {
        for (String newId : id) {
            if (newId.endsWith(".local.") || newId.startsWith("smb://")) return true;
        }
        return false;
    }
    
    public void updateTypeForTransports() {
    	// Switches to type 10 only when both print and scan transports exist; it never switches
    	// back.
    	if (this.sortedTransportTypes.size() > 0 &&
    			this.listTransportTypes.size() > 0)
    		this.type = 10;
    }
    
    /**
     * Runs print jobs on the static single-thread pool.
     */
    static class PrintExecutor extends ThreadPoolExecutor {
        public PrintExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }
        
        public void submitPrintJob(final Driver driver, final Vector<PrintPage> pages, 
                final int copies, final PrintCallback callback) {
            // The Thread object serves only as a Runnable: the pool calls its run method and it is
            // never started itself.
            execute(new Thread() {
                
                @Override
                public void run() {
                    try {
                        // An empty page list runs nothing, and the callback is never invoked.
                        if (pages.size() > 0) driver.canPrint(pages, copies, callback);
                    } catch (Exception e) {
                        // Exceptions are reported and kept inside the task, so later queued jobs
                        // still run.
                        PrintersManager.reportError(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

	public String getScannerName() {
		return scanner.getName();
	}

	public String getScannerSerial() {
		return scanner.getSerial();
	}

	public String getScannerHost() {
		String s = scanner.getHost();
		int pos = s.lastIndexOf(':');
		// Drops the part after the last colon, so "host:6566" gives "host"; a colon at position 0
		// is kept.
		if (pos > 0) s = s.substring(0, pos);
		return s;
	}

	/**
	 * Connects the first print transport as persistent, but the connection is not handed to the
	 * driver or kept. With no transports, a plain Exception is thrown.
	 */
	public void openTransport() throws Exception {
		List<TransportEntry> transportTypes = getTransportTypes();
		if (transportTypes != null && transportTypes.size() > 0) {
			Transport transport = ((TransportType) transportTypes.get(0)).createTransport();
			transport.setPersistent(true);
			transport.connect();
		} else {
			throw new Exception();
		}
	}
	
}
