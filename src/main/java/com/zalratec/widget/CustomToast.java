/*
 * Holds the window, handler and view of a toast-like overlay. The only operation shown is cancel,
 * which drops any pending handler callbacks and detaches the view if it is marked as showing.
 */
package com.zalratec.widget;

import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

public class CustomToast {

  public enum ToastGravity {
    Top, // 布局居上
    Bottom // 布局居下
  }

  public static class ToastConfig {
    public ToastGravity gravity = ToastGravity.Bottom;
    public boolean focusable = false;
    public boolean touchable = false;
    public ToastDuration duration = ToastDuration.Short;
  }

  public enum ToastDuration {
    Short, Long
  }

  private WindowManager windowManager;
  private Handler handler;
  private View view;
  private boolean showing;

  /**
   * 取消Toast显示
   */
  public void cancel() {
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    // The showing flag stops removal of a view that is not attached, and it is cleared so that a
    // second cancel does nothing.
    if (windowManager != null && showing) {
      windowManager.removeViewImmediate(view);
      showing = false;
    }
  }
}
