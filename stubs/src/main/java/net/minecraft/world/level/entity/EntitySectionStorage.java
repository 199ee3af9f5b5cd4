/* Stand-in for Minecraft's EntitySectionStorage: entity sections per chunk; only their visibility rule is kept. */
package net.minecraft.world.level.entity;

import java.util.function.LongFunction;

public class EntitySectionStorage<T> {
    private final Class<T> entityClass;
    private final LongFunction<Visibility> visibility;

    public EntitySectionStorage(Class<T> entityClass, LongFunction<Visibility> visibility) {
        this.entityClass = entityClass;
        this.visibility = visibility;
    }

    /** The visibility of the chunk with this packed position. */
    public Visibility visibilityOf(long chunkPos) {
        return visibility.apply(chunkPos);
    }
}
