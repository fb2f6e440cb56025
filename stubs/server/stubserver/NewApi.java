package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import stubserver.Store.Announcement;
import stubserver.Store.Content;
import stubserver.Store.Group;
import stubserver.Store.LockSchedule;
import stubserver.Store.LockStatus;
import stubserver.Store.Member;
import stubserver.Store.MessageThread;
import stubserver.Store.Org;
import stubserver.Store.PrivateMessage;
import stubserver.Store.Space;
import stubserver.Store.SpaceContent;
import stubserver.Store.Upload;
import stubserver.Store.User;

/**
 * The "new back end": every path under "new/" (NewBackEndUrl = BaseURL + "new/"). The app calls it
 * without credentials (OkHttp, GetHttpCon, PostHttpCon, DeleteHttpCon), so the ids in the path
 * say who asks. Paths: announcements, sessions and private messages, notification counters,
 * groups and organisation search, parents, time locks (BuddyPreferences TimeLockUrl
 * "timerlocks/group/", ParentTimeLockUrl "timerlocks/parent/"), charge, and the four upload paths
 * "uploads/session|chunk|resumeinfo|commit/{userId}/{spaceId}/{contentId}".
 */
class NewApi {

	private final Store st;

	NewApi(Store st) {
		this.st = st;
	}

	Res handle(Req r) throws Exception {
		synchronized (st) {
			switch (r.lower(1)) {
			case "uploads":
				return uploads(r);
			case "announcements":
				return announcements(r);
			case "notifications":
				return notifications(r);
			case "sessions":
				return sessions(r);
			case "privatemessages":
				return sendMessage(r.json());
			case "groups":
				return groupUsers(r.intAt(2), r.intAt(4), "");
			case "organization":
				return groupUsers(r.intAt(3), r.intAt(5), r.at(7));
			case "parent":
				return parents(r.intAt(3));
			case "timerlocks":
				return timeLocks(r);
			case "charge":
				// Licences: a purchase never goes through.
				return Res.json(J.o("chargeOperationStatus", "FAILED"));
			default:
				return Res.notFound();
			}
		}
	}

	// ------------------------------------------------------------------ uploads

