// Stands in for the portal's sharing API (sign-in, users, groups, items, search, item data,
// thumbnails) and the mobile content server under /sharing/mobile, answered from
// data/portal-data.json.
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Answers the portal requests of the catalogue. Users sign in with the name and password of the
 * data and get a token; items are public, private to their owner, or shared with the members of
 * their groups, and each answer shows only what the token's user may see.
 */
public final class PortalHandler implements HttpHandler {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final JsonNode DATA = MapServer.data("portal-data.json");
  /** Keys of the data that the portal keeps to itself. */
  private static final List<String> PRIVATE =
      List.of("password", "folders", "admins", "users", "groups", "data", "related");

  /** A request the portal refuses, answered as {"error":{code, message}}. */
  private static final class Refusal extends Exception {
    final int code;

    Refusal(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    try {
      Map<String, String> p = MapServer.params(ex);
      String path = ex.getRequestURI().getPath().substring("/sharing/".length());
      if (path.startsWith("mobile/"))
        path = path.substring("mobile/".length());
      String[] s = path.split("/");
      if (s[0].equals("generateToken")) {
        MapServer.sendJson(ex, signIn(p));
        return;
      }
      String user = user(p);
      if (path.contains("/info/")) {
        thumbnail(ex, s, user, path.substring(path.indexOf("/info/") + "/info/".length()));
      } else {
        MapServer.sendJson(ex, answer(s, p, user));
      }
    } catch (Exception e) {
      int code = e instanceof Refusal ? ((Refusal) e).code : 500;
      MapServer.sendJson(ex, "{\"error\":{\"code\":" + code + ",\"message\":"
          + MAPPER.writeValueAsString(String.valueOf(e.getMessage())) + ",\"details\":[]}}");
    }
  }

  private static String answer(String[] s, Map<String, String> p, String user) throws Exception {
    int n = s.length;
    if (s[0].equals("search") && n == 1)
      return search(list("items", user), p, "items").toString();
    if (s[0].equals("community") && n >= 2 && s[1].equals("users")) {
      if (n == 2)
        return search(list("users", user), p, "users").toString();
      return userJson(find("users", s[2], user), user).toString();
    }
    if (s[0].equals("community") && n >= 2 && s[1].equals("groups")) {
      if (n == 2)
        return search(list("groups", user), p, "groups").toString();
      JsonNode g = find("groups", s[2], user);
      if (n == 3)
        return open(g).toString();
      ObjectNode o = MAPPER.createObjectNode();
      o.put("owner", g.get("owner"));
      o.put("admins", g.get("admins"));
      ArrayNode members = o.putArray("users");
      for (JsonNode m : g.get("users"))
        if (!contains(g.get("admins"), m.getTextValue()))
          members.add(m);
      return o.toString();
    }
    if (s[0].equals("content") && n >= 3 && s[1].equals("users"))
      return contents(s[2], n > 3 ? s[3] : null, user).toString();
    if (s[0].equals("content") && n == 2 && s[1].equals("allItems"))
      return mobileItems(p.get("type")).toString();
    if (s[0].equals("content") && n >= 3 && s[1].equals("items")) {
      JsonNode item = find("items", s[2], user);
      if (n == 3)
        return open(item).toString();
      if (s[3].equals("data"))
        return item.has("data") ? absolute(item.get("data")).toString() : "";
      if (s[3].equals("relatedItems")) {
        ObjectNode o = MAPPER.createObjectNode();
        ArrayNode related = o.putArray("relatedItems");
        JsonNode ids = item.path("related").path(p.getOrDefault("relationshipType", ""));
        Node q = Node.parse(p.get("q"));
        for (JsonNode id : ids) {
          JsonNode r = byId("items", id.getTextValue());
          if (r != null && visible("items", r, user) && q.matches(r, "items"))
            related.add(open(r));
        }
        return o.toString();
      }
    }
    throw new Refusal(400, "Invalid URL");
  }

