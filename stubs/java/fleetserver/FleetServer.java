// Stands in for the fleet server that the DriveLog app's ApiInterface (Retrofit) talks to: a small
// local replacement, JDK only, serving the same endpoints and JSON keys from a seed data file
// (stubs/fleet-data.txt). Logins, reports, refuels and uploaded files live in memory only.
//
// Run:   java stubs/java/fleetserver/FleetServer.java <port> [dataFile]
// Tests: FleetServer s = FleetServer.start(0, Path.of("stubs/fleet-data.txt")); ... s.stop();
package fleetserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class FleetServer {

    /** Used when start() gets a null data file; relative to the working directory. */
    public static final Path DEFAULT_DATA_FILE = Path.of("stubs", "fleet-data.txt");

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // ---- data ----

    static final class User {
        String id, username, password, fullName, email;
        boolean hasAvatar;
    }

    static final class Vehicle {
        String id, userId, number, description, endsAt, imei, odometer, speed, state, trackedAt;
        double latitude, longitude;
    }

    static final class Report {
        String id, vehicleId, message, createdAt, updatedAt;
        int priority;
        double latitude, longitude;
        List<String> pictures = new ArrayList<>(); // file names under /files/
    }

    static final class Refuel {
        String id, vehicleId, userId, priceLitre, odometer, fuelType, notes, receipt, trackedAt;
        String distance, createdAt, updatedAt;
        BigDecimal totalCost;
        double latitude, longitude;
    }

    /** One part of a multipart/form-data body; filename is null for plain fields. */
    record Part(String name, String filename, byte[] data) {}

    /** Thrown by handlers to answer with an error status and a one-key JSON body. */
    static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String json;

        HttpError(int status, String message) {
            this(status, "message", message);
        }

        HttpError(int status, String key, String message) {
            super(message);
            this.status = status;
            this.json = obj(key, q(message));
        }
    }

    record Reply(int status, String json) {}

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
    private final List<String> fuelTypes = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();
    private final List<Refuel> refuels = new ArrayList<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = Map.of(
            "avatar.png", png(96, 0x2E7D32), "avatar-thumb.png", png(32, 0x2E7D32),
            "placeholder.png", png(64, 0x9E9E9E));
    private final SecureRandom random = new SecureRandom();
    private long nextReportId = 1, nextRefuelId = 1;
    private HttpServer http;
    private ExecutorService pool;
    private Path uploadDir;

    // ---- lifecycle ----

    /** Starts on 127.0.0.1 (port 0 = a free port); a null dataFile means DEFAULT_DATA_FILE. */
    public static FleetServer start(int port, Path dataFile) throws IOException {
        FleetServer server = new FleetServer();
        Path file = dataFile != null ? dataFile : DEFAULT_DATA_FILE;
        server.load(file);
        InetAddress localhost = InetAddress.getByName("127.0.0.1");
        server.http = HttpServer.create(new InetSocketAddress(localhost, port), 0);
        server.uploadDir = Files.createTempDirectory("fleetserver-");
        server.pool = Executors.newFixedThreadPool(4);
        server.http.setExecutor(server.pool);
        server.http.createContext("/", server::handle);
        server.http.start();
        System.out.println("FleetServer listening on " + server.baseUrl() + " (data: " + file + ")");
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/", the base URL to give Retrofit. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Stops listening and deletes the uploaded files. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (var files = Files.list(uploadDir)) {
            for (Path p : (Iterable<Path>) files::iterator) Files.deleteIfExists(p);
            Files.deleteIfExists(uploadDir);
        } catch (IOException ignored) {
            // a temp directory left behind is harmless
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        FleetServer server = start(port, args.length > 1 ? Path.of(args[1]) : null);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    // ---- data file (format described in its header) ----

    private void load(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                loadRecord(line.split("\\|", -1));
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + (n + 1) + ": " + e.getMessage(), e);
            }
        }
    }

    private void loadRecord(String[] f) {
        int[] counts = {7, 13, 2, 14, 9};
        int kind = List.of("user", "vehicle", "fuel_types", "refuel", "report").indexOf(f[0]);
        if (kind < 0) throw new IllegalArgumentException("unknown record type '" + f[0] + "'");
        if (f.length != counts[kind]) {
            throw new IllegalArgumentException(f[0] + " needs " + counts[kind] + " fields, not " + f.length);
        }
        switch (kind) {
            case 0 -> {
                User u = new User();
                u.id = f[1]; u.username = f[2]; u.password = f[3]; u.fullName = f[4]; u.email = f[5];
                u.hasAvatar = f[6].equalsIgnoreCase("yes");
                users.put(u.id, u);
            }
            case 1 -> {
                Vehicle v = new Vehicle();
                v.id = f[1]; v.userId = f[2]; v.number = f[3]; v.description = opt(f[4]);
                v.endsAt = LocalDateTime.parse(f[5], TIME).format(TIME); v.imei = opt(f[6]);
                v.odometer = opt(f[7]); v.latitude = Double.parseDouble(f[8]);
                v.longitude = Double.parseDouble(f[9]); v.speed = opt(f[10]); v.state = f[11];
                v.trackedAt = opt(f[12]);
                vehicles.put(v.id, v);
            }
            case 2 -> {
                for (String t : f[1].split(",")) if (!t.isBlank()) fuelTypes.add(t.strip());
            }
            case 3 -> {
                Refuel r = new Refuel();
                r.id = f[1]; r.vehicleId = f[2]; r.userId = seedVehicle(f[2]).userId;
                r.totalCost = new BigDecimal(f[3]); r.priceLitre = new BigDecimal(f[4]).toPlainString();
                r.odometer = f[5]; r.fuelType = f[6]; r.notes = opt(f[7]); r.receipt = opt(f[8]);
                r.trackedAt = f[9]; r.latitude = Double.parseDouble(f[10]);
                r.longitude = Double.parseDouble(f[11]); r.distance = opt(f[12]);
                r.createdAt = r.updatedAt = f[13];
                refuels.add(r);
                nextRefuelId = Math.max(nextRefuelId, Long.parseLong(r.id) + 1);
            }
            default -> {
                Report r = new Report();
                r.id = f[1]; r.vehicleId = seedVehicle(f[2]).id; r.priority = Integer.parseInt(f[3]);
                r.message = f[4]; r.latitude = Double.parseDouble(f[5]);
                r.longitude = Double.parseDouble(f[6]); r.createdAt = r.updatedAt = f[7];
                for (String p : f[8].split(",")) if (opt(p.strip()) != null) r.pictures.add(p.strip());
                reports.add(r);
                nextReportId = Math.max(nextReportId, Long.parseLong(r.id) + 1);
            }
        }
    }

    private static String opt(String s) {
        return s.isEmpty() || s.equals("-") ? null : s;
    }

    private Vehicle seedVehicle(String id) {
        Vehicle v = vehicles.get(id);
        if (v == null) throw new IllegalArgumentException("no vehicle " + id + " (list it earlier)");
        return v;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Reply reply;
            try {
                if (path.startsWith("/files/") && method.equals("GET")) {
                    serveFile(ex, path.substring("/files/".length()));
                    return;
                }
                byte[] body = ex.getRequestBody().readAllBytes();
                synchronized (this) {
                    reply = route(method, path, ex.getRequestHeaders(), body);
                }
            } catch (HttpError e) {
                reply = new Reply(e.status, e.json);
            } catch (Exception e) {
                e.printStackTrace();
                reply = new Reply(500, obj("message", q("Internal server error")));
            }
            send(ex, reply.status(), "application/json; charset=utf-8", reply.json().getBytes(UTF_8));
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** Files are public (Picasso loads them without a token): generated images, then uploads. */
    private void serveFile(HttpExchange ex, String name) throws IOException, HttpError {
        byte[] data = images.get(name);
        if (data == null && name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
            Path p = uploadDir.resolve(name);
            if (Files.isRegularFile(p)) data = Files.readAllBytes(p);
        }
        if (data == null) throw new HttpError(404, "Not found");
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = switch (ext) {
            case "png", "gif", "webp", "bmp" -> "image/" + ext;
            default -> "image/jpeg";
        };
        send(ex, 200, type, data);
    }

    private static final Pattern VEHICLE_PATH =
            Pattern.compile("/drivers/vehicles/([^/]+)/(reports|fuels|fuel_types)");

    /** Dispatches on method and path; a known path with another method is "Not found" too. */
    private Reply route(String method, String path, Headers headers, byte[] body)
            throws HttpError, IOException {
        if (path.equals("/auth") && method.equals("POST")) return login(body);
        User user = authorize(headers);
        if (path.equals("/profile") && method.equals("GET")) return new Reply(200, profileJson(user));
        if (path.equals("/vehicles") && method.equals("GET")) return vehicleList(user);
        Matcher m = VEHICLE_PATH.matcher(path);
        if (m.matches()) {
            Vehicle v = vehicles.get(m.group(1));
            if (v == null || !v.userId.equals(user.id)) throw new HttpError(404, "Vehicle not found");
            switch (method + " " + m.group(2)) {
                case "GET reports":
                    return new Reply(200, arr(reports.stream()
                            .filter(r -> r.vehicleId.equals(v.id)).map(this::reportJson).toList()));
                case "POST reports":
                    return createReport(v, multipart(headers, body));
                case "GET fuels":
                    return new Reply(200, arr(refuels.stream()
                            .filter(r -> r.vehicleId.equals(v.id)).map(this::refuelJson).toList()));
                case "POST fuels":
                    return createRefuel(v, user, multipart(headers, body));
                case "GET fuel_types":
                    List<String> names = fuelTypes.stream().map(FleetServer::q).toList();
                    return new Reply(200, obj("fuel_types", arr(names)));
                default:
                    throw new HttpError(404, "Not found");
            }
        }
        throw new HttpError(404, "Not found");
    }

    // ---- endpoints ----

    private Reply login(byte[] body) throws HttpError {
        Map<String, String> fields;
        try {
            fields = parseFlatJson(new String(body, UTF_8));
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "Invalid JSON: " + e.getMessage());
        }
        for (User u : users.values()) {
            if (u.username.equals(fields.get("username")) && u.password.equals(fields.get("password"))) {
                byte[] bytes = new byte[24];
                random.nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                tokens.put(token, u);
                return new Reply(200, obj("token", q(token)));
            }
        }
        throw new HttpError(401, "error", "Invalid username or password");
    }

    private User authorize(Headers headers) throws HttpError {
        String auth = headers.getFirst("Authorization");
        User user = null;
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            user = tokens.get(auth.substring(7).strip());
        }
        if (user == null) throw new HttpError(401, "Unauthorized");
        return user;
    }

    private String profileJson(User u) {
        String avatar = !u.hasAvatar ? "null"
                : obj("url", q(fileUrl("avatar.png")), "thumb", q(fileUrl("avatar-thumb.png")));
        return obj("id", q(u.id), "full_name", q(u.fullName), "email", q(u.email), "avatar", avatar);
    }

    private Reply vehicleList(User user) throws HttpError {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        List<String> active = new ArrayList<>();
        boolean any = false;
        for (Vehicle v : vehicles.values()) {
            if (!v.userId.equals(user.id)) continue;
            any = true;
            if (LocalDateTime.parse(v.endsAt, TIME).isAfter(now)) active.add(vehicleJson(v));
        }
        if (any && active.isEmpty()) throw new HttpError(404, "Vehicle subscription expired");
        return new Reply(200, obj("devices", arr(active)));
    }

    private String vehicleJson(Vehicle v) {
        String current = obj("latitude", num(v.latitude), "longitude", num(v.longitude),
                "speed", q(v.speed), "state", q(v.state), "tracked_at", q(v.trackedAt));
        return obj("id", q(v.id), "user_id", q(v.userId), "vehicle_number", q(v.number),
                "description", q(v.description), "ends_at", q(v.endsAt), "imei", q(v.imei),
                "odometer", q(v.odometer), "current", current);
    }

    private String reportJson(Report r) {
        return obj("id", q(r.id), "priority", String.valueOf(r.priority), "message", q(r.message),
                "latitude", num(r.latitude), "longitude", num(r.longitude),
                "created_at", q(r.createdAt), "updated_at", q(r.updatedAt),
                "pictures", arr(r.pictures.stream().map(p -> q(fileUrl(p))).toList()));
    }

    private String refuelJson(Refuel r) {
        BigDecimal price = new BigDecimal(r.priceLitre);
        String litres = price.signum() <= 0 ? null
                : r.totalCost.divide(price, 2, RoundingMode.HALF_UP).toPlainString();
        return obj("id", q(r.id), "user_id", q(r.userId),
                "total_cost", r.totalCost.stripTrailingZeros().toPlainString(),
                "refuel_manual", q(litres), "price_litre", q(r.priceLitre), "odometer", q(r.odometer),
                "fuel_type", q(r.fuelType), "notes", q(r.notes),
                "receipt", q(r.receipt == null ? null : fileUrl(r.receipt)),
                "tracked_at", q(r.trackedAt),
                "latitude", num(r.latitude), "longitude", num(r.longitude), "distance", q(r.distance),
                "created_at", q(r.createdAt), "updated_at", q(r.updatedAt));
    }

    private Reply createReport(Vehicle v, List<Part> parts) throws HttpError, IOException {
        Map<String, String> f = textFields(parts);
        if (f.get("message") == null || f.get("message").isBlank()) {
            throw new HttpError(422, "The message field is required.");
        }
        Report r = new Report();
        r.vehicleId = v.id;
        r.message = f.get("message");
        try {
            r.priority = f.get("priority") == null ? 0 : Integer.parseInt(f.get("priority").strip());
        } catch (NumberFormatException e) {
            throw new HttpError(422, "The priority must be an integer.");
        }
        r.latitude = coordinate(f, "latitude");
        r.longitude = coordinate(f, "longitude");
        r.id = String.valueOf(nextReportId++);
        r.createdAt = r.updatedAt = LocalDateTime.now(ZoneOffset.UTC).format(TIME);
        for (Part p : parts) {
            boolean picture = p.name().equals("pictures[]") || p.name().equals("pictures");
            if (picture && p.data().length > 0) {
                r.pictures.add(saveFile("report-" + r.id + "-" + (r.pictures.size() + 1), p));
            }
        }
        reports.add(r);
        return new Reply(201, reportJson(r));
    }

    private Reply createRefuel(Vehicle v, User user, List<Part> parts) throws HttpError, IOException {
        Map<String, String> f = textFields(parts);
        for (String key : List.of("total_cost", "price_litre", "odometer", "fuel_type")) {
            if (f.get(key) == null || f.get(key).isBlank()) {
                throw new HttpError(422, "The " + key + " field is required.");
            }
        }
        Refuel r = new Refuel();
        r.vehicleId = v.id;
        r.userId = user.id;
        r.totalCost = decimal(f, "total_cost");
        BigDecimal price = decimal(f, "price_litre");
        if (price.signum() <= 0) throw new HttpError(422, "The price_litre must be greater than 0.");
        r.priceLitre = price.toPlainString();
        r.odometer = f.get("odometer").strip();
        r.fuelType = f.get("fuel_type").strip();
        r.notes = f.get("notes");
        r.latitude = coordinate(f, "latitude");
        r.longitude = coordinate(f, "longitude");
        String now = LocalDateTime.now(ZoneOffset.UTC).format(TIME);
        r.trackedAt = f.get("tracked_at") == null ? now : f.get("tracked_at").strip();
        try {
            LocalDateTime.parse(r.trackedAt, TIME);
        } catch (DateTimeParseException e) {
            throw new HttpError(422, "The tracked_at must look like 2026-12-31 23:59:00.");
        }
        try { // km since the vehicle's last known odometer reading
            double km = Double.parseDouble(r.odometer) - Double.parseDouble(v.odometer);
            r.distance = num(Math.max(km, 0));
        } catch (NumberFormatException | NullPointerException e) {
            r.distance = "0";
        }
        r.id = String.valueOf(nextRefuelId++);
        r.createdAt = r.updatedAt = now;
        for (Part p : parts) {
            if (p.name().equals("receipt") && p.data().length > 0 && r.receipt == null) {
                r.receipt = saveFile("refuel-" + r.id, p);
            }
        }
        refuels.add(r);
        v.odometer = r.odometer;
        return new Reply(201, refuelJson(r));
    }

    /** Saves an uploaded part as base + the extension of its filename (default .jpg). */
    private String saveFile(String base, Part p) throws IOException {
        String original = p.filename() == null ? "" : p.filename();
        Matcher m = Pattern.compile("\\.([A-Za-z0-9]{1,5})$").matcher(original);
        String name = base + "." + (m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "jpg");
        Files.write(uploadDir.resolve(name), p.data());
        return name;
    }

    private String fileUrl(String name) {
        return baseUrl() + "files/" + name;
    }

    /** A numeric field, with a decimal point. Missing or bad (a decimal comma too) gives 422. */
    private static BigDecimal decimal(Map<String, String> f, String key) throws HttpError {
        try {
            return new BigDecimal(f.get(key).strip());
        } catch (NumberFormatException | NullPointerException e) {
            throw new HttpError(422, "The " + key + " must be a number.");
        }
    }

    private static double coordinate(Map<String, String> f, String key) throws HttpError {
        return f.get(key) == null ? 0 : decimal(f, key).doubleValue();
    }

    // ---- multipart/form-data ----

    private static final Pattern BOUNDARY =
            Pattern.compile("(?i);\\s*boundary\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))");

    /** Splits a multipart/form-data body into parts; binary-safe (bytes are only copied). */
    private static List<Part> multipart(Headers headers, byte[] body) throws HttpError {
        String type = headers.getFirst("Content-Type");
        Matcher b = BOUNDARY.matcher(type == null ? "" : type);
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")
                || !b.find()) {
            throw new HttpError(400, "Expected a multipart/form-data body");
        }
        String boundary = b.group(1) != null ? b.group(1) : b.group(2);
        byte[] first = ("--" + boundary).getBytes(ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, first, 0);
        if (pos < 0) throw new HttpError(400, "Malformed multipart body");
        pos += first.length;
        while (!(pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')) { // "--" closes
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') pos += 2;
            int headerEnd = indexOf(body, blankLine, pos);
            int end = headerEnd < 0 ? -1 : indexOf(body, next, headerEnd + 4);
            if (end < 0) throw new HttpError(400, "Malformed multipart body");
            String name = null, filename = null;
            for (String line : new String(body, pos, headerEnd - pos, UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).strip().equalsIgnoreCase("content-disposition")) {
                    name = dispositionParam(line.substring(colon + 1), "name");
                    filename = dispositionParam(line.substring(colon + 1), "filename");
                }
            }
            if (name != null) {
                parts.add(new Part(name, filename, Arrays.copyOfRange(body, headerEnd + 4, end)));
            }
            pos = end + next.length;
        }
        return parts;
    }

    /** name="value" (or name=value) from a Content-Disposition value such as form-data; name="a". */
    private static String dispositionParam(String header, String param) {
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + param
                + "\\s*=\\s*(?:\"((?:[^\"\\\\]++|\\\\.)*+)\"|([^;\\s]*))").matcher(header);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    /** The plain (non-file) fields, first value per name, decoded as UTF-8. */
    private static Map<String, String> textFields(List<Part> parts) {
        Map<String, String> fields = new HashMap<>();
        for (Part p : parts) {
            if (p.filename() == null) fields.putIfAbsent(p.name(), new String(p.data(), UTF_8));
        }
        return fields;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- JSON ----

    /** {"k1":v1,...} from pairs of key and already-encoded JSON value. */
    static String obj(String... keyValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            sb.append(i > 0 ? "," : "").append(q(keyValues[i])).append(':').append(keyValues[i + 1]);
        }
        return sb.append('}').toString();
    }

    static String arr(List<String> encodedItems) {
        return "[" + String.join(",", encodedItems) + "]";
    }

    static String num(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    /** A JSON string literal, or null for null. */
    static String q(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static final String JSON_STRING = "\"(?:[^\"\\\\]++|\\\\.)*+\"";
    private static final Pattern MEMBER = Pattern.compile("\\s*(" + JSON_STRING + ")\\s*:\\s*("
            + JSON_STRING + "|true|false|null|-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)\\s*([,}])");

    /**
     * Parses a flat JSON object such as {"username": "a", "password": "b"}: string values are
     * unescaped, numbers/true/false kept as text, null gives null; nested values are rejected.
     */
    static Map<String, String> parseFlatJson(String json) {
        Map<String, String> out = new LinkedHashMap<>();
        String s = json.strip();
        if (s.matches("\\{\\s*}")) return out;
        if (!s.startsWith("{")) throw new IllegalArgumentException("expected an object");
        Matcher m = MEMBER.matcher(s);
        int pos = 1;
        do {
            if (!m.region(pos, s.length()).lookingAt()) {
                throw new IllegalArgumentException("unexpected text at " + pos);
            }
            String value = m.group(2);
            if (value.startsWith("\"")) value = unquote(value);
            out.put(unquote(m.group(1)), value.equals("null") ? null : value);
            pos = m.end();
        } while (m.group(3).equals(","));
        if (pos != s.length()) throw new IllegalArgumentException("unexpected text at " + pos);
        return out;
    }

    private static String unquote(String literal) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < literal.length() - 1; i++) {
            char c = literal.charAt(i);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = literal.charAt(++i);
            int k = "\"\\/bfnrt".indexOf(e);
            if (k >= 0) {
                sb.append("\"\\/\b\f\n\r\t".charAt(k));
            } else if (e == 'u' && i + 4 < literal.length()
                    && literal.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                sb.append((char) Integer.parseInt(literal.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                throw new IllegalArgumentException("bad escape \\" + e);
            }
        }
        return sb.toString();
    }

    // ---- placeholder images ----

    /** A solid-colour square RGB PNG, built by hand (no AWT, so nothing needs a display). */
    static byte[] png(int size, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < size; y++) {
                    z.write(0); // row filter: none
                    for (int x = 0; x < size; x++) {
                        z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            // 8 bits per sample, colour type 2 (RGB), default compression/filter, no interlace
            ByteBuffer header = ByteBuffer.allocate(13).putInt(size).putInt(size);
            chunk(out, "IHDR", header.put(new byte[] {8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(OutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
