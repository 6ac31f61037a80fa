package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test stand-in for the market's server: its catalogue service and its file hosts.
 * Port 80: /index.php?app=Goods&act=ACT&... answers {"list":[{...}]} (every value a string); any
 * other path is a file of stubs/files named by its last segment (icons, screenshots, APKs), sent
 * as application/octet-stream, honouring "Range: bytes=N-". Port 9999: /Service.asmx/ACT?...
 * answers the same acts as XML, one element per object named after the app's model class, one
 * child per field. Answers are computed from the request and stubs/catalogue.txt. It binds to the
 * address the JVM resolves client.appstore.example to (see stubs/hosts). One per JVM: Robolectric
 * loads this class again in each sandbox, so the marker and what it records (devices, downloads,
 * test switches) are JDK objects kept in System.getProperties().
 */
@SuppressWarnings({"unchecked", "serial"})
public final class MarketServer {
  private static final String KEY = "stubs.MarketServer";
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

  /** A catalogue row: field to value, in order; fields starting with '_' are never sent. */
  private static final class Row extends LinkedHashMap<String, String> {
    Row(String... kv) {
      for (int i = 0; i < kv.length; i += 2) put(kv[i], kv[i + 1]);
    }
  }

  private final Map<String, List<Row>> tables = new HashMap<>();
  private final Path files;
  private final Map<String, Object> state;

  /** Starts the server once per JVM; later calls, from any sandbox, do nothing. */
  public static void start() {
    Properties p = System.getProperties();
    synchronized (p) {
      if (p.get(KEY) != null) return;
      Map<String, Object> state = new ConcurrentHashMap<>();
      state.put("devices", new ConcurrentHashMap<String, Map<String, String>>());
      state.put("downloads", Collections.synchronizedList(new ArrayList<Map<String, String>>()));
      try {
        new MarketServer(Path.of(System.getProperty("stubs.dir", "stubs")), state).listen();
      } catch (IOException e) {
        throw new IllegalStateException("market stand-in did not start", e);
      }
      p.put(KEY, state);
    }
  }

  /** Devices registered by AddMobileInformation: IMEI to the fields sent (imei_id, state, ...). */
  public static Map<String, Map<String, String>> devices() {
    return (Map<String, Map<String, String>>) state().get("devices");
  }

  /** A device's state ("1" online, "0" offline), or null when it never registered. */
  public static String deviceState(String imei) {
    Map<String, String> d = devices().get(imei);
    return d == null ? null : d.get("state");
  }

  /** AddUserDownloadFile calls for known goods, in order: imei_id, goods_id, goods_name, rank_type, company. */
  public static List<Map<String, String>> downloads() {
    return (List<Map<String, String>>) state().get("downloads");
  }

  /** While on, every catalogue act (JSON and XML) answers 500 without a list; files still come. */
  public static void setFailing(boolean on) {
    state().put("fail", on);
  }

  /** Waits this long before each answer, files included (0 for none). */
  public static void setDelayMillis(long ms) {
    state().put("delay", ms);
  }

  /** While not 0, files answer this status with the whole file, chunked (no length), ignoring Range. */
  public static void setFileStatus(int code) {
    state().put("fileStatus", code);
  }

  /** Forgets devices and downloads and turns the switches off. */
  public static void reset() {
    devices().clear();
    downloads().clear();
    setFailing(false);
    setDelayMillis(0);
    setFileStatus(0);
  }

  private static Map<String, Object> state() {
    start();
    return (Map<String, Object>) System.getProperties().get(KEY);
  }

  /** Runs it alone: java -Djdk.net.hosts.file=stubs/hosts -cp target/test-classes stubs.MarketServer */
  public static void main(String[] args) throws InterruptedException {
    start();
    Thread.currentThread().join();
  }

