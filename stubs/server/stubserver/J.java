package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collection;

/** Small builders over Gson's tree, and lenient readers of request fields. */
final class J {

	private J() {
	}

	/** An object from name/value pairs; null becomes JSON null. */
	static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			o.add((String) kv[i], v(kv[i + 1]));
		}
		return o;
	}

	static JsonArray a(Collection<? extends JsonElement> items) {
		JsonArray a = new JsonArray();
		for (JsonElement e : items) {
			a.add(e);
		}
		return a;
	}

	static JsonElement v(Object value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		if (value instanceof JsonElement) {
			return (JsonElement) value;
		}
		if (value instanceof Number) {
			return new JsonPrimitive((Number) value);
		}
		if (value instanceof Boolean) {
			return new JsonPrimitive((Boolean) value);
		}
		return new JsonPrimitive(String.valueOf(value));
	}

	/** The field as text ("" when missing or null). */
	static String s(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static int i(JsonObject o, String name) {
		return Store.toInt(s(o, name));
	}

	static double d(JsonObject o, String name) {
		try {
			return Double.parseDouble(s(o, name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean b(JsonObject o, String name) {
		String v = s(o, name).trim();
		return v.equalsIgnoreCase("true") || v.equals("1");
	}
}
