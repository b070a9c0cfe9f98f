package dev.syvovio.listener;

import dev.syvovio.admin.MaintenanceService;
import dev.syvovio.config.Settings;
import dev.syvovio.message.MessageService;
import dev.syvovio.security.SecurityService;
import dev.syvovio.security.identity.NameResult;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * Login guards that run before the player ever spawns:
 * <ul>
 *   <li>Per-IP connection throttling — rejects join bursts from one address (bot/flood resistance).
 *   <li>Invalid username rejection — refuses names the name validator rejects.
 *   <li>Maintenance mode and single-session enforcement.
 * </ul>
 */
public final class ConnectionListener implements Listener {

  private final SecurityService security;
  private final MessageService messages;
  private final Settings settings;
  private final MaintenanceService maintenance;

  public ConnectionListener(
      SecurityService security,
      MessageService messages,
      Settings settings,
      MaintenanceService maintenance) {
    this.security = security;
    this.messages = messages;
    this.settings = settings;
    this.maintenance = maintenance;
  }

  /**
   * LOW runs before NORMAL handlers such as the IP lock, which skip events already refused here.
   */
  @EventHandler(priority = EventPriority.LOW)
  public void onPreLogin(AsyncPlayerPreLoginEvent event) {
    String ip = event.getAddress().getHostAddress();

    // The throttle runs first, so a flooding address is refused before its name is ever validated.
    if (!security.connectionThrottle().allow(ip)) {
      security.securityLog().record("antibot", "blocked connection flood from " + ip);
      event.disallow(
          AsyncPlayerPreLoginEvent.Result.KICK_OTHER, messages.legacy("kick.bot"));
      return;
    }

    if (settings.nameValidate()) {
      NameResult nameResult = security.nameValidator().validate(event.getName());
      // No return is needed here because nothing follows this check.
      if (!nameResult.isAllowed()) {
        security.securityLog().record("name", "rejected '" + event.getName() + "' ("
            + nameResult.rejection() + ") from " + ip);
        event.disallow(
            AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
            messages.legacy("kick.invalid-name"));
      }
    }
  }

  /**
   * Maintenance is checked before single-session, so a non-staff player who is already online gets
   * the maintenance message.
   */
  @EventHandler(priority = EventPriority.LOW)
  public void onLogin(PlayerLoginEvent event) {
    Player joining = event.getPlayer();

    // Maintenance: turn away normal players while the toggle is on; staff bypass it.
    if (maintenance.isActive() && !MaintenanceService.isStaff(joining)) {
      security.securityLog().record("maintenance", "turned away " + joining.getName());
      event.disallow(PlayerLoginEvent.Result.KICK_OTHER, messages.legacy("kick.maintenance"));
      return;
    }

    if (!settings.singleSession()) {
      return;
    }
    // A duplicate login arrives while a player with the same name is still online.
    for (Player online : joining.getServer().getOnlinePlayers()) {

      // Names are compared ignoring case, so "Abc" and "abc" count as the same player. The new
      // login is refused and the existing session is kept.
      if (online.getName().equalsIgnoreCase(joining.getName())) {
        security.securityLog().record("single-session", "denied duplicate login for " + joining.getName());
        event.disallow(PlayerLoginEvent.Result.KICK_OTHER, messages.legacy("kick.already-online"));
        return;
      }
    }
  }
}
