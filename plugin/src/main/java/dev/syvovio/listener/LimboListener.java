package dev.syvovio.listener;

import dev.syvovio.SyvoVio;
import dev.syvovio.auth.AuthService;
import dev.syvovio.config.Settings;
import dev.syvovio.limbo.LimboService;
import dev.syvovio.security.SecurityService;
import dev.syvovio.security.identity.PlayerIdentity;
import dev.syvovio.security.premium.PremiumService;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.spigotmc.event.player.PlayerSpawnLocationEvent;

/**
 * Wires the Login Limbo into the existing login flow. Does nothing while the Limbo is disabled.
 *
 * <ul>
 *   <li>{@link PlayerSpawnLocationEvent} — once a player will actually be held for login, redirect
 *       their spawn to the Limbo and remember where they were standing. Premium auto-logins and
 *       recent-login resumes keep their real spawn (they never see the void at all).
 *   <li>{@link PlayerJoinEvent} — once a player is confirmed authenticated (premium / resumed),
 *       return them to their spot; held players stay in the Limbo with the full cinematic treatment
 *       (stars, flight) applied — that's the authentication experience.
 * </ul>
 */
public final class LimboListener implements Listener {

    private final SyvoVio plugin;
    private final AuthService auth;
    private final SecurityService security;
    private final PremiumService premium;
    private final Settings settings;
    private final LimboService limbo;

    public LimboListener(
        SyvoVio plugin,
        AuthService auth,
        SecurityService security,
        PremiumService premium,
        Settings settings,
        LimboService limbo) {
        this.plugin = plugin;
        this.auth = auth;
        this.security = security;
        this.premium = premium;
        this.settings = settings;
        this.limbo = limbo;
    }

    /**
     * HIGH lets lower-priority handlers set the spawn first; the redirect then replaces their
     * choice.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onSpawn(PlayerSpawnLocationEvent event) {
        if (!limbo.isEnabled()) {
            return;
        }
        Player player = event.getPlayer();
        // Falls back to "unknown" when the address is unavailable, and canResume receives that
        // value.
        String ip = ipOf(player);
        PlayerIdentity identity = new PlayerIdentity(player.getUniqueId(), player.getName());

        // Players FastLogin has verified as premium skip the Limbo, unless they have no account yet
        // and auto-register is off: they register like everyone else.
        if (premium.isEnabled() && plugin.isFastLoginHooked()
            && FastLoginBridge.isVerifiedPremium(plugin, player.getAddress())
            && (settings.premiumAutoRegister()
                || plugin.accountRepository().existsByNameKey(player.getName().toLowerCase(Locale.ROOT)))) {
            premium.markVerified(player.getName());
            return;
        }

        // Players who will be authenticated automatically (verified premium or resumable session) keep their real spawn.
        boolean willAutoAuthenticate =
            premium.isEnabled() && premium.isVerified(player.getName())
                || security.sessions().canResume(identity, ip);
        if (willAutoAuthenticate) {
            return;
        }

        // Everyone else is held for login: hand them the cinematic, empty void.
        Location redirect = limbo.resolveRedirect(player.getUniqueId(), event.getSpawnLocation());
        event.setSpawnLocation(redirect);

    }

    /**
     * HIGHEST runs after other join handlers, so authentication granted at lower priority is
     * already visible here.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        if (!limbo.isEnabled()) {
            return;
        }

        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        if (auth.isAuthenticated(id)) {
            // restore does nothing when no return was recorded, as for players who kept their real
            // spawn.
            limbo.restore(player);
            return;
        }

        // Held for login (fresh join or still waiting for /login): reapply the cinematic treatment, also on a reconnect.
        if (limbo.holds(id)) {
            limbo.applyCinematic(player);
        }
    }

    private static String ipOf(Player player) {
        InetSocketAddress address = player.getAddress();
        return address != null && address.getAddress() != null
            ? address.getAddress().getHostAddress()
            : "unknown";
    }
}
