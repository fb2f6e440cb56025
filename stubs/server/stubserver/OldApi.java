package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubserver.Store.Annotation;
import stubserver.Store.Comment;
import stubserver.Store.Content;
import stubserver.Store.Feed;
import stubserver.Store.Group;
import stubserver.Store.Org;
import stubserver.Store.Quiz;
import stubserver.Store.QuizAnswer;
import stubserver.Store.Space;
import stubserver.Store.SpaceContent;
import stubserver.Store.User;

/**
 * The old API: "api/<area>/<action>/<params...>" under the base URL. Routes are matched on area
 * and action ignoring case. Most need the Basic credentials DigestHttpCon sends
 * ("<user name>;<device uuid>" and the password): none or a wrong pair gets a 401 challenge, the
 * right pair from another device than the account's gets 403 (the app's "30"). The routes the app
 * calls without credentials (sign-up, sign-in, reset, groups by pin, trial, pictures, reports)
 * are open. Codes in bodies follow the callers: "2" done, "3" refused, others as noted.
 */
class OldApi {

	static final Logger LOG = LoggerFactory.getLogger(OldApi.class);

	interface Handler {
		Res handle(Req r, User me) throws Exception;
	}

	private static final class Route {
		final boolean open;
		final Handler handler;

		Route(boolean open, Handler handler) {
			this.open = open;
			this.handler = handler;
		}
	}

	private static final int FEEDS_PAGE = 10;

	private final Store st;
	private final Map<String, Route> routes = new HashMap<>();

	OldApi(Store st) {
		this.st = st;
		users();
		spaces();
		contents();
		annotations();
		quizzes();
	}

	private void open(String route, Handler h) {
		routes.put(route.toLowerCase(Locale.ROOT), new Route(true, h));
	}

	private void auth(String route, Handler h) {
		routes.put(route.toLowerCase(Locale.ROOT), new Route(false, h));
	}

	Res handle(Req r) throws Exception {
		Route route = routes.get(r.lower(1) + "/" + r.lower(2));
		if (route == null) {
			return Res.notFound();
		}
		List<String[]> register = new ArrayList<>();
		Res res;
		synchronized (st) {
			User me = null;
			String[] basic = r.basic();
			if (basic != null) {
				User u = st.userByName(basic[0]);
				if (u != null && u.userName.equalsIgnoreCase(basic[0]) && u.password.equals(basic[2])) {
					if (!route.open && !u.device.equals(basic[1])) {
						return Res.status(403, Res.TEXT, "another device");
					}
					me = u;
				}
			}
			if (!route.open && me == null) {
				return Res.status(401, Res.TEXT, "unauthorized").header("WWW-Authenticate", "Basic realm=\"api\"");
			}
			pendingAccounts = register;
			res = route.handler.handle(r, me);
			pendingAccounts = null;
		}
		for (String[] account : register) {
			Prosody.register(account[0], account[1]);
		}
		return res;
	}

	/** XMPP accounts to make once the store is unlocked: {user name, password}. */
	private List<String[]> pendingAccounts;

	private int intArg(Req r, int i) {
		return r.intAt(3 + i);
	}

	private String arg(Req r, int i) {
		return r.at(3 + i);
	}

	// ------------------------------------------------------------------ replies

	/** The ServerResponse the app wraps: ErrorCode, TimeStamp, ObjectId, SpaceContentId. */
	static Res response(int code, long timeStamp, int objectId, int spaceContentId) {
		return Res.json(J.o("ErrorCode", code, "TimeStamp", timeStamp, "ObjectId", objectId, "SpaceContentId",
				spaceContentId));
	}

	static Res refused() {
		return response(3, 0, -1, 0);
	}

	JsonObject userJson(User u, int spaceId, Integer assignmentStatus) {
		Group g = st.groupOf(u);
		Org o = st.orgOf(u);
		return J.o("UserId", u.id, "UserName", u.userName, "FirstName", u.firstName, "LastName", u.lastName,
				"Email", u.email, "IsShared", spaceId == 0 ? null : st.permission(u.id, spaceId) != 0,
				"UserPermission", spaceId == 0 ? null : st.permission(u.id, spaceId), "School",
				o == null ? null : o.name, "Class", g == null ? null : g.name, "GroupId", u.groupId, "IsMarked",
				false, "AssignmentStatus", assignmentStatus, "CountryKey", u.country);
	}

	/**
	 * The app fetches space pictures by id (DownloadSpaceThumbnail) and keeps this column for its
	 * sync byte counter, so the URL is sent empty.
	 */
	String spaceImageUrl(Space s) {
		return "";
	}

	JsonObject spaceJson(Space s, int forUser) {
		User owner = st.user(s.ownerId);
		return J.o("SpaceName", s.name, "SpaceId", s.id, "Parent_Space_Id", s.parentId == 0 ? null : s.parentId,
				"Size", Store.toInt(s.size), "Space_TimeStamp", s.timestamp, "Space_UUID", s.uuid,
				"Space_Permission", st.permission(forUser, s.id), "isUserFavorite", s.favouriteBy.contains(forUser),
				"LabelName", s.label, "userId", s.ownerId, "userName", owner == null ? "" : owner.userName,
				"Objective", s.objective, "ImageUrl", spaceImageUrl(s), "IsShared", st.isShared(s), "type", s.type);
	}

	/** A space row of GetSpacesInfoByParentSpaceId (ContentId 0, ContentName null). */
	JsonObject spaceDto(Space s, int forUser, int listedUnder) {
		User owner = st.user(s.ownerId);
		return J.o("UserId", s.ownerId, "SpaceId", s.id, "ContentId", 0, "SpaceName", s.name, "Space_UUID", s.uuid,
				"Space_Size", Store.toInt(s.size), "Space_TimeStamp", s.timestamp, "Parent_Space_Id", listedUnder,
				"ContentName", null, "Description", "", "ImageURL", spaceImageUrl(s), "KeyWords", "",
				"ApplicationType", "", "Orientation", 0, "CurrentVersion", 0, "Fullscreen", "false", "Width", 0,
				"Height", 0, "EntryPoint", "", "CategoryId", 0, "ForceDownload", "false", "Price", "0", "Rating", 0,
				"NoOfRates", 0, "Animation_Id", 0, "Content_TimeStamp", null, "Content_Owner", null,
				"Content_Permission", null, "Space_Permission", st.permission(forUser, s.id), "isUserFavorite",
				s.favouriteBy.contains(forUser), "LabelName", s.label, "UserName", owner == null ? "" : owner.userName,
				"Objective", s.objective, "IsShared", st.isShared(s), "Size", 0, "SpaceContentId", 0, "type", s.type);
	}

	/** A content row of GetSpacesInfoByParentSpaceId (SpaceName null). */
	JsonObject contentDto(SpaceContent sc, int forUser) {
		Content c = st.contents.get(sc.contentId);
		Space s = st.spaces.get(sc.spaceId);
		User owner = st.user(c.ownerId);
		long perm = st.permission(forUser, sc.spaceId);
		return J.o("UserId", c.ownerId, "SpaceId", sc.spaceId, "ContentId", c.id, "SpaceName", null, "Space_UUID",
				s.uuid, "Space_Size", Store.toInt(s.size), "Space_TimeStamp", s.timestamp, "Parent_Space_Id",
				sc.spaceId, "ContentName", c.name, "Description", c.description, "ImageURL", c.imageUrl, "KeyWords",
				c.keyWords, "ApplicationType", c.appType, "Orientation", c.orientation, "CurrentVersion",
				c.currentVersion, "Fullscreen", String.valueOf(c.fullscreen), "Width", c.width, "Height", c.height,
				"EntryPoint", c.entryPoint, "CategoryId", c.category, "ForceDownload", String.valueOf(c.forceDownload),
				"Price", c.price, "Rating", c.rating, "NoOfRates", c.noOfRates, "Animation_Id", c.quizId,
				"Content_TimeStamp", sc.timestamp, "Content_Owner", c.ownerId, "Content_Permission", perm,
				"Space_Permission", perm, "isUserFavorite", sc.favouriteBy.contains(forUser), "LabelName", sc.label,
				"UserName", owner == null ? "" : owner.userName, "Objective", "", "IsShared", st.isShared(s), "Size",
				size(c), "SpaceContentId", sc.id, "type", 0);
	}

