// Stand-in for the Bukkit API: builds a plug-in's commands from plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        Map<String, Map<String, Object>> map = plugin.getDescription().getCommands();
        // A null commands map throws NullPointerException here; Bukkit returns an empty list.
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            if (entry.getKey().contains(":")) {
                plugin.getLogger().severe("Could not load command " + entry.getKey() + " for plugin "
                        + plugin.getName() + ": Illegal Characters");
                continue;
            }
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> data = entry.getValue() == null ? Map.of() : entry.getValue();
            if (data.get("description") != null) {
                command.setDescription(data.get("description").toString());
            }
            if (data.get("usage") != null) {
                command.setUsage(data.get("usage").toString());
            }
            List<String> aliases = new ArrayList<>();
            // Aliases containing ':' are kept here; Bukkit logs and skips each one.
            if (data.get("aliases") instanceof List<?> list) {
                list.forEach(alias -> aliases.add(alias.toString()));
            } else if (data.get("aliases") != null) {
                aliases.add(data.get("aliases").toString());
            }
            command.setAliases(aliases);
            if (data.get("permission") != null) {
                command.setPermission(data.get("permission").toString());
            }
            if (data.get("permission-message") != null) {
                command.setPermissionMessage(data.get("permission-message").toString());
            }
            commands.add(command);
        }
        return commands;
    }
}
