/*
 * Writes text the server asked for (ClipboardCopyPacket, e.g. from /mm-hand) to the system
 * clipboard through the client's keyboard handler. Null text is ignored.
 */
package com.brinetec.modularmachinery.client;

import net.minecraft.client.Minecraft;

public final class ClientClipboard {
    private ClientClipboard() {
    }

    public static void copy(String text) {
        if (text == null) {
            return;
        }
        Minecraft.m_91087_().f_91068_.m_90911_(text);
    }
}
