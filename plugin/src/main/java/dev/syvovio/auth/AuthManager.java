package dev.syvovio.auth;

import dev.syvovio.SyvoVio;
import dev.syvovio.account.Account;
import dev.syvovio.account.AccountRepository;
import dev.syvovio.account.LoginHistoryRepository;
import dev.syvovio.account.LoginMethod;
import dev.syvovio.admin.StaffAlert;
import dev.syvovio.config.Settings;
import dev.syvovio.gui.AuthPrompt;
import dev.syvovio.gui.TwoFactorPrompts;
import dev.syvovio.lib.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.syvovio.message.MessageService;
import dev.syvovio.security.SecurityService;
import dev.syvovio.security.hash.VerificationResult;
import dev.syvovio.security.identity.PlayerIdentity;
import dev.syvovio.security.lock.IpLockService;
import dev.syvovio.security.policy.PinRules;
import dev.syvovio.security.policy.PolicyResult;
import dev.syvovio.security.totp.TwoFactorService;
import dev.syvovio.visual.BossBarService;
import dev.syvovio.visual.CelebrationService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * The authentication <em>workflow</em> coordinator — a facade over the
 * account and security subsystems.
 *
 * <p>Every password check runs off the server thread; results are applied
 * back on the main thread. Detailed success/failure reasons go to the
 * security log.
 */
public final class AuthManager {

  private final SyvoVio plugin;
  private final AccountRepository accounts;
  private final LoginHistoryRepository history;
  private final SecurityService security;
  private final TwoFactorService twoFactor;
  private final AuthService authState;
  private final MessageService messages;
  private final Settings settings;
  private final BossBarService bossBar;
  private final CelebrationService celebration;
  /** The pending timeout kick of each player, replaced when the timeout is armed again. */
  private final Map<UUID, BukkitTask> timeouts = new ConcurrentHashMap<>();

  public AuthManager(SyvoVio plugin, AccountRepository accounts,
      LoginHistoryRepository history, SecurityService security,
      TwoFactorService twoFactor, AuthService authState, MessageService messages,
      Settings settings, BossBarService bossBar, CelebrationService celebration) {
    this.plugin = plugin;
    this.accounts = accounts;
    this.history = history;
    this.security = security;
    this.twoFactor = twoFactor;
    this.authState = authState;
    this.messages = messages;
    this.settings = settings;
    this.bossBar = bossBar;
    this.celebration = celebration;
  }

  /**
   * Creates an account for an unregistered player — or, when the existing
   * account still needs setup after an admin's login reset, re-activates it
   * in place so the original UUID, name and registration date survive.
   */
  public void register(Player player, char[] password, char[] confirm) {
    register(player, password, confirm, LoginMethod.CHAT, null);
  }

  /**
   * Creates an account for an unregistered player — or, when the existing
   * account still needs setup after an admin's login reset, re-activates it
   * in place so the original UUID, name and registration date survive.
   *
   * @param method the login method being submitted
   * @param onFailure reopens the input GUI; on a validation failure the
   *        buffers are wiped, so the push must re-create them
   */
  public void register(Player player, char[] password, char[] confirm,
      LoginMethod method, Runnable onFailure) {
    UUID uuid = player.getUniqueId();
    if (authState.isAuthenticated(uuid)) {
      messages.send(player, "auth.already-authenticated");
      wipe(password, confirm);
      return;
    }
    if (!Arrays.equals(password, confirm)) {
      messages.send(player, "auth.register.mismatch");
      wipe(password, confirm);
      reopen(onFailure);
      return;
    }
    // confirm is no longer needed — drop it before any early return below.
    wipe(confirm);
    if (method == LoginMethod.PIN) {
      String pinViolation = PinRules.validate(
          new String(password), settings.pinMinLength(), settings.pinMaxLength());
      if (pinViolation != null) {
        messages.send(player, pinViolation, pinPlaceholders());
        wipe(password);
        reopen(onFailure);
        return;
      }
    } else {
      PolicyResult policy = security.policy().validate(player.getName(), password);
      if (!policy.isAllowed()) {
        messages.send(player, policy.violation().messageKey(), lengthPlaceholders());
        wipe(password);
        reopen(onFailure);
        return;
      }
    }

    String name = player.getName();
    // Accounts are keyed by the lower-cased name; Locale.ROOT keeps the key independent of the
    // server locale, so "Alex" and "alex" map to one account.
    String key = name.toLowerCase(Locale.ROOT);
    // Address data is read on the main thread, before the async hop.
    String ip = ipOf(player);
    InetAddress addr = addrOf(player);
    runAsync(() -> {
      try {
        Optional<Account> existing = accounts.findByNameKey(key);
        // An existing account that still needs setup falls through and is re-activated in place
        // below.
        if (existing.isPresent() && !existing.get().needsSetup()) {
          sync(() -> {
            messages.send(player, "auth.register.already");
            runOnFailure(onFailure);
          });
          return;
        }
        int ipCap = settings.maxAccountsPerIp();
        // A cap of 0 or less, or shared-IP mode, disables the limit; with a cap of 3 and 3
        // accounts from this IP, the 4th is refused and logged as "#4".
        if (existing.isEmpty() && ipCap > 0 && !settings.sharedIp()
            && accounts.countByRegistrationIp(ip) >= ipCap) {
          // Brand-new account (re-activating a reset account adds no new one).
          security.securityLog().record("register",
              "blocked account #" + (ipCap + 1) + " from " + ip + " (per-IP cap)");
          sync(() -> {
            messages.send(player, "auth.register.ip-limit");
            runOnFailure(onFailure);
          });
          return;
        }
        String hash = security.passwords().hash(password);
        if (existing.isPresent()) {
          Account account = existing.get();
          accounts.updatePassword(account.uuid(), hash);
          accounts.updateLoginMethod(account.uuid(), method.name());
          security.sessions().open(new PlayerIdentity(uuid, name), ip);
          security.securityLog().record("setup", name + " re-registered (" + method + ") from " + ip);
          history.record(account.uuid(), key, ip, "SETUP", System.currentTimeMillis());
        } else {
          long now = System.currentTimeMillis();
          Account account = new Account(uuid, name, key, hash, ip, ip, now, now, false);
          account.loginMethod(method);
          // The network is bound on the in-memory account before create, so the new account is
          // stored with it.
          bindNetworkOnRegister(account, addr);
          accounts.create(account);
          security.sessions().open(new PlayerIdentity(uuid, name), ip);
          security.securityLog().record("register", name + " (" + method + ") from " + ip);
          history.record(uuid, key, ip, "REGISTER", now);
        }
        // Only brand-new accounts are offered the tour.
        boolean firstRegistration = existing.isEmpty();
        sync(() -> {
          grantAccess(player, "auth.register.success", "auth.register.title-done",
              "auth.register.subtitle-done");
          if (firstRegistration) {
            plugin.tourService().offerLater(player);
          }
        });
      } catch (RuntimeException failure) {
        fail(player, "register", failure);
        reopen(onFailure);
      } finally {
        // From the runAsync call on, this task owns the password buffer and wipes it on every
        // path, so callers must not read the array after register returns.
        wipe(password);
      }
    });
  }

