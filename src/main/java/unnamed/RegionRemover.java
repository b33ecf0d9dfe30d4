/*
 * Deletes regions bounded by a start and an end marker, markers included, from a successful
 * result's text. It finds them either with plain indexOf or with regexes compiled once in the
 * constructor. Any invalid parameter leaves ready false, and process then passes results through
 * unchanged. Text before each region is copied into a builder, and the tail after the last removed
 * region is appended at the end.
 */
package unnamed;

import android.text.TextUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 区域内容删除过滤器
 */
public class RegionRemover implements ContentFilter {

    boolean ready = false;
    String startMarker;
    String endMarker;
    int maxCount;
    boolean useRegex;
    Pattern startPattern;
    Pattern endPattern;

    /**
     * 构造函数，通过参数集初始化过滤器
     *
     * @param params 参数列表，数组元素：
     *               0: 开始标记，不允许为空
     *               1: 结束标记，不允许为空
     *               2: 删除次数，为n或N或负数时表示无限，其他为指定正整数次，不允许为空
     *               3: 如果为e，则表示使用正则方式；否则使用非正则方式，可省略
     */
    public RegionRemover(List<String> params) {

        int size = params.size();
        if (size != 3 && size != 4) {
            return;
        }

        startMarker = params.get(0);
        endMarker = params.get(1);
        String transMax = params.get(2);
        if (TextUtils.isEmpty(startMarker)
                || TextUtils.isEmpty(endMarker)
                || TextUtils.isEmpty(transMax)) {
            return;
        }

        if (transMax.equals("n") || transMax.equals("N")) {
            // Negative numbers also mean no limit, since the loop checks count only when maxCount
            // >= 0; 0 stops after the first removal, the same as 1.
            maxCount = -1;
        } else {
            try {
                maxCount = Integer.parseInt(transMax);
            } catch (Exception e) {
                // A non-numeric count leaves the filter disabled.
                return;
            }
        }

        useRegex = false;
        if (size == 4) {
            // Any fourth value other than "e" keeps plain matching.
            if (!TextUtils.isEmpty(params.get(3)) && params.get(3).equals("e")) {
                useRegex = true;
                startPattern = Pattern.compile(startMarker);
                endPattern = Pattern.compile(endMarker);
            }
        }
        ready = true;
    }

    @Override
    public TranslateResult process(TranslateResult result) {

        if (!isEnabled() || result == null || !result.success
                || TextUtils.isEmpty(result.text)) {
            return result;
        }
        StringBuilder sb = new StringBuilder();
        int endIndex = 0;
        int segmentStart = 0;
        int count = 0;
        // Trace for "a<!--x-->b<!--y-->c" with no limit: the regions end at 9 and 18, and "a" and
        // then "b" are appended. The third search finds nothing, and appending the tail "c" gives
        // "abc".
        while (true) {
            int startIndex;
            // 查找区域范围
            if (!useRegex) {
                // 使用非正则查找
                startIndex = result.text.indexOf(startMarker, endIndex);
                if (startIndex < 0) {
                    // No further region: endIndex is rewound so the unprocessed text from
                    // segmentStart onward is kept.
                    endIndex = segmentStart;
                    break;
                }
                int searchFrom = startIndex + startMarker.length();
                int endMarkerIndex = result.text.indexOf(endMarker, searchFrom);
                // A start marker without a later end marker is left in place, along with
                // everything after it.
                if (endMarkerIndex < 0) {
                    endIndex = segmentStart;
                    break;
                }
                endIndex = endMarkerIndex + endMarker.length();
            } else {
                // 使用正则查找
                Matcher matcher = startPattern.matcher(result.text.substring(endIndex));
                if (!matcher.find()) {
                    endIndex = segmentStart;
                    break;
                }
                startIndex = endIndex + matcher.start();
                int searchFrom = endIndex + matcher.end();
                matcher = endPattern.matcher(result.text.substring(searchFrom));
                if (!matcher.find()) {
                    endIndex = segmentStart;
                    break;
                }
                endIndex = searchFrom + matcher.end();
            }
            // 拼接片段
            sb.append(result.text.substring(segmentStart, startIndex));
            count++;
            // After this break endIndex is the end of the last removed region, so the append below
            // keeps only what follows it.
            if (endIndex >= result.text.length() || (maxCount >= 0 && count >= maxCount)) {
                // 到达末尾，或者达到指定次数，马上退出
                break;
            }
            segmentStart = endIndex;
        }
        sb.append(result.text.substring(endIndex));
        result.success = true;
        result.text = sb.toString();
        return result;
    }

    @Override
    public boolean isEnabled() {
        return ready;
    }
}
