/* Stand-in for Minecraft's Screen: a GUI page that lays out its widgets in init, passes input to them (focus,
   Tab to move focus, Esc to close) and renders them. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    /** title. */
    protected final Component f_96539_;
    private final List<GuiEventListener> children = new ArrayList<>();
    /** renderables. */
    public final List<Renderable> f_169369_ = new ArrayList<>();
    /** minecraft. */
    protected Minecraft f_96541_;
    /** width. */
    public int f_96543_;
    /** height. */
    public int f_96544_;
    /** font. */
    protected Font f_96547_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** getTitle. */
    public Component m_96636_() {
        return f_96539_;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(f_169369_)) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && m_6913_()) {
            m_7379_();
            return true;
        }
        if (super.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            // Only Tab moves focus here. It cycles through the children that are not inactive
            // widgets, in the order they were added, and wraps at either end. The arrow keys,
            // which also move focus in the game's Screen, fall through and return false in this
            // stub.
            return moveFocus(!m_96638_());
        }
        return false;
    }

    private boolean moveFocus(boolean forward) {
        List<GuiEventListener> candidates = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (!(child instanceof AbstractWidget widget) || widget.m_142518_()) {
                candidates.add(child);
            }
        }
        if (candidates.isEmpty()) {
            return false;
        }
        int index = candidates.indexOf(m_7222_());
        int next = index < 0 ? (forward ? 0 : candidates.size() - 1)
                : Math.floorMod(index + (forward ? 1 : -1), candidates.size());
        m_7522_(candidates.get(next));
        return true;
    }

    /** shouldCloseOnEsc. */
    public boolean m_6913_() {
        return true;
    }

    /** onClose. */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** addRenderableWidget. */
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        f_169369_.add(widget);
        children.add(widget);
        return widget;
    }

    /** addRenderableOnly. */
    protected <T extends Renderable> T m_169394_(T renderable) {
        f_169369_.add(renderable);
        return renderable;
    }

    /** addWidget. */
    protected <T extends GuiEventListener> T m_7787_(T listener) {
        children.add(listener);
        return listener;
    }

    /** removeWidget. */
    protected void m_169411_(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) {
            f_169369_.remove(renderable);
        }
        children.remove(listener);
        if (m_7222_() == listener) {
            m_7522_(null);
        }
    }

    /** clearWidgets. */
    protected void m_169413_() {
        f_169369_.clear();
        children.clear();
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    /** init(Minecraft, width, height): takes the client, font and size, clears the widgets and runs init. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    /** init. */
    protected void m_7856_() { }

    /** rebuildWidgets. */
    protected void m_267719_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    /** resize. */
    public void m_6574_(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    /** setInitialFocus. */
    protected void m_264313_(GuiEventListener listener) {
        m_7522_(listener);
    }

    /** tick. */
    public void m_86600_() { }

    /** removed. */
    public void m_7861_() { }

    /** added. */
    public void m_142227_() { }

    /** isPauseScreen. */
    public boolean m_7043_() {
        return true;
    }

    /** renderBackground. */
    public void m_280273_(GuiGraphics graphics) { }

    /** hasControlDown. */
    public static boolean m_96637_() {
        // This always checks the Control keys, while the game's Screen checks the Command (super)
        // keys instead on macOS.
        return InputConstants.m_84830_(0L, GLFW.GLFW_KEY_LEFT_CONTROL) || InputConstants.m_84830_(0L, GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    /** hasShiftDown. */
    public static boolean m_96638_() {
        return InputConstants.m_84830_(0L, GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.m_84830_(0L, GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /** hasAltDown. */
    public static boolean m_96639_() {
        return InputConstants.m_84830_(0L, GLFW.GLFW_KEY_LEFT_ALT) || InputConstants.m_84830_(0L, GLFW.GLFW_KEY_RIGHT_ALT);
    }
}
