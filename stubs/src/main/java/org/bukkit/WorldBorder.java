// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit;

public interface WorldBorder {
    double getSize();

    void setSize(double newSize);

    void setSize(double newSize, long seconds);

    Location getCenter();

    void setCenter(double x, double z);

    void setCenter(Location location);

    double getDamageBuffer();

    void setDamageBuffer(double blocks);

    double getDamageAmount();

    void setDamageAmount(double damage);

    int getWarningTime();

    void setWarningTime(int seconds);

    int getWarningDistance();

    void setWarningDistance(int distance);
}
