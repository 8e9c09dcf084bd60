// A stand-in for the library's REST server, written for this project (see the class comment below).
package libraryserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the library's REST server (every endpoint of the app's ApiService), for the tests
 * and the start command. Plain JDK HttpServer and Gson; state lives in memory and is seeded at
 * start from seed.json beside this file (read from the path in system property
 * library.server.seed, else stubs/library-server/seed.json relative to the working directory -
 * the Maven base dir - else from the class path).
 *
 * Seeded accounts, all with password "Password123!" (sign in with username, e-mail or ID number):
 *   juan  - Juan Dela Cruz, juan.delacruz@campus.example: fully set up (loans, one overdue and
 *           two returned, reservations, a cart row, notices, forum posts, e-book uploads, a paid fine)
 *   maria - Maria Santos, maria.santos@campus.example: privacy consent still missing
 *   ana   - Ana Reyes (faculty), ana.reyes@campus.example: forum author
 * Master-list e-mails not yet registered: pedro.garcia@campus.example, liza.mendoza@campus.example.
 *
 * One-time codes are "mailed" by printing "[mail] to <e-mail>: ..." and kept for lastMail and
 * lastCode. A new sign-in ends the borrower's earlier sessions (their token then answers 401).
 * Wrong credentials answer 422 (not 401, which the app treats as an ended session).
 * Tests: start(0), baseUrl(), lastCode(email), addNotification(...), deactivate(...), stop(); the
 * library's own acts: lend(...), setReservationStatus(...), reviewReport(...), addFine(...).
 * main() starts it on system property library.server.port (default 8080).
 */
public final class LibraryServer {

    // ---------------------------------------------------------------- state

    static final class BookRec {
        String isbn, title, author, category, subject, publisher, ddc, edition, location, callNumber,
                year, description;
        LocalDate accession;
        int copies, archived, previews;
        boolean cover;
    }

    static final class Borrower {
        int id, roleId, version, photoVersion;
        String username, password, email, uniqueId, firstName, lastName, program, deviceToken;
        boolean privacyAccepted, active = true;
        String deactivatedReason;
        byte[] photo;
        String photoType;

        String name() { return firstName + " " + lastName; }
    }

    static final class MasterEntry {
        int id, roleId;
        String email, uniqueId, firstName, lastName, program;
    }

    static final class Loan {
        int id, borrowerId;
        String isbn;
        LocalDate borrowed, due, returned;
        Integer reservationId;
    }

    static final class Reservation {
        int id, borrowerId, quantity;
        String isbn, status, rejectionReason;
        LocalDate created, pickupDate;
        LocalTime pickupTime;

        boolean active() { return status.equals("Pending") || status.equals("Ready for Pickup"); }
    }

    static final class CartRow {
        int id, borrowerId, quantity;
        String isbn;
    }

    static final class FineRecord {
        int loanId;
        String penaltyType, remarks;
        double fineAmount, amountPaid;
        boolean waived; // the library dismissed what was still owed
        List<Map<String, Object>> payments = new ArrayList<>();
    }

    static final class Report {
        int id, borrowerId, loanId, quantity, photos;
        String type, description, status, remarks;
        Double penalty;
        Boolean settled;
        LocalDate reported;
    }

    static final class Notice {
        int id, borrowerId;
        String title, message, type, link;
        LocalDateTime createdAt;
        boolean read;
    }

    static final class Post {
        int id, authorId;
        String title, body, resourceUrl, isbn;
        LocalDateTime createdAt;
        Set<Integer> likes = new HashSet<>();
    }

    static final class Comment {
        int id, postId, authorId;
        Integer parentId;
        String body;
        LocalDateTime createdAt;
        Set<Integer> likes = new HashSet<>();
    }

    static final class EBookRec {
        int id;
        Integer uploaderId;
        String title, author, description, category, accessLevel, status, remarks;
        boolean allowDownload;
        LocalDate uploaded;
        byte[] pdf;
    }

    private final Map<String, BookRec> books = new LinkedHashMap<>();
    private final Set<String> categories = new TreeSet<>();
    private final Map<Integer, Borrower> borrowers = new LinkedHashMap<>();
    private final List<MasterEntry> masterList = new ArrayList<>();
    private final List<Loan> loans = new ArrayList<>();
    private final List<Reservation> reservations = new ArrayList<>();
    private final List<CartRow> cart = new ArrayList<>();
    private final List<FineRecord> fines = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<EBookRec> ebooks = new ArrayList<>();

    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, List<String>> mailbox = new HashMap<>();
    private final Map<Integer, String> registrationCodes = new HashMap<>();
    private final Set<Integer> verifiedMasterIds = new HashSet<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();

    // Borrowing policy
    private int maxBooks, borrowDays, daysAhead, holdDays;
    private LocalTime openTime, closeTime;
    private List<String> pickupTimes = new ArrayList<>();
    private double finePerDay;

