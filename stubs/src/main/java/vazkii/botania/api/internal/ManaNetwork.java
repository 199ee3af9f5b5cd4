/* Stand-in for Botania's ManaNetwork: the pools and collectors of each level, joined and left by network events. */
package vazkii.botania.api.internal;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import vazkii.botania.api.mana.ManaBlockType;
import vazkii.botania.api.mana.ManaNetworkAction;
import vazkii.botania.api.mana.ManaPool;
import vazkii.botania.api.mana.ManaReceiver;

public interface ManaNetwork {
    void fireManaNetworkEvent(ManaReceiver thing, ManaBlockType type, ManaNetworkAction action);

    /** The pool of the level nearest to pos within limit blocks, or null. */
    @Nullable
    ManaPool getClosestPool(BlockPos pos, Level level, int limit);
}
