/*
 * Custom view that stretches the latest desktop frame over its whole area and draws a red cursor
 * dot on top. It also holds the thread-safe queue of outgoing ActionEvents. A size change adds a
 * SCALE event to that queue. Other code sets surface and the cursor coordinates from outside, then
 * calls invalidate to redraw.
 */
package com.talviro.client.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import events.ActionEvent;

import java.util.concurrent.LinkedBlockingQueue;

public class ViewRender extends View {

	public final LinkedBlockingQueue<ActionEvent> actionEvents = new LinkedBlockingQueue<>();
	public final Paint cursorPaint = new Paint();
	public final Rect frame = new Rect();

	public Bitmap surface;
	public int cursorX, cursorY;

	public ViewRender(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		cursorPaint.setColor(Color.RED);
	}

	public final LinkedBlockingQueue<ActionEvent> getActionEvents() {
		return actionEvents;
	}

	/**
	 * asks the server for frames of the new size
	 */
	@Override
	protected final void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
		final ActionEvent event = new ActionEvent();
		event.action = "SCALE";
		event.width = width;
		event.height = height;
		// density is the display's scale factor; under Robolectric it is 1.0, which the test sees
		// as "1|SCALE|70|150|1.0".
		event.scale = getResources().getDisplayMetrics().density;
		actionEvents.add(event);
	}

	@Override
	protected final void onDraw(final Canvas canvas) {
		if (surface == null) {
			return;
		}
		frame.set(0, 0, getWidth(), getHeight());
		canvas.drawBitmap(surface, null, frame, null);
		final float radius = 6 * getResources().getDisplayMetrics().density;
		// The cursor is in frame pixels and is scaled by view size over frame size. For example, x
		// 35 in a 70-wide frame on a 140-wide view lands at 70.
		canvas.drawCircle(cursorX * getWidth() / (float) surface.getWidth(),
				cursorY * getHeight() / (float) surface.getHeight(), radius, cursorPaint);
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		// Returns true to take every touch, so later events of the same gesture keep coming to
		// this view.
		return true;
	}
}
