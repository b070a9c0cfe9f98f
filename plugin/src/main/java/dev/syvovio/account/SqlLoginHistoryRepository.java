/*
 * Stores and reads login events in one SQL table, keyed by a player's name key. Each call borrows
 * a fresh connection from the shared pool and closes it through try-with-resources, so nothing is
 * held between calls. createTables must run first. After that, record appends rows, recent lists a
 * name's newest rows, and failuresSince counts its recent failures. SQLExceptions are wrapped in
 * StorageException, except those from creating the index, which are ignored.
 */
package dev.syvovio.account;

import dev.syvovio.storage.StorageException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

/** {@link LoginHistoryRepository} over the shared {@link DataSource}. */
public final class SqlLoginHistoryRepository implements LoginHistoryRepository {

    private static final String TABLE = "syvovio_login_history";

    /**
     * ip is the only nullable column, and 45 characters fits the longest textual IPv6 form.
     */
    private static final String CREATE = """
            CREATE TABLE IF NOT EXISTS %s (
                uuid      VARCHAR(36) NOT NULL,
                name_key  VARCHAR(16) NOT NULL,
                ip        VARCHAR(45),
                type      VARCHAR(16) NOT NULL,
                at        BIGINT      NOT NULL
            )""".formatted(TABLE);

    /**
     * Unlike the table statement, this has no IF NOT EXISTS, so it fails on every rerun;
     * createTables tolerates that. Leading with name_key and then at serves both queries, which
     * filter by name and order or range on time.
     */
    private static final String CREATE_INDEX =
            "CREATE INDEX idx_syvovio_history_name ON " + TABLE + " (name_key, at)";

    private static final String INSERT =
            "INSERT INTO " + TABLE + " (uuid, name_key, ip, type, at) VALUES (?, ?, ?, ?, ?)";

    private static final String SELECT_RECENT =
            "SELECT * FROM " + TABLE + " WHERE name_key = ? ORDER BY at DESC LIMIT ?";

    /**
     * Only rows whose type is exactly LOGIN_FAIL count. The cutoff is strict: with sinceMillis
     * 1000, a failure at 1000 is excluded and one at 1001 counts.
     */
    private static final String COUNT_FAILURES =
            "SELECT COUNT(*) FROM " + TABLE + " WHERE name_key = ? AND type = 'LOGIN_FAIL' AND at > ?";

    private final DataSource dataSource;

    /**
     * Creates a repository over a shared pool.
     *
     * @param dataSource the shared connection pool
     */
    public SqlLoginHistoryRepository(final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void createTables() {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(CREATE)) {
            // IF NOT EXISTS makes this safe to repeat on every start, and unlike the index step a
            // failure here aborts startup of the repository.
            statement.execute();
        } catch (final SQLException exception) {
            throw new StorageException("Failed to create the login history table", exception);
        }
        // Best-effort: the index already exists on every start after the first.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(CREATE_INDEX)) {
            statement.execute();
        } catch (final SQLException ignored) {
        }
    }

    @Override
    public void record(final UUID uuid, final String nameKey, final String ip,
                       final String type, final long at) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(INSERT)) {
            // The 36-character canonical form matches the column width, and a null uuid throws
            // before any SQL runs.
            statement.setString(1, uuid.toString());
            statement.setString(2, nameKey);
            statement.setString(3, ip);
            statement.setString(4, type);
            statement.setLong(5, at);
            statement.executeUpdate();
        } catch (final SQLException exception) {
            throw new StorageException("Failed to record login history", exception);
        }
    }

    @Override
    public List<Entry> recent(final String nameKey, final int limit) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(SELECT_RECENT)) {
            statement.setString(1, nameKey);
            // The limit is bound as a parameter, so rows come back newest first and at most limit
            // of them.
            statement.setInt(2, limit);
            try (ResultSet results = statement.executeQuery()) {
                // A name with no history yields an empty list rather than null.
                final List<Entry> entries = new ArrayList<>();
                while (results.next()) {
                    // UUID.fromString rejects a malformed stored value with
                    // IllegalArgumentException, which is not wrapped as a StorageException.
                    entries.add(new Entry(
                            UUID.fromString(results.getString("uuid")),
                            results.getString("name_key"),
                            results.getString("ip"),
                            results.getString("type"),
                            results.getLong("at")
                    ));
                }
                return entries;
            }
        } catch (final SQLException exception) {
            throw new StorageException("Failed to read login history", exception);
        }
    }

    @Override
    public int failuresSince(final String nameKey, final long sinceMillis) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(COUNT_FAILURES)) {
            statement.setString(1, nameKey);
            statement.setLong(2, sinceMillis);
            try (ResultSet results = statement.executeQuery()) {
                // COUNT returns one row even when nothing matches, so the zero fallback covers
                // only an absent row.
                return results.next() ? results.getInt(1) : 0;
            }
        } catch (final SQLException exception) {
            throw new StorageException("Failed to count failed logins", exception);
        }
    }
}
