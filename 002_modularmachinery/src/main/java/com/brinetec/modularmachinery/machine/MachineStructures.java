package com.brinetec.modularmachinery.machine;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;

/**
 * The two structures a machine may present, always derived from the controller instance.
 */
public final class MachineStructures {
    private MachineStructures() {}

    /**
     * The formed structure in this instance's frame.
     */
    public static MachinePattern runtimeStructure(MachineControllerBlockEntity controller, MachineDefinition machine) {
        // The structure is assembled in the machine's own frame and rotated once. Dynamic parts
        // are therefore expanded with rotation 0.
        return assembleUnrotated(controller, machine).rotated(controller.rotationSteps());
    }

    /**
     * The structure drawn as a ghost: the assembled structure plus every modifier's blocks.
     */
    public static MachinePattern ghostStructure(MachineControllerBlockEntity controller, MachineDefinition machine) {
        MachinePattern assembled = assembleUnrotated(controller, machine);
        // Modifier blocks are merged at their unrotated offsets, before the single rotation at the
        // end.
        for (MachineModifier modifier : machine.modifiers()) {
            assembled = assembled.withMerged(MachinePattern.builder()
                    .add(modifier.offset(), modifier.accepted()).build());
        }
        for (MachineMultiBlockModifier modifier : machine.multiBlockModifiers()) {
            assembled = assembled.withMerged(modifier.pattern());
        }
        return assembled.rotated(controller.rotationSteps());
    }

    /**
     * The structure in the machine's own frame with each dynamic pattern expanded at the size
     * the controller holds for it, or its minimum size when none is held.
     */
    private static MachinePattern assembleUnrotated(MachineControllerBlockEntity controller, MachineDefinition machine) {
        MachinePattern assembled = machine.pattern();
        for (DynamicPattern dynamic : machine.dynamicPatterns()) {
            int size = dynamic.minSize();
            // If several statuses share the name, the last one wins. With none, the minimum size
            // is used.
            for (DynamicPattern.Status status : controller.dynamicPatterns()) {
                if (status.patternName().equals(dynamic.name())) {
                    size = status.size();
                }
            }
            // Rotation 0 here, because the caller applies the controller's rotation to the whole
            // result.
            assembled = assembled.withMerged(dynamic.expand(size, 0));
        }
        return assembled;
    }
}
