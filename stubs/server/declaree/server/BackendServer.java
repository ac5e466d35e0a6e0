// Stand-in for the expense backend and the maps web calls, used by the tests and the start.
// It answers every backend call the app makes (login, configuration, expenses, reports,
// resources, pick lists, tags, log) from its own state, which starts from a JSON data file,
// and hands the maps calls to MapsApi. It listens on 127.0.0.1 only.
package declaree.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    /** The app's date format as it writes it here: no milliseconds, offset as ±HHMM (never "Z"). */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    private static final Pattern ORG_PATH = Pattern.compile("api/v4/organizations/(-?\\d+)/(.+)");
    private static final long NO_REPORT = -10;

    private final HttpServer http;
    private final ExecutorService pool;
    private final MapsApi maps;
    private final JSONArray users;
    private final JSONObject org;
    private final Map<Long, JSONObject> expenses = new LinkedHashMap<>();
    private final Map<Long, JSONObject> reports = new LinkedHashMap<>();
    private final Map<Integer, Upload> uploads = new HashMap<>();
    /** Full Authorization header value ("Bearer x") to user name. */
    private final Map<String, String> tokens = new HashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextExpenseId = 1, nextReportId = 1, nextBillVatId = 1;
    private int nextResourceId = 1;
    private volatile boolean failing;
    private volatile long uploadDelayMs;

    private record Upload(String name, String type, byte[] bytes) { }

    private record Reply(int status, String type, byte[] body, Map<String, String> headers) { }

    /** Thrown anywhere in a handler to answer with a status and an error message. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static BackendServer start(File dataFile, int port) {
        try (InputStream in = new FileInputStream(dataFile)) {
            return start(in, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static BackendServer start(InputStream data, int port) {
        try {
            return new BackendServer(new JSONObject(new String(data.readAllBytes(), UTF_8)), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("data file is not valid JSON: " + e.getMessage(), e);
        }
    }

    private BackendServer(JSONObject data, int port) throws IOException, JSONException {
        users = data.optJSONArray("users") != null ? data.getJSONArray("users") : new JSONArray();
        org = data.getJSONObject("organization");
        if (org.optJSONObject("settings") == null) org.put("settings", new JSONObject());
        maps = new MapsApi(data.optJSONArray("places") != null ? data.getJSONArray("places") : new JSONArray());
        for (JSONObject b : objects(data.optJSONArray("expenses"))) {
            expenses.put(b.getLong("id"), b);
            nextExpenseId = Math.max(nextExpenseId, b.getLong("id") + 1);
            for (JSONObject v : objects(b.optJSONArray("bill_vats"))) nextBillVatId = Math.max(nextBillVatId, v.optLong("id") + 1);
            for (JSONObject r : objects(b.optJSONArray("resources"))) nextResourceId = Math.max(nextResourceId, r.optInt("id") + 1);
        }
        for (JSONObject r : objects(data.optJSONArray("reports"))) {
            long id = r.getLong("id");
            reports.put(id, r);
            nextReportId = Math.max(nextReportId, id + 1);
            // Membership lives in each bill's report_id; a "bills" list in the data file sets it.
            for (long billId : longs(r.optJSONArray("bills"))) {
                if (expenses.containsKey(billId)) expenses.get(billId).put("report_id", id);
            }
            r.remove("bills");
        }
        JSONObject sso = data.optJSONObject("sso_tokens");
        if (sso != null) {
            for (Iterator<String> it = sso.keys(); it.hasNext(); ) {
                String token = it.next();
                tokens.put("Bearer " + token, sso.getString(token));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** While true every call answers 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** Makes each photo upload answer only after this many milliseconds, as over a slow connection. */
    public void setUploadDelay(long ms) {
        uploadDelayMs = ms;
    }

    /** How many photos were uploaded. */
    public synchronized int uploads() {
        return uploads.size();
    }

    /** Every stored expense, as stored (a copy). */
    public synchronized JSONArray expenses() {
        try {
            return copy(new JSONArray(expenses.values()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every stored report as the server sends it (with value, billCount, approver, bills). */
    public synchronized JSONArray reports() {
        try {
            JSONArray out = new JSONArray();
            for (JSONObject r : reports.values()) out.put(reportView(r));
            return out;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized JSONObject organization() {
        try {
            return copy(org);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes a report on the server side; its expenses become unreported. */
    public synchronized void deleteReport(long id) {
        removeReport(id);
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestURI().getPath().endsWith("/resources")) Thread.sleep(uploadDelayMs);
            reply = failing ? error(500, "server failing")
                    : handle(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders(), body);
        } catch (Fail f) {
            reply = error(f.status, f.getMessage());
        } catch (JSONException | NumberFormatException | ClassCastException e) {
            reply = error(400, "bad request: " + e.getMessage());
        } catch (RuntimeException | InterruptedException e) {
            reply = error(500, String.valueOf(e));
        }
        Headers h = ex.getResponseHeaders();
        h.set("Cache-Control", "no-store");
        h.set("Content-Type", reply.type());
        reply.headers().forEach(h::set);
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        if (reply.body().length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        }
        ex.close();
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, JSON_TYPE, body.toString().getBytes(UTF_8), Map.of());
    }

    private static Reply ok() {
        return json(200, new JSONObject());
    }

    private static Reply error(int status, String message) {
        byte[] body = new JSONObject(Map.of("error", String.valueOf(message))).toString().getBytes(UTF_8);
        return new Reply(status, JSON_TYPE, body, status == 401 ? Map.of("WWW-Authenticate", "Bearer") : Map.of());
    }

    private synchronized Reply handle(String method, URI uri, Headers headers, byte[] body) throws JSONException {
        String path = uri.getRawPath().replaceAll("^/+|/+$", "");
        Map<String, String> query = params(uri.getRawQuery());
        if (method.equals("GET") && path.equals("maps/api/directions/json")) return json(200, maps.directions(query));
        if (method.equals("GET") && path.equals("maps/api/place/autocomplete/json")) return json(200, maps.autocomplete(query));
        if (method.equals("POST") && path.equals("acra/acra.php")) { // the crash reports, kept with the logs
            logs.add(new String(body, UTF_8));
            return ok();
        }
        if (!path.startsWith("api/")) throw new Fail(404, "not found: " + path);
        if (method.equals("POST") && path.equals("api/login")) return login(params(new String(body, UTF_8)));

        JSONObject user = userByName(tokens.get(headers.getFirst("Authorization")));
        if (user == null) throw new Fail(401, "missing or unknown token");
        if (method.equals("GET") && path.equals("api/v4/configuration")) return json(200, configuration(user));
        if (method.equals("POST") && path.equals("api/v4/log")) {
            JSONObject log = jsonBody(body).optJSONObject("log");
            logs.add(log != null ? log.optString("message") : new String(body, UTF_8));
            return ok();
        }
        Matcher m = ORG_PATH.matcher(path);
        if (!m.matches() || Long.parseLong(m.group(1)) != org.optLong("id")) throw new Fail(404, "not found: " + path);

        // Numeric segments become "#" and are collected in ids, e.g. "POST reports/#/submit".
        List<Long> ids = new ArrayList<>();
        StringBuilder route = new StringBuilder(method).append(' ');
        for (String part : m.group(2).split("/")) {
            if (route.charAt(route.length() - 1) != ' ') route.append('/');
            if (part.matches("-?\\d+")) {
                ids.add(Long.parseLong(part));
                route.append('#');
            } else {
                route.append(part);
            }
        }
        String r = route.toString();
        if ((r.contains(" users/#/") || r.contains(" user/#/")) && ids.get(0) != user.optLong("id")) {
            throw new Fail(404, "no such user: " + ids.get(0));
        }
        int uid = user.optInt("id");
        switch (r) {
            case "GET users/#/expenses": return listExpenses(uid, query);
            case "GET users/#/expenses/#": return json(200, obj("expenses", expense(ids.get(1), uid)));
            case "GET users/#/reports": return listReports(uid, query);
            case "GET user/#/tags": return tags(query);
            case "POST expenses": return saveExpense(uid, jsonBody(body).getJSONObject("expense"));
            case "DELETE expenses/#":
                expense(ids.get(0), uid);
                expenses.remove(ids.get(0));
                return ok();
            case "POST reports": return saveReport(uid, jsonBody(body).getJSONObject("report"));
            case "DELETE reports/#":
                report(ids.get(0));
                removeReport(ids.get(0));
                return ok();
            case "GET reports/#/expenses": return reportExpenses(report(ids.get(0)));
            case "POST reports/#/submit": return submit(report(ids.get(0)), jsonBody(body));
            case "POST resources": return upload(headers.getFirst("Content-Type"), body);
            case "GET resources/#/thumbnail":
            case "GET resources/#/download": return download(ids.get(0));
            case "GET categories": return json(200, obj("categories", list("categories")));
            case "GET paymentmethods": return json(200, obj("paymentmethod", list("payment_methods")));
            case "GET compensationtypes": return json(200, obj("compensationType", list("compensation_types")));
            case "GET mileagerates": return json(200, obj("mileage_rate", list("mileage_rates")));
            default: throw new Fail(404, "not found: " + path);
        }
    }

    // ---- login and configuration ----

    private Reply login(Map<String, String> form) throws JSONException {
        JSONObject user = userByName(form.get("username"));
        if (user == null || !user.optString("password").equals(form.get("password"))) {
            throw new Fail(401, "wrong username or password");
        }
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        StringBuilder token = new StringBuilder("Bearer ");
        for (byte b : raw) token.append(String.format("%02x", b));
        tokens.put(token.toString(), user.optString("username"));
        return new Reply(200, JSON_TYPE, "{}".getBytes(UTF_8), Map.of("Authorization", token.toString()));
    }

    private JSONObject configuration(JSONObject user) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : List.of("id", "name", "is_expired", "categories", "payment_methods", "tag_levels", "tags",
                "compensation_types", "mileage_rates", "vats", "settings")) {
            if (org.has(k)) o.put(k, org.get(k));
        }
        o.put("tags_count", list("tags").length());
        JSONObject u = new JSONObject();
        for (String k : List.of("id", "username", "full_name", "first_name", "last_name")) {
            if (user.has(k)) u.put(k, user.get(k));
        }
        JSONArray groups = new JSONArray();
        JSONArray userGroups = user.optJSONArray("groups");
        for (int i = 0; userGroups != null && i < userGroups.length(); i++) {
            Object g = userGroups.get(i);
            groups.put(g instanceof JSONObject ? g : byId(list("groups"), ((Number) g).longValue()));
        }
        u.put("groups", groups);
        u.put("submits_to", approver(user));
        JSONObject defaults = user.optJSONObject("defaults");
        if (defaults != null) {
            if (defaults.has("currency")) u.put("default_currency", defaults.getString("currency"));
            putResolved(u, "default_category", defaults, "category", "categories");
            putResolved(u, "default_tag1", defaults, "tag1", "tags");
            putResolved(u, "default_tag2", defaults, "tag2", "tags");
            putResolved(u, "default_payment_method", defaults, "payment_method", "payment_methods");
        }
        u.put("selected_organization", o);
        return obj("user", u);
    }

    private void putResolved(JSONObject target, String key, JSONObject source, String sourceKey, String listName) throws JSONException {
        if (source.has(sourceKey) && !source.isNull(sourceKey)) {
            target.put(key, required(listName, source.getLong(sourceKey)));
        }
    }

    /** submits_to is an approver object, or the id of another user. */
    private JSONObject approver(JSONObject user) throws JSONException {
        if (user == null) return new JSONObject();
        Object to = user.opt("submits_to");
        if (to instanceof JSONObject) return (JSONObject) to;
        JSONObject other = to instanceof Number ? byId(users, ((Number) to).longValue()) : null;
        if (other == null) return new JSONObject();
        return obj("id", other.optLong("id")).put("username", other.optString("username"))
                .put("fullName", other.optString("full_name")).put("email", other.optString("username"));
    }

    // ---- expenses ----

    private JSONObject expense(long id, int uid) {
        JSONObject bill = expenses.get(id);
        if (bill == null || bill.optInt("user", uid) != uid) throw new Fail(404, "no such expense: " + id);
        return bill;
    }

    private JSONObject reportOf(JSONObject bill) {
        return bill.isNull("report_id") ? null : reports.get(bill.optLong("report_id", NO_REPORT));
    }

    private Reply listExpenses(int uid, Map<String, String> query) throws JSONException {
        String selection = query.get("selection");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject bill : newestFirst(expenses)) {
            if (bill.optInt("user", uid) != uid) continue;
            JSONObject report = reportOf(bill);
            int state = report == null ? -1 : report.optInt("state");
            boolean keep = selection == null || switch (selection) {
                case "unreported" -> report == null;
                case "unsubmitted" -> state == 0 || state == 2;
                case "submitted" -> state >= 1 && state != 2;
                default -> throw new Fail(400, "unknown selection: " + selection);
            };
            if (keep) found.add(bill);
        }
        JSONArray out = new JSONArray();
        for (JSONObject bill : page(found, query)) {
            JSONObject copy = copy(bill);
            JSONObject report = reportOf(bill);
            if (report != null) copy.put("report", reportView(report));
            out.put(copy);
        }
        return json(200, obj("expenses", out));
    }

    private Reply saveExpense(int uid, JSONObject in) throws JSONException {
        JSONObject bill;
        if (in.has("id") && !in.isNull("id")) {
            bill = copy(expense(in.getLong("id"), uid));
        } else {
            JSONObject same = byHash(expenses, in.optString("hash"));
            if (same != null) return json(200, obj("expenses", same));
            bill = obj("user", uid).put("creation_date", now()).put("status", 0)
                    .put("comment", "").put("violations", new JSONArray());
        }
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("id")) bill.put(k, in.get(k));
        }
        resolve(bill, "category", "categories");
        resolve(bill, "tag1", "tags");
        resolve(bill, "tag2", "tags");
        resolve(bill, "payment_method", "payment_methods");
        resolve(bill, "compensation_type", "compensation_types");
        resolve(bill, "mileage_rate", "mileage_rates");
        if (bill.has("amount")) bill.put("amount", bill.getDouble("amount"));
        if (in.has("resources")) {
            JSONArray resources = new JSONArray();
            for (long id : longs(in.getJSONArray("resources"))) {
                Upload up = uploads.get((int) id);
                resources.put(obj("id", id).put("name", up == null ? "" : up.name()));
            }
            bill.put("resources", resources);
        }
        if (in.has("bill_vats")) {
            JSONArray vats = new JSONArray();
            for (JSONObject v : objects(in.getJSONArray("bill_vats"))) {
                vats.put(obj("id", v.has("id") ? v.getLong("id") : nextBillVatId++).put("amount", v.getDouble("amount"))
                        .put("vat", required("vats", v.getLong("vat"))));
            }
            bill.put("bill_vats", vats);
        }
        // A mileage expense is sent without an amount: it is the distance times the rate.
        if (bill.optInt("type") == 1 && !in.has("amount") && bill.optJSONObject("mileage_rate") != null) {
            bill.put("amount", bill.optDouble("distance", 0) * bill.getJSONObject("mileage_rate").optDouble("rate", 0));
            if (!bill.has("currency")) bill.put("currency", org.getJSONObject("settings").optString("currency", "EUR"));
        }
        bill.put("modified_date", now());
        if (!bill.has("id")) bill.put("id", nextExpenseId++);
        expenses.put(bill.getLong("id"), bill);
        return json(200, obj("expenses", bill));
    }

    /** Replaces an id (or null) under key with the organization's object of that id. */
    private void resolve(JSONObject bill, String key, String listName) throws JSONException {
        if (!bill.has(key) || bill.opt(key) instanceof JSONObject) return;
        if (bill.isNull(key)) {
            bill.remove(key);
        } else {
            bill.put(key, required(listName, bill.getLong(key)));
        }
    }

    private JSONObject required(String listName, long id) throws JSONException {
        JSONObject found = byId(list(listName), id);
        if (found == null) throw new Fail(400, "unknown id " + id + " in " + listName);
        return found;
    }

    // ---- reports ----

    private JSONObject report(long id) {
        JSONObject report = reports.get(id);
        if (report == null) throw new Fail(404, "no such report: " + id);
        return report;
    }

    private JSONObject reportView(JSONObject report) throws JSONException {
        JSONObject view = copy(report);
        double value = 0, vat = 0;
        JSONArray bills = new JSONArray();
        for (JSONObject bill : expenses.values()) {
            if (reportOf(bill) != report) continue;
            value += bill.optDouble("amount", 0);
            for (JSONObject v : objects(bill.optJSONArray("bill_vats"))) vat += v.optDouble("amount", 0);
            bills.put(bill.getLong("id"));
        }
        return view.put("value", value).put("vat", vat).put("billCount", bills.length()).put("bills", bills)
                .put("approver", approver(byId(users, report.optLong("user"))));
    }

    private Reply listReports(int uid, Map<String, String> query) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject report : newestFirst(reports)) {
            if (report.optInt("user", uid) == uid) found.add(report);
        }
        JSONArray out = new JSONArray();
        for (JSONObject report : page(found, query)) out.put(reportView(report));
        return json(200, obj("reports", out));
    }

    private Reply saveReport(int uid, JSONObject in) throws JSONException {
        JSONObject report;
        if (in.has("id") && !in.isNull("id")) {
            report = report(in.getLong("id"));
            Set<Long> billIds = in.has("bills") ? new HashSet<>(longs(in.getJSONArray("bills"))) : null;
            if (in.has("name")) report.put("name", in.getString("name"));
            if (billIds != null) {
                long id = report.getLong("id");
                for (JSONObject bill : expenses.values()) {
                    if (billIds.contains(bill.getLong("id"))) {
                        bill.put("report_id", id);
                    } else if (reportOf(bill) == report) {
                        bill.remove("report_id");
                    }
                }
            }
        } else {
            JSONObject same = byHash(reports, in.optString("hash"));
            if (same != null) return json(200, obj("reports", reportView(same)));
            report = obj("id", nextReportId++).put("name", in.optString("name")).put("hash", in.optString("hash"))
                    .put("creation_date", in.optString("creation_date", now())).put("state", 0)
                    .put("user", uid).put("violations", new JSONArray());
            reports.put(report.getLong("id"), report);
        }
        report.put("modified_date", now());
        return json(200, obj("reports", reportView(report)));
    }

    private Reply reportExpenses(JSONObject report) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject bill : expenses.values()) {
            if (reportOf(bill) == report) out.put(obj("id", bill.getLong("id")));
        }
        return json(200, obj("expenses", out));
    }

    private Reply submit(JSONObject report, JSONObject body) throws JSONException {
        int state = report.optInt("state");
        if (state != 0 && state != 2) throw new Fail(403, "report already submitted");
        report.put("state", 1).put("modified_date", now());
        if (body.optJSONObject("form") != null) report.put("form", body.getJSONObject("form"));
        return ok();
    }

    private void removeReport(long id) {
        JSONObject report = reports.remove(id);
        if (report == null) return;
        for (JSONObject bill : expenses.values()) {
            if (!bill.isNull("report_id") && bill.optLong("report_id", NO_REPORT) == id) bill.remove("report_id");
        }
    }

    // ---- resources ----

    private Reply upload(String contentType, byte[] body) throws JSONException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!m.find()) throw new Fail(400, "expected multipart/form-data");
        // ISO-8859-1 maps bytes to chars one to one, so the file bytes survive the split.
        String first = null, file = null;
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + m.group(1)))) {
            if (!part.contains("\r\n\r\n")) continue;
            if (first == null) first = part;
            if (file == null && part.substring(0, part.indexOf("\r\n\r\n")).toLowerCase(Locale.ROOT).contains("filename=")) file = part;
        }
        String part = file != null ? file : first;
        if (part == null) throw new Fail(400, "no file part");
        int split = part.indexOf("\r\n\r\n");
        String head = part.substring(0, split);
        String content = part.substring(split + 4);
        if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
        Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\s;]+)").matcher(head);
        int id = nextResourceId++;
        String fileName = name.find() && !name.group(1).isEmpty() ? name.group(1) : "resource-" + id + ".jpg";
        uploads.put(id, new Upload(fileName, type.find() ? type.group(1) : "image/jpeg", content.getBytes(ISO_8859_1)));
        return json(200, obj("resources", obj("id", id).put("name", fileName)));
    }

    private Reply download(long id) {
        Upload up = uploads.get((int) id);
        if (up == null) throw new Fail(404, "no such resource: " + id);
        return new Reply(200, up.type(), up.bytes(), Map.of());
    }

    // ---- tags ----

    private Reply tags(Map<String, String> query) throws JSONException {
        JSONArray out = new JSONArray();
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        for (JSONObject tag : objects(list("tags"))) {
            if (out.length() >= limit) break;
            if (query.containsKey("index") && tag.optInt("index") != Integer.parseInt(query.get("index"))) continue;
            JSONObject parent = tag.optJSONObject("parent");
            if (query.containsKey("parent") && (parent == null || parent.optLong("id") != Long.parseLong(query.get("parent")))) continue;
            out.put(tag);
        }
        return json(200, obj("tag", out));
    }

    // ---- helpers ----

    private JSONArray list(String name) {
        JSONArray a = org.optJSONArray(name);
        return a != null ? a : new JSONArray();
    }

    private JSONObject userByName(String username) {
        for (JSONObject u : objects(users)) {
            if (username != null && username.equalsIgnoreCase(u.optString("username"))) return u;
        }
        return null;
    }

    private static JSONObject byId(JSONArray items, long id) {
        for (JSONObject o : objects(items)) {
            if (o.optLong("id", Long.MIN_VALUE) == id) return o;
        }
        return null;
    }

    private static JSONObject byHash(Map<Long, JSONObject> items, String hash) {
        if (hash == null || hash.isEmpty()) return null;
        for (JSONObject o : items.values()) {
            if (hash.equals(o.optString("hash"))) return o;
        }
        return null;
    }

    private static List<JSONObject> newestFirst(Map<Long, JSONObject> items) {
        List<JSONObject> out = new ArrayList<>(items.values());
        out.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        return out;
    }

    /** page is 1-based; limit defaults to 25. */
    private static List<JSONObject> page(List<JSONObject> items, Map<String, String> query) {
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        int limit = Math.max(1, Integer.parseInt(query.getOrDefault("limit", "25")));
        long from = (long) (page - 1) * limit;
        if (from >= items.size()) return Collections.emptyList();
        return items.subList((int) from, (int) Math.min(items.size(), from + limit));
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        }
        return out;
    }

    private static List<Long> longs(JSONArray a) throws JSONException {
        List<Long> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getLong(i));
        return out;
    }

    private static JSONObject obj(String key, Object value) throws JSONException {
        return new JSONObject().put(key, value);
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static JSONArray copy(JSONArray a) throws JSONException {
        return new JSONArray(a.toString());
    }

    private static JSONObject jsonBody(byte[] body) throws JSONException {
        return new JSONObject(new String(body, UTF_8));
    }

    private static String now() {
        return ZonedDateTime.now().withNano(0).format(DATE);
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            out.put(URLDecoder.decode(key, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return out;
    }
}