  /**
   * Authenticates a player — throttled per name+IP and per name, and (when
   * enabled) followed by the staff-2FA gate. Hashes flagged for a rehash are
   * upgraded here.
   */
  public void login(Player player, char[] password) {
    login(player, password, null, null);
  }

  /**
   * Like {@link #login(Player, char[])}, but a failed attempt reopens the
   * password GUI: the buffer is wiped on failure, so the push has to carry a
   * fresh one.
   *
   * @param onFailure pushes a fresh input GUI (may be {@code null} for chat
   *        logins, which simply wait for the next attempt)
   */
  public void login(Player player, char[] password, Runnable onFailure) {
    login(player, password, null, onFailure);
  }

  /**
   * Verifies the password and, when the account has 2FA, the six-digit code
   * from the dialog's second field (may be {@code null} on chat logins).
   */
  public void login(Player player, char[] password, String code, Runnable onFailure) {
    UUID uuid = player.getUniqueId();
    // The permission is read here on the main thread and captured, so the async task below never
    // calls into the player's permission state.
    boolean staff = player.hasPermission("syvovio.admin");
    if (authState.isAuthenticated(uuid)) {
      messages.send(player, "auth.already-authenticated");
      wipe(password);
      return;
    }

    String name = player.getName();
    String key = name.toLowerCase(Locale.ROOT);
    String ip = ipOf(player);
    InetAddress addr = addrOf(player);
    // Throttle key for one name from one address, e.g. "alex@" plus the IP.
    String pairKey = key + "@" + ip;
    if (security.throttle().isLockedOut(pairKey) || security.nameThrottle().isLockedOut(key)) {
      Duration remaining = security.throttle().remainingLockout(pairKey);
      Duration namewide = security.nameThrottle().remainingLockout(key);
      // Shows whichever lockout ends later: a 30s pair lockout with a 5m name-wide one reports "5m
      // 0s".
      if (namewide.compareTo(remaining) > 0) {
        remaining = namewide; // A botnet hammering from fresh IPs sees the cap.
      }
      messages.send(player, "auth.login.locked-out",
          MessageService.placeholder("time", formatDuration(remaining)));
      wipe(password);
      reopen(onFailure);
      return;
    }

    runAsync(() -> {
      try {
        Optional<Account> found = accounts.findByNameKey(key);
        if (found.isEmpty()) {
          sync(() -> {
            messages.send(player, "auth.login.not-registered");
            runOnFailure(onFailure);
          });
          return;
        }
        Account account = found.get();
        // Reset accounts are not rejected here; the player is sent to the register flow.
        if (account.needsSetup()) {
          sync(() -> messages.send(player, "auth.login.reset"));
          return; // The register flow re-activates this account.
        }
        if (account.premium()) {
          sync(() -> messages.send(player, "auth.login.premium-account"));
          return; // Premium accounts log in by verified session.
        }
        VerificationResult result =
            security.passwords().verify(password, account.passwordHash());
        if (!result.verified()) {
          int failures = security.throttle().recordFailure(pairKey);
          // The name-wide counter grows too, but only the pair count is reported to the player.
          security.nameThrottle().recordFailure(key);
          security.securityLog().record("login-fail", name + " from " + ip + " (#" + failures + ")");
          history.record(account.uuid(), key, ip, "LOGIN_FAIL", System.currentTimeMillis());
          sync(() -> {
            messages.send(player, "auth.login.failed",
                MessageService.placeholder("attempts", String.valueOf(attemptsLeft(failures))));
            runOnFailure(onFailure);
          });
          return;
        }
        // Both counters restart after a correct password, so a wrong 2FA code below counts again
        // from one on the same keys.
        security.throttle().reset(pairKey);
        security.nameThrottle().reset(key);
        if (result.rehashRequired()) {
          // The plain password is still in the buffer here; this rehash must stay before the
          // finally block wipes it.
          accounts.updatePassword(account.uuid(), security.passwords().hash(password));
        }
        // IP-lock gate: blocks (or alerts on) a login from an untrusted
        // network. The player has already been told on a block.
        if (!enforceNetworkOnLogin(player, account, ip, addr)) {
          return;
        }
        // Password good — 2FA is the second factor. The dialog's second field
        // carries the code; a wrong one counts as a failed attempt.
        if (settings.twoFactorEnabled() && account.hasTwoFactor()) {
          // No code in the dialog: fall back to the separate prompt, which completeTwoFactor
          // accepts only while the player is marked as awaiting a code.
          if (code == null || code.isBlank()) {
            twoFactor.markAwaitingCode(uuid); // Fallback: separate code prompt.
            sync(() -> TwoFactorPrompts.openLoginCode(plugin, player));
            return;
          }
          TwoFactorService.CodeResult check = twoFactor.verifyCode(account, code);
          if (check == TwoFactorService.CodeResult.INVALID) {
            // A wrong 2FA code feeds the same pair and name throttles as a wrong password, so code
            // guessing shares the password lockout.
            security.throttle().recordFailure(pairKey);
            security.nameThrottle().recordFailure(key);
            security.securityLog().record("2fa-fail", name + " from " + ip);
            sync(() -> {
              messages.send(player, "auth.2fa.invalid");
              runOnFailure(onFailure);
            });
            return;
          }
          if (check == TwoFactorService.CodeResult.VALID_RECOVERY) {
            notifyRecoveryUsed(player, account);
          }
        }
        // This gate applies only to accounts without 2FA, so it never fires after the code check
        // above; completeEnrollment finishes the login once the flag is set.
        if (settings.twoFactorEnabled() && settings.twoFactorRequireForAdmins()
            && staff && !account.hasTwoFactor()) {
          twoFactor.markAwaitingEnrollment(uuid); // Gate: no 2FA, no admin.
          sync(() -> {
            messages.send(player, "auth.2fa.required-staff");
            TwoFactorPrompts.beginEnrollment(plugin, player);
          });
          return;
        }
        finishLogin(player, account, key, ip);
      } catch (RuntimeException failure) {
        fail(player, "login", failure);
      } finally {
        wipe(password);
      }
    });
  }

