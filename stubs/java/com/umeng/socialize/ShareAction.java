// Stand-in for the Umeng social SDK (com.umeng.socialize.ShareAction). There is no share panel of
// the SDK here: open() hands the link to the system share sheet and tells the listener the outcome
// (onStart, then onResult once the sheet opened, or onError when nothing can share).
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private UMWeb web;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        this.displayList = platforms;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void open() {
        // Only the first listed platform, or null for an empty list, reaches the listener, unlike
        // the SDK, whose share board reports the platform the user picked.
        SHARE_MEDIA platform = displayList.length > 0 ? displayList[0] : null;
        if (listener != null) {
            listener.onStart(platform);
        }
        if (web == null) {
            if (listener != null) {
                listener.onError(platform, new IllegalStateException("nothing to share"));
            }
            return;
        }
        StringBuilder text = new StringBuilder();
        if (web.getTitle() != null) {
            text.append(web.getTitle()).append('\n');
        }
        if (web.getDescription() != null) {
            text.append(web.getDescription()).append('\n');
        }
        text.append(web.toUrl());
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (web.getTitle() != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
        }
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            activity.startActivity(Intent.createChooser(send, web.getTitle()));
            if (listener != null) {
                listener.onResult(platform);
            }
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(platform, e);
            }
        }
    }
}
