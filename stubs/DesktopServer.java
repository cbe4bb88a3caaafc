/*
 * Stand-in for the desktop server, which is not to be had here. It speaks the protocol of
 * DesktopActivity's loops: it prints each message, answers INIT and SCALE with a drawn frame
 * and, after the first frame, sends the links given on its command line.
 * Run: java stubs/DesktopServer.java [port] [link ...]
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public final class DesktopServer {

	public final List<String> links;
	public final List<String> received = new CopyOnWriteArrayList<>();

	public DesktopServer(final List<String> links) {
		this.links = links;
	}

	public static void main(final String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 2046;
		final DesktopServer server = new DesktopServer(Arrays.asList(args).subList(Math.min(1, args.length), args.length));
		try (ServerSocket serverSocket = new ServerSocket(port)) {
			System.out.println("listening on port " + port);
			while (true) {
				try (Socket client = serverSocket.accept()) {
					System.out.println("client " + client.getRemoteSocketAddress());
					server.serve(client);
				} catch (IOException e) {
					System.out.println("client lost: " + e);
				}
				System.out.println("client left");
			}
		}
	}

	/** serves one client till it leaves: messages are #1|ACTION|width|height[|scale]# */
	public void serve(final Socket client) throws IOException {
		final InputStream in = client.getInputStream();
		final OutputStream out = client.getOutputStream();
		final StringBuilder message = new StringBuilder();
		boolean inMessage = false, linksSent = false;
		for (int c; (c = in.read()) != -1; ) {
			if (c != '#') {
				message.append((char) c);
			} else if (inMessage = !inMessage) {
				message.setLength(0);
			} else {
				System.out.println("received " + message);
				received.add(message.toString());
				final String[] parts = message.toString().split("\\|");
				if (parts.length >= 4 && (parts[1].equals("INIT") || parts[1].equals("SCALE"))) {
					final int width = Integer.parseInt(parts[2]), height = Integer.parseInt(parts[3]);
					if (width > 0 && height > 0) {
						sendImage(out, width, height, parts.length > 4 ? Float.parseFloat(parts[4]) : 1);
						for (int i = 0; !linksSent && i < links.size(); i++) {
							pause();
							send(out, "LINK", links.get(i).getBytes(StandardCharsets.US_ASCII));
							System.out.println("sent LINK " + links.get(i));
						}
						linksSent = true;
					}
				}
			}
		}
	}

	/** a plain desktop: a window and a taskbar whose sizes follow the scale */
	public static void sendImage(final OutputStream out, final int width, final int height, final float scale) throws IOException {
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x1E3A5F));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0xDDDDDD));
		g.fillRect((int) (20 * scale), (int) (20 * scale), width / 2, height / 2);
		g.setColor(new Color(0x333333));
		g.fillRect(0, height - (int) (30 * scale), width, (int) (30 * scale));
		g.dispose();
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(out, "IMAGE", png.toByteArray(), width / 2, height / 2);
		System.out.println("sent IMAGE " + width + "x" + height + " cursor " + width / 2 + "," + height / 2);
	}

	/** #METHOD#, the cursor's x and y for IMAGE and the payload's length as little-endian ints, #, the payload */
	public static void send(final OutputStream out, final String method, final byte[] payload, final int... cursor)
			throws IOException {
		final ByteBuffer header = ByteBuffer.allocate(method.length() + 7 + 4 * cursor.length).order(ByteOrder.LITTLE_ENDIAN);
		header.put(("#" + method + "#").getBytes(StandardCharsets.US_ASCII));
		for (final int value : cursor) {
			header.putInt(value);
		}
		header.putInt(payload.length).put((byte) '#');
		out.write(header.array());
		out.write(payload);
		out.flush();
	}

	static void pause() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
