/*
 * Shows a themed dialog whose list animates in when it is created and animates out before the
 * dialog is dismissed. A tap on the root view, the back key and a picked list row all go through
 * hide(), which plays the exit animation and dismisses the dialog only when that animation ends. A
 * picked row first reports its position to an optional listener.
 */
package com.torrofen.printhand.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torrofen.printhand.R;

public class ActionBarDialog extends Dialog {

	/**
	 * Both views are set in init(), so they stay null until onCreate has run.
	 */
	public View root;

	public ListView listView;
	
	private OnFinishListener onFinishListener;
	
    public ActionBarDialog(Context context) {
        super(context, R.style.Theme_SemiDialog);
        
        
    }
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actionbar_dialog);

        init();
        
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
    	this.onFinishListener = onFinishListener;
    }
    
    public void init() {
    	
    	root = findViewById(R.id.root);
    	root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the root view closes the dialog without calling the listener.
				hide();
			}
		});
    	
    	listView = (ListView) findViewById(android.R.id.list);
    	listView.startAnimation(getAnimationEnter());
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener is optional; with none set, a pick still closes the dialog.
				if (onFinishListener != null) {
					onFinishListener.onFinish(position);
				}
				hide();
			}
		});
	        
    }

    @Override
    public void hide() {
        // A fresh animation is loaded on each call, so the listener attached here belongs only to
        // this hide.
        Animation animation = getAnimationExit();

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The dismiss waits for the exit animation, so the list stays visible until the
                // animation finishes.
                dismiss();
            }

        });

        listView.startAnimation(animation);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// Returning true here stops the default back handling from dismissing the dialog at
        	// once, so the animated hide runs instead.
        	hide();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }
    
    protected Animation getAnimationEnter() {
    	return AnimationUtils.loadAnimation(getContext(), R.anim.actionbar_dialog_enter);
    }

    protected Animation getAnimationExit() {
    	return AnimationUtils.loadAnimation(getContext(), R.anim.actionbar_dialog_exit);
    }
    

    public interface OnFinishListener {
        public void onFinish(int position);
    }
    
}
