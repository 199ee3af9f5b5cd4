package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.menu.MePatternProviderMenu;
import com.brinetec.modularmachinery.network.MePatternSyncPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Client-side counterpart of {@link com.brinetec.modularmachinery.network.MePatternSyncPacket}.
 *
 * <p>A packet for a provider other than the one whose menu is open now is dropped
 * rather than applied to whatever menu happens to be open.</p>
 */
public final class ClientPatternSync {

    private ClientPatternSync() {}

    public static void handle(MePatternSyncPacket message) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // A packet can arrive with no local player; it is dropped.
        if (player == null) return;
        // The position check means data only lands in the menu of the provider the packet names.
        if (player.f_36096_ instanceof MePatternProviderMenu menu
                && menu.provider() != null
                && menu.provider().m_58899_().equals(message.pos())) {
            // Menu and provider receive the same patterns and work mode so the two stay in step.
            menu.setClientPatterns(message.patterns());
            menu.provider().setClientPatternsMirror(message.patterns());
            menu.setClientWorkMode(message.workMode());
            menu.provider().setClientWorkModeMirror(message.workMode());
        }
    }
}
