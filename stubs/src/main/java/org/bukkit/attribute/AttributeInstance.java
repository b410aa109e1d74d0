// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getBaseValue();

    void setBaseValue(double value);

    double getValue();
}
