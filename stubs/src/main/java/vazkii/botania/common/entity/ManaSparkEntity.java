/* Stand-in for Botania's ManaSparkEntity: the spark entity that sits on top of a mana block. */
package vazkii.botania.common.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ManaSparkEntity extends Entity {
    public ManaSparkEntity(Level level) {
        super(level);
    }
}