	JsonObject contentJson(SpaceContent sc, int forUser) {
		Content c = st.contents.get(sc.contentId);
		User owner = st.user(c.ownerId);
		return J.o("ContentId", c.id, "ContentName", c.name, "Description", c.description, "ImageURL", c.imageUrl,
				"KeyWords", c.keyWords, "ApplicationType", c.appType, "Orientation", c.orientation, "CurrentVersion",
				c.currentVersion, "Fullscreen", c.fullscreen, "Width", c.width, "Height", c.height, "EntryPoint",
				c.entryPoint, "CategoryId", c.category, "ForceDownload", c.forceDownload, "Price", c.price, "Rating",
				String.valueOf(c.rating), "NoOfRates", String.valueOf(c.noOfRates), "Animation_Id", c.quizId,
				"Content_TimeStamp", sc.timestamp, "Content_Owner", c.ownerId, "Content_Permission",
				st.permission(forUser, sc.spaceId), "LabelName", sc.label, "isUserFavorite",
				sc.favouriteBy.contains(forUser), "UserName", owner == null ? "" : owner.userName, "Size", size(c),
				"SpaceContentId", sc.id);
	}

	static long size(Content c) {
		return c.data == null ? 0 : c.data.length;
	}

	static boolean ready(Content c) {
		return c.data != null || c.appType.equalsIgnoreCase("Link");
	}

	JsonObject annotationJson(Annotation a) {
		return J.o("Id", a.id, "User_Id", a.userId, "Type", a.type, "PageNumber", a.page, "Text", a.text,
				"Content_Id", a.spaceContentId, "Parameters", a.parameters, "Description", a.description, "Date",
				String.valueOf(a.date), "UserName", a.userName, "IsPrivate", a.isPrivate);
	}

	JsonObject communityEntity(User u, int spaceId) {
		Group g = st.groupOf(u);
		Org o = st.orgOf(u);
		return J.o("Id", u.id, "Name", u.firstName + " " + u.lastName, "Type", 0, "IsShared",
				spaceId != 0 && st.permission(u.id, spaceId) != 0, "Class", g == null ? "" : g.name, "MembersNo", "",
				"School", o == null ? "" : o.name, "Username", u.userName);
	}

	JsonObject communityEntity(Group g, int spaceId) {
		Space s = st.spaces.get(spaceId);
		int members = 0;
		for (User u : st.users.values()) {
			if (u.groupId == g.id) {
				members++;
			}
		}
		Org o = st.orgs.get(g.orgId);
		return J.o("Id", g.id, "Name", g.name, "Type", 1, "IsShared", s != null && s.groupShares.containsKey(g.id),
				"Class", g.name, "MembersNo", String.valueOf(members), "School", o == null ? "" : o.name, "Username",
				"");
	}

	/** The user's achievement on the space: score over full grade of the quizzes answered, in %. */
	double achievement(int userId, int spaceId) {
		double score = 0;
		double total = 0;
		for (Quiz q : st.quizzes.values()) {
			QuizAnswer a = q.answers.get(userId);
			if (q.spaceId == spaceId && a != null) {
				score += a.score;
				total += q.totalGrade;
			}
		}
		return total == 0 ? -1 : score * 100 / total;
	}

	JsonObject userAchievements(User u, int spaceId) {
		Group g = st.groupOf(u);
		Org o = st.orgOf(u);
		double a = achievement(u.id, spaceId);
		return J.o("UserId", u.id, "Username", u.userName, "UserFirstname", u.firstName, "UserLastname", u.lastName,
				"UserAchievement", String.valueOf(Math.max(a, 0)), "Role", Store.role(st.permission(u.id, spaceId)),
				"School", o == null ? "" : o.name, "Class", g == null ? "" : g.name);
	}

	JsonObject userQuiz(Quiz q, User u) {
		QuizAnswer a = q.answers.get(u.id);
		return J.o("QuizId", q.id, "QuizName", q.name, "QuizFullGrade", q.totalGrade, "UserId", u.id, "Username",
				u.userName, "UserFirstname", u.firstName, "UserLastname", u.lastName, "UserScore",
				a == null ? "0" : trimDouble(a.score), "NumOfUnGradedQuestions", a == null ? 0 : a.ungraded,
				"PassedQuiz", a == null ? 2 : a.passed);
	}

