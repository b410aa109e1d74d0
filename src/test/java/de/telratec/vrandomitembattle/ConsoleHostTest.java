package de.telratec.vrandomitembattle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleHostTest {
    @Test
    void playersActThroughConsoleLines(@TempDir Path server) throws Exception {
        String output = StandInHost.run(server, "join Alice", "Alice /rib list", "Alice /rib bogus", "quit Alice");
        assertTrue(output.contains("[Alice] chat: Available arenas"), output);
        assertTrue(output.contains("[Alice] chat: No arenas have been created."), output);
        assertTrue(output.contains("Server stopped"), output);
    }
}
