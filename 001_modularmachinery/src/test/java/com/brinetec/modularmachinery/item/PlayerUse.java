package com.brinetec.modularmachinery.item;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.machine.MachineSite;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;

import java.util.List;

/** Test helper of tc: a player's right-click on a block in the game's order, and the client playing as a player. */
public final class PlayerUse {
    private PlayerUse() {}

    /** A player of this name (made first if needed) at the position, holding the stack in the main hand. */
    public static ServerPlayer player(String name, BlockPos near, ItemStack held, boolean creativeOp) {
        ServerPlayer player = MachineSite.player(name, 0f);
        player.m_6034_(near.m_123341_() + 0.5, near.m_123342_(), near.m_123343_() + 3.5);
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        if (creativeOp) {
            player.m_150110_().f_35937_ = true;
            TestGame.server().m_6846_().m_5749_(player.m_36316_());
        }
        return player;
    }

    /**
     * A right-click with the main hand on the block, as the server handles it: RightClickBlock (a cancelled
     * event gives its result), the item's onItemUseFirst, the block's use, then the item's useOn.
     */
    public static InteractionResult rightClick(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        var event = ForgeHooks.onRightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit);
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = player.m_21205_();
        UseOnContext context = new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack, hit);
        InteractionResult result = stack.m_41720_().onItemUseFirst(stack, context);
        if (result != InteractionResult.PASS) return result;
        result = level.m_8055_(pos).m_60664_(level, player, InteractionHand.MAIN_HAND, hit);
        return result.m_19077_() ? result : stack.m_41720_().m_6225_(context);
    }

    /** The game's client plays as the player (joined, then sent the login sync) and is ticked once. */
    public static Minecraft client(ServerPlayer player) {
        Minecraft mc = TestGame.client();
        if (!mc.playsAs(player)) {
            mc.joinWorld(player);
            MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(TestGame.server().m_6846_(), player));
        }
        mc.runTick();
        return mc;
    }

    /**
     * After a screen sent a request: the server handles it on its next tick, the client the answer on its next;
     * the game ticks on past the screen's 100-tick wait, so a screen still waiting would show its timeout.
     */
    public static void answer(Minecraft mc) {
        for (int i = 0; i <= 100; i++) {
            TestGame.server().tick();
            mc.runTick();
        }
    }

    /** Each message as its translation key (or its text when it is not translatable). */
    public static List<String> keys(List<Component> messages) {
        return messages.stream().map(m -> m.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : m.getString())
                .toList();
    }
}
