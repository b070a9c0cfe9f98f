/*
 * Stores Account records in one SQL table reached through a DataSource, opening and closing a
 * connection for each statement with try-with-resources. createTables must run before the other
 * methods. It creates the table with every column, then runs five ALTER TABLE migrations, each on
 * its own connection with failures ignored, so an older table gains the later columns. Reads go
 * through findOne and map, which rebuild an Account from its constructor columns and then apply
 * the later columns through its setters. Writes either insert every column at once or update one
 * small group of columns by UUID, and any SQLException outside the migrations is rethrown as
 * StorageException.
 */
package dev.syvovio.account;

import dev.syvovio.storage.StorageException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * SQL-backed {@link AccountRepository}. Every call uses its own connection.
 */
public final class SqlAccountRepository implements AccountRepository {

    /**
     * A fixed constant concatenated into every SQL string below, so renaming it changes all
     * statements at once; all values are bound as parameters, never concatenated.
     */
    private static final String TABLE = "syvovio_accounts";

    /**
     * uuid holds UUID.toString text, always 36 characters; 45 characters fits the longest textual
     * IPv6 address; bound_networks and recovery_codes hold ';'-joined strings from Account;
     * UNIQUE(name_key) makes a second insert with the same key fail, which create rethrows as
     * StorageException.
     */
    private static final String CREATE = """
            CREATE TABLE IF NOT EXISTS %s (
                uuid             VARCHAR(36)  NOT NULL,
                name             VARCHAR(16)  NOT NULL,
                name_key         VARCHAR(16)  NOT NULL,
                password_hash    VARCHAR(255) NOT NULL,
                registration_ip  VARCHAR(45),
                last_ip          VARCHAR(45),
                registered_at    BIGINT       NOT NULL,
                last_login       BIGINT       NOT NULL,
                premium          BOOLEAN      NOT NULL DEFAULT 0,
                bound_networks   VARCHAR(1024),
                login_method     VARCHAR(16),
                totp_secret      VARCHAR(255),
                recovery_codes   VARCHAR(1024),
                PRIMARY KEY (uuid),
                UNIQUE (name_key)
            )""".formatted(TABLE);

    /**
     * Upgrades an older table in place by adding the premium flag. New
     * installs already have the column from {@link #CREATE}, so the migration
     * fails harmlessly there and the exception is ignored.
     */
    private static final String MIGRATE_PREMIUM =
            "ALTER TABLE " + TABLE + " ADD COLUMN premium BOOLEAN NOT NULL DEFAULT 0";

    /**
     * Upgrades an older table in place by adding the trusted-networks column.
     * New installs already have it from {@link #CREATE}. Idempotent via the same
     * swallow-failure pattern as {@link #MIGRATE_PREMIUM}.
     */
    private static final String MIGRATE_BOUND_NETWORKS =
            "ALTER TABLE " + TABLE + " ADD COLUMN bound_networks VARCHAR(1024)";

    /**
     * Upgrades an older table in place by adding the
     * {@code login_method} column (see {@link LoginMethod}). New installs
     * already have it from {@link #CREATE}; legacy rows start {@code NULL},
     * which reads back as {@link LoginMethod#CHAT} via
     * {@link LoginMethod#fromStored}. Idempotent via the same swallow-failure
     * pattern as {@link #MIGRATE_PREMIUM}.
     */
    private static final String MIGRATE_LOGIN_METHOD =
            "ALTER TABLE " + TABLE + " ADD COLUMN login_method VARCHAR(16)";

    /**
     * Adds totp_secret to older tables through migrateColumn; legacy rows read it as NULL, which
     * Account.hasTwoFactor treats as not enrolled.
     */
    private static final String MIGRATE_TOTP_SECRET =
            "ALTER TABLE " + TABLE + " ADD COLUMN totp_secret VARCHAR(255)";

    /**
     * Adds recovery_codes to older tables; a NULL value in legacy rows loads as an empty
     * recovery-code set.
     */
    private static final String MIGRATE_RECOVERY_CODES =
            "ALTER TABLE " + TABLE + " ADD COLUMN recovery_codes VARCHAR(1024)";

