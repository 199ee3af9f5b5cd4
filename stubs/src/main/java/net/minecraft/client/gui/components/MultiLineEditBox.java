/* Stand-in for Minecraft's MultiLineEditBox: a multi-line text area with a character limit, a value listener,
   typing, Enter for new lines, deleting and cursor keys. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int cursor;
    private int characterLimit = Integer.MAX_VALUE;
    private int frame;
    private Consumer<String> valueListener = value -> { };

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    /** setCharacterLimit. */
    public void m_239313_(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Character limit cannot be negative");
        }
        characterLimit = limit;
    }

    /** setValueListener. */
    public void m_239273_(Consumer<String> listener) {
        valueListener = listener;
    }

    /** setValue. */
    public void m_240159_(String text) {
        value = truncate(text);
        cursor = value.length();
        valueListener.accept(value);
    }

    /** getValue. */
    public String m_239249_() {
        return value;
    }

    /** tick. */
    public void m_239213_() {
        frame++;
    }

    private String truncate(String text) {
        return text.length() > characterLimit ? text.substring(0, characterLimit) : text;
    }

    private void insert(String text) {
        // At the limit this cuts the end of the joined string, so existing text after the cursor
        // can be lost; Minecraft instead shortens only the inserted text.
        String result = truncate(value.substring(0, cursor) + text + value.substring(cursor));
        int added = result.length() - value.length();
        value = result;
        cursor = Math.min(value.length(), cursor + Math.max(0, added));
        valueListener.accept(value);
    }

    private void delete(int from, int to) {
        if (from < to) {
            value = value.substring(0, from) + value.substring(to);
            cursor = from;
            valueListener.accept(value);
        }
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (f_93624_ && m_93696_() && codePoint != '\u00a7' && codePoint >= ' ' && codePoint != 127) {
            insert(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93624_ || !m_93696_()) {
            return false;
        }
        if (Screen.m_96637_() && keyCode == GLFW.GLFW_KEY_V) {
            insert(Minecraft.m_91087_().f_91068_.m_90876_());
            return true;
        }
        if (Screen.m_96637_() && keyCode == GLFW.GLFW_KEY_C) {
            // Copies the whole value, as this stub keeps no selection; Minecraft copies only the
            // selected text.
            Minecraft.m_91087_().f_91068_.m_90911_(value);
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insert("\n");
            case GLFW.GLFW_KEY_BACKSPACE -> delete(Math.max(0, cursor - 1), cursor);
            case GLFW.GLFW_KEY_DELETE -> delete(cursor, Math.min(value.length(), cursor + 1));
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = Math.max(0, value.lastIndexOf('\n', Math.max(0, cursor - 1)) + 1);
            case GLFW.GLFW_KEY_END -> {
                int end = value.indexOf('\n', cursor);
                cursor = end < 0 ? value.length() : end;
            }
            // Up, Down and Ctrl+A end up here unhandled, unlike Minecraft, which moves between
            // lines and selects all.
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_93692_(true);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        String shown = value.isEmpty() ? placeholder.getString() : value;
        int y = m_252907_() + 4;
        for (String line : font.splitLines(shown, f_93618_ - 8)) {
            graphics.m_280056_(font, line, m_252754_() + 4, y, 0xE0E0E0, false);
            y += font.f_92710_;
        }
    }
}
