// Stand-in for the app's JSON web service (its maker's server cannot be had): a small HTTP server
// that answers the WS*.json endpoints and the web pages the app loads, all from a content data file
// (see sample-content.json) and the request. Accounts, purchases, audits and bug reports it is sent
// are kept in memory only.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.node.TextNode;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer implements HttpHandler {

    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonNode data;
    private final File imageDir;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Random random = new SecureRandom();

    /** Accounts from the data file plus the ones created through WSSubscriber. */
    private final List<ObjectNode> accounts = new ArrayList<ObjectNode>();
    /** What each subscriber holds: {subscriberId, documentId and/or productId}, from the data and from purchases. */
    private final List<Map<String, String>> holdings = new ArrayList<Map<String, String>>();
    /** phoneId -> subscriberId, learnt at sign-in, for the device's later requests. */
    private final Map<String, String> devices = new HashMap<String, String>();
    private final List<Map<String, String>> audits = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> bugReports = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> purchases = new ArrayList<Map<String, String>>();

    /** http://host:port of the request being answered; relative URLs in the data are made absolute with it. */
    private String base;

    private ContentServer(File dataFile, int port) throws IOException {
        data = mapper.readTree(dataFile);
        // Image (and media) files: the images folder beside the data file, else the sample's own.
        File dir = new File(dataFile.getAbsoluteFile().getParentFile(), "images");
        imageDir = dir.isDirectory() ? dir : new File("stubs/contentserver/images");
        for (JsonNode a : data.path("accounts")) {
            accounts.add((ObjectNode) a);
        }
        for (JsonNode h : data.path("purchases")) {
            holdings.add(holding(text(h, "subscriberId"), text(h, "documentId"), text(h, "productId")));
        }
        // Unlike the web service the app is built for, which phones reach over the network, this
        // server listens only on the loopback address. Only programs on the same machine can
        // connect to it.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.setExecutor(pool);
        http.start();
    }

    public static ContentServer start(File dataFile, int port) throws IOException {
        return new ContentServer(dataFile, port);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ContentServer <data-file> [port]");
            System.exit(2);
        }
        ContentServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("Content server on http://127.0.0.1:" + server.getPort() + " serving " + args[0]);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized List<Map<String, String>> getAudits() {
        return new ArrayList<Map<String, String>>(audits);
    }

    public synchronized List<Map<String, String>> getBugReports() {
        return new ArrayList<Map<String, String>>(bugReports);
    }

    public synchronized List<Map<String, String>> getPurchases() {
        return new ArrayList<Map<String, String>>(purchases);
    }

    // ---- HTTP ----

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            String path = ex.getRequestURI().getRawPath();
            int slash = path.lastIndexOf('/');
            String name = path.substring(slash + 1);
            String dir = decode(path.substring(0, Math.max(slash, 0)));
            Map<String, String> p = params(ex);
            if (name.endsWith(".json")) {
                ObjectNode reply = answer(name.substring(0, name.length() - 5), dir, p);
                if (reply == null) {
                    send(ex, 404, "text/plain", "Unknown endpoint " + name);
                } else {
                    send(ex, 200, "application/json", mapper.writeValueAsString(reply));
                }
            } else if (path.startsWith("/images/") || path.startsWith("/media/")) {
                File f = new File(imageDir, name);
                if (f.isFile() && !name.startsWith(".")) {
                    String type = URLConnection.guessContentTypeFromName(name);
                    send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, "text/plain", "No file " + name);
                }
            } else if (path.startsWith("/pages/")) {
                String body = page(name, p);
                send(ex, body == null ? 404 : 200, "text/html", body == null ? "No page " + name : body);
            } else {
                send(ex, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** Query parameters, URL-decoded, then the fields of a POSTed {"MobileRequest":{...}} or {"PurchaseRequest":{...}}. */
    private Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.length() > 0) {
                    p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0) {
            JsonNode root = mapper.readTree(new String(body, StandardCharsets.UTF_8));
            for (JsonNode request : root) {
                for (Iterator<Map.Entry<String, JsonNode>> it = request.getFields(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> e = it.next();
                    p.put(e.getKey(), e.getValue().asText());
                }
            }
        }
        return p;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // e.g. a lone '%' in an unencoded search term
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---- JSON endpoints ----

    /** The reply for an endpoint, or null for an unknown one. dir is the request path before the endpoint. */
    private ObjectNode answer(String endpoint, String dir, Map<String, String> p) {
        JsonNode doc = documentByUrl(dir);
        String sid = subscriberOf(p);
        if (endpoint.equals("WSCollection")) {
            JsonNode c = data.path("collection");
            ObjectNode o = status(withAbsoluteUrls(c), "success", "");
            o.put("subscriberId", sid);
            o.put("contactUs", link(c, "contactUs", "/pages/contact"));
            o.put("manageAccountUrl", link(c, "manageAccountUrl", "/pages/account"));
            o.put("subscribeUrl", link(c, "subscribeUrl", "/pages/subscribe"));
            o.put("searchUrl", link(c, "searchUrl", "/pages/search?collection=" + encode(collectionCode())));
            o.put("feedsNavigationUrl", link(c, "feedsNavigationUrl", "/pages/feeds"));
            if (!o.has("bpaAccessTimeout")) {
                o.put("bpaAccessTimeout", 0);
            }
            if (!o.has("subscriptionValidationFrequency")) {
                o.put("subscriptionValidationFrequency", 0L);
            }
            ArrayNode docs = o.putArray("documents");
            for (JsonNode d : data.path("documents")) {
                docs.add(document(d, sid));
            }
            if (docs.size() > 0) {
                o.put("latestDocumentDetails", docs.get(0));
            }
            return wrap("CollectionMetadata", o);
        }
        if (endpoint.equals("WSDocument")) {
            return doc == null ? noDocument(dir) : wrap("DocumentDetails", document(doc, sid));
        }
        if (endpoint.equals("WSArticle")) {
            List<JsonNode[]> arts = articles(doc);
            if (doc == null) {
                for (JsonNode f : data.path("feed")) {
                    arts.add(new JsonNode[] {null, f});
                }
            }
            String id = p.get("articleId");
            if (id != null) {
                for (JsonNode[] a : arts) {
                    if (id.equalsIgnoreCase(text(a[1], "articleId"))) {
                        return wrap("ArticleData", article(a[0], a[1], true));
                    }
                }
                return wrap("WSBase", status("failure", "No article " + id + " at " + dir));
            }
            ArrayNode list = mapper.createArrayNode();
            for (JsonNode[] a : arts) {
                list.add(article(a[0], a[1], !"false".equals(p.get("includeContents"))));
            }
            return wrap("linked-list", list);
        }
        if (endpoint.equals("WSPages") || endpoint.equals("WSPageLinks")) {
            if (doc == null) {
                return noDocument(dir);
            }
            int start = number(p.get("startPage"), Integer.MIN_VALUE);
            int count = number(p.get("batchSize"), Integer.MAX_VALUE);
            ObjectNode o = status("success", "");
            ArrayNode pages = o.putArray("pages");
            for (JsonNode page : doc.path("pages")) {
                if (page.path("pageNumber").asInt() >= start && pages.size() < count) {
                    ObjectNode pg = (ObjectNode) withAbsoluteUrls(page);
                    pg.put("image", link(page, "image", "/images/page.png"));
                    pg.put("tnImage", link(page, "tnImage", "/images/mobile_tn2/thumb.png"));
                    if ("false".equals(p.get("populateLinks"))) {
                        pg.remove("links");
                    }
                    pages.add(pg);
                }
            }
            return wrap("PagesMetadata", o);
        }
        if (endpoint.equals("WSFeed")) {
            int count = number(p.get("batchSize"), Integer.MAX_VALUE);
            ArrayNode list = mapper.createArrayNode();
            for (JsonNode f : data.path("feed")) {
                if (list.size() < count) {
                    list.add(article(null, f, true));
                }
            }
            return wrap("linked-list", list);
        }
        if (endpoint.equals("WSMessages")) {
            ObjectNode o = status("success", "");
            o.put("messages", data.has("messages") ? withAbsoluteUrls(data.get("messages")) : mapper.createArrayNode());
            return wrap("MessageMetadata", o);
        }
        if (endpoint.equals("WSAdvertisement")) {
            ObjectNode o = status("success", "");
            if ("all".equals(p.get("returntype"))) {
                o.put("advertisements", data.has("ads") ? withAbsoluteUrls(data.get("ads")) : mapper.createArrayNode());
                return wrap("AdvertisementMetadata", o);
            }
            boolean sponsored = "sponsored".equals(p.get("type"));
            for (JsonNode ad : data.path("ads")) {
                if (sponsored == "sponsored".equals(text(ad, "type"))) {
                    return wrap("AdvertisementMetadata", status(withAbsoluteUrls(ad), "success", ""));
                }
            }
            o.put("message", "No " + (sponsored ? "sponsored " : "") + "advertisement");
            return wrap("AdvertisementMetadata", o);
        }
        if (endpoint.equals("WSAudit") || endpoint.equals("WSBugReport")) {
            Map<String, String> record = new LinkedHashMap<String, String>(p);
            record.put("path", dir);
            (endpoint.equals("WSAudit") ? audits : bugReports).add(Collections.unmodifiableMap(record));
            return wrap("WSBase", status("success", endpoint.substring(2) + " recorded"));
        }
        if (endpoint.equals("WSSubscriber")) {
            return wrap("SubscriberMetadata", subscriber(p));
        }
        if (endpoint.equals("WSInAppProductList")) {
            ObjectNode o = status("success", "");
            ObjectNode products = mapper.createObjectNode();
            for (JsonNode d : data.path("documents")) {
                ObjectNode ids = mapper.createObjectNode();
                if (d.path("requiresSubscription").asBoolean() && subscriptionProduct() != null) {
                    ids.put("subscription", subscriptionProduct());
                }
                if (d.path("allowsInAppPurchase").asBoolean() && text(d, "productId") != null) {
                    ids.put("single_issue", text(d, "productId"));
                }
                if (ids.size() > 0) {
                    products.put(d.path("documentId").asText(), ids);
                }
            }
            if (products.size() > 0) {
                o.put("documentData", products);
            }
            o.put("androidNonce", random.nextLong() & Long.MAX_VALUE);
            return wrap("InAppProductsMetadata", o);
        }
        if (endpoint.equals("WSInAppPurchase")) {
            return wrap("PurchaseMetadata", purchase(p, sid));
        }
        return null;
    }

    /** Signs in an emailAddress the data lists (mode=createAccount creates it), or a device seen before. */
    private ObjectNode subscriber(Map<String, String> p) {
        String email = p.get("emailAddress");
        ObjectNode account = email != null ? account("email", email) : account("subscriberId", subscriberOf(p));
        boolean created = account == null && email != null && "createAccount".equals(p.get("mode"));
        if (created) {
            account = newAccount(email);
        } else if (account == null) {
            ObjectNode o = status("failure", email != null ? "No subscriber with the email address " + email
                    : "No subscriber known for this device");
            o.put("foundExistingSubscriber", false);
            return o;
        } else if (account.path("deviceLimitReached").asBoolean()) {
            ObjectNode o = status("failure", "deviceLimitReached: this account is signed in on too many devices");
            o.put("foundExistingSubscriber", true);
            return o;
        }
        String sid = text(account, "subscriberId");
        if (p.get("phoneId") != null) {
            devices.put(p.get("phoneId"), sid);
        }
        ObjectNode o = status("success", "");
        o.put("subscriberId", sid);
        o.put("foundExistingSubscriber", !created);
        return o;
    }

    /** A new unsubscribed account with a subscriberId of its own, and the email when there is one. */
    private ObjectNode newAccount(String email) {
        ObjectNode account = mapper.createObjectNode();
        if (email != null) {
            account.put("email", email);
        }
        account.put("subscriberId", UUID.randomUUID().toString());
        account.put("subscribed", false);
        accounts.add(account);
        return account;
    }

    /** Records a purchase and grants its product, or (mode=validate/restore) answers from what the subscriber holds. */
    private ObjectNode purchase(Map<String, String> p, String sid) {
        String mode = p.get("mode");
        if (sid == null) {
            sid = p.get("userId");
        }
        String productId = p.get("productId");
        String transactionId = p.get("transactionId");
        JsonNode signed = null;
        try {
            signed = p.get("signedData") == null ? null : mapper.readTree(p.get("signedData"));
        } catch (IOException notJson) {
            // Amazon's signed data is not JSON; the productId parameter then names the product.
        }
        if (productId == null && signed != null) {
            for (JsonNode order : signed.path("orders")) {
                productId = text(order, "productId");
                transactionId = transactionId != null ? transactionId : text(order, "orderId");
            }
        }
        List<String> held = new ArrayList<String>();
        ObjectNode account = account("subscriberId", sid);
        if (account != null && account.path("subscribed").asBoolean()) {
            held.add(String.valueOf(subscriptionProduct()));
        }
        for (Map<String, String> h : holdings) {
            if (sid != null && sid.equals(h.get("subscriberId"))) {
                held.add(h.get("productId") != null ? h.get("productId") : "document " + h.get("documentId"));
            }
        }
        if ("validate".equals(mode) || "restore".equals(mode)) {
            boolean ok = sid != null && (productId != null ? held.contains(productId) : !held.isEmpty());
            if (ok && transactionId != null && "validate".equals(mode)) {
                ok = false;
                for (Map<String, String> r : purchases) {
                    ok |= transactionId.equals(r.get("transactionId")) && sid.equals(r.get("subscriberId"));
                }
            }
            ObjectNode o = status(ok ? "success" : "failure", ok ? String.join(",", held)
                    : held.isEmpty() ? "No purchases held" : "No such purchase held");
            o.put("subscriberId", sid);
            return o;
        }
        boolean known = productId != null && (productId.equals(subscriptionProduct()) || documentByProduct(productId) != null);
        if (sid == null && known && p.get("phoneId") != null) {
            // A device that buys without signing in gets a subscriber of its own, as sign-in records devices.
            sid = text(newAccount(null), "subscriberId");
            devices.put(p.get("phoneId"), sid);
        }
        Map<String, String> record = new LinkedHashMap<String, String>();
        for (String k : Arrays.asList("productId", "transactionId", "store", "signedData", "signature", "transactionDate")) {
            record.put(k, k.equals("productId") ? productId : k.equals("transactionId") ? transactionId : p.get(k));
        }
        record.put("subscriberId", sid);
        record.put("granted", String.valueOf(known && sid != null));
        purchases.add(Collections.unmodifiableMap(record));
        if (sid == null || !known) {
            return status("failure", sid == null ? "No subscriberId for the purchase" : "Unknown product " + productId);
        }
        JsonNode doc = documentByProduct(productId);
        holdings.add(holding(sid, doc == null ? null : doc.path("documentId").asText(), productId));
        ObjectNode o = status("success", "Purchase of " + productId + " recorded");
        o.put("subscriberId", sid);
        return o;
    }

    // ---- data lookups ----

    private String collectionCode() {
        String c = text(data.path("collection"), "collection");
        return c == null ? "" : c;
    }

    private String subscriptionProduct() {
        return text(data.path("collection"), "subscriptionProductId");
    }

    private String subscriberOf(Map<String, String> p) {
        String sid = p.get("subscriberId");
        return sid != null && sid.length() > 0 ? sid : devices.get(p.get("phoneId"));
    }

    private ObjectNode account(String field, String value) {
        for (ObjectNode a : accounts) {
            if (value != null && value.equalsIgnoreCase(text(a, field))) {
                return a;
            }
        }
        return null;
    }

    private JsonNode documentByUrl(String url) {
        for (JsonNode d : data.path("documents")) {
            if (url.equalsIgnoreCase(text(d, "url"))) {
                return d;
            }
        }
        return null;
    }

    private JsonNode documentById(String id) {
        for (JsonNode d : data.path("documents")) {
            if (d.path("documentId").asText().equals(id)) {
                return d;
            }
        }
        return null;
    }

    private JsonNode documentByProduct(String productId) {
        for (JsonNode d : data.path("documents")) {
            if (productId.equals(text(d, "productId"))) {
                return d;
            }
        }
        return null;
    }

    /** Free documents are open to all; others to subscribed accounts and to holders of the document or the subscription. */
    private boolean hasAccess(JsonNode doc, String sid) {
        if (!doc.path("requiresSubscription").asBoolean() && !doc.path("allowsInAppPurchase").asBoolean()) {
            return true;
        }
        ObjectNode account = account("subscriberId", sid);
        if (account != null && account.path("subscribed").asBoolean()) {
            return true;
        }
        for (Map<String, String> h : holdings) {
            String pid = h.get("productId");
            if (sid != null && sid.equals(h.get("subscriberId"))
                    && (doc.path("documentId").asText().equals(h.get("documentId"))
                    || pid != null && (pid.equals(subscriptionProduct()) || pid.equals(text(doc, "productId"))))) {
                return true;
            }
        }
        return false;
    }

    /** (document, article) pairs of one document, or of every document when doc is null. */
    private List<JsonNode[]> articles(JsonNode doc) {
        List<JsonNode[]> list = new ArrayList<JsonNode[]>();
        for (JsonNode d : doc != null ? Collections.singletonList(doc) : data.path("documents")) {
            for (JsonNode a : d.path("articles")) {
                list.add(new JsonNode[] {d, a});
            }
        }
        return list;
    }

    /** Articles whose title, teaser or body text holds the query, ignoring case. */
    private List<JsonNode[]> search(String query) {
        List<JsonNode[]> found = new ArrayList<JsonNode[]>();
        if (query != null && query.trim().length() > 0) {
            for (JsonNode[] a : articles(null)) {
                if (plain(a[1]).toLowerCase().contains(query.trim().toLowerCase())) {
                    found.add(a);
                }
            }
        }
        return found;
    }

    private static String plain(JsonNode article) {
        String s = text(article, "title") + " " + text(article, "teaser") + " " + text(article, "articleBody");
        return s.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }

    // ---- reply building ----

    private ObjectNode document(JsonNode d, String sid) {
        ObjectNode o = status(withAbsoluteUrls(d), "success", "");
        o.remove(Arrays.asList("articles", "pages", "productId"));
        o.put("url", text(d, "url"));
        o.put("navigatorUrl", link(d, "navigatorUrl", "/pages/navigator?doc=" + d.path("documentId").asText()));
        o.put("coverImage", link(d, "coverImage", "/images/cover.png"));
        o.put("hasAccess", hasAccess(d, sid));
        return o;
    }

    private ObjectNode article(JsonNode doc, JsonNode a, boolean withBody) {
        ObjectNode o = (ObjectNode) withAbsoluteUrls(a);
        String query = (doc == null ? "" : "doc=" + doc.path("documentId").asText() + "&")
                + "articleId=" + encode(String.valueOf(text(a, "articleId")));
        o.put("pagedArticleUrl", link(a, "pagedArticleUrl", "/pages/article?" + query));
        o.put("shareUrl", link(a, "shareUrl", "/pages/article?" + query));
        if (!withBody) {
            o.remove("articleBody");
        }
        return o;
    }

    private ObjectNode noDocument(String dir) {
        return wrap("WSBase", status("failure", "No document at " + dir));
    }

    private ObjectNode wrap(String key, JsonNode value) {
        ObjectNode o = mapper.createObjectNode();
        o.put(key, value);
        return o;
    }

    private ObjectNode status(String status, String message) {
        return status(mapper.createObjectNode(), status, message);
    }

    private static ObjectNode status(JsonNode o, String status, String message) {
        ((ObjectNode) o).put("status", status);
        ((ObjectNode) o).put("message", message);
        return (ObjectNode) o;
    }

    /** A copy of a data node with every text that starts with "/" made absolute with this server's base URL. */
    private JsonNode withAbsoluteUrls(JsonNode n) {
        if (n.isTextual() && n.getTextValue().startsWith("/")) {
            return TextNode.valueOf(base + n.getTextValue());
        }
        if (n.isObject()) {
            ObjectNode o = mapper.createObjectNode();
            for (Iterator<Map.Entry<String, JsonNode>> it = n.getFields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                o.put(e.getKey(), withAbsoluteUrls(e.getValue()));
            }
            return o;
        }
        if (n.isArray()) {
            ArrayNode a = mapper.createArrayNode();
            for (JsonNode c : n) {
                a.add(withAbsoluteUrls(c));
            }
            return a;
        }
        return n;
    }

    /** The node's URL field, or the server's own page when the data gives none, made absolute. */
    private String link(JsonNode n, String field, String fallback) {
        String v = text(n, field);
        v = v != null ? v : fallback;
        return v.startsWith("/") ? base + v : v;
    }

    private static String text(JsonNode n, String field) {
        JsonNode v = n.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static Map<String, String> holding(String sid, String documentId, String productId) {
        Map<String, String> h = new HashMap<String, String>();
        h.put("subscriberId", sid);
        h.put("documentId", documentId);
        h.put("productId", productId);
        return h;
    }

    // ---- web pages ----

    private String page(String name, Map<String, String> p) {
        String title = String.valueOf(text(data.path("collection"), "title"));
        StringBuilder b = new StringBuilder();
        if (name.equals("navigator")) {
            JsonNode doc = documentById(p.get("doc"));
            if (doc == null) {
                return null;
            }
            b.append("<h1>").append(esc(text(doc, "title"))).append("</h1>");
            b.append("<img src=\"").append(link(doc, "coverImage", "/images/cover.png")).append("\" width=\"150\"><ul>");
            for (JsonNode[] a : articles(doc)) {
                articleLink(b, a);
            }
            b.append("</ul>");
        } else if (name.equals("search")) {
            String q = p.get("searchQuery");
            // The app's web client opens any navigation other than its own links elsewhere, so the
            // form fetches this page with the query and swaps in its result list.
            b.append("<script>var AppSearch = {deselectAllArticles: function() {}};")
                    .append("function find(q) { var x = new XMLHttpRequest(); x.open('GET', 'search?searchQuery=' + encodeURIComponent(q));")
                    .append(" x.onload = function() { var d = document.createElement('div'); d.innerHTML = x.responseText;")
                    .append(" document.getElementById('results').innerHTML = d.querySelector('#results').innerHTML; }; x.send(); }</script>")
                    .append("<h1>Search ").append(esc(title)).append("</h1><form onsubmit=\"find(this.q.value); return false;\">")
                    .append("<input name=\"q\" value=\"").append(q == null ? "" : esc(q))
                    .append("\"> <input type=\"submit\" value=\"Search\"></form><div id=\"results\"><ul>");
            List<JsonNode[]> found = search(q);
            for (JsonNode[] a : found) {
                articleLink(b, a);
            }
            b.append("</ul>").append(q == null ? "" : "<p>" + found.size() + " articles found</p>").append("</div>");
        } else if (name.equals("feeds")) {
            b.append("<h1>").append(esc(title)).append(" news</h1><ul>");
            for (JsonNode f : data.path("feed")) {
                JsonNode o = article(null, f, false);
                b.append("<li><a href=\"").append(esc(link(f, "link", text(o, "pagedArticleUrl")))).append("\">")
                        .append(esc(text(f, "title"))).append("</a><br>").append(esc(text(f, "teaser"))).append("</li>");
            }
            b.append("</ul>");
        } else if (name.equals("article")) {
            JsonNode doc = documentById(p.get("doc"));
            List<JsonNode[]> arts = articles(doc);
            if (doc == null) {
                arts.clear();
                for (JsonNode f : data.path("feed")) {
                    arts.add(new JsonNode[] {null, f});
                }
            }
            String shown = p.get("articleId") != null || arts.isEmpty() ? p.get("articleId") : text(arts.get(0)[1], "articleId");
            b.append("<script>var LorsaviaArticleApp = {loadArticle: function(id) {")
                    .append("var d = document.getElementsByClassName('article'); for (var i = 0; i < d.length; i++)")
                    .append(" d[i].style.display = d[i].id == 'a-' + id.toLowerCase() ? 'block' : 'none'; }};</script>");
            for (JsonNode[] a : arts) {
                String id = String.valueOf(text(a[1], "articleId")).toLowerCase();
                b.append("<div class=\"article\" id=\"a-").append(esc(id)).append("\"")
                        .append(id.equalsIgnoreCase(shown) ? ">" : " style=\"display:none\">")
                        .append("<h1>").append(esc(text(a[1], "title"))).append("</h1>");
                if (a[1].has("firstPageNumber")) {
                    b.append("<p><i>Page ").append(a[1].get("firstPageNumber").asInt()).append("</i></p>");
                }
                b.append(String.valueOf(text(a[1], "articleBody"))).append("</div>");
            }
        } else if (name.equals("contact")) {
            String email = text(data.path("collection"), "contactEmail");
            b.append("<h1>Contact ").append(esc(title)).append("</h1><p>Write to us at <a href=\"mailto:")
                    .append(esc(email)).append("\">").append(esc(email)).append("</a>.</p>");
        } else if (name.equals("account") || name.equals("subscribe")) {
            String sid = subscriberOf(p);
            b.append("<h1>").append(name.equals("account") ? "Your account" : "Subscribe to " + esc(title)).append("</h1>");
            if (subscriptionProduct() != null) {
                b.append("<p>Subscription: ").append(esc(subscriptionProduct())).append("</p>");
            }
            b.append("<p>").append(sid == null ? "Sign in with your email address in the app."
                    : "Subscriber " + esc(sid)).append("</p><ul>");
            for (JsonNode d : data.path("documents")) {
                b.append("<li>").append(esc(text(d, "title"))).append(": ")
                        .append(hasAccess(d, sid) ? "readable" : d.path("allowsInAppPurchase").asBoolean()
                                ? "for sale in the app" : "with a subscription").append("</li>");
            }
            b.append("</ul>");
        } else {
            return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body>" + b + "</body></html>";
    }

    /** A list item linking to the article in the app's own URL scheme, e.g. lorsaviahealth:///pub/issue1?articleid=a1. */
    private void articleLink(StringBuilder b, JsonNode[] a) {
        b.append("<li><a href=\"lorsavia").append(esc(collectionCode().replace("_", "").toLowerCase())).append("://")
                .append(esc(text(a[0], "url"))).append("?articleid=").append(esc(encode(String.valueOf(text(a[1], "articleId")))))
                .append("\">").append(esc(text(a[1], "title"))).append("</a><br>").append(esc(text(a[1], "teaser"))).append("</li>");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
