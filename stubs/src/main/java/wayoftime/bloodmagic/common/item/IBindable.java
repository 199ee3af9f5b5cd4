/* Stand-in for Blood Magic's IBindable: an item bound to a player's soul network, the binding kept in its tag. */
package wayoftime.bloodmagic.common.item;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import wayoftime.bloodmagic.core.data.Binding;

public interface IBindable {
    @Nullable
    default Binding getBinding(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128441_("binding")
                ? Binding.fromTag(stack.m_41783_().m_128469_("binding")) : null;
    }
}
