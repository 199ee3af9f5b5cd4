/* Stand-in for Minecraft's LevelEntityGetterAdapter: a LevelEntityGetter over an EntityLookup; finds nothing by id or UUID without entity keys. */
package net.minecraft.world.level.entity;

import java.util.UUID;

import javax.annotation.Nullable;

public class LevelEntityGetterAdapter<T> implements LevelEntityGetter<T> {
    private final EntityLookup<T> visibleEntities;
    private final EntitySectionStorage<T> sectionStorage;

    public LevelEntityGetterAdapter(EntityLookup<T> visibleEntities, EntitySectionStorage<T> sectionStorage) {
        this.visibleEntities = visibleEntities;
        this.sectionStorage = sectionStorage;
    }

    @Nullable
    @Override
    public T m_142597_(int id) {
        return null;
    }

    @Nullable
    @Override
    public T m_142694_(UUID uuid) {
        return null;
    }

    @Override
    public Iterable<T> m_142273_() {
        return visibleEntities.m_156811_();
    }
}
