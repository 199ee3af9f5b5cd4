/* Stand-in for Forge's ModList: which mods are loaded (the loaded mod, plus any a test adds). */
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Marks a mod as present. */
    public void add(String modId) {
        loaded.add(modId);
    }

    public void remove(String modId) {
        loaded.remove(modId);
    }
}
