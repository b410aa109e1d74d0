package de.telratec.vrandomitembattle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.ConsoleHost;
import standin.StandInServer;

/**
 * Test helper: runs console lines on the stand-in server with the plugin built into target/classes,
 * loaded as the host loads a plugin, with manual time, and returns what was printed.
 */
public final class StandInHost {
    public static StandInServer lastServer;

    private StandInHost() {
    }

    public static String run(Path serverFolder, String... lines) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            String input = String.join("\n", lines) + "\nstop\n";
            lastServer = ConsoleHost.run(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)),
                    serverFolder.toFile(), new File("target/classes"), true);
        } finally {
            System.setOut(original);
        }
        String output = captured.toString(StandardCharsets.UTF_8);
        original.print(output);
        return output;
    }

    public static File dataFolder(Path serverFolder) {
        return serverFolder.resolve("plugins/VRandomItemBattle").toFile();
    }
}
