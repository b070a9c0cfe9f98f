/*
 * Tests how IpLockService decides, from an account's trusted networks, whether a join from an
 * address is allowed, blocked or only alerted. Networks are kept as peppered fingerprints. Under
 * SUBNET matching a fingerprint covers the address's prefix (24 bits for IPv4 and 64 for IPv6 in
 * these settings); under EXACT matching it covers only the address. Accounts are bound through
 * Account.trustNetwork, which keeps at most maxTrusted fingerprints and drops the oldest first.
 */
package dev.syvovio.security.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.syvovio.account.Account;
import dev.syvovio.security.lock.IpLockService.Match;
import dev.syvovio.security.lock.IpLockService.Mode;
import dev.syvovio.security.lock.IpLockService.Outcome;
import dev.syvovio.security.pepper.Pepper;
import java.net.InetAddress;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Addresses are only parsed (literals, no lookup); nothing is contacted. */
class IpLockServiceTest {

    private static final Pepper PEPPER = Pepper.of(new byte[] {4, 2});

    private static InetAddress ip(String literal) throws Exception {
        return InetAddress.getByName(literal);
    }

    private static IpLockService lock(Mode mode, Match match) {
        // Arguments as used here: enabled, mode, match, the IPv4 and IPv6 prefix lengths, two
        // trusted networks kept, three trailing switches all on, and the pepper.
        return new IpLockService(true, mode, match, 24, 64, 2, true, true, true, PEPPER);
    }

    /**
     * Trusts each literal in order, as if the account had logged in from it, so later literals are
     * the newest.
     */
    private static Account boundTo(IpLockService lock, String... literals) throws Exception {
        Account account = new Account(UUID.randomUUID(), "Steve", "steve", "h", null, null, 1L, 1L, false);
        for (String literal : literals) {
            // Stores the fingerprint rather than the address; the cap is passed in so the account
            // can drop its oldest entry.
            account.trustNetwork(lock.fingerprint(ip(literal)), lock.maxTrusted());
        }
        return account;
    }

    @Test
    void aBoundAccountIsLetInFromItsSubnetOnly() throws Exception {
        IpLockService lock = lock(Mode.LOCK, Match.SUBNET);
        Account account = boundTo(lock, "10.1.2.3", "fd00:1:2:3::1");
        assertEquals(Outcome.ALLOWED, lock.evaluate(account, ip("10.1.2.200")));
        assertEquals(Outcome.BLOCKED, lock.evaluate(account, ip("10.1.3.3")));
        // fd00:1:2:3:ffff::9 shares its first 64 bits with fd00:1:2:3::1, while fd00:1:2:4::1
        // differs in the fourth group.
        assertEquals(Outcome.ALLOWED, lock.evaluate(account, ip("fd00:1:2:3:ffff::9")));
        assertEquals(Outcome.BLOCKED, lock.evaluate(account, ip("fd00:1:2:4::1")));
        // An account with no network yet is never blocked.
        assertEquals(Outcome.ALLOWED, lock.evaluate(boundTo(lock), ip("10.9.9.9")));

        IpLockService exact = lock(Mode.LOCK, Match.EXACT);
        Account exactAccount = boundTo(exact, "10.1.2.3");
        assertEquals(Outcome.ALLOWED, exact.evaluate(exactAccount, ip("10.1.2.3")));
        // With EXACT matching even the neighbouring address is blocked.
        assertEquals(Outcome.BLOCKED, exact.evaluate(exactAccount, ip("10.1.2.4")));

        // Only the newest max-trusted networks are kept.
        Account moved = boundTo(lock, "10.1.1.1", "10.2.2.2", "10.3.3.3");
        assertEquals(Outcome.BLOCKED, lock.evaluate(moved, ip("10.1.1.1")));
        assertEquals(Outcome.ALLOWED, lock.evaluate(moved, ip("10.3.3.3")));
    }

    @Test
    void alertModePremiumAndSwitchesDecideWhatAForeignNetworkGets() throws Exception {
        IpLockService lock = lock(Mode.ALERT, Match.SUBNET);
        Account account = boundTo(lock, "10.1.2.3");
        // ALERT reports a foreign network instead of blocking it, and enforces() is false.
        assertEquals(Outcome.ALERT, lock.evaluate(account, ip("10.7.7.7")));
        assertFalse(lock.enforces());

        account.premium(true);
        // In this configuration a premium account gets through from the foreign network.
        assertEquals(Outcome.ALLOWED, lock.evaluate(account, ip("10.7.7.7")));
        lock.reconfigure(true, Mode.LOCK, Match.SUBNET, 24, 64, 2, false, true, true);
        // After switching to LOCK with the first trailing switch off, the same premium account is
        // blocked.
        assertEquals(Outcome.BLOCKED, lock.evaluate(account, ip("10.7.7.7")));

        lock.reconfigure(true, Mode.OFF, Match.SUBNET, 24, 64, 2, false, true, true);
        assertFalse(lock.isEnabled());
        // OFF mode disables the service and lets every join in.
        assertEquals(Outcome.ALLOWED, lock.evaluate(account, ip("10.7.7.7")));
        lock.reconfigure(false, Mode.LOCK, Match.SUBNET, 24, 64, 2, false, true, true);
        // So does enabled=false, even with LOCK set.
        assertEquals(Outcome.ALLOWED, lock.evaluate(account, ip("10.7.7.7")));

        // Unknown config values fall back to the strict choices.
        assertEquals(Mode.LOCK, IpLockService.parseMode("sometimes"));
        // Parsing trims the value and ignores case.
        assertEquals(Mode.ALERT, IpLockService.parseMode(" Alert "));
        assertEquals(Match.SUBNET, IpLockService.parseMatch(null));
    }

    @Test
    void fingerprintsHideTheAddressAndDependOnThePepper() throws Exception {
        IpLockService peppered = lock(Mode.LOCK, Match.SUBNET);
        IpLockService unpeppered = new IpLockService(true, Mode.LOCK, Match.SUBNET, 24, 64, 2, true, true, true,
                Pepper.absent());
        // The String overload parses the literal itself.
        String fingerprint = peppered.fingerprint("10.1.2.3");
        assertEquals(64, fingerprint.length());
        // The address bytes written in hex must not show up in the fingerprint.
        assertFalse(fingerprint.contains("0a0102"));
        // Addresses in the same /24 get the same fingerprint, because the subnet is fingerprinted
        // rather than the host.
        assertEquals(fingerprint, peppered.fingerprint("10.1.2.99"));
        // The same address under another pepper gives another fingerprint.
        assertNotEquals(fingerprint, unpeppered.fingerprint("10.1.2.3"));
        // Text that is not an address literal yields null.
        assertNull(peppered.fingerprint("unknown"));
    }
}
