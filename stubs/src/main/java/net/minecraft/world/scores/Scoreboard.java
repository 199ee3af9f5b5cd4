/* Stand-in for Minecraft's Scoreboard: a level's scores and teams (kept empty here). */
package net.minecraft.world.scores;

public class Scoreboard {
}