  /**
   * generateToken: checks the user's name and password; the expiration is in seconds. The token
   * carries the user and expiry signed with the user's password, so any server process (the
   * https sign-in listener may be another test JVM's) can check it.
   */
  private static String signIn(Map<String, String> p) throws Exception {
    JsonNode u = byId("users", p.get("username"));
    if (u == null || !u.get("password").getTextValue().equals(p.get("password")))
      throw new Refusal(400, "Unable to generate token. Invalid username or password.");
    // Expiration is read as seconds here, with a default of 3600, while the portal's generateToken
    // takes it in minutes, so a client asking for 60 gets one minute here instead of an hour.
    long expires = System.currentTimeMillis()
        + 1000 * Long.parseLong(p.getOrDefault("expiration", "3600"));
    // The token here is readable as user.expiry.signature, while portal tokens are opaque strings.
    String token = sign(u, u.get("username").getTextValue() + "." + expires);
    // ssl is fixed at false here, while the portal reports whether the token must be used over
    // https.
    return "{\"token\":\"" + token + "\",\"expires\":" + expires + ",\"ssl\":false}";
  }

  /** "user.expires.signature", the signature a hash of those and the user's password. */
  private static String sign(JsonNode u, String userAndExpiry) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest((userAndExpiry + "."
        + u.get("password").getTextValue()).getBytes(StandardCharsets.UTF_8));
    return userAndExpiry + "." + String.format("%064x", new BigInteger(1, hash));
  }

  /** The signed-in user of the request's token; null without a token. */
  private static String user(Map<String, String> p) throws Exception {
    String token = p.get("token");
    if (token == null || token.isEmpty())
      return null;
    String[] parts = token.split("\\.");
    JsonNode u = byId("users", parts[0]);
    if (parts.length != 3 || u == null || !sign(u, parts[0] + "." + parts[1]).equals(token)
        || Long.parseLong(parts[1]) < System.currentTimeMillis())
      throw new Refusal(498, "Invalid token.");
    return parts[0];
  }

  private static boolean contains(JsonNode array, String value) {
    for (JsonNode v : array)
      if (v.getTextValue().equals(value))
        return true;
    return false;
  }

  private static JsonNode byId(String kind, String id) {
    String key = kind.equals("users") ? "username" : "id";
    for (JsonNode e : DATA.get(kind))
      if (e.get(key).getTextValue().equals(id))
        return e;
    return null;
  }

  /** Public items, own items and items shared with the user's groups; public or own groups. */
  private static boolean visible(String kind, JsonNode e, String user) {
    if (kind.equals("users"))
      return true;
    if (kind.equals("groups"))
      return e.get("isPublic").getBooleanValue() || contains(e.get("users"), user);
    if (e.get("access").getTextValue().equals("public") || e.get("owner").getTextValue().equals(user))
      return true;
    for (JsonNode g : e.path("groups"))
      if (contains(byId("groups", g.getTextValue()).get("users"), user))
        return true;
    return false;
  }

  private static List<JsonNode> list(String kind, String user) {
    List<JsonNode> all = new ArrayList<JsonNode>();
    for (JsonNode e : DATA.get(kind))
      if (visible(kind, e, user))
        all.add(e);
    return all;
  }

  private static JsonNode find(String kind, String id, String user) throws Refusal {
    JsonNode e = byId(kind, id);
    if (e == null)
      throw new Refusal(400, "Item does not exist or is inaccessible.");
    if (!visible(kind, e, user))
      throw new Refusal(403, "You do not have permissions to access this resource or perform this operation.");
    return e;
  }

  /** The entity without the keys the portal keeps to itself, its service url made absolute. */
  private static ObjectNode open(JsonNode e) throws IOException {
    ObjectNode o = MAPPER.createObjectNode();
    for (Iterator<Map.Entry<String, JsonNode>> it = e.getFields(); it.hasNext();) {
      Map.Entry<String, JsonNode> f = it.next();
      if (!PRIVATE.contains(f.getKey()))
        o.put(f.getKey(), f.getValue());
    }
    return (ObjectNode) absolute(o);
  }

