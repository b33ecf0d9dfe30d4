/*
 * Builds a diagnostics page as one HTML string and renders it into a single text view. The page
 * lists the device's supported CPU ABIs, the API level, the device user id, the shelf count
 * against its limit, and each config handler's version. It then lists logged network events from
 * the stat counter. The events are either network-state changes or requests with a status code,
 * and request urls and parameters appear only when logging is enabled.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.zalratec.BuildInfo;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.UserInfoManager;
import com.suku.book.R;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

import java.util.List;

import unnamed.ConfigUpdater;
import unnamed.GlobalConfig;
import unnamed.Job;
import unnamed.StatCounter;
import unnamed.StringUtils;

public class NetInfoActivity extends BaseActivity {
    @InjectView(viewId = R.id.textview_basic)
    TextView infoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netinfo);

        initStatusBar();

    }

    void initStatusBar() {
        // The log list is read before anything is built. If it is null, the whole request section
        // is left out.
        List<StatCounter.LogEntry> list = StatCounter.getInstance().getLogs();
        StringBuilder sb = new StringBuilder();

        sb.append("<h6>支持cpu类型:</h6>");
        String[] supportedAbis = TaskUtils.getSupportedAbis();
        // Blank ABI entries are skipped, so the list holds only real names.
        for (String abi : supportedAbis) {
            if (!StringUtils.isBlank(abi)) {
                sb.append(abi + "<br>");
            }
        }

        sb.append(String.format(GlobalConfig.defaultLocale, "<h6>当前apilevel:%d</h6>", BuildInfo.getSdkVersion()));
        sb.append(String.format(GlobalConfig.defaultLocale, "<h6>用户uid:%s</h6>", UserInfoManager.getDeviceId2()));
        // Shows the controller's count for type -1 beside GlobalConfig.maxItems, as in "12 / 100".
        sb.append(String.format(GlobalConfig.defaultLocale, "<h6>当前书架:%d / %d</h6>", BookshelfController.getInstance().countByType(-1), GlobalConfig.maxItems));

        List<ConfigUpdater.ConfigHandler> handlers = ConfigUpdater.getInstance().getHandlerList();
        // With no handler list, the version lines are left out.
        if (handlers != null) {
            for (ConfigUpdater.ConfigHandler handler : handlers) {
                sb.append(String.format(GlobalConfig.defaultLocale, "<h6>%s版本:%d</h6>", handler.getName(), handler.getVersion()));
            }
        }

        if (list != null) {
            sb.append("<h6>最近100条网络请求:</h6>");
            // Walks the log from its last element to its first, so entries appear in the reverse
            // of the list's order.
            for (int i = list.size() - 1; i >= 0; i--) {
                StatCounter.LogEntry e = list.get(i);
                // A NETSTATUS entry holds a network type in status, not an HTTP code. Any type
                // other than NONE or WIFI is shown as mobile data.
                if (e.key.equals("NETSTATUS")) {
                    sb.append("<b>网络状态变更为：</b>");
                    if (e.status == Job.NetworkType.NONE.getValue()) {
                        sb.append("<font color=red>无网络");
                    } else if (e.status == Job.NetworkType.WIFI.getValue()) {
                        sb.append("<font color=green>WIFI");
                    } else {
                        sb.append("<font color=orange>数据网络");
                    }
                    sb.append("</font><br>时间：" + TimeUtils.formatTime(e.time) + "<br><br>");
                } else {
                    // A request key is split at its first question mark. For example, "a/b?x=1"
                    // gives url "a/b" and param "x=1".
                    int idx = e.key.indexOf("?");
                    String url = "";
                    String param = "";
                    // With no question mark (idx -1), or one at position 0, the whole key is the
                    // url and param stays empty.
                    if (idx <= 0) {
                        url = e.key;
                    } else {
                        url = e.key.substring(0, idx);
                        param = e.key.substring(idx + 1);
                    }

                    // With logging disabled, only a bare label is shown and the url is withheld.
                    if (GlobalConfig.logEnabled) {
                        sb.append("<b>请求:" + url + "</b><br>返回码：");
                    } else {
                        sb.append("<b>请求 </b><br>返回码：");
                    }

                    // Codes from 200 to 299 show in green. Anything else, including 0 or 404,
                    // shows in red.
                    if (e.status >= 200 && e.status < 300) {
                        sb.append("<font color=green>");
                    } else {
                        sb.append("<font color=red>");
                    }
                    sb.append(e.status + "</font> 时间：" + TimeUtils.formatTime(e.time) + "<br>");
                    // Parameters show only when logging is on and the key had text after the
                    // question mark.
                    if (GlobalConfig.logEnabled && !StringUtils.isBlank(param)) {
                        sb.append("<small>" + param + "</small>");
                    }
                    sb.append("<br><br>");
                }
            }
        }

        // Html.fromHtml turns the headings, fonts and breaks into styled text.
        infoView.setText(Html.fromHtml(sb.toString()));
    }
}
