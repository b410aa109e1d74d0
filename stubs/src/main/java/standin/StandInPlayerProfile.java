// Stand-in for the Paper server (not Paper): a player's profile (name and UUID).
package standin;

import java.util.Objects;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

public final class StandInPlayerProfile implements PlayerProfile {
    private String name;
    private UUID id;

    public StandInPlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public PlayerProfile clone() {
        return new StandInPlayerProfile(id, name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInPlayerProfile other && Objects.equals(id, other.id)
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "PlayerProfile{" + name + "," + id + "}";
    }
}
