package dev.syvovio.security.lock;

import dev.syvovio.account.Account;
import dev.syvovio.security.pepper.Pepper;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The IP lock. Addresses are only handled as fingerprints (HMAC-SHA-256 with the pepper, plain SHA-256 without).
 * Prefix matching happens at the byte level (mask-zero-compare) on the parsed {@link InetAddress}: IPv4 and IPv6
 * are matched independently with their own prefix lengths.
 */
public final class IpLockService {

    /** How strict the lock is: lock (hard), alert, off. */
    public enum Mode {LOCK, ALERT, OFF}

    /** Match granularity: exact IP, or same subnet (via prefix length). */
    public enum Match {EXACT, SUBNET}

    /** Result of the gate check. */
    public enum Outcome {ALLOWED, BLOCKED, ALERT}

    private final HexFormat hex = HexFormat.of();

    /**
     * Each setting is volatile on its own. reconfigure assigns them one at a time, not as a single
     * atomic change.
     */
    private volatile boolean enabled;
    private volatile Mode mode;
    private volatile Match match;
    private volatile int ipv4Prefix;
    private volatile int ipv6Prefix;
    private volatile int maxTrusted;
    private volatile boolean exemptPremium;
    private volatile boolean trustOnRegister;
    private volatile boolean alertAdmins;

    private final Pepper pepper;

    /**
     * The pepper is fixed for the service's lifetime; only the other settings can be reconfigured.
     */
    public IpLockService(boolean enabled, Mode mode, Match match, int ipv4Prefix, int ipv6Prefix,
                         int maxTrusted, boolean exemptPremium, boolean trustOnRegister,
                         boolean alertAdmins, Pepper pepper) {
        this.pepper = pepper;
        reconfigure(enabled, mode, match, ipv4Prefix, ipv6Prefix, maxTrusted,
                exemptPremium, trustOnRegister, alertAdmins);
    }

    public void reconfigure(boolean enabled, Mode mode, Match match, int ipv4Prefix, int ipv6Prefix,
                            int maxTrusted, boolean exemptPremium, boolean trustOnRegister,
                            boolean alertAdmins) {
        this.enabled = enabled;
        this.mode = mode;
        this.match = match;
        // Out-of-range prefixes are clamped, not rejected. For IPv4, 40 becomes 32 (exact match),
        // and -1 becomes 0 (every address in one bucket).
        this.ipv4Prefix = clamp(ipv4Prefix, 0, 32);
        this.ipv6Prefix = clamp(ipv6Prefix, 0, 128);
        // At least one trusted network is always permitted.
        this.maxTrusted = Math.max(1, maxTrusted);
        this.exemptPremium = exemptPremium;
        this.trustOnRegister = trustOnRegister;
        this.alertAdmins = alertAdmins;
    }

    /**
     * OFF disables the lock even when enabled is true.
     */
    public boolean isEnabled() {
        return enabled && mode != Mode.OFF;
    }

    public boolean enforces() {
        return isEnabled() && mode == Mode.LOCK;
    }

    public boolean alertAdmins() {
        return alertAdmins;
    }

    public boolean trustOnRegister() {
        return trustOnRegister;
    }

    public int maxTrusted() {
        return maxTrusted;
    }

    public Mode mode() {
        return mode;
    }

    // --- byte-level canonicalization + fingerprinting ---

    /**
     * Fingerprint of an address: hash over address length + prefix length + masked bytes. IPv4 and IPv6 therefore
     * live in different domains, and different prefix lengths do not collide either.
     */
    public String fingerprint(InetAddress address) {
        byte[] raw = address.getAddress();
        // EXACT uses the full width, 32 or 128 bits. Changing match or a prefix changes every
        // fingerprint, so stored trusted networks stop matching.
        int prefix = match == Match.EXACT
                ? raw.length * 8
                : (raw.length == 4 ? ipv4Prefix : ipv6Prefix);
        byte[] masked = maskToPrefix(raw, prefix);
        String canonical = raw.length + ":" + prefix + ":" + hex.formatHex(masked);
        // Adding, changing or removing the pepper also changes every fingerprint.
        return mac(canonical.getBytes(StandardCharsets.UTF_8));
    }