  /** A copy where every "url" naming a service path of this server starts with its base URL. */
  private static JsonNode absolute(JsonNode n) throws IOException {
    JsonNode copy = MAPPER.readTree(n.toString());
    absoluteInPlace(copy);
    return copy;
  }

  private static void absoluteInPlace(JsonNode n) {
    if (n.isObject() && n.path("url").isTextual() && n.get("url").getTextValue().startsWith("/"))
      ((ObjectNode) n).put("url", MapServer.base() + n.get("url").getTextValue());
    for (JsonNode child : n)
      absoluteInPlace(child);
  }

  /** A user's profile; e-mail, storage and groups only for the user. */
  private static ObjectNode userJson(JsonNode u, String user) throws IOException {
    ObjectNode o = open(u);
    String name = u.get("username").getTextValue();
    if (!name.equals(user)) {
      o.remove("email");
      o.remove("storageUsage");
      o.remove("storageQuota");
      return o;
    }
    ArrayNode groups = o.putArray("groups");
    for (JsonNode g : DATA.get("groups"))
      if (contains(g.get("users"), name))
        groups.add(open(g));
    return o;
  }

  /** Search with q, sortField, sortOrder and paging by start (1-based) and num. */
  private static ObjectNode search(List<JsonNode> all, Map<String, String> p, String kind)
      throws IOException {
    Node q = Node.parse(p.get("q"));
    List<JsonNode> found = new ArrayList<JsonNode>();
    for (JsonNode e : all)
      if (q.matches(e, kind))
        found.add(e);
    String sortField = p.get("sortField");
    if (sortField != null) {
      Comparator<JsonNode> order = Comparator.comparing(e -> key(e, sortField),
          Comparator.nullsFirst(Comparator.naturalOrder()));
      found.sort("desc".equalsIgnoreCase(p.get("sortOrder")) ? order.reversed() : order);
    }
    int start = Math.max(1, Integer.parseInt(p.getOrDefault("start", "1")));
    // num is not capped here, while the portal returns at most 100 results a page.
    int num = Integer.parseInt(p.getOrDefault("num", "10"));
    int from = Math.min(start - 1, found.size()), to = Math.min(from + num, found.size());
    ObjectNode o = MAPPER.createObjectNode();
    o.put("query", p.getOrDefault("q", ""));
    o.put("total", found.size());
    o.put("start", start);
    o.put("num", num);
    o.put("nextStart", to < found.size() ? to + 1 : -1);
    ArrayNode results = o.putArray("results");
    for (JsonNode e : found.subList(from, to))
      results.add(kind.equals("users") ? userJson(e, null) : open(e));
    return o;
  }

  /** The value of a sort field (matched ignoring case): text in lower case, or a number. */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static Comparable key(JsonNode e, String field) {
    for (Iterator<String> it = e.getFieldNames(); it.hasNext();) {
      String name = it.next();
      if (name.equalsIgnoreCase(field)) {
        JsonNode v = e.get(name);
        return v.isNumber() ? (Comparable) Double.valueOf(v.getDoubleValue())
            : v.asText().toLowerCase();
      }
    }
    return null;
  }

  /** A user's root folder (items outside folders, and the folders) or one folder's items. */
  private static ObjectNode contents(String name, String folderId, String user) throws Exception {
    if (!name.equals(user))
      throw new Refusal(403, "You do not have permissions to access this resource or perform this operation.");
    JsonNode u = byId("users", name);
    ObjectNode o = MAPPER.createObjectNode();
    o.put("username", name);
    ArrayNode items = MAPPER.createArrayNode();
    if (folderId == null) {
      o.putNull("currentFolder");
      List<String> inFolders = new ArrayList<String>();
      for (JsonNode f : u.get("folders"))
        for (JsonNode id : f.get("items"))
          inFolders.add(id.getTextValue());
      for (JsonNode i : DATA.get("items"))
        if (i.get("owner").getTextValue().equals(name) && !inFolders.contains(i.get("id").getTextValue()))
          items.add(open(i));
      o.put("items", items);
      ArrayNode folders = o.putArray("folders");
      for (JsonNode f : u.get("folders"))
        folders.add(folder(name, f));
      return o;
    }
    for (JsonNode f : u.get("folders")) {
      if (f.get("id").getTextValue().equals(folderId)) {
        o.put("currentFolder", folder(name, f));
        for (JsonNode id : f.get("items"))
          items.add(open(byId("items", id.getTextValue())));
        o.put("items", items);
        return o;
      }
    }
    throw new Refusal(400, "Folder does not exist.");
  }

