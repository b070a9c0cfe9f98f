/*
 * Checks each allowed pre-login against the IP lock, but only for names that already have an
 * account. The name is lowercased to find the account, and IpLockService decides an outcome.
 * BLOCKED writes to the security log, alerts staff and kicks. ALERT writes to the log and alerts
 * but lets the player in. Any other outcome passes silently.
 */
package dev.syvovio.listener;

import dev.syvovio.SyvoVio;
import dev.syvovio.account.Account;
import dev.syvovio.account.AccountRepository;
import dev.syvovio.admin.StaffAlert;
import dev.syvovio.message.MessageService;
import dev.syvovio.security.lock.IpLockService;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Enforces the IP-lock during the pre-login handshake. It only acts on players that have an
 * account; unregistered names pass through.
 */
public final class AccountLockListener implements Listener {

  private final SyvoVio plugin;
  private final AccountRepository accounts;
  private final IpLockService ipLock;
  private final MessageService messages;

  public AccountLockListener(
      SyvoVio plugin, AccountRepository accounts, IpLockService ipLock, MessageService messages) {
    this.plugin = plugin;
    this.accounts = accounts;
    this.ipLock = ipLock;
    this.messages = messages;
  }

  @EventHandler(priority = EventPriority.NORMAL)
  public void onPreLogin(AsyncPlayerPreLoginEvent event) {
    // Connections that another handler already disallowed are skipped, so a rejected login is
    // never evaluated, logged or alerted here.
    if (!ipLock.isEnabled()
        || event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
      return;
    }
    // Locale.ROOT keeps the key stable under any server locale, so 'Steve' and 'STEVE' both look
    // up 'steve'.
    String nameKey = event.getName().toLowerCase(Locale.ROOT);
    Optional<Account> found = accounts.findByNameKey(nameKey);
    if (found.isEmpty()) {
      return; // not registered yet; first-time players bypass the lock
    }

    // The textual host address only feeds the log and alert text; the evaluation receives the full
    // InetAddress.
    String ip = event.getAddress().getHostAddress();
    IpLockService.Outcome outcome = ipLock.evaluate(found.get(), event.getAddress());
    if (outcome == IpLockService.Outcome.BLOCKED) {
      record("blocked connection for " + event.getName() + " from " + ip);
      alert(event.getName(), ip);
      event.disallow(
          AsyncPlayerPreLoginEvent.Result.KICK_OTHER, messages.legacy("kick.ip-locked"));
    } else if (outcome == IpLockService.Outcome.ALERT) {
      // Allowed to log in, but the staff are told and the event is logged.
      record("ALERT: new network for " + event.getName() + " from " + ip);
      alert(event.getName(), ip);
    }
  }

  private void record(String detail) {
    plugin.securityService().securityLog().record("ip-lock", detail);
  }

  private void alert(String name, String ip) {
    // Staff alerts depend on this setting, but record() has already written the log entry either
    // way.
    if (ipLock.alertAdmins()) {
      StaffAlert.broadcast(
          plugin,
          messages,
          "admin.ip-alert",
          MessageService.placeholder("player", name),
          MessageService.placeholder("ip", ip));
    }
  }
}