    /** Fingerprint of a raw IP string, or null if it is not a usable address. */
    public String fingerprint(String ip) {
        InetAddress address = parse(ip);
        return address == null ? null : fingerprint(address);
    }

    /** Whether the account trusts this address. O(trusted addresses) + constant-time compare. */
    public boolean isTrusted(Account account, InetAddress address) {
        if (!account.hasTrustedNetworks()) {
            return false;
        }
        String current = fingerprint(address);
        // Every stored entry is compared with no early exit, so timing does not reveal which entry
        // matched.
        boolean trusted = false;
        for (String stored : account.trustedNetworks()) {
            trusted |= constantTimeEquals(stored, current);
        }
        return trusted;
    }

    /**
     * The gate check. Premium accounts are exempted only if configured.
     */
    public Outcome evaluate(Account account, InetAddress address) {
        // Order matters. An account with no trusted networks is never blocked, and premium
        // exemption applies before any address check.
        if (!isEnabled()) {
            return Outcome.ALLOWED;
        }
        if (exemptPremium && account.premium()) {
            return Outcome.ALLOWED;
        }
        if (!account.hasTrustedNetworks()) {
            return Outcome.ALLOWED; // no lock configured
        }
        if (isTrusted(account, address)) {
            return Outcome.ALLOWED;
        }
        // ALERT mode reports an untrusted address instead of blocking it.
        return mode == Mode.LOCK ? Outcome.BLOCKED : Outcome.ALERT;
    }

    /**
     * Either branch yields 64 hex characters. A new Mac per call keeps concurrent callers from
     * sharing its state.
     */
    private String mac(byte[] data) {
        try {
            if (pepper.isPresent()) {
                Mac hmac = Mac.getInstance("HmacSHA256");
                hmac.init(new SecretKeySpec(pepper.value(), "HmacSHA256"));
                return hex.formatHex(hmac.doFinal(data));
            }
            // Without a pepper, fall back to a plain SHA-256 digest.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return hex.formatHex(sha.digest(data));
        } catch (Exception failure) {
            // Failure surfaces as an unchecked exception, never as a null fingerprint.
            throw new IllegalStateException("Network fingerprinting is unavailable", failure);
        }
    }

    /** Zeroes all bits beyond the prefix. A prefix of 0 yields the all-zero bucket. */
    private static byte[] maskToPrefix(byte[] address, int prefix) {
        byte[] out = new byte[address.length];
        for (int i = 0; i < address.length; i++) {
            // Prefix bits that fall in byte i. With prefix 20: bytes 0 and 1 are kept, byte 2 is
            // masked with 0xF0, and byte 3 is zeroed.
            int bitsHere = prefix - i * 8;
            if (bitsHere >= 8) {
                out[i] = address[i];
            } else if (bitsHere <= 0) {
                out[i] = 0;
            } else {
                int mask = (0xFF << (8 - bitsHere)) & 0xFF;
                out[i] = (byte) (address[i] & mask);
            }
        }
        return out;
    }

    private static InetAddress parse(String ip) {
        if (ip == null) {
            return null;
        }
        String trimmed = ip.trim();
        // Blank input and "unknown" are treated as no address.
        if (trimmed.isEmpty() || trimmed.equalsIgnoreCase("unknown")) {
            return null;
        }
        try {
            // A literal IP is parsed without any lookup, while a host name triggers DNS
            // resolution.
            return InetAddress.getByName(trimmed);
        } catch (Exception notAnAddress) {
            return null;
        }
    }

    private static boolean constantTimeEquals(String a, String b) {
        // A null stored entry never matches.
        if (a == null || b == null) {
            return false;
        }
        return MessageDigest.isEqual(
                a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Null or unrecognized text falls back to LOCK, the strictest mode.
     */
    public static Mode parseMode(String raw) {
        try {
            return Mode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException invalid) {
            return Mode.LOCK;
        }
    }

    /**
     * Null or unrecognized text falls back to SUBNET.
     */
    public static Match parseMatch(String raw) {
        try {
            return Match.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException invalid) {
            return Match.SUBNET;
        }
    }
}