    /**
     * Thirteen placeholders in the same order as the parameter indexes 1 to 13 bound in create; a
     * new column must be added to the column list, the placeholders and the setters together.
     */
    private static final String INSERT = "INSERT INTO " + TABLE
            + " (uuid, name, name_key, password_hash, registration_ip, last_ip, registered_at, last_login, premium, bound_networks, login_method, totp_secret, recovery_codes)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * SELECT * is enough because map reads every column by name, so the physical column order of
     * migrated tables does not matter.
     */
    private static final String SELECT_BY_UUID =
            "SELECT * FROM " + TABLE + " WHERE uuid = ?";
    private static final String SELECT_BY_KEY =
            "SELECT * FROM " + TABLE + " WHERE name_key = ?";
    /**
     * Selects a constant instead of the row, since existsByNameKey only asks whether any row comes
     * back.
     */
    private static final String EXISTS_BY_KEY =
            "SELECT 1 FROM " + TABLE + " WHERE name_key = ?";
    /**
     * An aggregate without GROUP BY always yields exactly one row.
     */
    private static final String COUNT = "SELECT COUNT(*) FROM " + TABLE;
    /**
     * Under SQL semantics a null ip bound here compares as unknown and matches no rows, so the
     * count is 0, and rows with a NULL registration_ip are never counted.
     */
    private static final String COUNT_BY_REG_IP =
            "SELECT COUNT(*) FROM " + TABLE + " WHERE registration_ip = ?";
    private static final String UPDATE_PASSWORD =
            "UPDATE " + TABLE + " SET password_hash = ? WHERE uuid = ?";
    /**
     * Both fields change in one statement, so the IP and the timestamp of a login are never stored
     * half-updated.
     */
    private static final String UPDATE_LOGIN =
            "UPDATE " + TABLE + " SET last_ip = ?, last_login = ? WHERE uuid = ?";
    private static final String UPDATE_PREMIUM =
            "UPDATE " + TABLE + " SET premium = ? WHERE uuid = ?";
    private static final String UPDATE_BOUND_NETWORKS =
            "UPDATE " + TABLE + " SET bound_networks = ? WHERE uuid = ?";
    private static final String UPDATE_LOGIN_METHOD =
            "UPDATE " + TABLE + " SET login_method = ? WHERE uuid = ?";
    /**
     * The secret and its recovery codes are written in one statement so they change together.
     */
    private static final String UPDATE_TWO_FACTOR =
            "UPDATE " + TABLE + " SET totp_secret = ?, recovery_codes = ? WHERE uuid = ?";
    private static final String DELETE =
            "DELETE FROM " + TABLE + " WHERE uuid = ?";

    /**
     * Shared by every method; each call borrows its own connection and closes it before returning.
     */
    private final DataSource dataSource;

