package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small SMTP listener standing in for the mail host MailSender sends through (settings
 * MailHost/MailPort). It offers AUTH PLAIN and LOGIN without TLS, takes any account, and keeps
 * each mail it is given (envelope and raw message) in messages().
 */
public class SmtpServer {

	static final Logger LOG = LoggerFactory.getLogger(SmtpServer.class);

	/** One mail as received. */
	public static class Mail {
		public String user = "";
		public String from = "";
		public final List<String> to = new ArrayList<>();
		/** The message as sent (headers and body), dot-unstuffed, lines joined with CRLF. */
		public String data = "";
	}

	private final ServerSocket socket;
	private final List<Mail> messages = Collections.synchronizedList(new ArrayList<>());

	private SmtpServer(ServerSocket socket) {
		this.socket = socket;
	}

	/** Listens on 127.0.0.1:port (0 = a free port). */
	public static SmtpServer start(int port) throws IOException {
		SmtpServer server = new SmtpServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
		Thread t = new Thread(server::serve, "stubserver-smtp");
		t.setDaemon(true);
		t.start();
		return server;
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** The mails received so far. */
	public List<Mail> messages() {
		synchronized (messages) {
			return new ArrayList<>(messages);
		}
	}

	public void stop() throws IOException {
		socket.close();
	}

	private void serve() {
		while (!socket.isClosed()) {
			try {
				Socket client = socket.accept();
				Thread t = new Thread(() -> session(client), "stubserver-smtp-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!socket.isClosed()) {
					LOG.warn("smtp accept failed", e);
				}
			}
		}
	}

	private void session(Socket client) {
		try (Socket c = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = c.getOutputStream();
			reply(out, "220 localhost ESMTP stub");
			Mail mail = new Mail();
			String user = "";
			String line;
			while ((line = in.readLine()) != null) {
				String cmd = line.toUpperCase(Locale.ROOT);
				if (cmd.startsWith("EHLO")) {
					reply(out, "250-localhost\r\n250-AUTH PLAIN LOGIN\r\n250-8BITMIME\r\n250 SIZE 52428800");
				} else if (cmd.startsWith("HELO")) {
					reply(out, "250 localhost");
				} else if (cmd.startsWith("AUTH PLAIN")) {
					String creds = line.length() > 11 ? line.substring(11).trim() : "";
					if (creds.isEmpty()) {
						reply(out, "334 ");
						creds = in.readLine();
					}
					String[] p = new String(Base64.getDecoder().decode(creds.trim()), StandardCharsets.UTF_8).split("\0");
					user = p.length > 1 ? p[1] : "";
					reply(out, "235 2.7.0 Authentication successful");
				} else if (cmd.startsWith("AUTH LOGIN")) {
					String first = line.length() > 11 ? line.substring(11).trim() : "";
					if (first.isEmpty()) {
						reply(out, "334 VXNlcm5hbWU6");
						first = in.readLine();
					}
					user = new String(Base64.getDecoder().decode(first.trim()), StandardCharsets.UTF_8);
					reply(out, "334 UGFzc3dvcmQ6");
					in.readLine();
					reply(out, "235 2.7.0 Authentication successful");
				} else if (cmd.startsWith("MAIL FROM:")) {
					mail = new Mail();
					mail.user = user;
					mail.from = address(line.substring(10));
					reply(out, "250 OK");
				} else if (cmd.startsWith("RCPT TO:")) {
					mail.to.add(address(line.substring(8)));
					reply(out, "250 OK");
				} else if (cmd.equals("DATA")) {
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					StringBuilder data = new StringBuilder();
					String d;
					while ((d = in.readLine()) != null && !d.equals(".")) {
						data.append(d.startsWith(".") ? d.substring(1) : d).append("\r\n");
					}
					mail.data = data.toString();
					messages.add(mail);
					LOG.info("mail from " + mail.from + " to " + mail.to);
					reply(out, "250 OK queued");
				} else if (cmd.equals("RSET")) {
					mail = new Mail();
					reply(out, "250 OK");
				} else if (cmd.equals("NOOP")) {
					reply(out, "250 OK");
				} else if (cmd.equals("QUIT")) {
					reply(out, "221 Bye");
					return;
				} else {
					reply(out, "502 Command not implemented");
				}
			}
		} catch (IOException e) {
			LOG.warn("smtp session failed", e);
		}
	}

	private static String address(String s) {
		String a = s.trim();
		int lt = a.indexOf('<');
		int gt = a.indexOf('>');
		return lt >= 0 && gt > lt ? a.substring(lt + 1, gt) : a.split(" ")[0];
	}

	private static void reply(OutputStream out, String text) throws IOException {
		out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
