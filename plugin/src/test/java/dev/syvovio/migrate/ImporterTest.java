/*
 * Checks that Importer copies accounts from an AuthMe or LoginSecurity SQLite file into
 * SqlAccountRepository. Each test builds its source file with database() and imports into a target
 * that setUp has already seeded with a Herobrine account. It then reads the copies back through
 * imported(), which also checks the offline-mode UUID. Passwords are checked with a
 * PasswordService built the way PasswordServiceTest builds it, so a copied hash must still verify
 * for the old password.
 */
package dev.syvovio.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvovio.account.Account;
import dev.syvovio.account.SqlAccountRepository;
import dev.syvovio.security.PasswordService;
import dev.syvovio.security.PasswordServiceTest;
import dev.syvovio.security.hash.VerificationResult;
import dev.syvovio.security.pepper.Pepper;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sqlite.SQLiteDataSource;

class ImporterTest {

    @TempDir Path folder;
    private SqlAccountRepository target;
    /**
     * No pepper and 1024 KiB of Argon2id memory, the cheap settings PasswordServiceTest also uses.
     */
    private final PasswordService passwords = PasswordServiceTest.service(Pepper.absent(), 1024);

    /**
     * Creates a SQLite file of that name in the temp folder and runs the CREATE statement. It then
     * inserts each row by binding its values, in order, to the insert's placeholders. The returned
     * source points at the same file, so the importer reads exactly these rows.
     */
    private SQLiteDataSource database(String file, String create, String insert, Object[]... rows) throws Exception {
        SQLiteDataSource source = new SQLiteDataSource();
        source.setUrl("jdbc:sqlite:" + folder.resolve(file));
        try (Connection connection = source.getConnection()) {
            connection.createStatement().execute(create);
            for (Object[] row : rows) {
                try (PreparedStatement statement = connection.prepareStatement(insert)) {
                    for (int i = 0; i < row.length; i++) {
                        // JDBC parameters count from 1, so row[0] fills the first placeholder.
                        statement.setObject(i + 1, row[i]);
                    }
                    statement.executeUpdate();
                }
            }
        }
        return source;
    }

    /**
     * Looks the copy up by its lower-case name key and fails the test when no account was copied
     * under it.
     */
    private Account imported(String name) {
        Account account = target.findByNameKey(name).orElseThrow();
        // The copy must carry the name-based UUID of "OfflinePlayer:" plus its display name, the
        // scheme offline-mode servers use; for the steve row that is the UUID of
        // "OfflinePlayer:Steve".
        assertEquals(UUID.nameUUIDFromBytes(("OfflinePlayer:" + account.name()).getBytes(StandardCharsets.UTF_8)),
                account.uuid());
        return account;
    }

    @BeforeEach
    void setUp() {
        SQLiteDataSource source = new SQLiteDataSource();
        source.setUrl("jdbc:sqlite:" + folder.resolve("syvovio.db"));
        target = new SqlAccountRepository(source);
        target.createTables();
        // An account whose name one AuthMe row reuses; its Argon2id hash must survive the import
        // untouched.
        target.create(new Account(UUID.randomUUID(), "Herobrine", "herobrine", "$argon2id$kept", null, null, 5L, 5L, false));
    }

