package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One request: method, path segments (empty ones dropped, so "//api" equals "/api"), headers,
 * the whole body, and on demand the body as JSON, as a form or as multipart parts.
 */
class Req {

	final String method;
	final String path;
	final String[] seg;
	final byte[] body;
	private final HttpExchange ex;

	Req(HttpExchange ex) throws IOException {
		this.ex = ex;
		this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
		this.path = ex.getRequestURI().getRawPath();
		List<String> parts = new ArrayList<>();
		for (String s : path.split("/")) {
			if (!s.isEmpty()) {
				parts.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
			}
		}
		this.seg = parts.toArray(new String[0]);
		this.body = readAll(ex.getRequestBody());
	}

	String lower(int i) {
		return i < seg.length ? seg[i].toLowerCase(Locale.ROOT) : "";
	}

	/** Segment i, or "" past the end. */
	String at(int i) {
		return i < seg.length ? seg[i] : "";
	}

	int intAt(int i) {
		return Store.toInt(at(i));
	}

	String header(String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	String text() {
		return new String(body, StandardCharsets.UTF_8);
	}

	JsonObject json() {
		JsonElement e = JsonParser.parseString(text().isEmpty() ? "{}" : text());
		return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	/** The Basic credentials as {user name, device uuid, password}, or null. */
	String[] basic() {
		String auth = header("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String plain = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1);
		int colon = plain.indexOf(':');
		String login = colon < 0 ? plain : plain.substring(0, colon);
		String password = colon < 0 ? "" : plain.substring(colon + 1);
		int semi = login.lastIndexOf(';');
		String user = semi < 0 ? login : login.substring(0, semi);
		String uuid = semi < 0 ? "" : login.substring(semi + 1);
		return new String[] { user, uuid, password };
	}

	/** multipart/form-data parts by name; a part without a name is kept under "". */
	Map<String, byte[]> parts() {
		Map<String, byte[]> parts = new LinkedHashMap<>();
		String type = header("Content-Type");
		if (type == null || !type.toLowerCase(Locale.ROOT).contains("boundary=")) {
			return parts;
		}
		String boundary = type.substring(type.toLowerCase(Locale.ROOT).indexOf("boundary=") + 9).trim();
		int semi = boundary.indexOf(';');
		if (semi >= 0) {
			boundary = boundary.substring(0, semi);
		}
		boundary = boundary.replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
			if (next < 0) {
				break;
			}
			byte[] data = new byte[next - (headersEnd + 4)];
			System.arraycopy(body, headersEnd + 4, data, 0, data.length);
			String name = "";
			for (String line : headers.split("\r\n")) {
				if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) {
					int n = line.indexOf("name=\"");
					if (n >= 0) {
						name = line.substring(n + 6, line.indexOf('"', n + 6));
					}
				}
			}
			if (!parts.containsKey(name)) {
				parts.put(name, data);
			}
			pos = next + 2;
		}
		return parts;
	}

	/** A text part of a multipart body, or "" when missing. */
	String partText(Map<String, byte[]> parts, String name) {
		byte[] b = parts.get(name);
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
