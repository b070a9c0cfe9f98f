package dev.syvovio.config;

import org.bukkit.configuration.ConfigurationSection;

/**
 * An immutable snapshot of config.yml. A reload builds a new instance, so a component that was
 * handed the old one keeps the values it started with.
 */
public final class Settings {

    private final int argonMemoryKib, argonIterations, argonParallelism, argonHashLength;
    private final boolean pepperEnabled;
    private final String pepperFile;
    private final int minPasswordLength, maxPasswordLength;
    private final boolean blockUsernameAsPassword, blockCommonPasswords;
    private final int pinMinLength, pinMaxLength;
    private final int throttleMaxAttempts;
    private final long throttleLockoutSeconds, throttleMaxLockoutSeconds;
    private final double throttleMultiplier;
    private final boolean sessionsEnabled, sessionBindToIp, sessionInvalidateOnIpChange;
    private final long sessionTimeoutMinutes;
    private final int loginTimeoutSeconds, maxAccountsPerIp;
    private final boolean singleSession, sharedIp, auditEnabled;
    private final boolean antibotEnabled;
    private final int antibotMaxPerIp;
    private final long antibotWindowSeconds;
    private final boolean nameValidate;
    private final int nameMinLength, nameMaxLength;
    private final String namePattern;
    private final boolean accountLockEnabled;
    private final String accountLockMode, accountLockMatch;
    private final int accountLockIpv4Prefix, accountLockIpv6Prefix, accountLockMaxTrusted;
    private final boolean accountLockExemptPremium, accountLockTrustOnRegister, accountLockAlertAdmins;
    private final boolean premiumEnabled, premiumAutoRegister;
    private final boolean twoFactorEnabled, twoFactorRequireForAdmins;
    private final boolean protectionBlindness, protectionWalkSpeedZero;
    private final boolean limboEnabled, limboStarryNight;
    private final String limboWorldName, limboPlatformMaterial, limboAccentMaterial, limboAmbientSound;
    private final int limboHeight;
    private final boolean bossBarEnabled, actionBarEnabled, titlesEnabled, framedChatEnabled, soundsEnabled,
            tourEnabled;
    private final int guiOpenDelayTicks;

    /** Reads every value from a loaded config.yml; a missing key takes the secure default. */
    public Settings(ConfigurationSection c) {
        argonMemoryKib = c.getInt("security.argon2.memory-kib", 65536);
        argonIterations = c.getInt("security.argon2.iterations", 3);
        argonParallelism = c.getInt("security.argon2.parallelism", 1);
        argonHashLength = c.getInt("security.argon2.hash-length", 32);
        pepperEnabled = c.getBoolean("security.pepper.enabled", true);
        pepperFile = c.getString("security.pepper.file", "pepper.key");
        minPasswordLength = c.getInt("security.password.min-length", 8);
        maxPasswordLength = c.getInt("security.password.max-length", 64);
        blockUsernameAsPassword = c.getBoolean("security.password.block-username", true);
        blockCommonPasswords = c.getBoolean("security.password.block-common", true);
        pinMinLength = c.getInt("security.pin.min-length", 4);
        pinMaxLength = c.getInt("security.pin.max-length", 8);
        throttleMaxAttempts = c.getInt("security.throttle.max-attempts", 5);
        throttleLockoutSeconds = c.getLong("security.throttle.lockout-seconds", 60);
        throttleMultiplier = c.getDouble("security.throttle.multiplier", 2.0);
        throttleMaxLockoutSeconds = c.getLong("security.throttle.max-lockout-seconds", 3600);
        auditEnabled = c.getBoolean("security.audit-log", true);
        sessionsEnabled = c.getBoolean("sessions.enabled", true);
        sessionTimeoutMinutes = c.getLong("sessions.timeout-minutes", 10);
        sessionBindToIp = c.getBoolean("sessions.bind-to-ip", true);
        sessionInvalidateOnIpChange = c.getBoolean("sessions.invalidate-on-ip-change", true);
        loginTimeoutSeconds = c.getInt("login.timeout-seconds", 60);
        maxAccountsPerIp = c.getInt("login.max-accounts-per-ip", 3);
        singleSession = c.getBoolean("login.single-session", true);
        sharedIp = c.getBoolean("login.shared-ip", false);
        antibotEnabled = c.getBoolean("antibot.enabled", true);
        antibotMaxPerIp = c.getInt("antibot.max-per-ip", 5);
        antibotWindowSeconds = c.getLong("antibot.window-seconds", 30);
        nameValidate = c.getBoolean("names.validate", true);
        nameMinLength = c.getInt("names.min-length", 3);
        nameMaxLength = c.getInt("names.max-length", 16);
        namePattern = c.getString("names.pattern", "^[A-Za-z0-9_]+$");
        accountLockEnabled = c.getBoolean("account-lock.enabled", true);
        accountLockMode = c.getString("account-lock.mode", "lock");
        accountLockMatch = c.getString("account-lock.match", "subnet");
        accountLockIpv4Prefix = c.getInt("account-lock.ipv4-prefix", 24);
        accountLockIpv6Prefix = c.getInt("account-lock.ipv6-prefix", 64);
        accountLockMaxTrusted = c.getInt("account-lock.max-trusted", 3);
        accountLockExemptPremium = c.getBoolean("account-lock.exempt-premium", false);
        accountLockTrustOnRegister = c.getBoolean("account-lock.trust-on-register", true);
        accountLockAlertAdmins = c.getBoolean("account-lock.alert-admins", true);
        premiumEnabled = c.getBoolean("premium.enabled", false);
        premiumAutoRegister = c.getBoolean("premium.auto-register", true);
        twoFactorEnabled = c.getBoolean("two-factor.enabled", true);
        twoFactorRequireForAdmins = c.getBoolean("two-factor.require-for-admins", false);
        protectionBlindness = c.getBoolean("protection.blindness", true);
        protectionWalkSpeedZero = c.getBoolean("protection.freeze", true);
        limboEnabled = c.getBoolean("limbo.enabled", true);
        limboWorldName = c.getString("limbo.world", "syvovio_limbo");
        limboHeight = c.getInt("limbo.height", 100);
        limboPlatformMaterial = c.getString("limbo.platform-material", "QUARTZ_BLOCK");
        limboAccentMaterial = c.getString("limbo.accent-material", "SEA_LANTERN");
        limboStarryNight = c.getBoolean("limbo.starry-night", true);
        limboAmbientSound = c.getString("limbo.ambient-sound", "");
        bossBarEnabled = c.getBoolean("appearance.boss-bar", true);
        actionBarEnabled = c.getBoolean("appearance.action-bar", true);
        titlesEnabled = c.getBoolean("appearance.titles", true);
        framedChatEnabled = c.getBoolean("appearance.framed-chat", true);
        soundsEnabled = c.getBoolean("appearance.sounds", true);
        guiOpenDelayTicks = c.getInt("appearance.gui-open-delay-ticks", 10);
        tourEnabled = c.getBoolean("appearance.tour", true);
    }