  private MarketServer(Path dir, Map<String, Object> state) throws IOException {
    files = dir.resolve("files");
    this.state = state;
    List<Row> rows = null;
    String[] head = null;
    for (String line : Files.readAllLines(dir.resolve("catalogue.txt"))) {
      if (line.isBlank() || line.startsWith("#")) continue;
      if (line.startsWith("[")) {
        tables.put(line.substring(1, line.length() - 1), rows = new ArrayList<>());
        head = null;
      } else if (head == null) {
        head = line.split("\\|");
      } else {
        String[] v = line.split("\\|", -1);
        Row row = new Row();
        for (int i = 0; i < head.length; i++) row.put(head[i], i < v.length ? v[i].replace("\\n", "\r\n") : "");
        rows.add(row);
      }
    }
  }

  private void listen() throws IOException {
    InetAddress host = InetAddress.getByName("client.appstore.example");
    for (int port : new int[] {80, 9999}) {
      HttpServer s = HttpServer.create(new InetSocketAddress(host, port), 50);
      s.createContext("/", ex -> handle(ex, port == 9999));
      s.setExecutor(Executors.newCachedThreadPool(r -> daemon(new Thread(r, "market-stand-in"))));
      Thread starter = daemon(new Thread(s::start)); // the dispatcher thread inherits daemon from it
      starter.start();
      try {
        starter.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    System.out.println("MarketServer: listening on " + host.getHostAddress() + " ports 80 and 9999");
  }

  private static Thread daemon(Thread t) {
    t.setDaemon(true);
    return t;
  }

  private void handle(HttpExchange ex, boolean xml) {
    try (ex) {
      String path = ex.getRequestURI().getPath(), asmx = "/Service.asmx/";
      Thread.sleep((Long) state.getOrDefault("delay", 0L));
      if (xml ? path.startsWith(asmx) : path.equals("/index.php")) {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String act = xml ? path.substring(asmx.length()) : "Goods".equals(q.remove("app")) ? q.get("act") : null;
        q.remove("act");
        catalogue(ex, xml, String.valueOf(act), q);
      } else if (!xml) {
        file(ex, path.substring(path.lastIndexOf('/') + 1));
      } else {
        send(ex, 404, "text/plain", "no such service".getBytes());
      }
    } catch (Exception e) {
      System.err.println("MarketServer: " + ex.getRequestURI() + " failed: " + e);
    }
  }

  private void catalogue(HttpExchange ex, boolean xml, String act, Map<String, String> q) throws IOException {
    String model = act.matches("Add.*|Update.*") ? "Status" : act.equals("GetGCategory") ? "GCategoryInfo"
        : act.equals("GetSpecial") ? "SpecialInfo" : act.equals("GetUpLoadFile") ? "UploadFile"
        : act.equals("GetSoftVersion") ? "SoftVersion" : "GoodsInfo";
    List<Row> list = null;
    int code = 500;
    String error = "stand-in set to fail";
    if (!Boolean.TRUE.equals(state.get("fail"))) {
      try {
        list = answer(act, q);
        code = 404;
        error = "unknown act " + act;
      } catch (NumberFormatException e) {
        code = 400;
        error = "bad number: " + e.getMessage();
      }
    }
    StringBuilder b = new StringBuilder();
    if (list == null) {
      b.append(xml ? "<error>" + esc(error, true) + "</error>" : "{\"error\":\"" + esc(error, false) + "\"}");
    } else {
      code = 200;
      b.append(xml ? "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOf" + model + ">\n" : "{\"list\":[");
      for (Row row : list) {
        b.append(xml ? "<" + model + ">" : b.charAt(b.length() - 1) == '[' ? "{" : ",{");
        String sep = "";
        for (Map.Entry<String, String> f : row.entrySet()) {
          String k = f.getKey(), v = f.getValue();
          if (k.startsWith("_") || v.isEmpty()) continue;
          b.append(xml ? "<" + k + ">" + esc(v, true) + "</" + k + ">" : sep + "\"" + k + "\":\"" + esc(v, false) + "\"");
          sep = ",";
        }
        b.append(xml ? "</" + model + ">\n" : "}");
      }
      b.append(xml ? "</ArrayOf" + model + ">\n" : "]}");
    }
    send(ex, code, xml ? "text/xml; charset=utf-8" : "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** The rows an act answers, or null for an unknown act. */
  private List<Row> answer(String act, Map<String, String> q) {
    String id = String.valueOf(q.get("goods_id"));
    Predicate<Row> byId = g -> g.get("goods_id").equals(id);
    switch (act) {
      case "GetGCategory":
        return filter(tables.get("GCategoryInfo"), c -> c.get("parent_id").equals(q.getOrDefault("cate_id", "0")));
      case "MyGetGoods":
        return page(goods(q, g -> true), q);
      case "MyGetGoodsByRank":
        String name = q.getOrDefault("goods_name", "").toLowerCase(Locale.ROOT), rank = q.get("rank_type");
        List<Row> found = goods(q, g -> g.get("goods_name").toLowerCase(Locale.ROOT).contains(name));
        if ("downs".equals(rank) || "add_time".equals(rank)) found.sort(Comparator.comparingLong(g -> -Long.parseLong(g.get(rank))));
        return page(found, q);
      case "MyGetRecommendGoods":
        return page(goods(q, g -> g.get("_rec").equals("1")), q);
      case "MyGetSpecialby":
        return page(goods(q, g -> !g.get("brand").isEmpty()), q);
      case "MyGetGoodsById":
        return goods(Map.of(), byId);
      case "GetSpecial":
        return page(tables.get("SpecialInfo"), q);
      case "MyGetSpecialGoods":
        List<Row> in = new ArrayList<>();
        for (Row t : filter(tables.get("SpecialInfo"), t -> t.get("topic_id").equals(q.get("topic_id"))))
          for (String g : t.get("_goods").split(",")) in.addAll(goods(Map.of(), r -> r.get("goods_id").equals(g)));
        return in;
      case "GetUpLoadFile": // three screenshots (belong 2) and one APK (belong 5); no belong gives all four
        List<Row> up = new ArrayList<>();
        for (Row g : goods(Map.of(), byId)) {
          String[] paths = (g.get("_shots").replaceAll("(\\w+)", "shot/" + id + "/$1.png") + ",apk/" + id + "/app.apk").split(",");
          for (int i = 0; i < paths.length; i++) {
            String file = paths[i].replaceAll(".*/", ""), type = file.endsWith(".apk") ? "5" : "2";
            if (q.getOrDefault("belong", type).equals(type))
              up.add(new Row("file_id", id + "0" + (i + 1), "store_id", "1", "item_id", id, "file_type", file.replaceAll(".*\\.", ""),
                  "file_name", file, "file_size", "" + files.resolve(file).toFile().length(), "file_path", paths[i],
                  "add_time", g.get("add_time"), "belong", type));
          }
        }
        return up;
      case "GetSoftVersion": // newest first
        List<Row> v = new ArrayList<>(tables.get("SoftVersion"));
        v.sort(Comparator.comparingDouble(s -> -Double.parseDouble(s.get("version"))));
        return v;
      case "AddMobileInformation":
        String imei = q.get("imei_id");
        if (imei != null) devices().put(imei, new ConcurrentHashMap<>(q));
        return List.of(new Row("result", imei != null ? "1" : "0"));
      case "UpdateMobileInformation":
        Map<String, String> device = devices().get(String.valueOf(q.get("imei_id")));
        if (device != null && q.containsKey("state")) device.put("state", q.get("state"));
        return List.of(new Row("result", device != null ? "1" : "0"));
      case "AddUserDownloadFile":
        boolean known = !goods(Map.of(), byId).isEmpty();
        if (known) downloads().add(new LinkedHashMap<>(q));
        return List.of(new Row("result", known ? "1" : "0"));
      default:
        return null;
    }
  }

  /** Copies of the goods in the asked category (its own id or its parent's; none or 0 = all) that pass the test. */
  private List<Row> goods(Map<String, String> q, Predicate<Row> test) {
    String cate = q.getOrDefault("cate_id", "0");
    List<Row> out = new ArrayList<>();
    for (Row g : filter(tables.get("GoodsInfo"), test)) {
      String parent = filter(tables.get("GCategoryInfo"), c -> c.get("cate_id").equals(g.get("_cate"))).get(0).get("parent_id");
      if (!cate.equals("0") && !cate.equals(g.get("_cate")) && !cate.equals(parent)) continue;
      long done; // completed downloads (rank_type 2) count in downs
      synchronized (downloads()) {
        done = downloads().stream().filter(d -> g.get("goods_id").equals(d.get("goods_id")) && "2".equals(d.get("rank_type"))).count();
      }
      Row copy = new Row();
      copy.putAll(g);
      copy.put("downs", "" + (Long.parseLong(g.get("downs")) + done));
      out.add(copy);
    }
    return out;
  }

  private static List<Row> filter(List<Row> rows, Predicate<Row> test) {
    List<Row> out = new ArrayList<>();
    for (Row r : rows) if (test.test(r)) out.add(r);
    return out;
  }

  private static List<Row> page(List<Row> rows, Map<String, String> q) {
    int from = Math.min(rows.size(), Math.max(0, Integer.parseInt(q.getOrDefault("begin_index", "0"))));
    int count = Math.max(0, Integer.parseInt(q.getOrDefault("count", "" + rows.size())));
    return rows.subList(from, Math.min(rows.size(), from + count));
  }

  private void file(HttpExchange ex, String name) throws IOException {
    Path f = files.resolve(name);
    if (!name.matches("\\w[\\w.-]*") || !Files.isRegularFile(f)) {
      send(ex, 404, "text/plain", "no such file".getBytes());
      return;
    }
    byte[] all = Files.readAllBytes(f);
    int status = (Integer) state.getOrDefault("fileStatus", 0);
    if (status != 0) {
      ex.sendResponseHeaders(status, 0);
      ex.getResponseBody().write(all);
      return;
    }
    String range = ex.getRequestHeaders().getFirst("Range");
    Matcher m = RANGE.matcher(range == null ? "" : range.trim());
    ex.getResponseHeaders().set("Accept-Ranges", "bytes");
    if (!m.matches()) {
      send(ex, 200, "application/octet-stream", all);
      return;
    }
    int from = Integer.parseInt(m.group(1)), to = all.length - 1;
    if (!m.group(2).isEmpty()) to = (int) Math.min(to, Long.parseLong(m.group(2)));
    boolean ok = from <= to;
    ex.getResponseHeaders().set("Content-Range", ok ? "bytes " + from + "-" + to + "/" + all.length : "bytes */" + all.length);
    send(ex, ok ? 206 : 416, "application/octet-stream", ok ? Arrays.copyOfRange(all, from, to + 1) : new byte[0]);
  }

  private static void send(HttpExchange ex, int code, String mime, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", mime);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length); // 0 would mean chunked
    ex.getResponseBody().write(body);
    if (code >= 400) System.out.println("MarketServer: " + ex.getRequestURI() + " -> " + code);
  }

  /** Query values percent-decoded as UTF-8; a blank or "null" value counts as absent. */
  private static Map<String, String> query(String raw) {
    Map<String, String> q = new LinkedHashMap<>();
    for (String pair : (raw == null ? "" : raw).split("&")) {
      int eq = pair.indexOf('=');
      String v = eq <= 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim();
      if (!v.isEmpty() && !v.equals("null")) q.put(pair.substring(0, eq), v);
    }
    return q;
  }

  private static String esc(String s, boolean xml) {
    if (xml) return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
    return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
  }
}
