/*
 * Circular jog dial: it draws a ring stroked with a sweep gradient and a thumb bitmap that sits on
 * the ring, and maps the thumb's angle to an integer position from 0 to jogMaxPosition.
 * onSizeChanged fixes the centre and radius, then setPosition places the thumb. A touch that lands
 * on the thumb sets pressed, and later moves call moveTo, which snaps the thumb to the ring,
 * recomputes the position and notifies the listener. Position 0 sits at the top of the ring and
 * values grow clockwise.
 */
package com.cylelix.earlybirdalarm.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cylelix.earlybirdalarm.R;

public class JogWheelView extends View {

	//移动监听接口
	public interface OnJogMovedListener {
		/**
		 * Called after the thumb moves while pressed; this view ignores the returned value.
		 */
		boolean OnJogMoved(JogWheelView jog);
	}
	
	/**
	 * jog_x, jog_y are the thumb centre, and r is the ring radius, chosen so the whole thumb stays
	 * inside the view.
	 */
	private double jog_x, jog_y, r, cx, cy; //jog的位置坐标  半径r center
	private double pressed_x, pressed_y; //接触到屏幕的坐标
	private OnJogMovedListener movedListener = null;
	private boolean pressed = false; //是否被按下
											
	/**
	 * Upper end of the position range; a double, so position / max divides without truncation.
	 */
	private double jogMaxPosition = 100;
	/**
	 * Starts above the default maximum, so the first setPosition from onSizeChanged clamps it to
	 * 100 unless setMaxPosition raised the limit first.
	 */
	private int jogPosition = 120;
	
	/**
	 * Current gradient angle in degrees, stepped down by rotate().
	 */
	private float mRotate;
	private Bitmap bmp_jog;
	private Paint textPaint,mPaint;
	private Matrix mMatrix;
	private MaskFilter mEmboss;
	private MaskFilter mBlur;
	private Shader mShaderEnabled; 
	
	private boolean isEnabled;

	//构造函数
	public JogWheelView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		bmp_jog = BitmapFactory.decodeResource(context.getResources(),R.drawable.jog_thumb);
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMatrix = new Matrix();
		cx=cy=0;
		// The gradient is centred at 0,0 because the size is not known yet; onSizeChanged and
		// rotate() move it to cx, cy through the shader's local matrix.
		mShaderEnabled = new SweepGradient((int) cx, (int) cy, new int[] {
				Color.rgb(0xfd, 0xd1, 0x58),
				Color.rgb(0x97, 0x03, 0x4f),
				Color.rgb(0x00, 0x61, 0xaf),
				Color.rgb(0xfd, 0xd1, 0x58),
				Color.rgb(0xfd, 0xd1, 0x58) }, null);
		
		mPaint.setShader(mShaderEnabled);
        mPaint.setStyle(Paint.Style.STROKE);

