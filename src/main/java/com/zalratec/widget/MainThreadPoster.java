/*
 * Runs Runnables later through one static Handler: post wraps each one in a message tagged 1000
 * and sends it with a 16 ms delay, and PosterHandler runs it when it arrives.
 */
package com.zalratec.widget;

import android.os.Handler;
import android.os.Message;

public class MainThreadPoster {
	
	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that first loads
	 * this class.
	 */
	private static final Handler handler = new PosterHandler();
	
	public static void post(Runnable r) {
		Message msg = new Message();
		msg.what = 1000;
		msg.obj = r;
		handler.sendMessageDelayed(msg, 16);
	}
	
	private static class PosterHandler extends Handler {
		
	    @Override
	    public void handleMessage(Message msg) {
	    	switch(msg.what) {
	    	case 1000:
	    		if (msg.obj != null) {
	    			Runnable r = (Runnable) msg.obj;
	    			r.run();
	    		}
	    		break;
	    	}
	    }
	}
}