	static String trimDouble(double d) {
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	/** A space's action log row, as FeedsWrapper.wrapNewFeeds reads it. */
	JsonObject feedJson(Feed f) {
		User u = st.user(f.userId);
		Group g = st.groupOf(u);
		Org o = st.orgOf(u);
		SimpleDateFormat gmt = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
		gmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = gmt.format(new Date(f.time));
		JsonObject msg = J.o("username", u == null ? "" : u.userName, "action", f.action, "date", date, "objectName",
				f.objectName, "text", f.text, "type", f.msgType);
		if (f.score != null) {
			msg.addProperty("score", trimDouble(f.score));
			msg.addProperty("grade", trimDouble(f.grade));
		}
		return J.o("Id", f.id, "UserName", u == null ? "" : u.userName, "UserId", f.userId, "FirstName",
				u == null ? "" : u.firstName, "LastName", u == null ? "" : u.lastName, "FeedMessage", msg.toString(),
				"CreationDate", date, "Class", g == null ? "" : g.name, "School", o == null ? "" : o.name, "Type",
				f.type, "ObjectId", f.objectId);
	}

	static Res png(byte[] image) {
		return image == null ? Res.notFound() : Res.bytes(200, "image/png", image);
	}

	// ------------------------------------------------------------------ users

	private void users() {
		open("users/LogInInfo", (r, me) -> {
			JsonObject b = r.json();
			User u = st.userByName(J.s(b, "UserNameOrEmail"));
			if (u == null || !u.password.equals(J.s(b, "Password"))) {
				return Res.text("null");
			}
			u.device = J.s(b, "deviceUUID");
			u.cloudId = J.s(b, "cloudId");
			return Res.json(userJson(u, 0, null));
		});
		open("Users/SignUpWithPinCode", (r, me) -> {
			JsonObject b = r.json();
			Org o = st.orgByPin(J.s(b, "PinCode"));
			if (o == null || !o.name.trim().equalsIgnoreCase(J.s(b, "OrganizationName").trim())) {
				return Res.text(3);
			}
			if (st.userByDevice(J.s(b, "DeviceUUID")) != null) {
				return Res.text(4);
			}
			return Res.text(2);
		});
		open("Users/CreateUserProfile", (r, me) -> {
			JsonObject b = r.json();
			Org o = st.orgByPin(J.s(b, "Pincode"));
			Group g = st.groups.get(J.i(b, "GroupId"));
			if (o == null || g == null || g.orgId != o.id) {
				return Res.text(3);
			}
			if (st.userByName(J.s(b, "UserName")) != null) {
				return Res.text(5);
			}
			if (st.userByName(J.s(b, "Email")) != null) {
				return Res.text(6);
			}
			User u = st.addUser(J.s(b, "UserName").trim(), J.s(b, "Password"), J.s(b, "Email").trim(),
					J.s(b, "FirstName"), J.s(b, "LastName"), g.id, J.s(b, "DeviceUUID"));
			pendingAccounts.add(new String[] { u.userName, u.password });
			return Res.text(2);
		});
		auth("Users/UpdateUserProfile", (r, me) -> {
			JsonObject b = r.json();
			User u = st.user(J.i(b, "userId"));
			if (u == null || u != me) {
				return Res.text(3);
			}
			User byName = st.userByName(J.s(b, "userName"));
			if (byName != null && byName != u) {
				return Res.text(5);
			}
			User byMail = st.userByName(J.s(b, "email"));
			if (byMail != null && byMail != u) {
				return Res.text(6);
			}
			u.firstName = J.s(b, "firstName");
			u.lastName = J.s(b, "lastName");
			u.userName = J.s(b, "userName");
			u.email = J.s(b, "email");
			return Res.text(2);
		});
		auth("users/ChangePassword", (r, me) -> {
			JsonObject b = r.json();
			User u = st.user(J.i(b, "UserId"));
			if (u != me || !u.password.equals(J.s(b, "OldPassword"))) {
				return Res.text(3);
			}
			u.password = J.s(b, "NewPassword");
			pendingAccounts.add(new String[] { u.userName, u.password });
			return Res.text(2);
		});
		open("users/ResetPassword", (r, me) -> {
			User u = st.userByName(J.s(r.json(), "Email"));
			return Res.text(u != null && u.email.equalsIgnoreCase(J.s(r.json(), "Email").trim()) ? 2 : 3);
		});
		auth("users/GetUserById", (r, me) -> {
			User u = st.user(intArg(r, 0));
			return u == null ? Res.text("null") : Res.json(userJson(u, 0, null));
		});
		auth("users/GetUserGroupTypeById", (r, me) -> {
			Group g = st.groupOf(st.user(intArg(r, 0)));
			String type = g == null ? "" : g.type == Store.TEACHERS ? "Teachers" : g.type == Store.STUDENTS
					? "Students" : "Parents";
			return Res.json(J.v(type));
		});
		auth("users/GetUserGroupAndOrganization", (r, me) -> {
			User u = st.user(intArg(r, 0));
			Group g = st.groupOf(u);
			Org o = st.orgOf(u);
			return u == null ? Res.text("null")
					: Res.json(J.o("Group", g == null ? "" : g.name, "Organization", o == null ? "" : o.name));
		});
		open("users/GetAllOrganizationGroups", (r, me) -> {
			Org o = st.orgByPin(arg(r, 0));
			return Res.json(groupsJson(o == null ? -1 : o.id, intArg(r, 1)));
		});
		auth("users/GetAllOrganizationGroupsByUserId", (r, me) -> {
			Org o = st.orgOf(st.user(intArg(r, 0)));
			return Res.json(groupsJson(o == null ? -1 : o.id, intArg(r, 1)));
		});
		auth("users/ChangeUserGroup", (r, me) -> {
			User u = st.user(intArg(r, 0));
			Group to = st.groups.get(intArg(r, 1));
			Group from = st.groupOf(u);
			if (u == null || to == null || from == null || from.id != intArg(r, 2) || to.orgId != from.orgId) {
				return Res.text(3);
			}
			u.groupId = to.id;
			return Res.text(2);
		});
		auth("users/unregisterCloudId", (r, me) -> {
			User u = st.user(intArg(r, 0));
			if (u != null) {
				u.cloudId = "";
			}
			return Res.text(u == null ? 3 : 2);
		});
		open("users/AddUserThumbnail", (r, me) -> {
			User u = st.userByDevice(arg(r, 0));
			byte[] img = r.parts().get("img1");
			if (u == null || img == null) {
				return Res.text("null");
			}
			u.avatar = img;
			return Res.json(userJson(u, 0, null));
		});
		auth("users/EditUserThumbnail", (r, me) -> {
			User u = st.user(intArg(r, 0));
			byte[] img = r.parts().get("img1");
			if (u == null || u != me || img == null) {
				return Res.text("null");
			}
			u.avatar = img;
			return Res.json(userJson(u, 0, null));
		});
		open("users/DownloadUserThumbnail", (r, me) -> {
			User u = st.user(intArg(r, 0));
			return png(u == null ? null : u.avatar);
		});
		// Licences: every answer refuses (no days left, no trial, no purchase).
		auth("users/GetUserLicenseInfo", (r, me) -> {
			Org o = st.orgOf(st.user(intArg(r, 0)));
			return Res.json(J.o("PinCode", o == null ? "" : o.pin, "LicenseType", "none", "ValidUntil", "",
					"DayesLeft", 0, "Timestamp", st.now(), "AndroidVersionCode", 0));
		});
		open("users/SignUpTrial", (r, me) -> {
			st.trialDevices.add(J.s(r.json(), "DeviceUUID"));
			return Res.json(J.o("ErrorCode", 3, "Pincode", ""));
		});
		open("users/SignUpTrialWithCountry", (r, me) -> {
			st.trialDevices.add(J.s(r.json(), "DeviceUUID"));
			return Res.json(J.o("ErrorCode", 3, "Pincode", ""));
		});
		auth("users/SearchForUserOrGroup", (r, me) -> searchUsersAndGroups(r.json(), me, 0));
		auth("users/GetUserOrGroupByNameQuery",
				(r, me) -> searchUsersAndGroups(r.json(), me, J.i(r.json(), "SpaceId")));
		auth("Users/GetAllUsersOnSpaceByUserId", (r, me) -> {
			JsonArray a = new JsonArray();
			for (User u : st.members(intArg(r, 1))) {
				if (u.id != intArg(r, 0)) {
					a.add(communityEntity(u, intArg(r, 1)));
				}
			}
			return Res.json(a);
		});
		auth("Users/GetUsersOnAssignment", (r, me) -> {
			SpaceContent sc = st.spaceContents.get(intArg(r, 2));
			JsonArray a = new JsonArray();
			for (User u : st.members(intArg(r, 1))) {
				if (st.permission(u.id, intArg(r, 1)) != Store.OWNER) {
					Integer status = sc == null ? 0 : sc.assignment.getOrDefault(u.id, 0);
					a.add(userJson(u, intArg(r, 1), status));
				}
			}
			return Res.json(a);
		});
		auth("Users/GetUserActionLogs", (r, me) -> feeds(intArg(r, 0), intArg(r, 1), intArg(r, 2), null));
		auth("Users/GetUserActionLogsWithType", (r, me) -> feeds(intArg(r, 0), intArg(r, 1), intArg(r, 2), arg(r, 4)));
	}

	private JsonArray groupsJson(int orgId, int type) {
		JsonArray a = new JsonArray();
		for (Group g : st.groups.values()) {
			if (g.orgId == orgId && g.type == type) {
				a.add(J.o("Id", g.id, "Name", g.name));
			}
		}
		return a;
	}

	/** Users and groups of the caller's organisation whose name holds the query, paged. */
	private Res searchUsersAndGroups(JsonObject b, User me, int spaceId) {
		String q = J.s(b, "Query").trim().toLowerCase(Locale.ROOT);
		Org org = st.orgOf(me);
		List<JsonObject> found = new ArrayList<>();
		if (org != null) {
			for (User u : st.usersOfOrg(org.id)) {
				String name = (u.firstName + " " + u.lastName + " " + u.userName).toLowerCase(Locale.ROOT);
				if (u != me && name.contains(q)) {
					found.add(communityEntity(u, spaceId));
				}
			}
			for (Group g : st.groups.values()) {
				if (g.orgId == org.id && g.name.toLowerCase(Locale.ROOT).contains(q)) {
					found.add(communityEntity(g, spaceId));
				}
			}
		}
		return Res.json(J.a(page(found, J.i(b, "PageNo"), Math.max(J.i(b, "PageSize"), 1))));
	}

	static <T> List<T> page(List<T> list, int page, int size) {
		int from = Math.min(Math.max(page, 0) * size, list.size());
		return list.subList(from, Math.min(from + size, list.size()));
	}

	/**
	 * A space's action log, newest first, FEEDS_PAGE rows: after lastId when one is given (the id
	 * of the last row the app shows), else page pageNo.
	 */
	private Res feeds(int spaceId, int pageNo, int lastId, String type) {
		List<Feed> list = new ArrayList<>();
		for (int i = st.feeds.size() - 1; i >= 0; i--) {
			Feed f = st.feeds.get(i);
			if (f.spaceId == spaceId && (type == null || f.type.equalsIgnoreCase(type))
					&& (lastId == 0 || f.id < lastId)) {
				list.add(f);
			}
		}
		List<Feed> rows = lastId == 0 ? page(list, pageNo, FEEDS_PAGE) : page(list, 0, FEEDS_PAGE);
		JsonArray a = new JsonArray();
		for (Feed f : rows) {
			a.add(feedJson(f));
		}
		return Res.json(a);
	}

	// ------------------------------------------------------------------ spaces

	private void spaces() {
		auth("spaces/GetDefaultUserSpace", (r, me) -> Res.json(spaceJson(st.spaces.get(me.rootSpace), me.id)));
		auth("spaces/GetSpacesInfoByParentSpaceId", (r, me) -> {
			int id = intArg(r, 1);
			JsonArray a = new JsonArray();
			if (id == me.rootSpace) {
				a.add(spaceDto(st.spaces.get(me.mySpaces), me.id, id));
				a.add(spaceDto(st.spaces.get(me.sharedRoot), me.id, id));
			} else if (id == me.sharedRoot) {
				for (Space s : st.sharedWith(me.id)) {
					a.add(spaceDto(s, me.id, id));
				}
			} else if (st.permission(me.id, id) != 0) {
				for (Space s : st.childrenOf(id)) {
					a.add(spaceDto(s, me.id, id));
				}
				for (SpaceContent sc : st.contentsOf(id)) {
					if (ready(st.contents.get(sc.contentId))) {
						a.add(contentDto(sc, me.id));
					}
				}
			}
			return Res.json(a);
		});
		auth("spaces/GetSpaceInfoById", (r, me) -> {
			Space s = st.spaces.get(intArg(r, 1));
			return s == null || st.permission(me.id, s.id) == 0 ? Res.text("null") : Res.json(spaceJson(s, me.id));
		});
		auth("spaces/CreateSpaceWithLabel", (r, me) -> {
			JsonObject b = r.json();
			Space parent = st.spaces.get(J.i(b, "Parent_Space_Id"));
			if (parent == null || parent.kind == 1 || parent.kind == 3
					|| !st.can(me.id, parent.id, Store.UPLOADCONTENT)) {
				return refused();
			}
			Space s = st.addSpace(me.id, parent.id, J.s(b, "SpaceName"), 0);
			s.size = J.s(b, "Size");
			s.label = J.s(b, "LabelName");
			s.objective = J.s(b, "Objective");
			s.type = J.i(b, "type");
			long t = st.event(parent.id, "NewSpace/" + s.id, me.id, 0);
			s.timestamp = t;
			return response(2, t, s.id, 0);
		});
		auth("spaces/RenameSpace", (r, me) -> {
			JsonObject b = r.json();
			Space s = editable(me, J.i(b, "SpaceId"));
			if (s == null) {
				return refused();
			}
			String old = s.name;
			s.name = J.s(b, "SpaceName");
			long t = st.spaceEvent(s, "RenameSpace/" + s.id + ":" + s.name, me.id);
			st.feed(s.id, me, "Space", s.id, "renamed", old, s.name, "space");
			return response(2, t, s.id, 0);
		});
		auth("spaces/EditSpaceLabel", (r, me) -> {
			JsonObject b = r.json();
			Space s = editable(me, J.i(b, "SpaceId"));
			if (s == null) {
				return refused();
			}
			s.label = J.s(b, "Objective");
			return response(2, st.spaceEvent(s, "EditSpace/" + s.id, me.id), s.id, 0);
		});
		auth("spaces/ChangeSpaceObjective", (r, me) -> {
			JsonObject b = r.json();
			Space s = editable(me, J.i(b, "SpaceId"));
			if (s == null) {
				return refused();
			}
			s.objective = J.s(b, "Objective");
			return response(2, st.spaceEvent(s, "EditSpace/" + s.id, me.id), s.id, 0);
		});
		auth("Spaces/ChangeSpaceType", (r, me) -> {
			Space s = editable(me, intArg(r, 1));
			if (s == null) {
				return refused();
			}
			s.type = intArg(r, 2);
			return response(2, st.spaceEvent(s, "EditSpace/" + s.id, me.id), s.id, 0);
		});
		auth("spaces/EditSpaceThumbnail", (r, me) -> {
			Space s = editable(me, intArg(r, 1));
			byte[] img = r.parts().get("img1");
			if (s == null || img == null) {
				return Res.text("null");
			}
			s.image = img;
			st.spaceEvent(s, "EditSpaceImage/" + s.id, me.id);
			return Res.json(spaceJson(s, me.id));
		});
		open("spaces/DownloadSpaceThumbnail", (r, me) -> {
			Space s = st.spaces.get(intArg(r, 0));
			return png(s == null ? null : s.image);
		});
		auth("spaces/DeleteSpace", (r, me) -> {
			Space s = st.spaces.get(intArg(r, 1));
			if (s == null || s.kind != 0 || st.permission(me.id, s.id) != Store.OWNER) {
				return refused();
			}
			long t = st.spaceEvent(s, "DeleteSpace/" + s.id, me.id);
			st.deleteSpaceTree(s);
			return response(2, t, s.id, 0);
		});
		auth("spaces/MoveSpace", (r, me) -> {
			Space s = st.spaces.get(intArg(r, 1));
			Space to = st.spaces.get(intArg(r, 2));
			if (s == null || to == null || s.kind != 0 || st.permission(me.id, s.id) != Store.OWNER
					|| !st.can(me.id, to.id, Store.UPLOADCONTENT) || to.kind == 1 || to.kind == 3) {
				return refused();
			}
			for (Space p = to; p != null; p = st.spaces.get(p.parentId)) {
				if (p == s) {
					return refused();
				}
			}
			int from = s.parentId;
			st.event(from, "MoveSpace/" + s.id + ":" + to.id, me.id, 0);
			s.parentId = to.id;
			long t = st.event(to.id, "NewSpace/" + s.id, me.id, 0);
			s.timestamp = t;
			return response(2, t, s.id, 0);
		});
		auth("spaces/LeaveSpace", (r, me) -> {
			Space s = st.spaces.get(intArg(r, 1));
			if (s == null || s.ownerId == me.id || st.permission(me.id, s.id) == 0) {
				return Res.text(3);
			}
			s.userShares.remove(me.id);
			if (st.permission(me.id, s.id) != 0) {
				// Still a member through the group: a direct none-share keeps the user out.
				s.userShares.put(me.id, 0L);
			}
			st.event(me.sharedRoot, "DeleteSpace/" + s.id, me.id, me.id);
			return Res.text(2);
		});
		auth("spaces/AddSpaceToFavorites", (r, me) -> {
			Space s = st.spaces.get(intArg(r, 1));
			if (s == null) {
				return Res.text(3);
			}
			s.favouriteBy.add(me.id);
			return Res.text(2);
		});
		auth("spaces/RemoveSpaceFromFavorites", (r, me) -> {
			Space s = st.spaces.get(intArg(r, 1));
			if (s == null) {
				return Res.text(3);
			}
			s.favouriteBy.remove(me.id);
			return Res.text(2);
		});
		auth("spaces/ShareSpaceToUserOrGroup", (r, me) -> {
			Space s = st.spaces.get(intArg(r, 2));
			long perm = Store.toLong(arg(r, 3));
			if (perm == Store.VIEWER + 1) {
				// The app sends the viewer set plus one.
				perm = Store.VIEWER;
			}
			boolean isUser = Boolean.parseBoolean(arg(r, 4));
			if (s == null || s.kind != 0 || !st.can(me.id, s.id, Store.MANAGESHARING)
					|| (isUser ? st.user(intArg(r, 1)) == null : st.groups.get(intArg(r, 1)) == null)) {
				return refused();
			}
			Map<Integer, Long> before = permissions(s);
			(isUser ? s.userShares : s.groupShares).put(intArg(r, 1), perm);
			long t = shareEvents(s, before, me);
			return response(2, t, s.id, 0);
		});
		auth("spaces/UnShareSpaceToUserOrGroup", (r, me) -> {
			Space s = st.spaces.get(intArg(r, 2));
			boolean isUser = Boolean.parseBoolean(arg(r, 3));
			if (s == null || !st.can(me.id, s.id, Store.MANAGESHARING)) {
				return refused();
			}
			Map<Integer, Long> before = permissions(s);
			(isUser ? s.userShares : s.groupShares).remove(intArg(r, 1));
			return response(2, shareEvents(s, before, me), s.id, 0);
		});
		auth("spaces/GetSpaceOwners", (r, me) -> {
			JsonArray a = new JsonArray();
			for (User u : st.members(intArg(r, 0))) {
				if (st.permission(u.id, intArg(r, 0)) == Store.OWNER) {
					a.add(userJson(u, intArg(r, 0), null));
				}
			}
			return Res.json(a);
		});
		auth("spaces/GetSpaceCommunity", (r, me) -> community(intArg(r, 0), intArg(r, 1)));
		auth("Quizs/GetUsersProgressOnSpace", (r, me) -> community(intArg(r, 0), intArg(r, 1)));
		auth("Spaces/GetGroupsOnSpace", (r, me) -> {
			Set<Group> groups = new LinkedHashSet<>();
			for (User u : st.members(intArg(r, 0))) {
				if (st.permission(u.id, intArg(r, 0)) != Store.OWNER && st.groupOf(u) != null) {
					groups.add(st.groupOf(u));
				}
			}
			JsonArray a = new JsonArray();
			for (Group g : groups) {
				a.add(J.o("Id", g.id, "Name", g.name));
			}
			return Res.json(a);
		});
		auth("spaces/GetUserRecentSpaces", (r, me) -> {
			List<Space> list = new ArrayList<>();
			for (Space s : st.spaces.values()) {
				if (s.kind == 0 && st.permission(me.id, s.id) != 0) {
					list.add(s);
				}
			}
			list.sort(Comparator.comparingLong((Space s) -> s.timestamp).reversed());
			JsonArray a = new JsonArray();
			for (Space s : page(list, 0, 10)) {
				a.add(spaceJson(s, me.id));
			}
			return Res.json(a);
		});
		auth("spaces/GetUserRecentContent", (r, me) -> {
			List<SpaceContent> list = new ArrayList<>();
			for (SpaceContent sc : st.contentsOf(intArg(r, 1))) {
				if (sc.viewedBy.containsKey(me.id)) {
					list.add(sc);
				}
			}
			list.sort(Comparator.comparingLong((SpaceContent sc) -> sc.viewedBy.get(me.id)).reversed());
			JsonArray a = new JsonArray();
			for (SpaceContent sc : page(list, 0, 10)) {
				a.add(contentJson(sc, me.id));
			}
			return Res.json(a);
		});
		auth("spaces/CheckSpaceUpdates", (r, me) -> {
			JsonObject b = r.json();
			int spaceId = J.i(b, "SpaceId");
			long since = Store.toLong(J.s(b, "TimeStamp"));
			List<String> commands = new ArrayList<>();
			long last = 0;
			for (Store.Event e : st.events) {
				if (e.spaceId == spaceId && e.time > since && e.actorId != me.id
						&& (e.forUserId == 0 || e.forUserId == me.id)) {
					commands.add(e.command);
					last = e.time;
				}
			}
			if (commands.isEmpty()) {
				return Res.text(2);
			}
			commands.add("LastTimeStamp/" + last);
			return Res.json(J.v(String.join(",", commands)));
		});
	}

	/** The space if the user may change its information, else null. */
	private Space editable(User me, int spaceId) {
		Space s = st.spaces.get(spaceId);
		return s != null && s.kind == 0 && st.can(me.id, s.id, Store.MANAGESPACEINFO) ? s : null;
	}

	private Map<Integer, Long> permissions(Space s) {
		Map<Integer, Long> map = new HashMap<>();
		for (User u : st.users.values()) {
			map.put(u.id, st.permission(u.id, s.id));
		}
		return map;
	}

	/** Tells each user whose permission on the space changed: shared, unshared or changed. */
	private long shareEvents(Space s, Map<Integer, Long> before, User me) {
		long t = st.now();
		for (User u : st.users.values()) {
			long was = before.getOrDefault(u.id, 0L);
			long now = st.permission(u.id, s.id);
			if (u.id == s.ownerId || was == now) {
				continue;
			}
			if (was == 0) {
				t = st.event(u.sharedRoot, "ShareSpace/" + s.id, me.id, u.id);
			} else if (now == 0) {
				t = st.event(u.sharedRoot, "DeleteSpace/" + s.id, me.id, u.id);
			} else {
				t = st.event(s.id, "EditPermission/" + now + ":" + s.id, me.id, u.id);
			}
		}
		s.timestamp = t;
		return t;
	}

	/** The members of the space other than the caller, with their achievement and role. */
	private Res community(int userId, int spaceId) {
		JsonArray a = new JsonArray();
		for (User u : st.members(spaceId)) {
			if (u.id != userId) {
				a.add(userAchievements(u, spaceId));
			}
		}
		return Res.json(a);
	}

	// ------------------------------------------------------------------ contents

	private void contents() {
		auth("Contents/AddContent", (r, me) -> {
			Space s = st.spaces.get(intArg(r, 0));
			if (s == null || s.kind != 0 || !st.can(me.id, s.id, Store.UPLOADCONTENT)) {
				return refused();
			}
			JsonObject b = r.json();
			Content c = new Content();
			c.id = st.nextId();
			c.name = J.s(b, "ContentName");
			c.description = J.s(b, "Description");
			c.imageUrl = J.s(b, "ImageURL");
			c.keyWords = J.s(b, "KeyWords");
			c.appType = J.s(b, "ApplicationType");
			c.orientation = J.i(b, "Orientation");
			c.currentVersion = J.i(b, "CurrentVersion");
			c.fullscreen = J.b(b, "Fullscreen");
			c.width = J.i(b, "Width");
			c.height = J.i(b, "Height");
			c.entryPoint = J.s(b, "EntryPoint");
			c.category = J.i(b, "CategoryId");
			c.forceDownload = J.b(b, "ForceDownload");
			c.price = J.s(b, "Price");
			c.ownerId = me.id;
			c.timestamp = st.now();
			st.contents.put(c.id, c);
			SpaceContent sc = place(c, s.id);
			long t = sc.timestamp;
			if (ready(c)) {
				t = published(sc, me, "added");
			}
			return response(2, t, c.id, sc.id);
		});
		auth("Contents/ConvertDocxToPDF", (r, me) -> convert(r, me, "docx"));
		auth("Contents/ConvertPptxToPDF", (r, me) -> convert(r, me, "pptx"));
		auth("contents/GetContentInfoById", (r, me) -> {
			SpaceContent sc = st.spaceContent(intArg(r, 2), intArg(r, 1));
			return sc == null || st.permission(me.id, sc.spaceId) == 0 ? Res.text("null")
					: Res.json(contentJson(sc, me.id));
		});
		auth("Contents/DeleteContentFromSpace", (r, me) -> {
			SpaceContent sc = st.spaceContent(intArg(r, 2), intArg(r, 1));
			if (sc == null) {
				return refused();
			}
			Content c = st.contents.get(sc.contentId);
			if (c.ownerId != me.id && !st.can(me.id, sc.spaceId, Store.DELETECONTENT)) {
				return refused();
			}
			st.spaceContents.remove(sc.id);
			long t = st.event(sc.spaceId, "DeleteContent/" + c.id, me.id, 0);
			st.feed(sc.spaceId, me, "Content", c.id, "deleted", c.name, "", c.appType);
			return response(2, t, c.id, sc.id);
		});
		auth("Contents/MoveContent", (r, me) -> {
			SpaceContent sc = st.spaceContent(intArg(r, 2), intArg(r, 1));
			Space to = st.spaces.get(intArg(r, 3));
			if (sc == null || to == null || to.kind != 0 || !st.can(me.id, sc.spaceId, Store.DELETECONTENT)
					|| !st.can(me.id, to.id, Store.UPLOADCONTENT)) {
				return refused();
			}
			st.event(sc.spaceId, "MoveContent/" + sc.contentId + ":" + to.id, me.id, 0);
			sc.spaceId = to.id;
			long t = st.event(to.id, "NewContent/" + sc.contentId, me.id, 0);
			sc.timestamp = t;
			return response(2, t, sc.contentId, sc.id);
		});
		auth("Contents/CopyContent", (r, me) -> {
			SpaceContent from = st.spaceContent(intArg(r, 2), intArg(r, 1));
			Space to = st.spaces.get(intArg(r, 3));
			if (from == null || to == null || to.kind != 0 || st.permission(me.id, from.spaceId) == 0
					|| !st.can(me.id, to.id, Store.UPLOADCONTENT) || st.spaceContent(to.id, from.contentId) != null) {
				return refused();
			}
			Content c = st.contents.get(from.contentId);
			SpaceContent sc = place(c, to.id);
			sc.label = from.label;
			long t = published(sc, me, "copied");
			return response(2, t, c.id, sc.id);
		});
		auth("contents/EditContentLabel", (r, me) -> {
			JsonObject b = r.json();
			SpaceContent sc = st.spaceContent(J.i(b, "SpaceId"), J.i(b, "ContentId"));
			if (sc == null || st.permission(me.id, sc.spaceId) == 0) {
				return refused();
			}
			sc.label = J.s(b, "Label");
			long t = st.event(sc.spaceId, "ContentLabelUpdated/" + sc.contentId + ":" + sc.label, me.id, 0);
			return response(2, t, sc.contentId, sc.id);
		});
		auth("contents/AddContentToFavorites", (r, me) -> {
			SpaceContent sc = st.spaceContents.get(intArg(r, 1));
			if (sc == null) {
				return Res.text(3);
			}
			sc.favouriteBy.add(me.id);
			return Res.text(2);
		});
		auth("contents/RemoveContnentFromFavorites", (r, me) -> {
			SpaceContent sc = st.spaceContents.get(intArg(r, 1));
			if (sc == null) {
				return Res.text(3);
			}
			sc.favouriteBy.remove(me.id);
			return Res.text(2);
		});
		auth("Contents/EditContentThumbnail", (r, me) -> {
			Content c = st.contents.get(intArg(r, 1));
			byte[] img = r.parts().get("img1");
			if (c == null || c.ownerId != me.id || img == null) {
				return Res.status(400, Res.TEXT, "no such content or image");
			}
			c.thumbnail = img;
			return response(2, st.now(), c.id, 0);
		});
		open("contents/DownloadContentThumbnail", (r, me) -> {
			Content c = st.contents.get(intArg(r, 0));
			return png(c == null ? null : c.thumbnail);
		});
		auth("Contents/ChunkDownloadContent", (r, me) -> {
			SpaceContent sc = st.spaceContent(intArg(r, 1), intArg(r, 2));
			Content c = sc == null ? null : st.contents.get(sc.contentId);
			if (c == null || c.data == null || st.permission(me.id, sc.spaceId) == 0) {
				return Res.notFound();
			}
			return range(r.header("Range"), c.data);
		});
		open("Contents/UserDownloadeContent", (r, me) -> {
			JsonObject b = r.json();
			boolean found = false;
			for (SpaceContent sc : st.spaceContents.values()) {
				if (sc.contentId == J.i(b, "contentId")) {
					sc.downloadedBy.add(J.i(b, "userId"));
					found = true;
				}
			}
			return Res.text(found ? 2 : 3);
		});
		open("Contents/UserViewedContent", (r, me) -> {
			JsonElement list = r.json().get("UserViewedContentDtos");
			if (list != null && list.isJsonArray()) {
				for (JsonElement e : list.getAsJsonArray()) {
					JsonObject v = e.getAsJsonObject();
					SpaceContent sc = st.spaceContent(J.i(v, "SpaceId"), J.i(v, "ContentId"));
					if (sc == null) {
						sc = st.spaceContents.get(J.i(v, "SpaceId"));
					}
					if (sc != null) {
						sc.viewedBy.put(J.i(v, "UserId"), Store.toLong(J.s(v, "EndTime")));
					}
				}
			}
			return Res.text(2);
		});
		auth("contents/AddQuizToSpace", (r, me) -> {
			Map<String, byte[]> parts = r.parts();
			Space s = st.spaces.get(Store.toInt(r.partText(parts, "spaceId")));
			if (s == null || s.kind != 0 || !st.can(me.id, s.id, Store.UPLOADCONTENT) || parts.get("quizFile") == null) {
				return refused();
			}
			Quiz q = newQuiz(r.partText(parts, "title"), Store.toInt(r.partText(parts, "grade")),
					Store.toInt(r.partText(parts, "passingScore")), 50);
			SpaceContent sc = quizContent(q, s, me, parts.get("quizFile"));
			sc.label = r.partText(parts, "label");
			return response(2, sc.timestamp, q.contentId, sc.id);
		});
	}

	private SpaceContent place(Content c, int spaceId) {
		SpaceContent sc = new SpaceContent();
		sc.id = st.nextId();
		sc.spaceId = spaceId;
		sc.contentId = c.id;
		sc.timestamp = st.now();
		st.spaceContents.put(sc.id, sc);
		return sc;
	}

	/** The content is there to download: told to the space and logged. */
	private long published(SpaceContent sc, User me, String action) {
		Content c = st.contents.get(sc.contentId);
		long t = st.event(sc.spaceId, "NewContent/" + c.id, me.id, 0);
		sc.timestamp = t;
		boolean quiz = c.appType.equalsIgnoreCase("quiz");
		st.feed(sc.spaceId, me, quiz ? "Quiz" : "Content", c.id, quiz && action.equals("added") ? "created quiz"
				: action, c.name, "", c.appType);
		return t;
	}

	/** Answers the bytes the Range header asks for (206), or the whole zip without one. */
	static Res range(String header, byte[] data) {
		if (header == null || !header.startsWith("bytes=")) {
			return Res.bytes(200, "application/zip", data);
		}
		String[] ends = header.substring(6).split("-", -1);
		long first = Store.toLong(ends[0]);
		long last = ends.length > 1 && !ends[1].trim().isEmpty() ? Store.toLong(ends[1]) : data.length - 1;
		if (first >= data.length) {
			return Res.status(416, Res.TEXT, "").header("Content-Range", "bytes */" + data.length);
		}
		last = Math.min(last, data.length - 1);
		byte[] part = new byte[(int) (last - first + 1)];
		System.arraycopy(data, (int) first, part, 0, part.length);
		return Res.bytes(206, "application/zip", part).header("Content-Range",
				"bytes " + first + "-" + last + "/" + data.length);
	}

	/**
	 * Turns the posted docx or pptx into a PDF carrying its text, keeps the PDF (zipped) as the
	 * content's file and answers that zip.
	 */
	private Res convert(Req r, User me, String kind) throws IOException {
		Content c = st.contents.get(intArg(r, 1));
		byte[] doc = r.parts().get(kind);
		if (c == null || c.ownerId != me.id || doc == null) {
			return Res.status(400, Res.TEXT, "no such content or document");
		}
		byte[] pdf = kind.equals("docx") ? DocPdf.docxToPdf(doc) : DocPdf.pptxToPdf(doc);
		c.data = zip(c.name + ".pdf", pdf);
		for (SpaceContent sc : new ArrayList<>(st.spaceContents.values())) {
			if (sc.contentId == c.id) {
				published(sc, me, "added");
			}
		}
		return Res.bytes(200, "application/zip", c.data);
	}

	static byte[] zip(String name, byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ annotations

	private void annotations() {
		auth("annotations/AddAnnotation", (r, me) -> addAnnotation(r.json(), me, ""));
		auth("annotations/AddAnnotationWithMention", (r, me) -> addAnnotation(r.json(), me, arg(r, 0)));
		auth("annotations/EditAnnotation", (r, me) -> {
			JsonObject b = r.json();
			Annotation a = st.annotations.get(J.i(b, "Id"));
			if (a == null || a.userId != me.id) {
				return Res.text("null");
			}
			fill(a, b);
			a.date = st.now();
			if (!a.isPrivate) {
				feedOnAnnotation(a, me, "Annotation", a.id, "edited post", a.text);
			}
			return Res.json(J.o("Id", a.id, "LocalId", J.s(b, "LocalId"), "TimeStamp", a.date));
		});
		auth("annotations/DeleteAnnotationById", (r, me) -> {
			Annotation a = st.annotations.get(intArg(r, 0));
			if (a == null || (a.userId != me.id && !mayDeletePosts(me, a))) {
				return Res.text(3);
			}
			st.annotations.remove(a.id);
			st.comments.values().removeIf(c -> c.annotationId == a.id);
			if (!a.isPrivate) {
				feedOnAnnotation(a, me, "Annotation", a.id, "deleted post", a.text);
			}
			return Res.text(2);
		});
		auth("annotations/GetAnnotationById", (r, me) -> {
			Annotation a = st.annotations.get(intArg(r, 0));
			return a == null || !visible(a, me) ? Res.text("null") : Res.json(annotationJson(a));
		});
		auth("annotations/GetAnnotationsOnContentPagedByType", (r, me) -> annotationList(intArg(r, 1), intArg(r, 2), intArg(r, 3),
				a -> a.userId != me.id && visible(a, me) && (arg(r, 4).equalsIgnoreCase("All") || a.type.equalsIgnoreCase(arg(r, 4)))));
		auth("annotations/GetUserAnnotationsOnContentPaged", (r, me) -> annotationList(intArg(r, 1), intArg(r, 2), intArg(r, 3),
				a -> a.userId == intArg(r, 0) && visible(a, me)));
		auth("annotations/GetUserPublicAnnotationsOnContentPaged", (r, me) -> annotationList(intArg(r, 1), intArg(r, 2),
				intArg(r, 3), a -> a.userId == intArg(r, 0) && !a.isPrivate));
		auth("annotations/GetAnnotationsOnPage", (r, me) -> annotationList(intArg(r, 2), intArg(r, 3), intArg(r, 4),
				a -> a.userId != me.id && visible(a, me) && a.page == intArg(r, 1)));
		auth("annotations/GetAnnotationsOnContentPaged", (r, me) -> annotationList(intArg(r, 1), intArg(r, 2), intArg(r, 3),
				a -> visible(a, me)));
		auth("annotations/GetUserAnnotaionsOnContent", (r, me) -> {
			SpaceContent sc = st.spaceContents.get(intArg(r, 2));
			boolean owner = sc != null && st.permission(me.id, sc.spaceId) == Store.OWNER;
			return annotationList(intArg(r, 2), 0, Integer.MAX_VALUE,
					a -> a.userId == intArg(r, 1) && (owner || me.id == intArg(r, 1) || visible(a, me)));
		});
		auth("annotations/GetAnnotationsMentionedToUserByUserId", (r, me) -> annotationList(intArg(r, 2), 0,
				Integer.MAX_VALUE, a -> a.userId == intArg(r, 1) && a.mentioned.contains(intArg(r, 0))));
		auth("annotations/GetUserFavoriteAnnotationsOnContent", (r, me) -> annotationList(intArg(r, 1), intArg(r, 2), intArg(r, 3),
				a -> a.favouriteBy.contains(me.id) && visible(a, me)));
		auth("Annotations/GetAnnotationCountOnPage", (r, me) -> {
			int n = 0;
			for (Annotation a : st.annotations.values()) {
				if (a.spaceContentId == intArg(r, 1) && a.page == intArg(r, 2) && visible(a, me)) {
					n++;
				}
			}
			return Res.text(n);
		});
		auth("annotations/AddAnnotationToFavorite", (r, me) -> {
			Annotation a = st.annotations.get(intArg(r, 1));
			if (a == null || !visible(a, me)) {
				return Res.text(3);
			}
			return Res.text(a.favouriteBy.add(me.id) ? 2 : 5);
		});
		auth("annotations/DeleteFavoriteAnnotation", (r, me) -> {
			Annotation a = st.annotations.get(intArg(r, 1));
			return Res.text(a != null && a.favouriteBy.remove(me.id) ? 2 : 3);
		});
		auth("annotations/CommentOnAnnotation", (r, me) -> {
			JsonObject b = r.json();
			Annotation a = st.annotations.get(J.i(b, "Annotation_Id"));
			if (a == null || !visible(a, me)) {
				return Res.text("null");
			}
			Comment c = new Comment();
			c.id = st.nextId();
			c.annotationId = a.id;
			c.userId = me.id;
			c.userName = me.userName;
			c.text = J.s(b, "CommentText");
			c.date = st.now();
			st.comments.put(c.id, c);
			feedOnAnnotation(a, me, "Comment", a.id, "commented", c.text);
			return Res.json(commentJson(c));
		});
		auth("annotations/GetAnnotationComments", (r, me) -> {
			List<JsonObject> list = new ArrayList<>();
			for (Comment c : st.comments.values()) {
				if (c.annotationId == intArg(r, 0)) {
					list.add(commentJson(c));
				}
			}
			return Res.json(J.a(page(list, intArg(r, 1), Math.max(intArg(r, 2), 1))));
		});
		auth("annotations/DeleteCommentById", (r, me) -> {
			Comment c = st.comments.get(intArg(r, 0));
			Annotation a = c == null ? null : st.annotations.get(c.annotationId);
			if (c == null || (c.userId != me.id && (a == null || (a.userId != me.id && !mayDeletePosts(me, a))))) {
				return Res.text(3);
			}
			st.comments.remove(c.id);
			if (a != null) {
				feedOnAnnotation(a, me, "Comment", a.id, "deleted comment", c.text);
			}
			return Res.text(2);
		});
		auth("annotations/SaveUserAssignment", (r, me) -> {
			SpaceContent sc = st.spaceContents.get(intArg(r, 1));
			int status = intArg(r, 2);
			if (sc == null || status < 0 || status > 2 || st.permission(me.id, sc.spaceId) == 0
					|| (me.id != intArg(r, 0) && st.permission(me.id, sc.spaceId) != Store.OWNER)) {
				return Res.text(3);
			}
			sc.assignment.put(intArg(r, 0), status);
			return Res.text(2);
		});
		open("annotations/GetUserAssignmentStatus", (r, me) -> {
			SpaceContent sc = st.spaceContents.get(intArg(r, 1));
			return Res.text(sc == null ? 0 : sc.assignment.getOrDefault(intArg(r, 0), 0));
		});
	}

	private Res addAnnotation(JsonObject b, User me, String mentions) {
		SpaceContent sc = st.spaceContents.get(J.i(b, "Content_Id"));
		if (sc == null || st.permission(me.id, sc.spaceId) == 0) {
			return Res.text("null");
		}
		Annotation a = new Annotation();
		a.id = st.nextId();
		a.userId = me.id;
		a.spaceContentId = sc.id;
		fill(a, b);
		for (String id : mentions.split(",")) {
			if (Store.toInt(id) != 0) {
				a.mentioned.add(Store.toInt(id));
			}
		}
		a.date = st.now();
		st.annotations.put(a.id, a);
		if (!a.isPrivate) {
			feedOnAnnotation(a, me, "Annotation", a.id, "posted", a.text);
		}
		return Res.json(J.o("Id", a.id, "LocalId", J.s(b, "LocalId"), "TimeStamp", a.date));
	}

	private void fill(Annotation a, JsonObject b) {
		a.userName = J.s(b, "UserName");
		a.type = J.s(b, "Type");
		a.page = J.i(b, "PageNumber");
		a.text = J.s(b, "Text");
		a.parameters = J.s(b, "Parameters");
		a.description = J.s(b, "Description");
		a.isPrivate = J.b(b, "IsPrivate");
	}

	private boolean visible(Annotation a, User me) {
		return !a.isPrivate || a.userId == me.id || a.mentioned.contains(me.id);
	}

	private boolean mayDeletePosts(User me, Annotation a) {
		SpaceContent sc = st.spaceContents.get(a.spaceContentId);
		return sc != null && st.can(me.id, sc.spaceId, Store.DELETEPOSTS);
	}

	private void feedOnAnnotation(Annotation a, User me, String type, int objectId, String action, String text) {
		SpaceContent sc = st.spaceContents.get(a.spaceContentId);
		if (sc != null) {
			Content c = st.contents.get(sc.contentId);
			st.feed(sc.spaceId, me, type, objectId, action, c.name, text, a.type);
		}
	}

	private Res annotationList(int spaceContentId, int page, int size, java.util.function.Predicate<Annotation> keep) {
		List<JsonObject> list = new ArrayList<>();
		for (Annotation a : st.annotations.values()) {
			if (a.spaceContentId == spaceContentId && keep.test(a)) {
				list.add(annotationJson(a));
			}
		}
		return Res.json(J.a(page(list, page, Math.max(size, 1))));
	}

	private JsonObject commentJson(Comment c) {
		return J.o("Id", c.id, "Annotation_Id", c.annotationId, "User_Id", c.userId, "CommentText", c.text,
				"CommentDate", c.date, "UserName", c.userName);
	}

	// ------------------------------------------------------------------ quizzes

	private void quizzes() {
		auth("Quizs/CreateQuiz", (r, me) -> {
			Space s = st.spaces.get(intArg(r, 0));
			byte[] file = r.parts().get("json");
			if (s == null || s.kind != 0 || !st.can(me.id, s.id, Store.UPLOADCONTENT) || file == null) {
				return refused();
			}
			JsonObject quiz = JsonParser.parseString(new String(file, StandardCharsets.UTF_8).trim())
					.getAsJsonObject();
			Quiz q = newQuiz(J.s(quiz, "QuizName"), (int) Math.round(J.d(quiz, "TotalGrade")),
					J.i(quiz, "QuizPassingScore"), J.s(quiz, "QuizWeight").isEmpty() ? 50 : J.i(quiz, "QuizWeight"));
			SpaceContent sc = quizContent(q, s, me, zip(q.name + ".txt", file));
			return response(2, sc.timestamp, q.contentId, sc.id);
		});
		auth("Quizs/AnswerQuiz", (r, me) -> {
			JsonObject b = r.json();
			Quiz q = st.quizzes.get(J.i(b, "QuizId"));
			if (q == null || J.i(b, "UserId") != me.id) {
				return Res.text(3);
			}
			QuizAnswer a = new QuizAnswer();
			a.userId = me.id;
			a.score = J.d(b, "Score");
			a.detailedAnswer = J.s(b, "DetailedAnswer");
			a.ungraded = J.i(b, "NumOfUnGradedQuestions");
			a.passed = J.i(b, "PassedQuiz");
			q.answers.put(me.id, a);
			Feed f = st.feed(q.spaceId, me, "Quiz", q.contentId, "Answered Quiz", q.name, "", "quiz");
			f.score = a.score;
			f.grade = (double) q.totalGrade;
			return Res.text(2);
		});
		auth("Quizs/GradeQuiz", (r, me) -> {
			JsonObject b = r.json();
			Quiz q = st.quizzes.get(J.i(b, "QuizId"));
			QuizAnswer a = q == null ? null : q.answers.get(J.i(b, "UserId"));
			if (a == null || st.permission(me.id, q.spaceId) != Store.OWNER) {
				return Res.text(3);
			}
			a.score = J.d(b, "Score");
			a.detailedAnswer = J.s(b, "DetailedAnswer");
			a.ungraded = J.i(b, "NumOfUnGradedQuestions");
			a.passed = a.score >= q.totalGrade * q.passingScore / 100.0 ? 1 : 0;
			User student = st.user(a.userId);
			Feed f = st.feed(q.spaceId, me, "Quiz", q.contentId, "Grade Quiz", q.name,
					student == null ? "" : student.userName, "quiz");
			f.score = a.score;
			f.grade = (double) q.totalGrade;
			return Res.text(2);
		});
		auth("Quizs/GetUserScoreOnQuiz", (r, me) -> {
			Quiz q = st.quizzes.get(intArg(r, 1));
			QuizAnswer a = q == null ? null : q.answers.get(intArg(r, 0));
			return Res.json(J.v(a == null ? "-1" : trimDouble(a.score) + ":" + q.totalGrade));
		});
		auth("Quizs/GetUserTotalScoresOnSpace", (r, me) -> Res.text(achievement(intArg(r, 0), intArg(r, 1))));
		auth("Quizs/GetSpaceAchievements", (r, me) -> {
			double sum = 0;
			int n = 0;
			for (User u : st.members(intArg(r, 1))) {
				double a = achievement(u.id, intArg(r, 1));
				if (a >= 0) {
					sum += a;
					n++;
				}
			}
			return Res.text(n == 0 ? -1.0 : sum / n);
		});
		auth("Quizs/GetQuizzesProgressOnSpace", (r, me) -> {
			JsonArray list = new JsonArray();
			for (Quiz q : st.quizzes.values()) {
				if (q.spaceId != intArg(r, 1)) {
					continue;
				}
				int answered = 0;
				int notAnswered = 0;
				int passed = 0;
				double percent = 0;
				for (User u : st.members(q.spaceId)) {
					if (st.permission(u.id, q.spaceId) == Store.OWNER) {
						continue;
					}
					QuizAnswer a = q.answers.get(u.id);
					if (a == null) {
						notAnswered++;
					} else {
						answered++;
						passed += a.passed == 1 ? 1 : 0;
						percent += q.totalGrade == 0 ? 0 : a.score * 100 / q.totalGrade;
					}
				}
				list.add(J.o("QuizId", q.id, "QuizName", q.name, "QuizWeight", q.weight, "QuizAchievement",
						answered == 0 ? 0 : (int) Math.round(percent / answered), "QuizPassingScore", q.passingScore,
						"NoOfUsersAnswerQuiz", answered, "NoOfUsersDidNotAnswerQuiz", notAnswered, "TotalGrade",
						q.totalGrade, "NoOfUsersPassedQuiz", passed));
			}
			return Res.json(list);
		});
		auth("Quizs/GetUserProgressOnQuizzes", (r, me) -> {
			User u = st.user(intArg(r, 0));
			JsonArray list = new JsonArray();
			for (Quiz q : st.quizzes.values()) {
				if (u != null && q.spaceId == intArg(r, 1)) {
					list.add(userQuiz(q, u));
				}
			}
			return Res.json(list);
		});
		auth("quizs/GetUserProgressOnQuize", (r, me) -> {
			Quiz q = st.quizzes.get(intArg(r, 1));
			JsonArray list = new JsonArray();
			if (q != null) {
				for (User u : st.members(q.spaceId)) {
					if (st.permission(u.id, q.spaceId) != Store.OWNER) {
						list.add(userQuiz(q, u));
					}
				}
			}
			return Res.json(list);
		});
		auth("Quizs/GetUserAnswerOnQuiz", (r, me) -> {
			Quiz q = st.quizzes.get(intArg(r, 1));
			QuizAnswer a = q == null ? null : q.answers.get(intArg(r, 0));
			return a == null ? Res.text("null") : Res.json(J.o("QuizId", q.id, "UserId", a.userId, "Score",
					a.score, "DetailedAnswer", a.detailedAnswer, "NumOfUnGradedQuestions", a.ungraded));
		});
	}

	private Quiz newQuiz(String name, int totalGrade, int passingScore, int weight) {
		Quiz q = new Quiz();
		q.id = st.nextId();
		q.name = name;
		q.totalGrade = totalGrade;
		q.passingScore = passingScore;
		q.weight = weight;
		st.quizzes.put(q.id, q);
		return q;
	}

	/** The quiz's content in the space, its file the zip given; published at once. */
	private SpaceContent quizContent(Quiz q, Space s, User me, byte[] zip) {
		Content c = new Content();
		c.id = st.nextId();
		c.name = q.name;
		c.appType = "quiz";
		c.entryPoint = q.name + ".txt";
		c.quizId = q.id;
		c.ownerId = me.id;
		c.timestamp = st.now();
		c.data = zip;
		st.contents.put(c.id, c);
		q.contentId = c.id;
		q.spaceId = s.id;
		SpaceContent sc = place(c, s.id);
		published(sc, me, "added");
		return sc;
	}
}