        mBlur = new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL);
        mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
        mPaint.setMaskFilter(mBlur);
        mPaint.setMaskFilter(mEmboss);
        mPaint.setStrokeWidth(35);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//未指定大小时使用的默认宽高
		final int infval = 100; 
		int w_f = getMeasurement(widthMeasureSpec, infval);
		int h_f = getMeasurement(heightMeasureSpec, infval);

		//取宽高中较小者，保持正方形
		int msize = Math.min(w_f, h_f);
		// Both sides take the smaller measurement, so the view is square; with no size limits it
		// is 100 by 100.
		setMeasuredDimension(msize, msize);
	}

	private int getMeasurement(int measureSpec, int preferred) {
		int specSize = MeasureSpec.getSize(measureSpec);
		int measurement = 0;

		switch (MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.EXACTLY:
			// This means the width of this view has been given.
			measurement = specSize;
			break;
		case MeasureSpec.AT_MOST:
			// Take the minimum of the preferred size and what we were told to be.
			measurement = Math.min(preferred, specSize);
			break;
		default:
			measurement = preferred;
			break;
		}

		return measurement;
	}

	//移动 表盘 移动
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!isEnabled){
				pressed_x = event.getX();
				pressed_y = event.getY();
	
				//判断点击点是否在球上
				if (isInJog(pressed_x, pressed_y))
					pressed = true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			pressed = false;
			break;
		case MotionEvent.ACTION_MOVE://移jog动位置
			if (!isEnabled){
				// Moves count only when the gesture began on the thumb.
				if (pressed)
					moveTo(event.getX(), event.getY());
			}else{
				pressed = false;
			}
			break;
		}
		// Consuming every event keeps the move and up events of the gesture coming to this view.
		return true;
	}

	@Override
	public boolean isPressed() {
		return pressed;
	}

	//初始化
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		cx = getWidth() / 2;
		cy = getHeight() / 2;
		// The radius is the smaller half-side minus half the thumb height; e.g. a 400x400 view
		// with a 60 px tall thumb gives r = 200 - 30 = 170.
		r = (cx < cy ? cx : cy);
		r -= bmp_jog.getHeight() / 2;
		// Moves the gradient's centre from 0,0 to the view centre.
		mMatrix.setTranslate((float) cx, (float) cy);
		mShaderEnabled.setLocalMatrix(mMatrix);
		// Recomputes the thumb point for the new centre and radius.
		setPosition(jogPosition);
	}

	private void moveTo(final double x, final double y) {
		final int hw = bmp_jog.getWidth() / 2;
		final int hh = bmp_jog.getHeight() / 2;
		// Only the touch's angle from the centre is used, so the thumb lands on the ring wherever
		// the finger is.
		double radian = Math.atan2(y - cy, x - cx);
		//求此时触摸点的弧度
		double degree = 180 * radian / Math.PI;
		degree = stdDegree(degree);

		//求新的jog坐标点 圆上一点
		final Point pt = degreeToPoint(degree);
		jog_x = pt.x;
		jog_y = pt.y;

		//求新的当前position
		double dx = jog_x - cx;
		double dy = jog_y - cy;
		// The angle is taken again from the truncated thumb point, not from the raw touch.
		degree = Math.atan2(dy, dx) * 180 / Math.PI;
		degree = stdDegree(degree);
		// Adding 90 turns the top of the ring (270) into 0; e.g. a touch straight right of centre
		// gives 0 + 90 = 90, and 90 / 360 * 100 = 25.
		degree += 90;

		degree = stdDegree(degree);
		// Truncation with degree below 360 gives at most max - 1 here; max itself is reached only
		// through setPosition.
		jogPosition = (int) (degree / 360 * jogMaxPosition);

		//通知监听器并重绘
		if (movedListener != null && pressed)
			movedListener.OnJogMoved(this);
		invalidate();
	}

	/**
	 * Folds any angle into [0, 360) by whole turns; e.g. -90 becomes 270 and 450 becomes 90.
	 */
	private double stdDegree(double degree) {
		while (degree < 0)
			degree += 360;
		while (degree >= 360)
			degree -= 360;
		return degree;
	}

	private Point radToPoint(double radian) {
		final double dx = cx + Math.cos(radian) * r;
		final double dy = cy + Math.sin(radian) * r;
		// Casting to int truncates the thumb centre to whole pixels.
		return new Point((int) dx, (int) dy);
	}

	private Point degreeToPoint(double degree) {
		degree = stdDegree(degree);
		double radian = Math.PI * degree / 180;
		return radToPoint(radian);
	}

	public int getPosition() {
		return jogPosition;
	}

	/**
	 * Clamps pos into [0, max] and inverts moveTo's mapping; e.g. 25 of 100 gives 270 + 90 = 360,
	 * folded to 0 degrees, the point right of centre.
	 */
	public void setPosition(final int pos) {
		int mPosition = pos;
		if (mPosition > jogMaxPosition)
			mPosition = (int) jogMaxPosition;
		else if (mPosition < 0)
			mPosition = 0;

		jogPosition = mPosition;
		final double deg = 270 + mPosition / jogMaxPosition * 360;
		final double degree = stdDegree(deg);
		final Point pt = degreeToPoint(degree);
		jog_x = pt.x;
		jog_y = pt.y;

		// The listener hears of programmatic changes only while a touch on the thumb is in
		// progress.
		if (movedListener != null && pressed)
			movedListener.OnJogMoved(this);
		invalidate();
	}

	/**
	 * Does not move the thumb; the new range applies on the next setPosition or move.
	 */
	public void setMaxPosition(final int max) {
		jogMaxPosition = max;
	}

	/**
	 * The hit box is the thumb as drawn, centred on jog_x, jog_y, plus a 20 pixel margin on every
	 * side.
	 */
	private boolean isInJog(final double x, final double y) {
		int aspace = 20;
		int hw = bmp_jog.getWidth() / 2;
		int hh = bmp_jog.getHeight() / 2;
		return (x > jog_x - hw - aspace && x < jog_x + hw + aspace && y > jog_y - hh - aspace && y < jog_y
				+ hh + aspace);
	}

	private double distance(final double x1, final double y1, final double x2, final double y2) {
		return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	public void setOnJogMovedListener(final OnJogMovedListener listener) {
		movedListener = listener;
	}

	/**
	 * Each call draws the gradient at the current angle, then steps the angle back 5 degrees,
	 * wrapping to 360 once it drops below 0, so repeated calls spin the colours; translating after
	 * the rotation keeps the sweep centred on cx, cy.
	 */
	public void rotate() {

		mMatrix.setRotate(mRotate);
		mMatrix.postTranslate((float) cx, (float) cy);
		mPaint.getShader().setLocalMatrix(mMatrix);
		mRotate -= 5;
		if(mRotate<0){
			mRotate=360;
		}
		invalidate();
	}

	@Override
	public boolean isEnabled() {
		return isEnabled;
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The ring is stroked 35 px wide along radius r, under the thumb, which is drawn centred
		// on jog_x, jog_y.
		canvas.drawCircle((int) cx,(int) cy,(float) r, mPaint);// 绘制圆圈，进度条背景
		canvas.drawBitmap(bmp_jog, (float) (jog_x - bmp_jog.getWidth() / 2), (float) (jog_y - bmp_jog.getHeight() / 2), null);
	}

}
