/*
 * Draws a page of laid-out text lines, spreading ordinary lines across the content width and
 * drawing titles larger and bold with a rule beneath. drawPage resets the per-page state before
 * delegating, and each drawLine call appends the line's y position to lineOffsets, which
 * findLineOffset later searches to turn a y value into a line number counted from the page's first
 * line. drawRange sets which line indices get a bar drawn under them before the page is drawn.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;

import com.utils.TaskUtils;

import unnamed.PageLayouter.Line;
import unnamed.PageLayouter.LineType;
import unnamed.PageLayouter.PageSection;

// 页面内容视图
public class TextPageView extends PageInfoView {
    /**
     * Inclusive range of line indices compared with line.index in drawLine; calling drawPage
     * directly keeps whatever range was set last.
     */
    private int visibleStart = 0;
    private int visibleEnd = 0;
    private ArrayList<Integer> lineOffsets = new ArrayList();
    private int baseOffset = 0;
    private int underlineThickness = 0;

    public TextPageView(Context context) {
        super(context);
        // One dp in pixels, the height of the bar drawn under lines in the visible range.
        this.underlineThickness = TaskUtils.dpToPx(1.0F);
    }

    @Override
    public void drawPage(Canvas canvas, PageSection page) {
        // Cleared per page so the stored y values and baseOffset describe only the page being
        // drawn.
        lineOffsets.clear();
        baseOffset = page.firstLine;
        super.drawPage(canvas, page);
    }

    /**
     * Clamps the requested range to the page's own lines before drawing, so lines flagged visible
     * always lie inside the page's first line (firstLine) .. end line (endLine).
     */
    public void drawRange(Canvas canvas, PageSection page, int startOffset, int endOffset) {
        visibleStart = startOffset;
        visibleEnd = endOffset;

        if (visibleStart < page.firstLine) visibleStart = page.firstLine;
        if (visibleEnd > page.endLine) visibleEnd = page.endLine;

        drawPage(canvas, page);
    }

    public int findLineOffset(int targetOffset) {
        if ((lineOffsets == null) || (lineOffsets.size() == 0)) {
            return baseOffset;
        } else {
            // The search requires lineOffsets in ascending order. An exact hit at index k returns
            // baseOffset + k - 1 and a miss returns baseOffset + insertionPoint - 1, both floored
            // at baseOffset; with offsets [100, 150, 200] and baseOffset 10, 170 gives 11, 250
            // gives 12, 50 gives 10 and 150 gives 10.
            int targetIndex = Arrays.binarySearch(lineOffsets.toArray(), targetOffset);
            if (targetIndex >= 0) {
                --targetIndex;
                if (targetIndex < 0) targetIndex = 0;
                return(baseOffset + targetIndex);
            } else {
                targetIndex += 2;
                if (targetIndex > 0) targetIndex = 0;
                return(baseOffset - targetIndex);
            }
        }
    }

    @Override
    protected void drawLine(Canvas canvas, Paint paint, Line line, CharSequence content) {
        // draw string
        float[] widths;
        boolean visibleFlag;
        int lineStart = line.startOffset;
        int lineEnd = line.endOffset;

        // Recorded for every line type, title rules included, so the indices searched in
        // findLineOffset count those lines too.
        lineOffsets.add(line.top + topPadding + line.ascent);

        visibleFlag = (line.index >= visibleStart) && (line.index <= visibleEnd);

        switch (line.lineType) {
            case TITLE_LINE: {
                float oldTextSize = paint.getTextSize();

                // Drawn at 1.2 times the current size in fake bold; both are restored afterwards
                // so later lines use the original paint.
                paint.setTextSize(oldTextSize * 1.2f);
                paint.setFakeBoldText(true);
                canvas.drawText(content, lineStart, lineEnd,
                        leftMargin,
                        line.top + topPadding, paint);

                // lineBaseline is set only while it is 0, so the first title drawn fixes it.
                if (lineBaseline == 0) lineBaseline = (line.top + topPadding + paint.ascent()) * 0.55f;

                paint.setFakeBoldText(false);
                paint.setTextSize(oldTextSize);

                break;
            }
            case TITLE_UNDER_LINE: {
                float saveStrokeWidth = paint.getStrokeWidth();
                // A 4 px rule from leftMargin to screenWidth - leftMargin at the paint's ascent
                // height; the previous stroke width is restored after.
                paint.setStrokeWidth(4);
                canvas.drawLine(leftMargin,
                                line.top + topPadding + paint.ascent(),
                        screenWidth - leftMargin,
                                line.top + topPadding + paint.ascent(),
                        paint);
                paint.setStrokeWidth(saveStrokeWidth);
                break;
            }
            case PARAGRAPH_END: {
                // A paragraph's last line is drawn as one run, without spreading.
                canvas.drawText(content, lineStart, lineEnd,
                        leftMargin,
                        line.top + topPadding, paint);
                break;
            }
            default: {
                float widthSum = 0f;
                float space;
                float xPos;
                int i;
                // Spreads the leftover contentWidth evenly between characters: five 50 px
                // characters in 300 px leave 50, giving 12.5 px per gap; a one-character line is
                // drawn at leftMargin and its gap value is never used.
                widths = new float[lineEnd - lineStart];
                paint.getTextWidths(content, lineStart, lineEnd , widths);
                for (float w : widths) {
                    widthSum += w;
                }
                // 平均每个char的间宽
                space = (contentWidth - widthSum) / (widths.length -1);

                i = lineStart;
                xPos = leftMargin;
                while (i < lineEnd) { // i will also increase.
                    // Each character is drawn on its own at the running x, which then advances by
                    // its measured width plus the shared gap.
                    canvas.drawText(content, i, i + 1, xPos, line.top + topPadding, paint);
                    xPos = xPos + widths[i - lineStart] + space;
                    i++;
                }
            }
        }

        // Lines with an index inside the visible range get a filled bar of underlineThickness
        // ending at the descent and spanning contentWidth, drawn with the paint as the switch left
        // it; title rules get no bar.
        if (visibleFlag) {
            if (line.lineType != LineType.TITLE_UNDER_LINE)
                canvas.drawRect(leftMargin, line.top + topPadding
                                + line.descent - underlineThickness,
                        leftMargin + contentWidth, line.top + topPadding
                                + line.descent, paint);
        }
    }
}
