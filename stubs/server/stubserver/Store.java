package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Everything the stub server holds, in memory. Callers lock the store (synchronized on it) for
 * each request. Permissions are the app's bit sets (Permissions.OWNER, VIEWER ...).
 */
public class Store {

	// Permission presets, as the app's Permissions class has them.
	static final long OWNER = 8191;
	static final long VIEWER = 6200;
	static final long COLLABORATOR = 6204;
	static final long USER = 4152;
	static final long MANAGESHARING = 1;
	static final long UPLOADCONTENT = 4;
	static final long DELETECONTENT = 64;
	static final long DELETEPOSTS = 128;
	static final long MANAGESPACEINFO = 1024;

	/** Group types, as SignUp stores them: 1 teachers, 2 students; 3 parents. */
	static final int TEACHERS = 1;
	static final int STUDENTS = 2;
	static final int PARENTS = 3;

	public static class Org {
		public int id;
		public String name;
		public String pin;
	}

	public static class Group {
		public int id;
		public int orgId;
		public String name;
		public int type;
		/** Feature locks of the group (the time-lock reply's permissionSet). */
		public long permissionSet;
		/** The time-lock schedule LockGroupApi saved, null when the group has none. */
		public LockSchedule schedule;
	}

	public static class LockSchedule {
		public String id;
		public boolean sun, mon, tue, wed, thu, fri, sat;
		public int lockHours, lockMinutes, releaseHours, releaseMinutes, updateHours, updateMinutes;
		public String adminPassword;
	}

	public static class User {
		public int id;
		public String userName, password, email, firstName, lastName;
		public int groupId;
		public String device = "";
		public String cloudId = "";
		public String country = "";
		public byte[] avatar;
		/** For a parent: the child's user id. */
		public int childId;
		public int rootSpace, mySpaces, sharedRoot;
		public int announcementCounter, messageCounter;
	}

	public static class Space {
		public int id;
		public String name;
		/** 0 for a user's default (root) space. */
		public int parentId;
		public int ownerId;
		public String uuid = UUID.randomUUID().toString();
		public String size = "150";
		public long timestamp;
		public String label = "";
		public String objective = "";
		public int type;
		public byte[] image;
		/** 0 an ordinary space, 1 a user's default space, 2 its My Spaces, 3 its Shared With Me. */
		public int kind;
		public final Map<Integer, Long> userShares = new LinkedHashMap<>();
		public final Map<Integer, Long> groupShares = new LinkedHashMap<>();
		public final Set<Integer> favouriteBy = new HashSet<>();
	}

	public static class Content {
		public int id;
		public String name, description = "", imageUrl = "", keyWords = "", appType = "", entryPoint = "";
		public int orientation = 3, currentVersion = 1, width, height, category = 1;
		public boolean fullscreen = true, forceDownload = true;
		public String price = "0";
		public int rating, noOfRates;
		public int quizId;
		public int ownerId;
		public long timestamp;
		/** The content's zip (what the chunked upload committed), null until there is one. */
		public byte[] data;
		public byte[] thumbnail;
	}

	/** A content placed in a space (the app's SpaceContentId). */
	public static class SpaceContent {
		public int id;
		public int spaceId;
		public int contentId;
		public String label = "";
		public long timestamp;
		public final Set<Integer> favouriteBy = new HashSet<>();
		/** Assignment status per student: 0 handed out, 1 solved, 2 corrected. */
		public final Map<Integer, Integer> assignment = new HashMap<>();
		/** Last time each user viewed it. */
		public final Map<Integer, Long> viewedBy = new HashMap<>();
		public final Set<Integer> downloadedBy = new HashSet<>();
	}

	public static class Annotation {
		public int id;
		public int userId;
		public String userName = "";
		public String type = "";
		public int page;
		public String text = "", parameters = "", description = "";
		public int spaceContentId;
		public long date;
		public boolean isPrivate;
		/** Users the annotation mentions (assignment notes a teacher writes to a student). */
		public final Set<Integer> mentioned = new HashSet<>();
		public final Set<Integer> favouriteBy = new HashSet<>();
	}

	public static class Comment {
		public int id;
		public int annotationId;
		public int userId;
		public String userName;
		public String text;
		public long date;
	}

