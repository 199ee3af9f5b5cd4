/*
 * Applies a pattern-sync packet on the client to the open pattern provider menu whose provider
 * sits at the packet's position. It copies the summary, the pattern list and the work mode into
 * both the menu and its provider.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.menu.MePatternProviderMenu;
import com.brinetec.modularmachinery.network.MePatternSyncPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class ClientPatternSync {

    public static void handle(MePatternSyncPacket message) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        // Packets for another position, or arriving while a different menu is open, are dropped
        // with no effect.
        if (player.f_36096_ instanceof MePatternProviderMenu menu
                && menu.provider() != null && menu.provider().m_58899_().equals(message.pos())) {
            menu.setClientSummary(message.summary());
            menu.provider().setClientSummary(message.summary());
            menu.setClientPatterns(message.patterns());
            menu.provider().setClientPatternsMirror(message.patterns());
            menu.setClientWorkMode(message.workMode());
            menu.provider().setClientWorkModeMirror(message.workMode());
        }
    }

    private ClientPatternSync() {
    }
}
