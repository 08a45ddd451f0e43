// Stand-in for the Bukkit server API: a YAML settings file read by dotted paths such as "messages.ban-screen".
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<?, ?> root;

    private FileConfiguration(Map<?, ?> root) { this.root = root == null ? Map.of() : root; }

    /**
     * A missing or unreadable file throws here, whereas Bukkit's
     * YamlConfiguration.loadConfiguration logs the error and returns an empty configuration.
     */
    public static FileConfiguration load(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) { return new FileConfiguration(new Yaml().load(in)); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        return value;
    }

    public String getString(String path) { Object value = get(path); return value == null ? null : value.toString(); }
    public boolean getBoolean(String path, boolean def) { Object value = get(path); return value instanceof Boolean ? (Boolean) value : def; }
}
