/*
 * Loads the plugin's chat messages from a language YAML file in the data folder and turns them
 * into legacy-coloured strings or Adventure components. The constructor calls reload, which copies
 * the bundled English and German files to disk if absent, picks the language from config and sets
 * the bundled English file as defaults. All three public lookups resolve text through raw, which
 * finds the key, inserts the prefix and applies literal replacement pairs. componentSafe instead
 * passes values as unparsed MiniMessage placeholders, so markup inside a value is shown as text.
 */
package de.minevo.manager;

import de.minevo.MineVo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

public class LanguageManager {
    private final MineVo plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacySection();
    private YamlConfiguration language;
    private YamlConfiguration englishDefaults;

    public LanguageManager(MineVo plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        saveLanguageFile("en.yml");
        saveLanguageFile("de.yml");
        englishDefaults = loadResource("lang/en.yml");
        String selected = plugin.getConfig().getString("language", "en").toLowerCase(Locale.ROOT);
        // Any other configured value, such as "fr" or an empty string, falls back to English.
        if (!selected.equals("de")) {
            selected = "en";
        }
        File file = new File(plugin.getDataFolder(), "lang/" + selected + ".yml");
        language = YamlConfiguration.loadConfiguration(file);
        // With defaults set, language.getString returns the bundled English text for keys missing
        // from the on-disk file.
        if (englishDefaults != null) {
            language.setDefaults(englishDefaults);
        }
        plugin.getLogger().info("Loaded language: " + selected);
    }

    private void saveLanguageFile(String name) {
        File file = new File(plugin.getDataFolder(), "lang/" + name);
        if (file.exists()) {
            return;
        }
        // The stream is opened only to check that the resource exists before saveResource is
        // called.
        try (InputStream resource = plugin.getResource("lang/" + name)) {
            if (resource == null) {
                plugin.getLogger().warning("Missing language resource: " + name);
                return;
            }
        } catch (IOException exception) {
            // Only closing the checked stream failed; the file can still be saved.
        }
        try {
            plugin.saveResource("lang/" + name, false);
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not save language file: " + name, exception);
        }
    }

    private YamlConfiguration loadResource(String path) {
        try (InputStream input = plugin.getResource(path)) {
            if (input == null) {
                // An empty configuration rather than null is returned, so lookups simply find no
                // key.
                return new YamlConfiguration();
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not load resource: " + path, exception);
            return new YamlConfiguration();
        }
    }

    public String get(String key, String... replacements) {
        String message = raw(key, replacements);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    public Component component(String key, String... replacements) {
        String message = raw(key, replacements);
        // A message with both angle brackets is parsed as MiniMessage, for example "<green>Done";
        // otherwise "&aDone" is read through & colour codes.
        if (message.contains("<") && message.contains(">")) {
            return miniMessage.deserialize(message);
        }
        return legacySerializer.deserialize(ChatColor.translateAlternateColorCodes('&', message));
    }

    public Component componentSafe(String key, String... replacements) {
        String message = raw(key);
        TagResolver.Builder resolver = TagResolver.builder();
        // Entries are read as placeholder/value pairs, so a trailing odd entry is ignored.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            String placeholder = replacements[i];
            String value = replacements[i + 1];
            // Only tokens like "%player%" are handled; the pair "%player%", "<red>Bob" becomes the
            // tag <cct_player>, which the resolver fills with the literal text "<red>Bob".
            if (placeholder.startsWith("%") && placeholder.endsWith("%") && placeholder.length() > 2) {
                String tag = placeholder.substring(1, placeholder.length() - 1);
                message = message.replace(placeholder, "<cct_" + tag + ">");
                resolver.resolver(Placeholder.unparsed("cct_" + tag, value == null ? "" : value));
            }
        }
        return miniMessage.deserialize(message, resolver.build());
    }

    private String raw(String key, String... replacements) {
        // Lookup order is the language file, then the English defaults, then the key itself, so a
        // missing message shows its key.
        String message = language.getString(key);
        if (message == null) {
            message = englishDefaults != null ? englishDefaults.getString(key, key) : key;
        }
        // The prefix comes from the language file, else the config's "prefix", else the built-in
        // default.
        String prefix = language.getString("prefix", plugin.getConfig().getString("prefix", "&8[&6ccTickets&8] &7"));
        message = message.replace("%prefix%", prefix);
        // Pairs replace literal text in order, so a later pair also sees text inserted by an
        // earlier one.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        return message;
    }
}
