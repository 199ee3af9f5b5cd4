/* Stand-in for AE2's AEPatternDecoder: recognises encoded processing patterns and decodes them. */
package appeng.crafting.pattern;

import javax.annotation.Nullable;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEItemKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class AEPatternDecoder {
    public static final AEPatternDecoder INSTANCE = new AEPatternDecoder();

    private AEPatternDecoder() {
    }

    public boolean isEncodedPattern(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41783_() != null
                && PatternDetailsHelper.PROCESSING_PATTERN_ID.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))
                && stack.m_41783_().m_128441_("in") && stack.m_41783_().m_128441_("out");
    }

    /**
     * Only processing patterns are decoded in this stub, and level and tryRecovery are ignored;
     * AE2's decoder also decodes crafting, smithing and stonecutting patterns.
     */
    @Nullable
    public IPatternDetails decodePattern(AEItemKey what, Level level) {
        if (what == null || !isEncodedPattern(what.toStack())) {
            return null;
        }
        try {
            return new AEProcessingPattern(what);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nullable
    public IPatternDetails decodePattern(ItemStack what, Level level, boolean tryRecovery) {
        return decodePattern(AEItemKey.of(what), level);
    }
}
