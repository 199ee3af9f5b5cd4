/*
 * Adds preview render statistics to the left column of the debug text. Nothing is shown unless the
 * option f_92063_ is set and PreviewRenderStats has samples at the current time; then come a blank
 * line, the block count with sample count, and the average and maximum milliseconds. A note is
 * added when the latest sample is over two seconds old. Statistics are cleared on logout.
 */
package com.brinetec.modularmachinery.client.preview;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;

public final class PreviewDebugOverlay {
    private PreviewDebugOverlay() {}

    public static void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
        if (!Minecraft.m_91087_().f_91066_.f_92063_) return;
        var sample = PreviewRenderStats.snapshot(Util.m_137550_());
        // No samples means no preview has rendered, so no empty lines are added.
        if (sample.samples() == 0) return;
        event.getLeft().add("");
        event.getLeft().add(Component.m_237110_(
                "gui.modular_machinery_reborn.preview.debug.blocks",
                sample.blocks(), sample.samples()).getString());
        // Locale.ROOT keeps a period as the decimal separator in every locale, so 1.234 shows as
        // "1.23".
        event.getLeft().add(Component.m_237110_(
                "gui.modular_machinery_reborn.preview.debug.time",
                String.format(Locale.ROOT, "%.2f", sample.averageMillis()),
                String.format(Locale.ROOT, "%.2f", sample.maximumMillis())).getString());
        // Ages are in milliseconds, so 2_000L is two seconds.
        if (sample.ageMillis() > 2_000L) {
            event.getLeft().add(Component.m_237115_(
                    "gui.modular_machinery_reborn.preview.debug.last").getString());
        }
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        PreviewRenderStats.clear();
    }
}
