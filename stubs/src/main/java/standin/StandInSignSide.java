// Stand-in for the Paper server (not Paper): one side of a sign (4 lines, glowing text, colour).
package standin;

import java.util.Arrays;

import net.kyori.adventure.text.Component;
import org.bukkit.DyeColor;
import org.bukkit.block.sign.SignSide;

public final class StandInSignSide implements SignSide {
    private final Component[] lines = new Component[4];
    private boolean glowing;
    private DyeColor color = DyeColor.BLACK;

    public StandInSignSide() {
        Arrays.fill(lines, Component.empty());
    }

    StandInSignSide copy() {
        StandInSignSide copy = new StandInSignSide();
        System.arraycopy(lines, 0, copy.lines, 0, 4);
        copy.glowing = glowing;
        copy.color = color;
        return copy;
    }

    @Override
    public Component line(int index) {
        return lines[index];
    }

    @Override
    public void line(int index, Component line) {
        lines[index] = line == null ? Component.empty() : line;
    }

    @Override
    public boolean isGlowingText() {
        return glowing;
    }

    @Override
    public void setGlowingText(boolean glowing) {
        this.glowing = glowing;
    }

    @Override
    public DyeColor getColor() {
        return color;
    }

    @Override
    public void setColor(DyeColor color) {
        this.color = color;
    }
}