  private void finishLogin(Player player, Account account, String key, String ip) {
    // Runs on the async thread: the storage writes happen here and only grantAccess is moved to
    // the main thread.
    accounts.updateLogin(account.uuid(), ip, System.currentTimeMillis());
    security.sessions().open(new PlayerIdentity(player.getUniqueId(), player.getName()), ip);
    security.securityLog().record("login", player.getName() + " from " + ip);
    history.record(account.uuid(), key, ip, "LOGIN", System.currentTimeMillis());
    sync(() -> grantAccess(player, "auth.login.success",
        "auth.login.title-done", "auth.login.subtitle-done"));
  }

  private void notifyRecoveryUsed(Player player, Account account) {
    // Read after verifyCode, so this is the account's list as it stands after the code was
    // checked.
    int remaining = account.recoveryCodes().size();
    security.securityLog().record("2fa",
        player.getName() + " used a recovery code (" + remaining + " left)");
    sync(() -> messages.send(player, "auth.2fa.recovery-used",
        MessageService.placeholder("remaining", String.valueOf(remaining))));
  }

  /**
   * Changes the password, requiring the current one. The new password is
   * validated by the same policy as registration; the buffers are wiped on
   * every path.
   */
  public void changePassword(Player player, char[] current, char[] fresh, char[] confirm,
      Runnable onFailure) {
    changePassword(player, current, fresh, confirm, false, onFailure);
  }

