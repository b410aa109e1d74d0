/*
 * Tests how arena maps are captured into stored templates, played on throwaway runtime copies and
 * checked for damaged Anvil region files, and how game rules are handed back after a round on a
 * persistent world. Each test builds arenas and region files in a temporary server folder and runs
 * a command script through StandInHost.run. It then checks the printed output and what is left on
 * disk. The region helper builds the smallest region file RegionFileValidator accepts, and
 * regionFileChecks patches single fields of it to reach each refusal message.
 */
package de.telratec.vrandomitembattle.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.telratec.vrandomitembattle.StandInHost;

class WorldTemplateTest {
    /**
     * Shared round script that concat splices between setup and follow-up commands; the tests then
     * expect Alice and Bob in a running round on a1, and after Bob's void damage Alice wins.
     */
    private static final String[] ROUND = {"join Alice", "join Bob", "Alice /rib join a1", "Bob /rib join a1",
            "wait 11", "sleep 1", "wait 6"};

    @Test
    void capturesAVerifiedTemplateAndPlaysTheRoundOnARuntimeCopyThatIsDeletedAfterwards(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "a1", "SOLO", 2, 1, "m1");
        region(server.resolve("m1/region/r.0.0.mca"), 0, 0, 0);
        // Region -1 gives a chunk at xPos -32, so capture must accept negative region coordinates.
        region(server.resolve("m1/region/r.-1.0.mca"), -1, 0, 0);
        // Player data, uid.dat and session.lock sit in the world folder, but the file listing
        // below expects only region files in the template, so these must be left out of the
        // capture.
        Files.createDirectories(server.resolve("m1/playerdata"));
        Files.writeString(server.resolve("m1/playerdata/alice.dat"), "x");
        Files.writeString(server.resolve("m1/uid.dat"), "x");
        Files.writeString(server.resolve("m1/session.lock"), "x");
        // A stale runtime folder from an earlier run; the last check expects no vrib_runtime_
        // entry left in the server root, so this one must be cleared too.
        Files.createDirectories(server.resolve("vrib_runtime_0123456789abcdef"));

        String out = StandInHost.run(server, concat(new String[] {"join Admin op",
                "Admin /rib template a1 m1 create", "sleep 1", "Admin /rib template a1 m1 verify", "sleep 1"}, ROUND,
                "console /rib template a1 m1 disable", "damage Bob 100 VOID", "wait 7", "sleep 1"));

