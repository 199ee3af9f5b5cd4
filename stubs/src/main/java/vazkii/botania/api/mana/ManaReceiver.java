/* Stand-in for Botania's ManaReceiver: a block that holds mana and takes it from bursts and sparks. */
package vazkii.botania.api.mana;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ManaReceiver {
    Level getManaReceiverLevel();

    BlockPos getManaReceiverPos();

    int getCurrentMana();

    boolean isFull();

    /** Adds the mana (a negative amount takes it out). */
    void receiveMana(int mana);

    boolean canReceiveManaFromBursts();
}
