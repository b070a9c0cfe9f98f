/*
 * Builds every security component from the loaded settings and hands them out through accessors.
 * create loads the pepper first, feeds it to both the Argon2id hasher and the IP lock, and stores
 * it on the finished service. reload later rebuilds the password service and policy as new
 * objects, and reconfigures the throttles, sessions, connection throttle, IP lock and audit log on
 * the instances made at startup. In both paths, shared-IP mode forces per-IP anti-bot and the
 * account lock off, whatever their own settings say.
 */
package dev.syvovio.security;

import dev.syvovio.SyvoVio;
import dev.syvovio.config.Settings;
import dev.syvovio.security.audit.SecurityLog;
import dev.syvovio.security.hash.Argon2idPasswordHasher;
import dev.syvovio.security.hash.LegacyAuthMeSha256Verifier;
import dev.syvovio.security.hash.LegacyBCryptVerifier;
import dev.syvovio.security.hash.PasswordHasher;
import dev.syvovio.security.hash.PasswordVerifier;
import dev.syvovio.security.identity.NameValidator;
import dev.syvovio.security.lock.IpLockService;
import dev.syvovio.security.pepper.Pepper;
import dev.syvovio.security.pepper.PepperProvider;
import dev.syvovio.security.policy.CommonPasswordList;
import dev.syvovio.security.policy.PasswordPolicy;
import dev.syvovio.security.session.SessionManager;
import dev.syvovio.security.throttle.ConnectionThrottle;
import dev.syvovio.security.throttle.LoginThrottle;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * Wires the security components together from configuration and exposes them. Build with
 * {@link #create(SyvoVio, Settings)}; apply config changes with
 * {@link #reload(SyvoVio, Settings)}.
 */
public final class SecurityService {

    /** The name throttle is more permissive than the password throttle by this factor. */
    private static final int NAME_THROTTLE_FACTOR = 6;

    /**
     * Volatile because reload swaps in a whole new PasswordService, so threads that read it
     * through passwords() see the replacement. A caller that kept the old reference goes on using
     * the old hasher settings.
     */
    private volatile PasswordService passwords;
    /**
     * Replaced as a whole by reload, like passwords, rather than reconfigured in place.
     */
    private volatile PasswordPolicy policy;
    /**
     * Final: reload calls reconfigure on this same instance instead of building a new one, so
     * holders of the reference keep a live object.
     */
    private final LoginThrottle throttle;
    private final LoginThrottle nameThrottle;
    private final SessionManager sessions;
    private final ConnectionThrottle connectionThrottle;
    private final NameValidator nameValidator;
    private final IpLockService ipLock;
    private final SecurityLog securityLog;
    /**
     * Not passed to the constructor; create assigns it just before returning, and reload reads it
     * back to build the new hasher.
     */
    private Pepper pepper = Pepper.absent();

    private SecurityService(PasswordService passwords, PasswordPolicy policy,
                            LoginThrottle throttle, LoginThrottle nameThrottle, SessionManager sessions,
                            ConnectionThrottle connectionThrottle, NameValidator nameValidator,
                            IpLockService ipLock, SecurityLog securityLog) {
        this.passwords = passwords;
        this.policy = policy;
        this.throttle = throttle;
        this.nameThrottle = nameThrottle;
        this.sessions = sessions;
        this.connectionThrottle = connectionThrottle;
        this.nameValidator = nameValidator;
        this.ipLock = ipLock;
        this.securityLog = securityLog;
    }

    public static SecurityService create(SyvoVio plugin, Settings settings) {
        // Loaded before anything else because the Argon2id hasher and the IpLockService both take
        // it.
        Pepper pepper = loadPepper(plugin, settings);
        boolean shared = settings.sharedIp();

        PasswordHasher primary = new Argon2idPasswordHasher(
                settings.argonMemoryKib(), settings.argonIterations(),
                settings.argonParallelism(), settings.argonHashLength(), pepper);
        // PasswordService places this hasher ahead of the legacy verifiers. Argon2id hashes are
        // therefore matched first, and a legacy match is always flagged for rehash.
        PasswordService passwords = new PasswordService(primary, legacyVerifiers());
        PasswordPolicy policy = buildPolicy(plugin, settings);

        // With throttleMaxAttempts of 5, this throttle allows 5 attempts and the name throttle
        // below allows 30. Lockout, multiplier and maximum lockout are the same for both.
        LoginThrottle throttle = new LoginThrottle(
                settings.throttleMaxAttempts(),
                Duration.ofSeconds(settings.throttleLockoutSeconds()),
                settings.throttleMultiplier(),
                Duration.ofSeconds(settings.throttleMaxLockoutSeconds()));
        // The name throttle allows NAME_THROTTLE_FACTOR times as many attempts as the password throttle.
        LoginThrottle nameThrottle = new LoginThrottle(
                settings.throttleMaxAttempts() * NAME_THROTTLE_FACTOR,
                Duration.ofSeconds(settings.throttleLockoutSeconds()),
                settings.throttleMultiplier(),
                Duration.ofSeconds(settings.throttleMaxLockoutSeconds()));
        // The four session settings are passed in the same order to reconfigure in reload, so the
        // two calls must change together.
        SessionManager sessions = new SessionManager(settings.sessionsEnabled(),
                Duration.ofMinutes(settings.sessionTimeoutMinutes()),
                settings.sessionBindToIp(), settings.sessionInvalidateOnIpChange());
        // Shared-IP hosting makes every join share one IP, which breaks per-IP anti-bot — so force it off.
        ConnectionThrottle connectionThrottle = new ConnectionThrottle(
                settings.antibotEnabled() && !shared, settings.antibotMaxPerIp(),
                Duration.ofSeconds(settings.antibotWindowSeconds()));
        NameValidator nameValidator = new NameValidator(
                settings.nameMinLength(), settings.nameMaxLength(), settings.namePattern());
        // Also forced off in shared-IP mode. The pepper is given only here; reconfigure takes no
        // pepper, so the IP lock keeps the one from startup.
        IpLockService ipLock = new IpLockService(
                settings.accountLockEnabled() && !shared,
                IpLockService.parseMode(settings.accountLockMode()),
                IpLockService.parseMatch(settings.accountLockMatch()),
                settings.accountLockIpv4Prefix(), settings.accountLockIpv6Prefix(),
                settings.accountLockMaxTrusted(), settings.accountLockExemptPremium(),
                settings.accountLockTrustOnRegister(), settings.accountLockAlertAdmins(), pepper);
        SecurityLog securityLog = new SecurityLog(plugin.getLogger(), settings.auditEnabled());

        plugin.getLogger().info(String.format(
                "Security online — Argon2id (m=%d KiB, t=%d, p=%d), pepper %s, common-password blocking %s.",
                settings.argonMemoryKib(), settings.argonIterations(), settings.argonParallelism(),
                pepper.isPresent() ? "enabled" : "disabled",
                settings.blockCommonPasswords() ? "on" : "off"));
        plugin.getLogger().info(String.format(
                "Defenses online — IP-bound sessions %s, anti-bot %s, name validation %s, single-session %s.",
                settings.sessionBindToIp() ? "on" : "off",
                (settings.antibotEnabled() && !shared) ? "on" : "off",
                settings.nameValidate() ? "on" : "off",
                settings.singleSession() ? "on" : "off"));
        // When the lock is disabled, including when shared-IP mode forced it off, only the mode
        // reads "off". Match, prefixes and premium status are still printed from settings.
        plugin.getLogger().info(String.format(
                "Account lock — %s (match=%s, /%d v4, /%d v6), premium %s.",
                ipLock.isEnabled() ? ipLock.mode().name().toLowerCase(Locale.ROOT) : "off",
                settings.accountLockMatch().toLowerCase(Locale.ROOT),
                settings.accountLockIpv4Prefix(), settings.accountLockIpv6Prefix(),
                settings.accountLockExemptPremium() ? "exempt" : "locked"));
        if (shared) {
            plugin.getLogger().info("Shared-IP mode ON (tunnel/proxy hosting) — per-IP anti-bot and "
                    + "account→network lock are disabled, since every player shares one address.");
        }
        SecurityService service = new SecurityService(passwords, policy, throttle, nameThrottle,
                sessions, connectionThrottle, nameValidator, ipLock, securityLog);
        // Set after construction but before the service is returned, so callers never see the
        // default absent pepper when one was loaded.
        service.pepper = pepper;
        return service;
    }

    /**
     * Re-reads tunable settings. The pepper is loaded once at startup and is reused here rather
     * than re-read.
     */
    public void reload(SyvoVio plugin, Settings settings) {
        // Read again on every reload, so switching sharedIp in config turns anti-bot and the
        // account lock off or back on without a restart.
        boolean shared = settings.sharedIp();
        // Reuse the pepper loaded at startup for the new hasher.
        Pepper pepper = this.pepper;
        // New Argon2 parameters apply to hashes made from now on. For stored Argon2id hashes,
        // verify asks for a rehash only when the new primary's needsRehash says so.
        this.passwords = new PasswordService(new Argon2idPasswordHasher(
                settings.argonMemoryKib(), settings.argonIterations(), settings.argonParallelism(),
                settings.argonHashLength(), pepper), legacyVerifiers());
        // Rebuilding the policy reads common-passwords.txt again whenever blocking is on.
        this.policy = buildPolicy(plugin, settings);
        throttle.reconfigure(settings.throttleMaxAttempts(),
                Duration.ofSeconds(settings.throttleLockoutSeconds()), settings.throttleMultiplier(),
                Duration.ofSeconds(settings.throttleMaxLockoutSeconds()));
        nameThrottle.reconfigure(settings.throttleMaxAttempts() * NAME_THROTTLE_FACTOR,
                Duration.ofSeconds(settings.throttleLockoutSeconds()), settings.throttleMultiplier(),
                Duration.ofSeconds(settings.throttleMaxLockoutSeconds()));
        sessions.reconfigure(settings.sessionsEnabled(),
                Duration.ofMinutes(settings.sessionTimeoutMinutes()),
                settings.sessionBindToIp(), settings.sessionInvalidateOnIpChange());
        connectionThrottle.reconfigure(settings.antibotEnabled() && !shared,
                settings.antibotMaxPerIp(), Duration.ofSeconds(settings.antibotWindowSeconds()));
        // Same arguments as in create minus the pepper; keep the order of the two calls in step.
        ipLock.reconfigure(settings.accountLockEnabled() && !shared,
                IpLockService.parseMode(settings.accountLockMode()),
                IpLockService.parseMatch(settings.accountLockMatch()),
                settings.accountLockIpv4Prefix(), settings.accountLockIpv6Prefix(),
                settings.accountLockMaxTrusted(), settings.accountLockExemptPremium(),
                settings.accountLockTrustOnRegister(), settings.accountLockAlertAdmins());
        securityLog.reconfigure(settings.auditEnabled());
    }

    /** Verifiers for legacy stored hash formats (bcrypt and AuthMe SHA-256). */
    private static List<PasswordVerifier> legacyVerifiers() {
        // Each call returns fresh instances. Order matters, because PasswordService lets the first
        // verifier that recognizes a hash decide the result, here bcrypt before AuthMe SHA-256.
        return List.of(new LegacyBCryptVerifier(), new LegacyAuthMeSha256Verifier());
    }

    private static Pepper loadPepper(SyvoVio plugin, Settings settings) {
        // With the pepper disabled, no file is touched, and every component receives the absent
        // pepper.
        if (!settings.pepperEnabled()) {
            return Pepper.absent();
        }
        // The configured name is resolved against the plugin's data folder. loadOrCreate reads the
        // file there or creates it.
        File pepperFile = new File(plugin.getDataFolder(), settings.pepperFile());
        return new PepperProvider().loadOrCreate(pepperFile, plugin.getLogger());
    }

    private static PasswordPolicy buildPolicy(SyvoVio plugin, Settings settings) {
        // Starts empty, so a failed load below leaves the policy with no common passwords to
        // check.
        CommonPasswordList common = CommonPasswordList.empty();
        if (settings.blockCommonPasswords()) {
            try (InputStream in = plugin.getResource("common-passwords.txt")) {
                common = CommonPasswordList.load(in);
            } catch (Exception e) {
                plugin.getLogger().warning("Could not load common-passwords.txt: " + e.getMessage());
            }
            // Logged even after a failed load, then reporting the size of the empty list.
            plugin.getLogger().info("Blocking " + common.size() + " common passwords.");
        }
        // The blockCommonPasswords flag is passed as configured, even when the list came back
        // empty.
        return new PasswordPolicy(settings.minPasswordLength(), settings.maxPasswordLength(),
                settings.blockUsernameAsPassword(), settings.blockCommonPasswords(), common);
    }

    /**
     * passwords() and policy() can return a different object after each reload, while the other
     * accessors return the same instance for the life of the service.
     */
    public PasswordService passwords() { return passwords; }
    public PasswordPolicy policy() { return policy; }
    public LoginThrottle throttle() { return throttle; }
    public LoginThrottle nameThrottle() { return nameThrottle; }
    public SessionManager sessions() { return sessions; }
    public ConnectionThrottle connectionThrottle() { return connectionThrottle; }
    public NameValidator nameValidator() { return nameValidator; }
    public IpLockService ipLock() { return ipLock; }
    public SecurityLog securityLog() { return securityLog; }
    public Pepper pepper() { return pepper; }
}
