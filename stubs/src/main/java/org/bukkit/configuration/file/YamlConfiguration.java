// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration stored as YAML through SnakeYAML's node API, keeping block comments above keys,
 * inline comments after values, a header (the first comment block followed by a blank line) and a
 * footer (comments after the last key).
 */
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    /** SafeConstructor that lets this class construct single nodes. */
    private static final class NodeConstructor extends SafeConstructor {
        NodeConstructor(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }

    /** Representer that writes a section found inside a list as a plain mapping. */
    private static final class SectionRepresenter extends Representer {
        SectionRepresenter(DumperOptions options) {
            super(options);
            this.multiRepresenters.put(ConfigurationSection.class,
                    data -> representMapping(Tag.MAP, ((ConfigurationSection) data).getValues(false), null));
        }
    }

    public YamlConfiguration() {
        super();
    }

    @NotNull
    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions(this);
        }
        return (YamlConfigurationOptions) options;
    }

    // ---- loading ---------------------------------------------------------------------------

    @Override
    public void loadFromString(@NotNull String contents) throws InvalidConfigurationException {
        boolean comments = options().parseComments();
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setProcessComments(comments);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        NodeConstructor constructor = new NodeConstructor(loaderOptions);
        DumperOptions dumperOptions = new DumperOptions();
        Yaml yaml = new Yaml(constructor, new Representer(dumperOptions), dumperOptions, loaderOptions);

        Node node;
        try {
            node = yaml.compose(new StringReader(contents));
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception);
        } catch (ClassCastException exception) {
            throw new InvalidConfigurationException("Top level is not a Map.", exception);
        }

        // Loading replaces what this configuration held before.
        for (String key : new ArrayList<>(ownKeys())) {
            set(key, null);
        }
        options().setHeader(Collections.emptyList());
        options().setFooter(Collections.emptyList());
        if (node == null) {
            return;
        }
        if (!(node instanceof MappingNode root)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        try {
            if (root.getValue().isEmpty()) {
                if (comments) {
                    List<String> header = new ArrayList<>(toLines(root.getBlockComments()));
                    header.addAll(toLines(root.getEndComments()));
                    while (!header.isEmpty() && header.get(header.size() - 1) == null) {
                        header.remove(header.size() - 1);
                    }
                    options().setHeader(header);
                }
                return;
            }
            read(root, this, constructor, comments, true);
            if (comments) {
                options().setFooter(toLines(root.getEndComments()));
            }
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception);
        }
    }

    private List<String> ownKeys() {
        List<String> keys = new ArrayList<>();
        for (String key : getKeys(false)) {
            if (get(key, null) != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    private void read(MappingNode mapping, ConfigurationSection section, NodeConstructor constructor,
                      boolean comments, boolean root) {
        constructor.flatten(mapping);
        boolean first = root;
        for (NodeTuple tuple : mapping.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            while (valueNode instanceof AnchorNode anchor) {
                valueNode = anchor.getRealNode();
            }
            String key = String.valueOf(constructor.construct(keyNode));
            if (valueNode instanceof MappingNode child && Tag.MAP.equals(child.getTag())) {
                read(child, section.createSection(key), constructor, comments, false);
            } else {
                section.set(key, constructor.construct(valueNode));
            }
            if (comments) {
                List<String> block = toLines(keyNode.getBlockComments());
                if (first) {
                    // The header is the first comment block when a blank line follows it.
                    int blank = block.indexOf(null);
                    if (blank > 0) {
                        options().setHeader(block.subList(0, blank));
                        block = new ArrayList<>(block.subList(blank + 1, block.size()));
                    }
                }
                List<String> inline = new ArrayList<>(toLines(keyNode.getInLineComments()));
                inline.addAll(toLines(valueNode.getInLineComments()));
                inline.removeIf(line -> line == null);
                section.setComments(key, block);
                section.setInlineComments(key, inline);
            }
            first = false;
        }
    }

    /** Comment lines without the leading "# "; a blank line becomes null. */
    private static List<String> toLines(List<CommentLine> lines) {
        List<String> result = new ArrayList<>();
        if (lines == null) {
            return result;
        }
        for (CommentLine line : lines) {
            if (line.getCommentType() == CommentType.BLANK_LINE) {
                result.add(null);
            } else {
                String value = line.getValue();
                result.add(value.startsWith(" ") ? value.substring(1) : value);
            }
        }
        return result;
    }

    // ---- saving ----------------------------------------------------------------------------

    @NotNull
    @Override
    public String saveToString() {
        YamlConfigurationOptions opts = options();
        boolean comments = opts.parseComments();
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(opts.indent());
        // The output width is raised to at least 4096 and line splitting is switched off, so long
        // values stay on one line; Bukkit instead passes the configured width to SnakeYAML
        // unchanged.
        dumperOptions.setWidth(Math.max(opts.width(), 4096));
        dumperOptions.setSplitLines(false);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setProcessComments(comments);
        dumperOptions.setAllowUnicode(true);
        LoaderOptions loaderOptions = new LoaderOptions();
        Representer representer = new SectionRepresenter(dumperOptions);
        Yaml yaml = new Yaml(new SafeConstructor(loaderOptions), representer, dumperOptions, loaderOptions);

        StringBuilder out = new StringBuilder();
        if (opts.copyHeader() && !opts.getHeader().isEmpty()) {
            appendComments(out, opts.getHeader());
            out.append('\n');
        }
        MappingNode root = toNode(this, representer, comments);
        if (!root.getValue().isEmpty()) {
            StringWriter writer = new StringWriter();
            yaml.serialize(root, writer);
            out.append(writer);
        }
        if (comments && !opts.getFooter().isEmpty()) {
            appendComments(out, opts.getFooter());
        }
        return out.toString();
    }

    private static void appendComments(StringBuilder out, List<String> lines) {
        for (String entry : lines) {
            if (entry == null) {
                out.append('\n');
                continue;
            }
            for (String line : entry.split("\r?\n", -1)) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
        }
    }

    private MappingNode toNode(ConfigurationSection section, Representer representer, boolean comments) {
        List<NodeTuple> tuples = new ArrayList<>();
        ConfigurationSection defaults = options().copyDefaults() ? section.getDefaultSection() : null;
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value == null) {
                continue;
            }
            Node keyNode = new ScalarNode(Tag.STR, key, null, null, DumperOptions.ScalarStyle.PLAIN);
            Node valueNode = value instanceof ConfigurationSection child
                    ? toNode(child, representer, comments)
                    : representer.represent(value);
            if (comments) {
                ConfigurationSection source = section;
                if (defaults != null && section.get(key, null) == null) {
                    source = defaults;
                }
                List<CommentLine> block = toCommentLines(source.getComments(key), CommentType.BLOCK);
                List<CommentLine> inline = toCommentLines(source.getInlineComments(key), CommentType.IN_LINE);
                keyNode.setBlockComments(block);
                if (!inline.isEmpty()) {
                    if (valueNode instanceof ScalarNode) {
                        valueNode.setInLineComments(inline);
                    } else {
                        keyNode.setInLineComments(inline);
                    }
                }
            }
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static List<CommentLine> toCommentLines(List<String> lines, CommentType type) {
        List<CommentLine> result = new ArrayList<>();
        for (String entry : lines) {
            if (entry == null) {
                if (type == CommentType.BLOCK) {
                    result.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
                }
                continue;
            }
            for (String line : entry.split("\r?\n", -1)) {
                result.add(new CommentLine(null, null, line.isEmpty() ? "" : " " + line, type));
            }
        }
        return result;
    }

    // ---- factories -------------------------------------------------------------------------

    /** Loads a file; a missing file gives an empty configuration, a broken one is logged. */
    @NotNull
    public static YamlConfiguration loadConfiguration(@NotNull File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException exception) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }

    /** Loads from a reader; broken YAML is logged and gives an empty configuration. */
    @NotNull
    public static YamlConfiguration loadConfiguration(@NotNull Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return config;
    }
}
