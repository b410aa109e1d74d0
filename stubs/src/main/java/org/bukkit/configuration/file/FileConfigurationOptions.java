// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.MemoryConfigurationOptions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Options of a {@link FileConfiguration}: header, footer and comment handling. */
public class FileConfigurationOptions extends MemoryConfigurationOptions {
    private List<String> header = new ArrayList<>();
    private List<String> footer = new ArrayList<>();
    private boolean copyHeader = true;
    private boolean parseComments = true;

    protected FileConfigurationOptions(@NotNull MemoryConfiguration configuration) {
        super(configuration);
    }

    @NotNull
    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    /** Header lines without "# "; a null entry stands for a blank line. */
    @NotNull
    public List<String> getHeader() {
        return Collections.unmodifiableList(header);
    }

    @NotNull
    public FileConfigurationOptions setHeader(@Nullable List<String> value) {
        this.header = value == null ? new ArrayList<>() : new ArrayList<>(value);
        return this;
    }

    @NotNull
    public List<String> getFooter() {
        return Collections.unmodifiableList(footer);
    }

    @NotNull
    public FileConfigurationOptions setFooter(@Nullable List<String> value) {
        this.footer = value == null ? new ArrayList<>() : new ArrayList<>(value);
        return this;
    }

    @NotNull
    public FileConfigurationOptions header(@Nullable String value) {
        List<String> lines = new ArrayList<>();
        if (value != null) {
            Collections.addAll(lines, value.split("\r?\n", -1));
        }
        this.header = lines;
        return this;
    }

    /**
     * No setter for this flag exists here, so copyHeader always returns true, which is the Bukkit
     * default; in Bukkit, copyHeader(boolean) can turn header copying off.
     */
    public boolean copyHeader() {
        return copyHeader;
    }

    public boolean parseComments() {
        return parseComments;
    }

    @NotNull
    public FileConfigurationOptions parseComments(boolean value) {
        this.parseComments = value;
        return this;
    }
}
