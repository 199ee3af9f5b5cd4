/* Stand-in for Botania's ManaNetworkHandler: keeps the pools and collectors of each level as network events add and remove them. */
package vazkii.botania.common.handler;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import vazkii.botania.api.internal.ManaNetwork;
import vazkii.botania.api.mana.ManaBlockType;
import vazkii.botania.api.mana.ManaNetworkAction;
import vazkii.botania.api.mana.ManaPool;
import vazkii.botania.api.mana.ManaReceiver;

public final class ManaNetworkHandler implements ManaNetwork {
    public static final ManaNetworkHandler instance = new ManaNetworkHandler();

    private final Map<ManaBlockType, Map<Level, Set<ManaReceiver>>> blocks = new EnumMap<>(ManaBlockType.class);

    private ManaNetworkHandler() {
    }

    private synchronized Set<ManaReceiver> of(ManaBlockType type, Level level) {
        return blocks.computeIfAbsent(type, t -> new WeakHashMap<>()).computeIfAbsent(level, l -> new LinkedHashSet<>());
    }

    @Override
    public synchronized void fireManaNetworkEvent(ManaReceiver thing, ManaBlockType type, ManaNetworkAction action) {
        Set<ManaReceiver> set = of(type, thing.getManaReceiverLevel());
        if (action == ManaNetworkAction.ADD) {
            set.add(thing);
        } else {
            set.remove(thing);
        }
    }

    @Override
    @Nullable
    public synchronized ManaPool getClosestPool(BlockPos pos, Level level, int limit) {
        ManaPool closest = null;
        double best = (double) limit * limit;
        for (ManaReceiver pool : of(ManaBlockType.POOL, level)) {
            double distance = pool.getManaReceiverPos().m_123331_(pos);
            if (pool instanceof ManaPool manaPool && distance <= best) {
                closest = manaPool;
                best = distance;
            }
        }
        return closest;
    }
}
