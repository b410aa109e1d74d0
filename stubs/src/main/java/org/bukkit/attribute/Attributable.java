// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);

    void registerAttribute(Attribute attribute);
}
