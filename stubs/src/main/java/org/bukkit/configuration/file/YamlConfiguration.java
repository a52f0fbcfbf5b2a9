// Stand-in for the Bukkit API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {

    /**
     * Only top-level keys are read here, while in Bukkit a dotted path reaches nested sections.
     */
    private Map<?, ?> values = Map.of();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (FileReader reader = new FileReader(file)) {
            if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                config.values = map;
            }
        } catch (Exception e) {
            // The callers' defaults apply.
        }
        return config;
    }

    public int getInt(String path, int def) {
        return this.values.get(path) instanceof Number number ? number.intValue() : def;
    }

    public String getString(String path, String def) {
        return Objects.toString(this.values.get(path), def);
    }
}