    public int argonMemoryKib() { return argonMemoryKib; }
    public int argonIterations() { return argonIterations; }
    public int argonParallelism() { return argonParallelism; }
    public int argonHashLength() { return argonHashLength; }
    public boolean pepperEnabled() { return pepperEnabled; }
    public String pepperFile() { return pepperFile; }
    public int minPasswordLength() { return minPasswordLength; }
    public int maxPasswordLength() { return maxPasswordLength; }
    public boolean blockUsernameAsPassword() { return blockUsernameAsPassword; }
    public boolean blockCommonPasswords() { return blockCommonPasswords; }
    public int pinMinLength() { return pinMinLength; }
    public int pinMaxLength() { return pinMaxLength; }
    public int throttleMaxAttempts() { return throttleMaxAttempts; }
    public long throttleLockoutSeconds() { return throttleLockoutSeconds; }
    public double throttleMultiplier() { return throttleMultiplier; }
    public long throttleMaxLockoutSeconds() { return throttleMaxLockoutSeconds; }
    public boolean auditEnabled() { return auditEnabled; }
    public boolean sessionsEnabled() { return sessionsEnabled; }
    public long sessionTimeoutMinutes() { return sessionTimeoutMinutes; }
    public boolean sessionBindToIp() { return sessionBindToIp; }
    public boolean sessionInvalidateOnIpChange() { return sessionInvalidateOnIpChange; }
    public int loginTimeoutSeconds() { return loginTimeoutSeconds; }
    public int maxAccountsPerIp() { return maxAccountsPerIp; }
    public boolean singleSession() { return singleSession; }
    public boolean sharedIp() { return sharedIp; }
    public boolean antibotEnabled() { return antibotEnabled; }
    public int antibotMaxPerIp() { return antibotMaxPerIp; }
    public long antibotWindowSeconds() { return antibotWindowSeconds; }
    public boolean nameValidate() { return nameValidate; }
    public int nameMinLength() { return nameMinLength; }
    public int nameMaxLength() { return nameMaxLength; }
    public String namePattern() { return namePattern; }
    public boolean accountLockEnabled() { return accountLockEnabled; }
    public String accountLockMode() { return accountLockMode; }
    public String accountLockMatch() { return accountLockMatch; }
    public int accountLockIpv4Prefix() { return accountLockIpv4Prefix; }
    public int accountLockIpv6Prefix() { return accountLockIpv6Prefix; }
    public int accountLockMaxTrusted() { return accountLockMaxTrusted; }
    public boolean accountLockExemptPremium() { return accountLockExemptPremium; }
    public boolean accountLockTrustOnRegister() { return accountLockTrustOnRegister; }
    public boolean accountLockAlertAdmins() { return accountLockAlertAdmins; }
    public boolean premiumEnabled() { return premiumEnabled; }
    public boolean premiumAutoRegister() { return premiumAutoRegister; }
    public boolean twoFactorEnabled() { return twoFactorEnabled; }
    public boolean twoFactorRequireForAdmins() { return twoFactorRequireForAdmins; }
    public boolean protectionBlindness() { return protectionBlindness; }
    public boolean protectionWalkSpeedZero() { return protectionWalkSpeedZero; }
    public boolean limboEnabled() { return limboEnabled; }
    public String limboWorldName() { return limboWorldName; }
    public int limboHeight() { return limboHeight; }
    public String limboPlatformMaterial() { return limboPlatformMaterial; }
    public String limboAccentMaterial() { return limboAccentMaterial; }
    public boolean limboStarryNight() { return limboStarryNight; }
    public String limboAmbientSound() { return limboAmbientSound; }
    public boolean bossBarEnabled() { return bossBarEnabled; }
    public boolean actionBarEnabled() { return actionBarEnabled; }
    public boolean titlesEnabled() { return titlesEnabled; }
    public boolean framedChatEnabled() { return framedChatEnabled; }
    public boolean soundsEnabled() { return soundsEnabled; }
    public int guiOpenDelayTicks() { return guiOpenDelayTicks; }
    public boolean tourEnabled() { return tourEnabled; }
}
