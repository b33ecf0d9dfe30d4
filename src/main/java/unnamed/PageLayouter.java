/*
 * Turns chapter text into a styled CharSequence and breaks it into screen-sized sections, using
 * one shared singleton layouter. buildText prepends an enlarged bold title in title-first mode,
 * then joins the chapter's non-empty lines as indented paragraphs. layoutPage runs a StaticLayout
 * at viewWidth and walks its lines, starting a new PageSection whenever the next line would pass
 * viewHeight, and tags each Line with a LineType. A Page holds the whole text and all its lines,
 * while its sections are the screens. Font size and spacing come from ReadSettings, and the view
 * size comes from updateSize or paginateWithSize, which must set it before layout.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class PageLayouter {

    /**
     * This vertical offset is added before the first line of the first section, and only in
     * title-first mode. Later sections start from zero.
     */
    public static final int CHAPTER_TITLE_TOP = 160;

    private static final String TAG = "it";

    private static PageLayouter instance; //!< 静态单实例

    private int viewWidth;                //!< 显示控件宽度（真实有效宽度）
    private int viewHeight;               //!< 显示控件的高度（真实有效高度）

    private static final int MODE_TITLE_FIRST = 1001;    //!< 章节名排在内容开头
    private static final int MODE_TITLE_INDEPENDENT = 1002; //!< 不排版章节名
    private int pageMode = MODE_TITLE_FIRST; //!< 排版模式（章节名，内容）

    private TextPaint textPaint = new TextPaint(); //!< textPaint
    private ReadSettings readSettings = ReadSettings.getInstance(); //!< 阅读设置
    /**
     * Both spacing values are captured from ReadSettings when the singleton is built. layoutPage
     * never re-reads them, so later setting changes do not reach it.
     */
    private float lineSpacingAdd = readSettings.getSpacingAdd(); //!< 行间距增量
    private float lineSpacingMulti = readSettings.getSpacingMulti(); //!< 行间距乘数

    private PageLayouter() {
        // Only the font size is refreshed later, by paginate. Color and anti-aliasing are set once
        // here.
        textPaint.setTextSize(readSettings.getFontSizePx());
        textPaint.setColor(readSettings.getTextColor());
        textPaint.setAntiAlias(true);

        lineSpacingMulti = readSettings.getSpacingMulti();
        lineSpacingAdd = readSettings.getSpacingAdd();
    }

    /**
     * 获取单实例，并按显示区域更新尺寸
     * @param context android上下文，用于计算显示区域
     * @return 单实例
     */
    public static synchronized PageLayouter getInstance(Context context) {
        if (instance == null) {
            instance = new PageLayouter();
        }
        // The size is recomputed on every call, so each caller's context resets viewWidth and
        // viewHeight on the shared instance.
        instance.updateSize(context);
        return instance;
    }

    public void setTitleMode(boolean independent) {pageMode = independent ? MODE_TITLE_INDEPENDENT : MODE_TITLE_FIRST;}

    public void updateSize(Context context) {
        Point sz = ScreenUtils.getReadViewSize(context);
        // Padding is subtracted on both sides. For example, a 1080-pixel-wide view with 60 pixels
        // of horizontal padding leaves 960 pixels of text width.
        viewWidth = sz.x - (int)readSettings.getPaddingXPx() * 2;
        viewHeight = sz.y - (int)readSettings.getPaddingYPx() * 2;
    }

    private CharSequence buildText(BookModels.ChapterContent chapterContent){
        SpannableStringBuilder  txt= new SpannableStringBuilder();

        if(pageMode == MODE_TITLE_FIRST){
            // The title spans cover only the title characters, and the newlines appended after
            // them stay unstyled. The second newline becomes a line of its own, which layoutPage
            // tags TITLE_UNDER_LINE.
            txt.append(chapterContent.mTitle);
            // 设置章节名字体
            txt.setSpan(new RelativeSizeSpan(1.2f), 0, txt.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            txt.setSpan(new StyleSpan(Typeface.BOLD), 0, txt.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            txt.append("\n\n");
        }

        // readLine strips line terminators, and the loop below re-adds them as single newlines
        // between kept lines.
        BufferedReader reader = new BufferedReader(new StringReader(chapterContent.getContent()));

        String line;
        boolean first = true;
        while(true){
            try{
                line = reader.readLine();
                if(line == null)
                    break;
            }catch (IOException e) {
                LogUtil.error(TAG, "BufferedReader.readLine() failed: " + e.toString());
                // A failed read is logged and the loop goes on to the next read.
                continue;
            }

            // 去掉每一行的前后空格，注意 item 不一定是 String 类型
            CharSequence item = StringUtils.trim2((CharSequence) line);
            // 忽略空行
            if (item.length() == 0) continue;

            // A newline goes before every kept line except the first. As a result the text never
            // ends with a newline, and blank input lines disappear.
            if (!first) {
                txt.append('\n');
            }
            first = false;
            // Two full-width ideographic spaces indent each paragraph.
            txt.append("\u3000\u3000");
            txt.append(item);
        }

        return txt;
    }

    public Paint getPaint() {
        return textPaint;
    }

    public Page paginate(Page page) {
        // Reapplies the current font size before layout. The view size and line spacing stay as
        // last set.
        textPaint.setTextSize(readSettings.getFontSizePx());
        return layoutPage(page.title, page.content, page.pageIndex);
    }

    public Page paginateWithSize(Page page, int width, int height) {
        // Replaces the stored view size with the given dimensions minus padding on both sides. The
        // new size stays in effect for later calls on the shared instance.
        viewWidth = width - (int)readSettings.getPaddingXPx() * 2;
        viewHeight = height - (int)readSettings.getPaddingYPx() * 2;
        return layoutPage(page.title, page.content, page.pageIndex);
    }

    /**
     * 分页模块入口函数（单章节排版模式）
     * 本函数功能为：解析章节内容，分页并为每一行设置标注，返回一个完整的页面
     * textPaint 的颜色属性和文字大小等属性需要提前设置
     * @param chapter 电子书章节
     * @param pageIndex 页码
     * @return 已分好页的页面（内部表示），内容为空时返回 null
     */
    public Page parseChapter2(BookModels.ChapterContent chapter, int pageIndex) {
        LogUtil.info(TAG, "parseChapter()");
        //! 在分页的时候预处理文本
        CharSequence text = buildText(chapter);
        // The text can be empty only in independent-title mode, since title-first mode always adds
        // at least the two newlines.
        if (text.length() == 0) {
            return null;
        }

        Page page = layoutPage(chapter.mTitle, text, pageIndex);
        return page;
    }

    /**
     * 对文字内容排版，按显示高度分成多个区域，并为每一行设置类型
     * @param charTitle 章节名
     * @param charContent 显示文字
     * @param pageIndex 页码
     * @return 排版后的页面
     */
    private Page layoutPage(CharSequence charTitle, CharSequence charContent, int pageIndex) {
        // The final true makes StaticLayout include font padding. Line breaks follow viewWidth, so
        // the view size must already be set.
        StaticLayout layout = new StaticLayout(charContent, textPaint, viewWidth,
                Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMulti, lineSpacingAdd, true);
        int numOfLines = layout.getLineCount();



        Page pPage = new Page(charTitle, charContent, numOfLines);


        int lineOffset = 0;

        int numOfSection = 0;
        // The first section provisionally ends at numOfLines. That end is lowered when the section
        // is closed, so only the last section keeps the total as its exclusive end.
        PageSection pSection = new PageSection(numOfSection++, 0, numOfLines, pPage);

        boolean firstParagraph = true; // 再次遇到新行时候，本行为  LineType.TITLE_UNDER_LINE 才对

        int lineTop=0;

        if(pageMode == MODE_TITLE_FIRST){
            lineTop += CHAPTER_TITLE_TOP;
        }

        for (int i = 0, len = numOfLines; i < len; i++) {
            lineOffset = layout.getLineStart(i);
            int endOffset = layout.getLineEnd(i);

            // Line ascent is negative, so negating it gives the height above the baseline. After
            // the addition below, lineTop sits on this line's baseline.
            int height = -layout.getLineAscent(i);
            int marginBottom = layout.getLineDescent(i);

            lineTop+=height;

            //本行的底部超出显示高度，就换到新的一页
            if (lineTop + textPaint.descent() > viewHeight) //没有空间放了
            {
                //设置当前页的结束行号
                pSection.endLine = i;
                //添加这一页
                pPage.addSection(pSection);
                //新建一页
                pSection = new PageSection(numOfSection++, i, numOfLines, pPage);
                // The overflowing line becomes the first line of the new section, so its baseline
                // is just its own ascent below the top. Example: with viewHeight 1000 and descent
                // 10, a baseline at 995 gives 1005, which exceeds 1000 and moves the line here.
                lineTop = height;
            }

            Line pLine = new Line(i, lineOffset, endOffset,
                    layout.getLineAscent(i), layout.getLineDescent(i),
                    pSection);

            // top stores the baseline position within the section, taken before the descent is
            // added.
            pLine.top = lineTop;

            lineTop += marginBottom;


            // A line ends a paragraph when its last character is a newline or when it reaches the
            // end of the text.
            boolean enter = charContent.charAt(pLine.endOffset - 1) == '\n' ||
                    pLine.endOffset == charContent.length();

            if (firstParagraph && pageMode == MODE_TITLE_FIRST) {
                // In title-first mode, every line up to the lone-newline line belongs to the
                // title. That line marks the gap below the title and ends title handling for the
                // rest of the layout.
                if (lineOffset + 1 == endOffset && charContent.charAt(lineOffset) == '\n') {
                    pLine.lineType = LineType.TITLE_UNDER_LINE;
                    firstParagraph = false;
                } else {
                    pLine.lineType = LineType.TITLE_LINE;
                }
            } else if (enter) {
                pLine.lineType = LineType.PARAGRAPH_END;
            } else {
                pLine.lineType = LineType.NORMAL_LINE;
            }

            // lines is indexed by the global StaticLayout line number across all sections.
            pPage.lines[i] = pLine;
        }
        //添加最后一页
        pPage.addSection(pSection);

        //设置页码
        pPage.pageIndex = pageIndex;
        return pPage;
    }

    /**
     * One laid-out chapter: the text, one Line per layout line, and the sections that split those
     * lines into screens.
     */
    public static class Page {
        public int pageIndex = 0;    // !< 页码，从0开始
        public List<PageSection> sections; // !< 当前页的多个页面区域

        public Line[] lines = new Line[0];
        public CharSequence content = null;
        public CharSequence title = null;

        public Page(CharSequence t, CharSequence c, int lineCount) {
            title = t;
            content = c;
            sections = new ArrayList<PageSection>();
            lines = new Line[lineCount];
        }

        public void addSection(PageSection section) {
            sections.add(section);
        }

        /**
         * Like List.get, this throws for an index outside the sections list.
         */
        public PageSection getSection(int index) {return sections.get(index);}
        public int getSectionCount() {
            return sections.size();
        }
    }

    /**
     * A screenful of consecutive lines within its Page's lines array, from firstLine up to but not
     * including endLine.
     */
    public static class PageSection {
        public int index;     //!< 区域序号
        public int firstLine; //!< 起始行号
        public int endLine;   //!< 结束行号（不含）
        public Page page;    //!< 所属页面

        public PageSection(int index, int start, int end, Page page) {
            this.index = index;
            firstLine = start;
            endLine = end;
            this.page = page;
        }
    }

    public enum LineType {
        TITLE_LINE,         //!< 章节名
        TITLE_UNDER_LINE,   //!< 章节名下方的空行
        PARAGRAPH_END,      //!< 段落结束
        NORMAL_LINE         //!< 普通内容
    }

    /**
     * One StaticLayout line: its character range in the Page content, its font metrics, and the
     * section it was placed in.
     */
    public static class Line {
        public int index;
        public LineType lineType = LineType.NORMAL_LINE; //!< 该行类型
        public int startOffset;         //!< 在整段文字中的起始偏移量
        public int endOffset;           //!< 在整段文字中的结束偏移量
        public int top;//基线在所属页面区域中的纵向位置
        public int ascent;              //!< 字顶与基线的距离
        public int descent;             //!< 字底与基线的距离
        public PageSection section;//属于哪一页

        public Line(int index, int startOffset, int endOffset, int ascent, int descent, PageSection section) {
            this.index = index;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.ascent = ascent;
            this.descent = descent;
            this.section = section;
        }
    }
}
