// Stands in for the Paper server's start: run in a server folder, it loads each jar in plugins/
// and reads console lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/**
 * Loads each jar in plugins/ in sorted order, each with its own class loader, then runs console
 * lines from standard input until a line reading stop or the end of input, and then stops the
 * server.
 */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader()));
                } catch (Exception exception) {
                    server.log("Could not load " + jar + ": " + exception);
                }
            }
        }
        server.log("Done. Lines: join <name> <x> <y> <z> [op] [permission...], as <name> <command>, "
                + "tab <name|console> <partial command>, stop; anything else runs as the console.");

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.strip().equals("stop")) {
            try {
                run(server, line);
            } catch (RuntimeException exception) {
                server.log("Could not run '" + line + "': " + exception);
            }
        }
        server.stop();
    }

    private static void run(Server server, String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "join" -> {
                String[] parts = line.split(" ");
                boolean op = parts.length > 5 && parts[5].equals("op");
                server.join(parts[1], Double.parseDouble(parts[2]), Double.parseDouble(parts[3]),
                        Double.parseDouble(parts[4]), op, Arrays.copyOfRange(parts, op ? 6 : 5, Math.max(parts.length, 5)));
            }
            case "as", "tab" -> {
                CommandSender sender = words[1].equals("console") ? server.getConsole() : server.getPlayer(words[1]);
                if (sender == null || words.length < 3) {
                    server.print("No such player, or no command: " + line);
                } else if (words[0].equals("as")) {
                    server.dispatch(sender, words[2]);
                } else {
                    server.print("Completions: " + String.join(", ", server.tabComplete(sender, words[2])));
                }
            }
            default -> {
                if (!line.isBlank()) {
                    server.dispatch(server.getConsole(), line);
                }
            }
        }
    }
}