    @Test
    void authMeAccountsAreCopiedOnceAndTheirPasswordsStillLogIn() throws Exception {
        String sha = PasswordServiceTest.authMeSha256("hunter22", "0f302ba7fce5c04c");
        // Five rows: steve with an AuthMe SHA256 hash and no last IP, alex with bcrypt, herobrine
        // clashing with the seeded account, ghost with an empty password, and legacy with a hash
        // neither legacy verifier recognizes.
        SQLiteDataSource authMe = database("authme.db", """
                CREATE TABLE authme (id INTEGER PRIMARY KEY AUTOINCREMENT, username VARCHAR(255) NOT NULL UNIQUE,
                  realname VARCHAR(255) NOT NULL, password VARCHAR(255) NOT NULL, ip VARCHAR(40),
                  lastlogin BIGINT, regdate BIGINT NOT NULL DEFAULT 0, regip VARCHAR(40), email VARCHAR(255))""",
                "INSERT INTO authme (username, realname, password, ip, lastlogin, regdate, regip) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[] {"steve", "Steve", sha, null, 0L, 1000L, "127.0.0.5"},
                new Object[] {"alex", "Alex", PasswordServiceTest.BCRYPT, "127.0.0.6", 3000L, 2000L, null},
                new Object[] {"herobrine", "Herobrine", sha, null, 0L, 0L, null},
                new Object[] {"ghost", "Ghost", "", null, 0L, 0L, null},
                new Object[] {"legacy", "Legacy", "5f4dcc3b5aa765d61d8327deb882cf99", null, 0L, 0L, null});

        // Read against the rows: three copied (steve, alex, legacy), two skipped (herobrine's name
        // is taken and ghost has no password), and one of the copies, legacy, carries a hash
        // nothing recognizes.
        assertEquals(new Importer.Result(3, 2, 1), Importer.importAuthMe(authMe, target));

        Account steve = imported("steve");
        assertEquals("Steve", steve.name());
        assertEquals(1000L, steve.registeredAt());
        // A lastlogin of 0 falls back to the registration date, so 1000 appears twice.
        assertEquals(1000L, steve.lastLogin());
        assertEquals("127.0.0.5", steve.registrationIp());
        // Likewise, the null ip falls back to regip.
        assertEquals("127.0.0.5", steve.lastIp());
        // success(true) means the old password still logs in and the hash is flagged for
        // rehashing.
        assertEquals(VerificationResult.success(true), passwords.verify("hunter22".toCharArray(), steve.passwordHash()));
        Account alex = imported("alex");
        assertEquals(3000L, alex.lastLogin());
        assertEquals(VerificationResult.success(true),
                passwords.verify(PasswordServiceTest.BCRYPT_PASSWORD.toCharArray(), alex.passwordHash()));
        // The legacy hash is copied, but it comes back unrecognized whatever password is tried.
        assertFalse(passwords.verify("x".toCharArray(), imported("legacy").passwordHash()).recognized());
        // Looked up directly rather than through imported(), because this account was not created
        // by the import.
        assertEquals("$argon2id$kept", target.findByNameKey("herobrine").orElseThrow().passwordHash());
        // An empty password means the row is not copied at all.
        assertFalse(target.existsByNameKey("ghost"));

        // A second run finds every name taken.
        assertEquals(new Importer.Result(0, 5, 0), Importer.importAuthMe(authMe, target));
    }

    @Test
    void loginSecurityAccountsAreCopiedWithTheirAddress() throws Exception {
        // LoginSecurity keeps no registration date and a single address, and the second row has no
        // last_name to name an account.
        SQLiteDataSource loginSecurity = database("LoginSecurity.db", """
                CREATE TABLE ls_players (id INTEGER PRIMARY KEY AUTOINCREMENT, unique_user_id VARCHAR(128),
                  last_name VARCHAR(16), ip VARCHAR(64), password VARCHAR(512))""",
                "INSERT INTO ls_players (unique_user_id, last_name, ip, password) VALUES (?, ?, ?, ?)",
                new Object[] {UUID.randomUUID().toString(), "Notch", "127.0.0.7", PasswordServiceTest.BCRYPT},
                new Object[] {UUID.randomUUID().toString(), null, "127.0.0.8", PasswordServiceTest.BCRYPT});
        // Lower bound for the registration time the import has to stamp itself, since the source
        // has none.
        long before = System.currentTimeMillis();

        // Notch is copied, the nameless row is skipped, and no copied hash is unrecognized.
        assertEquals(new Importer.Result(1, 1, 0), Importer.importLoginSecurity(loginSecurity, target));

        Account notch = imported("notch");
        assertEquals("127.0.0.7", notch.registrationIp());
        assertEquals("127.0.0.7", notch.lastIp());
        assertTrue(notch.registeredAt() >= before);
        assertTrue(passwords.verify(PasswordServiceTest.BCRYPT_PASSWORD.toCharArray(), notch.passwordHash()).verified());
    }
}
