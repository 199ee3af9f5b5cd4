/* Stand-in for Minecraft's BlockStateProperties: the shared vanilla properties the code names. */
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    /** FACING: all six directions. */
    public static final DirectionProperty f_61372_ = DirectionProperty.m_156003_("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN);
    /** HORIZONTAL_FACING: the four horizontal directions. */
    public static final DirectionProperty f_61374_ = DirectionProperty.m_156003_("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    /** WATERLOGGED. */
    public static final BooleanProperty f_61362_ = BooleanProperty.m_61465_("waterlogged");
    /** POWERED. */
    public static final BooleanProperty f_61448_ = BooleanProperty.m_61465_("powered");
}
