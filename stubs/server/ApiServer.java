/*
 * Stand-in for the app's API server, which cannot be had here. Run it with
 *   java stubs/server/ApiServer.java stubs/server/data.json [port]
 * It listens on 127.0.0.1 (port 80 unless given) and computes every reply from the data file:
 * votes and spent tickets are counted in memory only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class ApiServer {
	private static final int ROWS = 20;
	private static Map<String, Object> data;

	public static void main(String[] args) throws IOException {
		data = map(new Json(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)).value());
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/", ApiServer::handle);
		server.start();
		System.out.println("API server listening on 127.0.0.1:" + port);
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equals(ex.getRequestMethod()))
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		String path = ex.getRequestURI().getPath().substring("/api/".length());
		Object reply;
		byte[] body;
		String type = "application/json; charset=utf-8";
		int status = 200;
		try {
			if (path.startsWith("avatar/")) {
				Map<String, Object> user = user(num(path.substring(7).replace(".png", "")));
				if (user == null)
					throw new IllegalArgumentException("no such user");
				body = png((int) (num(user.get("UserID")) * 2654435761L));
				type = "image/png";
			} else {
				reply = switch (path + "?" + p.getOrDefault("method", "")) {
					case "activity?getcurrent", "activity?getitem" -> voteActivity(p);
					case "activity?doSearchLawyer" -> searchLawyer(p);
					case "activity?dovote" -> vote(p);
					case "activity?getItems" -> items(p);
					case "activity?getcurrent2", "activity?getitem2" -> lingLong(p);
					case "task?GetTaskRatingItems" -> ratings(p);
					case "im?getnote" -> note(p);
					default -> throw new IllegalArgumentException("unknown call " + path + " " + p);
				};
				body = Json.write(reply).getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			status = 404;
			body = Json.write(Map.of("Code", 404, "Message", String.valueOf(e.getMessage()))).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Adds each name=value of a query or form; a name already given keeps its first value. */
	private static void parse(String query, Map<String, String> p) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			p.putIfAbsent(name, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	// ---- vote activities (kind 1) ----

	private static Map<String, Object> voteActivity(Map<String, String> p) {
		Map<String, Object> a = p.containsKey("activityid") ? activity(num(p.get("activityid"))) : current(1);
		long userid = num(p.get("userid"));
		List<Map<String, Object>> ranked = candidates(a, "");
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("activity", head(a));
		int rank = -1;
		long votes = 0;
		for (int i = 0; i < ranked.size(); i++)
			if (num(ranked.get(i).get("UserID")) == userid) {
				rank = i + 1;
				votes = num(ranked.get(i).get("totalVoteCount"));
			}
		r.put("myrank", rank);
		r.put("mytickets", ticketsLeft(a, userid));
		r.put("myvotecount", votes);
		if (num(a.get("status")) == 2)
			r.put("topranks", Map.of("rows", ranked));
		return r;
	}

	private static Map<String, Object> searchLawyer(Map<String, String> p) {
		return page(candidates(activity(num(p.get("activityid"))), p.getOrDefault("keywords", "")), p);
	}

	/** Candidates matching the keywords (name, firm or id), most votes first. */
	private static List<Map<String, Object>> candidates(Map<String, Object> a, String keywords) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map.Entry<String, Object> c : map(a.getOrDefault("votes", Map.of())).entrySet()) {
			Map<String, Object> u = user(num(c.getKey()));
			if (!matches(u, keywords))
				continue;
			Map<String, Object> row = lawyerRow(u);
			row.put("totalVoteCount", num(c.getValue()));
			rows.add(row);
		}
		rows.sort(Comparator.comparing((Map<String, Object> r) -> -num(r.get("totalVoteCount")))
				.thenComparing(r -> num(r.get("UserID"))));
		return rows;
	}

	private static Map<String, Object> vote(Map<String, String> p) {
		Map<String, Object> a = activity(num(p.get("activityid")));
		long userid = num(p.get("userid"));
		String target = String.valueOf(num(p.get("targetid")));
		Map<String, Object> votes = map(a.getOrDefault("votes", Map.of()));
		if (num(a.get("status")) != 1)
			return Map.of("Code", 403, "Message", "活动未在投票期内，不能投票");
		if (!votes.containsKey(target))
			return Map.of("Code", 404, "Message", "该律师不在本次活动中");
		if (ticketsLeft(a, userid) <= 0)
			return Map.of("Code", 402, "Message", "您的票已用完");
		votes.put(target, num(votes.get(target)) + 1);
		Map<String, Object> used = map(a.computeIfAbsent("used", k -> new LinkedHashMap<String, Object>()));
		used.put(String.valueOf(userid), num(used.getOrDefault(String.valueOf(userid), 0L)) + 1);
		return Map.of("Code", 200, "Message", "投票成功", "Model",
				Map.of("mytickets", ticketsLeft(a, userid), "totalVoteCount", votes.get(target)));
	}

	private static long ticketsLeft(Map<String, Object> a, long userid) {
		Object used = map(a.getOrDefault("used", Map.of())).get(String.valueOf(userid));
		return Math.max(0, num(a.getOrDefault("tickets", 0L)) - (used == null ? 0 : num(used)));
	}

	// ---- activity lists ----

	private static Map<String, Object> items(Map<String, String> p) {
		long kind = p.containsKey("kind") ? num(p.get("kind")) : 1;
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Object o : list(data.get("activities")))
			if (num(map(o).get("kind")) == kind)
				rows.add(head(map(o)));
		rows.sort(Comparator.comparing((Map<String, Object> r) -> String.valueOf(r.get("beginDate"))).reversed());
		return page(rows, p);
	}

	// ---- 玲珑榜 (kind 2) ----

	private static Map<String, Object> lingLong(Map<String, String> p) {
		Map<String, Object> a = p.containsKey("activityid") ? activity(num(p.get("activityid"))) : current(2);
		long userid = num(p.get("userid"));
		List<Map<String, Object>> ranked = new ArrayList<>();
		for (Object o : list(data.get("users"))) {
			Map<String, Object> u = map(o);
			if (!Boolean.TRUE.equals(u.get("lawyer")))
				continue;
			long count = 0;
			for (Object r : list(data.get("ratings"))) {
				Map<String, Object> rating = map(r);
				String time = String.valueOf(rating.get("ConfirmTime"));
				if (num(rating.get("ownerlawyerid")) == num(u.get("UserID")) && num(rating.get("Rating")) == 5
						&& time.compareTo(String.valueOf(a.get("beginDate"))) >= 0
						&& time.compareTo(String.valueOf(a.get("endDate"))) <= 0)
					count++;
			}
			if (count == 0)
				continue;
			Map<String, Object> row = lawyerRow(u);
			row.put("RatingCount", count);
			ranked.add(row);
		}
		ranked.sort(Comparator.comparing((Map<String, Object> r) -> -num(r.get("RatingCount")))
				.thenComparing(r -> num(r.get("UserID"))));
		Map<String, Object> r = new LinkedHashMap<>();
		Map<String, Object> head = head(a);
		head.put("descriptions", a.get("descriptions"));
		head.put("tips", a.get("tips"));
		r.put("activity", head);
		r.put("myrank", 0);
		r.put("myratingcount", 0);
		for (int i = 0; i < ranked.size(); i++)
			if (num(ranked.get(i).get("UserID")) == userid) {
				r.put("myrank", i + 1);
				r.put("myratingcount", ranked.get(i).get("RatingCount"));
			}
		String keywords = p.getOrDefault("keywords", "");
		ranked.removeIf(row -> !matches(row, keywords));
		r.put("topranks", page(ranked, p));
		return r;
	}

	// ---- ratings and notes ----

	private static Map<String, Object> ratings(Map<String, String> p) {
		long owner = num(p.get("ownerlawyerid"));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Object o : list(data.get("ratings"))) {
			Map<String, Object> rating = map(o);
			if (num(rating.get("ownerlawyerid")) != owner)
				continue;
			Map<String, Object> rater = user(num(rating.get("userid")));
			Map<String, Object> row = new LinkedHashMap<>();
			for (String k : new String[] { "NickName", "RealName", "CellPhone" })
				row.put(k, rater.getOrDefault(k, ""));
			for (String k : new String[] { "Rating", "RatingRemark", "ConfirmTime" })
				row.put(k, rating.get(k));
			rows.add(row);
		}
		rows.sort(Comparator.comparing((Map<String, Object> r) -> String.valueOf(r.get("ConfirmTime"))).reversed());
		return page(rows, p);
	}

	private static Object note(Map<String, String> p) {
		Map<String, Object> newest = Map.of("id", 0);
		for (Object o : list(data.get("notes"))) {
			Map<String, Object> n = map(o);
			if (num(n.get("msgtype")) == num(p.get("msgtype"))
					&& (!newest.containsKey("time") || String.valueOf(n.get("time")).compareTo(String.valueOf(newest.get("time"))) > 0))
				newest = n;
		}
		return newest;
	}

	// ---- helpers ----

	private static Map<String, Object> current(long kind) {
		Map<String, Object> best = null;
		for (Object o : list(data.get("activities"))) {
			Map<String, Object> a = map(o);
			if (num(a.get("kind")) != kind)
				continue;
			boolean open = num(a.get("status")) == 1, bestOpen = best != null && num(best.get("status")) == 1;
			if (best == null || (open && !bestOpen)
					|| (open == bestOpen && String.valueOf(a.get("beginDate")).compareTo(String.valueOf(best.get("beginDate"))) > 0))
				best = a;
		}
		return best;
	}

	private static Map<String, Object> activity(long id) {
		for (Object o : list(data.get("activities")))
			if (num(map(o).get("id")) == id)
				return map(o);
		throw new IllegalArgumentException("no activity " + id);
	}

	private static Map<String, Object> head(Map<String, Object> a) {
		Map<String, Object> h = new LinkedHashMap<>();
		for (String k : new String[] { "id", "title", "descriptions", "beginDate", "endDate", "status" })
			h.put(k, a.get(k));
		return h;
	}

	private static Map<String, Object> user(long id) {
		for (Object o : list(data.get("users")))
			if (num(map(o).get("UserID")) == id)
				return map(o);
		return null;
	}

	private static Map<String, Object> lawyerRow(Map<String, Object> u) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (String k : new String[] { "UserID", "BUserID", "FullName", "LawFirmName" })
			row.put(k, u.getOrDefault(k, k.equals("BUserID") ? 0L : ""));
		return row;
	}

	private static boolean matches(Map<String, Object> u, String keywords) {
		String k = keywords == null ? "" : keywords.trim();
		return k.isEmpty() || String.valueOf(u.get("FullName")).contains(k) || String.valueOf(u.get("LawFirmName")).contains(k)
				|| String.valueOf(u.get("UserID")).equals(k);
	}

	/** The rows of page "page" (from 1) of "rows" rows, with pagecount and total. */
	private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, String> p) {
		int rows = p.containsKey("rows") ? (int) num(p.get("rows")) : ROWS;
		int page = p.containsKey("page") ? (int) num(p.get("page")) : 1;
		int from = Math.min(all.size(), (page - 1) * rows);
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("pagecount", Math.max(1, (all.size() + rows - 1) / rows));
		r.put("total", all.size());
		r.put("rows", all.subList(from, Math.min(all.size(), from + rows)));
		return r;
	}

	private static long num(Object o) {
		return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return o == null ? List.of() : (List<Object>) o;
	}

	/** A 32x32 PNG of one filled circle in a colour taken from seed. */
	private static byte[] png(int seed) throws IOException {
		int size = 32;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				double dx = x + 0.5 - size / 2.0, dy = y + 0.5 - size / 2.0;
				boolean in = dx * dx + dy * dy <= size * size / 4.0;
				raw.write(in ? 0x40 | (seed >> 16 & 0x7f) : 0);
				raw.write(in ? 0x40 | (seed >> 8 & 0x7f) : 0);
				raw.write(in ? 0x40 | (seed & 0x7f) : 0);
				raw.write(in ? 255 : 0);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		byte[] buf = new byte[65536];
		byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 6, 0, 0, 0 });
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(body);
		out.write(java.nio.ByteBuffer.allocate(4).putInt(body.length).array());
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** A small JSON reader and writer: objects, arrays, strings, whole numbers, decimals, true, false, null. */
	static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				while (skip() != '}') {
					String k = (String) value();
					skip();
					i++; // ':'
					m.put(k, value());
					if (skip() == ',')
						i++;
				}
				i++;
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				while (skip() != ']') {
					l.add(value());
					if (skip() == ',')
						i++;
				}
				i++;
				return l;
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						ch = s.charAt(++i);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if (ch == 'n')
							ch = '\n';
						else if (ch == 't')
							ch = '\t';
					}
					sb.append(ch);
				}
				i++;
				return sb.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0)
				i++;
			String word = s.substring(start, i);
			if (word.equals("true") || word.equals("false"))
				return Boolean.valueOf(word);
			if (word.equals("null"))
				return null;
			return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		}

		private char skip() {
			while (Character.isWhitespace(s.charAt(i)))
				i++;
			return s.charAt(i);
		}

		static String write(Object o) {
			if (o == null)
				return "null";
			if (o instanceof Map) {
				StringBuilder sb = new StringBuilder("{");
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
					sb.append(sb.length() > 1 ? "," : "").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
				return sb.append('}').toString();
			}
			if (o instanceof List) {
				StringBuilder sb = new StringBuilder("[");
				for (Object e : (List<?>) o)
					sb.append(sb.length() > 1 ? "," : "").append(write(e));
				return sb.append(']').toString();
			}
			if (o instanceof String) {
				StringBuilder sb = new StringBuilder("\"");
				for (char c : ((String) o).toCharArray())
					sb.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				return sb.append('"').toString();
			}
			return String.valueOf(o);
		}
	}
}
