/* Stand-in for Minecraft's Visibility: whether an entity section is tracked or ticked. */
package net.minecraft.world.level.entity;

public enum Visibility {
    HIDDEN,
    TRACKED,
    TICKING
}
