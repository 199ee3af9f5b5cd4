/* Stand-in for Minecraft's DimensionType: the height range of a dimension. */
package net.minecraft.world.level.dimension;

/** minY and height of the build range. */
public record DimensionType(int minY, int height) {
    /** The overworld's range. */
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384);
}
