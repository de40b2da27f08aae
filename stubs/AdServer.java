// Stand-in for the ad service that coreView fetches from; the service itself is not rebuilt.
// It serves the ads of an ads file (one a line: ad unit, image file, web link) in turn, for
// requests sent to it directly or through it as the JVM's HTTP proxy.
// Run on its own: java stubs/AdServer.java [port] [ads file]
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

	private static final String[] HEADERS = {"XPubAdUnit", "XCache", "XPool1", "XPool2", "XPool3", "XPlatform"};

	// Each request as printed: its path and the X headers that came with it
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	private final HttpServer server;
	private final Path folder;
	// Ad unit to its ads, each {cachetracker (the line number), image file, web link}
	private final Map<String, List<String[]>> ads = new HashMap<String, List<String[]>>();
	private final Set<String> images = new HashSet<String>();

	public AdServer(int port, Path adsFile) throws IOException {
		folder = adsFile.toAbsolutePath().getParent();
		List<String> lines = Files.readAllLines(adsFile);
		for (int i = 0; i < lines.size(); i++) {
			String[] ad = lines.get(i).trim().split("\\s+");
			if (ad.length == 3) {
				ads.computeIfAbsent(ad[0], unit -> new ArrayList<String[]>()).add(new String[] {Integer.toString(i + 1), ad[1], ad[2]});
				images.add(ad[1]);
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Headers headers = exchange.getRequestHeaders();
		StringBuilder line = new StringBuilder(path);
		for (String name : HEADERS) {
			if (headers.containsKey(name)) {
				line.append(' ').append(name).append('=').append(headers.getFirst(name));
			}
		}
		System.out.println("AdServer: " + line);
		requests.add(line.toString());

		byte[] body = null;
		if (path.equals("/api/fetchad.json")) {
			body = fetch(headers).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/api/impress.json") || path.equals("/api/onclick.json")) {
			body = "{}".getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/img/") && images.contains(path.substring(5))) {
			body = Files.readAllBytes(folder.resolve(path.substring(5)));
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	// The unit's ad after the one whose cachetracker came in XCache, the first when none did
	private String fetch(Headers headers) {
		List<String[]> unit = ads.get(headers.getFirst("XPubAdUnit"));
		if (unit == null) {
			return "{\"s3link\":\"noFill\",\"weblink\":\"noFill\",\"cachetracker\":\"0\"}";
		}
		int next = 0;
		for (int i = 0; i < unit.size(); i++) {
			if (unit.get(i)[0].equals(headers.getFirst("XCache"))) {
				next = (i + 1) % unit.size();
			}
		}
		String[] ad = unit.get(next);
		return "{\"s3link\":\"http://" + headers.getFirst("Host") + "/img/" + ad[1]
			+ "\",\"weblink\":\"" + ad[2] + "\",\"cachetracker\":\"" + ad[0] + "\"}";
	}

	public static void main(String[] args) throws IOException {
		AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
			Path.of(args.length > 1 ? args[1] : "stubs/ads.txt"));
		System.out.println("AdServer: listening on 127.0.0.1:" + server.port());
	}
}
