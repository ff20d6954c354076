/*
 * Shows one page of a print job full screen. The PrintJobController arrives in the intent, gets
 * this activity and a PreviewHandler, and is loaded. The page picked by "page_num" is then
 * rendered through AppManager, and the callback builds a zoomable view on the UI thread.
 * Controller status messages reach PreviewHandler, which mostly logs them and drives the progress
 * indicator.
 */
package com.torrofen.printhand.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torrofen.ErrorReporter;
import com.torrofen.printhand.AppManager;
import com.torrofen.printhand.R;
import com.torrofen.printhand.printing.controller.PrintJobController;
import com.torrofen.printhand.services.render.RenderCallback;
import com.torrofen.printhand.services.render.RenderResult;
import com.torrofen.printhand.ui.widget.ZoomablePictureView;

import java.lang.ref.WeakReference;

public class ActivityPagePreviewV2 extends BaseActivity {

	private PrintJobController controller;
	private Handler handler;
	private ZoomablePictureView pictureView;
	/**
	 * Index of the previewed page, taken from the "page_num" extra and 0 when the extra is absent.
	 */
	private int pageNum;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(pictureView!=null && pictureView.pictureSource!=null){
			pictureView.setPicture(pictureView.pictureSource.getPicture());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customLayout = true;
		// requestWindowFeature has to run before setContentView, because Android rejects window
		// features once content has been added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_page_preview);

		handler = new PreviewHandler(this);
		controller = getIntent().getParcelableExtra("controller");
		// The controller needs the activity and the handler set before load, because load may
		// already report status through the handler.
		controller.setActivity(this);
		controller.setHandler(handler);
		controller.load(true);
		pageNum=getIntent().getIntExtra("page_num", 0);
		// Progress stays visible until the render callback hides it.
		showProgress();
		AppManager.getInstance().renderPage(false,this, controller.getPage(pageNum,true), new RenderCallback() {

			@Override
			public void onRendered(RenderResult result) {
				try {
					// runOnUiThread runs the block at once when already on the UI thread and posts
					// it otherwise, so views are only touched from the UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							final FrameLayout holder = (FrameLayout) findViewById(R.id.image_holder);

							pictureView = new ZoomablePictureView(ActivityPagePreviewV2.this);
							pictureView.setPicture(result.picture);
							pictureView.setMaxZoom(4f);
							pictureView.setupZoomPanel(holder.findViewById(R.id.zoom_panel));
							// Index 0 places the picture beneath the zoom panel and the other
							// children already in the holder, so they draw on top of it.
							holder.addView(pictureView,0);
							hideProgress();
						}
					});
				}
				catch (Exception e) {
					ErrorReporter.report(e);
					e.printStackTrace();
				}
			}
		}, pageNum);

		getHeader().setTitle(getResources().getString(R.string.label_preview));
	}
	
	@Override
	protected void onDestroy() {
		if (pictureView != null) {
			// Clearing the picture lets the view drop its reference before the activity is
			// destroyed.
			pictureView.setPicture(null);
		}
		super.onDestroy();
	}

	private static class PreviewHandler extends Handler {

		/**
		 * A weak reference keeps queued messages from holding a finished activity; once the
		 * activity has been collected, messages are dropped.
		 */
		private WeakReference<ActivityPagePreviewV2> activityRef;

		public PreviewHandler(ActivityPagePreviewV2 activity) {
			activityRef = new WeakReference<ActivityPagePreviewV2>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivityPagePreviewV2 activity = activityRef.get();

			if (activity == null) {
				return;
			}

			// Codes 11 to 13 show, update (from arg1) or hide progress, and code 14 reloads the
			// controller after a library install. All other codes are only logged.
			switch(msg.what) {
			case 1:
				System.out.println("!! MESSAGE_IMAGE_UPDATED");
				break;
			case 2:
				System.out.println("!! MESSAGE_OPTIONS_UPDATED");
				break;
			case 3:
				System.out.println("!! MESSAGE_READY");
				break;
			case 4:
				System.out.println("!! MESSAGE_ERROR");
				break;
			case 5:
				System.out.println("!! MESSAGE_PERMISSION_REQUIRED");
				break;
			case 6:
				System.out.println("!! MESSAGE_LIBRARY_REQUIRED");
				break;
			case 7:
				System.out.println("!! MESSAGE_LIBRARY_REQUIRED_REINSTALL");
				break;
			case 8:
				System.out.println("!! MESSAGE_LIBRARY_REQUIRED_ALTERNATIVE");
				break;
			case 9:
				System.out.println("!! MESSAGE_LIBRARY_REQUIRED_ALTERNATIVE_REINSTALL");
				break;
			case 10:
				System.out.println("!! MESSAGE_PASSWORD_REQUIRED");
				break;
			case 11:
				System.out.println("!! MESSAGE_SHOW_PROGRESS");
				activity.showProgress();
				break;
			case 12:
				System.out.println("!! MESSAGE_UPDATE_PROGRESS");
				activity.setProgressValue(msg.arg1);
				break;
			case 13:
				System.out.println("!! MESSAGE_HIDE_PROGRESS");
				activity.hideProgress();
				break;
			case 14:
				System.out.println("!! MESSAGE_LIBRARY_INSTALLED");
				activity.controller.load(true);
				break;
			case 15:
				System.out.println("!! MESSAGE_ERROR_LIBRARY_INSTALL");
				break;
			default:
				System.out.println("!! unknown message");
			}
		}
	}
}
