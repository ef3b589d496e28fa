// Stand-in of the OpenAir XML API server (POST /api.pl) for local runs and tests.
// Records live in memory (type -> list of field maps), loaded from data.xml; every answer is computed from them.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ApiServer {
	static final Set<String> DATES = Set.of("updated", "updatetime", "date", "starts", "ends", "date_start", "date_end", "created", "calculated_starts", "calculated_finishes");
	static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Adds, changes, deletions and approvals stay in these maps only and are gone when the process
	 * ends, whereas the real server keeps them.
	 */
	final TreeMap<String, List<Map<String, String>>> live = new TreeMap<>(String.CASE_INSENSITIVE_ORDER), dead = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	final Map<String, Integer> sessions = new HashMap<>();
	final HttpServer http;
	String version, minClient, namespace, key;
	int lastId;

	public ApiServer(int port, String dataFile) throws Exception {
		load(dataFile);
		// Bound to the loopback address over plain HTTP, so only this machine can reach it and
		// nothing is encrypted, unlike the real API, which is served over HTTPS.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/api.pl", this::api);
		http.createContext("/sso/", this::sso);
	}

	public ApiServer start() { http.start(); return this; }

	public void stop() { http.stop(0); }

	public int getPort() { return http.getAddress().getPort(); }

	public static void main(String[] args) throws Exception {
		ApiServer server = new ApiServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/server/data.xml").start();
		System.out.println("OpenAir API stand-in on http://127.0.0.1:" + server.getPort());
	}

	void load(String file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
		version = root.getAttribute("version");
		minClient = root.getAttribute("min_client_ver");
		namespace = root.getAttribute("namespace");
		key = root.getAttribute("key");
		String yesterday = LocalDateTime.now().minusDays(1).withNano(0).format(TS);
		for (Element e : kids(root)) {
			Map<String, String> r = new LinkedHashMap<>();
			for (Element f : kids(e)) {
				String tag = f.getTagName(), value = f.getTextContent();
				if (tag.equals("flags"))
					value = kids(f).stream().map(g -> "<Flag><name>" + esc(text(g, "name")) + "</name><setting>" + esc(text(g, "setting")) + "</setting></Flag>").collect(Collectors.joining());
				r.put(tag, DATES.contains(tag) ? day(value) : value);
			}
			r.putIfAbsent("updated", yesterday);
			lastId = Math.max(lastId, num(r.get("id")));
			list(live, e.getTagName()).add(r);
		}
	}

	// "@N" = today + N days, "@wN" = Monday of this week + N days, "yyyy-MM-dd[ HH:mm:ss]"
	static String day(String v) {
		if (v.startsWith("@")) {
			LocalDate d = LocalDate.now();
			if (v.startsWith("@w")) {
				d = d.with(DayOfWeek.MONDAY);
				v = v.substring(1);
			}
			return d.plusDays(Integer.parseInt(v.substring(1))).atStartOfDay().format(TS);
		}
		return v.length() == 10 ? v + " 00:00:00" : v;
	}

	void api(HttpExchange ex) throws IOException {
		byte[] out;
		int code = 200;
		try {
			Element req = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
			synchronized (this) {
				out = handle(req).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			code = 500;
		}
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		String acceptEncoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (code == 200 && acceptEncoding != null && acceptEncoding.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(out);
			}
			out = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	// the SSO identity provider page: signs the user in and sets the uid cookie the app looks for
	void sso(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().split("/");
		String uid = null, html = "<html><body>Unknown single sign-on user</body></html>";
		synchronized (this) {
			// Any active account marked _sso is signed in from the company and user nicknames in
			// the path alone, with no credential asked, whereas a real identity provider
			// authenticates the user before setting its cookie.
			Map<String, String> account = path.length == 4 ? user(path[2], path[3]) : null;
			if (account != null && "1".equals(account.get("_sso"))) {
				sessions.put(uid = UUID.randomUUID().toString().replace("-", ""), num(account.get("id")));
				html = "<html><body>Signed in as " + esc(account.get("name")) + "</body></html>";
				ex.getResponseHeaders().add("Set-Cookie", "uid=" + uid + "; Path=/");
			}
		}
		byte[] page = html.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(uid == null ? 403 : 200, page.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(page);
		}
	}

	String handle(Element req) {
		StringBuilder o = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><response>");
		Integer uid = null;
		for (Element c : kids(req)) {
			String command = c.getTagName();
			String bad = !namespace.equals(req.getAttribute("namespace")) || !key.equals(req.getAttribute("key")) ? "505"
					: older(req.getAttribute("client_ver"), minClient) ? "7" : null;
			if (command.equals("Auth") || command.equals("RemoteAuth")) {
				int[] id = new int[1];
				String result = bad != null ? bad : command.equals("Auth") ? auth(child(c, "Login"), id) : remoteAuth(child(c, "Login"));
				boolean failed = result.matches("\\d+");
				o.append('<').append(command).append(" status=\"").append(failed ? result : "0").append("\">").append(failed ? "" : result).append("</").append(command).append('>');
				if (failed)
					break;
				uid = id[0];
			} else if (command.equals("Version"))
				o.append("<Version status=\"0\"><number>").append(esc(version)).append("</number></Version>");
			else if (uid == null)
				o.append('<').append(command).append(" status=\"401\"></").append(command).append('>');
			else if (command.equals("Time"))
				o.append("<Time status=\"0\">").append(date(now())).append("</Time>");
			else if (command.equals("Whoami")) {
				o.append("<Whoami status=\"0\">");
				rec(o, "User", find("User", "" + uid), null, false);
				o.append("</Whoami>");
			} else if (command.equals("Read"))
				read(c, uid, o);
			else if (command.equals("Add") || command.equals("Modify") || command.equals("Delete"))
				write(c, command, uid, o);
			else if (command.equals("Submit") || command.equals("Approve") || command.equals("Reject"))
				approval(c, command, uid, o);
		}
		return o.append("</response>").toString();
	}

	String auth(Element l, int[] id) {
		String session = text(l, "session_id") != null ? text(l, "session_id") : text(l, "uid");
		if (session != null) {
			Integer account = sessions.get(session);
			if (account == null)
				return "418";
			id[0] = account;
			return "";
		}
		Map<String, String> account = user(text(l, "company"), text(l, "user"));
		if (account == null || !account.get("_password").equals(text(l, "password")))
			return "401";
		if ("1".equals(account.get("_locked")))
			return "416";
		if ("1".equals(account.get("_sso")))
			return "419";
		id[0] = num(account.get("id"));
		sessions.put(session = UUID.randomUUID().toString().replace("-", ""), id[0]);
		return "<session_id>" + session + "</session_id>";
	}

	String remoteAuth(Element l) {
		String company = text(l, "company"), nick = text(l, "user");
		Map<String, String> account = user(company, nick);
		if (account == null)
			return "401";
		if (!"1".equals(account.get("_sso")))
			return "418";
		return "http://127.0.0.1:" + getPort() + "/sso/" + enc(company) + "/" + enc(nick);
	}

	Map<String, String> user(String company, String nick) {
		for (Map<String, String> co : list(live, "Company"))
			if (co.get("nickname").equalsIgnoreCase(company))
				for (Map<String, String> u : list(live, "User"))
					if (u.get("nickname").equalsIgnoreCase(nick) && !"0".equals(u.get("active")))
						return u;
		return null;
	}

	void read(Element c, int uid, StringBuilder o) {
		String type = name(c.getAttribute("type")), method = c.getAttribute("method"), dateField = "date".equals(c.getAttribute("field")) ? "date" : "updated";
		List<String> filters = Arrays.stream(c.getAttribute("filter").split(",")).map(String::trim).toList();
		boolean custom = "1".equals(c.getAttribute("enable_custom")), del = "1".equals(c.getAttribute("deleted"));
		Element ret = child(c, "_Return"), dateElement = child(c, "Date"), userElement = child(c, "User"), match = type.equals("User") ? userElement : child(c, type);
		Element noteParent = type.equals("HistoryNotes") ? kids(c).stream().filter(k -> !k.getTagName().equals("Date")).findFirst().orElse(null) : null;
		List<String> fields = del ? List.of("id", "updated") : ret == null ? null : kids(ret).stream().map(Element::getTagName).toList();
		String since = dateElement == null ? null : fromDate(dateElement), parent = c.getAttribute("parentid"), search = (c.getAttribute("find") + c.getAttribute("query")).toLowerCase();
		Integer ownerId = method.equals("user") || filters.contains("current-user") ? Integer.valueOf(userElement != null ? num(text(userElement, "id")) : uid) : null;
		String statusFilter = filters.stream().filter(t -> t.endsWith("-timesheets") || t.endsWith("-envelopes")).map(t -> t.substring(0, t.indexOf('-'))).findFirst().orElse(null);
		StringBuilder b = new StringBuilder();
		if (type.equals("Currencyrate"))
			rates(c, since, match, b);
		else if (type.equals("SummaryView"))
			rec(b, type, summary(uid), null, false);
		else if (type.equals("ProjectTaskAssignmentPackage"))
			assignments(c, since, uid, b);
		else {
			List<Map<String, String>> rs = new ArrayList<>();
			for (Map<String, String> r : list(del ? dead : live, type)) {
				Map<String, String> h = head(type, r);
				if ((match != null && !kids(match).stream().allMatch(f -> f.getTextContent().equals(get(type, r, f.getTagName()))))
						|| (noteParent != null && !(noteParent.getTagName().equalsIgnoreCase(r.get("type")) && text(noteParent, "id").equals(r.get("parentid"))))
						|| (ownerId != null && !ownerId.toString().equals(r.get("userid")))
						|| (h != null && statusFilter != null && !status(statusFilter, h.get("status")))
						|| (h != null && filters.contains("waiting-my-approval") && !waits(h, uid))
						|| (since != null && str(r.get(dateField)).compareTo(since) < 0)
						|| (!parent.isEmpty() && !parent.equals(r.get(type.equals("Project") ? "customerid" : "projectid")))
						|| (!search.isEmpty() && !(str(r.get("name")) + "\n" + str(get(type, r, "customer_name"))).toLowerCase().contains(search)))
					continue;
				rs.add(r);
			}
			String ord = c.getAttribute("order");
			if (!ord.isEmpty()) {
				Comparator<Map<String, String>> cmp = Comparator.comparing(r -> str(r.get(ord.split(",")[0])));
				rs.sort(ord.endsWith("desc") ? cmp.reversed() : cmp);
			}
			if (!c.getAttribute("limit").isEmpty())
				rs = rs.subList(0, Math.min(rs.size(), num(c.getAttribute("limit"))));
			if ("compact".equals(c.getAttribute("format")))
				b.append("<Compact>").append(rs.stream().map(r -> r.get("id")).collect(Collectors.joining(","))).append("</Compact>");
			else
				for (Map<String, String> r : rs)
					rec(b, type, r, fields, custom);
			if ("1".equals(c.getAttribute("popular_cp")))
				for (Map<String, String> p : list(live, "Project"))
					if (!"0".equals(p.get("active")) && (since == null || p.get("updated").compareTo(since) >= 0))
						rec(b, "Project", p, fields, custom);
		}
		o.append("<Read status=\"0\">").append(b).append("</Read>");
	}

	// the projects, tasks and assignments open to the user: its assignments and the tasks all can assign
	void assignments(Element c, String d, int uid, StringBuilder b) {
		Map<String, List<String>> fields = new HashMap<>();
		for (Element f : kids(c))
			if (!f.getAttribute("type").isEmpty())
				fields.computeIfAbsent(f.getAttribute("type"), k -> new ArrayList<>()).add(f.getTagName());
		List<Map<String, String>> assigned = list(live, "Projecttaskassign").stream().filter(a -> ("" + uid).equals(a.get("userid"))).toList();
		Set<String> taskIds = assigned.stream().map(a -> a.get("projecttaskid")).collect(Collectors.toSet());
		List<Map<String, String>> tasks = list(live, "Projecttask").stream().filter(t -> taskIds.contains(t.get("id")) || "1".equals(t.get("all_can_assign"))).toList();
		Set<String> projectIds = tasks.stream().map(t -> t.get("projectid")).collect(Collectors.toSet());
		List<Map<String, String>> projects = list(live, "Project").stream().filter(p -> projectIds.contains(p.get("id"))).toList();
		Map<String, List<Map<String, String>>> out = new LinkedHashMap<>();
		out.put("Project", projects);
		out.put("Projecttask", tasks);
		out.put("Projecttaskassign", assigned);
		out.forEach((t, l) -> l.stream().filter(r -> d == null || r.get("updated").compareTo(d) >= 0).forEach(r -> rec(b, t, r, fields.get(t), true)));
	}

	// rates of the company's currencies in force on the day asked, against the base currency asked
	void rates(Element c, String d, Element match, StringBuilder b) {
		Map<String, String> co = list(live, "Company").get(0);
		String base = c.getAttribute("base_currency").isEmpty() ? co.get("base_currency") : c.getAttribute("base_currency");
		String day = (d == null || d.isEmpty() ? now() : d).substring(0, 10) + " 00:00:00", only = match == null ? null : text(match, "csymbol");
		int prec = c.getAttribute("precision").isEmpty() ? 10 : num(c.getAttribute("precision"));
		for (String cur : co.get("currencies").split(","))
			if (only == null || only.equals(cur)) {
				Map<String, String> row = new LinkedHashMap<>();
				row.put("csymbol", cur);
				row.put("cname", cur);
				row.put("crate", BigDecimal.valueOf(rate(cur, day)).divide(BigDecimal.valueOf(rate(base, day)), prec, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
				row.put("date", day);
				rec(b, "Currencyrate", row, null, false);
			}
	}

	double rate(String cur, String day) {
		Map<String, String> latest = null;
		for (Map<String, String> r : list(live, "Currencyrate").stream().filter(r -> cur.equals(r.get("csymbol"))).sorted(Comparator.comparing(r -> r.get("date"))).toList())
			if (latest == null || r.get("date").compareTo(day) <= 0)
				latest = r;
		return latest == null ? 1 : dbl(latest.get("crate"));
	}

	Map<String, String> summary(int uid) {
		Map<String, String> counts = new LinkedHashMap<>();
		for (String[] kind : new String[][] { { "tm", "Timesheet" }, { "en", "Envelope" } }) {
			List<Map<String, String>> records = list(live, kind[1]);
			Predicate<Map<String, String>> mine = r -> ("" + uid).equals(r.get("userid"));
			counts.put(kind[0] + "_waiting", "" + records.stream().filter(r -> waits(r, uid)).count());
			for (String state : new String[] { "open", "submitted", "approved", "rejected" })
				counts.put(kind[0] + "_" + state, "" + records.stream().filter(mine.and(r -> status(state, r.get("status")))).count());
		}
		return counts;
	}

	void write(Element c, String act, int uid, StringBuilder o) {
		String type = name(c.getAttribute("type"));
		boolean add = act.equals("Add");
		Map<String, String> in = fromXml(child(c, type)), r = add ? in : find(type, in.get("id"));
		String code = add || alive(type, r) ? locked(type, r, add) : "601";
		if (code.equals("0") && act.equals("Delete"))
			remove(type, r);
		else if (code.equals("0")) {
			if (add) {
				r.put("id", "" + ++lastId);
				if (head(type, r) == r)
					r.put("status", "O");
				if (num(r.get("userid")) == 0 && head(type, r) != null)
					r.put("userid", "" + uid);
				if (type.equals("Attachment"))
					r.put("created", now());
				if (str(r.get("name")).isEmpty() && head(type, r) == r)
					r.put("name", type.equals("Timesheet") ? (str(r.get("starts")) + " to " + str(r.get("ends"))).replace(" 00:00:00", "") : type + " " + r.get("id"));
				list(live, type).add(r);
			} else {
				if (head(type, r) == r)
					in.remove("status");
				r.putAll(in);
			}
			r.put("updated", now());
			totals(type, r);
		}
		o.append('<').append(act).append(" status=\"").append(code).append("\">");
		if (code.equals("0") && !act.equals("Delete")) {
			Map<String, String> reply = new LinkedHashMap<>(r);
			reply.remove("base64_data");
			rec(o, type, reply, null, true);
		}
		o.append("</").append(act).append('>');
	}

	String locked(String type, Map<String, String> r, boolean add) {
		Map<String, String> h = head(type, r);
		if (h == null || (add && h == r))
			return "0";
		if (h != r && !alive(type.equals("Task") ? "Timesheet" : "Envelope", h))
			return "601";
		return status("open", h.get("status")) || status("rejected", h.get("status")) ? "0" : type.equals("Envelope") || type.equals("Ticket") ? "820" : "821";
	}

	void remove(String type, Map<String, String> r) {
		list(live, type).removeIf(x -> x == r);
		r.put("updated", now());
		list(dead, type).add(r);
		String kid = type.equals("Timesheet") ? "Task" : type.equals("Envelope") ? "Ticket" : null;
		if (kid != null)
			for (Map<String, String> k : new ArrayList<>(list(live, kid)))
				if (r.get("id").equals(k.get(type.toLowerCase() + "id")))
					remove(kid, k);
		totals(type, r);
	}

	// a timesheet's total is the sum of its entries' hours, an envelope's the sum of its tickets
	void totals(String type, Map<String, String> r) {
		boolean task = type.equals("Task");
		Map<String, String> h = task || type.equals("Ticket") ? head(type, r) : Map.of();
		if (!alive(task ? "Timesheet" : "Envelope", h))
			return;
		double total = 0;
		for (Map<String, String> k : list(live, type))
			if (h.get("id").equals(k.get(task ? "timesheetid" : "envelopeid")))
				total += task ? (dbl(k.get("decimal_hours")) != 0 ? dbl(k.get("decimal_hours")) : dbl(k.get("hours")) + dbl(k.get("minutes")) / 60) : dbl(k.get("total"));
		h.put("total", "" + Math.round(total * 100) / 100.0);
		h.put("updated", now());
	}

	void approval(Element c, String act, int uid, StringBuilder o) {
		String type = name(c.getAttribute("type")), code = "0", tag = "log", msg = null;
		Map<String, String> r = find(type, text(child(c, type), "id")), me = find("User", "" + uid);
		String notes = str(text(child(c, "Approval"), "notes"));
		notes = notes.equals("null") ? "" : notes;
		if (!alive(type, r))
			code = "601";
		else if (act.equals("Submit")) {
			Map<String, String> boss = find("User", str(Optional.ofNullable(find("User", r.get("userid"))).orElse(Map.of()).get("_approverid")));
			String kid = type.equals("Timesheet") ? "Task" : "Ticket", warn = warning(type, r);
			if (!status("open", r.get("status")) && !status("rejected", r.get("status")))
				code = "1001";
			else if (list(live, kid).stream().noneMatch(k -> r.get("id").equals(k.get(type.toLowerCase() + "id")))) {
				code = "1002";
				tag = "errors";
				msg = "The " + type.toLowerCase() + " has no " + (kid.equals("Task") ? "time entries" : "receipts") + " to submit.";
			} else if (warn != null && !"1".equals(c.getAttribute("submit_warning"))) {
				code = "1003";
				tag = "warnings";
				msg = warn;
			} else {
				r.put("status", boss == null ? "A" : "S");
				r.put("_approverid", boss == null ? "" : boss.get("id"));
				msg = boss == null ? "Approved automatically." : "Submitted for approval to " + boss.get("name") + ".";
				note(type, r, "Submitted by " + me.get("name"), notes);
			}
		} else if (!waits(r, uid))
			code = "1001";
		else {
			r.put("status", act.equals("Approve") ? "A" : "R");
			msg = (act.equals("Approve") ? "Approved" : "Rejected") + " by " + me.get("name") + ".";
			note(type, r, msg, notes);
		}
		if (code.equals("0"))
			r.put("updated", now());
		o.append('<').append(act).append(" status=\"").append(code).append("\">");
		if (r != null) {
			Map<String, String> reply = new LinkedHashMap<>(code.equals("0") ? r : Map.of("id", r.get("id")));
			reply.put(tag, msg);
			rec(o, type, reply, null, true);
		}
		o.append("</").append(act).append('>');
	}

	// the company's submit rules: a minimum of hours per timesheet, receipts attached to every ticket
	String warning(String type, Map<String, String> r) {
		Map<String, String> co = list(live, "Company").get(0);
		if (type.equals("Timesheet") && dbl(r.get("total")) < dbl(co.get("_ts_min_hours")))
			return "The timesheet has fewer than " + co.get("_ts_min_hours") + " hours.";
		if (type.equals("Envelope") && "1".equals(co.get("_te_receipt_required")) && list(live, "Ticket").stream()
				.anyMatch(k -> r.get("id").equals(k.get("envelopeid")) && num(k.get("attachmentid")) == 0))
			return "Some receipts have no attachment.";
		return null;
	}

	void note(String type, Map<String, String> r, String action, String notes) {
		Map<String, String> entry = new LinkedHashMap<>();
		entry.put("id", "" + ++lastId);
		entry.put("parentid", r.get("id"));
		entry.put("type", type.equals("Timesheet") ? "TimeSheet" : type);
		entry.put("date", now());
		entry.put("action", action);
		entry.put("notes", notes);
		entry.put("updated", now());
		list(live, "HistoryNotes").add(entry);
	}

	// the record that carries the approval status: a timesheet/envelope itself, the parent of an entry/ticket
	Map<String, String> head(String type, Map<String, String> r) {
		Map<String, String> h = type.equals("Timesheet") || type.equals("Envelope") ? r
				: type.equals("Task") ? find("Timesheet", r.get("timesheetid")) : type.equals("Ticket") ? find("Envelope", r.get("envelopeid")) : null;
		return h == null && (type.equals("Task") || type.equals("Ticket")) ? Map.of() : h;
	}

	static boolean status(String filter, String s) {
		return switch (filter) {
			case "open" -> "O".equals(s);
			case "rejected" -> "R".equals(s);
			case "submitted" -> "S".equals(s);
			default -> "A".equals(s) || "X".equals(s);
		};
	}

	static boolean waits(Map<String, String> h, int uid) {
		return "S".equals(h.get("status")) && ("" + uid).equals(h.get("_approverid"));
	}

	void rec(StringBuilder o, String type, Map<String, String> r, List<String> fields, boolean custom) {
		Set<String> done = new HashSet<>();
		o.append('<').append(type).append('>');
		for (String f : fields == null ? r.keySet() : fields)
			field(o, type, r, f, custom || fields != null, done);
		if (custom)
			for (String f : r.keySet())
				if (f.endsWith("__c"))
					field(o, type, r, f, true, done);
		o.append("</").append(type).append('>');
	}

	void field(StringBuilder o, String type, Map<String, String> r, String f, boolean cf, Set<String> done) {
		String v = get(type, r, f);
		if (v == null || f.startsWith("_") || (f.endsWith("__c") && !cf) || !done.add(f))
			return;
		o.append('<').append(f).append('>');
		if (f.equals("flags"))
			o.append(v);
		else if (type.equals("HistoryNotes") && f.equals("date"))
			o.append(esc(noteDate(v)));
		else
			o.append(DATES.contains(f) ? date(v) : esc(v));
		o.append("</").append(f).append('>');
	}

	String get(String type, Map<String, String> r, String f) {
		String v = r.get(f);
		if (v != null)
			return v;
		if (f.equals("updatetime") && type.equals("Customer"))
			return r.get("updated");
		if (f.equals("picklist_label"))
			return r.get("name");
		if (f.equals("customer_name") && r.containsKey("customerid"))
			return str(Optional.ofNullable(find("Customer", r.get("customerid"))).orElse(Map.of()).get("name"));
		return null;
	}

	// history dates are text in the company's date format (tm_date_format, use_24hour_clock)
	String noteDate(String v) {
		String flags = list(live, "Company").get(0).get("flags");
		String dateFormat = flag(flags, "tm_date_format"), pattern = (dateFormat == null ? "mm/dd/yyyy" : dateFormat).replace("mm", "MM") + ("1".equals(flag(flags, "use_24hour_clock")) ? " HH:mm" : " hh:mm a");
		return LocalDateTime.parse(v, TS).format(DateTimeFormatter.ofPattern(pattern, Locale.US));
	}

	static String flag(String flags, String name) {
		int i = flags.indexOf("<name>" + name + "</name><setting>");
		return i < 0 ? null : flags.substring(i + ("<name>" + name + "</name><setting>").length(), flags.indexOf("</setting>", i));
	}

	static String date(String v) {
		if (v.isEmpty())
			return "<Date><year>0</year><month>0</month><day>0</day><hour>0</hour><minute>0</minute><second>0</second><timezone>0</timezone></Date>";
		LocalDateTime t = LocalDateTime.parse(v, TS);
		return String.format("<Date><year>%d</year><month>%02d</month><day>%02d</day><hour>%02d</hour><minute>%02d</minute><second>%02d</second><timezone>%s</timezone></Date>",
				t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(), DateTimeFormatter.ofPattern("xx").format(ZonedDateTime.now()));
	}

	static String fromDate(Element d) {
		int[] values = new int[6];
		String[] units = { "year", "month", "day", "hour", "minute", "second" };
		for (int i = 0; i < 6; i++)
			values[i] = num(text(d, units[i]));
		return values[0] == 0 ? "" : String.format("%04d-%02d-%02d %02d:%02d:%02d", values[0], values[1], values[2], values[3], values[4], values[5]);
	}

	static Map<String, String> fromXml(Element e) {
		Map<String, String> r = new LinkedHashMap<>();
		for (Element f : kids(e)) {
			Element d = child(f, "Date");
			r.put(f.getTagName(), d != null ? fromDate(d) : f.getTextContent());
		}
		return r;
	}

	Map<String, String> find(String type, String id) {
		for (Map<String, List<Map<String, String>>> m : List.of(live, dead))
			for (Map<String, String> r : list(m, type))
				if (r.get("id").equals(id))
					return r;
		return null;
	}

	boolean alive(String type, Map<String, String> r) {
		return list(live, type).stream().anyMatch(x -> x == r);
	}

	String name(String type) {
		return live.containsKey(type) ? live.ceilingKey(type) : type;
	}

	static List<Map<String, String>> list(Map<String, List<Map<String, String>>> m, String type) {
		return m.computeIfAbsent(type, k -> new ArrayList<>());
	}

	static List<Element> kids(Element e) {
		List<Element> l = new ArrayList<>();
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				l.add((Element) n);
		return l;
	}

	static Element child(Element e, String name) {
		return kids(e).stream().filter(k -> k.getTagName().equals(name)).findFirst().orElse(null);
	}

	static String text(Element e, String name) {
		Element k = child(e, name);
		return k == null ? null : k.getTextContent();
	}

	static boolean older(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
			if (p != q)
				return p < q;
		}
		return false;
	}

	static String now() { return LocalDateTime.now().withNano(0).format(TS); }

	static String str(String s) { return s == null ? "" : s; }

	static int num(String s) {
		s = str(s).trim().replaceAll("[^0-9].*$", "");
		return s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	static double dbl(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String esc(String s) { return str(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

	static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }
}