  private static ObjectNode folder(String name, JsonNode f) {
    ObjectNode o = MAPPER.createObjectNode();
    o.put("username", name);
    o.put("id", f.get("id"));
    o.put("title", f.get("title"));
    o.put("created", f.get("created"));
    return o;
  }

  /** The mobile content server: public items of the type, grouped by their owner's folders. */
  private static ObjectNode mobileItems(String type) throws IOException {
    ObjectNode o = MAPPER.createObjectNode();
    ArrayNode itemFolders = o.putArray("itemFolders");
    for (JsonNode u : DATA.get("users")) {
      String name = u.get("username").getTextValue();
      List<JsonNode> folders = new ArrayList<JsonNode>();
      ObjectNode root = MAPPER.createObjectNode();
      root.put("id", "");
      root.put("title", "root");
      root.putArray("items");
      folders.add(root);
      for (JsonNode f : u.get("folders"))
        folders.add(f);
      for (JsonNode f : folders) {
        ArrayNode items = MAPPER.createArrayNode();
        for (JsonNode i : DATA.get("items")) {
          boolean inFolder = contains(f.get("items"), i.get("id").getTextValue());
          boolean inAnyFolder = false;
          for (JsonNode other : u.get("folders"))
            inAnyFolder |= contains(other.get("items"), i.get("id").getTextValue());
          if (i.get("owner").getTextValue().equals(name) && (f == root ? !inAnyFolder : inFolder)
              && i.get("access").getTextValue().equals("public")
              && (type == null || i.get("type").getTextValue().equals(type)))
            items.add(open(i));
        }
        if (items.size() > 0) {
          ObjectNode entry = itemFolders.addObject();
          entry.put("currentFolder", folder(name, f));
          entry.put("items", items);
        }
      }
    }
    return o;
  }

  /** Sends the thumbnail that an item, a user or a group names; 404 for any other file. */
  private static void thumbnail(HttpExchange ex, String[] s, String user, String file)
      throws Exception {
    String kind = s[0].equals("content") ? "items" : s[1];
    JsonNode e = find(kind, s[2], user);
    if (!file.equals(e.path("thumbnail").getTextValue())) {
      MapServer.send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
      return;
    }
    // Every thumbnail here is the same image, while the portal serves each item's, user's or
    // group's own file.
    try (InputStream in = PortalHandler.class.getResourceAsStream("data/portal-thumbnail.png")) {
      MapServer.send(ex, 200, "image/png", in.readAllBytes());
    }
  }

  /**
   * A search query: terms and "phrases", field:term, +required and -excluded clauses, AND, OR,
   * NOT and parentheses. Terms match whole words, ignoring case; * and ? are wildcards.
   */
  static final class Node {
    static final int MUST = 0, SHOULD = 1, MUST_NOT = 2;
    final List<Node> clauses = new ArrayList<Node>();
    final List<Integer> occurs = new ArrayList<Integer>();
    String field;
    List<Pattern> words;

    static Node parse(String q) {
      List<String> tokens = new ArrayList<String>();
      java.util.regex.Matcher m = Pattern.compile("\"[^\"]*\"|[()]|[^\\s()\"]+:(?=[\"(])|[+-](?=[\"(])|[^\\s()]+").matcher(q == null ? "" : q);
      while (m.find())
        tokens.add(m.group());
      Node root = new Node();
      root.group(tokens, new int[] { 0 }, null);
      return root;
    }

