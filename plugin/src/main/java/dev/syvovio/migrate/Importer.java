package dev.syvovio.migrate;

import dev.syvovio.account.Account;
import dev.syvovio.account.AccountRepository;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * Copies accounts from another auth plugin's tables into SyvoVio's own storage. Reads the
 * source with a plain {@link DataSource} and writes only through SyvoVio's
 * {@link AccountRepository}.
 *
 * <p>{@link #importAuthMe} reads the {@code authme} table. {@link #importLoginSecurity} reads
 * LoginSecurity's {@code ls_players} table.
 *
 * <p>Existing names are skipped (never overwritten), and UUIDs are offline-mode UUIDs.
 */
public final class Importer {

    /** Outcome totals for a single import run. */
    public record Result(int imported, int skipped, int unusable) {}

    private Importer() {}

    /** AuthMe: table {@code authme}. */
    public static Result importAuthMe(DataSource source, AccountRepository target) throws SQLException {
        // Candidates are tried left to right and missing columns are ignored. realname keeps the
        // player's casing. Each IP falls back to the other column, so a table with only one of
        // them fills both fields.
        return run(source, target, "SELECT * FROM authme", row -> new SourceRow(
                firstString(row, "realname", "username"),
                firstString(row, "password"),
                firstString(row, "regip", "ip"),
                firstString(row, "ip", "regip"),
                firstLong(row, "regdate"),
                firstLong(row, "lastlogin")));
    }

    /** LoginSecurity: table {@code ls_players}. */
    public static Result importLoginSecurity(DataSource source, AccountRepository target) throws SQLException {
        // Both IPs come from the one ip column. The zero timestamps make run use the import time
        // instead.
        return run(source, target, "SELECT * FROM ls_players", row -> new SourceRow(
                firstString(row, "last_name", "username", "name"),
                firstString(row, "password"),
                firstString(row, "ip"),
                firstString(row, "ip"),
                0L,
                0L));
    }

    private record SourceRow(String name, String passwordHash, String regIp, String lastIp,
                             long registeredAt, long lastLogin) {}

    private interface RowReader {
        SourceRow read(Row row) throws SQLException;
    }

    /**
     * Rows without a name or password are counted as skipped, in the same counter as names that
     * already exist.
     */
    private static Result run(DataSource source, AccountRepository target, String sql, RowReader reader)
            throws SQLException {
        int imported = 0;
        int skipped = 0;
        int unusable = 0;
        // An SQLException ends the whole run. Accounts already created stay, and a rerun skips
        // them as existing names.
        try (Connection connection = source.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet results = statement.executeQuery()) {
            // One Row wraps the cursor, so every read sees whichever row next() last moved to.
            Row row = new Row(results);
            while (results.next()) {
                SourceRow entry = reader.read(row);
                if (entry.name() == null || entry.name().isBlank()
                        || entry.passwordHash() == null || entry.passwordHash().isBlank()) {
                    skipped++;
                    continue;
                }
                // Locale.ROOT keeps the key independent of the server's default locale.
                String nameKey = entry.name().toLowerCase(Locale.ROOT);
                if (target.existsByNameKey(nameKey)) {
                    skipped++;
                    continue;
                }
                // These are still imported, so they are counted in both imported and unusable.
                if (!looksVerifiable(entry.passwordHash())) {
                    unusable++;
                }
                long now = System.currentTimeMillis();
                // Zero means unknown. With regdate 0 and lastlogin 0, both become now. With
                // regdate 1000 and lastlogin 0, lastLogin becomes 1000.
                long registered = entry.registeredAt() > 0 ? entry.registeredAt() : now;
                long lastLogin = entry.lastLogin() > 0 ? entry.lastLogin() : registered;
                // The UUID comes from the name as stored, so a different casing gives a different
                // UUID even though nameKey is the same.
                Account account = new Account(offlineUuid(entry.name()), entry.name(), nameKey,
                        entry.passwordHash(), blankToNull(entry.regIp()), blankToNull(entry.lastIp()),
                        registered, lastLogin, false);
                target.create(account);
                imported++;
            }
        }
        return new Result(imported, skipped, unusable);
    }

    /** Heuristic: does this look like a hash one of the known verifiers can check? */
    private static boolean looksVerifiable(String hash) {
        return hash.startsWith("$argon2")   // already ours
                || hash.startsWith("$2")     // legacy bcrypt
                || hash.startsWith("$SHA$"); // AuthMe SHA-256
    }

    private static UUID offlineUuid(String name) {
        // This is the offline-mode Minecraft derivation: a type 3 UUID over "OfflinePlayer:" plus
        // the name in UTF-8.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String blankToNull(String value) {
        return (value == null || value.isBlank()) ? null : value;
    }

    /** A source row that exposes only the columns that actually exist (case-insensitively). */
    private static final class Row {
        private final ResultSet results;
        private final Set<String> columns = new HashSet<>();

        Row(ResultSet results) throws SQLException {
            this.results = results;
            ResultSetMetaData meta = results.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // Labels are used rather than names, so SQL aliases count. They are lowercased to
                // match has().
                columns.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
            }
        }

        boolean has(String column) {
            return columns.contains(column.toLowerCase(Locale.ROOT));
        }
    }

    /** Returns the first non-blank value among the candidate columns, or {@code null}. */
    private static String firstString(Row row, String... columns) throws SQLException {
        for (String column : columns) {
            if (row.has(column)) {
                String value = row.results.getString(column);
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }
        }
        return null;
    }

    /** Returns the first positive value among the candidate columns, or {@code 0}. */
    private static long firstLong(Row row, String... columns) throws SQLException {
        for (String column : columns) {
            if (row.has(column)) {
                // getLong yields 0 for SQL NULL, so NULL, zero and negative values all fall
                // through to the next candidate.
                long value = row.results.getLong(column);
                if (value > 0) {
                    return value;
                }
            }
        }
        return 0L;
    }
}
