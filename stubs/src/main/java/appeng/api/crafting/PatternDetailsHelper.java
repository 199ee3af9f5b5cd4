/* Stand-in for AE2's PatternDetailsHelper: encodes and decodes processing pattern items. */
package appeng.api.crafting;

import javax.annotation.Nullable;

import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEPatternDecoder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class PatternDetailsHelper {
    /** Registry id of the encoded processing pattern item (a test registers an item under it). */
    public static final ResourceLocation PROCESSING_PATTERN_ID = new ResourceLocation("ae2", "processing_pattern");

    private PatternDetailsHelper() {
    }

    public static boolean isEncodedPattern(ItemStack stack) {
        return AEPatternDecoder.INSTANCE.isEncodedPattern(stack);
    }

    @Nullable
    public static IPatternDetails decodePattern(ItemStack stack, Level level) {
        return AEPatternDecoder.INSTANCE.decodePattern(stack, level, false);
    }

    /** Builds a processing pattern item from sparse inputs and outputs (null entries are empty slots). */
    public static ItemStack encodeProcessingPattern(GenericStack[] sparseInputs, GenericStack[] sparseOutputs) {
        Item item = ForgeRegistries.ITEMS.getValue(PROCESSING_PATTERN_ID);
        if (item == null) {
            throw new IllegalStateException("No item registered as " + PROCESSING_PATTERN_ID);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("in", list(sparseInputs));
        tag.m_128365_("out", list(sparseOutputs));
        ItemStack stack = new ItemStack(item, 1);
        stack.m_41751_(tag);
        return stack;
    }

    private static ListTag list(GenericStack[] stacks) {
        ListTag list = new ListTag();
        for (GenericStack stack : stacks) {
            list.add(GenericStack.writeTag(stack));
        }
        return list;
    }
}
