/*
 * Runs a remote desktop view over one TCP socket, with a read thread and a write thread sharing
 * this activity's fields after a ConnectThread is started. readLoop joins socket reads into a
 * pending buffer and parses '#'-delimited IMAGE packets into a reused Bitmap. It opens http or
 * https LINK packets in a browser. writeLoop sends queued action events as ASCII frames while a
 * ping task runs each second. The disconnecting, closing and closed flags tell both loops whether
 * to stop quietly, reconnect or return to the menu; reconnect and stopConnection tear the socket
 * and threads down.
 */
package com.talviro.client;

import desktop.ButtonClickListener;
import desktop.ConnectThread;
import desktop.ErrorDialogTask;
import desktop.PingTask;
import desktop.UiUpdateTask;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import events.ActionEvent;

import com.talviro.client.rendering.ViewRender;

import base.BaseActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;

public class DesktopActivity extends BaseActivity implements View.OnTouchListener {

	public static final int DEFAULT_FLAG = 0;

	/**
	 * Shutdown flags shared across threads: writeLoop stops on disconnecting or closing, and
	 * readLoop stops on closed or closing. reconnect and onDestroy set closed and disconnecting,
	 * so neither loop then reconnects or returns to the menu.
	 */
	public  boolean
			disconnecting,
			closing,
			closed;

	/**
	 * Updated by writeLoop for each event it sends.
	 */
	public Date lastActivity = new Date();
	public Bitmap bitmap;

	public String address;
	public Integer port;
	public Thread readThread, writeThread;
	public float touchStartX;
	public View closeButton;
	public ViewRender viewRender;
	public Display display;
	public int swipeThreshold;
	public LinearLayout progressLayout;
	public TextView statusText;

	public OutputStream    outputStream;
	public OutputStreamWriter outputWriter;
	public InputStream inputStream;
	public Timer       pingTimer;

	public int cursorX = 0;
	public int cursorY = 0;
	public Handler handler;

	public ActionEvent currentEvent;
	public Socket      socket;

	/**
	 * Posted with a 2000 ms delay by onTouch after the close button is shown.
	 */
	public final UiUpdateTask hideCloseButtonTask = new UiUpdateTask(this, 4);

	/**
	 * Reconnect attempts since the last complete packet. readLoop resets it to 0 after each
	 * decoded image or handled link, and it retries with no other cause only while the count is
	 * below 1.
	 */
	public int retryCount = 0;

	public ConnectThread connectThread;

