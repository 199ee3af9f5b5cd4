package com.brinetec.modularmachinery.machine;

import com.brinetec.modularmachinery.recipe.RecipeModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;

/**
 * An entire multi-block structure that, while formed in the world, applies the contained
 * modifiers to the machine's recipes.
 */
public record MachineMultiBlockModifier(
        MachinePattern pattern,
        List<RecipeModifier> modifiers,
        String description
) {
    /**
     * List.copyOf gives an unmodifiable copy and throws on a null list or null elements. A null
     * description becomes the empty string.
     */
    public MachineMultiBlockModifier {
        Objects.requireNonNull(pattern, "pattern");
        modifiers = List.copyOf(modifiers);
        description = description == null ? "" : description;
    }

    /**
     * Returns whether this modifier's structure is formed at the given placement:
     * the pattern rotated into the machine's frame, matched against {@code at}.
     */
    public boolean matches(BlockPos controller, int rotationSteps, BiPredicate<BlockPos, List<BlockMatcher>> at) {
        // The pattern is rotated again on every call; nothing is cached.
        return pattern.rotated(rotationSteps).matches(controller, at);
    }

    /**
     * Resolves the machine's declared structure modifiers against the placed structure,
     * returning the formed ones.
     */
    public static List<MachineMultiBlockModifier> active(List<MachineMultiBlockModifier> declared,
                                                          BlockPos controller, int rotationSteps,
                                                          BiPredicate<BlockPos, List<BlockMatcher>> at) {
        // Returns early for no declared modifiers. Both paths return an unmodifiable list.
        if (declared.isEmpty()) {
            return List.of();
        }
        List<MachineMultiBlockModifier> found = new ArrayList<>();
        for (MachineMultiBlockModifier modifier : declared) {
            if (modifier.matches(controller, rotationSteps, at)) {
                found.add(modifier);
            }
        }
        // Formed modifiers keep their declared order.
        return List.copyOf(found);
    }
}
