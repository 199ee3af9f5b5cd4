/* Stand-in for Jade's Accessor: what a tooltip is about (level, player, server data, details shown). */
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Accessor<T> {
    Level getLevel();

    Player getPlayer();

    CompoundTag getServerData();

    boolean showDetails();

    Object getTarget();

    default boolean isServerConnected() {
        return true;
    }
}
