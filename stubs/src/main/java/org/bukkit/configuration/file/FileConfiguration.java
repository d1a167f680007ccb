// Stands in for the Paper API: settings read by dotted paths, over optional defaults.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {
    Map<?, ?> root = Map.of();
    private FileConfiguration defaults;

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    /**
     * "database.mysql.port" walks the nested sections; a missing step gives null.
     */
    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) {
                return null;
            }
            node = section.get(key);
        }
        return node;
    }

    /**
     * Only this form falls back to the defaults; the forms with a default value give that value.
     */
    public String getString(String path) {
        Object value = get(path);
        if (value == null) {
            return defaults == null ? null : defaults.getString(path);
        }
        return value.toString();
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }
}