    /** Creates a repository that opens a fresh connection per call. */
    public SqlAccountRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void createTables() {
        // Failure to create the table is fatal and propagates, unlike the migrations that follow.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(CREATE)) {
            statement.execute();
        } catch (SQLException exception) {
            throw new StorageException("Failed to create the accounts table", exception);
        }
        // Migrations run only after CREATE succeeds; on a fresh table all five fail and are
        // ignored, on an older table each missing column is added.
        migratePremiumColumn();
        migrateBoundNetworksColumn();
        migrateLoginMethodColumn();
        migrateColumn(MIGRATE_TOTP_SECRET);
        migrateColumn(MIGRATE_RECOVERY_CODES);
    }

    /** Adds a column if absent, tolerating the duplicate-column failure on re-run. */
    private void migrateColumn(String alterSql) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(alterSql)) {
            // Every SQLException is caught here, so createTables reports nothing about a migration
            // that fails.
            statement.execute();
        } catch (SQLException ignored) {
            // The column already exists; this migration is idempotent.
        }
    }

    /** Adds the {@code premium} column if absent, tolerating the duplicate-column failure. */
    private void migratePremiumColumn() {
        // Same pattern as migrateColumn with a fixed statement.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(MIGRATE_PREMIUM)) {
            statement.execute();
        } catch (SQLException ignored) {
            // The column already exists; this migration is idempotent.
        }
    }

    /** Adds the {@code bound_networks} column if absent, tolerating the duplicate-column failure. */
    private void migrateBoundNetworksColumn() {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(MIGRATE_BOUND_NETWORKS)) {
            statement.execute();
        } catch (SQLException ignored) {
            // The column already exists; this migration is idempotent.
        }
    }

    /** Adds the {@code login_method} column if absent, tolerating the duplicate-column failure. */
    private void migrateLoginMethodColumn() {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(MIGRATE_LOGIN_METHOD)) {
            statement.execute();
        } catch (SQLException ignored) {
            // The column already exists; this migration is idempotent.
        }
    }

    @Override
    public Optional<Account> findByUuid(UUID uuid) {
        // UUID.toString gives the same lowercase dashed form that create stores, so the text
        // comparison matches; a null uuid throws NullPointerException before any connection opens.
        return findOne(SELECT_BY_UUID, uuid.toString());
    }

    @Override
    public Optional<Account> findByNameKey(String nameKey) {
        // The key is bound exactly as given, so callers must pass it in the same form it was
        // stored in.
        return findOne(SELECT_BY_KEY, nameKey);
    }

    @Override
    public int count() {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(COUNT);
             ResultSet results = statement.executeQuery()) {
            // The zero fallback covers a driver returning no row.
            return results.next() ? results.getInt(1) : 0;
        } catch (SQLException exception) {
            throw new StorageException("Failed to count accounts", exception);
        }
    }

    @Override
    public int countByRegistrationIp(String ip) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(COUNT_BY_REG_IP)) {
            statement.setString(1, ip);
            try (ResultSet results = statement.executeQuery()) {
                return results.next() ? results.getInt(1) : 0;
            }
        } catch (SQLException exception) {
            throw new StorageException("Failed to count accounts by registration IP", exception);
        }
    }

    @Override
    public boolean existsByNameKey(String nameKey) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(EXISTS_BY_KEY)) {
            statement.setString(1, nameKey);
            try (ResultSet results = statement.executeQuery()) {
                // True when at least one row exists; the unique name_key allows at most one.
                return results.next();
            }
        } catch (SQLException exception) {
            throw new StorageException("Failed to check account existence", exception);
        }
    }

    @Override
    public void create(Account account) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(INSERT)) {
            // Parameter indexes must match the column order in INSERT.
            statement.setString(1, account.uuid().toString());
            statement.setString(2, account.name());
            statement.setString(3, account.nameKey());
            statement.setString(4, account.passwordHash());
            statement.setString(5, account.registrationIp());
            statement.setString(6, account.lastIp());
            statement.setLong(7, account.registeredAt());
            statement.setLong(8, account.lastLogin());
            statement.setBoolean(9, account.premium());
            // An empty trusted set joins to an empty string, which loadTrustedNetworks reads back
            // as an empty set.
            statement.setString(10, account.boundNetworksSerialized());
            // Stores the enum constant name, e.g. UNSET, which LoginMethod.fromStored maps back
            // through valueOf.
            statement.setString(11, account.loginMethod().name());
            statement.setString(12, account.totpSecret());
            // Same ';' encoding as bound_networks; loadRecoveryCodes splits and trims it when the
            // row is read.
            statement.setString(13, account.recoveryCodesSerialized());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new StorageException("Failed to create account for " + account.name(), exception);
        }
    }

    @Override
    public void updatePremium(UUID uuid, boolean premium) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(UPDATE_PREMIUM)) {
            statement.setBoolean(1, premium);
            statement.setString(2, uuid.toString());
            // The affected-row count is ignored, so an unknown UUID updates nothing and raises no
            // error; the same holds for every update below.
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new StorageException("Failed to update premium status", exception);
        }
    }

    @Override
    public void updateTwoFactor(UUID uuid, String totpSecret, String recoveryCodes) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(UPDATE_TWO_FACTOR)) {
            statement.setString(1, totpSecret);
            statement.setString(2, recoveryCodes);
            statement.setString(3, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new StorageException("Failed to update two-factor settings", exception);
        }
    }

    @Override
    public void updateLoginMethod(UUID uuid, String loginMethod) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(UPDATE_LOGIN_METHOD)) {
            // Written verbatim; a value that names no LoginMethod reads back as CHAT through
            // fromStored.
            statement.setString(1, loginMethod);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new StorageException("Failed to update login method", exception);
        }
    }

    @Override
    public void updateBoundNetworks(UUID uuid, String boundNetworks) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(UPDATE_BOUND_NETWORKS)) {
            // Written verbatim; map later splits it on ';' and drops blank entries.
            statement.setString(1, boundNetworks);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new StorageException("Failed to update bound networks", exception);
        }
    }

    @Override
    public void updatePassword(UUID uuid, String passwordHash) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(UPDATE_PASSWORD)) {
            statement.setString(1, passwordHash);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new StorageException("Failed to update password", exception);
        }
    }

    @Override
    public void updateLogin(UUID uuid, String lastIp, long lastLogin) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(UPDATE_LOGIN)) {
            statement.setString(1, lastIp);
            // Parameter 3 is the WHERE key; the two SET values come first in statement order.
            statement.setLong(2, lastLogin);
            statement.setString(3, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new StorageException("Failed to update login details", exception);
        }
    }

    @Override
    public void delete(UUID uuid) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(DELETE)) {
            statement.setString(1, uuid.toString());
            // Deleting an unknown UUID affects zero rows and completes silently.
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new StorageException("Failed to delete account", exception);
        }
    }

    /** Runs a single-row query by one string key, returning the first match if any. */
    private Optional<Account> findOne(String sql, String key) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            try (ResultSet results = statement.executeQuery()) {
                // Only the first row is mapped; both lookup columns are unique, so there is at
                // most one.
                return results.next() ? Optional.of(map(results)) : Optional.empty();
            }
        } catch (SQLException exception) {
            // Only SQLException is wrapped; an unparsable uuid column throws
            // IllegalArgumentException from UUID.fromString and propagates unwrapped.
            throw new StorageException("Failed to query account", exception);
        }
    }

    /** Maps the current result-set row into an {@link Account}. */
    private Account map(ResultSet results) throws SQLException {
        Account account = new Account(
                UUID.fromString(results.getString("uuid")),
                results.getString("name"),
                results.getString("name_key"),
                results.getString("password_hash"),
                results.getString("registration_ip"),
                results.getString("last_ip"),
                results.getLong("registered_at"),
                results.getLong("last_login"),
                results.getBoolean("premium"));
        // Applied after construction because these columns were added by migration; each load
        // method clears its set before filling it.
        account.loadTrustedNetworks(results.getString("bound_networks"));
        // NULL from legacy rows becomes CHAT, so such accounts do not report needsSetup.
        account.loginMethod(LoginMethod.fromStored(results.getString("login_method")));
        // Stored as read; a NULL or blank value means hasTwoFactor returns false.
        account.totpSecret(results.getString("totp_secret"));
        account.loadRecoveryCodes(results.getString("recovery_codes"));
        return account;
    }
}
