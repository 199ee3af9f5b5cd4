/*
 * Keeps the latest construct-tool snapshot, received as JSON, and opens or refreshes
 * ConstructToolScreen from it. While the tool is held, it also draws a HUD summary. accept stores
 * the snapshot, corner reads its optional corner, onGui renders it, and clear drops it. Every
 * reader rechecks that the snapshot's dimension string matches the current level.
 */
package com.brinetec.modularmachinery.client;

public final class ConstructToolClient {

    private static com.google.gson.JsonObject state;

    private ConstructToolClient() {
    }

    public static void accept(com.google.gson.JsonObject snapshot, boolean open, int tab) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // A snapshot for another dimension, or one that arrives with no level loaded, is ignored
        // and does not replace the stored state.
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().toString().equals(snapshot.get("dimension").getAsString())) {
            return;
        }
        state = snapshot;
        // An already open tool screen is updated in place and reset to tab 0 when open is false. A
        // new screen is opened only when open is true.
        if (mc.f_91080_ instanceof ConstructToolScreen screen) {
            screen.update(snapshot, open ? tab : 0);
        } else if (open) {
            mc.m_91152_(new ConstructToolScreen(snapshot, tab));
        }
    }

    public static void clear() {
        state = null;
    }

    public static net.minecraft.core.BlockPos corner() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Returns null when no snapshot is held, when the level is absent or in another dimension,
        // or when the snapshot lacks a corner.
        if (state == null || mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().toString().equals(state.get("dimension").getAsString()) || !state.has("corner")) {
            return null;
        }
        com.google.gson.JsonArray p = state.getAsJsonArray("corner");
        // The corner array is read as x, y, z, so [4, 64, -2] becomes BlockPos(4, 64, -2).
        return new net.minecraft.core.BlockPos(p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt());
    }

    public static void onGui(net.minecraftforge.client.event.RenderGuiEvent.Post event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // The HUD is drawn only when no screen is open and only while one of the two checked item
        // stacks is the construct tool.
        if (state == null || mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) {
            return;
        }
        if (!mc.f_91074_.m_21205_().m_150930_(com.brinetec.modularmachinery.item.ModItems.CONSTRUCT_TOOL.get())
                && !mc.f_91074_.m_21206_().m_150930_(com.brinetec.modularmachinery.item.ModItems.CONSTRUCT_TOOL.get())) {
            return;
        }
        if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(state.get("dimension").getAsString())) {
            return;
        }
        net.minecraft.client.gui.GuiGraphics g = event.getGuiGraphics();
        // The HUD lines sit at y 8, 20 and 32, twelve pixels apart, with the corner line added
        // only when corner() returns a position.
        g.m_280430_(mc.f_91062_, net.minecraft.network.chat.Component.m_237110_("tool.modular_machinery_reborn.summary", state.get("count").getAsInt(), state.get("bounds").getAsString()), 8, 8, 0xFFFFFF);
        com.google.gson.JsonObject options = state.getAsJsonObject("options");
        // The mode and operation strings are appended to key prefixes, so a mode of "box" looks up
        // tool.modular_machinery_reborn.mode.box.
        g.m_280430_(mc.f_91062_, net.minecraft.network.chat.Component.m_237110_("tool.modular_machinery_reborn.hud", net.minecraft.network.chat.Component.m_237115_("tool.modular_machinery_reborn.mode." + options.get("mode").getAsString()), net.minecraft.network.chat.Component.m_237115_("tool.modular_machinery_reborn.operation." + options.get("operation").getAsString())), 8, 20, 0xDADADA);
        net.minecraft.core.BlockPos corner = corner();
        if (corner != null) {
            g.m_280430_(mc.f_91062_, net.minecraft.network.chat.Component.m_237110_("tool.modular_machinery_reborn.corner", corner.m_123344_()), 8, 32, 0x80FF80);
        }
    }
}
