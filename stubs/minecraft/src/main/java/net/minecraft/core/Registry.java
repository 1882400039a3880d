// Stand-in for the game's Registry: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/** Values by identifier; getKey answers the identifier a value was registered under. */
public class Registry<T> {
    private final Map<Identifier, T> byKey = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new LinkedHashMap<>();

    public static <T> T register(Registry<T> registry, String id, T value) {
        synchronized (registry) {
            Identifier key = Identifier.parse(id);
            registry.byKey.put(key, value);
            registry.keys.put(value, key);
            return value;
        }
    }

    public synchronized Identifier getKey(T value) {
        return keys.get(value);
    }

    public synchronized T getValue(Identifier key) {
        return byKey.get(key);
    }

    /** The registered value, or the one the factory makes and registers for an unknown key. */
    public synchronized T getOrRegister(String id, Function<Identifier, T> factory) {
        Identifier key = Identifier.parse(id);
        T value = byKey.get(key);
        return value != null ? value : register(this, key.toString(), factory.apply(key));
    }
}
