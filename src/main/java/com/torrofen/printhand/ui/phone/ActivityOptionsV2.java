/*
 * Hosts an options screen for a print controller that arrives in the launching intent, and hands
 * that controller back to the caller when the screen closes. onCreate takes the controller,
 * attaches this activity as its listener and messageHandler as its handler, activates it, then
 * places an OptionsFragment in the options holder. MessageHandler turns the controller's messages
 * into the image and options flags and into progress display calls. finish returns the controller
 * and both flags as the result, and the flags survive recreation through onSaveInstanceState.
 */
package com.torrofen.printhand.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.R;
import com.torrofen.printhand.core.controller.PrintController;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.OptionsFragment;

import java.lang.ref.WeakReference;

public class ActivityOptionsV2 extends BaseActivity {

	private Handler messageHandler;
	private PrintController controller;
	
	private boolean imageUpdated;
	private boolean optionsUpdated;
	
	private OptionsFragment optionsFragment;
	
	@Override
	public void finish() {
		// The result code is RESULT_OK on every exit, so the two flags, not the code, carry
		// whether the image or options changed.
		Intent intent = new Intent();
		intent.putExtra("controller", controller);
		intent.putExtra("image_updated", imageUpdated);
		intent.putExtra("options_updated", optionsUpdated);
		setResult(RESULT_OK, intent);
		super.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("!! options onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		screenName = "options";
		translucent = false;
		
		messageHandler = new MessageHandler(this);
		
		// The launching intent must carry a parcelable "controller" extra, because the calls below
		// use it directly.
		controller = getIntent().getParcelableExtra("controller");
		controller.setListener(this);
		controller.setHandler(messageHandler);
		controller.setActive(true);
		
		optionsFragment = OptionsFragment.newInstance();
		// On a fresh launch both flags start false. After recreation they are restored, so a
		// change reported before a configuration change still reaches the result in finish.
		if (savedInstanceState == null) {
			imageUpdated = false;
			optionsUpdated = false;
		} else {
			imageUpdated = savedInstanceState.getBoolean("imageUpdated");
			optionsUpdated = savedInstanceState.getBoolean("optionsUpdated");
		}
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace rather than add, so after recreation the fragment in options_holder is swapped
		// for the new instance instead of a second one being stacked.
		fragmentTransaction.replace(R.id.options_holder, optionsFragment);
		fragmentTransaction.commit();
		
		getSupportActionBar().setTitle(getResources().getString(R.string.label_print_options));
		
	}
	
	@Override
	public void onPause() {
		System.out.println("!! options onPause");
		super.onPause();
	}
	
	@Override
	public void onResume() {
		System.out.println("!! options onResume");
		// Runs every time the activity returns to the foreground, before super.onResume.
		controller.refresh();
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("imageUpdated", imageUpdated);
		outState.putBoolean("optionsUpdated", optionsUpdated);
	}
	
	// Receives state and progress messages posted by the controller
	private static class MessageHandler extends Handler {
		
		
		/**
		 * The weak reference keeps a queued message from holding on to a destroyed activity.
		 * Messages that arrive after the activity is collected are dropped by the null check.
		 */
		private WeakReference<ActivityOptionsV2> activityRef;
	
		private MessageHandler(ActivityOptionsV2 activity) {
		    this.activityRef = new WeakReference<ActivityOptionsV2>(activity);
		}
	
		@Override
		public void handleMessage(Message message) {
			ActivityOptionsV2 activity = activityRef.get();
		    if (activity != null) {
		        // Only codes 1, 2 and 11 to 14 change state: the two flags, the progress display
		        // with its value in arg1, and reactivating the controller. The other codes are
		        // only logged.
		        switch (message.what) {
					case 1:
						System.out.println("!! MESSAGE_IMAGE_UPDATED");
						activity.imageUpdated = true;
						break;
					case 2:
						System.out.println("!! MESSAGE_OPTIONS_UPDATED");
						activity.optionsUpdated = true;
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
						System.out.println("!! MESSAGE_LIBRARY_REQUIRED_INSTALL");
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
						activity.updateProgress(message.arg1);
						break;
					case 13:
						System.out.println("!! MESSAGE_HIDE_PROGRESS");
						activity.hideProgress();
						break;
					case 14:
						System.out.println("!! MESSAGE_LIBRARY_INSTALLED");
						activity.controller.setActive(true);
						break;
					case 15:
						System.out.println("!! MESSAGE_ERROR_LIBRARY_INSTALL");
						break;
					default:
						System.out.println("!! unknown message");
						break;
		        }
		        
		    }
		}
	}
	
	/**
	 * Refreshes the controller first, then applies the fragment's values only when the fragment
	 * reports isReady. Otherwise nothing is applied.
	 */
	public void applyOptions() {
		controller.refresh();
		if (optionsFragment.isReady()) {
			optionsFragment.apply();
		}
	}

	public PrintController getController() {
		return controller;
	}

}
