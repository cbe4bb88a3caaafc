/*
 * Runnable whose code picks one action on the activity. Code 0 copies the decoded bitmap and
 * cursor into the view and redraws. Codes 1 and 9 show and hide the progress layout, 4 hides the
 * close button, and 8 sets the waiting status. Codes 2 and 3 run the blocking read and write
 * loops, and 5 waits for the connection.
 */
package desktop;

import android.view.View;

import com.talviro.client.DesktopActivity;
import com.talviro.client.R;

public final class UiUpdateTask implements Runnable {

	public static final long CONNECT_TIMEOUT = 10000;

	public final DesktopActivity activity;
	public final int code;

	public UiUpdateTask(final DesktopActivity activity, final int code) {
		this.activity = activity;
		this.code = code;
	}

	@Override
	public void run() {
		switch (code) {
			case 0:
				// Codes that touch views must run on the UI thread; codes 2, 3 and 5 block and
				// belong on background threads.
				activity.viewRender.surface = activity.bitmap;
				activity.viewRender.cursorX = activity.cursorX;
				activity.viewRender.cursorY = activity.cursorY;
				activity.viewRender.invalidate();
				break;
			case 1:
				activity.progressLayout.setVisibility(View.VISIBLE);
				break;
			case 2:
				DesktopActivity.readLoop(activity, activity.socket);
				break;
			case 3:
				DesktopActivity.writeLoop(activity, activity.socket);
				break;
			case 4:
				activity.closeButton.setVisibility(View.GONE);
				break;
			case 5:
				// Polls every 100 ms for up to ten seconds. If by then the connect thread has not
				// set connected and the session is not closing, closed or finishing, it returns to
				// the menu.
				final long end = System.currentTimeMillis() + CONNECT_TIMEOUT;
				while (!connectedOrGone() && System.currentTimeMillis() < end) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// An interrupt ends the wait without returning to the menu.
						return;
					}
				}
				if (!connectedOrGone()) {
					activity.returnToMenu(false);
				}
				break;
			case 8:
				activity.statusText.setText(R.string.waiting);
				break;
			case 9:
				activity.progressLayout.setVisibility(View.GONE);
				break;
		}
	}

	private boolean connectedOrGone() {
		return activity.connectThread.connected || activity.closing || activity.closed || activity.isFinishing();
	}
}
