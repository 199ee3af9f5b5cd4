/* Stand-in for Botania's SparkAttachable: a block a mana spark can sit on and fill. */
package vazkii.botania.api.mana.spark;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public interface SparkAttachable {
    boolean canAttachSpark(ItemStack stack);

    void attachSpark(Entity spark);

    int getAvailableSpaceForMana();

    @Nullable
    Entity getAttachedSpark();

    boolean areIncomingTranfersDone();
}
