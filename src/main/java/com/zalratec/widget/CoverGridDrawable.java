/*
 * Draws up to four cover images in a two-by-two grid over a background color, with the spare space
 * split evenly around the cells. layout must run before setBitmap or draw, because it creates the
 * bitmaps and cells arrays and works out each cell's top-left offset. setBitmap fills a slot and
 * records the highest index set so far. draw walks the slots up to that index and paints each one
 * with its bitmap, or with a default cover that is loaded once. The image is scaled to the cell
 * size on every draw.
 */
package com.zalratec.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zalratec.ReaderApplication;
import com.suku.book.R;

import unnamed.LogUtil;

public class CoverGridDrawable extends Drawable {

	/**
	 * 封面分割单元描述
	 */
	private class GridCell{
		float offsetX;// 左上角偏移
		float offsetY;// 左上角偏移
		
		public GridCell(float x, float y){
			offsetX = x;
			offsetY = y;
		}
	}
	
	private final int cellCount = 4;// 单元个数
	private Bitmap[] bitmaps = null;// 图片缓存
	private int maxIndex = 0;// 最大index
	private Bitmap defaultCover = null;
	
	private int cellHeight = 0;// 单元高度
	private int cellWidth =0;// 单元宽度
	
	/** 单元位置 */
	private GridCell[] cells = null;
	
	public CoverGridDrawable(){
	}
	
	/**
	 * 布局设定
	 * @param cellWidth 单元宽度
	 * @param cellHeight 单元高度
	 */
	public void layout(int width, int height, int cellWidth, int cellHeight){
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		bitmaps = new Bitmap[cellCount];
		cells = new GridCell[cellCount];
		// The space left after two cells is cut into three equal gaps: left edge, middle and right
		// edge. For example, width 200 with cellWidth 80 gives (200-160)/3 = 13.33, so the cells
		// start at x 13.33 and 13.33*2+80 = 106.67.
		float splitWidth = (width-2*cellWidth)/3.0f;
		float splitHeight = (height-2*cellHeight)/3.0f;
		cells[0] = new GridCell(splitWidth,splitHeight);// 左上
		cells[1] = new GridCell(splitWidth*2.0f+cellWidth,splitHeight);// 右上
		cells[2] = new GridCell(splitWidth,splitHeight*2.0f+cellHeight);// 左下
		cells[3] = new GridCell(splitWidth*2.0f+cellWidth,splitHeight*2.0f+cellHeight);// 右下
		// Resets the high-water mark, so draw shows only the slots that are set after this layout.
		maxIndex = 0;
	}
	
	public void setBitmap(int idx, Bitmap bitmap){
		LogUtil.debug("test", "set map:"+idx);
		// Out-of-range indices are ignored; calling this before layout throws NullPointerException
		// because bitmaps is still null.
		if(idx>=0 && idx<cellCount){
			bitmaps[idx] = bitmap;
			if(idx>maxIndex){
				maxIndex = idx;
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		// 画背景
		canvas.drawColor(ReaderApplication.getAppContext().
				getResources().getColor(R.color.img_bg_color));
		for(int i=0;i<cellCount;i++){
			// Slots above maxIndex show only the background, while empty slots at or below it get
			// the default cover. For example, if only setBitmap(2, b) is called, slots 0 and 1
			// show the default, slot 2 shows b and slot 3 stays blank.
			if(i<(maxIndex+1)){
				if(bitmaps[i]!=null){
					// 有封面显示封面
					Bitmap bitmap = Bitmap.createScaledBitmap(bitmaps[i], cellWidth, cellHeight, false);
					canvas.drawBitmap(bitmap, cells[i].offsetX, cells[i].offsetY, null);
				}else{
					// 无封面显示默认封面
					if(defaultCover == null){
						Drawable drawable = ReaderApplication.getAppContext().
								getResources().getDrawable(R.drawable.no_cover);
						// The default is cached after the first load; the cast requires no_cover
						// to resolve to a BitmapDrawable.
						defaultCover = ((BitmapDrawable)drawable).getBitmap();
					}
					if(defaultCover != null){
						Bitmap bitmap = Bitmap.createScaledBitmap(defaultCover, cellWidth, cellHeight, false);
						canvas.drawBitmap(bitmap, cells[i].offsetX, cells[i].offsetY, null);
					}
				}
			}
		}
	}

	/**
	 * Alpha and color filter requests are ignored; images always draw with a null Paint.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
}
