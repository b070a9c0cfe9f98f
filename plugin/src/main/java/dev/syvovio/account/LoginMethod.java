package dev.syvovio.account;

import java.util.Locale;

/**
 * How a player authenticates into their own account.
 *
 * <p>Every account stores one of these in the {@code login_method} column.
 * {@link #UNSET} marks an account that still owes its first choice.
 */
public enum LoginMethod {

    /** No method chosen yet; the account still owes a setup choice. */
    UNSET,

    /** A chat prompt. */
    CHAT,

    /** An anvil GUI. */
    ANVIL,

    /** A PIN entry. */
    PIN;

    /**
     * Parses the stored column value leniently, falling back to
     * {@link #CHAT} for unknown or missing input.
     */
    public static LoginMethod fromStored(String stored) {
        if (stored == null || stored.isBlank()) {
            return CHAT;
        }
        try {
            // Locale.ROOT keeps case mapping independent of the default locale, so " pin" parses
            // as PIN. A stored "UNSET" parses back as UNSET; only null, blank or unknown values
            // fall back to CHAT.
            return valueOf(stored.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return CHAT;
        }
    }
}