  /**
   * Changes the password, requiring the current one. The new password is
   * validated by the same policy as registration; the buffers are wiped on
   * every path.
   *
   * @param pinMode the player logs in with a numeric-only PIN, so the new
   *        one is validated as a PIN too (coherence).
   * @param onFailure reopens the manage GUI when a check fails
   */
  public void changePassword(Player player, char[] current, char[] fresh,
      char[] confirm, boolean pinMode, Runnable onFailure) {
    UUID uuid = player.getUniqueId();
    if (!authState.isAuthenticated(uuid)) {
      messages.send(player, "auth.protection.denied-action");
      wipe(current, fresh, confirm);
      return;
    }
    if (!Arrays.equals(fresh, confirm)) {
      messages.send(player, "auth.register.mismatch");
      wipe(current, fresh, confirm);
      reopen(onFailure);
      return;
    }
    // Only fresh and current stay alive from here; every later path wipes both.
    wipe(confirm); // fresh carries the password from here on.
    if (pinMode) {
      String pinViolation = PinRules.validate(
          new String(fresh), settings.pinMinLength(), settings.pinMaxLength());
      if (pinViolation != null) {
        messages.send(player, pinViolation, pinPlaceholders());
        wipe(current, fresh);
        reopen(onFailure);
        return; // Coherence: a PIN account keeps a PIN.
      }
    } else {
      PolicyResult policy = security.policy().validate(player.getName(), fresh);
      if (!policy.isAllowed()) {
        messages.send(player, policy.violation().messageKey(), lengthPlaceholders());
        wipe(current, fresh);
        reopen(onFailure);
        return;
      }
    }
    String name = player.getName();
    String key = name.toLowerCase(Locale.ROOT);
    runAsync(() -> {
      try {
        Optional<Account> found = accounts.findByNameKey(key);
        if (found.isEmpty()) {
          sync(() -> messages.send(player, "auth.login.not-registered"));
          return;
        }
        Account account = found.get();
        if (account.premium()) {
          sync(() -> messages.send(player, "auth.login.premium-account"));
          return; // Premium accounts have no password to change.
        }
        // Any mismatch of the current password reopens the manage GUI; it is not throttled here.
        if (!security.passwords().verify(current, account.passwordHash()).verified()) {
          security.securityLog().record("password-change", "wrong current password for " + name);
          sync(() -> {
            messages.send(player, "password.wrong-current");
            runOnFailure(onFailure);
          });
          return;
        }
        accounts.updatePassword(account.uuid(), security.passwords().hash(fresh));
        security.securityLog().record("password-change", name + " changed their password");
        sync(() -> messages.send(player, "password.changed"));
      } catch (RuntimeException failure) {
        fail(player, "change-password", failure);
        reopen(onFailure);
      } finally {
        wipe(current, fresh);
      }
    });
  }

  /** Separate-prompt 2FA completion; a per-name+IP throttle bounds code guessing. */
  public void completeTwoFactor(Player player, String code) {
    UUID uuid = player.getUniqueId();
    if (!twoFactor.isAwaitingCode(uuid)) {
      messages.send(player, "auth.protection.denied-action");
      return;
    }
    String key = player.getName().toLowerCase(Locale.ROOT);
    String ip = ipOf(player);
    // The "2fa:" prefix keeps this counter apart from the login pair key, e.g. "2fa:alex@" plus
    // the IP instead of "alex@" plus the IP.
    String throttleKey = "2fa:" + key + "@" + ip;
    runAsync(() -> {
      try {
        // The lockout is checked inside the task, so a burst of submissions all reach this check
        // before any failure is recorded.
        if (security.throttle().isLockedOut(throttleKey)) {
          Duration remaining = security.throttle().remainingLockout(throttleKey);
          sync(() -> messages.send(player, "auth.login.locked-out",
              MessageService.placeholder("time", formatDuration(remaining))));
          return;
        }
        Optional<Account> found = accounts.findByNameKey(key);
        if (found.isEmpty()) {
          twoFactor.clearAwaitingCode(uuid);
          sync(() -> messages.send(player, "auth.login.not-registered"));
          return;
        }
        Account account = found.get();
        TwoFactorService.CodeResult check = twoFactor.verifyCode(account, code);
        if (check == TwoFactorService.CodeResult.INVALID) {
          security.throttle().recordFailure(throttleKey);
          security.securityLog().record("2fa-fail", player.getName() + " from " + ip);
          sync(() -> {
            messages.send(player, "auth.2fa.invalid");
            // Reopen the code prompt for another attempt.
            TwoFactorPrompts.openLoginCode(plugin, player);
          });
          return;
        }
        if (check == TwoFactorService.CodeResult.VALID_RECOVERY) {
          notifyRecoveryUsed(player, account);
        }
        // Clear the awaiting flag only after a valid code; an invalid one leaves it set so the
        // reopened prompt can be answered.
        twoFactor.clearAwaitingCode(uuid);
        security.throttle().reset(throttleKey);
        finishLogin(player, account, key, ip);
      } catch (RuntimeException failure) {
        fail(player, "2fa", failure);
      }
    });
  }

