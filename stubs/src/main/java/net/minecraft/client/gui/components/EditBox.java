/* Stand-in for Minecraft's EditBox: a one-line text field with a value, cursor and selection, max length, filter,
   responder, focus and editability; typing, deleting, cursor keys and the clipboard work as in the game. */
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget implements Renderable {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int frame;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private boolean shiftPressed;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) {
            m_94144_(previous.m_94155_());
        }
    }

    /** setResponder. */
    public void m_94151_(Consumer<String> value) { responder = value; }

    /** setFilter. */
    public void m_94153_(Predicate<String> value) { filter = value; }

    /** tick. */
    public void m_94120_() { frame++; }

    /** setValue. */
    public void m_94144_(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            moveCursorToEnd();
            setHighlightPos(cursorPos);
            onValueChange(text);
        }
    }

    /** getValue. */
    public String m_94155_() { return value; }

    /** getHighlighted. */
    public String m_94173_() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /** insertText: replaces the selection with the text, cut to the max length, if the filter allows the result. */
    public void m_94164_(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() - (start - end);
        String insert = filterText(text);
        int length = insert.length();
        if (room < length) {
            insert = insert.substring(0, Math.max(0, room));
            length = insert.length();
        }
        String result = new StringBuilder(value).replace(start, end, insert).toString();
        if (filter.test(result)) {
            value = result;
            setCursorPosition(start + length);
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    private void deleteText(int count) {
        if (Screen.m_96637_()) {
            deleteWords(count);
        } else {
            deleteChars(count);
        }
    }

    /** deleteWords. */
    public void m_94176_(int count) {
        deleteWords(count);
    }

    private void deleteWords(int count) {
        if (!value.isEmpty()) {
            if (highlightPos != cursorPos) {
                m_94164_("");
            } else {
                deleteChars(getWordPosition(count) - cursorPos);
            }
        }
    }

    /** deleteChars. */
    public void m_94180_(int count) {
        deleteChars(count);
    }

    private void deleteChars(int count) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            m_94164_("");
            return;
        }
        // Steps by char, so a surrogate pair takes two presses, as it also does with the arrow
        // keys below; Minecraft steps by code point.
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start != end) {
            String result = new StringBuilder(value).delete(start, end).toString();
            if (filter.test(result)) {
                value = result;
                moveCursorTo(start);
                onValueChange(value);
            }
        }
    }

    private int getWordPosition(int count) {
        int pos = cursorPos;
        boolean back = count < 0;
        for (int i = 0; i < Math.abs(count); i++) {
            if (back) {
                while (pos > 0 && value.charAt(pos - 1) == ' ') pos--;
                while (pos > 0 && value.charAt(pos - 1) != ' ') pos--;
            } else {
                int length = value.length();
                pos = value.indexOf(' ', pos);
                if (pos == -1) {
                    pos = length;
                } else {
                    while (pos < length && value.charAt(pos) == ' ') pos++;
                }
            }
        }
        return pos;
    }

    private void moveCursor(int delta) {
        moveCursorTo(Math.max(0, Math.min(value.length(), cursorPos + delta)));
    }

    /** moveCursorTo. */
    public void m_94192_(int pos) {
        moveCursorTo(pos);
    }

    private void moveCursorTo(int pos) {
        setCursorPosition(pos);
        if (!shiftPressed) {
            setHighlightPos(cursorPos);
        }
    }

    /** setCursorPosition. */
    public void m_94196_(int pos) {
        setCursorPosition(pos);
    }

    private void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    private void moveCursorToEnd() {
        moveCursorTo(value.length());
    }

    /** getCursorPosition. */
    public int m_94207_() { return cursorPos; }

    /** setHighlightPos. */
    public void m_94208_(int pos) { setHighlightPos(pos); }

    private void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_94204_()) {
            return false;
        }
        shiftPressed = Screen.m_96638_();
        boolean control = Screen.m_96637_() && !Screen.m_96638_() && !Screen.m_96639_();
        if (control && keyCode == GLFW.GLFW_KEY_A) {
            moveCursorToEnd();
            setHighlightPos(0);
            return true;
        }
        if (control && keyCode == GLFW.GLFW_KEY_C) {
            Minecraft.m_91087_().f_91068_.m_90911_(m_94173_());
            return true;
        }
        if (control && keyCode == GLFW.GLFW_KEY_V) {
            if (isEditable) {
                m_94164_(Minecraft.m_91087_().f_91068_.m_90876_());
            }
            return true;
        }
        if (control && keyCode == GLFW.GLFW_KEY_X) {
            Minecraft.m_91087_().f_91068_.m_90911_(m_94173_());
            if (isEditable) {
                m_94164_("");
            }
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> {
                if (isEditable) {
                    shiftPressed = false;
                    deleteText(keyCode == GLFW.GLFW_KEY_BACKSPACE ? -1 : 1);
                    shiftPressed = Screen.m_96638_();
                }
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                moveCursorTo(Screen.m_96637_() ? getWordPosition(1) : Math.min(value.length(), cursorPos + 1));
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                moveCursorTo(Screen.m_96637_() ? getWordPosition(-1) : Math.max(0, cursorPos - 1));
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                moveCursorTo(0);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                moveCursorToEnd();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** canConsumeInput. */
    public boolean m_94204_() {
        return f_93624_ && m_93696_() && isEditable;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!m_94204_()) {
            return false;
        }
        if (isAllowedChatCharacter(codePoint)) {
            if (isEditable) {
                m_94164_(Character.toString(codePoint));
            }
            return true;
        }
        return false;
    }

    /** A click inside puts the cursor under the mouse and takes the focus. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_93692_(true);
        int offset = (int) Math.floor(mouseX) - m_252754_() - (bordered ? 4 : 0);
        // The offset counts from the first character, because this stub keeps no scroll position;
        // Minecraft measures from the first visible character of a scrolled field.
        moveCursorTo(font.m_92834_(value, Math.max(0, offset)).length());
    }

    @Override
    public void m_93692_(boolean focused) {
        if (canLoseFocus || focused) {
            super.m_93692_(focused);
            if (focused) {
                frame = 0;
            }
        }
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!value.isEmpty() || hint == null) {
            // Draws only the text, always in textColor; Minecraft also draws the border, cursor,
            // selection and hint, and uses a grey colour when the field is not editable.
            graphics.m_280056_(font, value, m_252754_() + 4, m_252907_() + (f_93619_ - 8) / 2, textColor, true);
        }
    }

    /** setMaxLength. */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    /** getMaxLength. */
    public int m_94216_() { return maxLength; }

    /** setBordered. */
    public void m_94182_(boolean value) { bordered = value; }

    /** setTextColor. */
    public void m_94202_(int color) { textColor = color; }

    /** setCanLoseFocus. */
    public void m_94190_(boolean value) { canLoseFocus = value; }

    /** setEditable. */
    public void m_94186_(boolean value) { isEditable = value; }

    /** isVisible. */
    public boolean m_94213_() { return f_93624_; }

    /** setVisible. */
    public void m_94194_(boolean value) { f_93624_ = value; }

    /** setHint. */
    public void m_257771_(Component value) { hint = value; }

    /** Stand-in read-back: the text colour. */
    public int textColor() { return textColor; }

    /** Stand-in read-back: whether the field takes edits. */
    public boolean isEditable() { return isEditable; }

    private static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
