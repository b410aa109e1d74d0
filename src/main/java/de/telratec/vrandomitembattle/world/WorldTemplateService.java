/*
 * Keeps copies of world folders. It captures a loaded source world into a template directory for
 * each arena and map under the plugin data folder, and clones a template into a uniquely named
 * runtime world that is loaded, tracked, and later unloaded and deleted. Public operations check
 * state on the server thread, record what is busy, then hand file copying to a small daemon I/O
 * pool. Results return to the server thread through sync, which runs the caller's callback. Each
 * copy is built in a sibling staging directory and moved into place only once it is complete and,
 * optionally, region-validated.
 */
package de.telratec.vrandomitembattle.world;

import de.telratec.vrandomitembattle.arena.Arena;
import de.telratec.vrandomitembattle.arena.BattleMap;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The maps and sets below are a plain HashMap and HashSet. The public operations that change them
 * check for the server thread, and the I/O tasks change them only inside sync callbacks.
 */
public final class WorldTemplateService {

    /**
     * Only the first path segment below the world root is compared, in lower case. A top-level
     * playerdata folder is skipped, but a deeper folder with the same name is copied.
     */
    private static final Set<String> SKIPPED_ROOT_DIRECTORIES = Set.of(
        "playerdata",
        "stats",
        "advancements");

    /**
     * Matched by file name at any depth and without regard to case.
     */
    private static final Set<String> SKIPPED_FILES = Set.of(
        "session.lock",
        "uid.dat");

    private final JavaPlugin plugin;
    private final Path templatesRoot;
    private final Path worldContainer;
    private final ExecutorService ioExecutor;
    /**
     * Runtime worlds that are loaded and handed out, keyed by world name. Together with preparing,
     * they count against max-active-worlds in canCreate.
     */
    private final Map<String, Instance> active = new HashMap<>();
    private final Set<String> preparing = new HashSet<>();
    /**
     * Number of create copies currently reading each template key. releaseTemplateReader removes
     * an entry when it reaches zero, so getOrDefault returns 0 for idle templates.
     */
    private final Map<String, Integer> templateReaders = new HashMap<>();
    /**
     * One entry per template key being captured. capture also scans the values by source world
     * UID, so one world is never copied by two captures at once.
     */
    private final Map<String, CaptureState> captures = new HashMap<>();
    private final Set<String> deletingTemplates = new HashSet<>();
    /**
     * Volatile because I/O threads read it to abandon work after shutdown has started.
     */
    private volatile boolean closing;

    public WorldTemplateService(JavaPlugin plugin) {
        this.plugin = plugin;
        // Stored absolute and normalized so that checkedChild's startsWith test compares like with
        // like.
        this.templatesRoot = plugin.getDataFolder().toPath().resolve("templates")
            .toAbsolutePath().normalize();
        this.worldContainer = Bukkit.getWorldContainer().toPath().toAbsolutePath().normalize();
        // Clamped to 1..4. A configured 0 gives 1, 10 gives 4, and a missing key gives 2.
        int threads = Math.max(1, Math.min(4, plugin.getConfig().getInt("world-templates.io-threads", 2)));
        this.ioExecutor = Executors.newFixedThreadPool(threads, task -> {
            Thread thread = new Thread(task, "VRandomItemBattle-WorldIO");
            // Daemon threads do not keep the JVM alive if a copy is still running when the server
            // exits.
            thread.setDaemon(true);
            return thread;
        });
        // The folder scan runs on the pool right after construction and deletes only prefixed
        // folders that are not currently loaded.
        cleanupStaleRuntimeWorlds();
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("world-templates.enabled", true);
    }

    public boolean usesTemplate(Arena arena, BattleMap map) {
        return enabled() && map.templateEnabled() && hasTemplate(arena, map);
    }

    public boolean hasTemplate(Arena arena, BattleMap map) {
        return Files.isDirectory(templatePath(arena, map));
    }

