package stubserver;

import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A reply: status, content type, extra headers and body. */
class Res {

	static final String JSON = "application/json; charset=utf-8";
	static final String TEXT = "text/plain; charset=utf-8";

	final int status;
	final String contentType;
	final byte[] body;
	final List<String[]> headers = new ArrayList<>();

	private Res(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	static Res status(int status, String contentType, String body) {
		return new Res(status, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
	}

	static Res json(JsonElement e) {
		return status(200, JSON, e.toString());
	}

	/** A bare JSON value as the body: a number or code such as 2 is sent as the text "2". */
	static Res text(Object value) {
		return status(200, TEXT, String.valueOf(value));
	}

	static Res bytes(int status, String contentType, byte[] body) {
		return new Res(status, contentType, body);
	}

	static Res noContent() {
		return new Res(204, null, null);
	}

	static Res notFound() {
		return status(404, TEXT, "not found");
	}

	Res header(String name, String value) {
		headers.add(new String[] { name, value });
		return this;
	}
}
