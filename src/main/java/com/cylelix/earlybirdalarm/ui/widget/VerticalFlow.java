/*
 * List that gives each child a depth effect and snaps rows into place when scrolling stops.
 * getChildStaticTransformation fades each child and pushes it back along the camera's z axis
 * according to its distance from the list's middle. The scroll listener records the first visible
 * position, and on idle posts alignCenterRunnable, which picks the nearest row and eases its top
 * to zero over several handler passes. Rows are a third of the list height, a size also handed to
 * the adapter in onSizeChanged.
 */
package com.cylelix.earlybirdalarm.ui.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cylelix.earlybirdalarm.ui.adapter.AlarmItemAdapter;

public class VerticalFlow extends ListView{
	
	private int mVerticalFlowCenter;
	private int firstItem;

	private Handler handler;
	private Camera mCamera = new Camera();
	private int itemHeight;

	//构造函数
	public VerticalFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Used until onSizeChanged replaces it with a third of the view height.
		itemHeight = 250;
		firstItem = 0;

		// Without this the framework does not call getChildStaticTransformation.
		setStaticTransformationsEnabled(true);
		handler = new Handler();

		//设置子项目滚动监听器
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				firstItem = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
					case OnScrollListener.SCROLL_STATE_IDLE://空闲状态，开始对齐中央
						handler.post(alignCenterRunnable);
						break;
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://触摸滚动，移除对齐任务
						// A new drag cancels any alignment still running so the two do not fight
						// over the scroll offset.
						handler.removeCallbacks(alignCenterRunnable);
						break;
					default:
						break;
				}
			}

		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops pending alignment passes so none run after the view leaves the window.
		handler.removeCallbacks(alignCenterRunnable);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Any visibility change also stops an alignment in progress.
		handler.removeCallbacks(alignCenterRunnable);
	}

	/**
	 * 取得竖直环绕的中心 */
	private int getCenterOfVerticalFlow() {
		// Half the content height below the top padding: the middle of the content area.
		return (int) ((getHeight() - getPaddingTop() - getPaddingBottom()) * 0.5 + getPaddingTop());
	}

	/** *取得某个view中心 */
	private static int getCenterOfView(View view) {
		return view.getTop() + view.getHeight() / 2;
	}

	//子项的静态变换
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// Distance is measured between centres in list coordinates; children must be ViewGroups
		// with AbsListView layout params, as transformImageBitmap casts both.
		final int childCenter = getCenterOfView(child);
		final int childHeight = child.getHeight();

		t.clear();

		t.setTransformationType(Transformation.TYPE_MATRIX);

		if (childCenter == mVerticalFlowCenter) {
			// 子项在中央，不做偏移
			transformImageBitmap((ViewGroup) child, t, 0);
		} else {
			int diff = Math.abs(mVerticalFlowCenter - childCenter);

			transformImageBitmap((ViewGroup) child, t, diff);
		}

		return true;
	}

	//大小变化
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mVerticalFlowCenter = getCenterOfVerticalFlow();
		// The adapter must be an AlarmItemAdapter and must be set before the first size change, or
		// this cast and call fail.
		AlarmItemAdapter adapter = (AlarmItemAdapter) getAdapter();
		adapter.setSize(w, h / 3);
		// Three rows fill the list, so with no padding a row at offset itemHeight has its centre
		// on the list centre.
		itemHeight = h / 3;
	}

	//画面变化
	private void transformImageBitmap(ViewGroup child, Transformation t, int centerDistance) {
		mCamera.save();
		final Matrix imageMatrix = t.getMatrix();
		final AbsListView.LayoutParams params = (AbsListView.LayoutParams) child.getLayoutParams();
		final int imageHeight = params.height;
		final int imageWidth = params.width;

		// Alpha falls linearly from 1 at the middle to 0 at the content edge; e.g. with a middle
		// at 300, a child 150 px away gets 0.5.
		float alpha = 1.0f - centerDistance / (float) getCenterOfVerticalFlow();
		if (centerDistance > getCenterOfVerticalFlow())
			alpha = 0;
		t.setAlpha(alpha);

		// Depth is capped at one row height, so rows further away shrink no more.
		centerDistance = centerDistance > itemHeight ? itemHeight : centerDistance;

		//z轴是正对屏幕的轴
		mCamera.translate(0.0f, 0.0f, centerDistance);

		mCamera.getMatrix(imageMatrix);
		// Shifting to the child's centre before the camera matrix and back after makes the depth
		// scale about the child's middle rather than its top-left corner.
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
		mCamera.restore();
	}

	//对齐到中央的任务
	private Runnable alignCenterRunnable = new Runnable() {
		@Override
		public void run() {
			View view = getChildAt(0);
			if (view != null) {
				int top = view.getTop();
				int da = 2;
				int select = firstItem;

				// A first row more than half scrolled off snaps to the next row, and one pushed
				// down by half a row snaps to the previous; top then becomes the offset of the
				// chosen row.
				if (top <= -itemHeight / 2) {
					select = firstItem + 1;
					top += itemHeight;
				} else if (top >= itemHeight / 2) {
					select = firstItem - 1;
					top -= itemHeight;
				}

				// Halves the offset each pass until it is within 2 px, then sets it to 0; e.g. 70
				// goes 35, 17, 8, 4, 2, then 0.
				if (top != 0 && (top > da || top < -da)) { //平滑转动

					top /= da;
					setSelectionFromTop(select, top);

					handler.post(alignCenterRunnable);
				} else
					setSelectionFromTop(select, 0);
			}
		}
	};

	/** 让选项到中央 */
	public void setSelectionToCenter(int position) {
		// Offsets the row by one row height, which places it in the middle third.
		setSelectionFromTop(position, itemHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return super.onTouchEvent(me);
	}
}
