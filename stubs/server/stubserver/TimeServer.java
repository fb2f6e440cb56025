package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RFC 868 time listener standing in for the internet clock the app reads with commons-net's
 * TimeTCPClient: each connection gets this machine's time as 4 bytes, seconds since 1900-01-01
 * UTC, then is closed. Settings TimeServerHost/TimeServerPort point at it.
 */
public class TimeServer {

	static final Logger LOG = LoggerFactory.getLogger(TimeServer.class);

	/** Seconds from 1900-01-01 to 1970-01-01. */
	static final long SECONDS_1900_TO_1970 = 2208988800L;

	private final ServerSocket socket;

	private TimeServer(ServerSocket socket) {
		this.socket = socket;
	}

	/** Listens on 127.0.0.1:port (0 = a free port). */
	public static TimeServer start(int port) throws IOException {
		TimeServer server = new TimeServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
		Thread t = new Thread(server::serve, "stubserver-time");
		t.setDaemon(true);
		t.start();
		return server;
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void stop() throws IOException {
		socket.close();
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				long seconds = System.currentTimeMillis() / 1000 + SECONDS_1900_TO_1970;
				OutputStream out = client.getOutputStream();
				out.write(new byte[] { (byte) (seconds >>> 24), (byte) (seconds >>> 16), (byte) (seconds >>> 8),
						(byte) seconds });
				out.flush();
			} catch (IOException e) {
				if (!socket.isClosed()) {
					LOG.warn("time request failed", e);
				}
			}
		}
	}
}
