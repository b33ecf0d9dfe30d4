/*
 * Builds a looping frame animation from drawables named by a prefix and a 1-based counter. For
 * example, prefix "load_" with count 3 loads load_1, load_2 and load_3, and each frame shows for
 * duration milliseconds.
 */
package com.zalratec.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import com.zalratec.ReaderApplication;

/**
 * 图片帧动画工具
 */
public class FrameAnimationDrawable extends AnimationDrawable {
    

    public FrameAnimationDrawable(Context context, String prefix, int count, int duration) {
    	super();
    	Resources r = context.getResources();
    	for (int i=1; i<count + 1; i++) {
    		String name = prefix + i;
    		int id = r.getIdentifier(name, "drawable", ReaderApplication.getPackageInfo2().packageName);
    		Drawable frame = r.getDrawable(id);
    		if (frame != null) {
    			this.addFrame(frame, duration);
    		}
    	}
    	this.setOneShot(false);
    }

  
}