	public static class Quiz {
		public int id;
		public int contentId;
		public int spaceId;
		public String name;
		public int totalGrade;
		public int passingScore;
		public int weight;
		public final Map<Integer, QuizAnswer> answers = new LinkedHashMap<>();
	}

	public static class QuizAnswer {
		public int userId;
		public double score;
		public String detailedAnswer = "[]";
		public int ungraded;
		/** 1 passed, 0 failed. */
		public int passed;
	}

	/** One row of a space's action log (the feeds). */
	public static class Feed {
		public int id;
		public int spaceId;
		public int userId;
		public String type;
		public int objectId;
		public String action, objectName, text = "", msgType = "";
		public Double score, grade;
		public long time;
	}

	/** One update command CheckSpaceUpdates hands out for a space. */
	public static class Event {
		public long time;
		public int spaceId;
		public String command;
		public int actorId;
		/** Only for this user; 0 for every member. */
		public int forUserId;
	}

	public static class Announcement {
		public int id;
		/** The space it belongs to, 0 for an organisation (school) announcement. */
		public int spaceId;
		public int orgId;
		public String title, body;
		public int senderId;
		public String senderName;
		public long creationDate;
	}

	public static class MessageThread {
		public String id;
		public int creatorId;
		public String creatorName, creatorGroup;
		public int studentId;
		public final List<Member> users = new ArrayList<>();
		public long creationDate, lastActivityDate;
	}

	public static class Member {
		public int id;
		public String name, groupName;
	}

	public static class PrivateMessage {
		public String threadId;
		public int senderId;
		public String senderName;
		public String message;
		public long date;
	}

	/** A chunked upload: the chunks received under one session token. */
	public static class Upload {
		public String token;
		public int userId, spaceId, contentId;
		public final TreeMap<Integer, byte[]> chunks = new TreeMap<>();
	}

	/** A lock status the app (or a parent) reported for a user. */
	public static class LockStatus {
		public int lockerId;
		public int userId;
		public boolean locked;
		public int lockType;
		public long time;
	}

	public final Map<Integer, Org> orgs = new LinkedHashMap<>();
	public final Map<Integer, Group> groups = new LinkedHashMap<>();
	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<Integer, Space> spaces = new LinkedHashMap<>();
	public final Map<Integer, Content> contents = new LinkedHashMap<>();
	public final Map<Integer, SpaceContent> spaceContents = new LinkedHashMap<>();
	public final Map<Integer, Annotation> annotations = new LinkedHashMap<>();
	public final Map<Integer, Comment> comments = new LinkedHashMap<>();
	public final Map<Integer, Quiz> quizzes = new LinkedHashMap<>();
	public final List<Feed> feeds = new ArrayList<>();
	public final List<Event> events = new ArrayList<>();
	public final Map<Integer, Announcement> announcements = new LinkedHashMap<>();
	public final Map<String, MessageThread> threads = new LinkedHashMap<>();
	public final List<PrivateMessage> messages = new ArrayList<>();
	public final Map<String, Upload> uploads = new HashMap<>();
	public final Map<Integer, LockStatus> lockStatus = new HashMap<>();
	public final Map<Integer, LockStatus> parentLocks = new HashMap<>();
	/** Devices that asked for a free trial (always refused). */
	public final Set<String> trialDevices = new HashSet<>();

	private int nextId = 1;
	private long lastTime;

	int nextId() {
		return nextId++;
	}

	/** Epoch millis, strictly increasing, so every change has its own timestamp. */
	long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	/** One organisation (pin 1234) with a teachers group, two student groups and a parents group. */
	public static Store seeded() {
		Store s = new Store();
		Org org = s.addOrg("Demo School", "1234");
		s.addGroup(org.id, "Teachers", TEACHERS);
		s.addGroup(org.id, "Grade 1", STUDENTS);
		s.addGroup(org.id, "Grade 2", STUDENTS);
		s.addGroup(org.id, "Parents", PARENTS);
		s.addOrgAnnouncement(org.id, "Welcome", "Welcome to " + org.name + ".");
		return s;
	}

	public synchronized Org addOrg(String name, String pin) {
		Org o = new Org();
		o.id = nextId();
		o.name = name;
		o.pin = pin;
		orgs.put(o.id, o);
		return o;
	}

