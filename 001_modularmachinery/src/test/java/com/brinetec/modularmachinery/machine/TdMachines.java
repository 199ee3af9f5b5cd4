package com.brinetec.modularmachinery.machine;

import com.brinetec.modularmachinery.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;

/**
 * Test helper of td: builds the td_press as a player would (input hatch above the controller, casing
 * below it, output hatch under the casing: the same in every facing) and joins the game client. td builds
 * at x 12000-12299, z 12000.
 */
public final class TdMachines {
    public static final ResourceLocation PRESS = new ResourceLocation("modular_machinery_reborn", "td_press");

    private TdMachines() {}

    /** Places the td_press with the controller at {@code at}; top is the input hatch too. */
    public static MachineSite.Machine press(ServerPlayer player, BlockPos at) {
        return press(player, at, "td_press");
    }

    /** Places a machine of the td_press's shape with the controller of the machine {@code path}. */
    public static MachineSite.Machine press(ServerPlayer player, BlockPos at, String path) {
        String ns = "modular_machinery_reborn:";
        MachineSite.place(player, ns + "item_output_hatch_tiny", at.m_6625_(2));
        MachineSite.place(player, ns + "casing_reinforced", at.m_7495_());
        MachineSite.place(player, ns + path + "_controller", at);
        MachineSite.place(player, ns + "item_input_hatch_tiny", at.m_7494_());
        MachineSite.Machine press = new MachineSite.Machine(at, at.m_7495_(), at.m_7494_(), at.m_6625_(2), at.m_7494_());
        MachineSite.tickUntil(() -> press.controller().isFormed(), 5, path + " formed");
        return press;
    }

    /** The game client playing as the player, ticked once to take the machine definitions the server syncs at login. */
    public static Minecraft client(ServerPlayer player) {
        Minecraft mc = TestGame.client();
        if (!mc.playsAs(player)) {
            mc.joinWorld(player);
            MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(TestGame.server().m_6846_(), player));
        }
        mc.runTick();
        return mc;
    }
}
