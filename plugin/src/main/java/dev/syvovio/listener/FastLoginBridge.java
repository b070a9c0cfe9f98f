package dev.syvovio.listener;

import com.github.games647.fastlogin.bukkit.BukkitLoginSession;
import com.github.games647.fastlogin.bukkit.FastLoginBukkit;

import dev.syvovio.SyvoVio;
import dev.syvovio.account.AccountRepository;
import dev.syvovio.config.Settings;
import dev.syvovio.security.premium.PremiumService;

import java.net.InetSocketAddress;

import org.bukkit.plugin.Plugin;

/**
 * Registers the {@link FastLoginAuthHook} with FastLogin and queries FastLogin's login sessions.
 */
public final class FastLoginBridge {

  /**
   * Holds static helpers only.
   */
  private FastLoginBridge() {
  }

  /**
   * Hooks FastLogin if it is installed. Returns whether the hook was registered.
   */
  public static boolean register(SyvoVio plugin, AccountRepository accounts,
      PremiumService premium, Settings settings) {
    Plugin fastLogin = plugin.getServer().getPluginManager().getPlugin("FastLogin");
    // Also false when FastLogin is absent (null) or the plugin under that name is of another type.
    if (!(fastLogin instanceof FastLoginBukkit bukkit)) {
      return false;
    }
    // Without a core there is nothing to attach the hook to.
    if (bukkit.getCore() == null) {
      return false;
    }
    bukkit.getCore().setAuthPluginHook(new FastLoginAuthHook(plugin, accounts, premium, settings));
    return true;
  }

  /**
   * True if FastLogin has already verified this connection as premium.
   */
  public static boolean isVerifiedPremium(SyvoVio plugin, InetSocketAddress address) {
    // Any failure, including errors thrown inside FastLogin, counts as not verified.
    try {
      if (address == null) {
        return false;
      }
      Plugin fastLogin = plugin.getServer().getPluginManager().getPlugin("FastLogin");
      if (!(fastLogin instanceof FastLoginBukkit bukkit)) {
        return false;
      }
      BukkitLoginSession session = bukkit.getSession(address);
      return session != null && session.isVerifiedPremium();
    } catch (Throwable t) {
      // best-effort lookup; never break the login path
      return false;
    }
  }
}