    public boolean canCreate(Arena arena, BattleMap map) {
        // Clamped to at least 1. For example, with the default 8, five active worlds plus three
        // preparing ones give 8 < 8, which is false, so no new world is allowed.
        int maximum = Math.max(1, plugin.getConfig().getInt("world-templates.max-active-worlds", 8));
        String templateKey = templateKey(arena, map);
        return usesTemplate(arena, map)
            && !captures.containsKey(templateKey)
            && !deletingTemplates.contains(templateKey)
            && active.size() + preparing.size() < maximum;
    }

    /**
     * Saves the configured source world once, disables automatic saving while the copy is read,
     * optionally validates the copy and only then publishes it in place of the old template.
     */
    public void capture(Arena arena, BattleMap map, Consumer<OperationResult> callback) {
        requireMainThread();
        if (closing) {
            callback.accept(OperationResult.failure("The plugin is stopping."));
            return;
        }

        // The source is looked up by the map's configured world name and must already be loaded.
        World source = Bukkit.getWorld(map.world());
        if (source == null) {
            callback.accept(OperationResult.failure("The configured source world is not loaded."));
            return;
        }

        String templateKey = templateKey(arena, map);
        // Catches a capture of the same world that is running under a different arena/map key.
        boolean sourceAlreadyCapturing = captures.values().stream()
            .anyMatch(running -> running.source().getUID().equals(source.getUID()));
        // Refused while this template is being captured, deleted, or copied by create, because
        // replacing it would swap the folder under a running reader.
        if (captures.containsKey(templateKey)
            || deletingTemplates.contains(templateKey)
            || templateReaders.getOrDefault(templateKey, 0) > 0
            || sourceAlreadyCapturing) {
            callback.accept(OperationResult.failure(
                "This template or its source world is currently in use. Try again shortly."));
            return;
        }

        // Kept in CaptureState so finishCapture can put the setting back afterwards.
        boolean originalAutoSave = source.isAutoSave();
        CaptureState capture = new CaptureState(source, originalAutoSave);
        // Registered before saving so the failure path can hand the same object to finishCapture
        // and undo it.
        captures.put(templateKey, capture);
        try {
            // With autosave off, the server stops rewriting region files while the I/O thread
            // reads them. save flushes the current state once beforehand.
            source.setAutoSave(false);
            source.save();
        } catch (Exception exception) {
            finishCapture(templateKey, capture);
            callback.accept(OperationResult.failure(
                "Could not flush the source world: " + exception.getMessage()));
            return;
        }

        // Resolved on the server thread before the hand-off; the task only touches paths
        // afterwards.
        Path sourceFolder = source.getWorldFolder().toPath().toAbsolutePath().normalize();
        Path target = templatePath(arena, map);
        // A sibling of the target, so the final moves in replaceDirectory stay within one parent
        // directory.
        Path temporary = target.resolveSibling(target.getFileName() + ".capture-" + UUID.randomUUID());
        // Clamped to 1..20. Because it is never 0 here, capture always goes through
        // copyStableFile's byte comparison.
        int stableCopyAttempts = Math.max(1, Math.min(20,
            plugin.getConfig().getInt("world-templates.stable-copy-attempts", 5)));
        boolean validateRegions = plugin.getConfig().getBoolean(
            "world-templates.validate-region-files", true);

        ioExecutor.execute(() -> {
            try {
                Files.createDirectories(target.getParent());
                copyWorld(sourceFolder, temporary, stableCopyAttempts);
                if (validateRegions) {
                    RegionFileValidator.validateWorld(temporary);
                }
                // Once shutdown has begun, autosave is already restored and sync would drop the
                // result. The staging copy is removed and the callback is not called.
                if (closing) {
                    deleteQuietly(temporary);
                    return;
                }
                replaceDirectory(temporary, target);
                // finishCapture runs on the server thread, restoring autosave and freeing the key
                // before the caller hears the result.
                sync(() -> {
                    finishCapture(templateKey, capture);
                    callback.accept(OperationResult.success(
                        "Template saved and region files verified."));
                });
            } catch (Exception copyFailure) {
                // The staging copy is removed. The published template is changed only if
                // replaceDirectory had already started moving folders.
                deleteQuietly(temporary);
                plugin.getLogger().warning("Could not capture template " + arena.name() + "/" + map.name()
                    + ": " + copyFailure.getMessage());
                sync(() -> {
                    finishCapture(templateKey, capture);
                    callback.accept(OperationResult.failure(copyFailure.getMessage()));
                });
            }
        });
    }