	public synchronized Group addGroup(int orgId, String name, int type) {
		Group g = new Group();
		g.id = nextId();
		g.orgId = orgId;
		g.name = name;
		g.type = type;
		groups.put(g.id, g);
		return g;
	}

	/** A school announcement from the organisation, counted as new for its users. */
	public synchronized Announcement addOrgAnnouncement(int orgId, String title, String body) {
		Announcement a = new Announcement();
		a.id = nextId();
		a.orgId = orgId;
		a.title = title;
		a.body = body;
		a.senderId = orgId;
		a.senderName = orgs.get(orgId).name;
		a.creationDate = now();
		announcements.put(a.id, a);
		for (User u : users.values()) {
			if (orgOf(u) != null && orgOf(u).id == orgId) {
				u.announcementCounter++;
			}
		}
		return a;
	}

	/** A new user with the three spaces every account has. */
	public synchronized User addUser(String userName, String password, String email, String firstName,
			String lastName, int groupId, String device) {
		User u = new User();
		u.id = nextId();
		u.userName = userName;
		u.password = password;
		u.email = email;
		u.firstName = firstName;
		u.lastName = lastName;
		u.groupId = groupId;
		u.device = device == null ? "" : device;
		users.put(u.id, u);
		u.rootSpace = addSpace(u.id, 0, "Default", 1).id;
		u.mySpaces = addSpace(u.id, u.rootSpace, "My Spaces", 2).id;
		u.sharedRoot = addSpace(u.id, u.rootSpace, "Shared With Me", 3).id;
		return u;
	}

	public Space addSpace(int ownerId, int parentId, String name, int kind) {
		Space s = new Space();
		s.id = nextId();
		s.ownerId = ownerId;
		s.parentId = parentId;
		s.name = name;
		s.kind = kind;
		s.timestamp = now();
		spaces.put(s.id, s);
		return s;
	}

	/** A published content of the owner in the space, its zip already committed. */
	public synchronized SpaceContent addContent(int ownerId, int spaceId, String name, String appType,
			String entryPoint, byte[] zip) {
		Content c = new Content();
		c.id = nextId();
		c.name = name;
		c.appType = appType;
		c.entryPoint = entryPoint;
		c.ownerId = ownerId;
		c.data = zip;
		c.timestamp = now();
		contents.put(c.id, c);
		SpaceContent sc = new SpaceContent();
		sc.id = nextId();
		sc.spaceId = spaceId;
		sc.contentId = c.id;
		sc.timestamp = c.timestamp;
		spaceContents.put(sc.id, sc);
		return sc;
	}

	// ------------------------------------------------------------------ look-ups

	User user(int id) {
		return users.get(id);
	}

	User userByName(String nameOrEmail) {
		for (User u : users.values()) {
			if (u.userName.equalsIgnoreCase(nameOrEmail.trim()) || u.email.equalsIgnoreCase(nameOrEmail.trim())) {
				return u;
			}
		}
		return null;
	}

	User userByDevice(String device) {
		for (User u : users.values()) {
			if (!device.isEmpty() && u.device.equals(device)) {
				return u;
			}
		}
		return null;
	}

	Group groupOf(User u) {
		return u == null ? null : groups.get(u.groupId);
	}

	Org orgOf(User u) {
		Group g = groupOf(u);
		return g == null ? null : orgs.get(g.orgId);
	}

	Org orgByPin(String pin) {
		for (Org o : orgs.values()) {
			if (o.pin.equals(pin.trim())) {
				return o;
			}
		}
		return null;
	}

	List<User> usersOfOrg(int orgId) {
		List<User> list = new ArrayList<>();
		for (User u : users.values()) {
			Org o = orgOf(u);
			if (o != null && o.id == orgId) {
				list.add(u);
			}
		}
		return list;
	}

	SpaceContent spaceContent(int spaceId, int contentId) {
		for (SpaceContent sc : spaceContents.values()) {
			if (sc.spaceId == spaceId && sc.contentId == contentId) {
				return sc;
			}
		}
		return null;
	}

	List<SpaceContent> contentsOf(int spaceId) {
		List<SpaceContent> list = new ArrayList<>();
		for (SpaceContent sc : spaceContents.values()) {
			if (sc.spaceId == spaceId) {
				list.add(sc);
			}
		}
		return list;
	}

