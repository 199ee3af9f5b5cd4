/* Stand-in for Minecraft's Abilities: a player's game-mode flags. */
package net.minecraft.world.entity.player;

public class Abilities {
    /** invulnerable. */
    public boolean f_35934_;
    /** flying. */
    public boolean f_35935_;
    /** mayfly. */
    public boolean f_35936_;
    /** instabuild: creative mode. */
    public boolean f_35937_;
    /** mayBuild. */
    public boolean f_35938_ = true;
}
