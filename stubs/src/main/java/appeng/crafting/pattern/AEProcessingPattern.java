/* Stand-in for AE2's AEProcessingPattern: a processing pattern read from its item's "in"/"out" generic stack lists. */
package appeng.crafting.pattern;

import java.util.ArrayList;
import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class AEProcessingPattern implements IPatternDetails {
    private static final int TAG_COMPOUND = 10;

    private final AEItemKey definition;
    private final List<GenericStack> sparseInputs;
    private final List<GenericStack> sparseOutputs;
    private final IInput[] inputs;
    private final List<GenericStack> outputs;

    public AEProcessingPattern(AEItemKey definition) {
        this.definition = definition;
        CompoundTag tag = definition.getTag();
        if (tag == null || !tag.m_128425_("in", 9) || !tag.m_128425_("out", 9)) {
            throw new IllegalArgumentException("Not an encoded processing pattern: " + definition);
        }
        sparseInputs = readList(tag.m_128437_("in", TAG_COMPOUND));
        sparseOutputs = readList(tag.m_128437_("out", TAG_COMPOUND));
        // Each non-null input becomes its own Input in slot order and equal stacks are never
        // merged, unlike AE2, which condenses identical inputs and outputs into one stack each.
        List<IInput> in = new ArrayList<>();
        for (GenericStack stack : sparseInputs) {
            if (stack != null) {
                in.add(new Input(stack));
            }
        }
        List<GenericStack> out = new ArrayList<>();
        for (GenericStack stack : sparseOutputs) {
            if (stack != null) {
                out.add(stack);
            }
        }
        if (in.isEmpty() || out.isEmpty()) {
            throw new IllegalArgumentException("Pattern needs at least one input and one output");
        }
        inputs = in.toArray(IInput[]::new);
        outputs = List.copyOf(out);
    }

    private static List<GenericStack> readList(ListTag list) {
        List<GenericStack> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            out.add(GenericStack.readTag(list.m_128728_(i)));
        }
        return out;
    }


    @Override
    public AEItemKey getDefinition() {
        return definition;
    }

    @Override
    public IInput[] getInputs() {
        return inputs.clone();
    }

    @Override
    public List<GenericStack> getOutputs() {
        return outputs;
    }

    public List<GenericStack> getSparseInputs() {
        return sparseInputs;
    }

    public List<GenericStack> getSparseOutputs() {
        return sparseOutputs;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AEProcessingPattern other && other.definition.equals(definition);
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }

    private record Input(GenericStack template) implements IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            // The template keeps the full amount, unlike AE2, whose template holds one unit and
            // gives the amount through getMultiplier.
            return new GenericStack[] {template};
        }

        @Override
        public long getMultiplier() {
            return template.amount();
        }
    }
}
