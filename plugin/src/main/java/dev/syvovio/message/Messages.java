/*
 * Maps constant names to dotted paths in messages.yml, which MessageService reads through the
 * configuration's getString or getStringList. A path missing from the file still renders in a
 * single-line message, because component falls back to showing the path itself as text. A missing
 * list path yields an empty list, so lines and legacyLore send nothing for it. The prefix path is
 * read by reload with an empty default, so leaving it out drops the prefix from every chat
 * message. Each constant only names a path; the wording and placeholder tags live in the YAML.
 */
package dev.syvovio.message;

/** Message keys — usage: {@code messageService.send(player, Messages.LOGIN_SUCCESS)}. */
public final class Messages {

    // prefix
    public static final String PREFIX = "prefix";

    // AUTH_METHOD
    public static final String REGISTER_PROMPT = "auth.register.chat";
    /**
     * Bukkit's configuration treats each dot as a nested section, so this entry sits under auth,
     * then register, then success.
     */
    public static final String REGISTER_SUCCESS = "auth.register.success";
    /**
     * The title and subtitle keys are used in pairs by MessageService.title. It renders both with
     * the same placeholders and shows them with a 10-tick fade-in, a 70-tick stay and a 20-tick
     * fade-out.
     */
    public static final String REGISTER_DONE_TITLE = "auth.register.title-done";
    public static final String REGISTER_DONE_SUBTITLE = "auth.register.subtitle-done";
    public static final String REGISTER_ALREADY = "auth.register.already";
    public static final String REGISTER_MISMATCH = "auth.register.mismatch";
    public static final String REGISTER_IP_LIMIT = "auth.register.ip-limit";

    /**
     * LoginFlowListener sends this same path as a string literal to a CHAT-login player when the
     * framed panel is off. Renaming the path here alone would not change that greeting.
     */
    public static final String LOGIN_PROMPT = "auth.login.chat";
    public static final String LOGIN_SUCCESS = "auth.login.success";
    public static final String LOGIN_DONE_TITLE = "auth.login.title-done";
    public static final String LOGIN_DONE_SUBTITLE = "auth.login.subtitle-done";
    public static final String LOGIN_FAILED = "auth.login.failed";
    /**
     * When sent through actionBar, the rendered text is flattened to §-coded legacy text first, so
     * any click or hover tags in the YAML are dropped.
     */
    public static final String LOGIN_ACTION_BAR = "auth.login.action-bar";
    public static final String LOGIN_LOCKED_OUT = "auth.login.locked-out";
    public static final String LOGIN_NOT_REGISTERED = "auth.login.not-registered";
    /**
     * The path sits directly under auth, not under auth.login as the LOGIN_ prefix of the name
     * would suggest.
     */
    public static final String LOGIN_TIMEOUT = "auth.timeout";
    public static final String LOGIN_PREMIUM_ACCOUNT = "auth.login.premium-account";
    public static final String LOGIN_IP_LOCKED = "auth.login.ip-locked";
    public static final String LOGIN_RESET = "auth.login.reset";
    public static final String ALREADY_AUTHENTICATED = "auth.already-authenticated";
    public static final String SESSION_RESUMED = "auth.session-resumed";

    public static final String TWOFA_INVALID = "auth.2fa.invalid";
    public static final String TWOFA_ENABLED = "auth.2fa.enabled";
    public static final String TWOFA_DISABLED = "auth.2fa.disabled";
    public static final String TWOFA_RECOVERY_USED = "auth.2fa.recovery-used";
    public static final String TWOFA_REQUIRED_STAFF = "auth.2fa.required-staff";

    /** The CHAT-2FA second step: prompt for the code. */
    public static final String TWOFA_PROMPT_CHAT = "auth.2fa.prompt-chat";
    /** The ANVIL-2FA step prompt. */
    public static final String TWOFA_NEED_ANVIL = "auth.2fa.need-anvil";
    /** No pending 2FA challenge to act on. */
    public static final String TWOFA_NO_PENDING = "auth.2fa.no-pending";
    /** A pending 2FA challenge was cancelled. */
    public static final String TWOFA_CANCELLED = "auth.2fa.cancelled";

    /**
     * This path lives under the admin section, not under auth.2fa with the other 2FA replies.
     */
    public static final String ADMIN_2FA_RESET = "admin.2fa-reset";

    public static final String PREMIUM_WELCOME = "auth.premium.welcome";
    public static final String PREMIUM_TITLE = "auth.premium.title";
    public static final String PREMIUM_SUBTITLE = "auth.premium.subtitle";