    public void create(Arena arena, BattleMap map, Consumer<CreateResult> callback) {
        requireMainThread();
        // The reason is chosen in this order: no usable template, then busy template, then
        // otherwise the world limit.
        if (!canCreate(arena, map)) {
            String templateKey = templateKey(arena, map);
            String reason;
            if (!usesTemplate(arena, map)) {
                reason = "This map has no usable enabled template.";
            } else if (captures.containsKey(templateKey) || deletingTemplates.contains(templateKey)) {
                reason = "This template is currently being updated. Try again shortly.";
            } else {
                reason = "The runtime-world limit has been reached.";
            }
            callback.accept(CreateResult.failure(reason));
            return;
        }

        // The prefix plus the first 16 hex digits of a random UUID. cleanupStaleRuntimeWorlds
        // removes unloaded folders that start with this prefix.
        String worldName = "vrib_runtime_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Path destination = runtimePath(worldName);
        // The staging name also begins with the runtime prefix, so a leftover staging folder is
        // removed by the startup cleanup.
        Path staging = destination.resolveSibling(worldName + ".preparing-" + UUID.randomUUID());
        String templateKey = templateKey(arena, map);
        boolean validateRegions = plugin.getConfig().getBoolean(
            "world-templates.validate-region-files", true);
        // Both are recorded before the task starts, so canCreate counts the world at once, and
        // capture or delete of this template is refused while it is copied.
        preparing.add(worldName);
        templateReaders.merge(templateKey, 1, Integer::sum);

        ioExecutor.execute(() -> {
            try {
                // Attempts 0 selects the plain copy without a stability check. Capture and
                // deletion of this template are refused while the reader count is above zero.
                copyWorld(templatePath(arena, map), staging, 0);
                if (validateRegions) {
                    RegionFileValidator.validateWorld(staging);
                }
                if (closing) {
                    deleteQuietly(staging);
                    return;
                }
                replaceDirectory(staging, destination);
                // finishCreate releases the reader and the preparing slot on the server thread.
                sync(() -> finishCreate(arena, map, worldName, destination, templateKey, callback));
            } catch (Exception exception) {
                deleteQuietly(staging);
                // The destination is deleted too, in case replaceDirectory had already moved the
                // copy into place.
                deleteQuietly(destination);
                sync(() -> {
                    // Undoes the bookkeeping from above so the slot and the template are free
                    // again.
                    preparing.remove(worldName);
                    releaseTemplateReader(templateKey);
                    String message = "Template integrity/copy check failed: " + exception.getMessage()
                        + " Re-create it with /rib template " + arena.name() + " " + map.name()
                        + " create.";
                    plugin.getLogger().warning("Refused runtime world for " + arena.name() + "/"
                        + map.name() + ": " + exception.getMessage());
                    callback.accept(CreateResult.failure(message));
                });
            }
        });
    }

    public void release(Instance instance) {
        requireMainThread();
        // Unknown or already released instances are ignored, so a second release does nothing.
        if (!active.containsKey(instance.worldName())) {
            return;
        }

        World world = Bukkit.getWorld(instance.worldName());
        if (world != null) {
            // The fallback is the first loaded world other than this one. If there is none,
            // players are not moved before the unload.
            World fallback = Bukkit.getWorlds().stream()
                .filter(candidate -> !candidate.equals(world))
                .findFirst()
                .orElse(null);
            if (fallback != null) {
                // Iterates over a copy because teleporting changes the world's player list.
                for (Player player : new ArrayList<>(world.getPlayers())) {
                    player.teleport(fallback.getSpawnLocation());
                }
            }
            // Unloaded without saving. If the unload is refused, the instance stays in active and
            // its files stay on disk, so a later release can try again.
            if (!Bukkit.unloadWorld(world, false)) {
                plugin.getLogger().warning("Could not unload runtime world "
                    + instance.worldName() + "; its files were kept.");
                return;
            }
        }
        // Also reached when the world is no longer loaded; the entry and the folder are then
        // removed anyway.
        active.remove(instance.worldName());
        ioExecutor.execute(() -> deleteQuietly(runtimePath(instance.worldName())));
    }

