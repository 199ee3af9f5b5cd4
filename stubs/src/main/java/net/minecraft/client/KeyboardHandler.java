/* Stand-in for Minecraft's KeyboardHandler: the system clipboard (held in memory here). */
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    /** getClipboard. */
    public String m_90876_() {
        return clipboard;
    }

    /** setClipboard. */
    public void m_90911_(String value) {
        clipboard = value == null ? "" : value;
    }
}
