// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY;

    public boolean isHand() { return this == HAND || this == OFF_HAND; }

    public boolean isArmor() { return this == FEET || this == LEGS || this == CHEST || this == HEAD || this == BODY; }

    public EquipmentSlot getOppositeHand() {
        if (this == HAND) return OFF_HAND;
        if (this == OFF_HAND) return HAND;
        throw new IllegalArgumentException("Unable to determine an opposite hand for equipment slot: " + name());
    }
}
