// Stand-in for the app's own servers (config, feeds, images, addview.php, add-user.php,
// client.php), the Deals pipe and the two what-is-my-address services. It serves a data folder
// on 127.0.0.1 and is used as the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so requests
// arrive with absolute URIs and are routed by their path, whatever the host.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer implements HttpHandler {
	private final File dataDir;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, Integer> views = new HashMap<String, Integer>();
	private final List<Map<String, String>> users = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<Map<String, String>> syncs = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private StandInServer(File dataDir, int port) throws IOException {
		this.dataDir = dataDir.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(executor);
	}

	/** Serves dataDir on 127.0.0.1; port 0 takes any free port. */
	public static StandInServer start(File dataDir, int port) throws IOException {
		StandInServer s = new StandInServer(dataDir, port);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** How many addview.php posts named this post id. */
	public int views(String postId) {
		synchronized (views) {
			Integer n = views.get(postId);
			return n == null ? 0 : n;
		}
	}

	/** The posted form fields of each add-user.php registration. */
	public List<Map<String, String>> users() {
		synchronized (users) {
			return new ArrayList<Map<String, String>>(users);
		}
	}

	/** The query parameters of each client.php sync. */
	public List<Map<String, String>> syncs() {
		synchronized (syncs) {
			return new ArrayList<Map<String, String>>(syncs);
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath() == null ? "/" : uri.getPath();
			Map<String, String> query = parseForm(uri.getRawQuery());
			if (path.endsWith("/addview.php")) {
				String postId = parseForm(readBody(ex)).get("post");
				synchronized (views) {
					views.put(postId, views(postId) + 1);
				}
				answer(ex, 200, "text/plain", "OK");
			} else if (path.endsWith("/add-user.php")) {
				Map<String, String> form = parseForm(readBody(ex));
				users.add(form);
				answer(ex, 200, "text/plain", "Welcome, " + form.get("fname") + "! You are now in sync.");
			} else if (path.endsWith("/client.php")) {
				syncs.add(query);
				answer(ex, 200, "text/plain", "OK");
			} else if (path.equals("/ip/") || path.endsWith("/n09230945.asp")) {
				answer(ex, 200, "text/plain", ex.getRemoteAddress().getAddress().getHostAddress());
			} else {
				serveFile(ex, path, query);
			}
		} catch (RuntimeException e) {
			answer(ex, 500, "text/plain", e.toString());
		} finally {
			ex.close();
		}
	}

	/**
	 * The file at the path in the data folder. With sortby=popular the feed file's sibling
	 * name-period.xml is taken instead (rss.xml with period=weekly gives rss-weekly.xml). A feed
	 * asked for with posts is cut to that page's items.
	 */
	private void serveFile(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		if ("popular".equals(query.get("sortby")) && path.endsWith(".xml")) {
			path = path.substring(0, path.length() - 4) + "-" + query.get("period") + ".xml";
		}
		File f = new File(dataDir, path).getCanonicalFile();
		if (!f.isFile() || !f.getPath().startsWith(dataDir.getPath() + File.separator)) {
			answer(ex, 404, "text/plain", "Not found: " + path);
			return;
		}
		byte[] body = Files.readAllBytes(f.toPath());
		String name = f.getName();
		if (name.endsWith(".png")) {
			answer(ex, 200, "image/png", body);
		} else if (name.endsWith(".jpg")) {
			answer(ex, 200, "image/jpeg", body);
		} else if (query.containsKey("posts")) {
			String page = query.containsKey("page") ? query.get("page") : "1";
			String feed = page(new String(body, StandardCharsets.UTF_8), Integer.parseInt(query.get("posts")), Integer.parseInt(page));
			answer(ex, 200, "text/xml; charset=utf-8", feed);
		} else {
			answer(ex, 200, name.endsWith(".html") ? "text/html; charset=utf-8" : "text/xml; charset=utf-8", body);
		}
	}

	/**
	 * The feed with only the items of the page: items (page-1)*posts to page*posts-1, counting
	 * from 0. The text before the first item and after the last one is kept.
	 */
	static String page(String feed, int posts, int page) {
		int first = feed.indexOf("<item>");
		if (first == -1) return feed;
		int end = feed.lastIndexOf("</item>") + "</item>".length();
		List<String> items = new ArrayList<String>();
		int at = first;
		while (at != -1 && at < end) {
			int close = feed.indexOf("</item>", at) + "</item>".length();
			items.add(feed.substring(at, close));
			at = feed.indexOf("<item>", close);
		}
		StringBuilder out = new StringBuilder(feed.substring(0, first));
		for (int i = Math.max(0, (page - 1) * posts); i < items.size() && i < page * posts; i++) {
			out.append(items.get(i)).append('\n');
		}
		out.append(feed.substring(end));
		return out.toString();
	}

	private static String readBody(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), "UTF-8");
	}

	/** name=value pairs joined by &, URL-encoded, in their order. */
	static Map<String, String> parseForm(String form) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (form == null || form.length() == 0) return fields;
		for (String pair : form.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			String name = eq == -1 ? pair : pair.substring(0, eq);
			String value = eq == -1 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return fields;
	}

	private static void answer(HttpExchange ex, int code, String type, String body) throws IOException {
		answer(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** [dataDir] [port]: serves until killed. The defaults are stubs/data and any free port. */
	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "stubs/data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		StandInServer s = start(dir, port);
		System.out.println("Stand-in server for " + dir.getCanonicalPath() + " on 127.0.0.1:" + s.getPort()
				+ " (use it as the HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort() + ")");
	}
}
