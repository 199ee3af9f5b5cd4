/* Stand-in for Minecraft's Checkbox: a button that toggles its selected state. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractButton {
    private boolean selected;
    /**
     * Ignored here: the message is always drawn, unlike Minecraft, which hides it when this is
     * false.
     */
    private final boolean showLabel;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected) {
        this(x, y, width, height, message, selected, true);
    }

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected, boolean showLabel) {
        super(x, y, width, height, message);
        this.selected = selected;
        this.showLabel = showLabel;
    }

    @Override
    public void m_5691_() {
        selected = !selected;
    }

    /** selected. */
    public boolean m_93840_() {
        return selected;
    }
}