    /** Safely removes a published template after marking it as busy. */
    public void deleteTemplate(Arena arena, BattleMap map, Consumer<OperationResult> callback) {
        // Refused while the template is being captured, deleted, or read by create.
        requireMainThread();
        String templateKey = templateKey(arena, map);
        if (captures.containsKey(templateKey)
            || deletingTemplates.contains(templateKey)
            || templateReaders.getOrDefault(templateKey, 0) > 0) {
            callback.accept(OperationResult.failure(
                "This template is currently in use. Try again shortly."));
            return;
        }
        // While marked, canCreate, create, and capture refuse this key until the callback runs.
        deletingTemplates.add(templateKey);
        Path target = templatePath(arena, map);
        ioExecutor.execute(() -> {
            try {
                // deleteDirectory returns early on a missing folder, so deleting a template that
                // does not exist reports success.
                deleteDirectory(target);
                sync(() -> {
                    deletingTemplates.remove(templateKey);
                    callback.accept(OperationResult.success("Template deleted."));
                });
            } catch (Exception exception) {
                // The folder may be partly deleted at this point; the mark is still cleared.
                sync(() -> {
                    deletingTemplates.remove(templateKey);
                    callback.accept(OperationResult.failure(exception.getMessage()));
                });
            }
        });
    }

    /** Restores source autosave settings, releases runtime worlds and shuts down the I/O executor. */
    public void shutdown() {
        // Set first so running I/O tasks discard their copies and sync drops any further
        // callbacks.
        closing = true;
        // Iterates over a copy because finishCapture removes entries from captures.
        for (Map.Entry<String, CaptureState> entry : new ArrayList<>(captures.entrySet())) {
            finishCapture(entry.getKey(), entry.getValue());
        }
        // Iterates over a copy because release removes entries from active. release also requires
        // the server thread.
        for (Instance instance : new ArrayList<>(active.values())) {
            release(instance);
        }
        // Tasks already submitted, such as the deletions queued by release, may still run; new
        // tasks are rejected.
        ioExecutor.shutdown();
    }

    private void finishCreate(Arena arena, BattleMap map, String worldName, Path destination,
                              String templateKey, Consumer<CreateResult> callback) {
        preparing.remove(worldName);
        releaseTemplateReader(templateKey);
        // closing may have been set after this task was scheduled. The copy is then deleted
        // instead of loaded.
        if (closing) {
            ioExecutor.execute(() -> deleteQuietly(destination));
            return;
        }

        try {
            // A folder with this name now exists in the world container, so the creator loads the
            // copied files.
            World world = new WorldCreator(worldName).createWorld();
            if (world == null) {
                throw new IllegalStateException("Paper did not load the copied world.");
            }
            // Runtime worlds are thrown away on release, so nothing is written back to disk.
            world.setAutoSave(false);
            Instance instance = new Instance(arena.name(), map.name(), worldName);
            active.put(worldName, instance);
            callback.accept(CreateResult.success(instance));
        } catch (Exception exception) {
            // Unloads a world that was left half-loaded before its folder is deleted.
            World partiallyLoaded = Bukkit.getWorld(worldName);
            if (partiallyLoaded != null) {
                Bukkit.unloadWorld(partiallyLoaded, false);
            }
            plugin.getLogger().warning("Could not load runtime world for " + arena.name()
                + "/" + map.name() + ": " + exception.getMessage());
            ioExecutor.execute(() -> deleteQuietly(destination));
            callback.accept(CreateResult.failure(exception.getMessage()));
        }
    }

