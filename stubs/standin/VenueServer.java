/*
 * Stand-in for the venue's video server (the device at the game that the app receives live video from).
 * It is not the product's server: it only speaks what the app's code expects (SpectatorController,
 * StreamPacketWindow, RLProtocol, RLVideoQueue_v2, RLVideoData_v2, ReplayLockerControllerActivity.onEnterClicked),
 * and only on this machine (127.0.0.1):
 *  - sync datagrams to UDP 50124 every few seconds: u32 stream time, then "key:value" texts separated by \0
 *    (protocol.version, sports.mode, Event.date, AwayTeam.name, HomeTeam.name, Event.name, password, LiveEventCost);
 *  - highlight sets to UDP 50001: a set info packet (0x06) and then video packets (0x04) of every camera, one camera
 *    after the other, with contiguous 24-bit packet indexes; or, with --continuous, real-time frames of cameras 1-4;
 *  - the PIN check on TCP 50125: reads "<6 digits>:<email>\0" and answers one byte, 1 accepted and 0 denied.
 * Frames are the JPEG files of a folder (--frames DIR) or small coloured frames with a number that it makes itself.
 *
 * Run beside the app:  java -cp target/classes standin.VenueServer [options]   (Ctrl+C stops it)
 * From a test:         VenueServer s = new VenueServer("--pin", "123456"); s.start(); s.sendSync(); s.sendSet(); s.stop();
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class VenueServer {
	public static final int SYNC_PORT = 50124;
	public static final int VIDEO_PORT = 50001;
	public static final int PIN_PORT = 50125;
	/** every fragment of a JPEG but the last carries exactly this many bytes (RLVideoData_v2) */
	static final int PAYLOAD = 1450;
	static final int MAX_FRAGMENTS = 64;

	/** what the next sync says; tests may change these while it runs */
	public volatile String date, awayTeam = "Eagles", homeTeam = "Tigers", eventName = "Game 1";
	public volatile String version = "1.7";
	/** the event password (digits) that syncs carry, or null for none */
	public volatile String password;
	public volatile boolean free, continuous;
	/** false pauses the periodic syncs (sendSync still sends one) */
	public volatile boolean syncing = true;

	private String pin = "123456";
	private int cameras = 4, framesPerSet = 10, fps = 8;
	private long syncEveryMs = 2000, setEveryMs = 20000;
	private File framesDir;

	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private final List<List<byte[]>> frames = new ArrayList<List<byte[]>>();
	private final long streamBase, startNanos = System.nanoTime();
	private final long[] livePos = new long[5];
	private DatagramSocket out;
	private ServerSocket pinServer;
	private final List<Thread> threads = new ArrayList<Thread>();
	private volatile boolean running;
	private int packetIndex, setCount;

	public VenueServer(String... args) {
		date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("--free")) { free = true; continue; }
			if (a.equals("--continuous")) { continuous = true; continue; }
			if (i + 1 >= args.length) throw new IllegalArgumentException("missing value after " + a);
			String v = args[++i];
			if (a.equals("--pin")) pin = v;
			else if (a.equals("--password")) password = v;
			else if (a.equals("--date")) date = v;
			else if (a.equals("--away")) awayTeam = v;
			else if (a.equals("--home")) homeTeam = v;
			else if (a.equals("--event")) eventName = v;
			else if (a.equals("--version")) version = v;
			else if (a.equals("--frames")) framesDir = new File(v);
			else if (a.equals("--cameras")) cameras = Math.max(1, Math.min(4, Integer.parseInt(v)));
			else if (a.equals("--frames-per-set")) framesPerSet = Math.max(1, Integer.parseInt(v));
			else if (a.equals("--fps")) fps = Math.max(1, Math.min(30, Integer.parseInt(v)));
			else if (a.equals("--sync-every")) syncEveryMs = (long)(Double.parseDouble(v) * 1000);
			else if (a.equals("--set-every")) setEveryMs = (long)(Double.parseDouble(v) * 1000);
			else throw new IllegalArgumentException("unknown option " + a);
		}
		// stream time: ms since midnight UTC at the start, then running on; below 2^31 for 24 days
		long b = System.currentTimeMillis() % 86400000L;
		streamBase = b == 0 ? 1 : b;
	}

	/** current stream time in ms, the time base of the video timestamps and of the sync's first word */
	public long streamTime() {
		return streamBase + (System.nanoTime() - startNanos) / 1000000L;
	}

	public synchronized void start() throws IOException {
		if (running) return;
		loadFrames();
		out = new DatagramSocket(new InetSocketAddress(loopback, 0));
		out.setSendBufferSize(1 << 20);
		pinServer = new ServerSocket();
		pinServer.setReuseAddress(true);
		pinServer.bind(new InetSocketAddress(loopback, PIN_PORT));
		pinServer.setSoTimeout(200);
		running = true;
		startThread("sync", new Runnable() { public void run() { syncLoop(); } });
		startThread("pin", new Runnable() { public void run() { pinLoop(); } });
		startThread("sets", new Runnable() { public void run() { setLoop(); } });
		startThread("live", new Runnable() { public void run() { liveLoop(); } });
	}

	public void stop() {
		synchronized (this) {
			if (!running) return;
			running = false;
		}
		try { pinServer.close(); } catch (IOException e) {}
		for (Thread t : threads) {
			t.interrupt();
			try { t.join(3000); } catch (InterruptedException e) {}
		}
		threads.clear();
		out.close();
	}

	private void startThread(String name, Runnable r) {
		Thread t = new Thread(r, "VenueServer-" + name);
		t.setDaemon(true);
		threads.add(t);
		t.start();
	}

	private void pause(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) {}
	}

	// ---------------------------------------------------------------- sync (UDP 50124)

	/** sends one sync datagram now */
	public void sendSync() throws IOException {
		StringBuilder sb = new StringBuilder();
		if (version != null && version.length() > 0) sb.append("protocol.version:").append(version).append('\0');
		if (continuous) sb.append("sports.mode:continuous").append('\0');
		sb.append("Event.date:").append(date).append('\0');
		sb.append("AwayTeam.name:").append(awayTeam).append('\0');
		sb.append("HomeTeam.name:").append(homeTeam).append('\0');
		sb.append("Event.name:").append(eventName).append('\0');
		// the app compares the carried value with (PIN + 456987) % 1000000 of the password typed in
		String pw = password;
		if (pw != null) sb.append("password:").append((Integer.parseInt(pw) + 456987) % 1000000).append('\0');
		if (free) sb.append("LiveEventCost:FREE").append('\0');
		byte[] text = sb.toString().getBytes("US-ASCII");
		byte[] msg = new byte[Math.min(1466, 4 + text.length)];
		putInt(msg, 0, (int)streamTime());
		System.arraycopy(text, 0, msg, 4, msg.length - 4);
		out.send(new DatagramPacket(msg, msg.length, loopback, SYNC_PORT));
	}

	private void syncLoop() {
		while (running) {
			if (syncing) {
				try { sendSync(); } catch (IOException e) { if (running) System.err.println("VenueServer: sync " + e); }
			}
			pause(Math.max(100, syncEveryMs));
		}
	}

	// ---------------------------------------------------------------- PIN check (TCP 50125)

	private void pinLoop() {
		while (running) {
			Socket s;
			try {
				s = pinServer.accept();
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				break;
			}
			try {
				s.setSoTimeout(3000);
				InputStream in = s.getInputStream();
				ByteArrayOutputStream got = new ByteArrayOutputStream();
				for (int n = 0, c; n < 300 && (c = in.read()) > 0; n++) got.write(c);
				String attempt = got.toString("UTF-8");
				int colon = attempt.indexOf(':');
				String p = colon < 0 ? attempt : attempt.substring(0, colon);
				String email = colon < 0 ? "" : attempt.substring(colon + 1);
				// a FREE event's app sends 000000 with the email
				boolean ok = email.length() > 0 && (p.equals(pin) || (free && p.equals("000000")));
				System.out.println("VenueServer: PIN check " + p + " " + email + " -> " + (ok ? "accepted" : "denied"));
				OutputStream os = s.getOutputStream();
				os.write(ok ? 1 : 0);
				os.flush();
			} catch (IOException e) {
				System.err.println("VenueServer: PIN check " + e);
			} finally {
				try { s.close(); } catch (IOException e) {}
			}
		}
	}

	// ---------------------------------------------------------------- video (UDP 50001)

	/** sends one packet with the next index; the index sequence is shared by all video packets */
	private synchronized void sendIndexed(byte[] pkt, int len) throws IOException {
		pkt[1] = (byte)(packetIndex >> 16);
		pkt[2] = (byte)(packetIndex >> 8);
		pkt[3] = (byte)packetIndex;
		packetIndex = (packetIndex + 1) & 0xFFFFFF;
		out.send(new DatagramPacket(pkt, len, loopback, VIDEO_PORT));
	}

	/** sends one JPEG as 0x04 packets; returns the file position of the next frame of that camera */
	private long sendFrame(byte[] jpeg, int cam, int setId, long timestamp, long filepos) throws IOException {
		int total = (jpeg.length + PAYLOAD - 1) / PAYLOAD;
		byte[] pkt = new byte[16 + PAYLOAD];
		for (int f = 0; f < total; f++) {
			int len = Math.min(PAYLOAD, jpeg.length - f * PAYLOAD);
			pkt[0] = 0x04;
			putInt(pkt, 4, (int)timestamp);
			putInt(pkt, 8, (int)filepos);
			pkt[12] = (byte)f;
			pkt[13] = (byte)total;
			// 0xC0 ("level 2") on a frame's first packet lets the app hand on the frames before it
			pkt[14] = (byte)(cam | (f == 0 ? 0xC0 : 0));
			pkt[15] = (byte)setId;
			System.arraycopy(jpeg, f * PAYLOAD, pkt, 16, len);
			sendIndexed(pkt, 16 + len);
		}
		// the app stores each frame as a 12-byte record header plus the JPEG
		return filepos + 12 + jpeg.length;
	}

	/** sends one highlight set now: set info, then all frames of camera 1, then camera 2, ... */
	public void sendSet() throws IOException {
		synchronized (frames) {
			setCount++;
			int setId = setCount & 0x0F;
			long interval = 1000 / fps;
			long t0 = streamTime() - framesPerSet * interval;
			byte[] info = new byte[14];
			info[0] = 0x06;
			putInt(info, 4, (int)t0);
			putInt(info, 8, (int)(framesPerSet * interval));
			info[12] = (byte)setId;
			info[13] = 3; // 3 keeps the set; 1 and 2 publish it and delete it again at the end
			sendIndexed(info, info.length);
			int sent = 0;
			for (int cam = 1; cam <= cameras; cam++) {
				List<byte[]> camFrames = frames.get(cam);
				long pos = 0;
				for (int i = 0; i < framesPerSet && running; i++) {
					pos = sendFrame(camFrames.get((setCount + i) % camFrames.size()), cam, setId, t0 + i * interval, pos);
					if (++sent % 4 == 0) pause(1);
				}
			}
			System.out.println("VenueServer: sent set " + setId + " (" + cameras + " cameras, " + framesPerSet + " frames each)");
		}
	}

	private void setLoop() {
		long next = System.currentTimeMillis() + setEveryMs;
		while (running) {
			pause(100);
			if (setEveryMs > 0 && !continuous && System.currentTimeMillis() >= next) {
				next = System.currentTimeMillis() + setEveryMs;
				try { sendSet(); } catch (IOException e) { if (running) System.err.println("VenueServer: set " + e); }
			}
		}
	}

	/** continuous mode: every 1/fps s one frame of each camera, stamped with the stream time */
	private void liveLoop() {
		long interval = 1000 / fps;
		long tick = 0;
		while (running) {
			if (continuous) {
				long ts = streamTime();
				try {
					synchronized (frames) {
						for (int cam = 1; cam <= cameras; cam++) {
							List<byte[]> camFrames = frames.get(cam);
							livePos[cam] = sendFrame(camFrames.get((int)(tick % camFrames.size())), cam, 1, ts, livePos[cam]);
						}
					}
				} catch (IOException e) {
					if (running) System.err.println("VenueServer: live " + e);
				}
				tick++;
			}
			pause(Math.max(1, interval - (streamTime() % interval)));
		}
	}

	// ---------------------------------------------------------------- frames

	private void loadFrames() throws IOException {
		if (!frames.isEmpty()) return;
		List<byte[]> given = new ArrayList<byte[]>();
		if (framesDir != null) {
			File[] files = framesDir.listFiles();
			if (files == null) throw new IOException("no folder " + framesDir);
			Arrays.sort(files);
			for (File f : files) {
				String n = f.getName().toLowerCase();
				if (!n.endsWith(".jpg") && !n.endsWith(".jpeg")) continue;
				byte[] b = Files.readAllBytes(f.toPath());
				if (b.length > MAX_FRAGMENTS * PAYLOAD) System.err.println("VenueServer: skipped " + f + " (over " + MAX_FRAGMENTS * PAYLOAD + " bytes)");
				else given.add(b);
			}
			if (given.isEmpty()) throw new IOException("no JPEG frames in " + framesDir);
		}
		frames.add(null);
		for (int cam = 1; cam <= 4; cam++) {
			List<byte[]> list = new ArrayList<byte[]>();
			for (int i = 0; i < 8; i++) {
				list.add(given.isEmpty() ? makeFrame(cam, i + 1) : given.get((cam - 1 + i) % given.size()));
			}
			frames.add(list);
		}
	}

	private static final Color[] CAM_COLORS = { null, new Color(200, 40, 40), new Color(40, 160, 60),
			new Color(40, 80, 200), new Color(220, 150, 30) };
	// segments a..g of a seven-segment digit
	private static final int[] DIGITS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

	/** a 320x240 JPEG in the camera's colour, with the camera number and the frame number drawn on it */
	static byte[] makeFrame(int cam, int number) throws IOException {
		System.setProperty("java.awt.headless", "true");
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color c = CAM_COLORS[cam];
		Random rnd = new Random(cam * 100 + number);
		for (int y = 0; y < 240; y += 8) {
			for (int x = 0; x < 320; x += 8) {
				int d = rnd.nextInt(60) - 30 + (x + y) / 12;
				g.setColor(new Color(clamp(c.getRed() + d), clamp(c.getGreen() + d), clamp(c.getBlue() + d)));
				g.fillRect(x, y, 8, 8);
			}
		}
		g.setColor(Color.WHITE);
		drawDigit(g, cam % 10, 20, 40, 6);
		drawDigit(g, number / 10 % 10, 170, 40, 6);
		drawDigit(g, number % 10, 240, 40, 6);
		g.dispose();
		ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam p = w.getDefaultWriteParam();
		p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		p.setCompressionQuality(0.8f);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(bos);
		w.setOutput(ios);
		w.write(null, new IIOImage(img, null, null), p);
		ios.close();
		w.dispose();
		return bos.toByteArray();
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(255, v));
	}

	private static void drawDigit(Graphics2D g, int digit, int x, int y, int s) {
		int m = DIGITS[digit], w = 8 * s, h = 8 * s;
		if ((m & 1) != 0) g.fillRect(x, y, w, s);
		if ((m & 2) != 0) g.fillRect(x + w - s, y, s, h);
		if ((m & 4) != 0) g.fillRect(x + w - s, y + h, s, h);
		if ((m & 8) != 0) g.fillRect(x, y + 2 * h - s, w, s);
		if ((m & 16) != 0) g.fillRect(x, y + h, s, h);
		if ((m & 32) != 0) g.fillRect(x, y, s, h);
		if ((m & 64) != 0) g.fillRect(x, y + h - s / 2, w, s);
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte)(v >> 24);
		b[off + 1] = (byte)(v >> 16);
		b[off + 2] = (byte)(v >> 8);
		b[off + 3] = (byte)v;
	}

	public static void main(String[] args) throws Exception {
		long seconds = 0;
		List<String> rest = new ArrayList<String>(Arrays.asList(args));
		int d = rest.indexOf("--duration");
		if (d >= 0 && d + 1 < rest.size()) {
			seconds = Long.parseLong(rest.get(d + 1));
			rest.remove(d + 1);
			rest.remove(d);
		}
		final VenueServer server = new VenueServer(rest.toArray(new String[0]));
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() { public void run() { server.stop(); } }));
		System.out.println("VenueServer: stand-in for the venue's video server on 127.0.0.1: sync UDP " + SYNC_PORT
				+ ", video UDP " + VIDEO_PORT + ", PIN check TCP " + PIN_PORT + "; event " + server.date + " / "
				+ server.awayTeam + " @ " + server.homeTeam + " / " + server.eventName
				+ (server.continuous ? ", continuous" : ", sets every " + server.setEveryMs / 1000.0 + " s")
				+ (server.free ? ", FREE" : ", PIN " + server.pin));
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		while (server.running && System.currentTimeMillis() < end) server.pause(200);
		server.stop();
	}
}
