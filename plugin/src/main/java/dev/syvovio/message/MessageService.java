package dev.syvovio.message;

import dev.syvovio.config.ConfigManager;
import dev.syvovio.lib.kyori.adventure.audience.Audience;
import dev.syvovio.lib.kyori.adventure.platform.bukkit.BukkitAudiences;
import dev.syvovio.lib.kyori.adventure.text.Component;
import dev.syvovio.lib.kyori.adventure.text.minimessage.MiniMessage;
import dev.syvovio.lib.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import dev.syvovio.lib.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.syvovio.lib.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import dev.syvovio.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * The only point through which anything leaves the server as text.
 * Messages live in messages.yml as MiniMessage; the rendered prefix is prepended to
 * chat messages sent via {@link #send}. Dynamic values (player names) go through
 * {@code Placeholder.unparsed}, so tags inside them are not interpreted.
 */
public final class MessageService {

    private final BukkitAudiences audiences;
    private final ConfigManager configManager;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Stays empty until reload() runs, so send before then goes out without a prefix.
     */
    private Component prefix = Component.empty();

    public MessageService(BukkitAudiences audiences, ConfigManager configManager) {
        this.audiences = audiences;
        this.configManager = configManager;
    }

    /** Re-reads the prefix from the current messages.yml. */
    public void reload() {
        // If there is no prefix entry, the prefix renders from an empty string.
        this.prefix = render(messages().getString("prefix", ""));
    }

    /** Renders a message without a prefix — for titles, action bars and GUIs. */
    public Component component(String key, TagResolver... placeholders) {
        String raw = messages().getString(key);
        // Shows the key itself as text. The list senders differ: a missing list key sends nothing.
        if (raw == null) {
            // A missing key shows itself visibly.
            return Component.text(key);
        }
        return render(raw, placeholders);
    }

    /** Sends a chat message with prefix — works for both player and console. */
    public void send(CommandSender recipient, String key, TagResolver... placeholders) {
        // The prefix is added only here. Titles, action bars, lines, sendRaw and sendCopyable go
        // out without it.
        audience(recipient).sendMessage(prefix.append(component(key, placeholders)));
    }

    /**
     * Sends a list of messages line by line. A player gets the lines through the
     * {@code Player.Spigot} bridge as native components; anything else (console) gets
     * them through Adventure.
     */
    public void lines(CommandSender recipient, String key, TagResolver... placeholders) {
        // Players take the native BungeeCord path; any other sender, such as the console, goes
        // through the Adventure audience.
        if (recipient instanceof Player player) {
            // getStringList gives an empty list for a missing or non-list key, so nothing is sent
            // in that case.
            for (String raw : messages().getStringList(key)) {
                sendNative(player, render(raw, placeholders));
            }
            return;
        }
        Audience audience = audience(recipient);
        for (String raw : messages().getStringList(key)) {
            audience.sendMessage(render(raw, placeholders));
        }
    }

    // Bridges Adventure -> BungeeCord chat components and sends them through the native
    // Player.Spigot channel.
    private static void sendNative(Player player, Component component) {
        player.spigot().sendMessage(BungeeComponentSerializer.get().serialize(component));
    }

    /**
     * Sends a line that copies {@code copyValue} to the clipboard when clicked and shows a
     * hint on hover. The click/hover are attached natively after rendering.
     */
    public void sendCopyable(Player player, String key, String copyValue, TagResolver... placeholders) {
        // The line is rendered first and then wrapped. Click and hover sit on the wrapper, so they
        // cover every part of the line.
        BaseComponent[] parts = BungeeComponentSerializer.get().serialize(component(key, placeholders));
        TextComponent wrapper = new TextComponent(parts);
        // The player receives copyValue as it was passed in; no placeholder resolution touches it.
        wrapper.setClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, copyValue));
        wrapper.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new Content[]{new Text(TextComponent.fromLegacyText(legacy("chat.copy-hint")))}));
        player.spigot().sendMessage(wrapper);
    }

    /** Sends an action-bar message. */
    public void actionBar(Player player, String key, TagResolver... placeholders) {
        actionBar(player, component(key, placeholders));
    }

    /** Sends a component as an action-bar message, serialized to legacy text. */
    public void actionBar(Player player, Component component) {
        // Legacy section codes keep colours and formatting only. Click and hover events in the
        // component are dropped.
        String legacy = LegacyComponentSerializer.legacySection().serialize(component);
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
            TextComponent.fromLegacyText(legacy));
    }

    /** Renders an arbitrary MiniMessage string — for text without a message key. */
    public Component render(String raw, TagResolver... placeholders) {
        return miniMessage.deserialize(raw, placeholders);
    }

    /** Renders a message to a legacy {@code §}-coded line — for Bukkit item meta names/lore, which take that format. */
    public String legacy(String key, TagResolver... placeholders) {
        return LegacyComponentSerializer.legacySection().serialize(component(key, placeholders));
    }

    /** Raw (unparsed) message list — for callers that render the MiniMessage themselves. */
    public List<String> rawList(String key) {
        return messages().getStringList(key);
    }

    /** A message list rendered to legacy {@code §}-coded lines — for item lore. */
    public List<String> legacyLore(String key, TagResolver... placeholders) {
        // Each line is rendered separately with the same placeholders. A missing key yields an
        // empty list.
        List<String> raw = messages().getStringList(key);
        List<String> lines = new ArrayList<>(raw.size());
        for (String line : raw) {
            lines.add(LegacyComponentSerializer.legacySection().serialize(render(line, placeholders)));
        }
        return lines;
    }

    /** Presents a title/subtitle from message keys. */
    public void title(Player player, String titleKey, String subtitleKey, TagResolver... placeholders) {
        String title = LegacyComponentSerializer.legacySection().serialize(component(titleKey, placeholders));
        String subtitle = LegacyComponentSerializer.legacySection().serialize(component(subtitleKey, placeholders));
        // Timings are in ticks: 10 fade-in, 70 stay and 20 fade-out, which is 0.5 s, 3.5 s and 1
        // s.
        player.sendTitle(title, subtitle, 10, 70, 20);
    }

    // A title from raw MiniMessage strings rather than message keys; null counts as empty.
    public void titleText(Player player, String rawTitle, String rawSubtitle, int stayTicks,
                          TagResolver... placeholders) {
        // A null string renders as an empty title or subtitle rather than being passed to
        // MiniMessage.
        String title = LegacyComponentSerializer.legacySection()
            .serialize(render(rawTitle == null ? "" : rawTitle, placeholders));
        String subtitle = LegacyComponentSerializer.legacySection()
            .serialize(render(rawSubtitle == null ? "" : rawSubtitle, placeholders));
        // Only the stay time is up to the caller; fade-in and fade-out stay at 10 ticks each.
        player.sendTitle(title, subtitle, 10, stayTicks, 10);
    }

    // A single raw MiniMessage line sent as a native chat component, without prefix.
    public void sendRaw(Player player, String raw, TagResolver... placeholders) {
        sendNative(player, render(raw, placeholders));
    }

    /** Shortcut for an unparsed placeholder — safe default for anything a player can influence. */
    public static TagResolver placeholder(String name, String value) {
        // The value is inserted as literal text, so tags inside it are never interpreted.
        return Placeholder.unparsed(name, value);
    }

    public BukkitAudiences audiences() {
        return audiences;
    }

    private Audience audience(CommandSender sender) {
        return audiences.sender(sender);
    }

    private FileConfiguration messages() {
        // The file is fetched on every call instead of being held in a field, so each message
        // reads whatever ConfigManager returns at that moment.
        return configManager.get("messages.yml");
    }

}
