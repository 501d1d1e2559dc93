/*
 * Stand-in for the marketplace's REST backend, the server behind the URL strings in
 * src/main/res/values/urls.xml, which cannot be had here. Written from the app's callers: it
 * listens on localhost:8000 and keeps users, tokens, products, uploaded images, likes, shops,
 * statuses and phone numbers in memory; a password reset is only checked and answered. Uploaded
 * files go to a temporary folder and are served back under /media/uploads/. Shops (with a shop
 * user and a few items each) are seeded from backend/shops.json; advert, shop and seeded item
 * pictures are the placeholder PNGs under backend/media/, both read from the class path.
 *
 * Tests and the start command call BackendServer.start() in the same JVM; it starts the server
 * once per JVM on daemon threads.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    private static final int PORT = 8000;
    private static final String BASE_URL = "http://localhost:" + PORT + "/";
    /** Set once the server runs. A system property, so it holds for every class loader of the JVM. */
    private static final String STARTED_PROPERTY = "backend.BackendServer.started";

    /** Starts the server on localhost:8000 unless this JVM already started it. */
    public static synchronized void start() {
        if (System.getProperty(STARTED_PROPERTY) != null) {
            return;
        }
        try {
            BackendServer backend = new BackendServer();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", backend::handle);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "backend-worker");
                thread.setDaemon(true);
                return thread;
            }));
            // The server's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(server::start, "backend-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty(STARTED_PROPERTY, BASE_URL);
        } catch (IOException e) {
            throw new UncheckedIOException("backend stand-in could not listen on port " + PORT, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** The address the server answers on, "http://localhost:8000/". */
    public static String baseUrl() {
        return BASE_URL;
    }

    // ---- state ----

    private static final class User {
        int pk;
        String username;
        String password; // null for social and shop accounts
        String email = "";
        String firstName = "";
        String lastName = "";
        String phone; // null until one is given
        String socialKey; // "google:<code>" or "facebook:<token>"
        Path picture; // the uploaded profile picture, or null
        String token; // null until the user signs in
    }

    private static final class Shop {
        int id;
        String name;
        String motto;
        String picture; // path under /media/
        String location;
        String topic;
    }

    private static final class Image {
        int id;
        String mediaPath; // path under /media/
        Path file; // the stored upload, or null for a seeded picture on the class path
    }

    private static final class Item {
        int id;
        User owner;
        Shop shop; // only for seeded shop items
        String name;
        BigDecimal price;
        String location;
        String category;
        String description;
        String status = "in stock";
        LocalDate posted = LocalDate.now();
        final List<Image> images = new ArrayList<>();
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<Integer, Shop> shops = new LinkedHashMap<>();
    private final Map<Integer, Item> items = new LinkedHashMap<>();
    /** user pk -> ids of the items the user liked, in the order liked. */
    private final Map<Integer, Set<Integer>> likes = new HashMap<>();
    private final Path uploadDir;
    private final SecureRandom random = new SecureRandom();
    private int nextUserPk = 1;
    private int nextShopId = 1;
    private int nextItemId = 1;
    private int nextImageId = 1;
    private int nextFileNumber = 1;

    private BackendServer() throws IOException {
        uploadDir = Files.createTempDirectory("backend-uploads");
        uploadDir.toFile().deleteOnExit();
        seedShops();
    }

    private void seedShops() throws IOException {
        JSONArray seed;
        try (InputStream in = resource("shops.json")) {
            if (in == null) {
                throw new IOException("backend/shops.json is not on the class path");
            }
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("shops");
        } catch (JSONException e) {
            throw new IOException("backend/shops.json is not valid", e);
        }
        for (int i = 0; i < seed.length(); i++) {
            JSONObject s = seed.optJSONObject(i);
            Shop shop = new Shop();
            shop.id = nextShopId++;
            shop.name = s.optString("name");
            shop.motto = s.optString("motto");
            shop.picture = s.optString("picture");
            shop.location = s.optString("location");
            shop.topic = s.optString("topic");
            shops.put(shop.id, shop);
            JSONObject o = s.optJSONObject("owner");
            User owner = newUser(o.optString("username"));
            owner.firstName = o.optString("first_name");
            owner.lastName = o.optString("last_name");
            JSONArray seededItems = s.optJSONArray("items");
            for (int j = 0; j < seededItems.length(); j++) {
                JSONObject it = seededItems.optJSONObject(j);
                Item item = new Item();
                item.id = nextItemId++;
                item.owner = owner;
                item.shop = shop;
                item.name = it.optString("name");
                item.price = new BigDecimal(it.optString("price"));
                item.location = it.optString("location");
                item.category = it.optString("category");
                item.description = it.optString("description");
                JSONArray pictures = it.optJSONArray("images");
                for (int k = 0; k < pictures.length(); k++) {
                    Image image = new Image();
                    image.id = nextImageId++;
                    image.mediaPath = pictures.optString(k);
                    item.images.add(image);
                }
                items.put(item.id, item);
            }
        }
    }

    private static InputStream resource(String name) {
        return BackendServer.class.getResourceAsStream("/backend/" + name);
    }

    // ---- HTTP plumbing ----

    /** An answer: status, content type and body. */
    private record Reply(int status, String type, byte[] body) {
        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(Object json) {
            return json(200, json);
        }
    }

    /** Thrown by a handler to answer with an error status and a JSON body. */
    private static final class Fail extends RuntimeException {
        final int status;
        final JSONObject body;

        Fail(int status, JSONObject body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static Fail detail(int status, String message) {
        JSONObject body = new JSONObject();
        put(body, "detail", message);
        return new Fail(status, body);
    }

    private static Fail notFound() {
        return detail(404, "Not found.");
    }

    /** A 400 with a single field message, e.g. {"email": ["Enter a valid email address."]}. */
    private static Fail badRequest(String field, String message) {
        JSONObject errors = new JSONObject();
        addError(errors, field, message);
        return new Fail(400, errors);
    }

    private static void addError(JSONObject errors, String field, String message) {
        JSONArray messages = errors.optJSONArray(field);
        if (messages == null) {
            messages = new JSONArray();
            put(errors, field, messages);
        }
        messages.put(message);
    }

    private static void failIfAny(JSONObject errors) {
        if (errors.length() > 0) {
            throw new Fail(400, errors);
        }
    }

    private static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject object(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(object, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (Fail fail) {
            reply = Reply.json(fail.status, fail.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, object("detail", "Server error: " + e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(HttpExchange ex, byte[] body) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        switch (path) {
            case "/rest-auth/registration/": return register(json(body));
            case "/rest-auth/login/": return login(json(body));
            case "/rest-auth/google/": return socialLogin("google", "code", json(body));
            case "/rest-auth/facebook/": return socialLogin("facebook", "access_token", json(body));
            case "/rest-auth/user/": return userDetails(ex);
            case "/rest-auth/password/change/": return changePassword(ex, json(body));
            case "/rest-auth/password/reset/": return requestPasswordReset(json(body));
            case "/api/upload_profile_picture/": return uploadProfilePicture(multipart(ex, body));
            case "/api/phone_number/": return phoneNumber(method, ex, body);
            case "/api/delete_account/": return deleteAccount(ex);
            case "/api/products/": return productList();
            case "/api/search/": return search(ex);
            case "/api/like/": return like(ex, json(body), true);
            case "/api/unlike/": return like(ex, json(body), false);
            case "/api/liked_items/": return likedItems(ex);
            case "/api/selling_items/": return sellingItems(ex);
            case "/api/delete_item/": return deleteItem(ex, json(body));
            case "/api/shops/": return shopList();
            case "/api/upload/": return uploadItem(multipart(ex, body));
            case "/api/edit/": return editItem(multipart(ex, body));
            default: break;
        }
        // Paths that end in a value appended by the app with no separator.
        if (path.startsWith("/api/profile_picture/")) {
            return profilePicture(ex, tail(path, "/api/profile_picture/"));
        }
        if (path.startsWith("/api/product/")) {
            return productDetail(ex, tail(path, "/api/product/"));
        }
        if (path.startsWith("/api/status/")) {
            return status(method, ex, tail(path, "/api/status/"), body);
        }
        if (path.startsWith("/api/shop_products/")) {
            return shopProducts(tail(path, "/api/shop_products/"));
        }
        if (path.startsWith("/media/")) {
            return media(tail(path, "/media/"));
        }
        throw notFound();
    }

    /** The part of the path after prefix, without a trailing slash. */
    private static String tail(String path, String prefix) {
        String rest = path.substring(prefix.length());
        return rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest;
    }

    /** The JSON object body of a request. */
    private static JSONObject json(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw badRequest("non_field_errors", "The body is not a JSON object.");
        }
    }

    private static Multipart multipart(HttpExchange ex, byte[] body) {
        Multipart form = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
        if (form == null) {
            throw badRequest("non_field_errors", "Expected a multipart/form-data body.");
        }
        return form;
    }

    /** The user named by the "Authorization: Token <key>" header; 401 if missing or unknown. */
    private User authenticate(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || header.isBlank()) {
            throw detail(401, "Authentication credentials were not provided.");
        }
        String[] parts = header.trim().split("\\s+", 2);
        if (!parts[0].equalsIgnoreCase("Token") || parts.length < 2) {
            throw detail(401, "Invalid token.");
        }
        return userForToken(parts[1]);
    }

    private User userForToken(String token) {
        User user = token == null ? null : tokens.get(token);
        if (user == null) {
            throw detail(401, "Invalid token.");
        }
        return user;
    }

    /** The text of a field, or null after recording "required" when missing or blank. */
    private static String required(JSONObject body, String field, JSONObject errors) {
        Object value = body.opt(field);
        if (value == null || value == JSONObject.NULL || value.toString().isBlank()) {
            addError(errors, field, "This field is required.");
            return null;
        }
        return value.toString();
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private static boolean isEmail(String text) {
        return EMAIL.matcher(text.trim()).matches();
    }

    // ---- accounts ----

    private User newUser(String username) {
        User user = new User();
        user.pk = nextUserPk++;
        user.username = username;
        users.put(user.pk, user);
        return user;
    }

    private User findUser(String username) {
        for (User user : users.values()) {
            if (user.username.equals(username)) {
                return user;
            }
        }
        return null;
    }

    /** {"key": token}, making the user's token on first sign-in. */
    private Reply keyFor(User user) {
        if (user.token == null) {
            byte[] bytes = new byte[20];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) {
                token.append(String.format("%02x", b));
            }
            user.token = token.toString();
            tokens.put(user.token, user);
        }
        return Reply.ok(object("key", user.token));
    }

    private Reply register(JSONObject body) {
        JSONObject errors = new JSONObject();
        String username = required(body, "username", errors);
        String password1 = required(body, "password1", errors);
        String password2 = required(body, "password2", errors);
        String email = required(body, "email", errors);
        String firstName = required(body, "first_name", errors);
        String lastName = required(body, "last_name", errors);
        String phone = required(body, "phone_number", errors);
        if (username != null && findUser(username) != null) {
            addError(errors, "username", "A user with that username already exists.");
        }
        if (email != null && !isEmail(email)) {
            addError(errors, "email", "Enter a valid email address.");
        }
        if (password1 != null && password2 != null && !password1.equals(password2)) {
            addError(errors, "non_field_errors", "The two password fields didn't match.");
        }
        failIfAny(errors);
        User user = newUser(username);
        user.password = password1;
        user.email = email.trim();
        user.firstName = firstName;
        user.lastName = lastName;
        user.phone = phone;
        return keyFor(user);
    }

    private Reply login(JSONObject body) {
        JSONObject errors = new JSONObject();
        String username = required(body, "username", errors);
        String password = required(body, "password", errors);
        failIfAny(errors);
        User user = findUser(username);
        if (user == null || user.password == null || !user.password.equals(password)) {
            throw badRequest("non_field_errors", "Unable to log in with provided credentials.");
        }
        return keyFor(user);
    }

    /** Signs in the account that the provider's code or token names, creating it on first use. */
    private Reply socialLogin(String provider, String field, JSONObject body) {
        JSONObject errors = new JSONObject();
        String credential = required(body, field, errors);
        failIfAny(errors);
        String socialKey = provider + ":" + credential;
        for (User user : users.values()) {
            if (socialKey.equals(user.socialKey)) {
                return keyFor(user);
            }
        }
        // The username is made from the credential with only the characters a messaging topic
        // allows, since the app subscribes to a topic named after the username.
        String base = provider + "-" + credential.replaceAll("[^A-Za-z0-9._-]", "-");
        if (base.length() > 40) {
            base = base.substring(0, 40);
        }
        String username = base;
        for (int n = 2; findUser(username) != null; n++) {
            username = base + "-" + n;
        }
        User user = newUser(username);
        user.socialKey = socialKey;
        return keyFor(user);
    }

    private Reply userDetails(HttpExchange ex) {
        User user = authenticate(ex);
        return Reply.ok(object("pk", user.pk, "username", user.username,
                "first_name", user.firstName, "last_name", user.lastName));
    }

    private Reply changePassword(HttpExchange ex, JSONObject body) {
        User user = authenticate(ex);
        JSONObject errors = new JSONObject();
        String oldPassword = required(body, "old_password", errors);
        String new1 = required(body, "new_password1", errors);
        String new2 = required(body, "new_password2", errors);
        if (oldPassword != null && (user.password == null || !user.password.equals(oldPassword))) {
            addError(errors, "old_password", "Your old password was entered incorrectly. Please enter it again.");
        }
        if (new1 != null && new2 != null && !new1.equals(new2)) {
            addError(errors, "new_password2", "The two password fields didn't match.");
        }
        failIfAny(errors);
        user.password = new1;
        return Reply.ok(object("detail", "New password has been saved."));
    }

    private Reply requestPasswordReset(JSONObject body) {
        JSONObject errors = new JSONObject();
        String email = required(body, "email", errors);
        failIfAny(errors);
        if (!isEmail(email)) {
            throw badRequest("email", "Enter a valid email address.");
        }
        return Reply.ok(object("detail", "Password reset e-mail has been sent."));
    }

    /** imageurl + any number: the signed-in user's picture; the number only defeats caches. */
    private Reply profilePicture(HttpExchange ex, String number) {
        if (!number.matches("\\d*")) {
            throw notFound();
        }
        User user = authenticate(ex);
        if (user.picture == null) {
            throw notFound();
        }
        return fileReply(user.picture);
    }

    private Reply uploadProfilePicture(Multipart form) {
        User user = userForToken(itemParameters(form).optString("token", null));
        Multipart.Part file = form.part("profile_picture");
        if (file == null || file.data().length == 0) {
            throw badRequest("profile_picture", "No file was submitted.");
        }
        if (user.picture != null) {
            deleteFile(user.picture);
        }
        user.picture = store(file);
        return Reply.ok(object("detail", "Profile picture saved."));
    }

    private Reply phoneNumber(String method, HttpExchange ex, byte[] body) {
        if (method.equals("GET")) {
            User user = authenticate(ex);
            return Reply.ok(user.phone == null ? new JSONObject() : object("number", user.phone));
        }
        JSONObject request = json(body);
        User user = authenticate(ex);
        JSONObject errors = new JSONObject();
        String phone = required(request, "phone", errors);
        failIfAny(errors);
        user.phone = phone;
        return Reply.ok(object("number", phone));
    }

    private Reply deleteAccount(HttpExchange ex) {
        User user = authenticate(ex);
        for (Item item : new ArrayList<>(items.values())) {
            if (item.owner == user) {
                removeItem(item);
            }
        }
        likes.remove(user.pk);
        if (user.picture != null) {
            deleteFile(user.picture);
        }
        tokens.remove(user.token);
        users.remove(user.pk);
        return Reply.ok(object("detail", "Account deleted."));
    }

    // ---- products ----

    /** Items passing the filter, newest first. */
    private JSONArray itemList(Predicate<Item> filter) {
        return itemList(filter, null);
    }

    /** Items passing the filter, newest first, or in the given order (ties stay newest first). */
    private JSONArray itemList(Predicate<Item> filter, Comparator<Item> order) {
        List<Item> list = new ArrayList<>(items.values());
        Collections.reverse(list);
        if (order != null) {
            list.sort(order);
        }
        JSONArray result = new JSONArray();
        for (Item item : list) {
            if (filter.test(item)) {
                result.put(itemJson(item));
            }
        }
        return result;
    }

    private JSONObject itemJson(Item item) {
        JSONArray images = new JSONArray();
        for (Image image : item.images) {
            images.put(object("id", image.id, "image", BASE_URL + "media/" + image.mediaPath));
        }
        return object("id", item.id, "name", item.name, "price", priceValue(item.price),
                "location", item.location, "category", item.category, "images", images);
    }

    /** A whole price as a whole number (2500), any other as a decimal (2500.5). */
    private static Object priceValue(BigDecimal price) {
        BigDecimal plain = price.stripTrailingZeros();
        return plain.scale() <= 0 ? (Object) plain.longValue() : (Object) plain.doubleValue();
    }

    private Reply productList() {
        return Reply.ok(itemList(item -> true));
    }

    /**
     * product_search + "name=<text>" and/or "category=<name>", joined by "&" (a part that holds
     * "category=" after the name is read as both), and "ordering=price" or "ordering=-price" for
     * the price sorts.
     */
    private Reply search(HttpExchange ex) {
        String name = null;
        String category = null;
        String ordering = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String encoded : (query == null ? "" : query).split("&")) {
            String part = URLDecoder.decode(encoded, StandardCharsets.UTF_8);
            if (part.startsWith("ordering=")) {
                ordering = part.substring("ordering=".length());
            }
            int at = part.indexOf("category=");
            String before = at >= 0 ? part.substring(0, at) : part;
            if (at >= 0) {
                category = part.substring(at + "category=".length());
            }
            if (before.startsWith("name=")) {
                name = before.substring("name=".length());
            }
        }
        String text = name == null ? null : name.toLowerCase();
        String wanted = category;
        Comparator<Item> byPrice = Comparator.comparing((Item item) -> item.price);
        Comparator<Item> order = "price".equals(ordering) ? byPrice : "-price".equals(ordering) ? byPrice.reversed() : null;
        return Reply.ok(itemList(item -> (text == null || item.name.toLowerCase().contains(text))
                && (wanted == null || item.category.equals(wanted)), order));
    }

    private Item findItem(Object id) {
        Item item = null;
        try {
            item = items.get(Integer.parseInt(String.valueOf(id).trim()));
        } catch (NumberFormatException e) {
            // not an id: not found
        }
        if (item == null) {
            throw notFound();
        }
        return item;
    }

    /** The item named by the body's "item_id"; 400 when missing, 404 when unknown. */
    private Item itemFromBody(JSONObject body) {
        JSONObject errors = new JSONObject();
        String id = required(body, "item_id", errors);
        failIfAny(errors);
        return findItem(id);
    }

    private Reply productDetail(HttpExchange ex, String id) {
        User viewer = authenticate(ex);
        Item item = findItem(id);
        JSONObject json = itemJson(item);
        put(json, "description", item.description);
        put(json, "status", item.status);
        put(json, "posted_dated", item.posted.toString());
        put(json, "like_status", likes.getOrDefault(viewer.pk, Set.of()).contains(item.id) ? "1" : "0");
        JSONObject user = object("pk", item.owner.pk, "username", item.owner.username,
                "first_name", item.owner.firstName, "last_name", item.owner.lastName);
        if (item.owner.picture != null) {
            put(user, "profile_user", object("profile_picture", BASE_URL + "media/uploads/" + item.owner.picture.getFileName()));
        }
        put(json, "user", user);
        if (item.shop != null) {
            put(json, "shop", object("id", item.shop.id, "name", item.shop.name,
                    "picture", BASE_URL + "media/" + item.shop.picture, "topic", item.shop.topic, "motto", item.shop.motto));
        }
        return Reply.ok(json);
    }

    private Reply like(HttpExchange ex, JSONObject body, boolean liked) {
        User user = authenticate(ex);
        Item item = itemFromBody(body);
        Set<Integer> likedIds = likes.computeIfAbsent(user.pk, pk -> new LinkedHashSet<>());
        if (liked) {
            likedIds.add(item.id);
        } else {
            likedIds.remove(item.id);
        }
        return Reply.ok(object("like_status", liked ? "1" : "0"));
    }

    /** [{"product": [item...]}], the most recently liked first. */
    private Reply likedItems(HttpExchange ex) {
        User user = authenticate(ex);
        List<Integer> ids = new ArrayList<>(likes.getOrDefault(user.pk, Set.of()));
        JSONArray products = new JSONArray();
        for (int i = ids.size() - 1; i >= 0; i--) {
            products.put(itemJson(items.get(ids.get(i))));
        }
        return Reply.ok(new JSONArray().put(object("product", products)));
    }

    private Reply sellingItems(HttpExchange ex) {
        User user = authenticate(ex);
        return Reply.ok(itemList(item -> item.owner == user));
    }

    /** The item, if the user owns it; 404 otherwise. */
    private static Item owned(Item item, User user) {
        if (item.owner != user) {
            throw notFound();
        }
        return item;
    }

    private Reply deleteItem(HttpExchange ex, JSONObject body) {
        User user = authenticate(ex);
        removeItem(owned(itemFromBody(body), user));
        return Reply.ok(object("detail", "Item deleted."));
    }

    private void removeItem(Item item) {
        items.remove(item.id);
        for (Set<Integer> liked : likes.values()) {
            liked.remove(item.id);
        }
        for (Image image : item.images) {
            deleteFile(image.file);
        }
    }

    /** GET: {"status"}. POST {item_id, status} by the item's owner: saves it and answers it. */
    private Reply status(String method, HttpExchange ex, String id, byte[] body) {
        if (method.equals("GET")) {
            authenticate(ex);
            return Reply.ok(object("status", findItem(id).status));
        }
        JSONObject request = json(body);
        User user = authenticate(ex);
        Item item = owned(findItem(id), user);
        JSONObject errors = new JSONObject();
        String status = required(request, "status", errors);
        failIfAny(errors);
        item.status = status;
        return Reply.ok(object("status", item.status));
    }

    // ---- shops ----

    private Reply shopList() {
        JSONArray result = new JSONArray();
        for (Shop shop : shops.values()) {
            result.put(object("id", shop.id, "name", shop.name, "motto", shop.motto,
                    "picture", BASE_URL + "media/" + shop.picture, "location", shop.location, "topic", shop.topic));
        }
        return Reply.ok(result);
    }

    private Reply shopProducts(String id) {
        Shop shop = null;
        try {
            shop = shops.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            // not an id: not found
        }
        if (shop == null) {
            throw notFound();
        }
        Shop found = shop;
        return Reply.ok(itemList(item -> item.shop == found));
    }

    // ---- uploads ----

    /** The JSON object in the form's "itemparameters" text field. */
    private static JSONObject itemParameters(Multipart form) {
        String text = form.text("itemparameters");
        if (text == null || text.isBlank()) {
            throw badRequest("itemparameters", "This field is required.");
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw badRequest("itemparameters", "This field must hold a JSON object.");
        }
    }

    /** Reads item, price, location, category and description into the item, or fails with 400. */
    private static void readItemFields(JSONObject data, Item item) {
        JSONObject errors = new JSONObject();
        String name = required(data, "item", errors);
        String price = required(data, "price", errors);
        String location = required(data, "location", errors);
        String category = required(data, "category", errors);
        String description = required(data, "description", errors);
        BigDecimal amount = null;
        if (price != null) {
            try {
                amount = new BigDecimal(price.trim());
            } catch (NumberFormatException e) {
                addError(errors, "price", "A valid number is required.");
            }
        }
        failIfAny(errors);
        item.name = name;
        item.price = amount;
        item.location = location;
        item.category = category;
        item.description = description;
    }

    /** The files image<first> .. image<first+count-1>, or a 400 naming the first one missing. */
    private static List<Multipart.Part> numberedImages(Multipart form, int first, int count) {
        List<Multipart.Part> files = new ArrayList<>();
        for (int i = first; i < first + count; i++) {
            Multipart.Part file = form.part("image" + i);
            if (file == null || file.data().length == 0) {
                throw badRequest("images", "The picture image" + i + " is missing.");
            }
            files.add(file);
        }
        return files;
    }

    private static int count(JSONObject data, String field) {
        try {
            return Integer.parseInt(data.optString(field, "").trim());
        } catch (NumberFormatException e) {
            throw badRequest(field, "A valid integer is required.");
        }
    }

    private Image newImage(Multipart.Part file) {
        Image image = new Image();
        image.id = nextImageId++;
        image.file = store(file);
        image.mediaPath = "uploads/" + image.file.getFileName();
        return image;
    }

    /** SellFragment: itemparameters {item, price, location, category, description, token, index}, files image0.. */
    private Reply uploadItem(Multipart form) {
        JSONObject data = itemParameters(form);
        User user = userForToken(data.optString("token", null));
        Item item = new Item();
        readItemFields(data, item);
        int index = count(data, "index");
        if (index < 1) {
            throw badRequest("images", "Upload at least one picture.");
        }
        List<Multipart.Part> files = numberedImages(form, 0, index);
        item.id = nextItemId++;
        item.owner = user;
        for (Multipart.Part file : files) {
            item.images.add(newImage(file));
        }
        items.put(item.id, item);
        return Reply.ok(object("id", item.id));
    }

    /**
     * EditActivity: itemparameters {"item_data": {item, id, new_picture, price, location, category,
     * description, token, index}, "delete": {"delete1": imageId, ...}}, files image1..image<new_picture>.
     */
    private Reply editItem(Multipart form) {
        JSONObject parameters = itemParameters(form);
        JSONObject data = parameters.optJSONObject("item_data");
        if (data == null) {
            throw badRequest("item_data", "This field is required.");
        }
        User user = userForToken(data.optString("token", null));
        Item item = owned(findItem(data.optString("id", "")), user);
        Item edited = new Item();
        readItemFields(data, edited);
        int newPictures = count(data, "new_picture");
        List<Multipart.Part> files = numberedImages(form, 1, Math.max(newPictures, 0));

        List<Image> removed = new ArrayList<>();
        JSONObject deletions = parameters.optJSONObject("delete");
        if (deletions != null) {
            for (Iterator<String> keys = deletions.keys(); keys.hasNext(); ) {
                String imageId = deletions.optString(keys.next());
                Image image = item.images.stream()
                        .filter(candidate -> String.valueOf(candidate.id).equals(imageId.trim()))
                        .findFirst()
                        .orElseThrow(() -> badRequest("delete", "Image " + imageId + " is not a picture of this item."));
                removed.add(image);
            }
        }
        if (item.images.size() - removed.size() + files.size() < 1) {
            throw badRequest("images", "Upload at least one picture.");
        }
        for (Image image : removed) {
            item.images.remove(image);
            deleteFile(image.file);
        }
        for (Multipart.Part file : files) {
            item.images.add(newImage(file));
        }
        item.name = edited.name;
        item.price = edited.price;
        item.location = edited.location;
        item.category = edited.category;
        item.description = edited.description;
        return Reply.ok(object("detail", "Item updated."));
    }

    // ---- files ----

    /** Saves an upload in the temporary folder under a new name that keeps its extension. */
    private Path store(Multipart.Part file) {
        String extension = extension(file);
        Path path = uploadDir.resolve("file" + (nextFileNumber++) + extension);
        try {
            Files.write(path, file.data());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        path.toFile().deleteOnExit();
        return path;
    }

    private static String extension(Multipart.Part file) {
        String name = file.filename() == null ? "" : file.filename();
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) {
            return name.substring(dot).toLowerCase();
        }
        String type = file.contentType() == null ? "" : file.contentType().toLowerCase();
        if (type.startsWith("image/png")) {
            return ".png";
        }
        if (type.startsWith("image/jpeg")) {
            return ".jpg";
        }
        return ".bin";
    }

    private static void deleteFile(Path file) {
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            // left for the JVM exit clean-up
        }
    }

    /** /media/uploads/<name> from the temporary folder, any other /media/<path> from the class path. */
    private Reply media(String path) {
        if (path.startsWith("uploads/")) {
            Path file = uploadDir.resolve(path.substring("uploads/".length()));
            if (!Files.isRegularFile(file)) {
                throw notFound();
            }
            return fileReply(file);
        }
        try (InputStream in = resource("media/" + path)) {
            if (in == null) {
                throw notFound();
            }
            return new Reply(200, contentType(path), in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Reply fileReply(Path file) {
        try {
            return new Reply(200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
        } catch (IOException e) {
            throw notFound();
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        return "application/octet-stream";
    }
}
