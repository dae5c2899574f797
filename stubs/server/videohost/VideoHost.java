/*
 * Stand-in for the video hosting service that the app talks to (it can't be had here): the line
 * protocol on port 48633 and HTTP on port 80, keeping all it holds in one folder:
 *   accounts        "user password displayName quotaBytes" a line (seeded by the run)
 *   tokens          Facebook access tokens that the feed accepts, a line each (seeded by the run)
 *   videos          "vid<TAB>user<TAB>name<TAB>desc<TAB>liveName<TAB>liveDesc" a line
 *   stream/VID      the bytes recorded for a video;  video/VID.mp4, snap/VID.jpg  served over HTTP
 *   log, gps.log, feed.log   the commands and uploads received, the gps_log lines, the links posted
 *                            to the feed
 * Start: java videohost.VideoHost FOLDER
 */
package videohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class VideoHost {

	public static final int LINE_PORT = 48633;
	public static final int HTTP_PORT = 80;
	private static final String SITE = "http://www.videohost.example/";

	private final File folder;
	private final Map<String, String> sids = new ConcurrentHashMap<String, String>();
	private final List<Socket> connections = Collections.synchronizedList(new ArrayList<Socket>());
	private ServerSocket lineServer;
	private Thread acceptor;
	private HttpServer httpServer;
	private volatile long dropAt = -1;

	public VideoHost(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		new VideoHost(new File(args.length > 0 ? args[0] : "videohost-data")).start();
		System.out.println("video host stand-in on ports " + LINE_PORT + " and " + HTTP_PORT);
	}

	public VideoHost start() throws IOException {
		folder.mkdirs();
		lineServer = new ServerSocket();
		lineServer.setReuseAddress(true);
		lineServer.bind(new InetSocketAddress(LINE_PORT));
		acceptor = new Thread(() -> {
			try {
				while (true) {
					final Socket socket = lineServer.accept();
					connections.add(socket);
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		});
		acceptor.start();
		httpServer = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
		httpServer.createContext("/", this::http);
		httpServer.setExecutor(Executors.newCachedThreadPool());
		httpServer.start();
		return this;
	}

	public void stop() throws IOException {
		lineServer.close();
		httpServer.stop(0);
		dropConnections();
		try {
			acceptor.join(); // the port is free once its accept has returned
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Closes every open line connection, as a lost network would. */
	public void dropConnections() {
		synchronized (connections) {
			for (Socket socket : connections) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
			connections.clear();
		}
	}

	/** Drops the connection once a recording holds this many bytes, in the middle of a packet. */
	public void dropAt(long bytes) {
		dropAt = bytes;
	}

	// ---------------------------------------------------------------- line protocol

	private void serve(Socket socket) {
		String sid = null;
		int vid = 0;
		try {
			final InputStream in = socket.getInputStream();
			final OutputStream out = socket.getOutputStream();
			send(out, "OK videohost ready");
			for (String line; (line = readLine(in)) != null;) {
				final String[] w = line.split(" ");
				if (!w[0].equals("packet")) append("log", line);
				final String user = w.length > 1 ? sids.get(w[1].split(",")[0]) : null;
				switch (w[0]) {
				case "auth":
					final String[] account = w.length > 2 ? account(w[1]) : null;
					if (account != null && account[1].equals(w[2])) {
						sid = UUID.randomUUID().toString().replace("-", "");
						sids.put(sid, w[1]);
						send(out, "OK logged in " + account[2] + " sid " + sid);
					} else {
						send(out, "ERROR wrong login");
					}
					break;
				case "packet":
					final int length = Integer.parseInt(w[1]);
					if (length == 0) {
						send(out, "OK, thanks");
					} else if (sid == null || vid == 0 || quotaLeft(sids.get(sid)) < length) {
						send(out, "ERROR quota exceeded");
						socket.close();
						return;
					} else {
						send(out, "OK, go ahead, " + length);
						if (!receive(in, socket, vid, length)) return;
						send(out, "OK, ACK " + stream(vid).length());
					}
					break;
				case "logout":
					sids.remove(w[1]);
					socket.close();
					return;
				default:
					if (user == null) {
						send(out, "ERROR unknown sid");
					} else {
						final String reply = command(user, w, line);
						if (reply.startsWith("OK") && (w[0].equals("create") || w[0].equals("append"))) {
							vid = Integer.parseInt(w[0].equals("create") ? reply.split(" ")[2] : w[2]);
						}
						send(out, reply);
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			// connection ended
		} finally {
			connections.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private synchronized String command(String user, String[] w, String line) throws IOException {
		final List<String[]> videos = videos();
		final String[] video = w.length > 2 ? find(videos, w[2], user) : null;
		switch (w[0]) {
		case "list": {
			final StringBuilder reply = new StringBuilder();
			int n = 0;
			for (int i = videos.size() - 1; i >= 0; i--) {
				final String[] v = videos.get(i);
				if (!v[1].equals(user)) continue;
				n++;
				reply.append("\r\n").append(v[0]).append(' ').append(SITE).append("snap/").append(v[0]).append(".jpg")
						.append("\r\n").append(v[2]).append("\r\n").append(v[3]);
			}
			return "OK, " + n + reply;
		}
		case "create": {
			final int vid = nextVid(videos);
			videos.add(new String[] { String.valueOf(vid), user, "", "", "", "" });
			save(videos);
			stream(vid).getParentFile().mkdirs();
			stream(vid).createNewFile();
			return "OK created " + vid;
		}
		case "livevid": {
			for (int i = videos.size() - 1; i >= 0; i--) {
				if (videos.get(i)[1].equals(user) && stream(Integer.parseInt(videos.get(i)[0])).exists()) {
					return "OK " + videos.get(i)[0];
				}
			}
			return "ERROR no live video";
		}
		case "gps_log":
			append("gps.log", line.substring("gps_log ".length()));
			return "OK";
		}
		if (video == null) return "ERROR unknown video";
		final int vid = Integer.parseInt(video[0]);
		switch (w[0]) {
		case "append":
			return "OK " + vid + " " + stream(vid).length();
		case "commit":
			return "OK committed";
		case "delete":
			videos.remove(video);
			save(videos);
			stream(vid).delete();
			new File(folder, "video/" + vid + ".mp4").delete();
			new File(folder, "snap/" + vid + ".jpg").delete();
			return "OK deleted";
		case "edit_video":
			if (w.length < 5) return "ERROR";
			final int field = (w[3].equals("katalog_live") ? 4 : 2) + (w[4].equals("desc") ? 1 : 0);
			final String prefix = String.join(" ", w[0], w[1], w[2], w[3], w[4]);
			video[field] = line.length() > prefix.length() ? line.substring(prefix.length() + 1) : "";
			save(videos);
			return "OK edited";
		}
		return "ERROR unknown command";
	}

	private boolean receive(InputStream in, Socket socket, int vid, int length) throws IOException {
		try (FileOutputStream data = new FileOutputStream(stream(vid), true)) {
			final byte[] chunk = new byte[8192];
			long held = stream(vid).length();
			for (int left = length; left > 0;) {
				int wanted = Math.min(left, chunk.length);
				if (dropAt > held) wanted = (int) Math.min(wanted, dropAt - held);
				final int n = in.read(chunk, 0, wanted);
				if (n == -1) return false;
				data.write(chunk, 0, n);
				data.flush();
				held += n;
				left -= n;
				if (held == dropAt) {
					dropAt = -1;
					socket.close();
					return false;
				}
			}
		}
		return true;
	}

	private long quotaLeft(String user) throws IOException {
		long used = 0;
		for (String[] v : videos()) {
			if (v[1].equals(user)) used += stream(Integer.parseInt(v[0])).length();
		}
		return Long.parseLong(account(user)[3]) - used;
	}

	// ---------------------------------------------------------------- HTTP

	private void http(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		final byte[] body = exchange.getRequestBody().readAllBytes();
		int status = 200;
		byte[] reply;
		if (path.equals("/api/uploadSID.php") && exchange.getRequestMethod().equals("POST")) {
			final String result = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
			append("log", "upload " + result);
			reply = result.getBytes();
		} else if (path.equals("/me/feed") && exchange.getRequestMethod().equals("POST")) {
			final Map<String, String> form = new HashMap<String, String>();
			// Only the form-encoded request body is parsed here, so an access_token or link sent
			// in the query string is ignored; the Graph API also accepts these parameters in the
			// query string.
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				final String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			if (lines("tokens").contains(form.get("access_token"))) {
				append("feed.log", form.get("link"));
				// Each accepted post gets a random UUID as its id in this stub, whereas the Graph
				// API answers with the id of the post it actually created.
				reply = ("{\"id\":\"" + UUID.randomUUID() + "\"}").getBytes();
			} else {
				status = 400;
				reply = "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}"
						.getBytes();
			}
		} else {
			final File file = new File(folder, path);
			if ((path.matches("/snap/\\d+\\.jpg") || path.matches("/video/\\d+\\.mp4")) && file.isFile()) {
				reply = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
				reply = "not found".getBytes();
			}
		}
		exchange.sendResponseHeaders(status, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	/** Stores the Filedata part of a multipart upload as a new video of the SID's account. */
	private synchronized String upload(String contentType, byte[] body) throws IOException {
		final byte[] boundary = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"))
				.getBytes(StandardCharsets.ISO_8859_1);
		final Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String fileName = null;
		for (int start = indexOf(body, boundary, 0); start >= 0;) {
			final int headersEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
			final int next = indexOf(body, boundary, start + boundary.length);
			if (headersEnd < 0 || next < 0) break;
			final String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			final String name = headers.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename=\"")) fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
			final byte[] content = new byte[next - 2 - (headersEnd + 4)];
			System.arraycopy(body, headersEnd + 4, content, 0, content.length);
			parts.put(name, content);
			start = next;
		}
		final String user = parts.containsKey("SID") ? sids.get(new String(parts.get("SID"), StandardCharsets.UTF_8)) : null;
		if (user == null || !parts.containsKey("Filedata")) return "0";
		final List<String[]> videos = videos();
		final int vid = nextVid(videos);
		final File file = new File(folder, "video/" + vid + ".mp4");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), parts.get("Filedata"));
		videos.add(new String[] { String.valueOf(vid), user, fileName, "", "", "" });
		save(videos);
		return "1";
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- the folder

	private File stream(int vid) {
		return new File(folder, "stream/" + vid);
	}

	private String[] account(String user) throws IOException {
		for (String line : lines("accounts")) {
			final String[] a = line.trim().split("\\s+");
			if (a.length >= 4 && a[0].equals(user)) return a;
		}
		return null;
	}

	private static int nextVid(List<String[]> videos) {
		int vid = 100;
		for (String[] v : videos) vid = Math.max(vid, Integer.parseInt(v[0]) + 1);
		return vid;
	}

	private static String[] find(List<String[]> videos, String vid, String user) {
		for (String[] v : videos) {
			if (v[0].equals(vid) && v[1].equals(user)) return v;
		}
		return null;
	}

	private List<String[]> videos() throws IOException {
		final List<String[]> videos = new ArrayList<String[]>();
		for (String line : lines("videos")) {
			if (!line.isEmpty()) videos.add((line + "\t\t\t\t\t").split("\t", -1));
		}
		return videos;
	}

	private void save(List<String[]> videos) throws IOException {
		final StringBuilder text = new StringBuilder();
		for (String[] v : videos) text.append(String.join("\t", v[0], v[1], v[2], v[3], v[4], v[5])).append('\n');
		Files.write(new File(folder, "videos").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}

	private List<String> lines(String name) throws IOException {
		final File file = new File(folder, name);
		return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
	}

	private synchronized void append(String name, String line) throws IOException {
		Files.write(new File(folder, name).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static void send(OutputStream out, String line) throws IOException {
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;) {
			if (c == '\n') return line.toString("UTF-8").replaceAll("\r$", "");
			line.write(c);
		}
		return null;
	}
}
