/* Stand-in for Blood Magic's ItemBloodOrb: a blood orb item; using it binds it to the player when it is unbound. */
package wayoftime.bloodmagic.common.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import wayoftime.bloodmagic.core.data.Binding;
import wayoftime.bloodmagic.orb.BloodOrb;

public class ItemBloodOrb extends Item implements IBloodOrb, IBindable {
    private final BloodOrb orb;

    public ItemBloodOrb(BloodOrb orb) {
        super(new Item.Properties().m_41487_(1));
        this.orb = orb;
    }

    @Override
    public BloodOrb getOrb(ItemStack stack) {
        return orb;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && getBinding(stack) == null) {
            stack.m_41784_().m_128365_("binding",
                    new Binding(player.m_36316_().getId(), player.m_36316_().getName()).toTag());
        }
        return InteractionResultHolder.m_19090_(stack);
    }
}