  /**
   * Validates the first code against the pending enrollment. On success the
   * recovery codes are shown <em>once</em>; admins who enrolled mid-login
   * continue to their session.
   */
  public void completeEnrollment(Player player, String code) {
    UUID uuid = player.getUniqueId();
    String key = player.getName().toLowerCase(Locale.ROOT);
    String ip = ipOf(player);
    runAsync(() -> {
      try {
        Optional<Account> found = accounts.findByNameKey(key);
        // The pending enrollment is captured before confirming so its plain recovery codes are
        // still at hand to show afterwards.
        TwoFactorService.PendingEnrollment pending = twoFactor.pendingEnrollment(uuid);
        if (found.isEmpty() || pending == null) {
          sync(() -> messages.send(player, "auth.2fa.no-pending"));
          return;
        }
        Account account = found.get();
        if (!twoFactor.confirmEnrollment(uuid, account, code)) {
          sync(() -> {
            messages.send(player, "auth.2fa.invalid");
            TwoFactorPrompts.openEnrollConfirm(plugin, player); // Fresh prompt.
          });
          return;
        }
        security.securityLog().record("2fa", player.getName() + " enabled two-factor auth");
        // Codes are joined with two spaces into one copyable string.
        String codes = String.join("  ", pending.plainRecoveryCodes());
        // Read the staff-gate flag before clearing it on the next line; reversed, gated would
        // always be false and an admin who enrolled mid-login would never reach finishLogin.
        boolean gated = twoFactor.isAwaitingEnrollment(uuid);
        twoFactor.clearAwaitingEnrollment(uuid);
        sync(() -> {
          messages.lines(player, "auth.2fa.recovery-panel-top");
          // Click-to-copy for the precious one-time codes.
          messages.sendCopyable(player, "auth.2fa.codes-line", codes,
              MessageService.placeholder("codes", codes));
          messages.lines(player, "auth.2fa.recovery-panel-bottom");
          messages.send(player, "auth.2fa.enabled");
        });
        if (gated) {
          finishLogin(player, account, key, ip); // 2FA-first admins finish their login.
        }
      } catch (RuntimeException failure) {
        fail(player, "2fa-enroll", failure);
      }
    });
  }

  /** {@code /2fa disable <code>} — only with a valid code from a session. */
  public void disableTwoFactor(Player player, String code) {
    if (!authState.isAuthenticated(player.getUniqueId())) {
      messages.send(player, "auth.protection.denied-action");
      return;
    }
    String key = player.getName().toLowerCase(Locale.ROOT);
    runAsync(() -> {
      try {
        Optional<Account> found = accounts.findByNameKey(key);
        // No account, or an account without 2FA, both get the generic error.
        if (found.isEmpty() || !found.get().hasTwoFactor()) {
          sync(() -> messages.send(player, "system.error"));
          return;
        }
        Account account = found.get();
        // Any result other than INVALID is accepted, so a recovery code can disable 2FA too.
        if (twoFactor.verifyCode(account, code) == TwoFactorService.CodeResult.INVALID) {
          sync(() -> messages.send(player, "auth.2fa.invalid"));
          return;
        }
        twoFactor.disable(account);
        security.securityLog().record("2fa", player.getName() + " disabled two-factor auth");
        sync(() -> messages.send(player, "auth.2fa.disabled"));
      } catch (RuntimeException failure) {
        fail(player, "2fa-disable", failure);
      }
    });
  }

  /** {@code /2fa reset <player>} — the admin escape hatch (no live target). */
  public void adminResetTwoFactor(CommandSender admin, String targetName) {
    String key = targetName.toLowerCase(Locale.ROOT);
    TagResolver player = MessageService.placeholder("player", targetName);
    runAsync(() -> {
      try {
        Optional<Account> found = accounts.findByNameKey(key);
        if (found.isEmpty()) {
          sync(() -> messages.send(admin, "admin.no-account", player));
          return;
        }
        accounts.updateTwoFactor(found.get().uuid(), null, "");
        security.securityLog().record("admin", targetName + "'s two-factor auth was reset by an admin");
        sync(() -> messages.send(admin, "admin.2fa-reset", player));
      } catch (RuntimeException failure) {
        plugin.getLogger().severe("2FA reset failed for " + targetName + ": " + failure.getMessage());
        sync(() -> messages.send(admin, "system.error"));
      }
    });
  }

  /** Reopens the failed GUI, scheduled on the main thread. */
  private void reopen(Runnable onFailure) {
    // For use from either thread: the callback is always scheduled onto the main thread.
    if (onFailure != null) {
      sync(onFailure);
    }
  }

  /**
   * Runs inline, so only call this from code already on the main thread, such as inside a sync
   * block.
   */
  private static void runOnFailure(Runnable onFailure) {
    if (onFailure != null) {
      onFailure.run();
    }
  }

  /** Admin tool: authenticates an online player. */
  public void adminForceLogin(Player target) {
    UUID id = target.getUniqueId();
    authState.markAuthenticated(id);
    bossBar.hide(id);
    PlayerGuard.unlock(target);
    plugin.limboService().restore(target); // Bring a parked lobby player back.
    target.closeInventory(); // Dismiss an open auth dialog.
    // Open a session just as a regular login does.
    security.sessions().open(new PlayerIdentity(id, target.getName()), ipOf(target));
    security.securityLog().record("admin", target.getName() + " was force-logged-in by an admin");
    messages.send(target, "admin.forced-login");
  }

