/* Stand-in for KubeJS's Extra: how a handler's extra id (e.g. a machine id) is normalised and matched. */
package dev.latvian.mods.kubejs.event;

import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public final class Extra {
    public static final Extra STRING = new Extra(o -> o == null ? null : o.toString());
    public static final Extra ID = new Extra(o -> {
        if (o == null) {
            return null;
        }
        ResourceLocation id = o instanceof ResourceLocation rl ? rl : ResourceLocation.m_135820_(o.toString());
        return id == null ? null : id.toString();
    });

    private final Function<Object, Object> transformer;
    public boolean required;

    public Extra(Function<Object, Object> transformer) {
        this.transformer = transformer;
    }

    @Nullable
    public Object transform(@Nullable Object input) {
        return transformer.apply(input);
    }

    public boolean matches(@Nullable Object listened, @Nullable Object posted) {
        return Objects.equals(transform(listened), transform(posted));
    }
}
