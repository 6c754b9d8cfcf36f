// Stand-in for the external data server that 004_client (IuclidBaseClient, IuclidClient, IuclidWebClient)
// talks to. Keeps entities, documents, attachments and annotation links in memory and serves the
// definition data from the JSON resources under /dataserver.
package eu.gartario.esub.dataserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DataServer {

    static final String EXT = "/iuclid6-ext/api/ext/v1", SYS = "/iuclid6-ext/api/sys/", WEB = "/iuclid6-web/";
    static final String DOC = "iuclid6.Document", SECURED = "iuclid6.DocumentSecuredRepresentation", NAME = "web.DocumentName";
    static final Set<String> ENTITY_TYPES = Set.of("SUBSTANCE", "MIXTURE", "TEMPLATE", "LITERATURE", "REFERENCE_SUBSTANCE",
            "TEST_MATERIAL_INFORMATION", "CONTACT", "LEGAL_ENTITY", "ANNOTATION", "ARTICLE", "SITE", "DOSSIER", "DRAFT_DOSSIER",
            "CATEGORY", "CUSTOM_ENTITY");
    /** Body field that gives an entity its name when the header has none. */
    static final Map<String, String> NAME_FIELDS = Map.of("SUBSTANCE", "ChemicalName", "MIXTURE", "MixtureName",
            "TEMPLATE", "TemplateName", "REFERENCE_SUBSTANCE", "ReferenceSubstanceName", "LITERATURE", "GeneralInfo.Name",
            "TEST_MATERIAL_INFORMATION", "Name", "LEGAL_ENTITY", "GeneralInfo.LegalEntityName", "SITE", "GeneralInfo.SiteName",
            "ANNOTATION", "AdminInfo.Name");
    /** Query name to the entity type it searches. */
    static final Map<String, String> QUERY_TYPES = Map.of("bySubstance", "SUBSTANCE", "byMixture", "MIXTURE",
            "byTemplate", "TEMPLATE", "byReferenceSubstance", "REFERENCE_SUBSTANCE", "byLiterature", "LITERATURE",
            "byContact", "CONTACT", "byLegalEntity", "LEGAL_ENTITY", "bySite", "SITE", "byAnnotation", "ANNOTATION");
    static final Pattern UUID_RE = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    static final Pattern URI_RE = Pattern.compile("iuclid6:/0/([^/]+)/([^/]+)(?:/([^/]+)/([^/]+))?");

    static final class Item {
        String uuid, definition, name, createdOn, modifiedOn;
        Item parent;
        JsonNode templates;
        ObjectNode body;
    }

    record Attachment(String uuid, String filename, String mediaType, byte[] data, String md5) {
    }

    static final class HttpError extends RuntimeException {
        final int status;
        final String code;

        HttpError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final ObjectMapper om = new ObjectMapper();
    private final HttpServer http;
    private final String user, expectedAuth;
    /**
     * Every entity, document, attachment and annotation link is held only in these in-memory maps,
     * so all of it is gone once the process stops; a real data server keeps its data in persistent
     * storage.
     */
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Attachment> attachments = new LinkedHashMap<>();
    private final Map<String, Set<String>> links = new LinkedHashMap<>();
    private final JsonNode about, definitions, phrasegroups, trees, workingContexts, helpTexts, inventory;
    private OffsetDateTime lastTime = OffsetDateTime.MIN;

    private DataServer(int port, String user, String password) throws IOException {
        this.user = user == null ? "" : user;
        expectedAuth = isEmpty(user) && isEmpty(password) ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        // The definition data (documents, phrase groups, trees, working contexts, help texts and
        // inventory) is read once at start-up from bundled JSON files and never changes while the
        // server runs, whatever is stored through the raw routes.
        about = resource("about");
        definitions = resource("definitions");
        phrasegroups = resource("phrasegroups");
        trees = resource("trees");
        workingContexts = resource("workingcontexts");
        helpTexts = resource("help-texts");
        inventory = resource("inventory");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static DataServer start(int port, String user, String password) throws IOException {
        return new DataServer(port, user, password);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 8099;
        String user = "", password = "";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--user" -> user = args[i + 1];
                case "--password" -> password = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        DataServer server = start(port, user, password);
        System.out.println("data server stand-in listening on http://127.0.0.1:" + server.port());
    }

    private JsonNode resource(String name) throws IOException {
        try (InputStream in = DataServer.class.getResourceAsStream("/dataserver/" + name + ".json")) {
            return om.readTree(in);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals(EXT) || path.equals(EXT + "/")) {
                get(ex);
                json(ex, 200, about);
            } else if (path.equals(SYS + "health")) {
                get(ex);
                json(ex, 200, om.createObjectNode().put("healthy", true));
            } else if (path.startsWith(EXT + "/")) {
                ext(ex, segments(path.substring(EXT.length() + 1)), query(ex));
            } else if (path.startsWith(WEB + "assets/help-texts/") && path.endsWith(".json")) {
                get(ex);
                auth(ex);
                String type = path.substring((WEB + "assets/help-texts/").length(), path.length() - ".json".length());
                json(ex, 200, need(helpTexts.get(type), "no help texts"));
            } else {
                throw new HttpError(404, "DOC404", "no route " + path);
            }
        } catch (HttpError e) {
            error(ex, e.status, e.code, e.getMessage());
        } catch (Exception e) {
            error(ex, 500, "SRV500", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void ext(HttpExchange ex, List<String> s, Map<String, String> q) throws Exception {
        String method = ex.getRequestMethod();
        String head = s.get(0);
        if (head.equals("definition")) {
            definition(ex, s);
            return;
        }
        auth(ex);
        if (s.size() == 3 && head.equals("system") && s.get(1).equals("user")) {
            get(ex);
            if (!s.get(2).equals(user))
                throw new HttpError(404, "DOC404", "unknown user " + s.get(2));
            json(ex, 200, om.createObjectNode().put("username", s.get(2)));
        } else if (s.size() == 3 && head.equals("query") && s.get(1).equals("iuclid6")) {
            get(ex);
            query(ex, s.get(2), q);
        } else if (s.size() == 1 && head.equals("inventory")) {
            get(ex);
            inventory(ex, q);
        } else if (head.equals("raw") && s.size() >= 2) {
            raw(ex, method, s, q);
        } else {
            throw new HttpError(404, "DOC404", "no route " + String.join("/", s));
        }
    }

    private void definition(HttpExchange ex, List<String> s) throws IOException {
        get(ex);
        String what = s.size() > 1 ? s.get(1) : "";
        if (s.size() == 2 && what.equals("documents")) {
            List<JsonNode> reps = new ArrayList<>();
            definitions.forEach(reps::add);
            json(ex, 200, collection(reps, d -> "iuclid6:/definition/" + d.get("identifier").asText(), reps.size()));
        } else if (s.size() == 3 && what.equals("document")) {
            for (JsonNode d : definitions)
                if (d.get("identifier").asText().equals(s.get(2))) {
                    json(ex, 200, d);
                    return;
                }
            throw new HttpError(404, "DOC404", "no definition " + s.get(2));
        } else if (s.size() == 4 && what.equals("phrasegroup") && s.get(3).equals("phrases")) {
            json(ex, 200, need(phrasegroups.get(s.get(2)), "no phrasegroup " + s.get(2)));
        } else if (what.equals("tree") && s.size() <= 3) {
            auth(ex);
            if (s.size() == 3) {
                json(ex, 200, need(trees.get(s.get(2)), "no tree " + s.get(2)));
            } else {
                List<String> names = new ArrayList<>();
                trees.fieldNames().forEachRemaining(names::add);
                ObjectNode c = om.createObjectNode().put("totalCount", names.size());
                names.forEach(n -> c.withArray("results").addObject().put("uri", "iuclid6:/definition/tree/" + n));
                json(ex, 200, c);
            }
        } else if (s.size() == 2 && what.equals("workingcontext")) {
            auth(ex);
            json(ex, 200, workingContexts);
        } else {
            throw new HttpError(404, "DOC404", "no route " + String.join("/", s));
        }
    }

    private void raw(HttpExchange ex, String method, List<String> s, Map<String, String> q) throws Exception {
        String type = s.get(1);
        int n = s.size();
        if (type.equals("attachment")) {
            if (n == 2 && method.equals("POST"))
                uploadAttachment(ex);
            else if (n == 3 && (method.equals("GET") || method.equals("HEAD")))
                downloadAttachment(ex, s.get(2), method.equals("HEAD"));
            else
                throw new HttpError(405, "REQ405", method + " not allowed");
            return;
        }
        if (type.equals("IuclidWebProject") && n == 2) {
            get(ex);
            Item entity = items.get(String.valueOf(q.get("entity")).replaceAll("/.*", ""));
            List<JsonNode> codes = new ArrayList<>();
            if (entity != null && entity.parent == null)
                for (JsonNode wc : workingContexts)
                    if (wc.path("applicableFor").asText().equals(entity.definition))
                        codes.add(wc.get("identifier"));
            json(ex, 200, collection(codes, c -> uri(entity), codes.size()));
            return;
        }
        if (!ENTITY_TYPES.contains(type))
            throw new HttpError(404, "DOC404", "unknown entity type " + type);
        if (n == 2) {
            if (method.equals("POST")) {
                created(ex, create(type, null, ex));
            } else {
                get(ex);
                list(ex, q, ex.getRequestHeaders().getFirst("Accept"), SECURED,
                        items.values().stream().filter(i -> i.parent == null && i.definition.equals(type)).toList());
            }
            return;
        }
        Item entity = find(type, s.get(2), null);
        if (n == 3) {
            item(ex, method, entity, q);
        } else if (n == 4 && s.get(3).equals("documents")) {
            get(ex);
            list(ex, q, ex.getRequestHeaders().getFirst("Accept"), SECURED,
                    items.values().stream().filter(i -> i.parent == entity).toList());
        } else if (n == 5 && s.get(3).equals("document") && method.equals("POST")) {
            created(ex, create(s.get(4), entity, ex));
        } else if (n == 6 && s.get(3).equals("document")) {
            item(ex, method, find(s.get(4), s.get(5), entity), q);
        } else if (n == 5 && type.equals("ANNOTATION") && s.get(3).equals("links") && s.get(4).equals("annotates")) {
            Set<String> linked = links.computeIfAbsent(entity.uuid, k -> new LinkedHashSet<>());
            if (method.equals("POST")) {
                JsonNode target = om.readTree(ex.getRequestBody());
                if (target == null || !target.isTextual())
                    throw new HttpError(400, "REQ400", "link body must be a JSON string uri");
                linked.add(uri(byUri(target.asText())));
                ex.sendResponseHeaders(204, -1);
            } else {
                get(ex);
                List<Item> targets = new ArrayList<>();
                for (String target : linked) {
                    try {
                        targets.add(byUri(target));
                    } catch (HttpError gone) {
                        // linked item was deleted since
                    }
                }
                list(ex, q, null, SECURED, targets);
            }
        } else {
            throw new HttpError(404, "DOC404", "no route " + String.join("/", s));
        }
    }

    // ---------------------------------------------------------------- items

    private void item(HttpExchange ex, String method, Item item, Map<String, String> q) throws IOException {
        switch (method) {
            case "GET" -> {
                JsonNode rep = represent(item, format(q, ex.getRequestHeaders().getFirst("Accept"), DOC));
                if (rep.isTextual())
                    send(ex, 200, "text/plain; charset=utf-8", rep.asText().getBytes(StandardCharsets.UTF_8));
                else
                    json(ex, 200, rep);
            }
            case "PUT" -> {
                ArrayNode env = envelope(ex);
                JsonNode header = env.get(0);
                if (header.hasNonNull("name"))
                    item.name = header.get("name").asText();
                if (item.parent == null && header.path("templates").isArray())
                    item.templates = header.get("templates");
                item.body = (ObjectNode) env.get(1);
                if (item.name == null)
                    item.name = derivedName(item);
                item.modifiedOn = now();
                ex.sendResponseHeaders(204, -1);
            }
            case "DELETE" -> {
                items.values().removeIf(i -> i == item || i.parent == item);
                links.remove(item.uuid);
                ex.sendResponseHeaders(204, -1);
            }
            default -> throw new HttpError(405, "REQ405", method + " not allowed");
        }
    }

    private Item create(String definition, Item parent, HttpExchange ex) throws IOException {
        ArrayNode env = envelope(ex);
        JsonNode header = env.get(0);
        Item item = new Item();
        item.uuid = UUID.randomUUID().toString();
        item.definition = definition;
        item.parent = parent;
        item.body = (ObjectNode) env.get(1);
        item.name = header.hasNonNull("name") ? header.get("name").asText() : derivedName(item);
        item.templates = parent == null ? (header.path("templates").isArray() ? header.get("templates") : om.createArrayNode()) : null;
        item.createdOn = item.modifiedOn = now();
        items.put(item.uuid, item);
        return item;
    }

    private void created(HttpExchange ex, Item item) throws IOException {
        json(ex, 201, om.createObjectNode().put("id", item.uuid).put("key", item.uuid + "/0").put("uri", uri(item)));
    }

    private ArrayNode envelope(HttpExchange ex) throws IOException {
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).replace(" ", "").toLowerCase();
        if (!ct.startsWith("application/vnd.iuclid6.ext+json") || !ct.contains("type=iuclid6.document"))
            throw new HttpError(415, "REQ415", "expected application/vnd.iuclid6.ext+json;type=iuclid6.Document");
        JsonNode env = om.readTree(ex.getRequestBody());
        if (env == null || !env.isArray() || env.size() < 2 || !env.get(0).isObject() || !env.get(1).isObject())
            throw new HttpError(400, "REQ400", "body must be [header, body] with two JSON objects");
        return (ArrayNode) env;
    }

    /** The stored item of that type (and parent), addressed by uuid or key. */
    private Item find(String definition, String id, Item parent) {
        Item item = items.get(id);
        if (item == null || !item.definition.equals(definition) || item.parent != parent)
            throw new HttpError(404, "DOC404", definition + " " + id + " not found");
        return item;
    }

    private Item byUri(String uri) {
        Matcher m = URI_RE.matcher(uri.replaceAll("(" + UUID_RE.pattern() + ")/0(?=/|$)", "$1"));
        if (!m.matches())
            throw new HttpError(400, "REQ400", "not an item uri: " + uri);
        Item entity = find(m.group(1), m.group(2), null);
        return m.group(3) == null ? entity : find(m.group(3), m.group(4), entity);
    }

    private String derivedName(Item item) {
        String field = NAME_FIELDS.get(item.definition);
        return field == null ? null : text(item.body, field);
    }

    private String now() {
        OffsetDateTime t = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS);
        lastTime = t.isAfter(lastTime) ? t : lastTime.plus(1, ChronoUnit.MILLIS);
        return lastTime.toString();
    }

    // ---------------------------------------------------------------- representations

    private static String uri(Item i) {
        if (i == null)
            return null;
        return i.parent == null ? "iuclid6:/0/" + i.definition + "/" + i.uuid
                : "iuclid6:/0/" + i.parent.definition + "/" + i.parent.uuid + "/" + i.definition + "/" + i.uuid;
    }

    private ObjectNode header(Item i) {
        ObjectNode h = om.createObjectNode().put("key", i.uuid + "/0").put("definition", i.definition).put("name", i.name)
                .put("creationTool", "stand-in").put("createdOn", i.createdOn).put("modifiedOn", i.modifiedOn);
        if (i.parent == null)
            h.set("templates", i.templates);
        else
            h.set("parentDocumentRepresentation", shortRep(i.parent));
        return h;
    }

    private ObjectNode shortRep(Item i) {
        return om.createObjectNode().put("key", i.uuid + "/0").put("definition", i.definition).put("name", i.name);
    }

    /** Header plus the type-specific fields the callers read. */
    private ObjectNode secured(Item i) {
        ObjectNode h = header(i);
        switch (i.parent == null ? i.definition : "") {
            case "REFERENCE_SUBSTANCE" -> h.put("casNumber", text(i.body, "Inventory.CASNumber"))
                    .put("casName", text(i.body, "Inventory.CASName"));
            case "LITERATURE" -> {
                h.put("companyOwnerStudyNo", text(i.body, "GeneralInfo.CompanyOwnerStudyNo"))
                        .put("author", text(i.body, "GeneralInfo.Author"));
                JsonNode year = at(i.body, "GeneralInfo.ReferenceYear");
                if (year != null && year.isNumber())
                    h.put("referenceYear", year.asInt());
            }
            case "CONTACT" -> h.put("organisation", text(i.body, "GeneralInfo.Organisation"))
                    .put("firstName", text(i.body, "GeneralInfo.FirstName")).put("lastName", text(i.body, "GeneralInfo.LastName"));
            case "SUBSTANCE" -> {
                h.put("publicName", text(i.body, "PublicName"));
                h.set("legalEntityRepresentation", ref(i.body, "OwnerLegalEntity"));
                h.set("referenceSubstanceRepresentation", ref(i.body, "ReferenceSubstance.ReferenceSubstance"));
            }
            case "MIXTURE", "TEMPLATE", "SITE" -> h.set("legalEntityRepresentation", ref(i.body, "OwnerLegalEntity"));
            default -> {
            }
        }
        return h;
    }

    /** Short representation of the stored entity a docRef field (a key) points to, or null. */
    private JsonNode ref(ObjectNode body, String path) {
        String key = text(body, path);
        Item target = key == null ? null : items.get(key.replaceAll("/.*", ""));
        return target == null ? null : shortRep(target);
    }

    private JsonNode represent(Item i, String format) {
        return switch (format) {
            case DOC -> om.createArrayNode().add(header(i)).add(i.body);
            case NAME -> new TextNode(i.name == null ? "" : i.name);
            default -> secured(i);
        };
    }

    /** formatter= first, then the type= of the Accept header, then the route's default. */
    private static String format(Map<String, String> q, String accept, String dflt) {
        String f = q.get("formatter");
        if (f == null && accept != null) {
            Matcher m = Pattern.compile("type=([\\w.]+)").matcher(accept);
            f = m.find() ? m.group(1) : null;
        }
        return f != null && Set.of(DOC, SECURED, NAME).contains(f) ? f : dflt;
    }

    private <T> ObjectNode collection(List<T> all, Function<T, String> uri, int total) {
        ObjectNode c = om.createObjectNode().put("totalCount", total);
        ArrayNode results = c.putArray("results");
        for (T t : all)
            results.addObject().put("uri", uri.apply(t)).set("representation", om.valueToTree(t));
        return c;
    }

    private void list(HttpExchange ex, Map<String, String> q, String accept, String dflt, List<Item> matches) throws IOException {
        String format = format(q, accept, dflt);
        int l = q.containsKey("l") ? Integer.parseInt(q.get("l")) : -1;
        List<Item> cut = l < 0 ? matches : matches.subList(0, Math.min(l, matches.size()));
        ObjectNode c = om.createObjectNode().put("totalCount", matches.size());
        ArrayNode results = c.putArray("results");
        for (Item i : cut)
            results.addObject().put("uri", uri(i)).set("representation", represent(i, format));
        json(ex, 200, c);
    }

    // ---------------------------------------------------------------- queries

    private void query(HttpExchange ex, String queryName, Map<String, String> q) throws IOException {
        String entityType = QUERY_TYPES.get(queryName);
        if (entityType == null && !queryName.equals("byName") && !queryName.equals("byUuid"))
            throw new HttpError(404, "DOC404", "unknown query " + queryName);
        Predicate<Item> filter = i -> queryName.equals("byUuid") || queryName.equals("byName") || (i.parent == null && i.definition.equals(entityType));
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (e.getKey().equals("l") || e.getKey().equals("formatter"))
                continue;
            String attribute = e.getKey();
            Predicate<String> match = matcher(attribute.equals("uuid") ? e.getValue().replaceAll("/0$", "") : e.getValue());
            filter = filter.and(i -> match.test(attribute(i, attribute)));
        }
        Predicate<Item> f = filter;
        list(ex, q, ex.getRequestHeaders().getFirst("Accept"), SECURED, items.values().stream().filter(f).toList());
    }

    private String attribute(Item i, String attribute) {
        boolean entity = i.parent == null;
        return switch (attribute) {
            case "uuid" -> i.uuid;
            case "doc.type" -> i.definition;
            case "doc.name" -> i.name;
            case "sub.chemical" -> typedName(i, "SUBSTANCE");
            case "mix.name" -> typedName(i, "MIXTURE");
            case "ref_sub.name" -> typedName(i, "REFERENCE_SUBSTANCE");
            case "lit.title" -> typedName(i, "LITERATURE");
            case "le.name" -> typedName(i, "LEGAL_ENTITY");
            case "ref_sub.cas_number" -> entity ? text(i.body, "Inventory.CASNumber") : null;
            case "ref_sub.cas_name" -> entity ? text(i.body, "Inventory.CASName") : null;
            case "lit.owner_study_no" -> entity ? text(i.body, "GeneralInfo.CompanyOwnerStudyNo") : null;
            case "contact.first_name" -> entity ? text(i.body, "GeneralInfo.FirstName") : null;
            case "contact.last_name" -> entity ? text(i.body, "GeneralInfo.LastName") : null;
            case "contact.organisation" -> entity ? text(i.body, "GeneralInfo.Organisation") : null;
            case "annotation.authority" -> entity ? text(i.body, "AdminInfo.Authority") : null;
            default -> throw new HttpError(400, "REQ400", "unknown search attribute " + attribute);
        };
    }

    private String typedName(Item i, String type) {
        if (i.parent != null || !i.definition.equals(type))
            return null;
        String fromBody = derivedName(i);
        return fromBody != null ? fromBody : i.name;
    }

    /** "*" is a wildcard, "\"x\"" and bare values are exact; all case-insensitive and anchored. */
    static Predicate<String> matcher(String value) {
        String v = value == null ? "" : value.trim();
        if (v.isEmpty() || v.equals("*"))
            return s -> true;
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
            String exact = v.substring(1, v.length() - 1);
            return s -> s != null && s.equalsIgnoreCase(exact);
        }
        String re = Arrays.stream(v.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
        Pattern p = Pattern.compile(re, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return s -> s != null && p.matcher(s).matches();
    }

    private void inventory(HttpExchange ex, Map<String, String> q) throws IOException {
        Predicate<String> text = matcher(q.get("q"));
        Predicate<String> code = matcher(q.get("code"));
        List<JsonNode> hits = new ArrayList<>();
        for (JsonNode e : inventory)
            if (code.test(e.path("inventoryCode").asText())
                    && (text.test(e.path("number").asText()) || text.test(e.path("casNumber").asText()) || text.test(e.path("name").asText())))
                hits.add(e);
        int l = q.containsKey("l") ? Integer.parseInt(q.get("l")) : -1;
        List<JsonNode> cut = l < 0 ? hits : hits.subList(0, Math.min(l, hits.size()));
        json(ex, 200, collection(cut, e -> "iuclid6:/inventory/" + e.path("inventoryCode").asText() + "/" + e.path("number").asText(), hits.size()));
    }

    // ---------------------------------------------------------------- attachments

    private void uploadAttachment(HttpExchange ex) throws Exception {
        byte[] data = ex.getRequestBody().readAllBytes();
        String disposition = ex.getRequestHeaders().getFirst("Content-Disposition");
        Matcher m = Pattern.compile("filename\\*=(?i:utf-8)''\"?([^\";]*)\"?").matcher(String.valueOf(disposition));
        if (!m.find())
            throw new HttpError(400, "REQ400", "Content-Disposition with filename*=UTF-8'' expected");
        String filename = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
        String mediaType = ex.getRequestHeaders().getFirst("Content-Type");
        Attachment a = new Attachment(UUID.randomUUID().toString(), filename,
                mediaType == null ? "application/octet-stream" : mediaType.trim(), data,
                HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)));
        attachments.put(a.uuid(), a);
        json(ex, 201, om.createObjectNode().put("uuid", a.uuid()).put("key", a.uuid() + "/0").put("filename", a.filename())
                .put("mediaType", a.mediaType()).put("size", data.length).put("md5", a.md5()));
    }

    private void downloadAttachment(HttpExchange ex, String id, boolean headOnly) throws IOException {
        Attachment a = attachments.get(id);
        if (a == null)
            throw new HttpError(404, "DOC404", "attachment " + id + " not found");
        ex.getResponseHeaders().set("Content-MD5", a.md5());
        ex.getResponseHeaders().set("Content-Disposition",
                "attachment; filename*=UTF-8''" + URLEncoder.encode(a.filename(), StandardCharsets.UTF_8).replace("+", "%20"));
        if (headOnly) {
            ex.getResponseHeaders().set("Content-Type", a.mediaType());
            ex.sendResponseHeaders(200, -1);
        } else {
            send(ex, 200, a.mediaType(), a.data());
        }
    }

    // ---------------------------------------------------------------- plumbing

    private void auth(HttpExchange ex) {
        if (expectedAuth != null && !expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization")))
            throw new HttpError(401, "AUTH401", "wrong user or password");
    }

    private static void get(HttpExchange ex) {
        if (!ex.getRequestMethod().equals("GET"))
            throw new HttpError(405, "REQ405", ex.getRequestMethod() + " not allowed");
    }

    private static JsonNode need(JsonNode node, String message) {
        if (node == null)
            throw new HttpError(404, "DOC404", message);
        return node;
    }

    /** Path segments with the "/0" after a uuid dropped, so uuid and uuid/0 address the same item. */
    private static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String seg : path.split("/"))
            if (!seg.isEmpty() && !(seg.equals("0") && !out.isEmpty() && UUID_RE.matcher(out.get(out.size() - 1)).matches()))
                out.add(seg);
        if (out.isEmpty())
            out.add("");
        return out;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        return q;
    }

    private static JsonNode at(JsonNode body, String path) {
        JsonNode n = body;
        for (String p : path.split("\\."))
            n = n == null ? null : n.get(p);
        return n;
    }

    private static String text(JsonNode body, String path) {
        JsonNode n = at(body, path);
        return n != null && n.isValueNode() && !n.isNull() ? n.asText() : null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private void json(HttpExchange ex, int status, JsonNode body) throws IOException {
        send(ex, status, "application/json", om.writeValueAsBytes(body));
    }

    private void error(HttpExchange ex, int status, String code, String message) throws IOException {
        json(ex, status, om.createObjectNode().put("code", code).put("message", message));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
