/* Stand-in for Minecraft's AbstractWidget: a positioned, sized widget with a message, active/visible flags, focus
   and a tooltip; a valid click inside it calls onClick. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    /** width. */
    protected int f_93618_;
    /** height. */
    protected int f_93619_;
    private int x;
    private int y;
    private Component message;
    /** isHovered. */
    protected boolean f_93622_;
    /** active. */
    public boolean f_93623_ = true;
    /** visible. */
    public boolean f_93624_ = true;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) {
            return;
        }
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        // Unlike the game's AbstractWidget, which after renderWidget also shows the widget's
        // tooltip while it is hovered, this stub only stores the tooltip given to setTooltip and
        // never shows it.
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget. */
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** onClick. */
    public void m_5716_(double mouseX, double mouseY) { }

    /** onRelease. */
    public void m_7691_(double mouseX, double mouseY) { }

    /** onDrag. */
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) { }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_93623_ && f_93624_ && m_7972_(button) && m_93680_(mouseX, mouseY)) {
            m_7435_(Minecraft.m_91087_().m_91106_());
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (m_7972_(button)) {
            m_7691_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (m_7972_(button)) {
            m_7212_(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }

    /** isValidClickButton. */
    protected boolean m_7972_(int button) {
        return button == 0;
    }

    /** clicked. */
    protected boolean m_93680_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && inside(mouseX, mouseY);
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && inside(mouseX, mouseY);
    }

    private boolean inside(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    /** playDownSound. */
    public void m_7435_(SoundManager soundManager) {
        soundManager.playButtonClick();
    }

    /** isHovered. */
    public boolean m_274382_() {
        return f_93622_;
    }

    /** isHoveredOrFocused. */
    public boolean m_198029_() {
        return f_93622_ || focused;
    }

    /** isActive. */
    public boolean m_142518_() {
        return f_93624_ && f_93623_;
    }

    @Override
    public void m_93692_(boolean value) {
        focused = value;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    /** getX. */
    public int m_252754_() { return x; }

    /** getY. */
    public int m_252907_() { return y; }

    /** setX. */
    public void m_252865_(int value) { x = value; }

    /** setY. */
    public void m_253211_(int value) { y = value; }

    /** setPosition. */
    public void m_264152_(int newX, int newY) {
        x = newX;
        y = newY;
    }

    /** getWidth. */
    public int m_5711_() { return f_93618_; }

    /** getHeight. */
    public int m_93694_() { return f_93619_; }

    /** setWidth. */
    public void m_93674_(int value) { f_93618_ = value; }

    /** Forge's setHeight. */
    public void setHeight(int value) { f_93619_ = value; }

    /** setMessage. */
    public void m_93666_(Component value) { message = value; }

    /** getMessage. */
    public Component m_6035_() { return message; }

    /** setTooltip. */
    public void m_257544_(Tooltip value) { tooltip = value; }

    /** getTooltip. */
    public Tooltip m_278622_() { return tooltip; }
}
