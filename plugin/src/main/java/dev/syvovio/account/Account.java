package dev.syvovio.account;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The core account aggregate, representing one registered player.
 */
public final class Account {

    /** The sentinel stored in place of a password hash for a premium account. */
    public static final String PREMIUM_MARKER = "%premium%";

    /** The sentinel stored while a password reset awaits completion. */
    public static final String RESET_MARKER = "%reset%";

    private final UUID uuid;
    private final String name;
    private final String nameKey;
    private String passwordHash;
    private final String registrationIp;
    private String lastIp;
    private final long registeredAt;
    private long lastLogin;
    private boolean premium;
    private LoginMethod loginMethod = LoginMethod.CHAT;
    private String totpSecret;
    private final Set<String> recoveryCodes = new LinkedHashSet<>();

    /**
     * Trusted network fingerprints. Insertion-ordered, so
     * {@link #trustNetwork(String, int)} can evict the oldest entry first (FIFO)
     * once the retention limit is reached.
     */
    private final Set<String> trustedNetworks = new LinkedHashSet<>();

    /**
     * Login method, 2FA state and trusted networks are not constructor arguments. They keep their
     * defaults until set afterwards, as the SQL row mapper does.
     */
    public Account(UUID uuid, String name, String nameKey, String passwordHash,
                   String registrationIp, String lastIp, long registeredAt,
                   long lastLogin, boolean premium) {
        this.uuid = uuid;
        this.name = name;
        this.nameKey = nameKey;
        this.passwordHash = passwordHash;
        this.registrationIp = registrationIp;
        this.lastIp = lastIp;
        this.registeredAt = registeredAt;
        this.lastLogin = lastLogin;
        this.premium = premium;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public String nameKey() {
        return nameKey;
    }

    public String passwordHash() {
        return passwordHash;
    }

    public void passwordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public String registrationIp() {
        return registrationIp;
    }

    public String lastIp() {
        return lastIp;
    }

    public void lastIp(String lastIp) {
        this.lastIp = lastIp;
    }

    public long registeredAt() {
        return registeredAt;
    }

    public long lastLogin() {
        return lastLogin;
    }

    public void lastLogin(long lastLogin) {
        this.lastLogin = lastLogin;
    }

    public boolean premium() {
        return premium;
    }

    public void premium(boolean premium) {
        this.premium = premium;
    }

    public LoginMethod loginMethod() {
        return loginMethod;
    }

    public void loginMethod(LoginMethod loginMethod) {
        this.loginMethod = loginMethod;
    }

    /** True while this account still owes a one-time login-method choice. */
    public boolean needsSetup() {
        // The field starts as CHAT, so a newly constructed account owes setup only after UNSET is
        // assigned explicitly.
        return loginMethod == LoginMethod.UNSET;
    }

    /** The sealed TOTP secret, or null when 2FA is not enrolled. */
    public String totpSecret() {
        return totpSecret;
    }

    /** Stores the already-sealed TOTP secret, or null to clear it. */
    public void totpSecret(String sealedSecret) {
        this.totpSecret = sealedSecret;
    }

    /** True when this account is enrolled in TOTP two-factor authentication. */
    public boolean hasTwoFactor() {
        // A blank secret counts as not enrolled, the same as null.
        return totpSecret != null && !totpSecret.isBlank();
    }

    /** The remaining one-time hashed recovery codes (unmodifiable view). */
    public Set<String> recoveryCodes() {
        return Collections.unmodifiableSet(recoveryCodes);
    }

    /** Replaces the stored set with freshly generated hashed recovery codes. */
    public void setRecoveryCodes(Collection<String> hashedCodes) {
        recoveryCodes.clear();
        // The input is copied in iteration order, and duplicate hashes collapse because this is a
        // set.
        recoveryCodes.addAll(hashedCodes);
    }

    /**
     * Redeems a recovery code by its hash, removing it so it works only once.
     *
     * @return true when the code was valid and has now been consumed
     */
    public boolean consumeRecoveryCode(String hashedCode) {
        // Returns false for unknown or already-used codes. Only the in-memory set changes, so the
        // reduced set still has to be written back to storage.
        return recoveryCodes.remove(hashedCode);
    }

    /** Disenrolls TOTP by discarding the secret and all remaining recovery codes. */
    public void clearTwoFactor() {
        totpSecret = null;
        recoveryCodes.clear();
    }

    /** The recovery-code set encoded as a single ';'-joined column value. */
    public String recoveryCodesSerialized() {
        // An empty set yields "", which loadRecoveryCodes reads back as empty. To round-trip,
        // codes must contain no ';' and no leading or trailing whitespace, since loading splits on
        // ';' and trims.
        return String.join(";", recoveryCodes);
    }

    /** Replaces the recovery-code set from a stored column value; null/blank clears it. */
    public void loadRecoveryCodes(String serialized) {
        recoveryCodes.clear();
        if (serialized == null || serialized.isBlank()) {
            return;
        }
        // Empty tokens, such as those from ";;" or a trailing ';', are skipped, and duplicates
        // collapse into one entry.
        for (String code : serialized.split(";")) {
            String trimmed = code.trim();
            if (!trimmed.isEmpty()) {
                recoveryCodes.add(trimmed);
            }
        }
    }

    /** The trusted network fingerprints, oldest first (unmodifiable view). */
    public Set<String> trustedNetworks() {
        return Collections.unmodifiableSet(trustedNetworks);
    }

    /** True when at least one network is trusted. */
    public boolean hasTrustedNetworks() {
        return !trustedNetworks.isEmpty();
    }

    /**
     * Remembers {@code fingerprint} as a trusted network, keeping at most
     * {@code maxRetained} with FIFO eviction of the oldest.
     *
     * <p>Re-trusting an already-known fingerprint simply refreshes it to the
     * newest position. A non-positive {@code maxRetained} disables the cap.
     *
     * @param fingerprint the network fingerprint to trust
     * @param maxRetained the FIFO retention limit, or a non-positive value for unlimited
     */
    public void trustNetwork(String fingerprint, int maxRetained) {
        // A null or empty fingerprint is ignored, so no empty token is ever joined into the stored
        // column.
        if (fingerprint == null || fingerprint.isEmpty()) {
            return;
        }
        // Removing first is what moves a re-trusted fingerprint to the newest slot, because
        // LinkedHashSet.add on an existing element keeps its old position. For example, {a, b, c}
        // with a re-trusted gives {b, c, a}, so a is evicted last.
        trustedNetworks.remove(fingerprint);
        trustedNetworks.add(fingerprint);
        // This loops rather than removing once, so a lowered limit trims several entries in one
        // call. For example, 5 stored with maxRetained 2 drops the three oldest. A maxRetained of
        // 0 or less skips eviction entirely.
        while (maxRetained > 0 && trustedNetworks.size() > maxRetained) {
            Iterator<String> eldest = trustedNetworks.iterator();
            eldest.next();
            eldest.remove();
        }
    }

    /** Drops every trusted network. */
    public void clearTrustedNetworks() {
        trustedNetworks.clear();
    }

    /** The trusted networks encoded as a single ';'-joined column value. */
    public String boundNetworksSerialized() {
        // Uses the same encoding rules as recoveryCodesSerialized. Order is preserved, so FIFO
        // eviction still works after a reload.
        return String.join(";", trustedNetworks);
    }

    /** Replaces the trusted networks from a stored column value; null/blank clears them. */
    public void loadTrustedNetworks(String serialized) {
        trustedNetworks.clear();
        if (serialized == null || serialized.isBlank()) {
            return;
        }
        for (String token : serialized.split(";")) {
            String fingerprint = token.trim();
            if (!fingerprint.isEmpty()) {
                trustedNetworks.add(fingerprint);
            }
        }
    }
}
