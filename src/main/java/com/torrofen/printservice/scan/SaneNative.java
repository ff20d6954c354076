package com.torrofen.printservice.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.torrofen.printservice.R;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.util.User;
import com.torrofen.printservice.core.transport.TransportSANE;
import com.torrofen.printservice.transports.TransportTypeSANE;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SaneNative {

	private static int scanImageHeight;
	private static int scanImageWidth;
	private static ScanHandle scanHandle = null;
	/**
	 * The array object is the one monitor that serialises every native call in this class. Always
	 * lock this same instance and never replace it.
	 */
	static volatile boolean acquireSane[] = {true};	//semaphor 
	static volatile boolean libInited = false;
	private static Context app_context = null;
	public static final HashMap<String,Integer> localStrings = new HashMap<String, Integer>();
	public static final String libJniName="lib/libsanejni.so";

    /**
     * This returns the first dotted IPv4 quad whose octets are each 0 to 255, or null if there is
     * none. The search is unanchored, so a match can begin inside a longer run of digits.
     */
    public static String extractIPfromSaneString(String pid){
        final String     IPADDRESS_PATTERN =
                "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

        Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
        Matcher matcher = pattern.matcher(pid);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    
    static {
		// The keys are SANE option names and option values, with the last three matching OptionId.
		// Each maps to a string resource id for display.
		localStrings.put("mode", R.string.sanestr_scan_mode);
		localStrings.put("resolution", R.string.sanestr_resolution);
		localStrings.put("depth", R.string.sanestr_bit_depth);
		
		
		localStrings.put("Lineart", R.string.sanestr_lineart);
		localStrings.put("Gray", R.string.sanestr_gray);
		localStrings.put("Color", R.string.sanestr_color);
    }

	/**
	 * The numbering follows the SANE status codes, so do not renumber.
	 */
	public static class SaneStatus {
		public static final int GOOD = 0;
		public static final int UNSUPPORTED = 1;
		public static final int CANCELLED = 2;
		public static final int DEVICE_BUSY = 3;
		public static final int INVAL = 4;
		public static final int EOF = 5;
		public static final int JAMMED = 6;
		public static final int NO_DOCS = 7;
		public static final int COVER_OPEN = 8;
		public static final int IO_ERROR = 9;
		public static final int NO_MEM = 10;
		public static final int ACCESS_DENIED = 11;
	}
	/**
	 * The numbering follows the SANE value types, so do not renumber.
	 */
	public static class OptionType {
		public static final int BOOL = 0;
		public static final int INT = 1;
		public static final int FIXED = 2;
		public static final int STRING = 3;
		public static final int BUTTON = 4;
		public static final int GROUP = 5;
	}

	static class OptionId{
		static final String Lineart = "Lineart";
		static final String Gray = "Gray";
		static final String Color = "Color";
	}

	public static interface ScanHandle {
		boolean scanMessage(int bytesNeeded, int bytesReceived, int error);
	}

	public static class SaneException extends Exception{
		private static final long serialVersionUID = 1L;		
	}

	public static class DeviceCallbackType{
		static final int EXT_GETDEVS_TYPE_ISCANCEL = 0;
		static final int EXT_GETDEVS_TYPE_NEWDEVICE = 1;
		static final int EXT_GETDEVS_TYPE_FINISH = 2;
	}

	/**
	 * These are positions in the array returned by getParams.
	 */
	public static class ImageParamIndex{
		public static final int FORMAT = 0;
		public static final int BYTES_PER_LINE = 1;
		public static final int PIXELS_PER_LINE = 2;
		public static final int LINES = 3;
		public static final int DEPTH = 4;
	}
	
	public static final int LS_OK=0;     //Sane library loaded successfully
	public static final int LS_NOT_LOADED=1;    // sane library or sanejni library not loaded
	public static final int LS_FUNCS_INIT_ERROR=2;     // sane functions initialisation error
	public static final int LS_SANE_INIT_ERROR=3;     // sane initialisation error
	public static final int LS_NOT_INSTALLED=4; 	//SaneServer App not installed
	
	public static final String CANON_LIB = "Canon";
	public static final String XEROX_MFP_LIB = "Samsung, Xerox";


	public static Context getAppContext() {
		return app_context;
	}

	/**
	 * call close by opened device handle
	 * */
	public static void close(int nDevice){
		Utils.scanDebugLog("SaneNative","close begin");
		synchronized (acquireSane) {
			try{
				saneClose( nDevice);		
				// open creates openedPrinters lazily, so it is still null if nothing was ever
				// opened.
				if(openedPrinters!=null){
					openedPrinters.remove(nDevice);
				}
			}catch(UnsatisfiedLinkError e){
					e.printStackTrace();
				};
			}
		Utils.scanDebugLog("SaneNative","close end");
		}
		static SparseArray<String> openedPrinters=null;
	private static boolean isOpened(String deviceName){
		for(int i=0;i<openedPrinters.size();i++){
			if(deviceName.equals(openedPrinters.valueAt(i))){
				return true;
			}
		}
		return false;
	}
	/**
	 * 	opened devices are kept in a SparseArray, key is the handle, value is the device name
	 *
	 * Open a device by name. Returns the device handle, or a negative value if an error occurred.
	 * */
		public static int open(String deviceName){
		Utils.scanDebugLog("SaneNative","open begin: "+deviceName);
		if(deviceName == null){
			throw new NullPointerException("scan open device: deviceName is null");
		}
	
		synchronized (acquireSane) {
			int ret=-1;	//on exception
			if(openedPrinters==null){
				openedPrinters=new SparseArray<String>();
			}
			// A device name may be opened only once. -2 means already open, -1 means the native
			// library is unavailable, and only non-negative handles are recorded.
			if (isOpened(deviceName)){
				ret = -2;	//already opened
			}else{
				try{
					ret =saneOpen(deviceName);
					if(ret>=0){
						openedPrinters.put(ret, deviceName);
					}
				}catch(UnsatisfiedLinkError e){
					e.printStackTrace();
				};
			}
			return ret;
		}
	}
	/**
	 * perform raw scan already being set in jni library earlier
	 * @param imageOpts image options passed to the native scan
	 * @return 	byte[] with image data if successful, 
	 * 			null if the native library is unavailable
	 * */
	public static byte[] scan(int nDevice, int[] imageOpts ){
		byte[] ret=null;
		Utils.scanDebugLog("SaneNative","scan begin");
		synchronized (acquireSane) {
			try{
				ret =saneScan(nDevice,imageOpts);
			}catch(UnsatisfiedLinkError e){
				e.printStackTrace();
			};
		}
		Utils.scanDebugLog("SaneNative","scan end");
		return ret;
	}

	/**
	 * Get image parameters from the native library
	 * @return  array of image params, or null if the native library is unavailable
	 */
	public static int[] imageParams(){
		int[] ret=null;		
		synchronized (acquireSane) {
			try{
				ret = getImageParams();
			}catch(UnsatisfiedLinkError e){
				e.printStackTrace();
			};
		}
		return ret;
	}
	/**
	 * @return current LS_XXX status of the SANE library
	 */

	public static int libStatus(){
		// getLibStatus is native and cannot be called before saneInit loads the library, so the
		// flag is checked first.
		int ret=LS_NOT_LOADED;
		if(libInited){
			ret=getLibStatus();
		}
		return ret;
	}
	public static String getLibStatusString(int rc){
		String ts;
		switch(rc){
		case LS_OK :
			ts="LS_OK";
			break;
		case LS_NOT_LOADED :
			ts="LS_NOT_LOADED";
			break;
		case LS_FUNCS_INIT_ERROR :
			ts="LS_FUNCS_INIT_ERROR";
			break;
		case LS_SANE_INIT_ERROR :
			ts="LS_SANE_INIT_ERROR";
			break;
		case LS_NOT_INSTALLED :
			ts="LS_NOT_INSTALLED";
			break;
		default :
			ts="UNKNOWN";
		}
		return ts;
	}
	/**
	 * Call SANE function Sane_wordSize
	 * @return word size, or 11 if the native library is unavailable
	 */
	static int wordSize(){
		// 11 is the same value as SaneStatus.ACCESS_DENIED, so callers cannot tell a missing
		// library from that status by the number alone.
		int ret=11;			
		synchronized (acquireSane) {
			try{
				ret =SaneWordSize();
			}catch(UnsatisfiedLinkError e){			
			};
		return ret;
		}
	}
/**
 * Call SANE control option function
 * @param nDevice device number
 * @param nOption  option number
 * @param action option action
 * @param j_data	byte data to read/write
 * @return
 * 	status code, or 11 if the native library is unavailable
 */	
	static int controlOption(int nDevice, int nOption,int action, byte[] j_data){
		// This uses the same fallback value 11 as wordSize.
		int ret=11;	
		Utils.scanDebugLog("SaneNative","control option begin");
		synchronized (acquireSane) {
			try{
				ret =SaneControlOption(nDevice, nOption,action,j_data );
			}catch(UnsatisfiedLinkError e){			
			};
		};
		Utils.scanDebugLog("SaneNative","control option end");
		return ret;
		}

	public static int optionDescription(int nDevice, int nOption, /*output*/SaneOption jdesc){
		// This uses the same fallback value 11 as wordSize.
		int ret=11;			
		Utils.scanDebugLog("SaneNative","option Description begin");
		synchronized (acquireSane) {
			try{
				ret =getOptionDescription(nDevice,nOption,jdesc);
			}catch(UnsatisfiedLinkError e){			
			};
		}
		Utils.scanDebugLog("SaneNative","optionDescription end");
		return ret;
	}


	public static String[] searchDevices(){
		String[] ret=null;			
		Utils.scanDebugLog("SaneNative","searchDevices begin");
		synchronized (acquireSane) {
			try{
				ret = getDevices();
			}catch(UnsatisfiedLinkError e){
				e.printStackTrace();
			};
		};
		Utils.scanDebugLog("SaneNative","searchDevices end");
		return ret;
	}

	/**
	 * runs the native extended device search
	 * @return final status code, or 11 if the native library is unavailable
	 * */
	private static int extSearchDevices(){
		int ret;			
		Utils.scanDebugLog("SaneNative","extSearchDevices begin ");
		synchronized (acquireSane) {
			try{
				ret = extGetDevices();
			}catch(UnsatisfiedLinkError e){
				ret=11;
				e.printStackTrace();
			};
		} ;
		Utils.scanDebugLog("SaneNative","extSearchDevices end");
		return ret;
	}
	/**
	 * runs one step of the native extended device search
	 * @return status code, or 11 if the native library is unavailable
	 * */
	private static int extSearchDevicesStep(){
		int ret;			
		Utils.scanDebugLog("SaneNative","extSearchDevicesStep begin ");
		synchronized (acquireSane) {
			try{
				ret = extGetDevicesStep();
			}catch(UnsatisfiedLinkError e){
				ret=11;
				e.printStackTrace();
			};
		}
		Utils.scanDebugLog("SaneNative","extSearchDevicesStep end");
		return ret;
	}
	public interface GetDevicesMessage{
		public int message(int type, SANEDevice device);
	}
	static GetDevicesMessage getDevsMsg=null;
	/**
	 * 	one step from extGetDevicesStep
	 * 	@return last status
	 *  or 3 (SaneStatus.DEVICE_BUSY) if scanning is running
	 * */
	public static int getDevicesStep(GetDevicesMessage handler){
		int ret=3;	//DeviceBusy
		if(!scanRunning){
			getDevsMsg=handler;
			ret=extSearchDevicesStep();
		};
		return ret;
	}
	/**
	 * resets the native step-by-step discovery
	 */
	public static void resetDiscoveryStep(){
		Utils.scanDebugLog("SaneNative","resetDiscoveryStep begin ");
		synchronized (acquireSane) {
		try{
			resetDiscovery();
		}catch(UnsatisfiedLinkError e){
			e.printStackTrace();
		};
		}	
		Utils.scanDebugLog("SaneNative","resetDiscoveryStep end");
	}

	
	

	public static void saneInit(String aplPath,Context act_tmp) throws SaneException{
		synchronized (acquireSane) {
			// libStatus reports LS_NOT_LOADED until libInited is set, so once an init succeeds,
			// later calls do nothing.
			if(libStatus()==LS_NOT_LOADED){
				app_context=act_tmp;
				// This must run before saneInitialize, because the native methods only link once
				// the library is loaded. The file is expected at aplPath followed by
				// /lib/libsanejni.so.
				System.load(aplPath+"/"+libJniName);
				if(saneInitialize(aplPath)==0){
				libInited=true;
				SaneNative.setMaxBufferSize(4500000,500000);
				}else{
					Utils.scanDebugLog("SaneNative","error: SANE library not loaded");
					throw new SaneException();
				}
			}
		}
	}
	public static void libCleanup(){
		try{
			saneFinalize();
		}catch(Exception e){
			Log.e("SaneNative","sane cleanup error");
		};
	}
	
	
	static volatile boolean scanRunning = false;
	/**
	 * runs the extended device search, found devices are passed to handler
	 * @return final status code,
	 * or 3 (SaneStatus.DEVICE_BUSY) if scanning is running
	 */
	public static int getDevices(GetDevicesMessage handler){
		int ret=3;	//DeviceBusy
		if(!scanRunning){
			getDevsMsg=handler;
			ret=extSearchDevices();
		};
		return ret;
	}

	
	/**
	 * called from the native library during device search
	 * @param arg1 callback type (DeviceCallbackType)
	 * @param device found device, may be null
	 * @return value returned by the current GetDevicesMessage handler
	 * */
	public static int getDevicesCallback(int arg1, SANEDevice device){
		// The handler in effect is whichever one getDevices or getDevicesStep stored last. arg1 is
		// one of the DeviceCallbackType values.
		return getDevsMsg.message(arg1,device );
	}

	public static void setScanHandle(ScanHandle h) {
		scanHandle = h;
	}

	private static boolean scanMsg(int bytesNeeded, int bytesReceived, int error){
		// With no ScanHandle set, the answer is always true.
		return scanHandle!=null?scanHandle.scanMessage(bytesNeeded,bytesReceived,error):true;
	}

	public static int getScanImageWidth() {
		return scanImageWidth;
	}

	public static int getScanImageHeight() {
		return scanImageHeight;
	}

	/**
	 * This method does not take the acquireSane lock. Instead, scanRunning makes getDevices and
	 * getDevicesStep return 3 (DEVICE_BUSY) until it finishes. With fnames null, the image goes
	 * into an ARGB_8888 bitmap at 4 bytes per pixel, so 2480 x 3508 pixels needs 34,799,360 bytes.
	 * With fnames set, a null bitmap is passed, and null is returned even when reading succeeds.
	 */
	public static Bitmap scan(int nDevice, String[] fnames) {
		Bitmap bmp = null;
		scanRunning = true;
		try{
		int ret;
		Utils.scanDebugLog("SaneNative","scan start");
		ret = Start(nDevice);
		if(ret==0){		
			int[] params = getParams(nDevice);
			// Index 2 is PIXELS_PER_LINE and index 3 is LINES, as in ImageParamIndex. The stored
			// size stays readable through the getters after the scan.
			scanImageWidth = params[2];
			scanImageHeight = params[3];
			Utils.scanDebugLog("SaneNative","IP_FORMAT = "+params[0]);
			Utils.scanDebugLog("SaneNative","IP_BYTES_PER_LINE = "+params[1]);
			Utils.scanDebugLog("SaneNative","IP_PIXELS_PER_LINE = "+params[2]);
			Utils.scanDebugLog("SaneNative","IP_LINES = "+params[3]);
			Utils.scanDebugLog("SaneNative","IP_DEPTH = "+params[4]);
			if(fnames == null){
				Utils.scanDebugLog("SaneNative","fname == null");
				bmp = Bitmap.createBitmap(params[2], params[3], Bitmap.Config.ARGB_8888);
			}else{
				Utils.scanDebugLog("SaneNative","fname != null");
			}
			ret = ScanImage(nDevice, bmp, fnames, params);
			if(ret==0){
				Utils.scanDebugLog("SaneNative","scan reading good");
			}else{
				Utils.scanDebugLog("SaneNative","scan reading bad "+ret);
				bmp = null;
			}
		}
		// This holds Start's code when starting failed, and ScanImage's code otherwise.
		lastSaneError = ret;
		return bmp;
		}finally{
			scanRunning = false;
		}
	}

	private static int lastSaneError=0;
	public static int getSaneError(){
		return lastSaneError;
	}

	public static enum ErrorDetail{
		ERRDETAIL_NO_ERROR,
		ERRDETAIL_SANE_ERROR,
		ERRDETAIL_CANNOT_WRITE,
		ERRDETAIL_NO_HANDLE,	
		ERRDETAIL_BAD_PARAMS,	
		ERRDETAIL_MEMORY_ERROR,
		ERRDETAIL_SANEJNI_ERROR
	}

	/**
	 * If the native library is missing, ERRDETAIL_SANEJNI_ERROR is returned.
	 */
	public static ErrorDetail getJNIErrorDetail(){
		ErrorDetail ret=ErrorDetail.ERRDETAIL_SANEJNI_ERROR;
		try{
			// The native code is used directly as an ordinal, so the ErrorDetail constants must
			// keep their order.
			ret =ErrorDetail.values()[getErrorDetail()];
		}catch(UnsatisfiedLinkError e){
			e.printStackTrace();
		};
		return ret;
	}

	public static String getParam(String param) {
		// This copies at most 255 characters, so a 300-character value keeps its first 255.
		return param.length() > 255? new String(param.substring(0, 255)): new String(param);	//reliable string copy
	}

	public static String getParam(String source, String param, String delim) {
		String ret = null;
		int param_index = 0;
		int param_length = 0;
		if(param != null){
			param_index = source.indexOf(param);
			param_length = param.length();
		}
		if(param_index >= 0){
			int param_end = source.indexOf(delim, param_index);
			if(param_end < 0){
				param_end = source.length();
			}
			ret = source.substring(param_index + param_length, param_end);
		}
		return ret;
	}

	public static Printer printerFromPID(String pid) {
		Utils.scanDebugLog("TAG", "!!! Printer printerFromPID: " + pid);
		Printer p =new Printer(9);
		p.title=getParam(pid, "TITLE:", "|");
		p.model=getParam(pid, "MODEL:", "|");
		String transport=getParam(pid, null, "|");
		p.addSortedTransportType(new TransportTypeSANE(pid, transport));
		p.id.add(pid);
		p.owner=new User();
		p.online=true;
		ScanDriver drv=new ScanDriverSane(getParam(pid, "VENDOR:", "|"), getParam(pid, "MODEL:", "|"));
		TransportSANE t=new TransportSANE(getParam(transport, "sane://", "|"),transport);
		drv.setTransport(t);
		p.setScanner(drv);
	    p.capabilities=new Hashtable<>();
		return p;
	}
	
	public static Printer printerFromDevice(SANEDevice device, Set<String> rq_pid){
		Utils.scanDebugLog("TAG", "!!! printerFromDevice, "+device.name);
	    Printer p =new Printer(9);
	    p.title=new String(device.vendor+":"+device.name);
	    p.model=device.model;
		Utils.scanDebugLog("DiscoverSANE", "founded "+p.title);
	    // printerFromPID parses this layout back, so renaming or reordering fields breaks it.
	    String pid= new String("sane://"+device.name+"|TITLE:"+p.title+"|VENDOR:"+device.vendor+"|MODEL:"+p.model+"|"+".scanner");
	    // A null rq_pid accepts every device. Otherwise, a device whose pid is not in the set
	    // yields null.
	    if(rq_pid!=null && !rq_pid.contains(pid)){
	    	p=null;
	    }else{
		    p.addSortedTransportType(new TransportTypeSANE(pid, "sane://"+device.name));
		    p.id.add(pid);
		    p.owner=new User();
		    p.online=true;
	    
		    ScanDriver drv=new ScanDriverSane(device.vendor, device.model);
			TransportSANE t=new TransportSANE(device.name,"sane://"+device.name);
			drv.setTransport(t);
		    p.setScanner(drv);
		    p.capabilities=new Hashtable<>();
	    }
	    return p;
	}


	private static native void Cancel(int handle);

	private static native int[] getParams(int n); //returns format, bytes_per_line, pixels_per_line, lines, depth

	private static native int Start(int n);

	private static native int ScanImage(int n, Bitmap bmp, String[] fname, int[] params);

	static native int getOptionDescription(int nDevice, int nOption, Object jdesc);
	/**
	* native library stuff
	*/
	static native int[] getImageParams();
	static native int saneInit();

	private static native int saneInitialize(String aplPath);

	static native void saneClose(int n);

	private static native void saneFinalize();
	public static native int tryJPEG(String in_filename);
	
	static native int getLibStatus();
	/**
	 * native library getting error
	 * @return error code
	 * */
	static native int getErrorDetail();
	
	static native int SaneWordSize();
	/**
	* native library set sane timeouts
	* */
	static native int setTimeouts(int send, int recv);

	/**
	* native library set buffer size
	* */
	static native void setMaxBufferSize(int max, int min);
	
	/**
	 * Call SANE control option function
	 * @param nDevice device number
	 * @param Option  option number
	 * @param action option action
	 * @param data	byte data to read/write
	 * @return status code
	 */	
	static native int SaneControlOption(int nDevice, int Option,int action, byte[] data);

	/**
	 * Open a device by name. Returns the device handle, or a negative value if an error occurred.
	 * */
	static native int saneOpen(String deviceName);
	
	/**
	 * perform raw scan already being set in jni library earlier
	 * @param imageOpts image options
	 * @return 	byte[] with image data
	 * */


	static native byte[] saneScan(int nDevice, int[] imageOpts);

	/**
	 * native library searcher function
	 * */
		static native String[] getDevices();


	/**
	 * native library extended searcher  function
	 * @return scan status
	 * */
	static native int extGetDevices();
	/**
	 * native library extended searcher step function
	 * @return status of one enumerator step
	 * */
	static native int extGetDevicesStep();
	/**
	 * resets the native step-by-step discovery
	 */
	static native void resetDiscovery();
	
}
