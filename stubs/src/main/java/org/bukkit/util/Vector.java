// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.util;

public class Vector implements Cloneable {
    protected double x;
    protected double y;
    protected double z;

    public Vector() {
        this(0, 0, 0);
    }

    public Vector(int x, int y, int z) {
        this((double) x, (double) y, (double) z);
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    public Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Vector other)) {
            return false;
        }
        // An exact comparison in this stub; Bukkit's Vector counts coordinates within 0.000001 of
        // each other as equal and also requires both objects to be of the same class.
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0 && Double.compare(z, other.z) == 0;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Double.hashCode(x);
        hash = 79 * hash + Double.hashCode(y);
        hash = 79 * hash + Double.hashCode(z);
        return hash;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
