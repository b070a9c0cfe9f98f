package dev.syvovio.account;

import java.util.Optional;
import java.util.UUID;

/** Persistence contract for account records. */
public interface AccountRepository {

    /** Creates the accounts table if it does not already exist. */
    void createTables();

    /** Looks up an account by UUID. */
    Optional<Account> findByUuid(UUID uuid);

    /** Looks up an account by name key. */
    Optional<Account> findByNameKey(String nameKey);

    /** True if an account with this name key already exists. */
    boolean existsByNameKey(String nameKey);

    /** Total number of registered accounts. */
    int count();

    /** Number of accounts registered from the given IP. */
    int countByRegistrationIp(String ip);

    /** Persists a new account record. */
    void create(Account account);

    /** Updates only the password hash column. */
    void updatePassword(UUID uuid, String passwordHash);

    /** Updates the last-known IP and last-login timestamp. */
    void updateLogin(UUID uuid, String lastIp, long lastLogin);

    /** Updates only the premium status flag. */
    void updatePremium(UUID uuid, boolean premium);

    /** Updates only the trusted network fingerprints column. */
    void updateBoundNetworks(UUID uuid, String boundNetworks);

    /** Updates only the login-method column (a {@code LoginMethod} name). */
    void updateLoginMethod(UUID uuid, String loginMethod);

    /** Updates the two-factor columns. */
    void updateTwoFactor(UUID uuid, String totpSecret, String recoveryCodes);

    /** Permanently removes the account. */
    void delete(UUID uuid);
}
