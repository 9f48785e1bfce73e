/*
 * A stand-in for the product's controller and storage server, together with plain stand-ins for the SAML
 * identity provider and for billing. It is written from the app's own calls (see the wire protocol the app
 * speaks) and exists only for tests and local runs: state lives in memory, files live under the folder given.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

	public static class Account {
		public String email, password, firstName, lastName;
		public String phone = "", address = "", city = "", zipcode = "", state = "", country = "";
		public String language = "en", brandingId = "1", trial = "false";
	}

	/** A user entry of a fileserver (the owner or a guest). */
	public static class User {
		public String email, firstName = "", lastName = "", status, access;
		public boolean allowInvite, allowFolderLink, allowEmail2Folder, allowWidget;
		/** How often this person was invited (InviteUser, then each ReInviteUser), and the last message. */
		public int invitations;
		public String message = "";
	}

	public static class Fileserver {
		public String name, label, type, ownerEmail;
		public boolean openEmail2Folder, paid;
		public List<User> users = new ArrayList<>();
		/** One map per SendFileFolderLink call: the fields as received, plus LinkId and Sender. */
		public List<Map<String, String>> links = new ArrayList<>();

		public User user(String email) {
			return users.stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
		}
	}

	/** A protocol error: becomes a reply with only Status and Message. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}

		Fail(int status) {
			this(status, MESSAGES.getOrDefault(status, "Error"));
		}
	}

	/** An incoming request: its form (and query) fields and its Basic credentials, if any. */
	static class Request {
		String path;
		Map<String, List<String>> fields = new HashMap<>();
		boolean hasAuth;
		String authUser, authPassword;

		String get(String name) {
			List<String> values = fields.get(name);
			return values == null ? null : values.get(0);
		}

		List<String> all(String name) {
			return fields.getOrDefault(name, List.of());
		}
	}

	record Reply(int code, String contentType, byte[] body) {
	}

	private static final Map<Integer, String> MESSAGES = Map.ofEntries(
			Map.entry(3001, "A required field is missing"), Map.entry(4001, "Wrong username or password"),
			Map.entry(4002, "Invalid email address"), Map.entry(4003, "An account with that email already exists"),
			Map.entry(4004, "Session expired"), Map.entry(4005, "Access denied"),
			Map.entry(4006, "That person is already a user of the fileserver"),
			Map.entry(4007, "The guest is not pending"),
			Map.entry(4008, "A file or folder with that name already exists"),
			Map.entry(2001, "Fileserver not found"), Map.entry(2002, "File or folder not found"),
			Map.entry(2003, "Guest not found"), Map.entry(5001, "Payment required"), Map.entry(999, "Unknown task"));
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final String XML = "text/xml; charset=UTF-8";
	private static final String[] PICTURES = { "jpg", "jpeg", "png", "gif", "bmp" };
	private static final String[] LINK_FIELDS = { "FileserverName", "Path", "IsFolder", "Email", "Subject", "Message",
			"Days", "Downloads", "Password", "Notify", "ReadWrite", "ShowSubfolders" };

	private final int requestedPort;
	private final File root;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final List<Fileserver> fileservers = new ArrayList<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, String> samlIssued = new HashMap<>();
	private int counter;
	private HttpServer server;
	private ExecutorService executor;

	public StubServer(int port, File root) {
		this.requestedPort = port;
		this.root = root.getAbsoluteFile();
	}

	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println("usage: java stubs.StubServer <port> <folder>");
			System.exit(2);
		}
		StubServer stub = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
		stub.start();
		System.out.println(stub.url());
	}

	public void start() {
		root.mkdirs();
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::exchange);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	// ---- Java API for tests ----

	/** Does what the CreateAccount task does (no extra fileservers, phone ""), except that it opens no session. */
	public synchronized Account createAccount(String email, String password, String firstName, String lastName) {
		try {
			return newAccount(email, password, firstName, lastName, "", List.of(), List.of());
		} catch (Fail f) {
			throw new IllegalArgumentException(f.status + " " + f.getMessage());
		}
	}

	/** The billing stand-in: the only way a fileserver becomes paid. */
	public synchronized void markPaid(String fileserverName) {
		Fileserver fs = fileserver(fileserverName);
		if (fs == null) {
			throw new IllegalArgumentException("no fileserver " + fileserverName);
		}
		fs.paid = true;
	}

	public synchronized Account account(String email) {
		return email == null ? null : accounts.get(key(email));
	}

	public synchronized Fileserver fileserver(String name) {
		return fileservers.stream().filter(fs -> fs.name.equals(name)).findFirst().orElse(null);
	}

	public synchronized List<Fileserver> fileservers() {
		return new ArrayList<>(fileservers);
	}

	public File folderOf(String fileserverName) {
		return new File(root, fileserverName);
	}

	// ---- HTTP plumbing ----

	private void exchange(HttpExchange ex) throws IOException {
		try {
			Request request = parse(ex);
			Reply reply;
			synchronized (this) {
				reply = dispatch(request);
			}
			send(ex, reply);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
		} finally {
			ex.close();
		}
	}

	private Request parse(HttpExchange ex) throws IOException {
		Request r = new Request();
		// not getPath(): a request for "//saml/acs" would read as host "saml"
		r.path = collapse(ex.getRequestURI().toString().replaceFirst("\\?.*", ""));
		addFields(r, ex.getRequestURI().getRawQuery());
		addFields(r, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			r.hasAuth = true;
			try {
				String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
				int colon = pair.indexOf(':');
				if (colon >= 0) {
					r.authUser = pair.substring(0, colon);
					r.authPassword = pair.substring(colon + 1);
				}
			} catch (IllegalArgumentException e) {
				// left without credentials: refused as 4001
			}
		}
		return r;
	}

	private static void addFields(Request r, String form) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			r.fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static void send(HttpExchange ex, Reply reply) throws IOException {
		if (reply.contentType() != null) {
			ex.getResponseHeaders().set("Content-Type", reply.contentType());
		}
		if (reply.body().length == 0) {
			ex.sendResponseHeaders(reply.code(), -1);
			return;
		}
		ex.sendResponseHeaders(reply.code(), reply.body().length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body());
		}
	}

	private Reply dispatch(Request r) {
		try {
			return route(r);
		} catch (Fail f) {
			if ("GetThumbnail".equals(r.get("Task"))) {
				return new Reply(404, null, new byte[0]);
			}
			return xmlReply("<Status>" + f.status + "</Status>" + el("Message", f.getMessage()));
		}
	}

	private Reply route(Request r) {
		checkBasicAuth(r);
		if (r.path.equals("/saml/acs") || r.path.equals("/saml/acs/")) {
			return samlAcs(r);
		}
		String task = r.get("Task");
		if ("Logon".equals(task) && "Saml".equalsIgnoreCase(r.get("AuthMethod"))) {
			return samlPage(r);
		}
		failIf(task == null, 999, "No task");
		switch (task) {
			case "Logon": return logon(r);
			case "Logout": return logout(r);
			case "CreateAccount": return createAccountTask(r);
			case "GetFileservers": return getFileservers(r);
			case "GetFileserverInfo": return getFileserverInfo(r);
			case "CreateFileserver": return createFileserver(r);
			case "ChangeFileserverSettings": return changeFileserverSettings(r);
			case "CancelUser": return cancelUser(r);
			case "UpgradeFileserver": return upgradeFileserver(r);
			case "RemoveFileserver": return removeFileserver(r);
			case "InviteUser": return inviteUser(r);
			case "ReInviteUser": return reInviteUser(r);
			case "ChangeAccessSettings": return changeAccessSettings(r);
			case "SendFileFolderLink": return sendFileFolderLink(r);
			case "GetAccountInfo": return getAccountInfo(r);
			case "GetCertificate": return getCertificate(r);
			case "ls": return ls(r);
			case "Search": return search(r);
			case "mv": return mv(r);
			case "rm": return rm(r);
			case "FileDownload": return fileDownload(r);
			case "GetThumbnail": return thumbnail(r);
			default: throw new Fail(999, "Unknown task: " + task);
		}
	}

	// ---- Authentication and sessions ----

	private void checkBasicAuth(Request r) {
		failIf(r.hasAuth && checkPassword(r.authUser, r.authPassword) == null, 4001);
	}

	private Account checkPassword(String user, String password) {
		Account a = account(user);
		return a != null && a.password.equals(password) ? a : null;
	}

	private Account session(Request r) {
		String token = r.get("Token");
		Account a = token == null ? null : accounts.get(sessions.get(token));
		failIf(a == null, 4004);
		return a;
	}

	private String logOn(Account a) {
		String token = hex(16);
		sessions.put(token, key(a.email));
		return token;
	}

	private String logonXml(Account a) {
		return el("Token", logOn(a)) + el("Email", a.email) + el("FirstName", a.firstName) + el("LastName", a.lastName)
				+ el("Language", a.language) + el("BrandingId", a.brandingId) + el("IsTrial", a.trial);
	}

	private Reply logon(Request r) {
		String user = r.hasAuth ? r.authUser : need(r, "Username");
		String password = r.hasAuth ? r.authPassword : need(r, "Password");
		Account a = checkPassword(user, password);
		failIf(a == null, 4001);
		return ok(logonXml(a));
	}

	private Reply logout(Request r) {
		session(r);
		sessions.remove(r.get("Token"));
		return ok("");
	}

	// ---- SAML identity-provider stand-in ----

	private Reply samlPage(Request r) {
		String email = need(r, "Email");
		byte[] assertion = ("stub-saml:" + email + ":" + hex(8)).getBytes(StandardCharsets.UTF_8);
		String value = Base64.getEncoder().encodeToString(assertion);
		samlIssued.put(value, email);
		String html = "<html><body>\n<form name=\"hiddenform\" method=\"post\" action=\"" + url() + "saml/acs\">\n"
				+ "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + escape(value) + "\"/>\n"
				+ "<input type=\"hidden\" name=\"RelayState\" value=\"stub\"/>\n"
				+ "</form>\n</body></html>\n";
		return new Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private Reply samlAcs(Request r) {
		String value = r.get("SAMLResponse");
		Account a = value == null ? null : account(samlIssued.get(value));
		failIf(a == null, 4001);
		return ok(logonXml(a));
	}

	// ---- Accounts ----

	private Account newAccount(String email, String password, String firstName, String lastName, String phone,
			List<String> labels, List<String> types) {
		need(email, "Email");
		need(password, "Password");
		need(firstName, "FirstName");
		need(lastName, "LastName");
		failIf(!EMAIL.matcher(email).matches(), 4002);
		failIf(accounts.containsKey(key(email)), 4003);
		failIf(password.length() < 6, 3001, "The password must have at least 6 characters");
		for (String label : labels) {
			need(label, "FileserverLabel");
		}
		Account a = new Account();
		a.email = email;
		a.password = password;
		a.firstName = firstName;
		a.lastName = lastName;
		a.phone = phone == null ? "" : phone;
		accounts.put(key(email), a);
		addFileserver(a, firstName + " " + lastName, "Personal Fileserver");
		for (int i = 0; i < labels.size(); i++) {
			String type = i < types.size() && !types.get(i).isEmpty() ? types.get(i) : "Team Fileserver";
			addFileserver(a, labels.get(i), type);
		}
		for (Fileserver fs : fileservers) {
			User u = fs.user(email);
			if (u != null && u.status.equals("Pending")) {
				u.status = "Active";
				u.firstName = firstName;
				u.lastName = lastName;
			}
		}
		return a;
	}

	private Reply createAccountTask(Request r) {
		Account a = newAccount(r.get("Email"), r.get("Password"), r.get("FirstName"), r.get("LastName"), r.get("Phone"),
				r.all("FileserverLabel"), r.all("FileserverType"));
		return ok(el("Token", logOn(a)) + el("Email", a.email));
	}

	private Reply getAccountInfo(Request r) {
		Account a = session(r);
		String info = optEl("FirstName", a.firstName) + optEl("LastName", a.lastName) + optEl("Email", a.email)
				+ optEl("Address", a.address) + optEl("ZipCode", a.zipcode) + optEl("City", a.city)
				+ optEl("State", a.state) + optEl("Country", a.country) + optEl("Phone", a.phone);
		return ok("<AccountInfo>" + info + "</AccountInfo><ServerInfo>" + el("Username", a.email) + "</ServerInfo>");
	}

	private Reply getCertificate(Request r) {
		Account a = session(r);
		String salt = hex(16);
		return ok(el("Salt", salt) + el("Hash", sha256Hex(salt + a.password)));
	}

	// ---- Fileservers ----

	private Fileserver addFileserver(Account owner, String label, String type) {
		Fileserver fs = new Fileserver();
		do {
			fs.name = "fs" + (++counter);
		} while (folderOf(fs.name).exists());
		fs.label = label;
		fs.type = type;
		fs.ownerEmail = owner.email;
		User u = new User();
		u.email = owner.email;
		u.firstName = owner.firstName;
		u.lastName = owner.lastName;
		u.status = "Owner";
		u.access = "ReadWrite";
		u.allowInvite = u.allowFolderLink = u.allowEmail2Folder = u.allowWidget = true;
		fs.users.add(u);
		fileservers.add(fs);
		folderOf(fs.name).mkdirs();
		return fs;
	}

	/** The named fileserver, when the account is one of its users; otherwise 2001. */
	private Fileserver member(Account a, Request r) {
		Fileserver fs = fileserver(need(r, "FileserverName"));
		failIf(fs == null || fs.user(a.email) == null, 2001);
		return fs;
	}

	private static void requireOwner(Fileserver fs, Account a) {
		failIf(!fs.ownerEmail.equalsIgnoreCase(a.email), 4005);
	}

	private static void requireInviter(Fileserver fs, Account a) {
		failIf(!fs.user(a.email).allowInvite && !fs.ownerEmail.equalsIgnoreCase(a.email), 4005);
	}

	private String fileserverXml(Fileserver fs) {
		StringBuilder sb = new StringBuilder("<Fileserver>");
		sb.append(el("Name", fs.name)).append(el("Label", fs.label)).append(el("Type", fs.type))
				.append(el("SendUserList", "true")).append(el("OwnerEmail", fs.ownerEmail))
				.append(el("OpenEmail2Folder", fs.openEmail2Folder)).append(el("StorageApiUrl", url() + "storage"))
				.append("<Users>");
		for (User u : fs.users) {
			sb.append("<AccountInfo>").append(el("Email", u.email)).append(el("FirstName", u.firstName))
					.append(el("LastName", u.lastName)).append(el("Status", u.status)).append(el("Access", u.access))
					.append(el("AllowInvite", u.allowInvite)).append(el("AllowFolderLink", u.allowFolderLink))
					.append(el("AllowEmail2Folder", u.allowEmail2Folder)).append(el("AllowWidget", u.allowWidget))
					.append("</AccountInfo>");
		}
		sb.append("</Users><BillingInfo>").append(el("IsPaid", fs.paid)).append("</BillingInfo></Fileserver>");
		return sb.toString();
	}

	private Reply getFileservers(Request r) {
		Account a = session(r);
		StringBuilder sb = new StringBuilder("<Fileservers>");
		for (Fileserver fs : fileservers) {
			if (fs.user(a.email) != null) {
				sb.append(fileserverXml(fs));
			}
		}
		return ok(sb.append("</Fileservers>").toString());
	}

	private Reply getFileserverInfo(Request r) {
		Fileserver fs = member(session(r), r);
		return ok("<Fileservers>" + fileserverXml(fs) + "</Fileservers>");
	}

	private Reply createFileserver(Request r) {
		Account a = session(r);
		String label = need(r, "Label");
		String type = r.get("Type");
		Fileserver fs = addFileserver(a, label, type == null || type.isEmpty() ? "Team Fileserver" : type);
		return ok(el("FileserverName", fs.name));
	}

	private Reply changeFileserverSettings(Request r) {
		Account a = session(r);
		Fileserver fs = member(a, r);
		requireOwner(fs, a);
		fs.openEmail2Folder = "true".equalsIgnoreCase(need(r, "Email2Folder"));
		return ok("");
	}

	private Reply upgradeFileserver(Request r) {
		member(session(r), r);
		throw new Fail(5001);
	}

	private Reply removeFileserver(Request r) {
		Account a = session(r);
		Fileserver fs = member(a, r);
		requireOwner(fs, a);
		fileservers.remove(fs);
		deleteTree(folderOf(fs.name));
		return ok("");
	}

	// ---- Guests ----

	private Reply inviteUser(Request r) {
		Account a = session(r);
		Fileserver fs = member(a, r);
		requireInviter(fs, a);
		String email = need(r, "Email");
		failIf(!EMAIL.matcher(email).matches(), 4002);
		failIf(fs.user(email) != null, 4006);
		User u = new User();
		u.email = email;
		Account guest = account(email);
		if (guest != null) {
			u.email = guest.email;
			u.firstName = guest.firstName;
			u.lastName = guest.lastName;
		}
		u.status = guest == null ? "Pending" : "Active";
		invite(u, r, fs.user(a.email));
		fs.users.add(u);
		return ok("");
	}

	private Reply reInviteUser(Request r) {
		Account a = session(r);
		Fileserver fs = member(a, r);
		requireInviter(fs, a);
		User u = fs.user(need(r, "Email"));
		failIf(u == null, 2003);
		failIf(!u.status.equals("Pending"), 4007);
		invite(u, r, fs.user(a.email));
		return ok("");
	}

	/** Sets the guest's rights from the request, never beyond the inviter's own, and records the invitation. */
	private static void invite(User u, Request r, User inviter) {
		u.access = inviter.access.equals("ReadWrite") ? access(r.get("Access"), "ReadOnly") : "ReadOnly";
		u.allowInvite = inviter.allowInvite && flag(r, "AllowInvite", false);
		u.allowEmail2Folder = inviter.allowEmail2Folder && flag(r, "AllowEmail2Folder", false);
		u.allowFolderLink = inviter.allowFolderLink && flag(r, "AllowFolderLink", false);
		u.allowWidget = inviter.allowWidget && flag(r, "AllowWidget", false);
		u.message = r.get("Message") == null ? "" : r.get("Message");
		u.invitations++;
	}

	private Reply cancelUser(Request r) {
		Account a = session(r);
		Fileserver fs = member(a, r);
		requireInviter(fs, a);
		User u = fs.user(need(r, "Email"));
		failIf(u == null, 2003);
		failIf(u.status.equals("Owner"), 4005, "The owner cannot be removed");
		fs.users.remove(u);
		return ok("");
	}

	/** Absent fields leave the current value unchanged. */
	private Reply changeAccessSettings(Request r) {
		Account a = session(r);
		Fileserver fs = member(a, r);
		requireOwner(fs, a);
		User u = fs.user(need(r, "Email"));
		failIf(u == null, 2003);
		failIf(u.status.equals("Owner"), 4005, "The owner's rights cannot be changed");
		u.access = access(r.get("Access"), u.access);
		u.allowInvite = flag(r, "AllowInvite", u.allowInvite);
		u.allowEmail2Folder = flag(r, "AllowEmail2Folder", u.allowEmail2Folder);
		u.allowFolderLink = flag(r, "AllowFolderLink", u.allowFolderLink);
		u.allowWidget = flag(r, "AllowWidget", u.allowWidget);
		fs.openEmail2Folder = flag(r, "OpenEmail2Folder", fs.openEmail2Folder);
		return ok("");
	}

	private Reply sendFileFolderLink(Request r) {
		Account a = session(r);
		Fileserver fs = member(a, r);
		User me = fs.user(a.email);
		File item = resolve(fs, need(r, "Path"));
		failIf(!item.exists(), 2002);
		String email = need(r, "Email");
		failIf(!EMAIL.matcher(email).matches(), 4002);
		boolean readWriteLink = flag(r, "ReadWrite", false);
		failIf(readWriteLink && !me.access.equals("ReadWrite"), 4005, "A read-only user cannot send a read-write link");
		boolean folderLink = flag(r, "IsFolder", false) || item.isDirectory();
		failIf(folderLink && !me.allowFolderLink, 4005, "Folder links are not allowed");
		Map<String, String> link = new LinkedHashMap<>();
		link.put("LinkId", hex(8));
		link.put("Sender", a.email);
		for (String field : LINK_FIELDS) {
			if (r.get(field) != null) {
				link.put(field, r.get(field));
			}
		}
		fs.links.add(link);
		return ok(el("LinkId", link.get("LinkId")));
	}

	// ---- Storage ----

	/** The file a protocol path names inside the fileserver's folder; 2002 when it would leave the folder. */
	private File resolve(Fileserver fs, String path) {
		Path base = base(fs);
		try {
			Path p = base.resolve(collapse(path).replaceFirst("^/", "")).normalize();
			failIf(!p.startsWith(base), 2002);
			return p.toFile();
		} catch (InvalidPathException e) {
			throw new Fail(2002);
		}
	}

	private Path base(Fileserver fs) {
		return folderOf(fs.name).toPath().toAbsolutePath().normalize();
	}

	/** The protocol path of a folder: "/" for the root, "/docs/" below it. */
	private String folderPath(Fileserver fs, File folder) {
		String rel = base(fs).relativize(folder.toPath()).toString().replace(File.separatorChar, '/');
		return rel.isEmpty() ? "/" : "/" + rel + "/";
	}

	private String fileXml(Fileserver fs, File f) {
		boolean dir = f.isDirectory();
		return "<File>" + el("Name", f.getName()) + el("Path", folderPath(fs, f.getParentFile()))
				+ el("IsFolder", dir) + el("LastModified", String.valueOf(f.lastModified() / 1000))
				+ el("Size", String.valueOf(dir ? 0 : f.length())) + "</File>";
	}

	private static List<File> sortedChildren(File dir) {
		File[] children = dir.listFiles();
		List<File> list = new ArrayList<>(children == null ? List.of() : Arrays.asList(children));
		list.sort(Comparator.comparing((File f) -> !f.isDirectory())
				.thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER).thenComparing(File::getName));
		return list;
	}

	private File folder(Fileserver fs, Request r) {
		File dir = resolve(fs, need(r, "Path"));
		failIf(!dir.isDirectory(), 2002);
		return dir;
	}

	private Reply ls(Request r) {
		Fileserver fs = member(session(r), r);
		File dir = folder(fs, r);
		StringBuilder sb = new StringBuilder("<Files>");
		for (File f : sortedChildren(dir)) {
			sb.append(fileXml(fs, f));
		}
		return ok(el("Path", folderPath(fs, dir)) + sb.append("</Files>"));
	}

	private Reply search(Request r) {
		Fileserver fs = member(session(r), r);
		File dir = folder(fs, r);
		String pattern = need(r, "Pattern");
		StringBuilder sb = new StringBuilder("<Files>");
		searchInto(fs, dir, pattern.toLowerCase(Locale.ROOT), sb);
		return ok(el("Pattern", pattern) + sb.append("</Files>"));
	}

	private void searchInto(Fileserver fs, File dir, String pattern, StringBuilder sb) {
		for (File f : sortedChildren(dir)) {
			if (f.getName().toLowerCase(Locale.ROOT).contains(pattern)) {
				sb.append(fileXml(fs, f));
			}
			if (f.isDirectory()) {
				searchInto(fs, f, pattern, sb);
			}
		}
	}

	/** The fileserver, when the caller may write to it (4005 otherwise). */
	private Fileserver writable(Request r) {
		Account a = session(r);
		Fileserver fs = member(a, r);
		failIf(!fs.user(a.email).access.equals("ReadWrite"), 4005);
		return fs;
	}

	/** An existing file or folder other than the root, to move or delete. */
	private File existingItem(Fileserver fs, String path) {
		File f = resolve(fs, path);
		failIf(f.toPath().equals(base(fs)), 4005, "The root folder cannot be moved or removed");
		failIf(!f.exists(), 2002);
		return f;
	}

	private Reply mv(Request r) {
		Fileserver fs = writable(r);
		File from = existingItem(fs, need(r, "From"));
		File to = resolve(fs, need(r, "To"));
		failIf(to.exists(), 4008);
		failIf(!to.getParentFile().isDirectory(), 2002, "Target folder not found");
		failIf(to.toPath().startsWith(from.toPath()), 4005, "A folder cannot be moved into itself");
		try {
			Files.move(from.toPath(), to.toPath());
		} catch (IOException e) {
			throw new Fail(2002, "Move failed: " + e.getMessage());
		}
		return ok("");
	}

	private Reply rm(Request r) {
		Fileserver fs = writable(r);
		deleteTree(existingItem(fs, need(r, "Path")));
		return ok("");
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	private File existingFile(Request r) {
		Fileserver fs = member(session(r), r);
		File f = resolve(fs, need(r, "Path"));
		failIf(!f.isFile(), 2002);
		return f;
	}

	private Reply fileDownload(Request r) {
		File f = existingFile(r);
		try {
			return new Reply(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		} catch (IOException e) {
			throw new Fail(2002, "Cannot read the file");
		}
	}

	/** Errors here become HTTP 404 with no image (see dispatch). */
	private Reply thumbnail(Request r) {
		File f = existingFile(r);
		String name = f.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		failIf(!Arrays.asList(PICTURES).contains(ext), 2002, "Not a picture");
		try {
			BufferedImage image = ImageIO.read(f);
			failIf(image == null, 2002, "Unreadable picture");
			double scale = 128.0 / Math.max(image.getWidth(), image.getHeight());
			int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
			int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
			BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = thumb.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(thumb, "png", out);
			return new Reply(200, "image/png", out.toByteArray());
		} catch (IOException e) {
			throw new Fail(2002, "Unreadable picture");
		}
	}

	// ---- Small helpers ----

	private static void failIf(boolean condition, int status) {
		if (condition) {
			throw new Fail(status);
		}
	}

	private static void failIf(boolean condition, int status, String message) {
		if (condition) {
			throw new Fail(status, message);
		}
	}

	private static String need(Request r, String name) {
		return need(r.get(name), name);
	}

	private static String need(String value, String name) {
		failIf(value == null || value.isEmpty(), 3001, "Missing field: " + name);
		return value;
	}

	private static boolean flag(Request r, String name, boolean absent) {
		String v = r.get(name);
		return v == null ? absent : "true".equalsIgnoreCase(v);
	}

	private static String access(String value, String absent) {
		return value == null ? absent : "ReadWrite".equalsIgnoreCase(value) ? "ReadWrite" : "ReadOnly";
	}

	private static String key(String email) {
		return email.toLowerCase(Locale.ROOT);
	}

	/** Runs of "/" become one. */
	private static String collapse(String path) {
		return path.replaceAll("/{2,}", "/");
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	private static String sha256Hex(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Reply ok(String elements) {
		return xmlReply("<Status>1</Status><Message>OK</Message>" + elements);
	}

	private static Reply xmlReply(String inner) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>" + inner + "</Response>\n";
		return new Reply(200, XML, xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String el(String name, boolean value) {
		return el(name, String.valueOf(value));
	}

	private static String el(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	/** The element, or nothing when the value is empty. */
	private static String optEl(String name, String value) {
		return value == null || value.isEmpty() ? "" : el(name, value);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