        assertTrue(out.contains("[Admin] chat: Template created."), out);
        Path template = StandInHost.dataFolder(server).toPath().resolve("templates/a1/m1");
        // The paths are sorted as strings, so "region/r.-1.0.mca" comes before "region/r.0.0.mca"
        // because '-' (0x2D) sorts below '0' (0x30).
        assertEquals(List.of("region", "region/r.-1.0.mca", "region/r.0.0.mca"), files(template));
        assertTrue(out.contains("Runtime-world verification passed. Loaded and removed vrib_runtime_"), out);
        // Alice is teleported into a vrib_runtime_ world, which shows the round ran on a copy and
        // not on m1 itself.
        assertTrue(out.contains("[Alice] teleport: vrib_runtime_"), out);
        assertTrue(out.contains("[console] chat: Stop the arena and empty its lobby before changing templates."), out);
        assertTrue(out.contains("Alice won the round!"), out);
        // Files.list sees only direct children of the server folder, which is where the runtime
        // copies are expected.
        try (Stream<Path> left = Files.list(server)) {
            assertEquals(List.of(), left.filter(path -> path.getFileName().toString().startsWith("vrib_runtime_")).toList());
        }
    }

    @Test
    void templateCommandsAndTheRuntimeWorldLimit(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "a1", "SOLO", 2, 1, "m1");
        StandInHost.writeArena(server, "a2", "SOLO", 2, 1, "m2");
        File data = StandInHost.dataFolder(server);
        // With max-active-worlds at 1, the runtime world used by the round on a1 fills the limit,
        // so a2 is expected to report runtime-ready=false and to refuse verify.
        Files.writeString(data.toPath().resolve("config.yml"),
                "config-version: 807\nrandom-item-interval-seconds: 5\nworld-templates:\n  max-active-worlds: 1\n");
        // Templates are written straight into the data folder, so enable works without a create
        // step.
        region(data.toPath().resolve("templates/a1/m1/region/r.0.0.mca"), 0, 0, 0);
        region(data.toPath().resolve("templates/a2/m2/region/r.0.0.mca"), 0, 0, 0);

        String out = StandInHost.run(server, concat(new String[] {"console /rib template a2 m2 enable",
                "console /rib template a2 m2 status", "console /rib template a1 m1 enable"}, ROUND,
                "console /rib template a2 m2 status", "console /rib template a2 m2 verify",
                "console /rib template a2 m2 disable", "console /rib template a2 m2 delete",
                "console /rib template a2 m2 delete confirm", "sleep 1", "console /rib template a2 m2 status",
                "console /rib template a2 m2 enable"));

        assertTrue(out.contains("a2/m2: stored=true, enabled=true, runtime-ready=true"), out);
        assertTrue(out.contains("a2/m2: stored=true, enabled=true, runtime-ready=false"), out);
        assertTrue(out.contains("This template is missing, disabled, or the runtime-world limit is full."), out);
        assertTrue(out.contains("Template disabled. This map now uses legacy block restoration."), out);
        assertTrue(out.contains("Use /rib template a2 m2 delete confirm"), out);
        assertTrue(out.contains("Stored template deleted."), out);
        assertTrue(out.contains("a2/m2: stored=false, enabled=false, runtime-ready=false"), out);
        assertTrue(out.contains("No stored template exists. Use /rib template a2 m2 create."), out);
        assertFalse(data.toPath().resolve("templates/a2/m2").toFile().exists());
    }

    @Test
    void aDamagedRegionFileStopsTheCaptureAndTheRuntimeCopy(@TempDir Path server) throws Exception {
        // m2 is a second map of a1, whose stored template is damaged below and then verified.
        StandInHost.writeArena(server, "a1", "SOLO", 2, 1, "m1", "m2");
        // zShift 5 makes the chunk in slot 0 claim zPos 5, giving "expects [0, 0] but contains [0,
        // 5]".
        region(server.resolve("m1/region/r.0.0.mca"), 0, 0, 5);
        Path template = StandInHost.dataFolder(server).toPath().resolve("templates/a1/m2/region/r.1.0.mca");
        region(template, 1, 0, 0);
        byte[] damaged = Files.readAllBytes(template);
        // Offset 8196 is the compression byte of the chunk in sector 2 (8192 = 2 × 4096, after the
        // 4-byte length); type 9 is unknown.
        damaged[8196] = 9;
        Files.write(template, damaged);

        String out = StandInHost.run(server, "console /rib template a1 m1 create", "sleep 1",
                "console /rib template a1 m1 status", "console /rib template a1 m2 enable",
                "console /rib template a1 m2 verify", "sleep 1");

        assertTrue(out.contains("Template creation failed: Region-file validation failed for region/r.0.0.mca: "
                + "Chunk slot 0 expects [0, 0] but contains [0, 5]."), out);
        assertTrue(out.contains("a1/m1: stored=false, enabled=false"), out);
        assertTrue(out.contains("Runtime-world verification failed: Template integrity/copy check failed: "
                + "Region-file validation failed for region/r.1.0.mca"), out);
        // A failed verification leaves the stored template file in place.
        assertTrue(Files.isRegularFile(template));
    }

    @Test
    void aRoundOnAPersistentWorldLocksItsRulesAndGivesThemBack(@TempDir Path server) throws Exception {
        StandInHost.writeArena(server, "a1", "SOLO", 2, 1, "m1");

        String out = StandInHost.run(server, concat(new String[] {"world m1"}, ROUND, "world m1",
                "damage Bob 100 VOID", "wait 7", "world m1"));

        // "world m1" prints the world's time, difficulty and locator_bar rule, so the script
        // samples them before, during and after the round.
        assertTrue(out.contains("World m1 loaded (time 0, difficulty NORMAL, locator_bar true)"), out);
        assertTrue(out.contains("World m1 loaded (time 600"), out);
        assertTrue(out.contains(", difficulty EASY, locator_bar false)"), out);
        assertTrue(out.contains(", difficulty NORMAL, locator_bar false)"), out);
        // After the round, locator_bar must read "true" again on m1 and on the main world.
        assertEquals("true", StandInHost.lastServer.getWorld("m1").getGameRuleValue("locator_bar"));
        assertEquals("true", StandInHost.lastServer.getWorld("world").getGameRuleValue("locator_bar"));
    }

    @Test
    void regionFileChecks(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("region/r.0.0.mca");
        region(file, 0, 0, 0);
        RegionFileValidator.validateRegionFile(file);
        byte[] valid = Files.readAllBytes(file);
        assertRefused(file, new byte[100], "shorter than the 8192-byte Anvil header");
        // A location word is the sector offset in the high three bytes and the count in the low
        // byte; 0x101 points to sector 1, inside the two header sectors.
        assertRefused(file, patch(valid, 0, 0x00000101), "Chunk slot 0 has an invalid sector location.");
        // Offset 4 is slot 1; 0x201 gives it sector 2, which slot 0 already holds.
        assertRefused(file, patch(valid, 4, 0x00000201), "Chunk slot 1 overlaps an already allocated sector.");
        // 0x209 asks for 9 sectors from sector 2, ending at sector 11, but the file has only 3.
        assertRefused(file, patch(valid, 0, 0x00000209), "Chunk slot 0 points beyond the end of the file.");
        // 5000 is larger than the single 4096-byte sector that slot 0 owns.
        assertRefused(file, patch(valid, 8192, 5000), "Chunk slot 0 has an invalid stored length of 5000 bytes.");
        byte[] compression = valid.clone();
        compression[8196] = 9;
        assertRefused(file, compression, "Chunk slot 0 uses unknown compression type 9.");
        // 0x82 is type 2 with the high bit set, which in Anvil means the chunk data lives in an
        // external c.x.z.mcc file.
        compression[8196] = (byte) 0x82;
        assertRefused(file, compression, "Chunk slot 0 references missing external data c.0.0.mcc.");
        // Once the external file exists, the same bytes pass.
        Files.writeString(folder.resolve("region/c.0.0.mcc"), "chunk");
        RegionFileValidator.validateRegionFile(file);
    }

    private static void assertRefused(Path file, byte[] content, String message) throws IOException {
        Files.write(file, content);
        IOException refused = assertThrows(IOException.class, () -> RegionFileValidator.validateRegionFile(file));
        // The full message is passed as the failure text so a mismatch shows what was thrown.
        assertTrue(refused.getMessage().contains(message), refused.getMessage());
    }

    private static byte[] patch(byte[] bytes, int offset, int value) {
        // The int is written big-endian into a clone, so valid stays intact for the next patch.
        byte[] copy = bytes.clone();
        ByteBuffer.wrap(copy).putInt(offset, value);
        return copy;
    }

    /** One zlib chunk in slot 0 whose xPos/zPos are the region's first chunk, zPos moved by zShift. */
    static void region(Path file, int regionX, int regionZ, int zShift) throws IOException {
        // The NBT is an unnamed compound (tag 10) holding two int tags (3) and an end tag (0);
        // writeUTF's two-byte length prefix matches NBT's string encoding.
        ByteArrayOutputStream nbt = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(nbt))) {
            out.writeByte(10);
            out.writeUTF("");
            for (String name : List.of("xPos", "zPos")) {
                out.writeByte(3);
                out.writeUTF(name);
                // Region 1 gives xPos 32, region -1 gives -32, and zShift is added to zPos only.
                out.writeInt(name.equals("xPos") ? regionX * 32 : regionZ * 32 + zShift);
            }
            out.writeByte(0);
        }
        // Three sectors: location table, timestamp table, then one data sector.
        ByteBuffer bytes = ByteBuffer.allocate(3 * 4096);
        // 2 << 8 | 1 = 513 puts slot 0 at sector 2 for 1 sector; the stored length counts the
        // compression byte, and type 2 is zlib, the format DeflaterOutputStream writes.
        bytes.putInt(0, 2 << 8 | 1).putInt(8192, nbt.size() + 1).put(8196, (byte) 2).put(8197, nbt.toByteArray());
        Files.createDirectories(file.getParent());
        Files.write(file, bytes.array());
    }

    private static List<String> files(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            // The root itself is dropped, and paths are relative, so an empty template gives an
            // empty list.
            return walk.filter(path -> !path.equals(root)).map(path -> root.relativize(path).toString()).sorted().toList();
        }
    }

    private static String[] concat(String[] first, String[] second, String... rest) {
        // Flattens the three arrays in order; rest may be empty.
        return Stream.of(first, second, rest).flatMap(Stream::of).toArray(String[]::new);
    }
}