    private void cleanupStaleRuntimeWorlds() {
        // Loaded world names are taken on the calling thread; the pool only reads this snapshot.
        Set<String> loaded = Bukkit.getWorlds().stream()
            .map(World::getName)
            .collect(Collectors.toSet());
        ioExecutor.execute(() -> {
            try (Stream<Path> entries = Files.list(worldContainer)) {
                entries.filter(Files::isDirectory)
                    .filter(path -> path.getFileName().toString().startsWith("vrib_runtime_"))
                    .filter(path -> !loaded.contains(path.getFileName().toString()))
                    .forEach(this::deleteQuietly);
            } catch (IOException exception) {
                plugin.getLogger().warning("Could not clean stale runtime worlds: " + exception.getMessage());
            }
        });
    }

    /**
     * Lowercase segments, so arena "Desert" with map "Main" gives templates/desert/main.
     */
    private Path templatePath(Arena arena, BattleMap map) {
        return checkedChild(templatesRoot
            .resolve(arena.name().toLowerCase(Locale.ROOT))
            .resolve(map.name().toLowerCase(Locale.ROOT)), templatesRoot);
    }

    private Path runtimePath(String worldName) {
        return checkedChild(worldContainer.resolve(worldName), worldContainer);
    }

    /**
     * Uses the same lowercase segments as templatePath, so two names that differ only in case
     * share both a key and a folder.
     */
    private String templateKey(Arena arena, BattleMap map) {
        return arena.name().toLowerCase(Locale.ROOT) + "/" + map.name().toLowerCase(Locale.ROOT);
    }

    /**
     * For example, an arena named ".." resolves outside the root and is rejected. Arena "." with
     * map "." normalizes back to the root itself and is rejected as well.
     */
    private Path checkedChild(Path path, Path root) {
        Path normalized = path.toAbsolutePath().normalize();
        if (!normalized.startsWith(root) || normalized.equals(root)) {
            throw new IllegalArgumentException("Unsafe world path: " + normalized);
        }
        return normalized;
    }

