/*
 * Runnable that shows a long toast: the outdated message when outdated is true, the
 * connection-failed message otherwise. A Toast needs a thread with a Looper, so this runs on the
 * UI thread.
 */
package desktop;

import android.widget.Toast;

import com.talviro.client.DesktopActivity;
import com.talviro.client.R;

public final class ErrorDialogTask implements Runnable {

	public final DesktopActivity activity;
	public final boolean outdated;
	public final int code;

	public ErrorDialogTask(final DesktopActivity activity, final boolean outdated, final int code) {
		this.activity = activity;
		this.outdated = outdated;
		this.code = code;
	}

	@Override
	public void run() {
		Toast.makeText(activity, outdated ? R.string.outdated : R.string.connection_failed, Toast.LENGTH_LONG).show();
	}
}
