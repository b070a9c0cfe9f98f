package dev.syvovio.account;

import java.util.List;
import java.util.UUID;

/**
 * Persistence contract for the append-only login history, used for auditing
 * and cross-account IP lookups.
 */
public interface LoginHistoryRepository {

    /** An account registration event. */
    String TYPE_REGISTER = "REGISTER";

    /** A successful login. */
    String TYPE_LOGIN = "LOGIN";

    /** A failed login attempt, counted by {@link #failuresSince(String, long)}. */
    String TYPE_LOGIN_FAIL = "LOGIN_FAIL";

    /** A switch between cracked and premium operation. */
    String TYPE_PREMIUM = "PREMIUM";

    /** A one-time choice of the preferred login method. */
    String TYPE_SETUP = "SETUP";

    /** Creates the history table and any needed indexes if absent. */
    void createTables();

    /** Appends one history record. */
    void record(UUID uuid, String nameKey, String ip, String type, long at);

    /** Recent history, up to {@code limit} entries, optionally restricted by name. */
    List<Entry> recent(String nameKey, int limit);

    /**
     * Number of {@link #TYPE_LOGIN_FAIL} events for {@code nameKey} strictly after
     * {@code since} (epoch millis).
     */
    int failuresSince(String nameKey, long since);

    /** One persisted history row. */
    record Entry(UUID uuid, String nameKey, String ip, String type, long at) {
    }
}