	/**
	 * wait till we get a response from the server
	 * display the image return by the server
	 */
	public static void readLoop(final DesktopActivity activity, final Socket socket) {
		Log.d("readLoop", "started");
		activity.runOnUiThread(new UiUpdateTask(activity, 8));

		if (socket == null) {
			Log.e("readLoop", "socket is closed.");
			return;
		}

		// pendingImageSize stays -1 until an IMAGE header has been parsed; pending holds bytes not
		// yet consumed from earlier reads.
		int readSize = 0;
		int pendingImageSize = -1;
		byte[] pending = new byte[0];

		// set once the first chunk has been read from the socket
		boolean socketFirstRead = false;

		Exception e = null;

		try {
			activity.inputStream = socket.getInputStream();

			if (activity.inputStream == null) {
				Log.e("readLoop", "socketInputStream is null");
				return;
			}

			final int bufferSize = socket.getReceiveBufferSize();
			final byte[] buffer = new byte[bufferSize];

			// The read blocks until data arrives; closing the socket from stopConnection makes it
			// throw, so the loop is left through the catch blocks.
			while ((socket.isConnected()) && (readSize = socket.getInputStream().read(buffer)) != -1) {
				if (activity.closed || activity.closing) {
					return;
				}

				if (!socketFirstRead) {
					activity.connectThread.connected = true;
					activity.runOnUiThread(new UiUpdateTask(activity, 9));
					socketFirstRead = true;
				}

				// message need to be extended as readSize is more than 0
				final byte[] data = new byte[pending.length + readSize];

				// Each read is appended to the leftover bytes, so a packet split over several
				// reads is handled once it is complete.
				System.arraycopy(pending, 0, data, 0, pending.length);
				System.arraycopy(buffer, 0, data, pending.length, readSize);

				// A header is parsed only when no image is pending and at least 20 bytes are
				// present. That is the length of an IMAGE header: '#', the five-letter method,
				// '#', three 4-byte ints and '#'. Example: '#IMAGE#' puts i at 6, so the method is
				// bytes 1 to 5 and the ints start at 7.
				if (pendingImageSize == -1 && data.length >= 20) {
					final int last = data.length - 1;

					// locate the '#' separators of the packet header
					int i = 1;
					while (i < last && data[i] != '#') i++;
					// k stops at the '#' after the header ints, or earlier if one of the int bytes
					// equals '#'.
					int k = i + 1;
					while (k < last && data[k] != '#') k++;
					int next = k;
					while (++next < last && data[next] != '#') { }
					while (++next < last && data[next] != '#') { }

					final byte[] methodArray = Arrays.copyOfRange(data, 1, i);
					final String method = new String(methodArray, "ASCII");

					final int dataStart = i + 1;
					final byte[] dataArray = Arrays.copyOfRange(data, dataStart, k);

					// The ints are little-endian: cursor X, cursor Y, then the image byte length.
					ByteBuffer b = ByteBuffer.wrap(dataArray);
					b.order(ByteOrder.LITTLE_ENDIAN);
					if (method.equals("IMAGE")) {
						try {
							activity.cursorX = b.getInt();
							activity.cursorY = b.getInt();
							pendingImageSize = b.getInt();
						} catch (BufferUnderflowException ex) {
							ex.printStackTrace();
							// Underflow means a '#' byte inside the ints cut the field short. k
							// moves to the next '#' and the three ints are read again from the
							// wider range; a second underflow leaves the loop through the outer
							// catch.
							while (++k < last && data[k] != '#') { }
							int m = k;
							while (++m < last && data[m] != '#') { }
							while (++m < last && data[m] != '#') { }

							final byte[] dataArray1 = Arrays.copyOfRange(data, dataStart, k);

							b = ByteBuffer.wrap(dataArray1);
							b.order(ByteOrder.LITTLE_ENDIAN);

							activity.cursorX = b.getInt();
							activity.cursorY = b.getInt();
							pendingImageSize = b.getInt();
						}
					} else if (method.equals("LINK")) {
						// Scans '#'-separated fields until one reads IMAGE or the data runs out.
						int n = 0;
						final int length = data.length;
						String type;
						while (true) {
							if (n >= length) {
								n = last;
								break;
							}
							while (++n < last && data[n] != '#') { }
							int l = n;
							while (++l < last && data[l] != '#') { }
							final byte[] arr = Arrays.copyOfRange(data, n, l);
							type = new String(arr, "ASCII");
							if (type.equals("IMAGE")) {
								break;
							}
							n = l + 1;
						}

						// A LINK packet is '#LINK#', then a 4-byte little-endian text length at
						// i+1, one more byte, and the text from i+6. Example: i=5 and length 20
						// give text bytes 11 to 30 and a linkEnd of 31; any bytes after that stay
						// pending.
						k = i + 6;
						final int linkEnd = k + ByteBuffer.wrap(data, i + 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
						final byte[] bytes = Arrays.copyOfRange(data, k, linkEnd);
						final String link = new String(bytes, "ASCII");

						final boolean exactLink = data.length == linkEnd;
						if (exactLink) {
							pending = new byte[0];
						} else {
							pending = new byte[data.length - linkEnd];
							System.arraycopy(data, linkEnd, pending, 0, pending.length);
						}

						final Uri linkUri = Uri.parse(link);
						final String linkScheme = linkUri.getScheme();
						// Only http and https links go to a browsable ACTION_VIEW intent; other
						// schemes, and links with no scheme, are logged and dropped.
						if ("http".equalsIgnoreCase(linkScheme) || "https".equalsIgnoreCase(linkScheme)) {
							final Intent webIntent = new Intent(Intent.ACTION_VIEW);
							webIntent.setData(linkUri);
							webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							activity.startActivity(webIntent);
						} else {
							Log.w("readLoop", "ignored link with unsupported scheme");
						}

						activity.retryCount = 0;
						// continue skips the image check for this chunk, so leftover bytes wait in
						// pending until the next read.
						continue;
					}
				}
				// Waits until the whole packet is buffered: 20 header bytes plus pendingImageSize
				// image bytes.
				if (pendingImageSize > -1) {
					if (data.length >= pendingImageSize + 12 + 8) {
						final ByteArrayInputStream bs = new ByteArrayInputStream(data, 20, pendingImageSize);
						final BitmapFactory.Options options = new BitmapFactory.Options();
						// Reusing the previous bitmap as inBitmap avoids a new allocation per
						// frame. If it cannot be reused, BitmapFactory throws
						// IllegalArgumentException and decoding is retried without it.
						if (activity.bitmap != null) {
							options.inMutable = true;
							options.inSampleSize = 1;
							options.inBitmap = activity.bitmap;
						}
						try {
							try {
								activity.bitmap = BitmapFactory.decodeStream(bs, null, options);
							} catch (IllegalArgumentException e2) {
								e2.printStackTrace();
								Log.d("readLoop", "inBitmap error");
								options.inBitmap = null;
								// The stream was created at offset 20, so its mark sits at the
								// image start and reset rewinds there.
								bs.reset();
								activity.bitmap = BitmapFactory.decodeStream(bs, null, options);
							}
						} finally {
							bs.close();
						}
						activity.runOnUiThread(new UiUpdateTask(activity, 0));

						// Example: a pendingImageSize of 1000 with 1500 buffered bytes decodes
						// bytes 20 to 1019 and keeps the last 480 bytes pending.
						final int pendingSize = pendingImageSize + 20;
						if (data.length == pendingSize) {
							pending = new byte[0];
						} else {
							pending = new byte[data.length - pendingSize];
							System.arraycopy(data, pendingSize, pending, 0, pending.length);
						}
						pendingImageSize = -1;
						activity.retryCount = 0;
					} else {
						pending = data;
					}
				} else {
					// No header yet, because there are fewer than 20 bytes or the method is
					// neither IMAGE nor LINK: keep everything and wait for more.
					pending = data;
				}
			}
		} catch (final UnknownHostException e1) {
			e1.printStackTrace();
			e = e1;
			Log.e("socketDisconnect", "UnknownHostException");
		} catch (final IOException e1) {
			e1.printStackTrace();
			e = e1;
			Log.e("socketDisconnect", "IOException");
		} catch (final Exception e1) {
			e1.printStackTrace();
			e = e1;
			Log.e("socketDisconnect", "Exception");
		}


		// Re-connect if socket is closed for some reason
		// and we did not ask to disconnect

		activity.runOnUiThread(new UiUpdateTask(activity, 1));

		// A retry is considered when the loop failed with an exception while not closed, or when
		// neither closing nor closed is set. It happens if the stream ended, the socket is closed,
		// or no retry has been made since the last complete packet; otherwise the user returns to
		// the menu. Example: a retryCount of 0 reconnects and becomes 1, and a later exception on
		// an open socket before any packet then returns to the menu.
		boolean reconnectCheck = e != null && !activity.closed;

		final boolean canReconnect = !activity.closing && !activity.closed;

		if (reconnectCheck || canReconnect) {
			final boolean streamEnded = readSize == -1;
			boolean retriesLeft = activity.retryCount < 1;
			reconnectCheck = streamEnded || socket.isClosed() || retriesLeft;
			System.out.println(activity.retryCount);

			if (reconnectCheck) {
				activity.retryCount++;
				activity.reconnect();
			} else {
				activity.returnToMenu(false);
			}
		}
	}

	/**
	 * sends the queued action events to the server
	 */
	public static void writeLoop(final DesktopActivity activity, final Socket socket) {

		Log.d("writeLoop", "started");

		// The timer is created before the try so that the cancel after it runs on every exit path.
		activity.pingTimer = new Timer();

		try {

			final LinkedBlockingQueue<ActionEvent> actionEvents = activity.viewRender.getActionEvents();

			// Clearing before sendInit drops events queued for an earlier connection and makes
			// INIT the first event sent.
			actionEvents.clear();

			activity.sendInit();

			activity.outputStream = socket.getOutputStream();

			// PingTask runs every 1000 ms, after a 1000 ms delay, on the timer's thread.
			activity.pingTimer.scheduleAtFixedRate(new PingTask(activity, new Date()), 1000, 1000);

			while (socket.isConnected()) {
				if (activity.disconnecting || activity.closing) {
					break;
				}
				try {
					// take blocks until an event is queued; reconnect and stopConnection interrupt
					// this thread to end the wait.
					activity.currentEvent = actionEvents.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
					Log.d("writeLoop", "InterruptedException");
					break;
				}

				if (activity.currentEvent != null) {

					activity.lastActivity = new Date();

					final String action = activity.currentEvent.action;

					// Each event becomes one ASCII frame '#1|ACTION|width|height#'. SCALE adds
					// '|scale' before the closing '#', and PING sends only '#1|PING#'. Example:
					// INIT on a 1080 by 1920 view writes '#1|INIT|1080|1920#'.
					activity.outputWriter = new OutputStreamWriter(socket.getOutputStream(), "ASCII");
					activity.outputWriter.write("#");
					activity.outputWriter.write("1");
					activity.outputWriter.write("|");
					activity.outputWriter.write(action);
					if (!action.equals("PING")) {
						activity.outputWriter.write("|");
						activity.outputWriter.write(String.valueOf(activity.currentEvent.width));
						activity.outputWriter.write("|");
						activity.outputWriter.write(String.valueOf(activity.currentEvent.height));
						if (action.equals("SCALE")) {
							activity.outputWriter.write("|");
							activity.outputWriter.write(String.valueOf(activity.currentEvent.scale));
						}
					}
					activity.outputWriter.write("#");
					// A failed flush ends the loop, which leads to returnToMenu unless a shutdown
					// was requested.
					try {
						activity.outputWriter.flush();
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		} catch (final UnknownHostException e1) {
			e1.printStackTrace();
			Log.e("WriteLoop", "UnknownHostException");
		} catch (final IOException e1) {
			e1.printStackTrace();
			Log.e("WriteLoop", "IOException");
		} catch (final Exception e1) {
			e1.printStackTrace();
			Log.e("WriteLoop", "Exception");
		}

		activity.pingTimer.cancel();

		// Only an unrequested stop sends the user back to the menu; reconnect and onDestroy set
		// disconnecting to suppress this.
		if (!activity.closing && !activity.disconnecting) {
			activity.returnToMenu(false);
		}
	}


	/**
	 * Handles Touch Event
	 *
	 * @return false
	 */
	@Override
	public final boolean onTouch(final View view, final MotionEvent event) {
		// Touches are ignored until the render view has a surface. Every path returns false, so
		// the event is never consumed here.
		if (viewRender != null && viewRender.surface == null) {
			return false;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchStartX = event.getX();
		}

		// rightEdge is the display width, or the display height when the touch started beyond the
		// width.
		final int rightEdge = touchStartX > display.getWidth() ? display.getHeight() : display.getWidth();

		// A swipe counts only if it starts within a tenth of rightEdge from that edge and moves
		// more than swipeThreshold pixels horizontally. Example: a width of 1080 allows starts
		// within 108 pixels, so a start at 1000 qualifies. Each qualifying move event posts
		// another hide task.
		if (Math.abs(rightEdge - touchStartX) < rightEdge / 10) {
			if (Math.abs(event.getX() - touchStartX) > swipeThreshold) {
				closeButton.setVisibility(View.VISIBLE);
				handler.postDelayed(hideCloseButtonTask, 2000);
			}
		}
		return false;
	}

	/**
	 * Queues an INIT event carrying the render view's current size; writeLoop clears the queue
	 * just before calling this, so INIT is sent first.
	 */
	public final void sendInit() {
		final LinkedBlockingQueue<ActionEvent> actionEvents = viewRender.getActionEvents();
		final ActionEvent event = new ActionEvent();
		event.action = "INIT";
		event.width = viewRender.getWidth();
		event.height = viewRender.getHeight();
		actionEvents.add(event);
	}

	/**
	 * Marks the session closed and disconnecting so the running loops exit without their own
	 * reconnect or menu handling, then tears down the socket and threads. It opens a new socket to
	 * the same address and port, blocking the calling thread, which is the read thread when
	 * readLoop calls it. The flags are cleared before the new threads start so the fresh loops do
	 * not stop at once; a failed connect returns to the menu.
	 */
	public final void reconnect() {
		closed = true;
		disconnecting = true;
		if (readThread != null) {
			readThread.interrupt();
		}
		if (writeThread != null) {
			writeThread.interrupt();
		}

		stopConnection();
		try {
			if (socket != null) {
				socket.close();
			}
			socket = null;

			System.setProperty("http.keepAlive", "false");
			socket = new Socket(address, port);
			closed = disconnecting = false;

			readThread = new Thread(new UiUpdateTask(this, 2));
			if (readThread.getState() == Thread.State.NEW) {
				readThread.start();
			}

			writeThread = new Thread(new UiUpdateTask(this, 3));
			if (writeThread.getState() == Thread.State.NEW) {
				writeThread.start();
			}
		} catch (IOException e) {
			e.printStackTrace();
			returnToMenu(false);
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_desktop);

		final Intent intent = getIntent();

		address = intent.getStringExtra("address");
		// Port defaults to 2046 when the intent has no port extra; address is null if its extra is
		// absent.
		port = intent.getIntExtra("port", 2046);
		closing = false;

		handler = new Handler();
		display = getWindowManager().getDefaultDisplay();
		swipeThreshold = (int) getResources().getDimension(R.dimen.swipe);
		viewRender = findViewById(R.id.view_render);

		closeButton = findViewById(R.id.close);

		progressLayout = findViewById(R.id.lytConnectingProgress);
		statusText = findViewById(R.id.txt_connecting);

		closeButton.setVisibility(View.GONE);

		viewRender.setOnTouchListener(this);
		closeButton.setOnClickListener(new ButtonClickListener(this, 0));

		progressLayout.setVisibility(View.VISIBLE);
		statusText.setText(R.string.connecting);

		final Button btnCancel = findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new ButtonClickListener(this, 1));

		// The connect thread and a separate thread running UI task 5 start together; readLoop
		// later sets connectThread.connected on its first received chunk.
		connectThread = new ConnectThread(this);
		if (connectThread.getState() == Thread.State.NEW) {
			connectThread.start();
		}

		final Thread connectTimeoutThread = new Thread(new UiUpdateTask(this, 5));
		connectTimeoutThread.start();
	}

	@Override
	public final void onDestroy() {
		// Setting closed and disconnecting before the socket closes makes both loops stop without
		// reconnecting or opening the menu.
		closed = true;
		disconnecting = true;

		inputStream = null;
		outputStream = null;
		outputWriter = null;

		stopConnection();
		super.onDestroy();
	}

	/**
	 * outdated is passed on to the error dialog task, which is posted to the UI thread before this
	 * activity finishes and FullscreenActivity starts.
	 */
	public final void returnToMenu(final boolean outdated) {
		runOnUiThread(new ErrorDialogTask(this, outdated, 0));
		finish();
		startActivity(new Intent(this, FullscreenActivity.class));
	}

	/**
	 * Closing the socket makes blocked reads and writes in the loops throw, and interrupting the
	 * threads ends a blocked queue take. Nulling the socket field makes a second call skip the
	 * close.
	 */
	public final void stopConnection() {

		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
		Log.e("StopConnectSocket", "Socket Closed");

		if (readThread != null) {
			readThread.interrupt();
		}
		if (writeThread != null) {
			writeThread.interrupt();
		}

		Log.e("thread", "3");


		System.gc();
	}

}
