/* Stand-in for Minecraft's LootParams: the context of a loot roll (block, block entity, tool, ...). */
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootParams {
    private final Level level;
    private final Map<LootContextParam<?>, Object> params;

    LootParams(Level level, Map<LootContextParam<?>, Object> params) {
        this.level = level;
        this.params = Map.copyOf(params);
    }

    /** getLevel. */
    public Level m_287182_() {
        return level;
    }

    /** getOptionalParameter. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T m_287159_(LootContextParam<T> param) {
        return (T) params.get(param);
    }

    public static class Builder {
        private final Level level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(Level level) {
            this.level = level;
        }

        /** getLevel. */
        public Level m_287258_() {
            return level;
        }

        /** withParameter. */
        public <T> Builder m_287286_(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        /** withOptionalParameter: a null value leaves the parameter out. */
        public <T> Builder m_287289_(LootContextParam<T> param, @Nullable T value) {
            if (value == null) {
                params.remove(param);
            } else {
                params.put(param, value);
            }
            return this;
        }

        /** getParameter: throws if absent. */
        @SuppressWarnings("unchecked")
        public <T> T m_287261_(LootContextParam<T> param) {
            Object value = params.get(param);
            if (value == null) {
                throw new NoSuchElementException(param.toString());
            }
            return (T) value;
        }

        /** getOptionalParameter. */
        @Nullable
        @SuppressWarnings("unchecked")
        public <T> T m_287159_(LootContextParam<T> param) {
            return (T) params.get(param);
        }

        /** create (the param set is not checked here). */
        public LootParams m_287235_(@Nullable Object paramSet) {
            // Minecraft's create throws IllegalArgumentException when a required parameter of the
            // set is missing or a given one is not allowed.
            return new LootParams(level, params);
        }
    }
}