    private int nextId = 1000; // ids for new rows, above every seeded id
    private String base = "";  // base URL of the request being answered

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService executor;

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TWELVE = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);

    // ---------------------------------------------------------------- API for tests and main

    /** Starts a server seeded from seed.json on 127.0.0.1; port 0 picks a free port. */
    public static LibraryServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true"); // cover and preview images are drawn off-screen
        LibraryServer s = new LibraryServer();
        s.seed();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "library-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last message "mailed" to email, or null. */
    public synchronized String lastMail(String email) {
        List<String> box = mailbox.get(email.trim().toLowerCase(Locale.ROOT));
        return box == null || box.isEmpty() ? null : box.get(box.size() - 1);
    }

    /** The six-digit code in the last message mailed to email, or null. */
    public synchronized String lastCode(String email) {
        String mail = lastMail(email);
        if (mail == null) return null;
        Matcher m = Pattern.compile("\\b(\\d{6})\\b").matcher(mail);
        return m.find() ? m.group(1) : null;
    }

    /** Adds an unread notice for username (as the library would) and returns its id. */
    public synchronized int addNotification(String username, String title, String message, String type, String link) {
        return notify(borrowerByUsername(username).id, title, message, type, link);
    }

    /** Deactivates username: its sign-ins fail and its tokens answer 401 with deactivated:true. */
    public synchronized void deactivate(String username, String reason) {
        Borrower b = borrowerByUsername(username);
        b.active = false;
        b.deactivatedReason = reason;
    }

    /** Lends isbn to username at the circulation desk (dates in days from today); returns the loan id. */
    public synchronized int lend(String username, String isbn, int borrowedDays, int dueDays) {
        Loan l = new Loan();
        l.id = nextId++;
        l.borrowerId = borrowerByUsername(username).id;
        l.isbn = isbn;
        l.borrowed = today().plusDays(borrowedDays);
        l.due = today().plusDays(dueDays);
        loans.add(l);
        touch(l.borrowerId);
        return l.id;
    }

    /** The librarian sets a reservation's status ("Rejected" with its reason, "Expired", ...). */
    public synchronized void setReservationStatus(int id, String status, String rejectionReason) {
        for (Reservation res : reservations) {
            if (res.id != id) continue;
            res.status = status;
            res.rejectionReason = rejectionReason;
            touch(res.borrowerId);
        }
    }

    /** The librarian's review of an incident report: status, remarks and any penalty. */
    public synchronized void reviewReport(int id, String status, String remarks, Double penalty, Boolean settled) {
        for (Report rep : reports) {
            if (rep.id != id) continue;
            rep.status = status;
            rep.remarks = remarks;
            rep.penalty = penalty;
            rep.settled = settled;
            touch(rep.borrowerId);
        }
    }

    /** A fine the librarian records on a loan: its type, amount, what was paid, and whether the rest was waived. */
    public synchronized void addFine(int loanId, String penaltyType, double amount, double paid, boolean waived) {
        FineRecord f = new FineRecord();
        f.loanId = loanId;
        f.penaltyType = penaltyType;
        f.fineAmount = amount;
        f.amountPaid = paid;
        f.waived = waived;
        if (paid > 0) f.payments.add(obj("PaidAt", today().toString(), "Amount", paid, "Source", "Cash at circulation desk"));
        fines.add(f);
        touch(loan(loanId).borrowerId);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("library.server.port", "8080"));
        LibraryServer s = start(port);
        System.out.println("Library server stand-in listening on " + s.baseUrl());
        System.out.println("Sign in as juan / Password123! (privacy consent pending: maria / Password123!)");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static final class Fail extends RuntimeException {
        final int status;
        final Map<String, Object> body;

        Fail(int status, Map<String, Object> body) {
            super(String.valueOf(body.get("message")));
            this.status = status;
            this.body = body;
        }
    }

    static final class Res {
        int status = 200;
        Object json;
        byte[] bytes;
        String type;
        String disposition;
    }

    final class Req {
        final HttpExchange ex;
        final String method, path, contentType;
        final Map<String, List<String>> query = new HashMap<>();
        final byte[] body;
        Borrower me;
        private JsonObject json;
        private List<Multipart.Part> parts;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            path = ex.getRequestURI().getPath();
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
                }
            }
        }

        String q(String key) {
            List<String> v = query.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> qs(String key) { return query.getOrDefault(key, new ArrayList<>()); }

        boolean isMultipart() { return contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/"); }

        JsonObject json() {
            if (json == null) {
                try {
                    JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    json = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                } catch (RuntimeException e) {
                    json = new JsonObject();
                }
            }
            return json;
        }

        List<Multipart.Part> parts() {
            if (parts == null) parts = Multipart.parse(contentType, body);
            return parts;
        }

        Multipart.Part part(String name) {
            for (Multipart.Part p : parts()) if (p.name.equals(name)) return p;
            return null;
        }

        /** A form field (multipart) or a JSON key, as text; null when absent. */
        String field(String name) {
            if (isMultipart()) {
                Multipart.Part p = part(name);
                return p == null ? null : p.text();
            }
            return str(json(), name);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                String host = ex.getRequestHeaders().getFirst("Host");
                base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
                res = route(r);
            }
        } catch (Fail f) {
            res = json(f.status, f.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = json(500, msg(false, "Server error: " + e));
        }
        byte[] out = res.bytes != null ? res.bytes : gson.toJson(res.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", res.bytes != null ? res.type : "application/json; charset=utf-8");
        if (res.disposition != null) ex.getResponseHeaders().set("Content-Disposition", res.disposition);
        ex.sendResponseHeaders(res.status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    /**
     * Routes "METHOD path" with each numeric path segment replaced by '#'; the numbers are the
     * ids. Public routes first, then the ones that need a bearer token.
     */
    private Res route(Req r) {
        if (r.path.startsWith("/files/")) return file(r.path.substring("/files/".length()));
        if (r.path.equals("/privacy")) return privacyPage();
        if (!r.path.startsWith("/v1/")) throw fail(404, "Not found.");

        List<Integer> ids = new ArrayList<>();
        StringBuilder key = new StringBuilder(r.method).append(' ');
        String[] segs = r.path.substring(4).split("/");
        for (int i = 0; i < segs.length; i++) {
            if (i > 0) key.append('/');
            if (segs[i].matches("\\d{1,9}")) {
                ids.add(Integer.parseInt(segs[i]));
                key.append('#');
            } else {
                key.append(segs[i]);
            }
        }
        int id = ids.isEmpty() ? 0 : ids.get(0);

        switch (key.toString()) {
            case "POST login": return login(r);
            case "POST register/send-otp": return sendRegistrationOtp(r);
            case "POST register/verify-otp": return verifyRegistrationOtp(r);
            case "POST register/create-account": return createAccount(r);
            case "POST forgot-password": return forgotPassword(r);
            case "POST reset-password": return resetPassword(r);
            case "GET books": return books(r);
            case "GET availability": return availability(r);
            case "GET ebooks/#/pdf": return ebookPdf(r, id);
            case "GET profile-picture/#": return profilePicture(id);
            default: break;
        }

        r.me = auth(r);
        switch (key.toString()) {
            case "POST logout": return logout(r);
            case "POST change-password": return changePassword(r);
            case "POST privacy-consent": return acceptPrivacy(r);
            case "GET borrowing-policy": return policy(r);
            case "GET recommendations/dashboard": return recommendations(r);
            case "POST reservations": return reserve(r);
            case "GET my-reservations/#": return myReservations(r, id);
            case "POST reservations/#/cancel": return cancelReservation(r, id);
            case "GET borrowed-books": return borrowedBooks(r);
            case "GET borrower/#/history": return history(r, id);
            case "GET borrower/#/fines": return fines(r, id);
            case "GET borrower/#/incident-reports": return incidentReports(r, id);
            case "POST incident-reports": return submitIncidentReport(r);
            case "DELETE incident-reports/#": return cancelIncidentReport(r, id);
            case "GET cart": return cartList(r);
            case "POST cart": return cartAdd(r);
            case "PUT cart/#": return cartUpdate(r, id);
            case "DELETE cart/#": return cartRemove(r, id);
            case "GET notifications/#": return notifications(r, id);
            case "POST notifications/#/read": return markRead(r, id);
            case "POST notifications/read-all": return markAllRead(r);
            case "POST device-token": return deviceToken(r);
            case "GET menu-badges": return menuBadges(r);
            case "GET forum": return forumList(r);
            case "POST forum": return forumPost(r);
            case "POST forum/#/comments": return forumComment(r, id);
            case "POST forum/#/like": return likePost(r, id, true);
            case "DELETE forum/#/like": return likePost(r, id, false);
            case "POST forum/comments/#/like": return likeComment(r, id, true);
            case "DELETE forum/comments/#/like": return likeComment(r, id, false);
            case "GET ebooks": return ebookList(r);
            case "POST ebooks": return ebookUpload(r);
            case "GET ebooks/my-uploads": return myUploads(r);
            case "POST profile-picture": return uploadProfilePicture(r);
            case "DELETE profile-picture": return removeProfilePicture(r);
            default: throw fail(404, "Not found.");
        }
    }

    private Borrower auth(Req r) {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        String token = h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : null;
        Integer id = token == null ? null : tokens.get(token);
        if (id == null) throw fail(401, "Unauthenticated. Please sign in again.");
        Borrower b = borrowers.get(id);
        if (!b.active) {
            Map<String, Object> body = msg(false, b.deactivatedReason);
            body.put("deactivated", true);
            throw new Fail(401, body);
        }
        return b;
    }

    // ---------------------------------------------------------------- sign-in, registration, passwords

    private Res login(Req r) {
        String user = trim(str(r.json(), "username"));
        String password = str(r.json(), "password");
        if (user == null || password == null || password.isEmpty()) {
            throw fail(422, "Please enter your username and password.");
        }
        Borrower b = null;
        for (Borrower x : borrowers.values()) {
            if (x.username.equalsIgnoreCase(user) || x.email.equalsIgnoreCase(user) || x.uniqueId.equalsIgnoreCase(user)) b = x;
        }
        // 422 rather than 401, so the app never takes a wrong password for an ended session.
        if (b == null || !b.password.equals(password)) throw fail(422, "Invalid username or password.");
        if (!b.active) throw fail(403, b.deactivatedReason);

        // One session per borrower: a new sign-in ends the others.
        final int bid = b.id;
        tokens.values().removeIf(v -> v == bid);
        String token = newToken();
        tokens.put(token, b.id);

        Map<String, Object> out = msg(true, "Login successful.");
        out.put("token", token);
        out.put("borrower", obj("BorrowerID", b.id, "UniqueID", b.uniqueId, "FirstName", b.firstName,
                "LastName", b.lastName, "Email", b.email, "Program", b.program,
                "ProfilePictureUrl", photoUrl(b), "BorrowerRoleID", b.roleId));
        out.put("privacy_accepted", b.privacyAccepted);
        out.put("privacy_notice_url", base + "privacy");
        return ok(out);
    }

    private Res logout(Req r) {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        tokens.remove(h.substring(7).trim());
        return ok(msg(true, "You have been signed out."));
    }

    private Res sendRegistrationOtp(Req r) {
        String email = lower(trim(str(r.json(), "email")));
        if (email == null) throw fail(422, "Please enter your e-mail address.");
        MasterEntry entry = masterByEmail(email);
        if (entry == null) throw fail(404, "This e-mail is not on the library's list of students and staff.");
        if (borrowerByEmail(email) != null) throw fail(409, "An account already exists for this e-mail. Please sign in.");
        String code = newCode();
        registrationCodes.put(entry.id, code);
        verifiedMasterIds.remove(entry.id);
        mail(email, "Your library registration code is " + code);
        Map<String, Object> out = msg(true, "We sent a 6-digit code to " + email + ".");
        out.put("master_list_id", entry.id);
        return ok(out);
    }

    private Res verifyRegistrationOtp(Req r) {
        int id = integer(r.json(), "master_list_id", 0);
        String otp = trim(str(r.json(), "otp"));
        String code = registrationCodes.get(id);
        if (code == null || !code.equals(otp)) throw fail(422, "Invalid or expired code.");
        registrationCodes.remove(id);
        verifiedMasterIds.add(id);
        return ok(msg(true, "E-mail verified."));
    }

    private Res createAccount(Req r) {
        JsonObject j = r.json();
        int id = integer(j, "master_list_id", 0);
        MasterEntry entry = null;
        for (MasterEntry m : masterList) if (m.id == id) entry = m;
        if (entry == null) throw fail(404, "This registration was not found. Please start again.");
        if (borrowerByEmail(entry.email) != null) throw fail(409, "An account already exists for this e-mail. Please sign in.");
        if (!verifiedMasterIds.contains(id)) throw fail(422, "Please verify your e-mail first.");
        String password = str(j, "password");
        checkNewPassword(password, str(j, "password_confirmation"));
        if (!bool(j, "privacy_consent")) throw fail(422, "Please accept the privacy notice to continue.");

        Borrower b = new Borrower();
        b.id = 1;
        for (Borrower x : borrowers.values()) b.id = Math.max(b.id, x.id + 1);
        b.username = entry.email.substring(0, entry.email.indexOf('@'));
        b.password = password;
        b.email = entry.email;
        b.uniqueId = entry.uniqueId;
        b.firstName = entry.firstName;
        b.lastName = entry.lastName;
        b.program = entry.program;
        b.roleId = entry.roleId;
        b.privacyAccepted = true;
        borrowers.put(b.id, b);
        verifiedMasterIds.remove(id);
        return ok(msg(true, "Your account was created. Sign in with your e-mail address and password."));
    }

    private Res forgotPassword(Req r) {
        String email = lower(trim(str(r.json(), "email")));
        if (email == null) throw fail(422, "Please enter your e-mail address.");
        Borrower b = borrowerByEmail(email);
        if (b == null) throw fail(404, "We could not find an account with that e-mail.");
        String code = newCode();
        resetCodes.put(email, code);
        mail(email, "Your password reset code is " + code);
        return ok(msg(true, "A verification code was sent to your e-mail."));
    }

    private Res resetPassword(Req r) {
        JsonObject j = r.json();
        String email = lower(trim(str(j, "email")));
        String code = trim(str(j, "code"));
        Borrower b = email == null ? null : borrowerByEmail(email);
        if (b == null || code == null || !code.equals(resetCodes.get(email))) throw fail(422, "Invalid or expired code.");
        String password = str(j, "password");
        checkNewPassword(password, str(j, "password_confirmation"));
        b.password = password;
        resetCodes.remove(email);
        tokens.values().removeIf(v -> v == b.id);
        return ok(msg(true, "Your password was reset. You can now sign in."));
    }

    private Res changePassword(Req r) {
        JsonObject j = r.json();
        if (!r.me.password.equals(str(j, "current_password"))) throw fail(422, "The current password is incorrect.");
        String password = str(j, "new_password");
        checkNewPassword(password, str(j, "new_password_confirmation"));
        if (password.equals(r.me.password)) throw fail(422, "Choose a new password that differs from the one you use now.");
        r.me.password = password;
        return ok(msg(true, "Your password has been changed."));
    }

    private void checkNewPassword(String password, String confirmation) {
        if (password == null || password.length() < 8) throw fail(422, "The password must be at least 8 characters.");
        if (!password.matches(".*[A-Za-z].*") || !password.matches(".*\\d.*")) {
            throw fail(422, "The password must contain both letters and numbers.");
        }
        if (!password.equals(confirmation)) throw fail(422, "The password confirmation does not match.");
    }

    private Res acceptPrivacy(Req r) {
        r.me.privacyAccepted = true;
        return ok(msg(true, "Thank you. Your consent was recorded."));
    }

    // ---------------------------------------------------------------- catalogue

    private Res books(Req r) {
        String search = lower(trim(r.q("search")));
        String field = r.q("field") != null ? r.q("field") : "all";
        String category = trim(r.q("category"));
        String availability = trim(r.q("availability"));
        String sort = r.q("sort") != null ? r.q("sort") : "newest";
        int page = Math.max(1, parseInt(r.q("page"), 1));

        List<BookRec> found = new ArrayList<>();
        for (BookRec b : books.values()) {
            if (search != null && !matches(b, field, search)) continue;
            if (category != null && !category.equalsIgnoreCase(b.category)) continue;
            if ("available".equals(availability) && available(b) < 1) continue;
            if ("unavailable".equals(availability) && available(b) > 0) continue;
            found.add(b);
        }
        Comparator<BookRec> order;
        switch (sort) {
            case "title": order = Comparator.comparing(b -> b.title.toLowerCase(Locale.ROOT)); break;
            case "author": order = Comparator.comparing((BookRec b) -> b.author.toLowerCase(Locale.ROOT)).thenComparing(b -> b.title); break;
            case "year": order = Comparator.comparing((BookRec b) -> parseInt(b.year, 0)).reversed(); break;
            default: order = Comparator.comparing((BookRec b) -> b.accession).reversed(); break;
        }
        found.sort(order);

        int perPage = 10;
        int lastPage = Math.max(1, (found.size() + perPage - 1) / perPage);
        List<Object> data = new ArrayList<>();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) data.add(bookJson(found.get(i)));
        Set<String> cats = new TreeSet<>(categories);
        for (BookRec b : books.values()) cats.add(b.category);
        return ok(obj("success", true,
                "books", obj("data", data, "current_page", page, "last_page", lastPage, "per_page", perPage, "total", found.size()),
                "categories", new ArrayList<>(cats)));
    }

    private static boolean matches(BookRec b, String field, String term) {
        switch (field) {
            case "title": return has(b.title, term);
            case "author": return has(b.author, term);
            case "isbn": return has(b.isbn, term.replace("-", ""));
            case "shelf": return has(b.location, term);
            case "ddc": return has(b.ddc, term) || has(b.callNumber, term);
            case "publisher": return has(b.publisher, term);
            default:
                return has(b.title, term) || has(b.author, term) || has(b.isbn, term.replace("-", ""))
                        || has(b.subject, term) || has(b.publisher, term) || has(b.category, term)
                        || has(b.location, term) || has(b.ddc, term) || has(b.callNumber, term);
        }
    }

    private static boolean has(String value, String term) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(term);
    }

    private Res availability(Req r) {
        List<String> isbns = new ArrayList<>(r.qs("isbn[]"));
        isbns.addAll(r.qs("isbn"));
        LocalDate date = r.q("date") == null || r.q("date").isEmpty() ? today() : parseDate(r.q("date"));
        if (date == null) throw fail(422, "Invalid date.");
        String dateError = dateError(date);
        List<Object> items = new ArrayList<>();
        for (String isbn : isbns) {
            BookRec b = books.get(isbn);
            if (b == null) {
                items.add(obj("isbn", isbn, "dateError", "Book not found."));
                continue;
            }
            int borrowed = borrowedOn(b, date);
            int reserved = reservedOn(b, date);
            int available = Math.max(0, b.copies - b.archived - borrowed - reserved);
            String expected = null;
            if (available < 1) {
                LocalDate next = null;
                for (Loan l : loans) {
                    if (l.isbn.equals(b.isbn) && l.returned == null && (next == null || l.due.isBefore(next))) next = l.due;
                }
                if (next != null) {
                    expected = next.isBefore(today()) ? "A borrowed copy is overdue; expected back soon"
                            : "Expected back by " + next.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US));
                }
            }
            items.add(obj("isbn", b.isbn, "total", b.copies, "borrowed", borrowed, "reserved", reserved,
                    "available", dateError != null ? 0 : available, "archived", b.archived,
                    "expectedReturnLabel", expected, "dateError", dateError));
        }
        return ok(obj("success", true, "date", date.toString(), "items", items));
    }

    private Res policy(Req r) {
        int borrowed = currentlyBorrowed(r.me.id);
        int reserved = activeReservations(r.me.id);
        return ok(obj("success", true, "maximumBooks", maxBooks, "maximumBorrowDays", borrowDays,
                "reservationDaysAhead", daysAhead, "pickupHoldDays", holdDays,
                "libraryOpenTime", openTime.toString(), "libraryCloseTime", closeTime.toString(),
                "pickupTimes", pickupTimes, "finePerDay", finePerDay,
                "currentlyBorrowed", borrowed, "activeReservations", reserved,
                "remainingAllowed", Math.max(0, maxBooks - borrowed - reserved)));
    }

    private Res recommendations(Req r) {
        Set<String> mine = new HashSet<>();
        Map<String, Integer> byCategory = new HashMap<>();
        for (Loan l : loans) {
            if (l.borrowerId != r.me.id) continue;
            mine.add(l.isbn);
            byCategory.merge(books.get(l.isbn).category, 1, Integer::sum);
        }
        for (Reservation res : reservations) if (res.borrowerId == r.me.id && res.active()) mine.add(res.isbn);
        List<BookRec> picks = new ArrayList<>();
        for (BookRec b : books.values()) if (!mine.contains(b.isbn)) picks.add(b);
        picks.sort(Comparator.comparing((BookRec b) -> -byCategory.getOrDefault(b.category, 0))
                .thenComparing(b -> -timesBorrowed(b.isbn)).thenComparing(b -> b.title));
        List<Object> list = new ArrayList<>();
        List<String> reasons = new ArrayList<>();
        for (BookRec b : picks.subList(0, Math.min(6, picks.size()))) {
            list.add(bookJson(b));
            reasons.add(byCategory.containsKey(b.category) ? "Because you borrowed " + b.category + " books"
                    : timesBorrowed(b.isbn) > 0 ? "Popular with other borrowers" : "New in the library");
        }
        return ok(obj("success", true, "title", byCategory.isEmpty() ? "Popular in the library" : "Recommended for you",
                "books", list, "reasons", reasons));
    }

    // ---------------------------------------------------------------- reservations and loans

    private Res reserve(Req r) {
        JsonObject j = r.json();
        BookRec b = books.get(str(j, "ISBN"));
        if (b == null) throw fail(404, "Book not found.");
        int qty = integer(j, "Quantity", 1);
        if (qty < 1) throw fail(422, "Quantity must be at least 1.");
        LocalDate date = parseDate(str(j, "PickupDate"));
        if (date == null) throw fail(422, "Please choose a pickup date.");
        String dateError = dateError(date);
        if (dateError != null) throw fail(422, dateError);
        LocalTime time = parseTime(str(j, "PickupTime"));
        if (time == null) throw fail(422, "Please choose a pickup time.");
        if (time.equals(LocalTime.NOON)) throw fail(422, "12:00 PM is the lunch break. Please choose another pickup time.");
        if (!pickupLocalTimes().contains(time)) throw fail(422, "Please choose one of the library's pickup times.");
        CartRow row = null;
        if (j.has("ReservationCartID") && !j.get("ReservationCartID").isJsonNull()) {
            row = ownCartRow(r.me, integer(j, "ReservationCartID", 0));
        }
        int used = currentlyBorrowed(r.me.id) + activeReservations(r.me.id);
        if (used + qty > maxBooks) {
            throw fail(422, "You can have at most " + maxBooks + " books borrowed or reserved at a time. You can reserve "
                    + Math.max(0, maxBooks - used) + " more.");
        }
        int available = Math.max(0, b.copies - b.archived - borrowedOn(b, date) - reservedOn(b, date));
        if (qty > available) {
            throw fail(422, available == 0 ? "No copy of \"" + b.title + "\" is available on " + date + "."
                    : "Only " + available + " " + (available == 1 ? "copy" : "copies") + " of \"" + b.title + "\" available on " + date + ".");
        }
        Reservation res = new Reservation();
        res.id = nextId++;
        res.borrowerId = r.me.id;
        res.isbn = b.isbn;
        res.quantity = qty;
        res.created = today();
        res.pickupDate = date;
        res.pickupTime = time;
        res.status = "Pending";
        reservations.add(res);
        if (row != null) cart.remove(row);
        touch(r.me.id);
        Map<String, Object> out = msg(true, "Reservation submitted for \"" + b.title + "\". The librarian will review it.");
        out.put("reservationId", res.id);
        return ok(out);
    }

    private Res myReservations(Req r, int borrowerId) {
        own(r, borrowerId);
        List<Reservation> mine = new ArrayList<>();
        for (Reservation res : reservations) if (res.borrowerId == borrowerId) mine.add(res);
        mine.sort(Comparator.comparing((Reservation x) -> x.created).thenComparing(x -> x.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Reservation res : mine) out.add(reservationJson(res));
        return ok(out);
    }

    private Res cancelReservation(Req r, int id) {
        Reservation res = null;
        for (Reservation x : reservations) if (x.id == id && x.borrowerId == r.me.id) res = x;
        if (res == null) throw fail(404, "Reservation not found.");
        if (!res.status.equals("Pending")) throw fail(422, "Only a pending reservation can be cancelled.");
        res.status = "Cancelled";
        touch(r.me.id);
        return ok(msg(true, "Your reservation was cancelled."));
    }

    private Res borrowedBooks(Req r) {
        List<Object> out = new ArrayList<>();
        for (Loan l : loans) if (l.borrowerId == r.me.id && l.returned == null) out.add(loanJson(l));
        return ok(obj("success", true, "borrowedBooks", out));
    }

    private Res history(Req r, int borrowerId) {
        own(r, borrowerId);
        List<Loan> returned = new ArrayList<>();
        for (Loan l : loans) if (l.borrowerId == borrowerId && l.returned != null) returned.add(l);
        returned.sort(Comparator.comparing((Loan l) -> l.returned).reversed());
        List<Object> out = new ArrayList<>();
        for (Loan l : returned) out.add(loanJson(l));
        return ok(out);
    }

    private Res fines(Req r, int borrowerId) {
        own(r, borrowerId);
        double outstanding = 0, paid = 0;
        boolean applies = lateFinesApply(borrowerId);
        List<Object> overdue = new ArrayList<>();
        for (Loan l : loans) {
            if (l.borrowerId != borrowerId || l.returned != null || !l.due.isBefore(today())) continue;
            long days = ChronoUnit.DAYS.between(l.due, today());
            double amount = applies ? days * finePerDay : 0;
            outstanding += amount;
            overdue.add(obj("TransactionID", l.id, "book", shortBook(l.isbn), "DueDate", l.due.toString(),
                    "BorrowDate", l.borrowed.toString(), "DaysOverdue", days, "FineAmount", amount,
                    "Rate", finePerDay, "FineApplies", applies));
        }
        List<Object> history = new ArrayList<>();
        for (FineRecord f : fines) {
            Loan l = loan(f.loanId);
            if (l == null || l.borrowerId != borrowerId) continue;
            double unpaid = Math.max(0, f.fineAmount - f.amountPaid);
            double owed = f.waived ? 0 : unpaid;
            long daysLate = l.returned != null && l.returned.isAfter(l.due) ? ChronoUnit.DAYS.between(l.due, l.returned) : 0;
            String type = f.penaltyType == null ? "" : f.penaltyType.toLowerCase(Locale.ROOT);
            outstanding += owed;
            paid += f.amountPaid;
            history.add(obj("TransactionID", l.id, "book", shortBook(l.isbn), "BorrowDate", l.borrowed.toString(),
                    "DueDate", l.due.toString(), "ReturnDate", l.returned == null ? null : l.returned.toString(),
                    "FineAmount", f.fineAmount, "TotalFine", f.fineAmount, "AmountPaid", f.amountPaid,
                    "Outstanding", owed, "IsPaid", owed == 0, "Waived", f.waived,
                    "WaivedAmount", f.waived ? unpaid : 0.0,
                    "PenaltyType", f.penaltyType, "WasOverdue", daysLate > 0, "DaysLate", daysLate,
                    "OverdueCharge", type.startsWith("overdue") ? daysLate * finePerDay : 0.0,
                    "DamagePenalty", type.startsWith("damage") ? f.fineAmount : 0.0,
                    "LostPenalty", type.startsWith("lost") ? f.fineAmount : 0.0,
                    "Remarks", f.remarks, "Payments", f.payments));
        }
        return ok(obj("success", true, "totalOutstanding", outstanding, "totalPaid", paid,
                "overdueBooks", overdue, "paymentHistory", history));
    }

    /** Late fines are charged to students (role 1) only, as the app tells faculty. */
    private boolean lateFinesApply(int borrowerId) {
        return borrowers.get(borrowerId).roleId == 1;
    }

    // ---------------------------------------------------------------- incident reports

    private Res incidentReports(Req r, int borrowerId) {
        own(r, borrowerId);
        List<Object> out = new ArrayList<>();
        for (int i = reports.size() - 1; i >= 0; i--) {
            Report rep = reports.get(i);
            if (rep.borrowerId != borrowerId) continue;
            Loan l = loan(rep.loanId);
            out.add(obj("IncidentID", rep.id, "TransactionID", rep.loanId, "Type", rep.type,
                    "Description", rep.description, "Quantity", rep.quantity, "Photos", rep.photos,
                    "Status", rep.status, "Remarks", rep.remarks, "PenaltyAmount", rep.penalty,
                    "PenaltySettled", rep.settled, "DateReported", rep.reported.toString(),
                    "DueDate", l.due.toString(), "book", shortBook(l.isbn)));
        }
        return ok(out);
    }

    /** JSON body or multipart form with Photos[] parts; the same fields either way. */
    private Res submitIncidentReport(Req r) {
        Loan l = loan(parseInt(r.field("TransactionID"), 0));
        if (l == null || l.borrowerId != r.me.id) throw fail(404, "This borrowed book was not found on your account.");
        if (l.returned != null) throw fail(422, "This book has already been returned.");
        String type = trim(r.field("Type"));
        if (!"Lost".equalsIgnoreCase(type) && !"Damaged".equalsIgnoreCase(type)) throw fail(422, "Please choose Lost or Damaged.");
        String description = trim(r.field("Description"));
        if (description == null) throw fail(422, "Please describe what happened.");
        int quantity = parseInt(r.field("Quantity"), 1);
        int copies = 0;
        for (Loan x : loans) {
            if (x.borrowerId == r.me.id && x.returned == null && x.isbn.equals(l.isbn) && x.due.equals(l.due)) copies++;
        }
        if (quantity < 1 || quantity > copies) throw fail(422, "You can report between 1 and " + copies + " copies of this book.");
        for (Report rep : reports) {
            if (rep.loanId == l.id && rep.status.equals("Pending")) throw fail(422, "A report for this book is already pending review.");
        }
        int photos = 0;
        for (Multipart.Part p : r.isMultipart() ? r.parts() : new ArrayList<Multipart.Part>()) {
            if (p.name.equals("Photos[]") && p.data.length > 0) photos++;
        }
        Report rep = new Report();
        rep.id = nextId++;
        rep.borrowerId = r.me.id;
        rep.loanId = l.id;
        rep.type = type.substring(0, 1).toUpperCase(Locale.ROOT) + type.substring(1).toLowerCase(Locale.ROOT);
        rep.description = description;
        rep.quantity = quantity;
        rep.photos = photos;
        rep.status = "Pending";
        rep.reported = today();
        reports.add(rep);
        touch(r.me.id);
        return ok(msg(true, "Your report was submitted. The library will review it."));
    }

    private Res cancelIncidentReport(Req r, int id) {
        Report rep = null;
        for (Report x : reports) if (x.id == id && x.borrowerId == r.me.id) rep = x;
        if (rep == null) throw fail(404, "Report not found.");
        if (!rep.status.equals("Pending")) throw fail(422, "Only a pending report can be cancelled.");
        reports.remove(rep);
        touch(r.me.id);
        return ok(msg(true, "Your report was cancelled."));
    }

    // ---------------------------------------------------------------- cart

    private Res cartList(Req r) {
        List<Object> items = new ArrayList<>();
        for (CartRow row : cart) {
            if (row.borrowerId != r.me.id) continue;
            items.add(obj("ReservationCartID", row.id, "ISBN", row.isbn, "Quantity", row.quantity, "book", bookJson(books.get(row.isbn))));
        }
        return ok(obj("success", true, "items", items));
    }

    private Res cartAdd(Req r) {
        BookRec b = books.get(str(r.json(), "ISBN"));
        if (b == null) throw fail(404, "Book not found.");
        int qty = integer(r.json(), "Quantity", 1);
        if (qty < 1) throw fail(422, "Quantity must be at least 1.");
        if (qty > b.copies - b.archived) throw fail(422, "The library has only " + (b.copies - b.archived) + " copies of this book.");
        for (CartRow row : cart) {
            if (row.borrowerId == r.me.id && row.isbn.equals(b.isbn)) throw fail(409, "\"" + b.title + "\" is already in your cart.");
        }
        CartRow row = new CartRow();
        row.id = nextId++;
        row.borrowerId = r.me.id;
        row.isbn = b.isbn;
        row.quantity = qty;
        cart.add(row);
        touch(r.me.id);
        Map<String, Object> out = msg(true, "Added to your cart.");
        out.put("cartCount", cartCount(r.me.id));
        return ok(out);
    }

    private Res cartUpdate(Req r, int id) {
        CartRow row = ownCartRow(r.me, id);
        BookRec b = books.get(row.isbn);
        int qty = integer(r.json(), "Quantity", 0);
        if (qty < 1) throw fail(422, "Quantity must be at least 1.");
        if (qty > b.copies - b.archived) throw fail(422, "The library has only " + (b.copies - b.archived) + " copies of this book.");
        row.quantity = qty;
        touch(r.me.id);
        return ok(msg(true, "Quantity updated."));
    }

    private Res cartRemove(Req r, int id) {
        cart.remove(ownCartRow(r.me, id));
        touch(r.me.id);
        return ok(msg(true, "Removed from your cart."));
    }

    private CartRow ownCartRow(Borrower me, int id) {
        for (CartRow row : cart) if (row.id == id && row.borrowerId == me.id) return row;
        throw fail(404, "This cart item no longer exists.");
    }

    // ---------------------------------------------------------------- notifications and badges

    private Res notifications(Req r, int borrowerId) {
        own(r, borrowerId);
        List<Notice> mine = new ArrayList<>();
        for (Notice n : notices) if (n.borrowerId == borrowerId) mine.add(n);
        mine.sort(Comparator.comparing((Notice n) -> n.createdAt).thenComparing(n -> n.id).reversed());
        List<Object> out = new ArrayList<>();
        int unread = 0;
        for (Notice n : mine) {
            if (!n.read) unread++;
            out.add(obj("NotificationID", n.id, "Title", n.title, "Message", n.message, "Type", n.type,
                    "Link", n.link, "CreatedAt", n.createdAt.format(STAMP), "IsRead", n.read));
        }
        return ok(obj("success", true, "notifications", out, "unreadCount", unread));
    }

    private Res markRead(Req r, int id) {
        for (Notice n : notices) {
            if (n.id == id && n.borrowerId == r.me.id) {
                n.read = true;
                touch(r.me.id);
                return ok(msg(true, "Marked as read."));
            }
        }
        throw fail(404, "Notification not found.");
    }

    private Res markAllRead(Req r) {
        for (Notice n : notices) if (n.borrowerId == r.me.id) n.read = true;
        touch(r.me.id);
        return ok(msg(true, "All notifications marked as read."));
    }

    private Res deviceToken(Req r) {
        String token = trim(str(r.json(), "token"));
        if (token == null) throw fail(422, "The device token is missing.");
        r.me.deviceToken = token;
        return ok(msg(true, "Device registered."));
    }

    private Res menuBadges(Req r) {
        int me = r.me.id;
        int ready = 0, overdue = 0, unpaid = 0, unread = 0, latest = 0;
        for (Reservation res : reservations) if (res.borrowerId == me && res.status.equals("Ready for Pickup")) ready++;
        for (Loan l : loans) if (l.borrowerId == me && l.returned == null && l.due.isBefore(today())) overdue++;
        unpaid = lateFinesApply(me) ? overdue : 0;
        for (FineRecord f : fines) if (loan(f.loanId).borrowerId == me && !f.waived && f.fineAmount > f.amountPaid) unpaid++;
        for (Notice n : notices) {
            if (n.borrowerId != me) continue;
            if (!n.read) unread++;
            latest = Math.max(latest, n.id);
        }
        return ok(obj("success", true, "cartCount", cartCount(me), "readyForPickup", ready, "overdueBooks", overdue,
                "unpaidFines", unpaid, "unreadNotifications", unread, "latestNotificationId", latest,
                "activityVersion", r.me.version + "-" + today()));
    }

    // ---------------------------------------------------------------- forum

    private Res forumList(Req r) {
        String isbn = trim(r.q("isbn"));
        List<Object> out = new ArrayList<>();
        List<Post> sorted = new ArrayList<>(posts);
        sorted.sort(Comparator.comparing((Post p) -> p.createdAt).reversed());
        for (Post p : sorted) if (isbn == null || isbn.equals(p.isbn)) out.add(postJson(p, r.me));
        return ok(obj("success", true, "posts", out));
    }

    private Res forumPost(Req r) {
        JsonObject j = r.json();
        String title = trim(str(j, "Title"));
        String body = trim(str(j, "Body"));
        String url = trim(str(j, "ResourceUrl"));
        String isbn = trim(str(j, "ISBN"));
        if (title == null) throw fail(422, "Please enter a title.");
        if (body == null) throw fail(422, "Please enter a message.");
        // The app sends links as typed (a scheme is optional; the thread adds https:// to open it).
        if (url != null && !url.matches("(?i)(https?://)?[^\\s/.]+(\\.[^\\s/.]+)+(/\\S*)?")) throw fail(422, "Please enter a valid link.");
        if (isbn != null && !books.containsKey(isbn)) throw fail(404, "Book not found.");
        Post p = new Post();
        p.id = nextId++;
        p.authorId = r.me.id;
        p.title = title;
        p.body = body;
        p.resourceUrl = url;
        p.isbn = isbn;
        p.createdAt = now();
        posts.add(p);
        Map<String, Object> out = msg(true, "Discussion posted.");
        out.put("post", postJson(p, r.me));
        return ok(out);
    }

    private Res forumComment(Req r, int postId) {
        Post p = post(postId);
        String body = trim(str(r.json(), "Body"));
        if (body == null) throw fail(422, "Please write a comment.");
        Comment parent = null;
        JsonElement pe = r.json().get("ParentCommentID");
        if (pe != null && !pe.isJsonNull()) {
            parent = comment(parseInt(pe.getAsString(), 0));
            if (parent.postId != postId) throw fail(404, "The comment you replied to was not found.");
        }
        Comment c = new Comment();
        c.id = nextId++;
        c.postId = postId;
        c.authorId = r.me.id;
        c.parentId = parent == null ? null : parent.id;
        c.body = body;
        c.createdAt = now();
        comments.add(c);
        if (parent != null && parent.authorId != r.me.id) {
            notify(parent.authorId, "New reply to your comment", r.me.name() + " replied to your comment on \"" + p.title + "\".", "forum", p.title);
        } else if (parent == null && p.authorId != r.me.id) {
            notify(p.authorId, "New comment on your discussion", r.me.name() + " commented on \"" + p.title + "\".", "forum", p.title);
        }
        Map<String, Object> out = msg(true, parent == null ? "Comment posted." : "Reply posted.");
        out.put("comment", commentJson(c, r.me, false));
        return ok(out);
    }

    private Res likePost(Req r, int id, boolean like) {
        Post p = post(id);
        if (like) p.likes.add(r.me.id); else p.likes.remove(r.me.id);
        return ok(obj("success", true, "liked", like, "likeCount", p.likes.size()));
    }

    private Res likeComment(Req r, int id, boolean like) {
        Comment c = comment(id);
        if (like) c.likes.add(r.me.id); else c.likes.remove(r.me.id);
        return ok(obj("success", true, "liked", like, "likeCount", c.likes.size()));
    }

    private Map<String, Object> postJson(Post p, Borrower viewer) {
        Borrower author = borrowers.get(p.authorId);
        List<Object> top = new ArrayList<>();
        for (Comment c : comments) if (c.postId == p.id && c.parentId == null) top.add(commentJson(c, viewer, true));
        return obj("ForumPostID", p.id, "Title", p.title, "Body", p.body, "ResourceUrl", p.resourceUrl,
                "AuthorName", author.name(), "AuthorPhotoUrl", photoUrl(author),
                "Book", p.isbn == null ? null : bookJson(books.get(p.isbn)),
                "CreatedAt", p.createdAt.format(STAMP), "LikeCount", p.likes.size(),
                "IsLiked", p.likes.contains(viewer.id), "Comments", top);
    }

    /** A top-level comment carries every reply below it (replies to replies too), oldest first. */
    private Map<String, Object> commentJson(Comment c, Borrower viewer, boolean withReplies) {
        Borrower author = borrowers.get(c.authorId);
        Map<String, Object> out = obj("ForumCommentID", c.id, "ParentCommentID", c.parentId, "Body", c.body,
                "AuthorName", author.name(), "AuthorPhotoUrl", photoUrl(author),
                "CreatedAt", c.createdAt.format(STAMP), "LikeCount", c.likes.size(), "IsLiked", c.likes.contains(viewer.id));
        if (withReplies) {
            List<Object> replies = new ArrayList<>();
            for (Comment x : comments) if (x.parentId != null && rootOf(x) == c.id) replies.add(commentJson(x, viewer, false));
            out.put("Replies", replies);
        }
        return out;
    }

    private int rootOf(Comment c) {
        while (c.parentId != null) c = comment(c.parentId);
        return c.id;
    }

    private Post post(int id) {
        for (Post p : posts) if (p.id == id) return p;
        throw fail(404, "Discussion not found.");
    }

    private Comment comment(int id) {
        for (Comment c : comments) if (c.id == id) return c;
        throw fail(404, "Comment not found.");
    }

    // ---------------------------------------------------------------- e-books

    private Res ebookList(Req r) {
        List<EBookRec> approved = new ArrayList<>();
        Set<String> cats = new TreeSet<>();
        for (EBookRec e : ebooks) {
            if (!e.status.equals("Approved")) continue;
            approved.add(e);
            cats.add(e.category);
        }
        approved.sort(Comparator.comparing((EBookRec e) -> e.uploaded).reversed());
        List<Object> out = new ArrayList<>();
        for (EBookRec e : approved) out.add(ebookJson(e));
        return ok(obj("success", true, "ebooks", out, "categories", new ArrayList<>(cats)));
    }

    private Res myUploads(Req r) {
        List<Object> out = new ArrayList<>();
        for (int i = ebooks.size() - 1; i >= 0; i--) {
            EBookRec e = ebooks.get(i);
            if (e.uploaderId != null && e.uploaderId == r.me.id) out.add(ebookJson(e));
        }
        return ok(obj("success", true, "uploads", out));
    }

    private Res ebookUpload(Req r) {
        String title = trim(r.field("Title"));
        String author = trim(r.field("Author"));
        String description = trim(r.field("Description"));
        String category = trim(r.field("Category"));
        Multipart.Part pdf = r.part("PDF");
        if (title == null) throw fail(422, "Please enter the title.");
        if (author == null) throw fail(422, "Please enter the author.");
        if (category == null) throw fail(422, "Please choose a category.");
        if (pdf == null || pdf.data.length == 0) throw fail(422, "Please attach the PDF file.");
        if (pdf.data.length < 5 || !new String(pdf.data, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            throw fail(422, "The file must be a PDF.");
        }
        if (pdf.data.length > 20 * 1024 * 1024) throw fail(422, "The PDF must be 20 MB or smaller.");
        EBookRec e = new EBookRec();
        e.id = nextId++;
        e.uploaderId = r.me.id;
        e.title = title;
        e.author = author;
        e.description = description;
        e.category = category;
        e.accessLevel = "Public";
        e.allowDownload = true;
        e.status = "Pending";
        e.uploaded = today();
        e.pdf = pdf.data;
        ebooks.add(e);
        touch(r.me.id);
        return ok(msg(true, "Thank you! Your e-book was submitted for review."));
    }

    private Res ebookPdf(Req r, int id) {
        for (EBookRec e : ebooks) {
            if (e.id != id || !e.status.equals("Approved")) continue;
            Res res = bytes("application/pdf", e.pdf);
            if (r.q("download") != null) res.disposition = "attachment; filename=\"" + e.title.replaceAll("[^A-Za-z0-9 ]", "") + ".pdf\"";
            return res;
        }
        throw fail(404, "E-book not found.");
    }

    private Map<String, Object> ebookJson(EBookRec e) {
        boolean approved = e.status.equals("Approved");
        String pdfUrl = approved ? base + "v1/ebooks/" + e.id + "/pdf" : null;
        String label = approved ? "Published" : e.status.equals("Pending") ? "Pending review" : e.status;
        return obj("EBookID", e.id, "Title", e.title, "Author", e.author, "Description", e.description,
                "PDFUrl", pdfUrl, "DownloadUrl", approved && e.allowDownload ? pdfUrl + "?download=1" : null,
                "Status", e.status, "StatusLabel", label, "Remarks", e.remarks, "Category", e.category,
                "AccessLevel", e.accessLevel, "AllowDownload", e.allowDownload, "UploadedDate", e.uploaded.toString());
    }

    // ---------------------------------------------------------------- profile picture

    private Res uploadProfilePicture(Req r) {
        Multipart.Part p = r.part("ProfilePicture");
        if (p == null || p.data.length == 0) throw fail(422, "Please choose a picture.");
        boolean jpeg = p.data.length > 2 && (p.data[0] & 0xff) == 0xFF && (p.data[1] & 0xff) == 0xD8;
        boolean png = p.data.length > 4 && (p.data[0] & 0xff) == 0x89 && p.data[1] == 'P' && p.data[2] == 'N' && p.data[3] == 'G';
        if (!jpeg && !png) throw fail(422, "The picture must be a JPEG or PNG image.");
        if (p.data.length > 5 * 1024 * 1024) throw fail(422, "The picture must be 5 MB or smaller.");
        r.me.photo = p.data;
        r.me.photoType = jpeg ? "image/jpeg" : "image/png";
        r.me.photoVersion++;
        Map<String, Object> out = msg(true, "Profile picture updated.");
        out.put("profilePictureUrl", photoUrl(r.me));
        return ok(out);
    }

    private Res removeProfilePicture(Req r) {
        r.me.photo = null;
        r.me.photoType = null;
        return ok(msg(true, "Profile picture removed."));
    }

    private Res profilePicture(int borrowerId) {
        Borrower b = borrowers.get(borrowerId);
        if (b == null || b.photo == null) throw fail(404, "No profile picture.");
        return bytes(b.photoType, b.photo);
    }

    private String photoUrl(Borrower b) {
        return b.photo == null ? null : base + "v1/profile-picture/" + b.id + "?v=" + b.photoVersion;
    }

    // ---------------------------------------------------------------- static files

    /** covers/ISBN.png and previews/ISBN-N.png: plain coloured pages drawn on first request. */
    private Res file(String name) {
        Matcher m = Pattern.compile("(covers|previews)/(\\d+)(?:-(\\d+))?\\.png").matcher(name);
        if (!m.matches() || !books.containsKey(m.group(2))) throw fail(404, "Not found.");
        byte[] png = images.get(name);
        if (png == null) {
            int seed = name.hashCode();
            BufferedImage img = new BufferedImage(240, 340, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(60 + (seed & 0x7f), 60 + ((seed >> 8) & 0x7f), 60 + ((seed >> 16) & 0x7f)));
            g.fillRect(0, 0, 240, 340);
            g.setColor(Color.WHITE);
            g.fillRect(20, 40, 200, 12);
            g.fillRect(20, 64, 140, 8);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            png = out.toByteArray();
            images.put(name, png);
        }
        return bytes("image/png", png);
    }

    private Res privacyPage() {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Privacy Notice</title></head><body>"
                + "<h1>Library Privacy Notice</h1><p>The library keeps your name, ID number, e-mail and borrowing "
                + "records to lend books, send notices and compute fines. They are not shared outside the school.</p>"
                + "</body></html>";
        return bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- JSON of entities

    private Map<String, Object> bookJson(BookRec b) {
        List<String> previews = new ArrayList<>();
        for (int i = 1; i <= b.previews; i++) previews.add(base + "files/previews/" + b.isbn + "-" + i + ".png");
        int available = available(b);
        return obj("ISBN", b.isbn, "Title", b.title, "Author", b.author,
                "CoverURL", b.cover ? base + "files/covers/" + b.isbn + ".png" : null,
                "Description", b.description, "Subject", b.subject, "Publisher", b.publisher, "DDC", b.ddc,
                "Category", b.category, "Edition", b.edition, "Location", b.location, "CallNumber", b.callNumber,
                "Status", available > 0 ? "Available" : "Not Available", "AccessionDate", b.accession.toString(),
                "PublicationYear", b.year, "AvailableCopies", available, "TotalCopies", b.copies,
                "BorrowedCopies", unreturned(b.isbn), "TimesBorrowed", timesBorrowed(b.isbn), "PreviewImages", previews);
    }

    private Map<String, Object> shortBook(String isbn) {
        BookRec b = books.get(isbn);
        return obj("ISBN", b.isbn, "Title", b.title, "Author", b.author, "CoverURL", b.cover ? base + "files/covers/" + b.isbn + ".png" : null);
    }

    private Map<String, Object> loanJson(Loan l) {
        String status = l.returned != null ? "Returned" : l.due.isBefore(today()) ? "Overdue" : "Borrowed";
        Map<String, Object> out = obj("TransactionID", l.id, "ISBN", l.isbn, "BorrowDate", l.borrowed.toString(),
                "DueDate", l.due.toString(), "ReturnDate", l.returned == null ? null : l.returned.toString(),
                "StatusText", status, "Quantity", 1, "book", shortBook(l.isbn));
        for (Reservation res : reservations) {
            if (l.reservationId != null && res.id == l.reservationId) out.put("reservation", obj("Status", res.status));
        }
        return out;
    }

    private Map<String, Object> reservationJson(Reservation res) {
        Map<String, Object> out = obj("TransactionID", res.id, "ISBN", res.isbn, "BorrowDate", res.created.toString(),
                "DueDate", res.pickupDate.toString(), "StatusText", res.status, "Quantity", res.quantity,
                "ExtraInfo", "Pickup at " + res.pickupTime.format(TWELVE), "RejectionReason", res.rejectionReason,
                "book", shortBook(res.isbn));
        if (res.status.equals("Ready for Pickup")) {
            LocalDateTime until = res.pickupDate.plusDays(holdDays).atTime(closeTime);
            out.put("PickupUntil", until.format(STAMP));
            Duration left = Duration.between(now(), until);
            String countdown;
            if (left.isNegative()) countdown = "Pickup window has ended";
            else if (left.toDays() > 0) countdown = left.toDays() + (left.toDays() == 1 ? " day " : " days ") + left.toHoursPart() + " h left";
            else countdown = left.toHours() + " h " + left.toMinutesPart() + " min left";
            out.put("PickupCountdown", countdown);
        }
        return out;
    }

    // ---------------------------------------------------------------- counts and dates

    private int unreturned(String isbn) {
        int n = 0;
        for (Loan l : loans) if (l.isbn.equals(isbn) && l.returned == null) n++;
        return n;
    }

    private int timesBorrowed(String isbn) {
        int n = 0;
        for (Loan l : loans) if (l.isbn.equals(isbn)) n++;
        return n;
    }

    /** Copies on the shelf now: copies less archived, lent and held for active reservations. */
    private int available(BookRec b) {
        int held = 0;
        for (Reservation res : reservations) if (res.isbn.equals(b.isbn) && res.active()) held += res.quantity;
        return Math.max(0, b.copies - b.archived - unreturned(b.isbn) - held);
    }

    /** Copies still out on date: unreturned loans due on or after it, and overdue ones. */
    private int borrowedOn(BookRec b, LocalDate date) {
        int n = 0;
        for (Loan l : loans) {
            if (l.isbn.equals(b.isbn) && l.returned == null && (!l.due.isBefore(date) || l.due.isBefore(today()))) n++;
        }
        return n;
    }

    /** Copies held by active reservations whose loan period would overlap one starting on date. */
    private int reservedOn(BookRec b, LocalDate date) {
        int n = 0;
        for (Reservation res : reservations) {
            if (!res.isbn.equals(b.isbn) || !res.active()) continue;
            LocalDate start = res.pickupDate.isBefore(today()) ? today() : res.pickupDate;
            if (Math.abs(ChronoUnit.DAYS.between(start, date)) <= borrowDays) n += res.quantity;
        }
        return n;
    }

    private int currentlyBorrowed(int borrowerId) {
        int n = 0;
        for (Loan l : loans) if (l.borrowerId == borrowerId && l.returned == null) n++;
        return n;
    }

    private int activeReservations(int borrowerId) {
        int n = 0;
        for (Reservation res : reservations) if (res.borrowerId == borrowerId && res.active()) n += res.quantity;
        return n;
    }

    private int cartCount(int borrowerId) {
        int n = 0;
        for (CartRow row : cart) if (row.borrowerId == borrowerId) n++;
        return n;
    }

    /** Why date cannot be a pickup date, or null. */
    private String dateError(LocalDate date) {
        LocalDate today = today();
        if (date.isBefore(today)) return "The pickup date cannot be in the past.";
        if (date.equals(today) && !LocalTime.now().isBefore(closeTime)) return "The library has closed for today. Please choose a later date.";
        if (date.getDayOfWeek() == DayOfWeek.SUNDAY) return "The library is closed on Sundays.";
        if (date.isAfter(today.plusDays(daysAhead))) return "Pickup must be within " + daysAhead + " days from today.";
        return null;
    }

    private List<LocalTime> pickupLocalTimes() {
        List<LocalTime> out = new ArrayList<>();
        for (String t : pickupTimes) out.add(parseTime(t));
        return out;
    }

    private static LocalDate today() { return LocalDate.now(); }

    private static LocalDateTime now() { return LocalDateTime.now().withNano(0); }

    private static LocalDate parseDate(String s) {
        try {
            return s == null ? null : LocalDate.parse(s.trim().length() > 10 ? s.trim().substring(0, 10) : s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** "14:30", "14:30:00" or "02:30 PM". */
    private static LocalTime parseTime(String s) {
        if (s == null) return null;
        try {
            if (s.trim().toUpperCase(Locale.ROOT).matches("\\d{1,2}:\\d{2} ?[AP]M")) {
                return LocalTime.parse(s.trim().toUpperCase(Locale.ROOT).replaceAll("(\\d) ?([AP]M)", "$1 $2"),
                        DateTimeFormatter.ofPattern("h:mm a", Locale.US));
            }
            return LocalTime.parse(s.trim().length() == 4 ? "0" + s.trim() : s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- small helpers

    private void touch(int borrowerId) {
        Borrower b = borrowers.get(borrowerId);
        if (b != null) b.version++;
    }

    private int notify(int borrowerId, String title, String message, String type, String link) {
        Notice n = new Notice();
        n.id = nextId++;
        n.borrowerId = borrowerId;
        n.title = title;
        n.message = message;
        n.type = type;
        n.link = link;
        n.createdAt = now();
        notices.add(n);
        touch(borrowerId);
        return n.id;
    }

    private void mail(String email, String text) {
        System.out.println("[mail] to " + email + ": " + text);
        mailbox.computeIfAbsent(email.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(text);
    }

    private void own(Req r, int borrowerId) {
        if (borrowerId != r.me.id) throw fail(403, "You can only see your own records.");
    }

    private Loan loan(int id) {
        for (Loan l : loans) if (l.id == id) return l;
        return null;
    }

    private Borrower borrowerByEmail(String email) {
        for (Borrower b : borrowers.values()) if (b.email.equalsIgnoreCase(email)) return b;
        return null;
    }

    private Borrower borrowerByUsername(String username) {
        for (Borrower b : borrowers.values()) if (b.username.equalsIgnoreCase(username)) return b;
        throw new IllegalArgumentException("No borrower " + username);
    }

    private MasterEntry masterByEmail(String email) {
        for (MasterEntry m : masterList) if (m.email.equalsIgnoreCase(email)) return m;
        return null;
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private String newCode() { return String.format("%06d", random.nextInt(1_000_000)); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> msg(boolean success, String message) { return obj("success", success, "message", message); }

    static Fail fail(int status, String message) { return new Fail(status, msg(false, message)); }

    static Res ok(Object json) { return json(200, json); }

    static Res json(int status, Object json) {
        Res r = new Res();
        r.status = status;
        r.json = json;
        return r;
    }

    static Res bytes(String type, byte[] data) {
        Res r = new Res();
        r.type = type;
        r.bytes = data;
        return r;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
        return e.getAsString();
    }

    static int integer(JsonObject o, String key, int def) { return parseInt(str(o, key), def); }

    static boolean bool(JsonObject o, String key) { return "true".equalsIgnoreCase(str(o, key)) || "1".equals(str(o, key)); }

    static int parseInt(String s, int def) {
        try {
            return s == null ? def : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String trim(String s) { return s == null || s.trim().isEmpty() ? null : s.trim(); }

    static String lower(String s) { return s == null ? null : s.toLowerCase(Locale.ROOT); }

    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    // ---------------------------------------------------------------- seed

    private void seed() throws IOException {
        String path = System.getProperty("library.server.seed", "stubs/library-server/seed.json");
        File f = new File(path);
        String text;
        if (f.isFile()) {
            text = Files.readString(f.toPath());
        } else {
            try (InputStream in = LibraryServer.class.getResourceAsStream("seed.json")) {
                if (in == null) throw new FileNotFoundException(f.getAbsolutePath());
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        JsonObject s = JsonParser.parseString(text).getAsJsonObject();

        JsonObject p = s.getAsJsonObject("policy");
        maxBooks = integer(p, "maximumBooks", 5);
        borrowDays = integer(p, "maximumBorrowDays", 7);
        daysAhead = integer(p, "reservationDaysAhead", 30);
        holdDays = integer(p, "pickupHoldDays", 2);
        openTime = parseTime(str(p, "libraryOpenTime"));
        closeTime = parseTime(str(p, "libraryCloseTime"));
        for (JsonElement e : p.getAsJsonArray("pickupTimes")) pickupTimes.add(e.getAsString());
        finePerDay = p.get("finePerDay").getAsDouble();

        for (JsonElement e : s.getAsJsonArray("categories")) categories.add(e.getAsString());
        for (JsonObject o : each(s, "books")) {
            BookRec b = new BookRec();
            b.isbn = str(o, "isbn");
            b.title = str(o, "title");
            b.author = str(o, "author");
            b.category = str(o, "category");
            b.subject = str(o, "subject");
            b.publisher = str(o, "publisher");
            b.ddc = str(o, "ddc");
            b.edition = str(o, "edition");
            b.location = str(o, "location");
            b.callNumber = str(o, "callNumber");
            b.year = str(o, "year");
            b.description = str(o, "description");
            b.accession = day(str(o, "accession"));
            b.copies = integer(o, "copies", 1);
            b.archived = integer(o, "archived", 0);
            b.previews = integer(o, "previews", 0);
            b.cover = bool(o, "cover");
            books.put(b.isbn, b);
        }
        for (JsonObject o : each(s, "borrowers")) {
            Borrower b = new Borrower();
            b.id = integer(o, "id", 0);
            b.username = str(o, "username");
            b.password = str(o, "password");
            b.email = str(o, "email");
            b.uniqueId = str(o, "uniqueId");
            b.firstName = str(o, "firstName");
            b.lastName = str(o, "lastName");
            b.program = str(o, "program");
            b.roleId = integer(o, "roleId", 1);
            b.privacyAccepted = bool(o, "privacyAccepted");
            borrowers.put(b.id, b);
        }
        for (JsonObject o : each(s, "masterList")) {
            MasterEntry m = new MasterEntry();
            m.id = integer(o, "id", 0);
            m.email = str(o, "email");
            m.uniqueId = str(o, "uniqueId");
            m.firstName = str(o, "firstName");
            m.lastName = str(o, "lastName");
            m.program = str(o, "program");
            m.roleId = integer(o, "roleId", 1);
            masterList.add(m);
        }
        for (JsonObject o : each(s, "loans")) {
            Loan l = new Loan();
            l.id = integer(o, "id", 0);
            l.borrowerId = borrowerByUsername(str(o, "borrower")).id;
            l.isbn = str(o, "isbn");
            l.borrowed = day(str(o, "borrowed"));
            l.due = day(str(o, "due"));
            l.returned = day(str(o, "returned"));
            l.reservationId = o.has("reservation") ? integer(o, "reservation", 0) : null;
            loans.add(l);
        }
        for (JsonObject o : each(s, "reservations")) {
            Reservation r = new Reservation();
            r.id = integer(o, "id", 0);
            r.borrowerId = borrowerByUsername(str(o, "borrower")).id;
            r.isbn = str(o, "isbn");
            r.quantity = integer(o, "quantity", 1);
            r.created = day(str(o, "created"));
            r.pickupDate = day(str(o, "pickupDate"));
            r.pickupTime = parseTime(str(o, "pickupTime"));
            r.status = str(o, "status");
            r.rejectionReason = str(o, "rejectionReason");
            reservations.add(r);
        }
        for (JsonObject o : each(s, "cart")) {
            CartRow c = new CartRow();
            c.id = integer(o, "id", 0);
            c.borrowerId = borrowerByUsername(str(o, "borrower")).id;
            c.isbn = str(o, "isbn");
            c.quantity = integer(o, "quantity", 1);
            cart.add(c);
        }
        for (JsonObject o : each(s, "finePayments")) {
            FineRecord fr = new FineRecord();
            fr.loanId = integer(o, "loan", 0);
            fr.penaltyType = str(o, "penaltyType");
            fr.fineAmount = o.get("fineAmount").getAsDouble();
            fr.amountPaid = o.get("amountPaid").getAsDouble();
            fr.remarks = str(o, "remarks");
            for (JsonObject pay : each(o, "payments")) {
                fr.payments.add(obj("PaidAt", day(str(pay, "paidAt")).toString(), "Amount", pay.get("amount").getAsDouble(),
                        "Source", str(pay, "source")));
            }
            fines.add(fr);
        }
        for (JsonObject o : each(s, "incidentReports")) {
            Report r = new Report();
            r.id = integer(o, "id", 0);
            r.borrowerId = borrowerByUsername(str(o, "borrower")).id;
            r.loanId = integer(o, "loan", 0);
            r.type = str(o, "type");
            r.description = str(o, "description");
            r.quantity = integer(o, "quantity", 1);
            r.reported = day(str(o, "reported"));
            r.status = str(o, "status");
            r.remarks = str(o, "remarks");
            r.penalty = o.has("penaltyAmount") ? o.get("penaltyAmount").getAsDouble() : null;
            r.settled = o.has("penaltySettled") ? bool(o, "penaltySettled") : null;
            reports.add(r);
        }
        for (JsonObject o : each(s, "notifications")) {
            Notice n = new Notice();
            n.id = integer(o, "id", 0);
            n.borrowerId = borrowerByUsername(str(o, "borrower")).id;
            n.title = str(o, "title");
            n.message = str(o, "message");
            n.type = str(o, "type");
            n.link = str(o, "link");
            n.createdAt = when(str(o, "createdAt"));
            n.read = bool(o, "read");
            notices.add(n);
        }
        for (JsonObject o : each(s, "forumPosts")) {
            Post post = new Post();
            post.id = integer(o, "id", 0);
            post.authorId = borrowerByUsername(str(o, "author")).id;
            post.title = str(o, "title");
            post.body = str(o, "body");
            post.resourceUrl = str(o, "resourceUrl");
            post.isbn = str(o, "isbn");
            post.createdAt = when(str(o, "createdAt"));
            post.likes.addAll(likes(o));
            posts.add(post);
            for (JsonObject c : each(o, "comments")) {
                Comment cm = new Comment();
                cm.id = integer(c, "id", 0);
                cm.postId = post.id;
                cm.authorId = borrowerByUsername(str(c, "author")).id;
                cm.parentId = c.has("parent") ? integer(c, "parent", 0) : null;
                cm.body = str(c, "body");
                cm.createdAt = when(str(c, "createdAt"));
                cm.likes.addAll(likes(c));
                comments.add(cm);
            }
        }
        for (JsonObject o : each(s, "ebooks")) {
            EBookRec e = new EBookRec();
            e.id = integer(o, "id", 0);
            e.uploaderId = o.has("uploader") ? borrowerByUsername(str(o, "uploader")).id : null;
            e.title = str(o, "title");
            e.author = str(o, "author");
            e.description = str(o, "description");
            e.category = str(o, "category");
            e.accessLevel = str(o, "accessLevel");
            e.allowDownload = bool(o, "allowDownload");
            e.status = str(o, "status");
            e.remarks = str(o, "remarks");
            e.uploaded = day(str(o, "uploaded"));
            e.pdf = pdf(e.title + " by " + e.author);
            ebooks.add(e);
        }
    }

    private static List<JsonObject> each(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray a = o.getAsJsonArray(key);
        if (a != null) for (JsonElement e : a) out.add(e.getAsJsonObject());
        return out;
    }

    private List<Integer> likes(JsonObject o) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("likes")) out.add(borrowerByUsername(e.getAsString()).id);
        return out;
    }

    /** "-20" / "+4" / "0": days from today; otherwise yyyy-MM-dd. */
    private static LocalDate day(String v) {
        if (v == null) return null;
        return v.matches("[+-]?\\d+") ? today().plusDays(Integer.parseInt(v.replace("+", ""))) : LocalDate.parse(v);
    }

    /** "-90m" / "-3h" / "-2d": that long from now; otherwise yyyy-MM-dd HH:mm:ss. */
    private static LocalDateTime when(String v) {
        Matcher m = Pattern.compile("([+-]?\\d+)([mhd])").matcher(v);
        if (!m.matches()) return LocalDateTime.parse(v.replace(' ', 'T'));
        long n = Long.parseLong(m.group(1).replace("+", ""));
        switch (m.group(2)) {
            case "m": return now().plusMinutes(n);
            case "h": return now().plusHours(n);
            default: return now().plusDays(n);
        }
    }

    /** A one-page PDF showing text (ASCII). */
    static byte[] pdf(String text) {
        String safe = text.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 18 Tf 72 720 Td (" + safe + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format("%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
