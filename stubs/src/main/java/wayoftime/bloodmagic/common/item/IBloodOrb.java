/* Stand-in for Blood Magic's IBloodOrb: an item that is a blood orb. */
package wayoftime.bloodmagic.common.item;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import wayoftime.bloodmagic.orb.BloodOrb;

public interface IBloodOrb {
    @Nullable
    BloodOrb getOrb(ItemStack stack);
}