    private void group(List<String> t, int[] pos, String inField) {
      int op = MUST;
      while (pos[0] < t.size()) {
        String tok = t.get(pos[0]++);
        if (tok.equals(")"))
          return;
        if (tok.equals("AND") || tok.equals("NOT") || tok.equals("OR")) {
          op = tok.equals("AND") ? MUST : tok.equals("NOT") ? MUST_NOT : SHOULD;
          if (op == SHOULD && !occurs.isEmpty() && occurs.get(occurs.size() - 1) == MUST)
            occurs.set(occurs.size() - 1, SHOULD);
          continue;
        }
        int occur = op;
        if ((tok.startsWith("+") || tok.startsWith("-")) && tok.length() > 1) {
          occur = tok.charAt(0) == '+' ? MUST : MUST_NOT;
          tok = tok.substring(1);
        } else if (tok.equals("+") || tok.equals("-")) {
          occur = tok.equals("+") ? MUST : MUST_NOT;
          tok = t.get(pos[0]++);
        }
        String field = inField;
        int colon = tok.startsWith("\"") ? -1 : tok.indexOf(':');
        if (colon > 0) {
          field = tok.substring(0, colon).toLowerCase();
          tok = colon == tok.length() - 1 ? t.get(pos[0]++) : tok.substring(colon + 1);
        }
        Node clause = new Node();
        if (tok.equals("(")) {
          clause.group(t, pos, field);
        } else {
          clause.field = field;
          clause.words = new ArrayList<Pattern>();
          for (String w : tok.replace("\"", "").toLowerCase().split("[^\\p{Alnum}*?]+"))
            if (!w.isEmpty())
              clause.words.add(Pattern.compile(w.replace("*", "\\p{Alnum}*").replace("?", "\\p{Alnum}")));
        }
        clauses.add(clause);
        occurs.add(occur);
        op = MUST;
      }
    }

    boolean matches(JsonNode e, String kind) {
      if (words != null)
        return text(e, kind, field).stream().anyMatch(this::phraseIn);
      boolean anyShould = false, shouldMatched = false, anyMust = false;
      for (int i = 0; i < clauses.size(); i++) {
        boolean hit = clauses.get(i).matches(e, kind);
        int occur = occurs.get(i);
        if (occur == MUST && !hit || occur == MUST_NOT && hit)
          return false;
        anyMust |= occur == MUST;
        anyShould |= occur == SHOULD;
        shouldMatched |= occur == SHOULD && hit;
      }
      return anyMust || !anyShould || shouldMatched;
    }

    private boolean phraseIn(String value) {
      String[] v = value.toLowerCase().split("[^\\p{Alnum}]+");
      for (int i = 0; i + words.size() <= v.length; i++) {
        int k = 0;
        while (k < words.size() && words.get(k).matcher(v[i + k]).matches())
          k++;
        if (k == words.size() && k > 0)
          return true;
      }
      return words.isEmpty();
    }

    /** The texts a term looks at: the field (matched ignoring case) or the default fields. */
    private static List<String> text(JsonNode e, String kind, String field) {
      List<String> names = field != null ? List.of(field.equals("group") ? "groups" : field)
          : kind.equals("items") ? List.of("title", "tags", "snippet", "description", "type", "typekeywords", "owner")
          : kind.equals("users") ? List.of("username", "fullname", "description", "tags")
          : List.of("title", "tags", "snippet", "description", "owner");
      List<String> out = new ArrayList<String>();
      for (Iterator<String> it = e.getFieldNames(); it.hasNext();) {
        String name = it.next();
        if (names.contains(name.toLowerCase()) && !name.equals("password") && !name.equals("email"))
          for (JsonNode v : e.get(name).isArray() ? e.get(name) : List.of(e.get(name)))
            out.add(v.asText());
      }
      return out;
    }
  }
}
