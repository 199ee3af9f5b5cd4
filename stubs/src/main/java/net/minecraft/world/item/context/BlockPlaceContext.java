/* Stand-in for Minecraft's BlockPlaceContext: where a block item would place its block. */
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked = true;

    public BlockPlaceContext(UseOnContext context) {
        this(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.m_43718_());
    }

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        this(player.m_9236_(), player, hand, stack, hitResult);
    }

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        super(level, player, hand, stack, hitResult);
        this.relativePos = hitResult.m_82425_().m_121945_(hitResult.m_82434_());
        this.replaceClicked = replaceable(level.m_8055_(hitResult.m_82425_()));
    }

    private static boolean replaceable(BlockState state) {
        return state.m_60795_() || state.m_247087_();
    }

    /** getClickedPos: the clicked block if it can be replaced, else the one in front of the face. */
    @Override
    public BlockPos m_8083_() {
        return replaceClicked ? super.m_8083_() : relativePos;
    }

    /** canPlace: the target position is free or replaceable. */
    public boolean m_7059_() {
        return replaceClicked || replaceable(m_43725_().m_8055_(m_8083_()));
    }

    /** replacingClickedOnBlock. */
    public boolean m_7058_() {
        return replaceClicked;
    }
}
