/*
 * Renders one reader page onto a Canvas. It draws the themed background, then a bottom status bar
 * with battery gauge, clock and reading percentage. Next come a top header with the chapter title
 * and page count and the body lines laid out by PageLayouter. On a chapter's first page it also
 * draws an icon whose bounds getRect exposes. Callers push state through setPercentValue,
 * setBatteryLevel and setScreenSize, then call drawPage, which re-reads theme and font from
 * ReadSettings each time. Body text uses the PageLayouter's shared Paint, so size, bold and stroke
 * changes made for one line are undone before the next.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.zalratec.control.PluginManager;
import com.suku.book.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.PageLayouter.Line;
import unnamed.PageLayouter.PageSection;
import unnamed.ReadSettings.ReadFont;
import unnamed.ReadSettings.ReadMode;

public class PageInfoView {
	protected PageLayouter paintProvider;

	protected int screenWidth;
	protected int screenHeight;
	protected int leftMargin;
	protected int rightMargin;
	protected int topPadding;
	protected int bottomPadding;
	protected int contentWidth;

	private Bitmap batteryFrame;
	private float batteryLeft;
	private int batteryFillWidth;

	private int batteryLevel = 0;

	protected ReadMode theme;

	private Resources resources;

	public Paint paint;

	private Paint textPaint;

	private static final String emptyText = "";

	private float percentValue;
	
	private Paint batteryPaint;

	private SimpleDateFormat timeFormat;

	private int spaceWidth;
	private int ellipsisWidth;

	protected float lineBaseline = 0;

	private ReadSettings settings;

	protected Bitmap dayIcon;
	protected Bitmap nightIcon;
	protected Bitmap currentIcon;

	protected float iconRightOffset;
	protected float iconWidth;
	protected float iconHeight;

	protected  Rect dirtyRect;

	private Typeface typeface = Typeface.DEFAULT;
	private ReadFont fontSource = ReadFont.SYSTEM;

	protected boolean showWapStatus;

	protected Paint linePaint;

	public PageInfoView(Context context) {
		resources = context.getResources();
		paintProvider = PageLayouter.getInstance(context);
		settings = ReadSettings.getInstance();
		leftMargin = rightMargin = settings.getPaddingXPx();
		topPadding = bottomPadding = settings.getPaddingYPx();
		
		Point ScreenSize = ScreenUtils.getReadViewSize(context);
		screenWidth = ScreenSize.x;
		screenHeight = ScreenSize.y;
		contentWidth = screenWidth - (leftMargin + rightMargin);

		batteryFrame = BitmapFactory.decodeResource(resources,
				R.drawable.battery_frame);
		batteryLeft = leftMargin;
		// Scans the top pixel row of the frame image. The last non-transparent column minus 2 for
		// the outline becomes the fill width, e.g. a last opaque column at x=37 gives 35 px.
		for(int x = 0;x < batteryFrame.getWidth(); x++){
			int c = batteryFrame.getPixel(x, 0);
			if(c != Color.TRANSPARENT){
				batteryFillWidth = x - 2;//去外边框
			}
		}

		dayIcon = BitmapFactory.decodeResource(resources, R.drawable.content_source_change);
		nightIcon = BitmapFactory.decodeResource(resources, R.drawable.content_source_change_white);
		currentIcon = dayIcon;

		iconRightOffset = rightMargin;
		iconWidth = currentIcon.getWidth();
		iconHeight = currentIcon.getHeight();
		
		theme = settings.getReadMode();
		paint = new Paint();
		
		batteryPaint = new Paint();
		batteryPaint.setStyle(Paint.Style.FILL);
        batteryPaint.setAntiAlias(true);
        batteryPaint.setDither(true);
        batteryPaint.setColor(theme.HAndfColor);
        
		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(theme.HAndfColor);
        textPaint.setTextSize(ScreenUtils.dpToPx(12.0f));
        
        // Reserved widths that drawFooter subtracts so the truncated title and its ellipsis stay
        // clear of the page number.
        spaceWidth = (int) textPaint.measureText("  ");
        ellipsisWidth= (int) textPaint.measureText("...");

		showWapStatus = settings.isSpeaking();

		linePaint = new Paint();
		linePaint.setStrokeWidth(2.0f);
		linePaint.setColor(Color.GREEN);

		timeFormat = new SimpleDateFormat("");
		// A plugin font is applied only when its file is complete. If loading fails or the file is
		// incomplete, the setting is reset to the system font and fontSource stays SYSTEM.
		if(ReadSettings.getInstance().getReadFont().PluginID > 0) {			//插件字体文件
			if (PluginManager.getInstance().isFileComplete(ReadSettings.getInstance().getReadFont().PluginID)) {
				try {
					typeface = Typeface.createFromFile(PluginManager.getInstance().getFilePath(ReadSettings.getInstance().getReadFont().PluginID));
					batteryPaint.setTypeface(typeface);
					textPaint.setTypeface(typeface);
					paintProvider.getPaint().setTypeface(typeface);
					fontSource = ReadSettings.getInstance().getReadFont();
				}catch(Exception e){
					ReadSettings.getInstance().setReadFont(ReadFont.SYSTEM);
				}
			} else {
				ReadSettings.getInstance().setReadFont(ReadFont.SYSTEM);
			}
		}
	}
	public void setPercentValue(float value){
		percentValue = value;
	}
	public void setBatteryLevel(int level) {
		batteryLevel = level;
	}
	
	public void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
        contentWidth = screenWidth - leftMargin - rightMargin;
	}

	protected void setTheme(ReadSettings.ReadMode mode){
		theme = mode;
		
		batteryPaint.setColor(theme.HAndfColor);
		textPaint.setColor(theme.HAndfColor);
		currentIcon = mode == ReadSettings.ReadMode.NIGHT ? nightIcon : dayIcon;
	}

	protected void drawBackground(Canvas canvas){
		if(theme.BgDrawable == 0 || resources == null){
			canvas.drawColor(theme.BgColor);
		} else {
			Drawable drawable = resources.getDrawable(theme.BgDrawable);
			if(drawable != null) {
				drawable.setBounds(0, 0, screenWidth, screenHeight);
				drawable.draw(canvas);
			} else {
				canvas.drawColor(theme.BgColor);
			}
		}
	}
	
	protected void drawBattery(Canvas canvas){
        if(batteryFrame != null && !batteryFrame.isRecycled()){
            // The gauge's bottom edge sits on the same baseline as the clock and percentage text,
            // 10 px plus the text descent above the screen bottom.
            int batteryTop = screenHeight - 10 - batteryFrame.getHeight() - (int)textPaint.descent();
            // The fill scales linearly and truncates, e.g. level 50 with a 35 px fill width gives
            // 17 px; level 100 uses the full width directly.
            int filledWidth = batteryLevel == 100 ? batteryFillWidth : (int)((batteryLevel / 100.0) * batteryFillWidth);
            
            // The fill is drawn first, inset 2 px, so the frame bitmap painted afterwards covers
            // its edges.
            canvas.drawRect(batteryLeft + 2,batteryTop+ 2, batteryLeft+filledWidth,batteryTop+ batteryFrame.getHeight() - 2, batteryPaint);
            canvas.drawBitmap(batteryFrame, batteryLeft, batteryTop,batteryPaint); 
        }
	}
	
	protected void drawTime(Canvas canvas) {
		String time = timeFormat.format(new Date());

        canvas.drawText(time, ScreenUtils.dpToPx(20.0f) + leftMargin, screenHeight - 10 - textPaint.descent(), textPaint);
	}
	protected void drawPercent(Canvas canvas) {
		String text = String.format("", percentValue); 
        canvas.drawText(text, screenWidth - textPaint.measureText(text) - rightMargin, screenHeight - 10 - textPaint.descent(), textPaint);
	}
	
	/**
	 * 画一行文字。超出大小自动加...
	 */
	protected void drawTextLine(Canvas canvas,String line,float edge){
		// 行高 --- 行距 数值
		FontMetrics fm = textPaint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;
		
		float textWidth = textPaint.measureText(line);

		// breakText counts how many leading characters fit within edge. Those are kept and "..."
		// is appended; callers leave room for it by subtracting ellipsisWidth from edge.
		if(textWidth > edge){
	        int count = textPaint.breakText(line, true, edge, null);
	        line = line.substring(0, count) + "...";
		}
        canvas.drawText(line, leftMargin, 10 + lineHeight, textPaint);
	}
	
	/**
	 * 显示本章的阅读进度（当前页/总页数）
	 *
	 * @return 返回页码总宽度
	 */
	protected float drawPageNumber(Canvas canvas, int currentPage, int totalPage){
        String line = String.format("", currentPage, totalPage);
		// 行高 --- 行距 数值
		FontMetrics fm = textPaint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;

		float textWidth = textPaint.measureText(line);

        canvas.drawText(line, screenWidth - textWidth - rightMargin, 10 + lineHeight, textPaint);
        return textWidth;
	}


	/**
	 * 计算状态文字所占宽度
	 */
	protected float drawWapStatus(Canvas canvas, float xPosition){
		String text = resources.getString(R.string.wap_trans_status);

		float stringWidth = textPaint.measureText(text);

		com.utils.TaskUtils.dpToPx(1.0f);

		// Nothing is drawn here. The result only widens the footer space that is taken away from
		// the title.
		return xPosition + stringWidth + leftMargin;

	}

	/**
	 * 绘制整页
	 */
	public void drawPage(Canvas canvas, PageSection section){
		// Night theme overrides the chosen read mode. The theme is reapplied on every draw, so
		// setting changes show on the next page.
		if(ReadSettings.getInstance().isNightTheme()) {
			setTheme(ReadMode.NIGHT);
		}else {
			setTheme(ReadSettings.getInstance().getReadMode());
		}

		Paint linePaint = paintProvider.getPaint();
		
		linePaint.setColor(theme.TextColor);

        //字体
		if(fontSource.PluginID != ReadSettings.getInstance().getReadFont().PluginID){
			if(ReadSettings.getInstance().getReadFont().PluginID > 0 && PluginManager.getInstance().isFileComplete(ReadSettings.getInstance().getReadFont().PluginID)) {
				try {
					typeface = Typeface.createFromFile(PluginManager.getInstance().getFilePath(ReadSettings.getInstance().getReadFont().PluginID));
					fontSource = ReadSettings.getInstance().getReadFont();
				}catch(Exception e){
					ReadSettings.getInstance().setReadFont(ReadFont.SYSTEM);
					typeface = Typeface.DEFAULT;
					fontSource = ReadSettings.ReadFont.SYSTEM;
				}
			}else if(ReadSettings.getInstance().getReadFont().PluginID == 0){
				typeface = Typeface.DEFAULT;
				fontSource = ReadSettings.ReadFont.SYSTEM;
			}else if(ReadSettings.getInstance().getReadFont().PluginID > 0 ){
				ReadSettings.getInstance().setReadFont(fontSource);
			}
			batteryPaint.setTypeface(typeface);
			textPaint.setTypeface(typeface);
			linePaint.setTypeface(typeface);
		}


		drawBackground(canvas);

			drawBattery(canvas);	
			drawTime(canvas);
			drawPercent(canvas);

        drawFooter(canvas, section);

		drawLines(canvas, linePaint, section);

		// Only a chapter's first section gets the icon. Other pages store an empty dirty rectangle
		// so getRect reports no icon area.
		if(section.index == 0){
			drawIcon(canvas);
		} else {
			dirtyRect = new Rect(0, 0, 0, 0);
		}
	}

	private void drawFooter(Canvas canvas, PageSection section) {
		float footerWidth = drawPageNumber(canvas, section.index + 1,section.page.getSectionCount());

		if(showWapStatus){
			footerWidth = drawWapStatus(canvas, footerWidth);
		}

		// 最大宽度 - 页码 - 编号 - 空格宽度 - ...宽度
		drawTextLine(canvas, section.page.title.toString(), contentWidth - footerWidth - spaceWidth - ellipsisWidth);
	}

	/**
	 * 绘制多行text的子函数
	 */
	protected void drawLines(Canvas canvas,Paint linePaint,PageSection section){
		final Line[] lines = section.page.lines;

		final int startLine = section.firstLine;
		final int endLine = section.endLine;
		
		final CharSequence aText = section.page.content;
		
		// endLine is exclusive. Line indices point into page.lines, and each line's offsets point
		// into page.content.
		for (int i = startLine; i < endLine; i++) {
			drawLine(canvas,linePaint, lines[i],aText);
		}
	}
	
	/**
	 * 绘制一行text的子函数
	 */
	protected void drawLine(Canvas canvas,Paint linePaint,Line aLine,CharSequence aText){
		
		int startOffset = aLine.startOffset;
		int endOffset = aLine.endOffset;
		
		float disWidth = 0;
		float[] widths ;
		
		final float left = leftMargin;
		final float top = aLine.top + topPadding;
		float delta = 0;
		
		switch(aLine.lineType){
		case TITLE_LINE:
			final float textSize = linePaint.getTextSize();
			// Title lines are drawn 1.2x larger and bold with the layouter's shared paint. Size
			// and bold are then restored so later lines are unaffected.
			linePaint.setTextSize(textSize * 1.2f);
			linePaint.setFakeBoldText(true);
			canvas.drawText(aText, startOffset, endOffset, left, top, linePaint);
			// Only the first title drawn sets lineBaseline, which drawIcon uses as the icon's top
			// edge.
			if(lineBaseline == 0)
				lineBaseline = (top + linePaint.ascent()) * 0.55f;
			linePaint.setFakeBoldText(false);
			linePaint.setTextSize(textSize);
			
			break;
		case TITLE_UNDER_LINE:
			float strokeWidth = linePaint.getStrokeWidth();
			
			// The thick underline stroke is restored afterwards, again because the paint is
			// shared.
			linePaint.setStrokeWidth(4.0f);
			canvas.drawLine(leftMargin,top + linePaint.ascent(),screenWidth - leftMargin,top + linePaint.ascent(),linePaint);
			
			linePaint.setStrokeWidth(strokeWidth);
			break;
		case PARAGRAPH_END:
			// Paragraph-ending lines keep natural spacing instead of being stretched.
			canvas.drawText(aText, startOffset, endOffset, left, top, linePaint);
			
			break;
		default:
			widths = new float[endOffset - startOffset];
			
			linePaint.getTextWidths(aText, startOffset, endOffset, widths);
			
			int wcnt = widths.length;
			for(int k = 0;k < wcnt;k++){
				disWidth += widths[k];
			}
			
            
            // Other lines are justified by spreading the spare width over the gaps between
            // characters. For example, contentWidth 600 with 580 px of text over 21 characters
            // gives delta 1 px, so the last character ends at the right margin.
            delta = (float)((contentWidth - disWidth)/ (widths.length - 1));
			
			float xstart = left;
			int wdcnt = 0;
			
			for(int k = startOffset;k < endOffset;k++){
				canvas.drawText(aText, k, k + 1, xstart, top,linePaint);
				xstart += widths[wdcnt] + delta;
				wdcnt++;
			}
			break;
		}
	}

    private void drawIcon(Canvas canvas) {
		// The icon and dirty rectangle are updated only when GlobalConfig.statEnabled is on;
		// otherwise dirtyRect keeps its previous value.
		if(GlobalConfig.statEnabled){
	        dirtyRect = new Rect((int)(screenWidth - iconRightOffset - iconWidth), (int)lineBaseline,
	                (int)(screenWidth - iconRightOffset), (int)(lineBaseline + iconHeight));

	        canvas.drawBitmap(currentIcon, dirtyRect.left, dirtyRect.top, new Paint());
		}
    }

	/**
	 * Icon bounds from the last drawPage, or an empty rectangle after a non-first page; null until
	 * drawPage has set it.
	 */
	public Rect getRect(){
        return dirtyRect;
    }

	public  int getTopPadding(){
		return topPadding;
	}

	public int getBottomPadding(){
		return bottomPadding;
	}
}
