// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.block.data;

public interface BlockData extends Cloneable {
}