  /** Auto-logs a verified-premium joiner in — there is nothing to prove. */
  public void premiumGrant(Player player) {
    // The player can be null or gone by the time the premium lookup finishes.
    if (player == null || !player.isOnline()) {
      return; // Joined and left again while the lookup ran.
    }
    UUID id = player.getUniqueId();
    // A player already authenticated is left alone, so a repeated grant does not reopen a session,
    // log again or celebrate twice.
    if (authState.isAuthenticated(id)) {
      return;
    }
    authState.markAuthenticated(id);
    bossBar.hide(id);
    PlayerGuard.unlock(player);
    plugin.limboService().restore(player); // The lobby gate may have parked them.
    player.closeInventory(); // Dismiss an open auth dialog.
    String premiumIp = ipOf(player);
    security.sessions().open(new PlayerIdentity(id, player.getName()), premiumIp);
    security.securityLog().record("premium", player.getName() + " auto-logged-in (verified premium)");
    // The history row is written off the main thread and does not delay the welcome.
    String premiumKey = player.getName().toLowerCase(Locale.ROOT);
    runAsync(() -> history.record(id, premiumKey, premiumIp, "PREMIUM", System.currentTimeMillis()));
    TagResolver name = MessageService.placeholder("player", player.getName());
    messages.send(player, "auth.premium.welcome", name);
    if (settings.titlesEnabled()) {
      messages.title(player, "auth.premium.title", "auth.premium.subtitle", name);
    }
    celebration.celebrate(player);
  }

