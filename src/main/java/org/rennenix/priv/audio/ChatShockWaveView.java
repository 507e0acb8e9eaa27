/*
 * Draws status overlays on top of an ImageView's picture: a level meter whose bar height and color
 * follow SetCurrentWave, a red cancel strip, a progress outline with a proportional fill, and a
 * read-state label. Each overlay stays hidden until a position or size setter turns its flag on,
 * and nothing turns one off. The setters only store values, so a caller must request a redraw
 * before changes show.
 */
package org.rennenix.priv.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class ChatShockWaveView extends ImageView {

	private long   iShockWaveNum = 0;
	private int    iProgressPercent = 0;
	private int    iTotalBarLen = 0;
	private Paint paint = null;
	private int drawingRate = 1;
	private int waveWidth = 7;
	private int waveHeight = 51;
	private int ProgressbarX = 1;
	private int ProgressbarY = 1;
	private int ReadStateX = 1;
	private int ReadStateY = 1;
	private int CancleStateY = 1;
	int waveX = 1;
	int waveY = 1;
	float density = 0.0f;
	boolean isShowShockWave = false;
	boolean isShowProgressbar = false;
	boolean isShowReadState = false;
	boolean isSHowCancelState = false;
	boolean isCanceled = false;
	boolean isRead = false;
	DisplayMetrics display;
	
	public ChatShockWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		display = context.getApplicationContext().getResources().getDisplayMetrics();
		density = display.density;
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(isShowShockWave){
			paint.setColor(0x88888888);//波形背景色
			drawRec(waveX, waveY,waveWidth * drawingRate, waveHeight * drawingRate, canvas, paint);
			long color = 0xFFFFFFFFFF000000L;
			// For levels 0 to 255 the result is opaque with red equal to the level and green equal
			// to 255 minus it. Level 0x40 gives 0xFF40BF00.
			color |= ((iShockWaveNum << 16L ^ 0xFFFFFFFFFF000000L));
			color |= ((0xFF - iShockWaveNum) << 8L);
			paint.setColor((int)color);
			// Bar height is level/16/6 times drawingRate, so level 192 gives 2 × rate. With the
			// default height 51 the bottom sits at waveY − 51 + 25, about mid-background.
			drawRec(waveX + 1,waveY - waveHeight + waveHeight/2, (waveWidth - 2) * drawingRate,(int)(iShockWaveNum >> 4)/6 * drawingRate,canvas,paint);
		}
		if(isSHowCancelState){
			paint.setColor(0xFFFF0000);//波形背景色
			// The strip is 5 px wider on each side than the wave background, 10 × rate tall, with
			// its bottom CancleStateY above waveY.
			drawRec(waveX-5, waveY-CancleStateY,waveWidth * drawingRate + 5 + 5, 10 * drawingRate, canvas, paint);
			if(isCanceled){}
		}
		if(isShowProgressbar){
			paint.setColor(0xFF185571);
			// The outline is 104 dp wide and 13 px tall, drawn as four lines, and offset 2 px left
			// and down from the fill.
			RectF rec = getrect(ProgressbarX - 2, ProgressbarY + 2, hMetrics(104), 13);
			canvas.drawLine(rec.left, rec.bottom, rec.left, rec.top, paint);
			canvas.drawLine(rec.left, rec.top, rec.right, rec.top, paint);
			canvas.drawLine(rec.right, rec.top, rec.right, rec.bottom, paint);
			canvas.drawLine(rec.right, rec.bottom, rec.left, rec.bottom, paint);
			paint.setColor(0xFF185571);
			if(iTotalBarLen != 0){
				// The zero check avoids division by zero. Position 30 of 60 gives 50, so at
				// density 2 the fill is 99 px inside a 208 px outline.
				drawRec(ProgressbarX + 1, ProgressbarY - 1, hMetrics(iProgressPercent * 100/iTotalBarLen) - 1, 7, canvas, paint);
			}
		}
		if(isShowReadState){
			if(isRead){
				paint.setColor(0xFF0C3E55);
				// Text size is in raw pixels and is not scaled by density.
				paint.setTextSize(15);
				canvas.drawText("已读", ReadStateX, ReadStateY, paint);
			}else{
				paint.setColor(0xFFFF0000);
				paint.setTextSize(15);
				canvas.drawText("未读", ReadStateX, ReadStateY, paint);
			}
		}
	}
	
	private void drawRec(int x,int y,int width,int height,Canvas canvas,Paint paint){
		// y is the bottom edge and the rectangle grows upward. The fields' paint is used, which is
		// the same object every caller passes.
		Rect rec = new Rect(x, y - height, x + width, y);
		canvas.drawRect(rec, this.paint);
	}
	private RectF getrect(int x,int y,int width,int height){
		return new RectF(x, y - height, x + width, y);
	}
	private int hMetrics(int rawnum) {
		// Scales dp to pixels and truncates: 104 at density 1.5 gives 156.
		return (int) (rawnum * density);
	}
	
	public void setCancleState(boolean isCancel,int y) {
		isSHowCancelState = true;
		isCanceled = isCancel;
		CancleStateY = y;
	}
	
	public void setReadState(boolean state,int x,int y) {
		isRead = state;
		isShowReadState = true;
		ReadStateX = x;
		ReadStateY = y;
	}
	
	public void setProgressBarPos(int x,int y){
		ProgressbarX = x;
		ProgressbarY = y;
		isShowProgressbar = true;
	}
	
	public void setWavePos(int x,int y){
		waveX = x;
		waveY = y;
		isShowShockWave = true;
	}
	
	public void setWaveSize(int width,int height,int sizerate){
		waveHeight = height;
		waveWidth = width;
		drawingRate = sizerate;
		isShowShockWave = true;
	}
	
	public int getWaveHeight(){
		return waveHeight;
	}
	
	public void SetCurrentWave(int wavenum){
		iShockWaveNum = wavenum;
	}
	
	public void SetCurrentProgressPercent(int currentPos,int totalLenth){
		iProgressPercent = currentPos;
		iTotalBarLen = totalLenth;
	}
	

}
