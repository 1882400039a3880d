// Stand-in for the game's PropertyMap: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package com.mojang.authlib.properties;

import java.util.HashMap;
import java.util.Map;

public final class PropertyMap {
    private final Map<String, String> values = new HashMap<>();

    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
