/* Stand-in for Botania's ManaPool: a mana receiver that other mana blocks draw from, with a maximum and a colour. */
package vazkii.botania.api.mana;

import java.util.Optional;

import net.minecraft.world.item.DyeColor;

public interface ManaPool extends ManaReceiver {
    boolean isOutputtingPower();

    int getMaxMana();

    Optional<DyeColor> getColor();

    void setColor(Optional<DyeColor> color);
}
