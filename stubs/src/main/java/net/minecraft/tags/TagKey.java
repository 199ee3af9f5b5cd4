/* Stand-in for Minecraft's TagKey: the name of a tag inside one registry. */
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Components: f_203867_ is the registry's key, f_203868_ the tag's location. */
public record TagKey<T>(ResourceKey<? extends Registry<T>> f_203867_, ResourceLocation f_203868_) {
    /** create. */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** isFor. */
    public boolean m_207645_(ResourceKey<? extends Registry<?>> registry) {
        return f_203867_.m_135782_().equals(registry.m_135782_());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagKey<?> other && f_203867_.m_135782_().equals(other.f_203867_.m_135782_())
                && f_203868_.equals(other.f_203868_);
    }

    @Override
    public int hashCode() {
        return 31 * f_203867_.m_135782_().hashCode() + f_203868_.hashCode();
    }

    @Override
    public String toString() {
        return "TagKey[" + f_203867_.m_135782_() + " / " + f_203868_ + "]";
    }
}
