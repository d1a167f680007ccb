/*
 * Checks that the configured language decides the texts the plugin sends, and that /minevo reload
 * picks up a changed language only when a sender with the right to reload runs it. The second case
 * writes a German file with a single key. Other texts then fall back to English, an unknown key
 * comes back as itself, and the prefix comes from config.yml or from a built-in default.
 */
package de.minevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Jobs 15 and 17: /minevo, reloading, and how language texts fall back.
 */
class LanguageTest extends ServerTest {

    @Test
    void reloadSwitchesLanguageForAdminsOnly() throws Exception {
        start();
        assertTrue(Files.exists(dataFolder().resolve("lang/en.yml")));
        assertTrue(Files.exists(dataFolder().resolve("lang/de.yml")));
        Player steve = server.join("Steve", 10, 64, -5, false);
        assertEquals("§8[§6MineVo§8] §7§aTicket §e#1 §ahas been created.", run(steve, "ticket create printer is on fire"));

        // Only config.yml changes here; the German texts appear only after the console's reload
        // below, because Steve's attempt is refused.
        writeConfig("language: de");
        assertTrue(run(steve, "minevo reload").contains("You do not have permission"));
        assertTrue(run(server.getConsole(), "minevo reload").contains("neu geladen"));
        assertTrue(run(steve, "ticket create printer is on fire").contains("#2 §awurde erstellt."));

        String help = run(server.getConsole(), "minevo");
        assertTrue(help.contains("/minevo reload") && help.contains("/ticket purge"), help);
        // An extra word after reload still meets the permission check, now answered in German.
        String playerHelp = run(steve, "minevo reload now");
        assertTrue(playerHelp.contains("keine Berechtigung"), playerHelp);
        playerHelp = run(steve, "minevo");
        assertTrue(playerHelp.contains("/ticket create") && !playerHelp.contains("/tickets"), playerHelp);
    }

    @Test
    void missingTextsFallBackToEnglishThenToTheKey() throws Exception {
        // A saved German file is never overwritten, so this one lacks nearly every key.
        Files.createDirectories(dataFolder().resolve("lang"));
        Files.write(dataFolder().resolve("lang/de.yml"), List.of("general:", "  only-players: '%prefix%Nur Spieler'"));
        start("language: de", "prefix: 'CFG '");
        Player steve = server.join("Steve", 0, 64, 0, false);

        // The console gets the one German text the file has, with the prefix from config.yml in
        // place of %prefix%.
        assertEquals("CFG Nur Spieler", run(server.getConsole(), "ticket list"));
        assertEquals("CFG §aTicket §e#1 §ahas been created.", run(steve, "ticket create lost"));
        assertEquals("no.such.key", plugin.getLanguageManager().get("no.such.key"));

        // Without a prefix in the language file or config.yml, the built-in one is used.
        writeConfig("language: de");
        // reloadConfig alone drops the configured prefix, and the shortened German file supplies
        // none.
        plugin.reloadConfig();
        String builtIn = run(steve, "ticket create lost");
        assertTrue(builtIn.startsWith("§8[§6") && !builtIn.contains("MineVo"), builtIn);
    }
}