  /**
   * Shows the join countdown bar and schedules the kick for players who
   * never authenticate in time. Re-arming replaces the player's earlier
   * kick, so the kick comes when the countdown shown ends.
   */
  public void armTimeout(Player player) {
    if (authState.isAuthenticated(player.getUniqueId())) {
      return;
    }
    bossBar.show(player);
    int seconds = settings.loginTimeoutSeconds();
    if (seconds <= 0) {
      return; // 0 or less: never kick.
    }
    BukkitTask kick = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
      timeouts.remove(player.getUniqueId());
      // Checked again when the task fires, since the player may have logged in or left in the
      // meantime.
      if (player.isOnline() && !authState.isAuthenticated(player.getUniqueId())) {
        player.kickPlayer(messages.legacy("auth.timeout"));
      }
    }, seconds * 20L);
    BukkitTask earlier = timeouts.put(player.getUniqueId(), kick);
    if (earlier != null) {
      earlier.cancel();
    }
  }

  /**
   * Ends the session and re-arms the timeout, so the player is not left
   * unauthenticated without a reminder; the login dialog opens again.
   */
  public void logout(Player player) {
    UUID id = player.getUniqueId();
    String key = player.getName().toLowerCase(Locale.ROOT);
    authState.markUnauthenticated(id);
    security.sessions().invalidate(new PlayerIdentity(id, player.getName()));
    // Re-arm the join gate. The lobby teleport runs on THIS (main) thread —
    // only the account lookup for the dialog goes off the hot path.
    boolean inLimbo = plugin.limboService().sendToLimbo(player);
    PlayerGuard.lock(player, settings, !inLimbo);
    player.closeInventory(); // Close the manage GUI as logging out.
    security.securityLog().record("logout", player.getName() + " logged out");
    messages.send(player, "account.logout");
    // armTimeout returns at once for an authenticated player, so it must run after
    // markUnauthenticated above; swapping the two would leave the player locked with no countdown
    // and no kick.
    armTimeout(player);
    // Show the login dialog straight away. The lookup runs off the hot
    // path; the push itself stays on the main thread.
    runAsync(() -> {
      Optional<Account> account = accounts.findByNameKey(key);
      sync(() -> {
        // Re-checked on the main thread: the player may have left or logged back in while the
        // lookup ran.
        if (player.isOnline() && !authState.isAuthenticated(id)) {
          AuthPrompt.present(plugin, player, account.orElse(null));
        }
      });
    });
  }

  /**
   * Forgets the chosen login method: the account keeps its UUID and
   * registration date but re-enters the {@code %reset%} setup mode, so the
   * player registers again. If they are online right now the gate re-arms
   * and the login GUI opens at once — like a fresh join.
   */
  public void adminResetLoginMethod(CommandSender admin, String targetName) {
    String key = targetName.toLowerCase(Locale.ROOT);
    TagResolver player = MessageService.placeholder("player", targetName);
    runAsync(() -> {
      try {
        Optional<Account> found = accounts.findByNameKey(key);
        if (found.isEmpty()) {
          sync(() -> messages.send(admin, "admin.no-account", player));
          return;
        }
        Account account = found.get();
        // The stored hash becomes the %reset% marker the method comment describes, and the method
        // becomes UNSET.
        accounts.updatePassword(account.uuid(), Account.RESET_MARKER);
        accounts.updateLoginMethod(account.uuid(), LoginMethod.UNSET.name());
        // Sessions are invalidated by name key here, so no identity object is needed for an
        // offline target.
        security.sessions().invalidate(key); // No stale remember-me.
        security.securityLog().record("admin",
            targetName + "'s login method + password were reset by an admin");
        sync(() -> {
          messages.send(admin, "admin.login-reset", player);
          Player online = plugin.getServer().getPlayerExact(targetName);
          if (online != null) {
            // Mirror the persisted state on the live object — no second read.
            account.passwordHash(Account.RESET_MARKER);
            account.loginMethod(LoginMethod.UNSET);
            // Marked unauthenticated before armTimeout, which skips authenticated players.
            authState.markUnauthenticated(online.getUniqueId());
            boolean inLimbo = plugin.limboService().sendToLimbo(online);
            PlayerGuard.lock(online, settings, !inLimbo);
            online.closeInventory();
            armTimeout(online);
            messages.send(online, "auth.login.reset");
            AuthPrompt.present(plugin, online, account); // Register dialog, same thread.
          }
        });
      } catch (RuntimeException failure) {
        plugin.getLogger().severe("Login reset failed for " + targetName + ": " + failure.getMessage());
        sync(() -> messages.send(admin, "system.error"));
      }
    });
  }

  /** Admin override: deletes the stored account. */
  public void adminUnregister(CommandSender admin, String targetName) {
    String key = targetName.toLowerCase(Locale.ROOT);
    TagResolver player = MessageService.placeholder("player", targetName);
    runAsync(() -> {
      try {
        Optional<Account> account = accounts.findByNameKey(key);
        if (account.isEmpty()) {
          sync(() -> messages.send(admin, "admin.no-account", player));
          return;
        }
        accounts.delete(account.get().uuid());
        security.sessions().invalidate(key); // No stale remember-me for a freed name.
        security.securityLog().record("admin", targetName + " was unregistered by an admin");
        sync(() -> {
          Player online = plugin.getServer().getPlayerExact(targetName);
          if (online != null) {
            // Must precede armTimeout below, which returns early for authenticated players.
            authState.markUnauthenticated(online.getUniqueId()); // Re-lock the open session.
            boolean inLimbo = plugin.limboService().sendToLimbo(online); // Park in lobby.
            PlayerGuard.lock(online, settings, !inLimbo);
            armTimeout(online); // Restart the login timeout.
          }
          messages.send(admin, "admin.unregistered", player);
        });
      } catch (RuntimeException failure) {
        plugin.getLogger().severe("Admin unregister failed for " + targetName + ": " + failure.getMessage());
        sync(() -> messages.send(admin, "system.error"));
      }
    });
  }

  /** Read-only player/account overview for admins, from the stored account. */
  public void adminInfo(CommandSender admin, String targetName) {
    String key = targetName.toLowerCase(Locale.ROOT);
    TagResolver player = MessageService.placeholder("player", targetName);
    runAsync(() -> {
      try {
        Optional<Account> found = accounts.findByNameKey(key);
        if (found.isEmpty()) {
          sync(() -> messages.send(admin, "admin.no-account", player));
          return;
        }
        Account account = found.get();
        sync(() -> messages.lines(admin, "admin.player-info", player,
            MessageService.placeholder("registered", formatDate(account.registeredAt())),
            MessageService.placeholder("last-login", formatDate(account.lastLogin())),
            MessageService.placeholder("last-ip",
                account.lastIp() == null ? "—" : account.lastIp()),
            MessageService.placeholder("premium", account.premium() ? "yes" : "no")));
      } catch (RuntimeException failure) {
        sync(() -> messages.send(admin, "system.error"));
      }
    });
  }

  /**
   * Frees a player's account from its network binding — the recourse for
   * lock-outs and account sales. Re-applied to their next login.
   */
  public void adminResetIpLock(CommandSender admin, String targetName) {
    String key = targetName.toLowerCase(Locale.ROOT);
    TagResolver player = MessageService.placeholder("player", targetName);
    runAsync(() -> {
      try {
        Optional<Account> found = accounts.findByNameKey(key);
        if (found.isEmpty()) {
          sync(() -> messages.send(admin, "admin.no-account", player));
          return;
        }
        // An empty binding sends the next login down the first-seen path in enforceNetworkOnLogin,
        // which binds the network then in use.
        accounts.updateBoundNetworks(found.get().uuid(), "");
        security.securityLog().record("ip-lock", targetName + "'s network binding was reset by an admin");
        sync(() -> messages.send(admin, "admin.ip-reset", player));
      } catch (RuntimeException failure) {
        plugin.getLogger().severe("IP-lock reset failed for "
            + targetName + ": " + failure.getMessage());
        sync(() -> messages.send(admin, "system.error"));
      }
    });
  }

  /** Registration binds the account to its first network — trust-on-first-use. */
  private void bindNetworkOnRegister(Account account, InetAddress addr) {
    IpLockService lock = security.ipLock();
    // Skipped when the lock is off, trust-on-register is off, or no address is known; the account
    // then stays unbound until its first login.
    if (!lock.isEnabled() || !lock.trustOnRegister() || addr == null) {
      return;
    }
    String fingerprint = lock.fingerprint(addr);
    // No fingerprint means no binding; maxTrusted bounds how many networks the account keeps.
    if (fingerprint != null) {
      account.trustNetwork(fingerprint, lock.maxTrusted());
    }
  }

  /**
   * The login gate: accounts without a binding adopt the current network
   * (a safe migration path for pre-existing accounts); bound accounts are
   * matched, blocked or alerted.
   *
   * @return {@code true} to continue the login
   */
  private boolean enforceNetworkOnLogin(Player player, Account account, String ip,
      InetAddress addr) {
    IpLockService lock = security.ipLock();
    // Without an address the gate cannot evaluate anything and lets the login through.
    if (!lock.isEnabled() || addr == null) {
      return true;
    }
    String name = account.name();
    if (!account.hasTrustedNetworks()) {
      String fingerprint = lock.fingerprint(addr);
      if (fingerprint != null) {
        account.trustNetwork(fingerprint, lock.maxTrusted());
        // Unlike registration, this account already exists, so the new binding is written at once.
        accounts.updateBoundNetworks(account.uuid(), account.boundNetworksSerialized());
        security.securityLog().record("ip-lock", "bound " + name + " to first-seen network");
      }
      return true;
    }
    IpLockService.Outcome outcome = lock.evaluate(account, addr);
    if (outcome == IpLockService.Outcome.BLOCKED) {
      security.securityLog().record("ip-lock", "blocked login for " + name + " from untrusted " + ip);
      // Admins are alerted on both BLOCKED and ALERT; only BLOCKED stops the login.
      alertForeignAttempt(name, ip); // The attack must be visible either way.
      sync(() -> messages.send(player, "auth.login.ip-locked"));
      return false;
    }
    if (outcome == IpLockService.Outcome.ALERT) {
      security.securityLog().record("ip-lock", "ALERT: " + name + " logged in from a new network " + ip);
      alertForeignAttempt(name, ip);
    }
    return true;
  }

  /** Admin notification for untrusted-network logins (ALERT and BLOCK). */
  private void alertForeignAttempt(String playerName, String ip) {
    if (!security.ipLock().alertAdmins()) {
      return;
    }
    StaffAlert.broadcast(plugin, messages, "admin.ip-alert",
        MessageService.placeholder("player", playerName),
        MessageService.placeholder("ip", ip));
  }

  private static String formatDate(long epochMillis) {
    // Zero or negative times mean "never" and show as a dash.
    if (epochMillis <= 0) {
      return "—";
    }
    // A fresh formatter per call, since a SimpleDateFormat must not be shared between threads; it
    // uses the JVM's default time zone.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm")
        .format(new Date(epochMillis));
  }

  /** Marks the player authenticated and lifts the pre-auth shield. */
  private void grantAccess(Player player, String chatKey, String titleKey, String subtitleKey) {
    // Runs in a scheduled main-thread task, so the player may have left since the check was
    // queued.
    if (!player.isOnline()) {
      return;
    }
    UUID id = player.getUniqueId();
    // Authentication is marked first, so nothing below sees the player as still locked.
    authState.markAuthenticated(id);
    bossBar.hide(id);
    PlayerGuard.unlock(player);
    plugin.limboService().restore(player); // Success: travel to the real spawn.
    player.closeInventory();
    TagResolver name = MessageService.placeholder("player", player.getName());
    if (settings.framedChatEnabled()) {
      messages.lines(player, "auth.success-panel", name);
    } else {
      messages.send(player, chatKey);
    }
    if (settings.titlesEnabled()) {
      messages.title(player, titleKey, subtitleKey, name);
    }
    celebration.celebrate(player);
  }

  /** An unexpected storage/crypto fault never leaks details to the player. */
  private void fail(Player player, String action, RuntimeException failure) {
    // Only the message goes to the log; the player never sees the cause.
    plugin.getLogger().severe("Auth " + action + " failed for " + player.getName() + ": " + failure.getMessage());
    sync(() -> messages.send(player, "system.error"));
  }

  private int attemptsLeft(int failures) {
    int max = settings.throttleMaxAttempts();
    // With a cap of 5, 3 failures leave 2 and 7 leave 0; with no cap (0 or less) the failure count
    // itself is shown.
    return max > 0 ? Math.max(0, max - failures) : failures;
  }

  private TagResolver lengthPlaceholders() {
    return TagResolver.resolver(
        MessageService.placeholder("min", String.valueOf(security.policy().minLength())),
        MessageService.placeholder("max", String.valueOf(security.policy().maxLength())));
  }

  /** The configured PIN bounds, for the {@code %min%} / {@code %max%} messages. */
  private TagResolver pinPlaceholders() {
    return TagResolver.resolver(
        MessageService.placeholder("min", String.valueOf(settings.pinMinLength())),
        MessageService.placeholder("max", String.valueOf(settings.pinMaxLength())));
  }

  private void runAsync(Runnable task) {
    plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
  }

  /**
   * Runs on the main thread on a later tick, never inline.
   */
  private void sync(Runnable task) {
    plugin.getServer().getScheduler().runTask(plugin, task);
  }

  /** Host address, or the literal {@code "unknown"} for odd sockets. */
  private static String ipOf(Player player) {
    InetSocketAddress address = player.getAddress();
    // Every player without a readable address shares "unknown" in throttle keys and per-IP counts.
    return address != null && address.getAddress() != null
        ? address.getAddress().getHostAddress() : "unknown";
  }

  /** The raw address, for network fingerprinting; {@code null} if unavailable. */
  private static InetAddress addrOf(Player player) {
    InetSocketAddress address = player.getAddress();
    // Null here makes the IP lock skip this player.
    return address != null ? address.getAddress() : null;
  }

  private static String formatDuration(Duration duration) {
    // Negative durations are clamped to 0; 125 seconds prints "2m 5s", 45 prints "45s".
    long seconds = Math.max(0, duration.getSeconds());
    return seconds >= 60 ? (seconds / 60) + "m " + (seconds % 60) + "s" : seconds + "s";
  }

  private static void wipe(char[]... buffers) {
    for (char[] buffer : buffers) {
      // Null buffers are skipped, so callers may pass any mix.
      if (buffer != null) {
        Arrays.fill(buffer, '\0');
      }
    }
  }
}
