/*
 * Drives a scanner through the SaneNative layer. readOptions opens the device, either on a
 * background thread or synchronously, and walks its option list. It keeps only eight recognised
 * options, records where each sits in the options list, and closes the device again. scan and
 * scanPreview start a ScanThread that reopens the device, commits the kept options and runs the
 * native scan. The thread posts progress, an optional bitmap and a finish message to mHandler,
 * which forwards them to the IScanCallback on the main looper. Options should be read before a
 * scan, since the thread only commits what the options list holds.
 */
package com.torrofen.printservice.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrofen.printservice.core.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScanDriverSane extends ScanDriver {	
	/**
	 * Static, so it is shared by every driver instance; while it is true, scan and scanPreview
	 * refuse to start. It is cleared by the thread's finally block and by the MSG_BITMAP and
	 * MSG_FINISH handling.
	 */
	private static volatile boolean scanRunning = false;

	/**
	 * Null until readOptionsFunc completes, then replaced by a freshly built list; volatile so the
	 * scan thread and the main thread see the list once it is published.
	 */
	volatile List<ScannerOption> options;
	Handler mOptionsHandler;

	private IScanCallback scanHandle = null;

	public class ScanDriverErrorException extends Exception {
		private static final long serialVersionUID = 1L;	
	}
	
	private ScanThread scanThread = null;

	//simple configs
	int dpi;
	/**
	 * These index fields, like dpi, hold the position within options of the matching option, or -1
	 * when the device did not report it; setDefaultOptions reads them.
	 */
	int isPreviewMode;
	int topLeftX;
	int topLeftY;
	int bottomRightX;
	int bottomRightY;
	int mode;
	int depth;
	/**
	 * Smallest resolution as text, filled by getMinDPI while reading options; it stays null when
	 * the resolution constraint type is neither 1 nor 2.
	 */
	String minDpi;

	volatile ReadOptionsCallback readOptionsCallback;

	String vendor;
	String model;
	/**
	 * For constraint type 1 this returns the id of constraint index 1 as it stands. For type 2 it
	 * scans every constraint, parsing ints when the option type is 1 and floats otherwise; ids
	 * 300, 75, 150 give "75", or "75.0" on the float path. Any other type gives null, and a
	 * non-numeric id throws NumberFormatException, which readOptionsFunc catches.
	 */
	private static String getMinDPI (ScannerOption opt) {
		String mindp = null;
		switch (opt.getConstraint_type()) {
		case 1 : {
			mindp = opt.getConstraint(1).getId();
			break;
		}
		case 2 : {
			if (opt.getType() == 1) {
				int minInt = Integer.parseInt(opt.getConstraint(0).getId());
				int tempInt;
				for (int i = 1; i < opt.getConstraintCount(); i++) {
					tempInt = Integer.parseInt(opt.getConstraint(i).getId());
					if (minInt > tempInt) minInt = tempInt;
				}
				mindp = String.valueOf(minInt);
			} else {
				float minFloat = Float.parseFloat(opt.getConstraint(0).getId());
				float tempFloat;
				for (int i = 1; i < opt.getConstraintCount(); i++) {
					tempFloat = Float.parseFloat(opt.getConstraint(i).getId());
					if (minFloat > tempFloat) minFloat = tempFloat;
				}
				mindp = String.valueOf(minFloat);
			}
			break;
		}
		}
		return mindp;
	}
	/**
	 * Called before each re-read, so indexes from an earlier option list cannot point into the new
	 * one.
	 */
	private void resetOptionsIndexes() {
		dpi = -1;
		isPreviewMode = -1;
		topLeftX = -1;
		topLeftY = -1;
		bottomRightX = -1;
		bottomRightY = -1;
		mode = -1;
		depth = -1;
	}
	private void setInitParams() {
		options = null;
		resetOptionsIndexes();
	}
	
	private ScanDriverSane() {setInitParams(); };
	public ScanDriverSane(String vendor, String model) {
		setInitParams();
		this.vendor = vendor;
		this.model = model;
	}

	/**
	 * options is cleared at once, so getOptions returns null until the thread finishes. The
	 * callback receives 0 on success or 1 on failure on the main thread. mOptionsHandler is
	 * assigned before start(), which guarantees the thread sees it.
	 */
	public void readOptions(ReadOptionsCallback callback) {
		options = null;
		readOptionsCallback = callback;

		Thread getOptionsThread = new Thread(){
			@Override
			public void run()  {
				Message msg = new Message();
				msg.what = readOptionsFunc();
				mOptionsHandler.sendMessage(msg);
			};
		};

		mOptionsHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg){
				Utils.scanDebugLog("TAG", " ReadOptionsCallback handle message");
				readOptionsCallback.message(msg.what);
			};
		};

		getOptionsThread.start();
	}

	/**
	 * Blocking variant: the caller waits through the whole open, read and close sequence.
	 */
	public boolean readOptions() {
		return (readOptionsFunc() == 0);
	}
	/**
	 * Opens the device named by the connection string minus its first seven characters. The value
	 * of option 0 gives the option count, and options 1 to count-2 are visited. Any exception is
	 * logged and leaves the result at 1 and options untouched.
	 */
	private int readOptionsFunc() {
		int sid = -1;
		int ret = 1;
		try {
			String connString = this.getTransport().getConnectionString().substring(7);
			Utils.scanDebugLog("TAG", "!!!" + " getOptionsThread open device, connString=" + connString + ", transport=" + getTransport().getId()
					+ ", connectionString=" + getTransport().getConnectionString());
			sid = SaneNative.open(connString);
			Utils.scanDebugLog("TAG", " getOptionsThread post open device");
			
			if (sid < 0) { 
				Utils.scanDebugLog("TAG", " open error " + sid);
				return ret;
			}

			Utils.scanDebugLog("TAG", " read options " + sid);
			ScannerOption
			firstOpt = new ScannerOption();
			ScannerOption.initOption(sid, 0, firstOpt);
			if(firstOpt != null){
				firstOpt.readValue(sid);
				String val = firstOpt.getValue().getId();
				// For example a value of "10" visits indexes 1 to 8, because the loop stops before
				// count-1.
				int optsCount = Integer.parseInt(val);
				ArrayList<ScannerOption> opts = new ArrayList<ScannerOption>(optsCount-1);

				ScannerOption newopt;

				resetOptionsIndexes();

				for(int i=1; i < optsCount-1; i++){
					newopt = new ScannerOption();
					ScannerOption.initOption(sid, i, newopt);
					boolean addopt = true;

					if (newopt.getId().equals("resolution")) {
						// Each index is taken as opts.size() before the add below, so it is the
						// slot the option gets once its value reads successfully.
						dpi = opts.size();
						minDpi = getMinDPI(newopt);

					} else
						if (newopt.getId().equals("preview")) {
							isPreviewMode = opts.size();
						} else 
							if (newopt.getId().equals("tl-x")) {
								topLeftX = opts.size();
							} else
								if (newopt.getId().equals("tl-y")) {
									topLeftY = opts.size();
								} else
									if (newopt.getId().equals("br-x")) {
										bottomRightX = opts.size();
									} else
										if (newopt.getId().equals("br-y")) {
											bottomRightY = opts.size();
										} else
											if (newopt.getId().equals("mode")) {
												mode = opts.size();
											} else
												if (newopt.getId().equals("depth")) {
													depth = opts.size();
												} else
													addopt = false;
					if (addopt) {
						if(newopt.readValue(sid) == 0){
							// For a pixma backend, the walk runs from the last resolution
							// constraint backwards, dropping values of 1200 or more until the
							// first smaller one. For example 75, 150, 300, 600, 1200, 2400 loses
							// 2400 and 1200 and stops at 600.
							if(getBackend().contains("pixma") && newopt.getId().equals("resolution"))
								if(newopt.getConstraint_type() == 2 || 
								newopt.getConstraint_type() == 3){
									for(int m=newopt.getConstraintCount()-1; m>=0; m--){
										if(Integer.valueOf(newopt.getConstraint(m).getId()) >= 1200)
											newopt.addConstraintException(newopt.getConstraint(m).getId());
										else{
											break;
										}
									}
								}
								else{
									Utils.scanDebugLog("TAG", "!!! resolution option constrants is not list");
								}
							opts.add(newopt);
						}
					}
				}

				// Published only after the whole list is built, so readers never see a partial
				// list.
				this.options = opts;
				Utils.scanDebugLog("TAG", " get options ok " + sid);
				ret = 0;
			}

		} catch (Exception e) {
			Utils.scanDebugLog("TAG", " get options error " + sid);
			e.printStackTrace();
		} finally {

			// Runs on every path, including the early return after a failed open, and passes sid
			// as it stands.
			SaneNative.close(sid);
		}
		return ret;
	}

	public String getId() {
		return this.getTransport().getConnectionString();
	}

	public String getName() {
		return this.getTransport().getId();
	}

	/**
	 * Returns a new list holding the same option objects, or null while options have not been
	 * read.
	 */
	public List<IScannerOption> getOptions() {
		ArrayList<IScannerOption> opts = new ArrayList<IScannerOption>();
		if (this.options == null) return null; 
		else {
			for(ScannerOption op : this.options) {
				opts.add(op);
			}
		}
		return opts;
	}
	/**
	 * Sets values in memory only; they reach the device when ScanThread commits every option
	 * before scanning. Options the device did not report are skipped.
	 */
	public void setDefaultOptions() {
		try {
			if (this.mode != -1) options.get(this.mode).SetValue("Color");
			if (dpi != -1) options.get(this.dpi).SetValue("75");
			if (depth != -1) {
				Utils.scanDebugLog("TAG", "setting depth");
				options.get(this.depth).SetValue("8");
			}
			else Utils.scanDebugLog("TAG", "depth == -1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (SaneNative.SaneException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works on a session the caller already opened. It uses fixed option positions rather than the
	 * indexes found by readOptionsFunc, and commits each value at once, logging the commit result.
	 * It returns true only when all four steps ran without an exception, and false for a negative
	 * sid.
	 */
	public static boolean setDefaultOptionsNative(int sid) {
		boolean res = false;
		try {
			if (sid >= 0) {
				Utils.scanDebugLog("TAG", " setting values");
				SaneOption opt = new SaneOption();
				SaneOption.initOption(sid, 2, opt);
				opt.readValue(sid);
				opt.SetValue("Color");
				Utils.scanDebugLog("TAG", " " + opt.commitValue(sid));

				SaneOption opt1 = new SaneOption();
				SaneOption.initOption(sid, 5, opt1);
				opt1.readValue(sid);
				opt1.SetValue("None");
				Utils.scanDebugLog("TAG", " " + opt1.commitValue(sid));

				SaneOption opt2 = new SaneOption();
				SaneOption.initOption(sid, 8, opt2); //set to gamma
				opt2.readValue(sid);
				opt2.SetValue("User defined (Gamma=1.0)");
				Utils.scanDebugLog("TAG", " " + opt2.commitValue(sid));

				SaneOption opt3 = new SaneOption();
				SaneOption.initOption(sid, 10, opt3); //set to resolution
				opt3.readValue(sid);
				opt3.SetValue("75");
				Utils.scanDebugLog("TAG", " " + opt3.commitValue(sid));
				res = true;

			}
			else Utils.scanDebugLog("TAG", " setopt error");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (SaneNative.SaneException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Changes the in-memory value of the first option whose id matches and returns true; it
	 * returns false when no id matches.
	 */
	public boolean setOption(String optionID, IScannerOptionValue value) throws Exception {
		boolean ret = false;
		Iterator<ScannerOption> iter = this.options.iterator();
		while(iter.hasNext()) {
			ScannerOption so = iter.next();
			if (so.getID().equals(optionID)) {
				so.SetValue(value.getId());
				ret = true;
				break;
			}
		}
		return ret;
	}
	public String getDeviceId() {
		return this.getTransport().getConnectionString();
	}

	/**
	 * Returns false when handle is null or a scan is already running; otherwise it replaces the
	 * stored callback. The preview size limits are used only when returnBitmap asks for a
	 * downsampled bitmap.
	 */
	public boolean scan(IScanCallback handle, String[] fileNames, int previewMaxWidth, int previewMaxHeight, boolean returnBitmap) {
		boolean ret = false;
		if ((handle != null) && (!scanRunning)) {
			scanHandle = handle;
			this.scanThread = new ScanThread(mHandler, fileNames, false, previewMaxWidth, previewMaxHeight, returnBitmap);
			this.scanThread.start();
			ret = true;
			scanRunning = true;
		}
		return ret;
	}
	/**
	 * Same as scan, but the thread drops resolution to its minimum and sets the preview option to
	 * true.
	 */
	public boolean scanPreview(IScanCallback handle, String[] fnames, int maxWidth, int maxHeight, boolean returnBitmap) {
		boolean ret = false;
		if ((handle != null) && (!scanRunning)) {
			scanHandle = handle;
			this.scanThread = new ScanThread(mHandler,fnames, true, maxWidth, maxHeight, returnBitmap);
			this.scanThread.start();
			ret = true;
			scanRunning = true;
		}
		return ret;
	}
	public IScannerOptionValue getOptionValue(String optionID) {
		for(ScannerOption op : options) {
			if (op.getId().equals(optionID)) return op.getScannerOptionValue();
		}
		// Null also covers an id that no kept option has.
		return null; //if option not found
	}
	public IScannerOption getOption(String optionID) {
		if(options != null){
			for(ScannerOption op : options) {
				if (op.getId().equals(optionID)) return op;
			}
		}
		return null;
	}
	/**
	 * Runs on the main looper. Progress is turned into a percentage: 250000 of 1000000 bytes gives
	 * 25. With zero bytes needed, the float division gives NaN (0) or Infinity (Integer.MAX_VALUE)
	 * after the cast. For a bitmap scan the callback gets finishPreview before finishScan.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ScanThread.MSG_BITMAP : 
				Utils.scanDebugLog("TAG", " MSG_BITMAP");
				scanHandle.finishPreview((Bitmap)msg.obj);
				scanRunning = false;
				break;
			case ScanThread.MSG_PROGRESS :
				Bundle b = msg.getData();
				int bytes_needed = b.getInt("needed");
				int bytes_received = b.getInt("recvd");
				int error = b.getInt("error");
				if (error == 0) {
					int progress = (int)((float)bytes_received/(float)bytes_needed*100.0);
					scanHandle.scanProgress(progress);
				}
				else {
					Utils.scanDebugLog("TAG", " Driver handler error " + error);
				}
				break;
			case ScanThread.MSG_FINISH :
				b = msg.getData();
				scanRunning = false;
				scanHandle.finishScan(b.getString("fname"), b.getInt("error"));
				break;
			}
			super.handleMessage(msg);
		}
	};


	private class ScanThread extends Thread {
		public static final int MSG_BITMAP = 1;
		public static final int MSG_PROGRESS = 2;
		public static final int MSG_FINISH = 3;

		private volatile Handler h;
		private String[] fileNames;
		private String[] previewFileName;
		boolean isPreview;
		int previewMaxWidth;
		int previewMaxHeight;
		boolean returnBitmap;
		public volatile boolean continueScan = true;

		public ScanThread(Handler msgHandler, String[] scanFileNames, boolean isPreviewSettings, int previewMaxWidth, int previewMaxHeight, boolean returnBitmap) {
			h = msgHandler;
			this.fileNames = scanFileNames;
			this.isPreview = isPreviewSettings;
			this.previewMaxWidth = previewMaxWidth;
			this.previewMaxHeight = previewMaxHeight;
			this.returnBitmap = returnBitmap;
		}
		/**
		 * Looper.prepare gives this thread a looper. SaneHandle is registered as the progress
		 * callback before the device is opened.
		 */
		public void run() {
			Looper.prepare();
			boolean scanDone = false;
			Utils.scanDebugLog("TAG", "  THREAD SCAN RUN");
			SaneNative.setScanHandle(new SaneHandle());
			String devName = ScanDriverSane.this.getTransport().getConnectionString().substring(7);
			Utils.scanDebugLog("TAG", "try open deviceID " + devName);
			int sid = SaneNative.open(devName);
			String fileName = null;
			try {

				if (sid >= 0) {
					Utils.scanDebugLog("TAG", "try starts");
					// The current resolution text is saved first, so it can be put back in memory
					// after the preview minimum has been committed.
					ScannerOption resolution = (ScannerOption) getOption("resolution");
					ScannerOption preview = (ScannerOption) getOption("preview");
					String tmpDpi = null;
					if (resolution != null) tmpDpi = new String(resolution.getScannerOptionValue().getId());
					Bitmap b = null;
					if (this.isPreview) {
						if (resolution != null) {
							resolution.SetValue(resolution.getMinConstraintValue().getId());
							resolution.SetValue(resolution.getValue().getId());
							setOption(resolution.getId(), resolution.getScannerOptionValue());
						}
						if (preview != null) {
							preview.SetValue("true");
							setOption(preview.getId(), preview.getScannerOptionValue());
						}
					}
					else {
						if (preview != null) {
							preview.SetValue("false");
							setOption(preview.getId(), preview.getScannerOptionValue());
						}
					}
					// Every kept option is committed in list order. Resolution is restored
					// afterwards, so the device scans at the preview minimum, but later scans
					// start from the saved value.
					if (options != null) {
						for(ScannerOption op : options){
							Utils.scanDebugLog("TAG", " commit value = " + op.getValue(0));
							op.commitValue(sid);
						}
						if (resolution != null) {
							resolution.SetValue(tmpDpi);
							setOption(resolution.getId(), resolution.getScannerOptionValue());
						}

						SaneNative.scan(sid, this.fileNames);
						// fileName becomes the first listed path that exists after the scan, or
						// stays null when none does.
						for(String fname: this.fileNames) {
							File f = new File(fname);
							if (f.exists()) {
								fileName = fname;
								break;
							}
						}
						Utils.scanDebugLog("TAG", " continueScan = " + continueScan);
						// A cancel during the native scan leaves scanDone false, so no bitmap
						// message is sent.
						if ((SaneNative.getSaneError() == 0) && (continueScan)) {
							scanDone = true;
							if (this.returnBitmap) {
	
								// inSampleSize grows in powers of two until it reaches the larger
								// size ratio. For example 2480x3508 against 600x800 gives ratios 4
								// and 4, so the sample size is 4; a ratio of 5 gives 8. A zero
								// maximum throws ArithmeticException, which is caught below.
								int div1 =SaneNative.getScanImageWidth()/this.previewMaxWidth; 
								int div2 =SaneNative.getScanImageHeight()/this.previewMaxHeight;
								int sizeDiv = div1 > div2 ? div1 : div2;
								BitmapFactory.Options opts = new BitmapFactory.Options();
								opts.inSampleSize = 1;
	
								while (opts.inSampleSize < sizeDiv)
								{	
									opts.inSampleSize *= 2;
								}
								boolean image_not_ready = true;
								int ntryes = 5;
								// Up to five decode attempts, where only a thrown exception
								// triggers a retry. In preview mode the file is deleted once
								// decoded.
								while (image_not_ready && (ntryes-- > 0)) {
									try{
									b = BitmapFactory.decodeFile(fileName, opts);
									image_not_ready = false;
									if (this.isPreview)
										new File(fileName).delete();
									}
									catch(Exception ex) {};
								}
								Message msg = h.obtainMessage();
								msg.what = MSG_BITMAP;
								msg.obj = b;
								Utils.scanDebugLog("TAG", " send preview message");
								h.sendMessage(msg);
							}
						}
					}
				}
			} catch (SaneNative.SaneException e) {
				Utils.scanDebugLog("TAG", " SaneException");
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				Utils.scanDebugLog("TAG", " UnsupportedEncodingException");
				e.printStackTrace();
			} catch (Exception e) {
				Utils.scanDebugLog("TAG", " Exception");
				e.printStackTrace();
			} finally {
				// Always closes the session, stops progress continuation and clears scanRunning.
				// It then sends MSG_FINISH with error 9 when open failed, otherwise the native
				// error, plus fileName, which may be null.
				Utils.scanDebugLog("TAG", " thread scan run finally");
				SaneNative.close(sid);
				this.continueScan = false;
				scanRunning = false;
				if (scanDone && fileNames != null) {
				}
				Message msg = h.obtainMessage();
				msg.what = MSG_FINISH;
				Bundle bundle = new Bundle(2);
				int error = 9;
				if (sid < 0) {
					error = 9;
				}
				else {
					error = SaneNative.getSaneError();
				}
				bundle.putInt("error", error);
				bundle.putString("fname", fileName);
				msg.setData(bundle);
				h.sendMessage(msg);
			}
		}
		/**
		 * Progress callback used during SaneNative.scan; an error of -1 suppresses the message.
		 * Returning continueScan reports a cancelScan call on the next callback.
		 */
		private class SaneHandle implements SaneNative.ScanHandle {

			public boolean scanMessage(int bytes_needed, int bytes_received,
					int error) {
				if (error != -1) {
					Message msg = h.obtainMessage();
					msg.what = MSG_PROGRESS;
					Utils.scanDebugLog("TAG", " ScanDriverSane.SaneHandle.scanMessage, needed=" + bytes_needed + " , received=" + bytes_received + " , error=" + error
							+ ", continueScan=" + continueScan);
					Bundle b = new Bundle(3);
					b.putInt("needed", bytes_needed);
					b.putInt("recvd", bytes_received);
					b.putInt("error", error);
					msg.setData(b);
					h.sendMessage(msg);
				}
				return continueScan;
			}
		}
	}
	/**
	 * Only clears the flag on the current thread's ScanThread; the thread still runs through its
	 * finally block and sends MSG_FINISH.
	 */
	public void cancelScan() {
		this.scanThread.continueScan = false;
		Utils.scanDebugLog("TAG", "set continuescan = false");
	}
	/**
	 * Returns copies of the stored strings.
	 */
	public String getVendor() {
		return new String(this.vendor);
	}
	public String getModel() {
		return new String(this.model);
	}
	/**
	 * Returns a copy of the full connection string; readOptionsFunc searches it for the backend
	 * name.
	 */
	public String getBackend() {
		return new String(this.getTransport().getConnectionString());
	}
}
