/*
 * Shows and removes a full-screen translucent system-overlay view, inflated from the
 * initialize_dialog layout, for a running Service. The constructor builds the view and the window
 * parameters once. showDialog adds that same view to the window manager and hideDialog removes it,
 * so calls should alternate, starting with show.
 */
package jp.co.velralio.initilize;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class InitializeDialog {
	private static final String TAG = "InitServ:InitDialog";
    private Service mService;
    private WindowManager mWindowManager;
    private View mView;
    private LayoutParams mLayoutParams;

    public InitializeDialog(Service service) {
    	mService = service;
        init();
    }

    private void init() {
        // A null service fails at construction with AssertionError, before any window or layout
        // work.
        if(mService == null) {
            throw new AssertionError("Illegal Params:mService is null");
        }
        LayoutInflater inflater = LayoutInflater.from(mService);
        mLayoutParams = new LayoutParams(
        		LayoutParams.MATCH_PARENT, 
       			LayoutParams.MATCH_PARENT, 
       			LayoutParams.TYPE_SYSTEM_OVERLAY,
                LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
                PixelFormat.TRANSLUCENT);
        // Assigning flags replaces the flags given to the constructor, leaving
        // FLAG_LAYOUT_IN_SCREEN as the only one set.
        mLayoutParams.flags = LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        mWindowManager = (WindowManager)mService.getSystemService(Context.WINDOW_SERVICE);
        mView = inflater.inflate(R.layout.initialize_dialog, null);
    }

    public void showDialog() {
    	Log.i(TAG, "showDialog");
        mWindowManager.addView(mView, mLayoutParams);
    }
    
    public void hideDialog() {
    	Log.i(TAG, "hideDialog");
    	mWindowManager.removeView(mView);
    }
}