	List<Space> childrenOf(int spaceId) {
		List<Space> list = new ArrayList<>();
		for (Space s : spaces.values()) {
			if (s.parentId == spaceId && s.kind == 0) {
				list.add(s);
			}
		}
		return list;
	}

	// ------------------------------------------------------------------ permissions

	/**
	 * The user's permission set on a space: OWNER on what the user (or an owner share) owns up the
	 * tree, else the nearest share to the user or the user's group, else none (0).
	 */
	long permission(int userId, int spaceId) {
		User u = users.get(userId);
		Space s = spaces.get(spaceId);
		while (s != null) {
			if (s.ownerId == userId) {
				return OWNER;
			}
			Long p = s.userShares.get(userId);
			if (p == null && u != null) {
				p = s.groupShares.get(u.groupId);
			}
			if (p != null) {
				return p;
			}
			s = spaces.get(s.parentId);
		}
		return 0;
	}

	boolean can(int userId, int spaceId, long flag) {
		return (permission(userId, spaceId) & flag) != 0;
	}

	/** Users with any permission on the space, in id order. */
	List<User> members(int spaceId) {
		List<User> list = new ArrayList<>();
		for (User u : users.values()) {
			if (permission(u.id, spaceId) != 0) {
				list.add(u);
			}
		}
		return list;
	}

	boolean isShared(Space s) {
		for (Space p = s; p != null; p = spaces.get(p.parentId)) {
			if (!p.userShares.isEmpty() || !p.groupShares.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** Spaces shared with the user whose parent the user cannot see: the Shared With Me list. */
	List<Space> sharedWith(int userId) {
		List<Space> list = new ArrayList<>();
		for (Space s : spaces.values()) {
			if (s.kind == 0 && permission(userId, s.id) != 0 && permission(userId, s.parentId) == 0) {
				list.add(s);
			}
		}
		return list;
	}

	static String role(long permission) {
		if (permission == OWNER) {
			return "OWNER";
		}
		if (permission == COLLABORATOR) {
			return "COLLABORATOR";
		}
		if (permission == USER) {
			return "USER";
		}
		return "VIEWER";
	}

	// ------------------------------------------------------------------ changes

	/** Records an update command on a space for CheckSpaceUpdates and stamps the space. */
	public long event(int spaceId, String command, int actorId, int forUserId) {
		Event e = new Event();
		e.time = now();
		e.spaceId = spaceId;
		e.command = command;
		e.actorId = actorId;
		e.forUserId = forUserId;
		events.add(e);
		Space s = spaces.get(spaceId);
		if (s != null) {
			s.timestamp = e.time;
		}
		return e.time;
	}

	/**
	 * A change of the space itself: told on the space, on its parent, and on the Shared With Me
	 * space of each member who sees it there.
	 */
	long spaceEvent(Space s, String command, int actorId) {
		long t = event(s.id, command, actorId, 0);
		if (spaces.containsKey(s.parentId)) {
			event(s.parentId, command, actorId, 0);
		}
		for (User m : members(s.id)) {
			if (m.id != s.ownerId && permission(m.id, s.parentId) == 0) {
				event(m.sharedRoot, command, actorId, m.id);
			}
		}
		s.timestamp = t;
		return t;
	}

	Feed feed(int spaceId, User actor, String type, int objectId, String action, String objectName, String text,
			String msgType) {
		Feed f = new Feed();
		f.id = nextId();
		f.spaceId = spaceId;
		f.userId = actor.id;
		f.type = type;
		f.objectId = objectId;
		f.action = action;
		f.objectName = objectName;
		f.text = text == null ? "" : text;
		f.msgType = msgType == null ? "" : msgType;
		f.time = now();
		feeds.add(f);
		return f;
	}

	/** Removes a space, its sub-spaces and their placed contents. */
	void deleteSpaceTree(Space s) {
		for (Space child : childrenOf(s.id)) {
			deleteSpaceTree(child);
		}
		for (SpaceContent sc : contentsOf(s.id)) {
			spaceContents.remove(sc.id);
		}
		spaces.remove(s.id);
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			try {
				return (int) Double.parseDouble(s.trim());
			} catch (RuntimeException e2) {
				return 0;
			}
		}
	}

	static long toLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
