/*
 * Shows a cropped copy of a bitmap in its own sub-panel window, which follows the finger during a
 * drag. The constructor crops the bitmap and keeps the touch offset. show adds the window at the
 * touch point, move repositions it, and remove takes it out. show must run before move, because
 * the layout params are only created there.
 */
package com.taltarix.wenjin.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * 拖动时跟随手指的浮动图片
 */
public class DragView extends ImageView {

	private WindowManager windowManager;
	private WindowManager.LayoutParams params;
	private int registrationX, registrationY;

	/**
	 * @param registrationX,registrationY 触点在图片中的位置
	 * @param left,top,width,height 从bitmap中截取的区域
	 */
	public DragView(Context context, Bitmap bitmap, int registrationX, int registrationY, int left, int top, int width,
			int height) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		this.registrationX = registrationX;
		this.registrationY = registrationY;
		setImageBitmap(Bitmap.createBitmap(bitmap, left, top, width, height));
	}

	/** 在触点处显示 **/
	public void show(IBinder windowToken, int touchX, int touchY) {
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		// LEFT|TOP gravity makes x and y offsets from the top-left corner, so they can be taken
		// straight from touch coordinates.
		params.gravity = Gravity.LEFT | Gravity.TOP;
		// Subtracting the registration point keeps the grabbed spot under the finger: a touch at
		// (300, 500) with registration (40, 20) puts the top-left corner at (260, 480).
		params.x = touchX - registrationX;
		params.y = touchY - registrationY;
		// The token ties the sub-panel window to the window that owns it.
		params.token = windowToken;
		windowManager.addView(this, params);
	}

	/** 跟随手指 **/
	public void move(int touchX, int touchY) {
		params.x = touchX - registrationX;
		params.y = touchY - registrationY;
		windowManager.updateViewLayout(this, params);
	}

	public void remove() {
		windowManager.removeView(this);
	}
}
