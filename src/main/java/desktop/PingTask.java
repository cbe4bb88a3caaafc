/*
 * Timer task that adds a PING event to the view's action queue. It does so only when
 * activity.lastActivity is at least one second old, so an idle connection still carries traffic.
 */
package desktop;

import com.talviro.client.DesktopActivity;

import events.ActionEvent;

import java.util.Date;
import java.util.TimerTask;

public final class PingTask extends TimerTask {

	public final DesktopActivity activity;
	public Date lastPing;

	public PingTask(final DesktopActivity activity, final Date lastPing) {
		this.activity = activity;
		this.lastPing = lastPing;
	}

	/**
	 * keeps the connection alive when nothing has been sent for a second
	 */
	@Override
	public void run() {
		final Date now = new Date();
		// For example, a last activity 1000 ms ago queues a ping and 999 ms does not.
		if (now.getTime() - activity.lastActivity.getTime() >= 1000) {
			final ActionEvent event = new ActionEvent();
			event.action = "PING";
			activity.viewRender.getActionEvents().add(event);
			lastPing = now;
		}
	}
}
