/* Stand-in for Mojang's InputConstants: key identities and which keys are held down (set by the driver). */
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    private static final Set<Integer> HELD = new HashSet<>();
    /** UNKNOWN. */
    public static final Key f_84822_ = new Key(Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN);

    /** getKey: a key code wins over its scan code, as in the game. */
    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == GLFW.GLFW_KEY_UNKNOWN ? new Key(Type.SCANCODE, scanCode) : new Key(Type.KEYSYM, keyCode);
    }

    /** isKeyDown. */
    public static boolean m_84830_(long window, int key) {
        return HELD.contains(key);
    }

    /** Stand-in driver hook: presses or releases a key for isKeyDown (shift, control, alt...). */
    public static void setKeyDown(int key, boolean down) {
        if (down) {
            HELD.add(key);
        } else {
            HELD.remove(key);
        }
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        /** getOrCreate. */
        public Key m_84895_(int value) {
            return new Key(this, value);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        /** getType. */
        public Type m_84868_() {
            return type;
        }

        /** getValue. */
        public int m_84873_() {
            return value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
