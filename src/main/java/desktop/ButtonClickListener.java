package desktop;

import android.content.Intent;
import android.view.View;

import com.talviro.client.DesktopActivity;
import com.talviro.client.FullscreenActivity;

public final class ButtonClickListener implements View.OnClickListener {

	public final DesktopActivity activity;
	public final int code;

	public ButtonClickListener(final DesktopActivity activity, final int code) {
		this.activity = activity;
		this.code = code;
	}

	/**
	 * close (0) and cancel (1) both end the session and go back to the menu
	 */
	@Override
	public void onClick(final View view) {
		// Set before finishing, so threads that see the socket drop neither report an error nor go
		// back to the menu again.
		activity.closing = true;
		activity.finish();
		activity.startActivity(new Intent(activity, FullscreenActivity.class));
	}
}
