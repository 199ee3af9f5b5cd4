/* Stand-in for Minecraft's KeyMapping: a named key binding with its pressed state and queued clicks. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Holds a key binding, its pressed state and queued clicks.
 */
public class KeyMapping {
    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.m_84895_(keyCode);
    }

    /** getName. */
    public String m_90860_() {
        return name;
    }

    /** getCategory. */
    public String m_90858_() {
        return category;
    }

    /** isDown. */
    public boolean m_90857_() {
        return isDown;
    }

    /** setDown: pressing queues a click. */
    public void m_7249_(boolean down) {
        // Here a press queues a click, unlike the game, where setDown only sets the state.
        if (down && !isDown) {
            clickCount++;
        }
        isDown = down;
    }

    /** consumeClick. */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** matches. */
    public boolean m_90832_(int keyCode, int scanCode) {
        return key.equals(InputConstants.m_84827_(keyCode, scanCode));
    }

    /** Forge's isActiveAndMatches. */
    public boolean isActiveAndMatches(InputConstants.Key keyCode) {
        return key.equals(keyCode);
    }

    /** Forge's getKey. */
    public InputConstants.Key getKey() {
        return key;
    }
}
