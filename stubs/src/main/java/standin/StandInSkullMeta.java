// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Objects;
import org.bukkit.inventory.meta.SkullMeta;

/** The meta of a player head: the profile it shows. */
public class StandInSkullMeta extends StandInItemMeta implements SkullMeta {
    private PlayerProfile profile;

    public StandInSkullMeta() {
    }

    @Override
    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && profile == null;
    }

    @Override
    public StandInSkullMeta clone() {
        return (StandInSkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(profile, ((StandInSkullMeta) other).profile);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(profile);
    }

    @Override
    public String toString() {
        String text = super.toString();
        return profile == null ? text : text.substring(0, text.length() - 1) + (text.endsWith("{}") ? "" : " ")
                + "profile=" + profile + '}';
    }
}