    private void copyWorld(Path source, Path destination, int stableCopyAttempts) throws IOException {
        if (!Files.isDirectory(source)) {
            throw new IOException("Source world directory does not exist: " + source);
        }
        // The destination is cleared first so files left by an earlier attempt cannot survive in
        // the new copy.
        if (Files.exists(destination)) {
            deleteDirectory(destination);
        }

        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes)
                    throws IOException {
                Path relative = source.relativize(directory);
                if (relative.getNameCount() > 0
                    && SKIPPED_ROOT_DIRECTORIES.contains(
                        relative.getName(0).toString().toLowerCase(Locale.ROOT))) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // Each directory is created before its files are visited, so the copy targets
                // below always have a parent.
                Files.createDirectories(destination.resolve(relative));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                String fileName = file.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!SKIPPED_FILES.contains(fileName)) {
                    Path copied = destination.resolve(source.relativize(file));
                    // Capture passes 1..20 attempts and uses the checked copy; create passes 0 and
                    // uses a plain copy.
                    if (stableCopyAttempts > 0) {
                        copyStableFile(file, copied, stableCopyAttempts);
                    } else {
                        Files.copy(file, copied,
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES);
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Copies to a sibling temporary file, compares it byte for byte with Files.mismatch (-1 means
     * identical), and only then moves it over the destination. With 5 attempts, a file that
     * changes during every copy fails with "attempt 5/5" in the message.
     */
    private void copyStableFile(Path source, Path destination, int attempts) throws IOException {
        Path temporary = destination.resolveSibling(
            destination.getFileName() + ".copying-" + UUID.randomUUID());
        IOException lastFailure = null;
        try {
            for (int attempt = 1; attempt <= attempts; attempt++) {
                try {
                    Files.copy(source, temporary,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
                    if (Files.mismatch(source, temporary) == -1L) {
                        Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
                        return;
                    }
                    lastFailure = new IOException("Source changed while it was copied (attempt "
                        + attempt + "/" + attempts + ").");
                } catch (IOException exception) {
                    lastFailure = exception;
                }
                // The differing copy is removed before the next attempt starts over.
                Files.deleteIfExists(temporary);
            }
        } finally {
            // After a successful move the temporary file is already gone, so this only removes one
            // left behind by a failure.
            Files.deleteIfExists(temporary);
        }
        // Reached only after every attempt has failed; the last failure is chained as the cause.
        throw new IOException("Source file did not remain stable: " + source
            + (lastFailure == null ? "" : " (" + lastFailure.getMessage() + ")"), lastFailure);
    }

    private void finishCapture(String templateKey, CaptureState capture) {
        // The two-argument remove succeeds only while the key still maps to this exact capture, so
        // autosave is restored at most once per capture.
        if (!captures.remove(templateKey, capture)) {
            return;
        }
        try {
            World loaded = Bukkit.getWorld(capture.source().getUID());
            // Restored only if the same World object is still loaded under that UID. A world that
            // was unloaded or reloaded in the meantime is left alone.
            if (loaded == capture.source()) {
                loaded.setAutoSave(capture.originalAutoSave());
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not restore autosave for source world "
                + capture.source().getName() + ": " + exception.getMessage());
        }
    }

    private void releaseTemplateReader(String templateKey) {
        // For example, 2 becomes 1, and 1 removes the entry.
        templateReaders.computeIfPresent(templateKey, (ignored, readers) ->
            readers <= 1 ? null : readers - 1);
    }

    /**
     * The old target is moved aside to "<name>.previous", the new copy is moved in, and on failure
     * the backup is moved back if the target is now missing. The backup is deleted only after
     * success.
     */
    private void replaceDirectory(Path temporary, Path target) throws IOException {
        Path backup = target.resolveSibling(target.getFileName() + ".previous");
        // Clears a backup left by an earlier interrupted replace, so the move aside has a free
        // name.
        deleteDirectory(backup);
        if (Files.exists(target)) {
            movePublished(target, backup);
        }
        try {
            movePublished(temporary, target);
        } catch (IOException exception) {
            if (Files.exists(backup) && !Files.exists(target)) {
                movePublished(backup, target);
            }
            throw exception;
        }
        deleteQuietly(backup);
    }

    private void movePublished(Path source, Path target) throws IOException {
        try {
            // An atomic rename is used where the file system supports it; otherwise a plain move
            // is used.
            Files.move(source, target,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Logs instead of throwing, for cleanup paths where the original error or result matters more.
     */
    private void deleteQuietly(Path target) {
        try {
            deleteDirectory(target);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not delete " + target + ": " + exception.getMessage());
        }
    }

    private void deleteDirectory(Path target) throws IOException {
        if (!Files.exists(target)) {
            return;
        }
        // Files are deleted as they are visited and directories after their contents, so each
        // directory is empty when it is removed.
        Files.walkFileTree(target, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                    throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException exception)
                    throws IOException {
                // An error while listing a directory is passed on instead of leaving it
                // half-deleted without notice.
                if (exception != null) {
                    throw exception;
                }
                Files.deleteIfExists(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void sync(Runnable task) {
        // While closing, the task is dropped completely, including its callback and any
        // finishCapture. shutdown has already finished the running captures.
        if (closing) {
            return;
        }
        try {
            Bukkit.getScheduler().runTask(plugin, task);
        } catch (IllegalStateException | IllegalPluginAccessException ignored) {
            // Scheduling is no longer possible; the result is dropped.
        }
    }

    private void requireMainThread() {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException(
                "World lifecycle operations must run on the server thread.");
        }
    }

    /**
     * worldName is the key under which the instance is stored in active.
     */
    public record Instance(String arena, String map, String worldName) {
    }

    /**
     * The World reference is compared by identity in finishCapture.
     */
    private record CaptureState(World source, boolean originalAutoSave) {
    }

    public record OperationResult(boolean success, String message) {
        public static OperationResult success(String message) {
            return new OperationResult(true, message);
        }

        public static OperationResult failure(String message) {
            return new OperationResult(false, message);
        }
    }

    /**
     * instance is null on failure; message carries the reason.
     */
    public record CreateResult(boolean success, Instance instance, String message) {
        public static CreateResult success(Instance instance) {
            return new CreateResult(true, instance, "World ready.");
        }

        public static CreateResult failure(String message) {
            return new CreateResult(false, null, message);
        }
    }
}
