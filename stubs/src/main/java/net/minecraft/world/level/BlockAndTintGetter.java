/* Stand-in for Minecraft's BlockAndTintGetter: block access plus light and shading, as renderers read it. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public interface BlockAndTintGetter extends BlockGetter {
    /** getShade. */
    float m_7717_(Direction direction, boolean shade);

    /** getBrightness. */
    default int m_45517_(LightLayer layer, BlockPos pos) {
        return 15;
    }

    /** getRawBrightness. */
    default int m_45524_(BlockPos pos, int darkening) {
        return Math.max(0, 15 - darkening);
    }
}
