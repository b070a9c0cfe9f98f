// Stand-in for the Bukkit API: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    // Named as in Bukkit: adventure-platform-bukkit adds "ViaVersion" to it by reflection.
    private List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;
    private final List<Permission> permissions = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<String, Object> map;
        try {
            map = new Yaml().load(stream);
        } catch (RuntimeException bad) {
            throw new InvalidDescriptionException(bad, "Invalid plugin.yml");
        }
        if (map == null || map.get("name") == null || map.get("main") == null || map.get("version") == null) {
            throw new InvalidDescriptionException("name, main and version are required");
        }
        // Spaces become underscores as in Bukkit, but no other check is made on the name here,
        // while Bukkit rejects a plugin.yml whose name holds characters outside its allowed set.
        name = map.get("name").toString().replace(' ', '_');
        version = map.get("version").toString();
        main = map.get("main").toString();
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
        commands = map.get("commands") instanceof Map<?, ?> c ? (Map<String, Map<String, Object>>) c : Map.of();
        // Only each permission's default is read here, while Bukkit also reads the description and
        // children of each permission.
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> entry : perms.entrySet()) {
                Map<?, ?> data = entry.getValue() instanceof Map<?, ?> d ? d : Map.of();
                Object def = data.get("default");
                permissions.add(new Permission(entry.getKey().toString(),
                        def == null ? null : PermissionDefault.getByName(def.toString())));
            }
        }
    }

    private static List<String> list(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> values) {
            values.forEach(v -> out.add(v.toString()));
        } else if (value != null) {
            out.add(value.toString());
        }
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
    public String getFullName() { return name + " v" + version; }
}
