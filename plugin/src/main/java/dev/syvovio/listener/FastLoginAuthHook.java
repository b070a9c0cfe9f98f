/*
 * Answers FastLogin's requests to log in or register a player. forceLogin marks the name verified,
 * flags an existing account as premium and queues the grant. forceRegister creates or upgrades the
 * account, marks the name verified and queues the grant, but only when auto-register is enabled.
 * Both return true before the grant runs, because grant() defers it to the main thread through the
 * scheduler.
 */
package dev.syvovio.listener;

import com.github.games647.fastlogin.core.hooks.AuthPlugin;

import dev.syvovio.SyvoVio;
import dev.syvovio.account.Account;
import dev.syvovio.account.AccountRepository;
import dev.syvovio.config.Settings;
import dev.syvovio.security.premium.PremiumService;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Bukkit implementation of FastLogin's auth hook (soft dependency). FastLogin asks SyvoVio to
 * force-login or force-register a player; SyvoVio satisfies that by granting its premium session
 * on the main thread, based on FastLogin's verdict.
 */
public final class FastLoginAuthHook implements AuthPlugin<Player> {

  private final SyvoVio plugin;
    private final AccountRepository accounts;
    private final PremiumService premium;
    private final Settings settings;

  public FastLoginAuthHook(SyvoVio plugin, AccountRepository accounts,
      PremiumService premium, Settings settings) {
    this.plugin = plugin;
    this.accounts = accounts;
    this.premium = premium;
    this.settings = settings;
  }

  @Override
  public boolean forceLogin(Player player) {
    // A null player is refused with false, and nothing is marked or scheduled.
    if (player == null) {
      return false;
    }
    premium.markVerified(player.getName());
    ensurePremiumFlag(player.getName());
    grant(player);
    return true;
  }

  @Override
  public boolean forceRegister(Player player, String generatedPassword) {
    // With auto-register off, no account is created and FastLogin receives false.
    if (player == null || !settings.premiumAutoRegister()) {
      return false;
    }
    // FastLogin hands us the (already-verified) player; create the premium account now.
        createPremiumAccount(player.getUniqueId(), player.getName());
    premium.markVerified(player.getName());
    grant(player);
    return true;
  }

  public boolean isRegistered(String playerName) {
    // Lowercasing with Locale.ROOT matches the keys that createPremiumAccount stores, so the check
    // ignores case.
    return accounts.existsByNameKey(playerName.toLowerCase(Locale.ROOT));
  }

  private void grant(Player player) {
    plugin.getServer().getScheduler().runTask(
        plugin, () -> plugin.authManager().premiumGrant(player));
  }

  private void ensurePremiumFlag(String name) {
    Optional<Account> existing = accounts.findByNameKey(name.toLowerCase(Locale.ROOT));
    if (existing.isPresent() && !existing.get().premium()) {
      accounts.updatePremium(existing.get().uuid(), true);
    }
  }

    private void createPremiumAccount(UUID id, String name) {
        String key = name.toLowerCase(Locale.ROOT);
        // An existing name is upgraded to premium instead of getting a second account, so repeated
        // register calls do not duplicate accounts.
        if (accounts.existsByNameKey(key)) {
            ensurePremiumFlag(name);
            return;
        }
        long now = System.currentTimeMillis();
        // Without a UUID from the player, one is derived from "OfflinePlayer:" plus the name via
        // nameUUIDFromBytes, so the same name always yields the same UUID.
        UUID uuid = id != null
            ? id
            : offlineUuid(name);
        accounts.create(new Account(uuid, name, key,
            Account.PREMIUM_MARKER, "premium",
            "premium", now, now, true));
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(
            ("OfflinePlayer:" + name)
            .getBytes(StandardCharsets.UTF_8));
    }
}
