/*
 * A stand-in for the web API that webservice.FCWAPIClient and its callers talk to (shared/web-api.md).
 * A small HTTP server on 127.0.0.1 (JDK only) whose replies are computed from the request and a data file
 * (stubs/standin/WebApiServer.tsv: users, lockers, events, sets, teams, lookups). It also serves the event
 * files that its replies link to: clip files (shared/protocol.md) made from JPEG frames that it draws, and
 * JPEG thumbnails. EventCreditCardPurchase is a billing service: this stand-in always refuses it.
 *
 * Run beside the app:  java -cp target/classes standin.WebApiServer [port] [datafile]
 * and point the app at it with a file API.txt in its settings folder holding http://127.0.0.1:PORT
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Loads the data file into tables of ordered string records, each table opened by a line whose
 * first field starts with "!" and gives the table name and its column names, then passes every
 * request through handle to the file, reveal or API branch, turning any runtime exception into a
 * 400 reply. API calls find their user by comparing the AuthenticationId header with a hex token
 * made from the first 16 bytes of a SHA-1 digest of that user's email and password, which is the
 * same token Authorize returns. Event file ids are a set id times ten plus a camera number from 1
 * to the set's Cameras, so file 20113 is camera 3 of set 2011. Sets whose Held column is "true"
 * are neither listed nor served. api, revealSet and the file lookup synchronize on the server
 * object because revealSet changes Held in the shared Sets records that the others read. Each clip
 * is built once per file id under a lock on its cache and then reused both for the sizes in
 * replies and for downloads.
 */
public class WebApiServer {
	// Header names the configuration reply tells the app to use
	private static final String H_USER = "UserName", H_PASS = "Password", H_AUTH = "AuthenticationId";
	// Data types served as plain lists, filtered by the query
	private static final List<String> LISTS = Arrays.asList("States", "Organizations", "ActivityLookups",
			"GenderLookups", "LevelLookups", "SeasonLookups", "Teams");
	private static final int FPS = 5;

	public final int port;
	/** The notifications received (e.g. "EventSetDownload/2011"), in order. */
	public final List<String> notices = Collections.synchronizedList(new ArrayList<String>());
	/** The ErrorMessages of the purchase refusal (a test may send none: "[]"). */
	public volatile String purchaseRefusal = "[\"Purchases are not available here.\"]";
	private final HttpServer server;
	private final String base;
	private final Map<String, List<Map<String, String>>> data = new HashMap<String, List<Map<String, String>>>();
	private final Map<Integer, byte[]> clips = new HashMap<Integer, byte[]>();

