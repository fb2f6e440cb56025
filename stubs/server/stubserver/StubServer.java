package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the app's own REST server, on the JDK's HttpServer, holding everything in memory
 * (see Store). One port serves both bases the app has: the old API under "/api/..." (BaseURL
 * "http://127.0.0.1:<port>/") and the new back end under "/new/..." (NewBackEndUrl = BaseURL +
 * "new/"), plus the connectivity probe "/generate_204". Written from the app's callers
 * (Networking.ServerRequests, NewServerRequests, the HTTP connection classes, FileManager).
 *
 * Tests: StubServer.start(0) on a free port, point BuddyPreferences.setBaseURL at baseUrl(),
 * stop() at the end. Manual run: main [httpPort [timePort [smtpPort]]] also starts the RFC 868
 * time listener and the SMTP listener (defaults 8080, 37, 25, the app's default settings).
 */
public class StubServer {

	static final Logger LOG = LoggerFactory.getLogger(StubServer.class);

	private final HttpServer http;
	private final ExecutorService pool;
	private final Store store;
	private final OldApi oldApi;
	private final NewApi newApi;

	private StubServer(HttpServer http, ExecutorService pool, Store store) {
		this.http = http;
		this.pool = pool;
		this.store = store;
		this.oldApi = new OldApi(store);
		this.newApi = new NewApi(store);
	}

	/** Starts the HTTP server on 127.0.0.1:port (0 = a free port) with the seeded store. */
	public static StubServer start(int port) {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver-http");
				t.setDaemon(true);
				return t;
			});
			StubServer server = new StubServer(http, pool, Store.seeded());
			http.createContext("/", server::handle);
			http.setExecutor(pool);
			http.start();
			LOG.info("stub server on " + server.baseUrl());
			return server;
		} catch (IOException e) {
			throw new IllegalStateException("stub server could not start on port " + port, e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The BaseURL setting for this server, ending in "/". */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	/** The data the server holds, for tests that look at what the app sent. */
	public Store store() {
		return store;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		Res res;
		try {
			Req req = new Req(ex);
			LOG.debug(req.method + " " + req.path);
			if (req.seg.length == 0 || req.lower(0).equals("generate_204")) {
				// The connectivity probe: 204 with "Content-Length: 0", as the probe tests both.
				res = Res.noContent().header("Content-Length", "0");
			} else if (req.lower(0).equals("api")) {
				res = oldApi.handle(req);
			} else if (req.lower(0).equals("new")) {
				res = newApi.handle(req);
			} else {
				res = Res.notFound();
			}
		} catch (Exception e) {
			LOG.warn("request failed: " + ex.getRequestURI(), e);
			res = Res.status(500, "text/plain; charset=utf-8", String.valueOf(e));
		}
		send(ex, res);
	}

	private static void send(HttpExchange ex, Res res) throws IOException {
		try {
			for (String[] h : res.headers) {
				ex.getResponseHeaders().add(h[0], h[1]);
			}
			if (res.contentType != null) {
				ex.getResponseHeaders().set("Content-Type", res.contentType);
			}
			if (res.body == null || res.body.length == 0) {
				ex.sendResponseHeaders(res.status, -1);
			} else {
				ex.sendResponseHeaders(res.status, res.body.length);
				OutputStream out = ex.getResponseBody();
				out.write(res.body);
				out.close();
			}
		} finally {
			ex.close();
		}
	}

	/**
	 * Starts the HTTP server, the time listener and the SMTP listener and keeps running.
	 * Arguments: [httpPort [timePort [smtpPort]]].
	 */
	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int timePort = args.length > 1 ? Integer.parseInt(args[1]) : 37;
		int smtpPort = args.length > 2 ? Integer.parseInt(args[2]) : 25;
		StubServer server = start(httpPort);
		TimeServer time = TimeServer.start(timePort);
		SmtpServer smtp = SmtpServer.start(smtpPort);
		System.out.println("stub server " + server.baseUrl() + ", time port " + time.port() + ", smtp port "
				+ smtp.port());
		Thread.currentThread().join();
	}
}
