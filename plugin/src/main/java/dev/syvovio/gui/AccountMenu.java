package dev.syvovio.gui;

import dev.syvovio.SyvoVio;
import dev.syvovio.account.Account;
import dev.syvovio.account.LoginMethod;
import dev.syvovio.message.MessageService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The in-game account panel. It gives a registered player a self-service view of
 * their own account: registration date, last login, premium status, the options to
 * change their password or toggle two-factor authentication, and a logout button.
 *
 * <p>The account data is loaded asynchronously on open and the menu is shown once
 * it arrives, like {@link AdminMenu} does for its counts.
 */
public final class AccountMenu extends Menu {

    /**
     * Three rows of nine. Slot 4 is the centre of the top row and 22 the centre of the bottom row.
     */
    private static final int SIZE = 27;
    private static final int SLOT_HEAD = 4;
    private static final int SLOT_INFO = 10;
    private static final int SLOT_CHANGE_PW = 12;
    private static final int SLOT_TWOFA = 14;
    private static final int SLOT_LOGOUT = 16;
    private static final int SLOT_CLOSE = 22;

    private final SyvoVio plugin;
    private final MessageService messages;
    private final Account account;

    public AccountMenu(SyvoVio plugin, Account account) {
        this.plugin = plugin;
        this.messages = plugin.messageService();
        this.account = account;
        // The menu is passed as the inventory's holder, which is how a click on this inventory is
        // routed back to onClick.
        this.inventory = Bukkit.createInventory(this, SIZE,
                messages.legacy("gui.account.title", MessageService.placeholder("player", account.name())));
        decorate();
    }

    /**
     * Loads the player's account and opens the panel. Must be called from the main
     * thread (the repository read is issued off it).
     */
    public static void open(SyvoVio plugin, Player viewer) {
        // Locale.ROOT keeps the lookup key independent of the server's default locale, whose
        // casing rules can change letters such as I.
        String key = viewer.getName().toLowerCase(Locale.ROOT);
        // The repository read runs off the main thread. Everything that touches the player or an
        // inventory is scheduled back onto it.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Optional<Account> account = plugin.accountRepository().findByNameKey(key);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // The player may have disconnected while the read ran, and then there is nobody to
                // show the menu to.
                if (!viewer.isOnline()) {
                    return;
                }
                // An empty result means no account exists under this name key, so the player gets
                // the not-registered message instead.
                account.ifPresentOrElse(
                        found -> new AccountMenu(plugin, found).open(viewer),
                        () -> plugin.messageService().send(viewer, "auth.login.not-registered"));
            });
        });
    }

    private void decorate() {
        ItemStack fill = Borders.pane(Material.BLACK_STAINED_GLASS_PANE);
        for (int i = 0; i < SIZE; i++) {
            inventory.setItem(i, fill);
        }
        // Paints a first wave frame so the border is coloured before the first tick. The head slot
        // is skipped because the skull goes there below.
        Borders.wave(inventory, 0, SLOT_HEAD);

        // Use the online player as the profile head when they can be found.
        Player viewer = Bukkit.getPlayerExact(account.name());
        ItemBuilder head = new ItemBuilder(Material.PLAYER_HEAD)
                .name(messages.legacy("gui.account.header.name",
                        MessageService.placeholder("player", account.name())))
                .lore(messages.legacyLore("gui.account.header.lore"));
        // With no online player of that name, the head keeps its default skin.
        if (viewer != null) {
            head.skullOwner(viewer);
        }
        inventory.setItem(SLOT_HEAD, head.clean().build());

        inventory.setItem(SLOT_INFO, new ItemBuilder(Material.BOOK)
                .name(messages.legacy("gui.account.info.name"))
                .lore(messages.legacyLore("gui.account.info.lore",
                        MessageService.placeholder("registered", date(account.registeredAt())),
                        MessageService.placeholder("last-login", date(account.lastLogin())),
                        MessageService.placeholder("premium", account.premium() ? "yes" : "no")))
                .clean().build());

        inventory.setItem(SLOT_CHANGE_PW, new ItemBuilder(Material.ANVIL)
                .name(messages.legacy("gui.account.change-password.name"))
                .lore(messages.legacyLore("gui.account.change-password.lore"))
                .clean().build());

        // Read once so the icon, name, lore and glow all describe the same state.
        boolean twoFactorOn = account.hasTwoFactor();
        inventory.setItem(SLOT_TWOFA, new ItemBuilder(twoFactorOn ? Material.EMERALD : Material.IRON_INGOT)
                .name(messages.legacy(twoFactorOn
                        ? "gui.account.twofa.name-on" : "gui.account.twofa.name-off"))
                .lore(messages.legacyLore(twoFactorOn
                        ? "gui.account.twofa.lore-on" : "gui.account.twofa.lore-off"))
                .glow(twoFactorOn)
                .clean().build());

        inventory.setItem(SLOT_LOGOUT, new ItemBuilder(Material.OAK_DOOR)
                .name(messages.legacy("gui.account.logout.name"))
                .lore(messages.legacyLore("gui.account.logout.lore"))
                .glow(true)
                .clean().build());

        inventory.setItem(SLOT_CLOSE, new ItemBuilder(Material.BARRIER)
                .name(messages.legacy("gui.close")).clean().build());
    }

    @Override
    public void tick(int animationTick) {
        Borders.wave(inventory, animationTick, SLOT_HEAD, SLOT_CLOSE);
    }

    @Override
    public void onClick(InventoryClickEvent event, Player player) {
        switch (event.getRawSlot()) {
            case SLOT_CHANGE_PW -> {
                player.closeInventory();
                // Route to the change flow for the player's own login method: PIN has
                // its own keypad flow, everything else uses the anvil flow.
                if (account.loginMethod() == LoginMethod.PIN) {
                    PinFlows.openChange(plugin, player);
                } else {
                    AnvilFlows.openChangePassword(plugin, player);
                }
            }
            case SLOT_TWOFA -> {
                // Close the panel, then either disable the current factor or start
                // enrolment.
                player.closeInventory();
                // Uses the two-factor state loaded when the panel opened, not a fresh read.
                if (account.hasTwoFactor()) {
                    TwoFactorPrompts.openDisable(plugin, player);
                } else {
                    TwoFactorPrompts.beginEnrollment(plugin, player);
                }
            }
            case SLOT_LOGOUT -> plugin.authManager().logout(player);
            case SLOT_CLOSE -> player.closeInventory();
            default -> { /* ignore */ }
        }
    }

    /**
     * Formats epoch milliseconds to the minute in the JVM's default time zone. Zero or a negative
     * value means never set and shows as a dash.
     */
    private static String date(long epochMillis) {
        if (epochMillis <= 0) {
            return "—";
        }
        // A new formatter is made per call because SimpleDateFormat is not thread-safe and must
        // not be shared.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(epochMillis));
    }
}
