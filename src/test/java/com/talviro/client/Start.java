/*
 * Test helpers shared with ClientTest, plus a runnable scenario. The scenario launches the desktop
 * through the menu against an address and port taken from system properties, then prints its state
 * while the session runs for the given seconds. Unless the activity has already finished, it then
 * swipes from the right edge and clicks close. Background threads post UI work to the main looper,
 * which runs only when the helpers idle it.
 */
package com.talviro.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The app's start in Robolectric, its host here: the menu, Connect, the desktop, then the close button.
 * mvn test -Dtest=Start [-Daddress=127.0.0.1] [-Dport=2046] [-Dseconds=3]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		final ActivityController<DesktopActivity> controller =
				launch(System.getProperty("address", "127.0.0.1"), System.getProperty("port", "2046"));
		final DesktopActivity activity = controller.get();
		print(activity);
		// Waits for either a first frame or a failed connect that finishes the activity.
		waitFor(() -> activity.viewRender.surface != null || activity.isFinishing(), 15);
		// Prints about once a second; waitFor returns early when the activity finishes, which ends
		// the loop.
		for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 3);
				System.currentTimeMillis() < end && !activity.isFinishing(); ) {
			waitFor(activity::isFinishing, 1);
			print(activity);
		}
		if (!activity.isFinishing()) {
			swipe(activity, activity.display.getWidth() - 5);
			System.out.println("swiped from the right edge: close button shown " + shown(activity.closeButton));
			activity.closeButton.performClick();
		}
		print(activity);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}

	static ActivityController<DesktopActivity> launch(final String address, final String port) {
		final FullscreenActivity menu = Robolectric.setupActivity(FullscreenActivity.class);
		((EditText) menu.findViewById(R.id.address)).setText(address);
		((EditText) menu.findViewById(R.id.port)).setText(port);
		menu.findViewById(R.id.btn_connect).performClick();
		// The intent the menu started is handed to the desktop controller, whose setup brings the
		// activity to resumed and visible.
		return Robolectric.buildActivity(DesktopActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
	}

	/** runs the main looper till the condition holds, for at most the given seconds */
	static boolean waitFor(final BooleanSupplier condition, final int seconds) throws InterruptedException {
		final long end = System.currentTimeMillis() + 1000L * seconds;
		// The do loop checks the condition at least once, even with zero seconds.
		do {
			// Posted UI updates run only here, so every check follows an idle.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	static void swipe(final DesktopActivity activity, final float startX) {
		activity.viewRender.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, startX, 100, 0));
		// Moves left by twice swipeThreshold at the same height, so the distance clears the
		// threshold.
		activity.viewRender.dispatchTouchEvent(
				MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, startX - 2 * activity.swipeThreshold, 100, 0));
	}

	static boolean shown(final View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	static void print(final DesktopActivity activity) {
		System.out.println("status: " + activity.statusText.getText() + ", progress shown " + shown(activity.progressLayout)
				+ (activity.viewRender.surface == null ? ", no frame" : ", frame " + activity.viewRender.surface.getWidth()
				+ "x" + activity.viewRender.surface.getHeight() + " in a view of " + activity.viewRender.getWidth() + "x"
				+ activity.viewRender.getHeight() + ", cursor " + activity.viewRender.cursorX + "," + activity.viewRender.cursorY));
		// Drains every started intent, printing the URI for browser intents and the short class
		// name for activity ones.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			System.out.println("started " + (intent.getData() != null ? intent.getData() : intent.getComponent().getShortClassName()));
		}
	}
}
