/*
 * Stand-in for the servers the app talks to over HTTP, which can't be had here: the PCart server
 * (t_setting's set_pserver_address: /sync/*.php, /sync_json/*.php), the cloud server
 * (system_sync_server_url: /sync/*.php, /sendmail/sendmail.php), the licence server
 * (system_cloud_server_url: /register.php) and the update server (system_update_server_url:
 * /pcart_version.php and the file it names). One small HTTP server on 127.0.0.1, JDK only.
 *
 * It works from the requests: logins are checked against the users it holds (the app sends
 * md5 of the password), uploads are stored per table, downloads answer from what it holds, in
 * the XML or JSON the app's parsers read. Data comes from a seed file (stubs/server-seed.txt:
 * one [table] section per table, a header line of field names, then rows, fields split by |)
 * and from code (addRow, rows). The licence server always refuses (license BLOCKED). Mail is
 * kept in memory (mails()) and, if a mail file is given, appended to it; no mail leaves.
 *
 * Run: java stubs/my/com/jallevo/pcartv2/server/PcartServerStandIn.java [port] [seed file] [mail file]
 * (defaults: 8765, stubs/server-seed.txt when present, no mail file).
 */
package my.com.jallevo.pcartv2.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class PcartServerStandIn {

    /** Fields that identify a row of each table; an upload with the same key replaces the row. */
    static final Map<String, String[]> KEYS = new HashMap<>();
    /** XML node of everything.php -> table and the fields its parser reads (always sent). */
    static final Map<String, String[]> NODES = new LinkedHashMap<>();
    static final Map<String, String> NODE_TABLE = new HashMap<>();
    static {
        for (String t : new String[]{"product", "addon", "category", "customer", "gst", "payment_mode"})
            KEYS.put(t, new String[]{"code"});
        KEYS.put("user", new String[]{"username"});
        KEYS.put("addon_matrix", new String[]{"addon_code", "product_code"});
        for (String t : new String[]{"invoice_header", "return_header", "collection_header"})
            KEYS.put(t, new String[]{"device_id", "doc_no"});
        for (String t : new String[]{"invoice_item", "invoice_item_addon", "invoice_payment", "return_item", "return_item_addon", "collection_item"})
            KEYS.put(t, new String[]{"device_id", "doc_no", "id"});
        KEYS.put("inventory_posting", new String[]{"device_id", "id"});

        node("product", "product", "code,barcode,category_code,name,uom,price,price_2,price_3,price_4,price_5,cost,gst_code,gst_mode,balance,supplier,category_1,category_2,category_3,status,created_date,modified_date");
        node("addon", "addon", "code,name,uom,price,price_2,price_3,price_4,price_5,cost,gst_code,balance,status,created_date,modified_date");
        node("category", "category", "code,name,sorting,status,created_date,modified_date");
        node("customer", "customer", "code,name,gst_no,discount_percentage,address_billing,address_delivery,status,created_date,modified_date");
        node("gst", "gst", "code,name,percentage,created_date,modified_date");
        node("payment", "payment_mode", "code,name,created_date,modified_date");
        node("addon_matrix", "addon_matrix", "addon_code,product_code,created_date,modified_date");
    }
    static void node(String node, String table, String fields) {
        NODES.put(node, fields.split(","));
        NODE_TABLE.put(node, table);
    }

    final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    final List<Map<String, String>> mails = new ArrayList<>();
    Path mailFile;
    HttpServer server;

    // ------------------------------------------------------------------ start / stop / data

    public PcartServerStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        server.start();
        return this;
    }

    public void stop() { if (server != null) server.stop(0); }

    public int getPort() { return server.getAddress().getPort(); }

    /** host:port, as t_setting's set_pserver_address holds it (the app puts http:// in front). */
    public String getAddress() { return "127.0.0.1:" + getPort(); }

    public void setMailFile(Path file) { mailFile = file; }

    public synchronized void addRow(String table, Map<String, String> row) {
        Map<String, String> copy = new LinkedHashMap<>(row);
        List<Map<String, String>> list = tables.computeIfAbsent(table, k -> new ArrayList<>());
        String[] key = KEYS.get(table);
        if (key != null) {
            for (int i = 0; i < list.size(); i++) {
                if (sameKey(list.get(i), copy, key)) { list.set(i, copy); return; }
            }
        }
        list.add(copy);
    }

    /** addRow("product", "code", "P1", "name", "Tea", ...) */
    public void addRow(String table, String... fieldValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i + 1 < fieldValues.length; i += 2) row.put(fieldValues[i], fieldValues[i + 1]);
        addRow(table, row);
    }

    public synchronized List<Map<String, String>> rows(String table) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : tables.getOrDefault(table, new ArrayList<>())) out.add(new LinkedHashMap<>(r));
        return out;
    }

    public synchronized List<Map<String, String>> mails() { return new ArrayList<>(mails); }

    public void loadSeed(Path file) throws IOException {
        String table = null;
        String[] header = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) { table = line.substring(1, line.indexOf(']')).trim(); header = null; continue; }
            String[] cells = line.split("\\|", -1);
            if (header == null) { header = cells; continue; }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) row.put(header[i].trim(), i < cells.length ? cells[i].trim() : "");
            addRow(table, row);
        }
    }

    static boolean sameKey(Map<String, String> a, Map<String, String> b, String[] key) {
        for (String k : key) if (!a.getOrDefault(k, "").equals(b.getOrDefault(k, ""))) return false;
        return true;
    }

    synchronized Map<String, String> find(String table, String field, String value) {
        for (Map<String, String> r : tables.getOrDefault(table, new ArrayList<>()))
            if (value != null && value.equals(r.get(field))) return r;
        return null;
    }

    /** The app sends u = user name and p = md5 of the password. */
    synchronized boolean login(Map<String, String> q) {
        Map<String, String> user = find("user", "username", q.get("u"));
        return user != null && md5(user.getOrDefault("password", "")).equalsIgnoreCase(q.getOrDefault("p", ""));
    }

    // ------------------------------------------------------------------ requests

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String host = ex.getRequestHeaders().getFirst("Host");
        try {
            if (path.startsWith("/download/")) { file(ex, path.substring("/download/".length())); return; }
            String name = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
            String body;
            if (path.equals("/register.php")) body = register(q);
            else if (path.equals("/sendmail/sendmail.php")) body = sendmail(q);
            else if (path.equals("/pcart_version.php")) body = version(host);
            else if (path.startsWith("/sync_json/")) body = delegation(name, q);
            else if (path.startsWith("/sync/")) body = sync(name, q);
            else { reply(ex, 404, "text/plain", "not found: " + path); return; }
            reply(ex, 200, body.startsWith("{") ? "application/json" : "text/xml", body);
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    String sync(String name, Map<String, String> q) {
        switch (name) {
            case "login":
                boolean ok = login(q);
                return xml("login", ok ? "SUCCESS" : "FAIL", ok ? "Login successful" : "Invalid username or password");
            case "everything":
                return login(q) ? everything() : "<result></result>";
            case "get_mobile_order": case "accept_mobile_order": case "deliver_mobile_order": case "get_mobile_order_for_billing":
                return mobileOrder(name, q);
        }
        if (!login(q)) return xml("upload", "FAIL", "Invalid username or password");
        Map<String, String> row = new LinkedHashMap<>(q);
        row.remove("u"); row.remove("p");
        if (name.equals("addon_matrix_clear")) {
            synchronized (this) { tables.remove("addon_matrix"); }
            return xml("upload", "SUCCESS", "Addon matrix cleared");
        }
        if (name.equals("deletion")) {
            String table = row.getOrDefault("module", "").toLowerCase();
            synchronized (this) { tables.getOrDefault(table, new ArrayList<>()).removeIf(r -> r.getOrDefault("code", "").equals(row.get("code1"))); }
            return xml("upload", "SUCCESS", "Deleted " + table + " " + row.get("code1"));
        }
        String table = name.equals("upload_customer") ? "customer" : name;
        if (!KEYS.containsKey(table) || table.equals("user")) return xml("upload", "FAIL", "Unknown table " + name);
        if (name.equals("upload_customer")) {
            if (!"YES".equals(row.remove("overwrite")) && find("customer", "code", row.get("code")) != null)
                return xml("upload", "FAIL", "Customer " + row.get("code") + " exists");
        }
        addRow(table, row);
        return xml("upload", "SUCCESS", "Saved " + table + " " + row.getOrDefault("doc_no", row.getOrDefault("code", "")));
    }

    synchronized String everything() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<everything>\n");
        for (Map.Entry<String, String[]> n : NODES.entrySet()) {
            for (Map<String, String> r : tables.getOrDefault(NODE_TABLE.get(n.getKey()), new ArrayList<>())) {
                sb.append("<").append(n.getKey()).append(">");
                for (String f : n.getValue()) sb.append(el(f, r.getOrDefault(f, "")));
                sb.append("</").append(n.getKey()).append(">\n");
            }
        }
        return sb.append("</everything>\n").toString();
    }

    String mobileOrder(String name, Map<String, String> q) {
        if (!login(q)) {
            return name.equals("get_mobile_order") ? "{\"order\":[]}"
                    : name.equals("get_mobile_order_for_billing") ? "{\"order_item\":[]}"
                    : "{\"" + (name.startsWith("accept") ? "accept" : "deliver") + "\":[{\"" + (name.startsWith("accept") ? "accepted" : "delivered") + "\":\"NO\",\"message\":\"Invalid username or password\"}]}";
        }
        synchronized (this) {
            if (name.equals("get_mobile_order")) {
                List<String> out = new ArrayList<>();
                for (Map<String, String> o : tables.getOrDefault("mobile_order", new ArrayList<>())) {
                    if (!o.getOrDefault("status", "").equals(q.getOrDefault("c", ""))) continue;
                    double amount = 0;
                    List<String> items = new ArrayList<>();
                    for (Map<String, String> i : orderItems(o.get("id"))) {
                        Map<String, String> p = find("product", "code", i.get("product_code"));
                        amount += num(i.get("product_quantity")) * (p == null ? 0 : num(p.get("price")));
                        items.add(i.get("product_code") + " x " + i.get("product_quantity"));
                    }
                    out.add(json("id", o.get("id"), "amount", String.format("%.2f", amount), "status", o.get("status"),
                            "bill_to", o.get("customer_name"), "address", o.get("customer_address_delivery"),
                            "date", o.get("date"), "item", String.join(", ", items)));
                }
                return "{\"order\":[" + String.join(",", out) + "]}";
            }
            Map<String, String> o = find("mobile_order", "id", q.get("mo"));
            if (name.equals("get_mobile_order_for_billing")) {
                List<String> out = new ArrayList<>();
                if (o != null) for (Map<String, String> i : orderItems(o.get("id")))
                    out.add(json("customer_code", o.get("customer_code"), "customer_name", o.get("customer_name"),
                            "customer_address_billing", o.get("customer_address_billing"), "customer_address_delivery", o.get("customer_address_delivery"),
                            "customer_gst", o.get("customer_gst"), "product_code", i.get("product_code"), "product_quantity", i.get("product_quantity")));
                return "{\"order_item\":[" + String.join(",", out) + "]}";
            }
            boolean accept = name.equals("accept_mobile_order");
            String from = accept ? "NEW" : "ACCEPTED", to = accept ? "ACCEPTED" : "DELIVERED";
            boolean ok = o != null && from.equals(o.get("status"));
            if (ok) {
                o.put("status", to);
                o.put(accept ? "accepted_by" : "delivered_by", q.getOrDefault("d", ""));
                if (q.containsKey("lat")) { o.put("latitude", q.get("lat")); o.put("longitude", q.get("lng")); }
            }
            String msg = o == null ? "Order " + q.get("mo") + " not found" : ok ? "Order " + o.get("id") + " " + to : "Order " + o.get("id") + " is " + o.get("status");
            return "{\"" + (accept ? "accept" : "deliver") + "\":[" + json(accept ? "accepted" : "delivered", ok ? "YES" : "NO", "message", msg) + "]}";
        }
    }

    List<Map<String, String>> orderItems(String orderId) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> i : tables.getOrDefault("mobile_order_item", new ArrayList<>()))
            if (i.getOrDefault("order_id", "").equals(orderId)) out.add(i);
        return out;
    }

    String delegation(String name, Map<String, String> q) {
        boolean ok = login(q);
        String login = "\"login\":[" + json("status", ok ? "YES" : "NO") + "]";
        synchronized (this) {
            if (name.equals("create_delegation_entry")) {
                if (!ok) return "{" + login + ",\"posting\":[]}";
                String message;
                if (find("product", "code", q.get("pdt_code")) == null) message = "Product " + q.get("pdt_code") + " not found";
                else if (num(q.get("quantity")) <= 0) message = "Quantity must be more than 0";
                else {
                    int id = tables.getOrDefault("delegation", new ArrayList<>()).size() + 1;
                    String docNo = String.format("DLG%05d", id);
                    addRow("delegation", "id", String.valueOf(id), "doc_no", docNo, "module", "DELEGATION",
                            "date", LocalDate.now().toString(), "remark", q.getOrDefault("reason", ""),
                            "warehouse_code", q.getOrDefault("warehouse", ""), "product_code", q.get("pdt_code"),
                            "quantity", q.get("quantity"), "device_id", q.getOrDefault("d", ""));
                    return "{" + login + ",\"posting\":[" + json("status", "YES", "message", "Delegation " + docNo + " saved", "doc_no", docNo) + "]}";
                }
                return "{" + login + ",\"posting\":[" + json("status", "NO", "message", message, "doc_no", "") + "]}";
            }
            if (name.equals("get_self_delegation_document")) {
                List<String> out = new ArrayList<>();
                if (ok) for (Map<String, String> d : tables.getOrDefault("delegation", new ArrayList<>())) {
                    if (!d.getOrDefault("device_id", "").equals(q.getOrDefault("d", ""))) continue;
                    if (!d.getOrDefault("warehouse_code", "").equals(q.getOrDefault("warehouse", ""))) continue;
                    out.add(json("id", d.get("id"), "doc_no", d.get("doc_no"), "module", d.get("module"),
                            "date", d.get("date"), "remark", d.get("remark"), "warehouse_code", d.get("warehouse_code")));
                }
                return "{" + login + ",\"document\":[" + String.join(",", out) + "]}";
            }
        }
        return "{" + login + "}";
    }

    String register(Map<String, String> q) {
        addRow("register", "id", q.getOrDefault("id", ""), "app", q.getOrDefault("app", ""), "company", q.getOrDefault("company", ""), "date", now());
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><register>" + el("license", "BLOCKED") + el("message", "No licence for this device") + "</register></result>\n";
    }

    String sendmail(Map<String, String> q) {
        if (!login(q)) return xml("email", "FAIL", "Invalid username or password");
        String to = q.getOrDefault("r", "");
        if (!to.contains("@")) return xml("email", "FAIL", "Invalid recipient: " + to);
        Map<String, String> mail = new LinkedHashMap<>();
        mail.put("from", q.get("u")); mail.put("to", to); mail.put("title", q.getOrDefault("t", ""));
        mail.put("content", q.getOrDefault("c", "")); mail.put("date", now());
        synchronized (this) {
            mails.add(mail);
            if (mailFile != null) {
                try {
                    Files.write(mailFile, ("---- " + mail.get("date") + "\nFrom: " + mail.get("from") + "\nTo: " + to + "\nSubject: " + mail.get("title") + "\n\n" + mail.get("content") + "\n\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    return xml("email", "FAIL", "Mail not kept: " + e.getMessage());
                }
            }
        }
        return xml("email", "SUCCESS", "Email sent to " + to);
    }

    /** The last app_version row: version, date, file_name, content (the bytes served). */
    synchronized String version(String host) {
        List<Map<String, String>> v = tables.getOrDefault("app_version", new ArrayList<>());
        if (v.isEmpty()) return "{\"pcart\":[]}";
        Map<String, String> r = v.get(v.size() - 1);
        return "{\"pcart\":[" + json("version", r.get("version"), "date", r.get("date"),
                "file", "http://" + host + "/download/" + r.get("file_name"),
                "size", String.valueOf(r.getOrDefault("content", "").getBytes(StandardCharsets.UTF_8).length)) + "]}";
    }

    void file(HttpExchange ex, String name) throws IOException {
        Map<String, String> r = find("app_version", "file_name", name);
        if (r == null) { reply(ex, 404, "text/plain", "not found: " + name); return; }
        byte[] b = r.getOrDefault("content", "").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    // ------------------------------------------------------------------ helpers

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static String xml(String node, String status, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><" + node + ">" + el("status", status) + el("message", message) + "</" + node + "></result>\n";
    }

    static String el(String tag, String value) {
        return "<" + tag + ">" + (value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")) + "</" + tag + ">";
    }

    static String json(String... fv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < fv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(str(fv[i])).append(':').append(str(fv[i + 1] == null ? "" : fv[i + 1]));
        }
        return sb.append('}').toString();
    }

    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static double num(String s) {
        try { return Double.parseDouble(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server-seed.txt");
        PcartServerStandIn s = new PcartServerStandIn();
        if (Files.exists(seed)) s.loadSeed(seed);
        if (args.length > 2) s.setMailFile(Paths.get(args[2]));
        s.start(port);
        System.out.println("Server stand-in on http://" + s.getAddress() + (Files.exists(seed) ? " seeded from " + seed : " (no seed)")
                + "; tables " + new ArrayList<>(s.tables.keySet()) + (s.mailFile != null ? "; mail kept in " + s.mailFile : ""));
    }
}
