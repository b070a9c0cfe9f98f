package dev.syvovio.admin;

import dev.syvovio.SyvoVio;
import dev.syvovio.lib.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.syvovio.message.MessageService;

import org.bukkit.entity.Player;

/**
 * Sends moderation notices to every online staff member holding
 * {@code syvovio.admin}.
 */
public final class StaffAlert {

    /** The permission that identifies the audience for moderation notices. */
    public static final String ADMIN_PERMISSION = "syvovio.admin";

    /**
     * Only static methods; no instances.
     */
    private StaffAlert() {
    }

    /**
     * Broadcasts a message to every online player holding {@code syvovio.admin}.
     *
     * @param plugin       the plugin, used to schedule on the main thread
     * @param messages     the message renderer
     * @param key          the message key
     * @param placeholders placeholder resolvers
     */
    public static void broadcast(final SyvoVio plugin, final MessageService messages,
                                 final String key, final TagResolver... placeholders) {
        // Player iteration and chat must run on the main thread, so the whole
        // delivery is deferred there.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            for (final Player admin : plugin.getServer().getOnlinePlayers()) {
                // Checks only the permission, not isOp as MaintenanceService.isStaff does.
                if (admin.hasPermission(ADMIN_PERMISSION)) {
                    messages.send(admin, key, placeholders);
                }
            }
        });
    }
}
