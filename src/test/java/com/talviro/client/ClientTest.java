/*
 * Robolectric tests for the menu and desktop screens, run against a local ServerSocket on a free
 * port. A test either leaves the listener unaccepting (open), hands accepted connections to
 * DesktopServer (serve), or writes raw protocol bytes itself. It then polls with Start.waitFor,
 * which idles the main looper between checks. The assertions cover views, the messages the server
 * received, started intents and toasts. After each test, close shuts the listener and ends any
 * launched activity.
 */
package com.talviro.client;

import static com.talviro.client.Start.launch;
import static com.talviro.client.Start.shown;
import static com.talviro.client.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import stubs.DesktopServer;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

	private ServerSocket listener;
	private volatile Socket client;
	private DesktopServer server;
	private ActivityController<DesktopActivity> controller;

	@Before
	public void listen() throws IOException {
		// Port 0 asks the system for any free port, which open reads back through getLocalPort.
		listener = new ServerSocket(0);
	}

	@After
	public void close() throws IOException {
		listener.close();
		if (controller != null) {
			// Takes an activity launched by the test through the rest of its lifecycle, so no
			// session is left running into the next test.
			controller.pause().stop().destroy();
		}
	}

	/** the app on the listener's port, a connection the listener has not accepted yet counting as open */
	private DesktopActivity open() {
		// Launches through the menu as a user would, so the intent carries the same extras the app
		// builds.
		controller = launch("127.0.0.1", String.valueOf(listener.getLocalPort()));
		return controller.get();
	}

	/** the app served by the stand-in, which gets each connection after the first dropped ones */
	private DesktopActivity serve(final int dropped, final String... links) {
		server = new DesktopServer(Arrays.asList(links));
		// Accepts connections in a loop on a background thread. Each accepted socket is closed by
		// try-with-resources, straight away for the first dropped ones. client keeps the latest
		// socket so a test can cut it.
		new Thread(() -> {
			try {
				for (int i = 0; ; i++) {
					// client is volatile because this thread writes it and the test thread reads
					// it.
					try (Socket accepted = client = listener.accept()) {
						if (i >= dropped) {
							server.serve(accepted);
						}
					}
				}
			} catch (IOException e) {
				// the listener or the client was closed
			}
		}).start();
		return open();
	}

	private static boolean frameShown(final DesktopActivity activity) throws InterruptedException {
		// A frame counts as shown once a bitmap has reached the view.
		return waitFor(() -> activity.viewRender.surface != null, 15);
	}

	private static void assertBackToMenu(final DesktopActivity activity, final String toast) throws InterruptedException {
		// The test waits for the menu intent before checking the activity's state.
		assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 15));
		// Runs UI work still queued, so a toast posted along with the return is in place before it
		// is checked. A null toast argument means no toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(FullscreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuStartsTheDesktopWithTheTypedAddressAndPort() {
		// setupActivity runs create, start and resume, so the layout and the click listener exist.
		final FullscreenActivity menu = Robolectric.setupActivity(FullscreenActivity.class);
		((EditText) menu.findViewById(R.id.address)).setText("desktop.example");
		((EditText) menu.findViewById(R.id.port)).setText("2050");
		menu.findViewById(R.id.btn_connect).performClick();
		final Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(DesktopActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("desktop.example", intent.getStringExtra("address"));
		assertEquals(2050, intent.getIntExtra("port", 0));
		((EditText) menu.findViewById(R.id.port)).setText("");
		menu.findViewById(R.id.btn_connect).performClick();
		assertFalse(shadowOf(menu).getNextStartedActivity().hasExtra("port"));
	}

	@Test
	public void showsTheDesktopFramesAndCursor() throws Exception {
		final DesktopActivity activity = serve(0);
		assertTrue(frameShown(activity));
		// DesktopServer records each message without its '#' delimiters, and INIT comes first.
		assertTrue(server.received.get(0).startsWith("1|INIT|"));
		assertEquals(activity.getString(R.string.waiting), activity.statusText.getText().toString());
		assertFalse(shown(activity.progressLayout));
		// The stub draws frames at the requested size with the cursor at the centre. So the frame
		// matches the view, and the cursor is at half of each side.
		assertEquals(activity.viewRender.getWidth(), activity.viewRender.surface.getWidth());
		assertEquals(activity.viewRender.getHeight(), activity.viewRender.surface.getHeight());
		assertEquals(activity.viewRender.getWidth() / 2, activity.viewRender.cursorX);
		assertEquals(activity.viewRender.getHeight() / 2, activity.viewRender.cursorY);
	}

	@Test
	public void aNewSizeBringsAFrameOfThatSize() throws Exception {
		final DesktopActivity activity = serve(0);
		assertTrue(frameShown(activity));
		// The new layout triggers onSizeChanged, which queues SCALE. In the reply, the
		// little-endian cursor x int begins with byte 35, the same as the '#' delimiter, so the
		// reader must not split on it.
		activity.viewRender.layout(0, 0, 70, 150); // the cursor's x, 35, is the header's '#'
		// Waits on both the width and cursorY, since the old frame stays shown until the new one
		// is decoded.
		assertTrue(waitFor(() -> activity.viewRender.surface.getWidth() == 70 && activity.viewRender.cursorY == 75, 10));
		assertEquals(150, activity.viewRender.surface.getHeight());
		assertEquals(35, activity.viewRender.cursorX);
		assertTrue(server.received.contains("1|SCALE|70|150|1.0"));
	}

	@Test
	public void anIdleConnectionSendsPing() throws Exception {
		serve(0);
		// With no other traffic, PingTask queues a ping once a second has passed since the last
		// activity.
		assertTrue(waitFor(() -> server.received.contains("1|PING"), 10));
	}

	@Test
	public void opensHttpLinksInTheBrowserAndIgnoresOtherSchemes() throws Exception {
		// The javascript link comes first and must start nothing. Only the https link becomes a
		// browsable VIEW intent, and the final assertNull checks that nothing else started.
		final DesktopActivity activity = serve(0, "javascript:alert(1)", "https://example.org/page");
		assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 15));
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("https://example.org/page", intent.getDataString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aLinkAndAFrameInOneReadAreBothTaken() throws Exception {
		// The length is written as a little-endian int, so its first byte is '#' too. The client
		// must find the end of the payload by the length, not by scanning for '#'.
		final String link = "https://example.org/page/0123456789"; // its size, 35, is the header's '#'
		new Thread(() -> {
			try (Socket accepted = listener.accept()) {
				final ByteArrayOutputStream both = new ByteArrayOutputStream();
				DesktopServer.send(both, "LINK", link.getBytes(StandardCharsets.US_ASCII));
				// Both messages go in one buffer and one write, so the client can receive them in
				// a single read and must take both.
				DesktopServer.sendImage(both, 40, 30, 1);
				accepted.getOutputStream().write(both.toByteArray());
				Thread.sleep(500); // the same again brings the next read
				accepted.getOutputStream().write(both.toByteArray());
				// Reads until the client closes, which keeps the socket open in the meantime.
				while (accepted.getInputStream().read() != -1) { }
			} catch (IOException | InterruptedException e) {
				// the client was closed
			}
		}).start();
		final DesktopActivity activity = open();
		assertTrue(frameShown(activity));
		assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void aSwipeFromTheRightEdgeShowsCloseWhichEndsTheSession() throws Exception {
		final DesktopActivity activity = serve(0);
		assertTrue(frameShown(activity));
		// A swipe from mid-screen must not show close; one starting 5 px inside the right edge
		// must.
		Start.swipe(activity, activity.display.getWidth() / 2);
		assertFalse(shown(activity.closeButton));
		Start.swipe(activity, activity.display.getWidth() - 5);
		assertTrue(shown(activity.closeButton));
		// Two seconds of looper time hide the close button again, and clicking it afterwards still
		// ends the session.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(shown(activity.closeButton));
		activity.closeButton.performClick();
		assertBackToMenu(activity, null);
		// After closing, the write loop thread must end.
		assertTrue(waitFor(() -> !activity.writeThread.isAlive(), 5));
		// The queue is cleared, then the test waits past the one-second ping interval. An empty
		// queue afterwards shows that no PingTask is still adding events.
		activity.viewRender.getActionEvents().clear();
		Thread.sleep(1500);
		assertTrue(activity.viewRender.getActionEvents().isEmpty()); // the ping timer stopped with the write loop
	}

	@Test
	public void cancelWhileConnectingGoesBackWithNoError() throws Exception {
		// Nothing accepts the connection, so the activity stays in its connecting state with the
		// progress layout shown.
		final DesktopActivity activity = open();
		assertTrue(shown(activity.progressLayout));
		activity.findViewById(R.id.btn_cancel).performClick();
		// Cancel goes back with no toast.
		assertBackToMenu(activity, null);
	}

	@Test
	public void noServerShowsTheErrorAndGoesBack() throws Exception {
		// With the listener closed, the connect itself fails with an IOException.
		listener.close();
		final DesktopActivity activity = open();
		assertBackToMenu(activity, activity.getString(R.string.connection_failed));
	}

	@Test
	public void aServerThatNeverAnswersShowsTheErrorAndGoesBack() throws Exception {
		// The socket connects into the listener's backlog, but no answer or frame ever comes. The
		// test expects the connection-failed return within 15 seconds.
		final DesktopActivity activity = open();
		assertBackToMenu(activity, activity.getString(R.string.connection_failed));
	}

	@Test
	public void aDroppedConnectionReconnectsAndAGoneServerGoesBack() throws Exception {
		// serve(1) drops the first accepted connection, so a frame shows only if the client
		// connects again.
		final DesktopActivity activity = serve(1);
		assertTrue(frameShown(activity));
		assertTrue(server.received.get(0).startsWith("1|INIT|"));
		// With both the listener and the live connection closed, nothing is left to reconnect to,
		// and the session must end with the error.
		listener.close();
		client.close();
		assertBackToMenu(activity, activity.getString(R.string.connection_failed));
	}
}
