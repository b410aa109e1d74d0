// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.FireworkEffect;
import org.bukkit.inventory.meta.FireworkMeta;

/** The meta of a firework rocket: its effects and its power (flight duration, 1 by default). */
public class StandInFireworkMeta extends StandInItemMeta implements FireworkMeta {
    private static final int DEFAULT_POWER = 1;
    /**
     * Unlike Paper's firework meta, nothing here reads effects or power back: there is no
     * getEffects, getPower, removeEffect or clearEffects.
     */
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power = DEFAULT_POWER;

    public StandInFireworkMeta() {
    }

    @Override
    public void addEffect(FireworkEffect effect) {
        if (effect == null) throw new IllegalArgumentException("Effect cannot be null");
        effects.add(effect);
    }

    @Override
    public void setPower(int power) {
        if (power < 0 || power > 255) throw new IllegalArgumentException("Power cannot be less than zero or greater than 255: " + power);
        this.power = power;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && effects.isEmpty() && power == DEFAULT_POWER;
    }

    @Override
    public StandInFireworkMeta clone() {
        StandInFireworkMeta copy = (StandInFireworkMeta) super.clone();
        copy.effects = new ArrayList<>(effects);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && power == ((StandInFireworkMeta) other).power
                && effects.equals(((StandInFireworkMeta) other).effects);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + power) + effects.hashCode();
    }

    @Override
    public String toString() {
        String text = super.toString();
        return text.substring(0, text.length() - 1) + (text.endsWith("{}") ? "" : " ") + "power=" + power
                + (effects.isEmpty() ? "" : " effects=" + effects) + '}';
    }
}
