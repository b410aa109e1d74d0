// Stand-in for the Paper server (not Paper): an in-memory implementation behind the API.
package standin;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import java.util.NoSuchElementException;
import org.bukkit.Keyed;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;

/** The registries by key: enchantments, and the sound, attribute and entity type registries of Registry. */
public final class StandInRegistryAccess implements RegistryAccess {
    public static final StandInRegistryAccess INSTANCE = new StandInRegistryAccess();
    private final Registry<Enchantment> enchantments = StandInRegistry.ofConstants(Enchantment.class);

    private StandInRegistryAccess() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) {
        Registry<?> registry = switch (key.key().value()) {
            case "enchantment" -> enchantments;
            case "sound_event" -> Registry.SOUNDS;
            case "attribute" -> Registry.ATTRIBUTE;
            case "entity_type" -> Registry.ENTITY_TYPE;
            default -> throw new NoSuchElementException("No registry for " + key.key().asString());
        };
        return (Registry<T>) registry;
    }
}
