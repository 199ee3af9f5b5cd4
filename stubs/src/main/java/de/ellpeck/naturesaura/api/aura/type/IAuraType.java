/* Stand-in for Nature's Aura's IAuraType: the kind of aura a level holds, named by a resource id. */
package de.ellpeck.naturesaura.api.aura.type;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public interface IAuraType {
    IAuraType OVERWORLD = () -> new ResourceLocation("naturesaura", "overworld");
    IAuraType NETHER = () -> new ResourceLocation("naturesaura", "nether");
    IAuraType END = () -> new ResourceLocation("naturesaura", "end");
    IAuraType OTHER = () -> new ResourceLocation("naturesaura", "other");

    ResourceLocation getName();

    static IAuraType forLevel(Level level) {
        if (level.m_46472_() == Level.f_46428_) return OVERWORLD;
        if (level.m_46472_() == Level.f_46429_) return NETHER;
        return level.m_46472_() == Level.f_46430_ ? END : OTHER;
    }
}
