/*
 * Background thread that opens the socket to the activity's address and port. On success it starts
 * the read and write loops on two new threads, through UiUpdateTask codes 2 and 3. If the
 * connection fails, it returns to the menu unless the session is already closing.
 */
package desktop;

import com.talviro.client.DesktopActivity;

import java.io.IOException;
import java.net.Socket;

public final class ConnectThread extends Thread {

	public final DesktopActivity activity;
	public volatile boolean connected;

	public ConnectThread(final DesktopActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			// The socket must be stored before either loop starts, because both loops read
			// activity.socket.
			activity.socket = new Socket(activity.address, activity.port);
			activity.readThread = new Thread(new UiUpdateTask(activity, 2));
			activity.readThread.start();
			activity.writeThread = new Thread(new UiUpdateTask(activity, 3));
			activity.writeThread.start();
		} catch (IOException e) {
			e.printStackTrace();
			// closing is set by the close and cancel buttons, so a failure after the user left is
			// not reported.
			if (!activity.closing) {
				activity.returnToMenu(false);
			}
		}
	}
}