	/**
	 * session: a new token for the content (body, plain text). chunk: one chunk (headers
	 * upload_Token, chunk_number; the multipart part "file"), answered with its md5 and length.
	 * resumeinfo: the md5 and length of chunk chunk_number, 404 when the server lacks it. commit:
	 * the chunks 1..chunk_numbers joined become the content's zip, answered with its md5 and length.
	 */
	private Res uploads(Req r) {
		String kind = r.lower(2);
		int userId = r.intAt(3);
		int spaceId = r.intAt(4);
		int contentId = r.intAt(5);
		SpaceContent sc = st.spaceContent(spaceId, contentId);
		Content c = st.contents.get(contentId);
		if (sc == null || c == null || c.ownerId != userId) {
			return Res.notFound();
		}
		if (kind.equals("session")) {
			Upload u = new Upload();
			u.token = UUID.randomUUID().toString();
			u.userId = userId;
			u.spaceId = spaceId;
			u.contentId = contentId;
			st.uploads.put(u.token, u);
			return Res.status(200, Res.TEXT, u.token);
		}
		Upload u = st.uploads.get(String.valueOf(r.header("upload_Token")));
		if (u == null || u.contentId != contentId) {
			return Res.status(400, Res.TEXT, "unknown upload token");
		}
		switch (kind) {
		case "chunk": {
			byte[] chunk = r.parts().get("file");
			if (chunk == null) {
				chunk = r.parts().get("");
			}
			if (chunk == null) {
				return Res.status(400, Res.TEXT, "no chunk");
			}
			u.chunks.put(Store.toInt(r.header("chunk_number")), chunk);
			return Res.json(J.o("checksum", md5(chunk), "length", chunk.length));
		}
		case "resumeinfo": {
			byte[] chunk = u.chunks.get(Store.toInt(r.header("chunk_number")));
			return chunk == null ? Res.notFound() : Res.json(J.o("checksum", md5(chunk), "length", chunk.length));
		}
		case "commit": {
			int count = Store.toInt(r.header("chunk_numbers"));
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (int i = 1; i <= count; i++) {
				byte[] chunk = u.chunks.get(i);
				if (chunk == null) {
					return Res.status(409, Res.TEXT, "chunk " + i + " missing");
				}
				all.write(chunk, 0, chunk.length);
			}
			byte[] data = all.toByteArray();
			String sum = md5(data);
			if (!sum.equals(r.header("checksum")) || data.length != Store.toLong(r.header("total_size"))) {
				return Res.bytes(409, Res.JSON, J.o("checksum", sum, "length", data.length).toString()
						.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			}
			c.data = data;
			st.uploads.remove(u.token);
			User owner = st.user(userId);
			long t = st.event(sc.spaceId, "NewContent/" + c.id, userId, 0);
			sc.timestamp = t;
			st.feed(sc.spaceId, owner, "Content", c.id, "added", c.name, "", c.appType);
			return Res.json(J.o("checksum", sum, "length", data.length, "ContentId", c.id, "SpaceContentId", sc.id,
					"TimeStamp", t));
		}
		default:
			return Res.notFound();
		}
	}

	/** md5 as the app writes it: lower-case hex, 32 digits. */
	static String md5(byte[] data) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(data);
			return String.format("%32s", new BigInteger(1, d).toString(16)).replace(' ', '0');
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ announcements

	private Res announcements(Req r) {
		if (r.method.equals("POST")) {
			JsonObject b = r.json();
			Space s = st.spaces.get(J.i(b, "spaceId"));
			User sender = st.user(J.i(b, "userId"));
			if (s == null || sender == null || (st.permission(sender.id, s.id) & Store.MANAGESPACEINFO) == 0) {
				return Res.status(403, Res.TEXT, "not an owner of the space");
			}
			Announcement a = new Announcement();
			a.id = st.nextId();
			a.spaceId = s.id;
			a.title = J.s(b, "title");
			a.body = J.s(b, "body");
			a.senderId = sender.id;
			a.senderName = J.s(b, "username");
			a.creationDate = st.now();
			st.announcements.put(a.id, a);
			for (User m : st.members(s.id)) {
				if (m.id != sender.id) {
					m.announcementCounter++;
				}
			}
			st.feed(s.id, sender, "Announcement", a.id, "announced", s.name, a.title, "announcement");
			return Res.json(spaceAnnouncement(a));
		}
		boolean user = r.lower(2).equals("user");
		int id = r.intAt(3);
		long since = Store.toLong(r.at(4));
		int pageSize = Math.max(r.intAt(5), 1);
		boolean newer = Boolean.parseBoolean(r.at(6));
		Org org = user ? st.orgOf(st.user(id)) : null;
		List<Announcement> list = new ArrayList<>();
		for (Announcement a : st.announcements.values()) {
			boolean mine = user ? org != null && a.spaceId == 0 && a.orgId == org.id : a.spaceId == id;
			if (mine && (!newer || a.creationDate > since)) {
				list.add(a);
			}
		}
		list.sort(Comparator.comparingLong((Announcement a) -> a.creationDate).reversed());
		JsonArray out = new JsonArray();
		for (Announcement a : OldApi.page(list, 0, pageSize)) {
			out.add(user ? J.o("creationDate", a.creationDate, "announcement", J.o("title", a.title, "body", a.body,
					"organization", J.o("id", String.valueOf(a.orgId), "name", a.senderName))) : spaceAnnouncement(a));
		}
		return Res.json(out);
	}

	private JsonObject spaceAnnouncement(Announcement a) {
		return J.o("title", a.title, "body", a.body, "creationDate", a.creationDate, "sender",
				J.o("id", String.valueOf(a.senderId), "name", a.senderName), "spaceId", String.valueOf(a.spaceId));
	}

	/** GET: the user's counters. DELETE .../messages or .../announcement: sets one back to 0. */
	private Res notifications(Req r) {
		User u = st.user(r.intAt(3));
		if (u == null) {
			return Res.notFound();
		}
		if (r.method.equals("DELETE")) {
			if (r.lower(4).equals("messages")) {
				u.messageCounter = 0;
			} else {
				u.announcementCounter = 0;
			}
			return Res.text(true);
		}
		return Res.json(J.o("announcementCounter", u.announcementCounter, "activeSessionsCounter", u.messageCounter));
	}

	// ------------------------------------------------------------------ message threads

	private Res sessions(Req r) {
		if (r.method.equals("POST")) {
			JsonObject b = r.json();
			MessageThread t = new MessageThread();
			t.id = UUID.randomUUID().toString();
			t.creatorId = J.i(b, "userId");
			t.creatorName = J.s(b, "username");
			t.creatorGroup = J.s(b, "groupName");
			t.studentId = J.i(b, "studentId");
			JsonElement members = b.get("members");
			if (members != null && members.isJsonArray()) {
				for (JsonElement e : members.getAsJsonArray()) {
					JsonObject m = e.getAsJsonObject();
					Member member = new Member();
					member.id = J.i(m, "Id");
					member.name = J.s(m, "name");
					member.groupName = J.s(m, "group");
					t.users.add(member);
				}
			}
			if (st.user(t.creatorId) == null || t.users.isEmpty()) {
				return Res.status(400, Res.TEXT, "creator or members missing");
			}
			t.creationDate = t.lastActivityDate = st.now();
			st.threads.put(t.id, t);
			return Res.json(threadJson(t));
		}
		if (r.lower(2).equals("user")) {
			int userId = r.intAt(3);
			long since = Store.toLong(r.at(4));
			boolean all = Boolean.parseBoolean(r.at(5));
			JsonArray out = new JsonArray();
			for (MessageThread t : st.threads.values()) {
				if (inThread(t, userId) && (all || t.lastActivityDate > since)) {
					out.add(J.o("creationDate", t.creationDate, "lastActivityDate", t.lastActivityDate, "session",
							threadJson(t)));
				}
			}
			return Res.json(out);
		}
		// sessions/{id}/privatemessages/{pageSize}/{timeStamp}/{up}
		String threadId = r.at(2);
		int pageSize = Math.max(r.intAt(4), 1);
		long stamp = Store.toLong(r.at(5));
		boolean up = Boolean.parseBoolean(r.at(6));
		List<PrivateMessage> list = new ArrayList<>();
		for (PrivateMessage m : st.messages) {
			if (m.threadId.equals(threadId) && (stamp == 0 || (up ? m.date > stamp : m.date < stamp))) {
				list.add(m);
			}
		}
		List<PrivateMessage> rows = up ? list.subList(0, Math.min(pageSize, list.size()))
				: list.subList(Math.max(0, list.size() - pageSize), list.size());
		JsonArray out = new JsonArray();
		for (PrivateMessage m : rows) {
			out.add(messageJson(m));
		}
		return Res.json(out);
	}

	private Res sendMessage(JsonObject b) {
		MessageThread t = st.threads.get(J.s(b, "sessionId"));
		int sender = J.i(b, "userId");
		if (t == null || !inThread(t, sender)) {
			return Res.status(400, Res.TEXT, "no such thread for the sender");
		}
		PrivateMessage m = new PrivateMessage();
		m.threadId = t.id;
		m.senderId = sender;
		m.senderName = J.s(b, "username");
		m.message = J.s(b, "message");
		m.date = st.now();
		st.messages.add(m);
		t.lastActivityDate = m.date;
		List<Integer> others = new ArrayList<>();
		others.add(t.creatorId);
		for (Member member : t.users) {
			others.add(member.id);
		}
		for (int id : others) {
			User u = st.user(id);
			if (u != null && id != sender) {
				u.messageCounter++;
			}
		}
		return Res.json(messageJson(m));
	}

	private static boolean inThread(MessageThread t, int userId) {
		if (t.creatorId == userId) {
			return true;
		}
		for (Member m : t.users) {
			if (m.id == userId) {
				return true;
			}
		}
		return false;
	}

	private JsonObject threadJson(MessageThread t) {
		JsonArray users = new JsonArray();
		for (Member m : t.users) {
			users.add(J.o("id", m.id, "name", m.name, "groupName", m.groupName));
		}
		return J.o("id", t.id, "studentId", t.studentId, "creator",
				J.o("id", t.creatorId, "name", t.creatorName, "groupName", t.creatorGroup), "users", users);
	}

	private static JsonObject messageJson(PrivateMessage m) {
		return J.o("message", m.message, "date", m.date, "sender", J.o("id", m.senderId, "name", m.senderName));
	}

	// ------------------------------------------------------------------ people

	/**
	 * Whom the user may write to: group 0 is the user's whole organisation, another group its
	 * members and the organisation's teachers. A query keeps those whose names hold it.
	 */
	private Res groupUsers(int groupId, int userId, String query) throws Exception {
		User me = st.user(userId);
		Org org = st.orgOf(me);
		if (org == null) {
			return Res.notFound();
		}
		String q = URLDecoder.decode(query, "UTF-8").trim().toLowerCase(Locale.ROOT);
		JsonArray out = new JsonArray();
		for (User u : st.usersOfOrg(org.id)) {
			Group g = st.groupOf(u);
			boolean inScope = groupId == 0 || u.groupId == groupId || g.type == Store.TEACHERS;
			String name = (u.firstName + " " + u.lastName + " " + u.userName).toLowerCase(Locale.ROOT);
			if (u != me && inScope && name.contains(q)) {
				out.add(J.o("id", u.id, "fullName", u.firstName + " " + u.lastName, "name", g.name, "username",
						u.userName));
			}
		}
		return Res.json(out);
	}

	private Res parents(int childId) {
		JsonArray out = new JsonArray();
		for (User u : st.users.values()) {
			if (u.childId == childId && childId != 0) {
				out.add(J.o("id", u.id, "fullName", u.firstName + " " + u.lastName, "username", u.userName));
			}
		}
		return Res.json(out);
	}

	// ------------------------------------------------------------------ time locks

	private Res timeLocks(Req r) {
		switch (r.lower(2)) {
		case "group":
			return r.method.equals("POST") ? saveSchedule(r.json()) : schedule(r.intAt(3));
		case "parent": {
			LockStatus s = st.parentLocks.get(r.intAt(3));
			if (s == null) {
				return Res.notFound();
			}
			User parent = st.user(s.lockerId);
			return Res.json(J.o("id", s.lockerId + "-" + s.userId, "locked", s.locked, "lockType", s.lockType,
					"objectName", parent == null ? "" : parent.userName, "objectId", s.lockerId));
		}
		case "status": {
			// timerlocks/status/set/{lockerId}/{userId}/{locked}/{lockType}
			LockStatus s = new LockStatus();
			s.lockerId = r.intAt(4);
			s.userId = r.intAt(5);
			s.locked = Boolean.parseBoolean(r.at(6));
			s.lockType = r.intAt(7);
			s.time = st.now();
			if (st.user(s.userId) == null) {
				return Res.notFound();
			}
			(s.lockType == 1 ? st.parentLocks : st.lockStatus).put(s.userId, s);
			Group g = st.groups.get(s.lockerId);
			return Res.json(J.o("locked", s.locked, "lockType", s.lockType, "objectId", String.valueOf(s.lockerId),
					"objectName", g == null ? "" : g.name));
		}
		default:
			return Res.notFound();
		}
	}

	/** The group's schedule as getTimeLock reads it; 404 when the group has none. */
	private Res schedule(int groupId) {
		Group g = st.groups.get(groupId);
		if (g == null || g.schedule == null) {
			return Res.notFound();
		}
		LockSchedule s = g.schedule;
		return Res.json(J.o("id", s.id, "san", s.sun, "mon", s.mon, "tue", s.tue, "wed", s.wed, "thr", s.thu, "fri",
				s.fri, "sat", s.sat, "group", J.o("id", g.id, "name", g.name), "lockTime", time(s.lockHours,
						s.lockMinutes), "releaseTime", time(s.releaseHours, s.releaseMinutes), "updateTime",
				time(s.updateHours, s.updateMinutes), "currentTime", System.currentTimeMillis(), "permissionSet",
				g.permissionSet, "adminPassword", s.adminPassword));
	}

	/** Saves the schedule LockGroupApi posts (Gson of LockGroupEntity) and answers it back. */
	private Res saveSchedule(JsonObject b) {
		Group g = st.groups.get(J.i(b, "groupId"));
		if (g == null) {
			return Res.notFound();
		}
		LockSchedule s = g.schedule == null ? new LockSchedule() : g.schedule;
		s.id = s.id == null ? UUID.randomUUID().toString() : s.id;
		s.sun = J.b(b, "San");
		s.mon = J.b(b, "Mon");
		s.tue = J.b(b, "Tue");
		s.wed = J.b(b, "Wed");
		s.thu = J.b(b, "Thr");
		s.fri = J.b(b, "Fri");
		s.sat = J.b(b, "Sat");
		JsonObject lock = obj(b, "lockTime");
		JsonObject release = obj(b, "relaseTime");
		JsonObject update = obj(b, "updateTime");
		s.lockHours = J.i(lock, "hours");
		s.lockMinutes = J.i(lock, "minutes");
		s.releaseHours = J.i(release, "hours");
		s.releaseMinutes = J.i(release, "minutes");
		s.updateHours = J.i(update, "hours");
		s.updateMinutes = J.i(update, "minutes");
		s.adminPassword = b.has("adminPassword") && !b.get("adminPassword").isJsonNull() ? J.s(b, "adminPassword")
				: s.adminPassword;
		g.schedule = s;
		JsonObject out = J.o("id", s.id, "groupId", g.id, "groupName", g.name, "adminPassword", s.adminPassword, "San",
				s.sun, "Sat", s.sat, "Fri", s.fri, "Thr", s.thu, "Wed", s.wed, "Tue", s.tue, "Mon", s.mon,
				"lockTime", time(s.lockHours, s.lockMinutes), "relaseTime", time(s.releaseHours, s.releaseMinutes),
				"updateTime", time(s.updateHours, s.updateMinutes));
		return Res.json(out);
	}

	private static JsonObject time(int hours, int minutes) {
		return J.o("hours", hours, "minutes", minutes);
	}

	private static JsonObject obj(JsonObject b, String name) {
		JsonElement e = b.get(name);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : JsonParser.parseString("{}").getAsJsonObject();
	}
}