	public static void main(String[] args) throws IOException {
		WebApiServer s = new WebApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8093,
				args.length > 1 ? args[1] : "stubs/standin/WebApiServer.tsv");
		s.start();
		System.out.println("Web API stand-in on http://127.0.0.1:" + s.port + " (write this to API.txt in the app's settings folder)");
	}

	public WebApiServer(int port, String dataFile) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8));
		Map<String, String[]> columns = new HashMap<String, String[]>();
		for (String line; (line = r.readLine()) != null;) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\t");
			if (f[0].startsWith("!")) {
				columns.put(f[0].substring(1), f);
				data.put(f[0].substring(1), new ArrayList<Map<String, String>>());
				continue;
			}
			Map<String, String> rec = new LinkedHashMap<String, String>();
			String[] names = columns.get(f[0]);
			for (int i = 1; i < names.length; i++)
				rec.put(names[i], i < f.length ? f[i] : "");
			data.get(f[0]).add(rec);
		}
		r.close();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		this.port = server.getAddress().getPort();
		base = "http://127.0.0.1:" + this.port;
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Publishes the next held set of a live event; false when it has none left. */
	public synchronized boolean revealSet(int eventId) {
		for (Map<String, String> s : data.get("Sets"))
			if (s.get("EventId").equals("" + eventId) && s.get("Held").equals("true")) {
				s.put("Held", "false");
				return true;
			}
		return false;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (ex.getRequestMethod().equals("POST"))
			q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		try {
			if (path.startsWith("/files/"))
				files(ex, path.substring(7));
			else if (path.equals("/standin/reveal"))
				reply(ex, 200, "" + revealSet(Integer.parseInt(q.get("eventid"))));
			else if (path.startsWith("/api/"))
				api(ex, path.substring(5), q);
			else
				reply(ex, 404, "{\"Message\":\"No HTTP resource was found that matches the request URI.\"}");
		} catch (RuntimeException e) {
			reply(ex, 400, "{\"Message\":\"The request is invalid.\",\"ExceptionMessage\":" + str("" + e) + "}");
		}
	}

	private synchronized void api(HttpExchange ex, String ep, Map<String, String> q) throws IOException {
		Map<String, String> user = userOf(ex.getRequestHeaders().getFirst(H_AUTH));
		if (ep.equals("ReplayLockerConfiguration")) {
			reply(ex, 200, "{\"MinWebVersion\":4,\"HeaderUserName\":\"" + H_USER + "\",\"HeaderPassword\":\"" + H_PASS
					+ "\",\"HeaderUuid\":\"DeviceUuid\",\"HeaderDeviceName\":\"DeviceName\",\"HeaderOperatingSystem\":\"OperatingSystem\",\"HeaderAuthId\":\""
					+ H_AUTH + "\"}");
		} else if (ep.equals("Authorize")) {
			Map<String, String> u = find("Users", "Email", ex.getRequestHeaders().getFirst(H_USER));
			String pass = ex.getRequestHeaders().getFirst(H_PASS);
			if (u == null || !u.get("Password").equals(pass))
				reply(ex, 200, "{\"AuthenticationId\":\"\",\"ErrorMessages\":[" + str(u == null ? "Unknown email address" : "Invalid password") + "]}");
			else
				reply(ex, 200, "{\"AuthenticationId\":" + str(token(u)) + ",\"ErrorMessages\":[]}");
		} else if (ep.equals("ForgetPassword")) {
			if (find("Users", "Email", q.get("email")) == null)
				reply(ex, 500, "{\"Message\":\"An error has occurred.\",\"ExceptionMessage\":\"No account uses this email address.\"}");
			else
				reply(ex, 200, "\"A new password has been sent to " + q.get("email") + ".\"");
		} else if (ep.equals("EventCreditCardPurchase")) {
			// billing: always refused
			reply(ex, 200, "{\"Success\":false,\"ErrorMessages\":" + purchaseRefusal + "}");
		} else if (user == null) {
			reply(ex, 401, "{\"Message\":\"Authorization has been denied for this request.\"}");
		} else if (ep.equals("Logout")) {
			reply(ex, 200, "true");
		} else if (ex.getRequestMethod().equals("POST")) {
			String[] p = ep.split("/");
			boolean known = p.length == 2 && (p[0].startsWith("EventFile") ? eventFile(Integer.parseInt(p[1])) != null
					: p[0].equals("EventSetDownload") ? find("Sets", "EventSetId", p[1]) != null : find("Events", "EventId", p[1]) != null);
			notices.add(ep);
			reply(ex, known ? 200 : 404, known ? "true" : "{\"Message\":\"Unknown id " + p[p.length - 1] + "\"}");
		} else if (ep.equals("EventPasswordValidation")) {
			Map<String, String> e = find("Events", "EventId", q.get("eventid"));
			boolean ok = e != null && e.get("Password").equals(q.get("password"));
			reply(ex, 200, "{\"Validated\":" + ok + ",\"ErrorMessages\":[" + (ok ? "" : str("Invalid PIN")) + "]}");
		} else if (ep.equals("EventFiles") || ep.startsWith("EventFiles/")) {
			boolean all = ep.startsWith("EventFiles/");
			Map<String, String> e = find("Events", "EventId", all ? ep.substring(11) : q.get("eventid"));
			StringBuilder sb = new StringBuilder("[");
			if (e != null && (all || !e.get("PasswordRequired").equals("true") || e.get("Password").equals(q.get("eventpassword"))))
				for (Map<String, String> s : sets(e.get("EventId")))
					if (all || (!"true".equals(q.get("ishighlight")) || s.get("IsHighlight").equals("true"))
							&& (!"true".equals(q.get("ratedgood")) || s.get("RatedGood").equals("true")))
						for (int cam = 1; cam <= Integer.parseInt(s.get("Cameras")); cam++)
							sb.append(sb.length() > 1 ? "," : "").append(fileJson(s, cam));
			reply(ex, e == null ? 404 : 200, sb.append("]").toString());
		} else if (ep.equals("Events") && q.containsKey("eventid")) {
			Map<String, String> e = find("Events", "EventId", q.get("eventid"));
			reply(ex, e == null ? 404 : 200, e == null ? "{\"Message\":\"Unknown event\"}" : eventJson(e, user));
		} else if (ep.equals("Events") || ep.equals("SampleEvents") || ep.equals("MyLocker")) {
			StringBuilder sb = new StringBuilder("[");
			for (Map<String, String> e : ep.equals("Events") ? filter("Events", q) : data.get("Events"))
				if (ep.equals("Events") || ep.equals("SampleEvents") && e.get("IsSample").equals("true")
						|| ep.equals("MyLocker") && locker(user, e) != null)
					sb.append(sb.length() > 1 ? "," : "").append(eventJson(e, user));
			reply(ex, 200, sb.append("]").toString());
		} else if (LISTS.contains(ep)) {
			StringBuilder sb = new StringBuilder("[");
			for (Map<String, String> rec : filter(ep, q))
				sb.append(sb.length() > 1 ? "," : "").append(json(rec));
			reply(ex, 200, sb.append("]").toString());
		} else
			reply(ex, 404, "{\"Message\":\"No HTTP resource was found that matches the request URI.\"}");
	}

	// /files/clip/<EventFileId>, /files/thumb/<EventFileId>, /files/event/<EventId> (an event's thumbnail)
	private void files(HttpExchange ex, String f) throws IOException {
		String[] p = f.replaceAll("\\..*", "").split("/");
		int id = Integer.parseInt(p[1]);
		Map<String, String> s;
		synchronized (this) {
			s = p[0].equals("event") ? null : eventFile(id);
		}
		if (p[0].equals("clip") && s != null)
			send(ex, 200, "application/octet-stream", clip(s, id % 10));
		else if (p[0].equals("thumb") && s != null)
			send(ex, 200, "image/jpeg", frame(id % 10, 0, 1, 320, 240, id));
		else if (p[0].equals("event"))
			send(ex, 200, "image/jpeg", frame(1, 0, 1, 320, 240, id));
		else
			reply(ex, 404, "{\"Message\":\"No such file\"}");
	}

	// ---- data ----

	private Map<String, String> find(String type, String col, String value) {
		for (Map<String, String> rec : data.get(type))
			if (rec.get(col).equals(value))
				return rec;
		return null;
	}

	// the records whose columns match the query's parameters (case-insensitive names; a value 0 stands for all)
	private List<Map<String, String>> filter(String type, Map<String, String> q) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		next: for (Map<String, String> rec : data.get(type)) {
			for (Map.Entry<String, String> c : rec.entrySet()) {
				String v = q.get(c.getKey().toLowerCase());
				if (v != null && !v.equals("0") && !v.equalsIgnoreCase(c.getValue()))
					continue next;
			}
			out.add(rec);
		}
		return out;
	}

	private Map<String, String> userOf(String auth) {
		for (Map<String, String> u : data.get("Users"))
			if (token(u).equals(auth))
				return u;
		return null;
	}

	private Map<String, String> locker(Map<String, String> user, Map<String, String> e) {
		for (Map<String, String> l : data.get("Lockers"))
			if (l.get("Email").equals(user.get("Email")) && l.get("EventId").equals(e.get("EventId")))
				return l;
		return null;
	}

	// the published sets of an event
	private List<Map<String, String>> sets(String eventId) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> s : data.get("Sets"))
			if (s.get("EventId").equals(eventId) && !s.get("Held").equals("true"))
				out.add(s);
		return out;
	}

	// the published set holding an event file id, or null
	private Map<String, String> eventFile(int id) {
		Map<String, String> s = find("Sets", "EventSetId", "" + id / 10);
		return s != null && !s.get("Held").equals("true") && id % 10 >= 1 && id % 10 <= Integer.parseInt(s.get("Cameras")) ? s : null;
	}

	private String eventJson(Map<String, String> e, Map<String, String> user) {
		Map<String, String> rec = new LinkedHashMap<String, String>(e);
		rec.remove("Password");
		long size = 0;
		List<Map<String, String>> sets = sets(e.get("EventId"));
		for (Map<String, String> s : sets)
			for (int cam = 1; cam <= Integer.parseInt(s.get("Cameras")); cam++)
				size += clip(s, cam).length;
		Map<String, String> l = locker(user, e);
		rec.put("PurchasedEvent", "" + (l != null && l.get("Purchased").equals("true")));
		rec.put("NumberOfSets", "" + sets.size());
		rec.put("TotalVideoSizeInBytes", "" + size);
		rec.put("Thumbnail", base + "/files/event/" + e.get("EventId") + ".jpg");
		return json(rec);
	}

	private String fileJson(Map<String, String> s, int cam) {
		int id = Integer.parseInt(s.get("EventSetId")) * 10 + cam;
		Map<String, String> rec = new LinkedHashMap<String, String>();
		rec.put("EventFileId", "" + id);
		rec.put("EventSetId", s.get("EventSetId"));
		rec.put("CameraId", "" + cam);
		rec.put("SequenceNumber", s.get("SequenceNumber"));
		rec.put("LengthInSeconds", s.get("LengthInSeconds"));
		rec.put("VideoSizeInBytes", "" + clip(s, cam).length);
		rec.put("StartDateTime", s.get("StartDateTime"));
		rec.put("EndDateTime", LocalDateTime.parse(s.get("StartDateTime")).plusSeconds(Integer.parseInt(s.get("LengthInSeconds"))).toString());
		rec.put("FileLink", base + "/files/clip/" + id + ".rlv");
		rec.put("Thumbnail", base + "/files/thumb/" + id + ".jpg");
		rec.put("IsHighlight", s.get("IsHighlight"));
		rec.put("RatedGood", s.get("RatedGood"));
		return json(rec);
	}

	private static String token(Map<String, String> u) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest((u.get("Email") + ":" + u.get("Password")).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 16; i++)
				sb.append(String.format("%02x", d[i]));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ---- clips and frames ----

	// A clip file: per frame u32 0x01<<24 | (jpegLen + 8), u32 timestamp ms (since midnight UTC), s32 zone offset 0, JPEG
	private byte[] clip(Map<String, String> s, int cam) {
		int id = Integer.parseInt(s.get("EventSetId")) * 10 + cam;
		synchronized (clips) {
			if (!clips.containsKey(id)) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bo);
				int n = Integer.parseInt(s.get("LengthInSeconds")) * FPS;
				long t0 = LocalDateTime.parse(s.get("StartDateTime")).toLocalTime().toSecondOfDay() * 1000L;
				try {
					for (int i = 0; i < n; i++) {
						byte[] jpg = frame(cam, i, n, 160, 120, id);
						out.writeInt(0x01 << 24 | (jpg.length + 8));
						out.writeInt((int) (t0 + i * 1000L / FPS));
						out.writeInt(0);
						out.write(jpg);
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				clips.put(id, bo.toByteArray());
			}
			return clips.get(id);
		}
	}

	// A JPEG frame: a colour per camera and file, one white square per camera number, a bar moving with the frame
	private static byte[] frame(int cam, int i, int n, int w, int h, int id) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(((cam - 1) * 0.25f + (id / 10 % 7) * 0.03f) % 1, 0.6f, 0.8f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		for (int c = 0; c < cam; c++)
			g.fillRect(8 + c * w / 12, 8, w / 16, w / 16);
		g.fillRect(i * (w - 8) / n, h - h / 4, 8, h / 5);
		g.dispose();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", bo);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return bo.toByteArray();
	}

	// ---- HTTP and JSON ----

	// query parameters by lowercase name; values are sent unencoded by the app, so decoding is lenient
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				String[] p = kv.split("=", 2);
				String v = p.length > 1 ? p[1] : "";
				try {
					v = URLDecoder.decode(v, "UTF-8");
				} catch (Exception e) {
				}
				q.put(p[0].toLowerCase(), v);
			}
		return q;
	}

	// a record as a JSON object: true/false and numbers unquoted, the rest as strings
	private static String json(Map<String, String> rec) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> c : rec.entrySet()) {
			String v = c.getValue();
			sb.append(sb.length() > 1 ? "," : "").append(str(c.getKey())).append(':')
					.append(v.matches("true|false|-?\\d+(\\.\\d+)?") ? v : str(v));
		}
		return sb.append('}').toString();
	}

	private static String str(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
