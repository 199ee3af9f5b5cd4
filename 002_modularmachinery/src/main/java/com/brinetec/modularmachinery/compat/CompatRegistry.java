package com.brinetec.modularmachinery.compat;

import com.brinetec.modularmachinery.recipe.RequirementType;
import com.brinetec.modularmachinery.recipe.RequirementTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Handed to {@link CompatModule#register(CompatRegistry)} during common setup so an integration
 * can declare its requirement types and port mappers.
 */
public final class CompatRegistry {

    /**
     * Only port mappers live on the instance. ModCompat makes one registry per module, so a
     * failing module's mappers are dropped.
     */
    private final List<BlockEntityPortMapper> mappers = new ArrayList<>();

    /** Register a new requirement type. */
    public static RequirementType requirement(final RequirementType type) {
        // This is static and writes straight to RequirementTypes, so a type survives even if its
        // module later throws.
        return RequirementTypes.register(type);
    }

    /**
     * Register a machine-port mapper. See {@link BlockEntityPortMapper}.
     */
    public void port(final BlockEntityPortMapper mapper) {
        mappers.add(mapper);
    }

    /** The mappers registered so far — snapshot, in declaration order, for {@code ModCompat}. */
    public List<BlockEntityPortMapper> portMappers() {
        // List.copyOf rejects null elements, so port() must never be given null.
        return List.copyOf(mappers);
    }
}
