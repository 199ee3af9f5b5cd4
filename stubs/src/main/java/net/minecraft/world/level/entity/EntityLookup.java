/* Stand-in for Minecraft's EntityLookup: entities by UUID (here: by id and UUID through the given keys). */
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityLookup<T> {
    private final List<T> entities = new ArrayList<>();

    /** add. */
    public void m_156814_(T entity) {
        entities.add(entity);
    }

    /** remove. */
    public void m_156822_(T entity) {
        entities.remove(entity);
    }

    /** getAllEntities. */
    public Iterable<T> m_156811_() {
        return List.copyOf(entities);
    }
}
