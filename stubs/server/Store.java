// Replacement for the app's backend, which cannot be had: the in-memory store. One map per entity with its
// own id sequence; every access runs under the StubServer's lock on this object. Contacts, notes, account
// shares, notifications and feedback sit beside books and accounts, each with nextId("<kind>").
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class Store {
    static final int BOOK_LIMIT = 10;                       // own books a user may hold (booklist "limit")
    static final int CATEGORY_LIMIT = 50;                  // custom categories a book may hold (K1 "limit")
    static final Duration CODE_LIFE = Duration.ofMinutes(10);
    static final int CODE_TRIES = 5;

    static final class User {
        int id, unitId, defaultBookId;
        int subsType;                                       // is_subscribed: 0 none, a plan code given by grantPlan
        int categoryBookId;                                 // the book of the last K1 list (K4 on a built-in)
        String name, surname, msisdn, email, timezone = "+0000", usageType = "small", notifToken, os;
        boolean msisdnConfirmed, emailConfirmed;
        String pwdSalt, pwdHash;                            // setpwd = pwdHash != null
        Instant created = Instant.now();
        JSONObject device = new JSONObject();              // last register/login payload (user_agent, app_version ...)
        final Map<String, JSONObject> props = new LinkedHashMap<>(); // /user/prop/{key}: {value, hidden}
    }

    static final class Book {
        int id, ownerId, unitId, subsType;
        String name, description = "";
        int um = 1, sd = 1;                                 // display mode (1 normal / 2 compact), month start day
        String ut, tz, size, bm;                            // usage type, timezone, plan size, budget mode ("-1" off)
        Instant created = Instant.now();
    }

    /** An account of a book; status 1 active, 0 hidden (archive), -1 deleted. */
    static final class Account {
        int id, bookId, ownerId, unitId, typeId = 1, status = 1;
        String name, description = "";
        boolean excludeFromTotal, reversed;
        Instant created = Instant.now(), updated = created;
    }

    /**
     * An entry on an account, amount signed for that account. Booked (upcoming 0) with an item date, or
     * upcoming (1 pending / 2 confirmed) with a due date. A two-sided entry is two items linked by
     * counterId; the one made for target_account is the mirror. A repeating entry is a template (rule set)
     * plus its materialised occurrences (repeatingId = the template's id).
     */
    static final class Item {
        int id, accountId, authorId, catId, userCatId, counterId, repeatingId, upcoming;
        boolean mirror, deleted;
        double amount;
        String type, description = "", repeatRule;
        Instant itemDate, dueDate, created = Instant.now(), updated = created;

        boolean booked() { return !deleted && upcoming == 0; }
        boolean pending() { return !deleted && upcoming > 0 && repeatRule == null; }
        /** The date the entry counts on: item date when booked, else due date. */
        Instant when() { return upcoming == 0 ? itemDate : dueDate; }
    }

    /** A file of an item: declared by I5 (upload key), filled by the PUT, read back by its download key. */
    static final class File {
        int id, itemId, size;
        String mime, uploadKey, downloadKey;
        byte[] bytes;                                       // null until uploaded
        Instant expires;                                    // of the upload URL
    }

    /**
     * A custom category of a book (id above the built-in ones: one id space), or a book's override of a
     * built-in one (same id as the seed; only limit and hidden count). parentId -1 = top level.
     */
    static final class Category {
        int id, bookId, parentId = -1;
        String name, icon = "", description = "";
        double limit;
        boolean hidden, deleted;
    }

    /**
     * A book shared to a phone number: type 1 admin / 2 operator / 3 custom, privilege {edit (0 none /
     * 1 all / 2 own), reports, contacts, notes, account_types}. The user is whoever holds the number confirmed.
     */
    static final class BookShare {
        int id, bookId, type;
        String msisdn;
        JSONObject privilege = new JSONObject();
        Instant created = Instant.now();
        boolean canEdit() { return type != 3 || privilege.optInt("edit", 0) > 0; }
    }

    /** An account shared to a phone number: type 2 write / 3 read (the recipient's ACC privilege). */
    static final class AccountShare {
        int id, accountId, type;
        String msisdn;
        Instant created = Instant.now();
    }

    /** A contact of a book, soft-deleted (deleted set) so that sync can list it; linked to accounts (m:n). */
    static final class Contact {
        int id, bookId, type = 1;
        String name, surname, jobTitle, company, email, msisdn;
        Instant created = Instant.now(), updated = created, deleted;
        final Set<Integer> accountIds = new LinkedHashSet<>();
    }

    /**
     * A note of a book: type 0 note / 1 message / 2 to-do / 3 order, status 0 deleted / 1 active / 2 done /
     * 3 deferred. {@code cn}: a contact note of the older /note family (CN shape), kept apart from /notes.
     */
    static final class Note {
        int id, bookId, accountId, contactId, authorId, targetUserId, type, status = 1, flag, privacy;
        boolean cn;
        String body = "", targetMsisdn;
        Instant created = Instant.now(), updated = created, reminder;
    }

    /** A notification to one user: the NOTIF shape's msg and data {type, name, ...}; read = readAt set. */
    static final class Notification {
        int id, userId;
        String msg;
        JSONObject data;
        Instant created = Instant.now(), readAt;
    }

    /** A feedback message of a user (the FB shape); there is no support staff, so none is a reply. */
    static final class Feedback {
        int id, userId;
        String deviceId, text;
        Instant created = Instant.now();
    }

    /** A product of a book: prices in its price unit, VAT in percent; its stock is counted from invoice lines. */
    static final class Product {
        int id, bookId, userId, unitId, priceUnitId, type = 1, status = 1;
        String name, description = "", shortInfo = "", barcode = "";
        double priceIn, priceOut, vat;
        Instant created = Instant.now(), updated = created;
    }

    /** An invoice: type 1 sale / 2 purchase bill, status -1..3; txnId: the account entry it is posted as. */
    static final class Invoice {
        int id, bookId, userId, unitId, accountId, txnId, type = 1, status;
        double total;
        Instant orderDate, created = Instant.now(), updated = created;
    }

    /** A line of an invoice: amount is the quantity of its product. */
    static final class InvoiceItem {
        int id, invoiceId, userId, productId, status = 1;
        double amount;
        String description = "", type;
        boolean deleted;
    }

    /** A one-time code: phone confirmation ("otp") or password reset ("reset"). */
    static final class Code {
        final String target, code, purpose;                 // target: msisdn (otp) or msisdn/e-mail (reset)
        final int userId;                                   // who asked (0 = no session)
        final Instant expires = Instant.now().plus(CODE_LIFE);
        int wrongTries;
        Code(String target, String code, String purpose, int userId) {
            this.target = target; this.code = code; this.purpose = purpose; this.userId = userId;
        }
        boolean expired() { return Instant.now().isAfter(expires); }
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();    // token → user id
    final Map<Integer, Book> books = new LinkedHashMap<>();
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Item> items = new LinkedHashMap<>();
    final Map<Integer, BookShare> bookShares = new LinkedHashMap<>();
    final Map<Integer, AccountShare> accountShares = new LinkedHashMap<>();
    final Map<Integer, Contact> contacts = new LinkedHashMap<>();
    final Map<Integer, Note> notes = new LinkedHashMap<>();
    final Map<Integer, Notification> notifications = new LinkedHashMap<>();
    final Map<Integer, Feedback> feedback = new LinkedHashMap<>();
    final Map<Integer, File> files = new LinkedHashMap<>();
    final Map<Integer, Category> categories = new LinkedHashMap<>();     // custom ones by id
    final Map<String, Category> overrides = new HashMap<>();            // "book:cat" → built-in override
    final Map<Integer, Product> products = new LinkedHashMap<>();
    final Map<Integer, Invoice> invoices = new LinkedHashMap<>();
    final Map<Integer, InvoiceItem> invoiceItems = new LinkedHashMap<>();
    String base = "";                                                  // this request's base URL (file links)
    final Map<Integer, Code> phoneCodeByUser = new HashMap<>();  // otp asked with a session
    final Map<String, Code> phoneCodeByKey = new HashMap<>();    // otp by msisdn key
    final Map<Integer, Code> resetCodeByUser = new HashMap<>();
    final Map<String, String> lastCodes = new HashMap<>();       // key(msisdn or e-mail) → last code sent
    final List<JSONObject> outbox = new ArrayList<>();           // reports it would e-mail (MailApi): to, kind, subject, csv

    private final Map<String, Integer> sequences = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String fixedCode = System.getProperty("stub.server.otp");   // optional fixed one-time code

    int nextId(String kind) { return sequences.merge(kind, 1, Integer::sum); }

    // ---- users and tokens ----

    /** A new user with a default book in the given unit; the caller sets the rest. */
    User createUser(int unitId, String usageType, String timezone) {
        User u = new User();
        u.id = nextId("user");
        u.unitId = unitId;
        if (usageType != null) u.usageType = usageType;
        if (timezone != null) u.timezone = timezone;
        users.put(u.id, u);
        u.defaultBookId = createBook(u, "My book", "", unitId).id;
        return u;
    }

    String newToken(User u) {
        String t = HexFormat.of().formatHex(bytes(16));
        tokens.put(t, u.id);
        return t;
    }

    User userByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    /** The user holding this confirmed phone number (compared by digits) or e-mail (case-insensitive). */
    User userByLogin(String login) {
        String k = Api.key(login);
        for (User u : users.values()) {
            if (u.msisdn != null && u.msisdnConfirmed && k.equals(Api.key(u.msisdn))) return u;
            if (u.email != null && k.equals(Api.key(u.email))) return u;
        }
        return null;
    }

    void setPassword(User u, String password) {
        u.pwdSalt = HexFormat.of().formatHex(bytes(16));
        u.pwdHash = hash(u.pwdSalt, password);
    }

    boolean checkPassword(User u, String password) {
        return u.pwdHash != null && password != null && MessageDigest.isEqual(
            u.pwdHash.getBytes(StandardCharsets.UTF_8), hash(u.pwdSalt, password).getBytes(StandardCharsets.UTF_8));
    }

    // ---- books ----

    Book createBook(User owner, String name, String description, int unitId) {
        Book b = new Book();
        b.id = nextId("book");
        b.ownerId = owner.id;
        b.name = name;
        b.description = description == null ? "" : description;
        b.unitId = unitId;
        b.ut = owner.usageType;
        b.tz = owner.timezone;
        b.size = "personal".equals(owner.usageType) ? "home" : "medium";
        b.bm = "personal".equals(owner.usageType) ? "1" : "-1";
        books.put(b.id, b);
        return b;
    }

    List<Book> ownBooks(User u) {
        List<Book> out = new ArrayList<>();
        for (Book b : books.values()) if (b.ownerId == u.id) out.add(b);
        return out;
    }

    /** The book's accounts (any status). */
    List<Account> accountsOf(Book b) {
        List<Account> out = new ArrayList<>();
        for (Account a : accounts.values()) if (a.bookId == b.id) out.add(a);
        return out;
    }

    /** The account's items that are not deleted (booked, upcoming and repeating templates). */
    List<Item> itemsOf(Account a) {
        List<Item> out = new ArrayList<>();
        for (Item i : items.values()) if (i.accountId == a.id && !i.deleted) out.add(i);
        return out;
    }

    /**
     * The user's role on a book, as the ACC privilege: 1 owner, 2 a share that may write (admin, operator,
     * custom with an edit privilege), 3 a read-only share (custom without edit), 0 none.
     */
    int role(Book b, User u) {
        if (b == null || u == null) return 0;
        if (b.ownerId == u.id) return 1;
        BookShare sh = u.msisdnConfirmed ? share(b, u.msisdn) : null;
        return sh == null ? 0 : sh.canEdit() ? 2 : 3;
    }

    /** The share of this book to this phone number (compared by digits), or null. */
    BookShare share(Book b, String msisdn) {
        if (b == null || msisdn == null) return null;
        for (BookShare sh : bookShares.values())
            if (sh.bookId == b.id && Api.key(sh.msisdn).equals(Api.key(msisdn))) return sh;
        return null;
    }

    List<BookShare> sharesOf(Book b) {
        List<BookShare> out = new ArrayList<>();
        for (BookShare sh : bookShares.values()) if (sh.bookId == b.id) out.add(sh);
        return out;
    }

    /**
     * The user's privilege on an account: the book role, or the account share (2 write / 3 read) when
     * that gives more; 0 none.
     */
    int accountRole(Account a, User u) {
        int r = role(books.get(a.bookId), u);
        AccountShare sh = u != null && u.msisdnConfirmed ? accountShare(a, u.msisdn) : null;
        return sh == null || r > 0 && r <= sh.type ? r : sh.type;
    }

    /** The share of this account to this phone number (compared by digits), or null. */
    AccountShare accountShare(Account a, String msisdn) {
        if (msisdn == null) return null;
        for (AccountShare sh : accountShares.values())
            if (sh.accountId == a.id && Api.key(sh.msisdn).equals(Api.key(msisdn))) return sh;
        return null;
    }

    List<AccountShare> sharesOf(Account a) {
        List<AccountShare> out = new ArrayList<>();
        for (AccountShare sh : accountShares.values()) if (sh.accountId == a.id) out.add(sh);
        return out;
    }

    /** Accounts of other books shared to the user's confirmed phone number (shown in the default book). */
    List<Account> sharedAccounts(User u) {
        List<Account> out = new ArrayList<>();
        for (Account a : accounts.values())
            if (a.status != -1 && role(books.get(a.bookId), u) == 0 && accountRole(a, u) > 0) out.add(a);
        return out;
    }

    /** Everyone who sees the account: the book's owner and members, and the account's share holders. */
    Set<User> membersOf(Account a) {
        Set<User> out = new LinkedHashSet<>();
        Book b = books.get(a.bookId);
        out.add(users.get(b.ownerId));
        for (BookShare sh : sharesOf(b)) { User u = userByLogin(sh.msisdn); if (u != null) out.add(u); }
        for (AccountShare sh : sharesOf(a)) { User u = userByLogin(sh.msisdn); if (u != null) out.add(u); }
        out.remove(null);
        return out;
    }

    /** Books shared to the user's confirmed phone number (never the user's own). */
    List<Book> sharedBooks(User u) {
        List<Book> out = new ArrayList<>();
        for (Book b : books.values()) if (b.ownerId != u.id && role(b, u) > 1) out.add(b);
        return out;
    }

    // ---- one-time codes ----

    /** A fresh 6-digit code (or -Dstub.server.otp), remembered as the last code of each target key. */
    Code issueCode(String purpose, int userId, String... targets) {
        String digits = fixedCode != null && fixedCode.matches("\\d{6,}") ? fixedCode
            : String.format("%06d", random.nextInt(1_000_000));
        Code c = new Code(targets[0], digits, purpose, userId);
        for (String t : targets) if (t != null) lastCodes.put(Api.key(t), digits);
        return c;
    }

    String newKey() { return HexFormat.of().formatHex(bytes(16)); }

    private byte[] bytes(int n) { byte[] b = new byte[n]; random.nextBytes(b); return b; }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
