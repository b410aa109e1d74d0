// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
import org.jetbrains.annotations.NotNull;

/** A configuration that is read from and written to text files (UTF-8). */
public abstract class FileConfiguration extends MemoryConfiguration {

    public FileConfiguration() {
        super();
    }

    /** Writes {@link #saveToString()} to the file, creating missing parent directories. */
    public void save(@NotNull File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        String data = saveToString();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write(data);
        }
    }

    public void save(@NotNull String file) throws IOException {
        save(new File(file));
    }

    @NotNull
    public abstract String saveToString();

    public void load(@NotNull File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        try (FileInputStream stream = new FileInputStream(file)) {
            load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        }
    }

    public void load(@NotNull Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader input = reader instanceof BufferedReader b ? b : new BufferedReader(reader)) {
            char[] buffer = new char[8192];
            int read;
            // Copies the text unchanged, keeping its own line endings, whereas Bukkit reads it
            // line by line and ends every line with "\n". So "\r\n" files, or a file with no final
            // newline, reach loadFromString differently here than in Bukkit.
            while ((read = input.read(buffer)) >= 0) {
                builder.append(buffer, 0, read);
            }
        }
        loadFromString(builder.toString());
    }

    public abstract void loadFromString(@NotNull String contents) throws InvalidConfigurationException;

    @NotNull
    @Override
    public FileConfigurationOptions options() {
        if (options == null) {
            options = new FileConfigurationOptions(this);
        }
        return (FileConfigurationOptions) options;
    }
}
