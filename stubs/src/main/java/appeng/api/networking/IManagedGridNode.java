/* Stand-in for AE2's IManagedGridNode: the owner's handle on its node, configured before create(). */
package appeng.api.networking;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public interface IManagedGridNode {
    IManagedGridNode setFlags(GridFlags... flags);

    IManagedGridNode setIdlePowerUsage(double usagePerTick);

    IManagedGridNode setInWorldNode(boolean inWorldNode);

    IManagedGridNode setTagName(String tagName);

    IManagedGridNode setExposedOnSides(Set<Direction> directions);

    IManagedGridNode setVisualRepresentation(ItemLike visual);

    IManagedGridNode setVisualRepresentation(ItemStack visual);

    <T> IManagedGridNode addService(Class<T> serviceClass, T service);

    void create(Level level, @Nullable BlockPos pos);

    void destroy();

    @Nullable
    IGrid getGrid();

    @Nullable
    IGridNode getNode();

    boolean isReady();

    boolean isActive();

    boolean isOnline();

    boolean isPowered();

    void loadFromNBT(CompoundTag tag);

    void saveToNBT(CompoundTag tag);

    void setOwningPlayer(Player player);
}