    /**
     * Each password key is a separate leaf under password. A reply needing values, such as a
     * length limit, gets them only from the TagResolvers its caller passes.
     */
    public static final String PASSWORD_CHANGED = "password.changed";
    public static final String PASSWORD_TOO_SHORT = "password.too-short";
    public static final String PASSWORD_TOO_LONG = "password.too-long";
    public static final String PASSWORD_SAME_AS_USERNAME = "password.same-as-username";
    public static final String PASSWORD_TOO_COMMON = "password.too-common";
    public static final String PASSWORD_WRONG_CURRENT = "password.wrong-current";

    // PROTECTION
    public static final String PROTECTION_DENIED_COMMAND = "auth.protection.denied-command";
    public static final String PROTECTION_DENIED_ACTION = "auth.protection.denied-action";

    // kicks
    public static final String KICK_BOT = "kick.bot";
    public static final String KICK_INVALID_NAME = "kick.invalid-name";
    public static final String KICK_ALREADY_ONLINE = "kick.already-online";
    public static final String KICK_IP_LOCKED = "kick.ip-locked";
    public static final String KICK_MAINTENANCE = "kick.maintenance";

    // GUI feedback
    public static final String GUI_METHOD_LOCKED = "gui.method.locked";

    // ADMIN
    public static final String ADMIN_FORCED_LOGIN = "admin.forced-login";
    public static final String ADMIN_FORCE_LOGIN_DONE = "admin.force-login-done";
    public static final String ADMIN_TARGET_OFFLINE = "admin.target-offline";
    public static final String ADMIN_UNREGISTERED = "admin.unregistered";
    /** The target has no account. */
    public static final String ADMIN_NO_ACCOUNT = "admin.no-account";
    /** An IP counter was reset. */
    public static final String ADMIN_IP_RESET = "admin.ip-reset";
    /**
     * Player names passed in through MessageService.placeholder are inserted unparsed, so tags
     * inside a name show as plain text.
     */
    public static final String ADMIN_IP_ALERT = "admin.ip-alert";
    public static final String ADMIN_LOGIN_RESET = "admin.login-reset";
    public static final String MAINTENANCE_ON = "admin.maintenance-on";
    public static final String MAINTENANCE_OFF = "admin.maintenance-off";

    // IMPORT
    public static final String IMPORT_USAGE = "import.usage";
    /**
     * For a path missing from the file, the player sees the raw path text, such as
     * import.unknown-source, instead of a blank line.
     */
    public static final String IMPORT_UNKNOWN = "import.unknown-source";
    public static final String IMPORT_MISSING = "import.missing-file";
    public static final String IMPORT_STARTED = "import.started";
    public static final String IMPORT_DONE = "import.done";
    public static final String IMPORT_FAILED = "import.failed";

    // account and misc
    public static final String LOGOUT_SUCCESS = "account.logout";
    public static final String FEATURE_COMING_SOON = "feature.coming-soon";

    /** Command usage reply. */
    public static final String COMMAND_USAGE = "command.usage";

    // spectate
    public static final String SPECTATE_ENTERED = "spectate.entered";
    public static final String SPECTATE_EXITED = "spectate.exited";
    public static final String SPECTATE_TELEPORTED = "spectate.teleported";
    public static final String SPECTATE_FROZEN = "spectate.frozen";
    public static final String SPECTATE_UNFROZEN = "spectate.unfrozen";
    public static final String SPECTATE_TARGET_OFFLINE = "spectate.target-offline";
    public static final String SPECTATE_YOU_FROZEN = "spectate.you-frozen";
    public static final String SPECTATE_YOU_UNFROZEN = "spectate.you-unfrozen";

    /** "Click to copy" hover hint for a copyable line. */
    public static final String COPY_HINT = "chat.copy-hint";


    /**
     * Lookup depends only on the full dotted path, not on how the constants are grouped or ordered
     * here.
     */
    public static final String TOUR_SKIPPED = "tour.skipped";
    public static final String TOUR_DONE = "tour.done";

    // system
    public static final String NO_PERMISSION = "system.no-permission";
    public static final String SYSTEM_INFO = "system.info";
    public static final String PLAYERS_ONLY = "system.players-only";
    public static final String RELOAD_SUCCESS = "system.reload";
    public static final String UNKNOWN_COMMAND = "system.unknown-command";
    public static final String SYSTEM_ERROR = "system.error";

    /**
     * The private constructor means the class is only a holder of constants and is never
     * instantiated.
     */
    private Messages() {
    }

}
