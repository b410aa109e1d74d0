// Stand-in for the Paper server (not Paper): a detached snapshot of a sign (two sides, waxed).
package standin;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInSign extends StandInBlockState implements Sign {
    // The sign data kept by the world per sign block (copied into and out of snapshots).
    public static final class SignData {
        final StandInSignSide front;
        final StandInSignSide back;
        boolean waxed;
        final PersistentDataContainer data;

        public SignData() {
            this(new StandInSignSide(), new StandInSignSide(), false, new StandInPersistentDataContainer());
        }

        private SignData(StandInSignSide front, StandInSignSide back, boolean waxed, PersistentDataContainer data) {
            this.front = front;
            this.back = back;
            this.waxed = waxed;
            this.data = data;
        }

        SignData copy() {
            return new SignData(front.copy(), back.copy(), waxed, data);
        }
    }

    private final SignData sign;

    public StandInSign(StandInBlock block, Material type, SignData sign) {
        super(block, type);
        this.sign = sign;
    }

    @Override
    public SignSide getSide(Side side) {
        return side == Side.BACK ? sign.back : sign.front;
    }

    @Override
    public boolean isWaxed() {
        return sign.waxed;
    }

    @Override
    public void setWaxed(boolean waxed) {
        sign.waxed = waxed;
    }

    // Colorable of the sign itself: the front side's colour.
    @Override
    public DyeColor getColor() {
        return sign.front.getColor();
    }

    @Override
    public void setColor(DyeColor color) {
        sign.front.setColor(color);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return sign.data;
    }

    @Override
    protected void writeData() {
        if (getType().name().endsWith("_SIGN")) {
            ((StandInWorld) getWorld()).setSignAt(getX(), getY(), getZ(), sign.copy());
        }
    }
}
