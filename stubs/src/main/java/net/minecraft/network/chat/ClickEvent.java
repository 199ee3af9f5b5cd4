/* Stand-in for Minecraft's ClickEvent: what clicking a piece of chat text does. */
package net.minecraft.network.chat;

import java.util.Objects;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    /** getAction. */
    public Action m_130622_() {
        return action;
    }

    /** getValue. */
    public String m_130623_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent e && action == e.action && Objects.equals(value, e.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    /** Stand-in for ClickEvent.Action. */
    public enum Action {
        OPEN_URL("open_url"), OPEN_FILE("open_file"), RUN_COMMAND("run_command"), SUGGEST_COMMAND("suggest_command"),
        CHANGE_PAGE("change_page"), COPY_TO_CLIPBOARD("copy_to_clipboard");

        private final String name;

        Action(String name) {
            this.name = name;
        }

        /** getName. */
        public String m_130649_() {
            return name;
        }

        /** getByName. */
        public static Action m_130645_(String name) {
            // Unlike Minecraft, whose click actions also carry a flag that keeps open_file from
            // being allowed from the server, the actions in this stub have no such flag.
            for (Action a : values()) {
                if (a.name.equals(name)) {
                    return a;
                }
            }
            return null;
        }
    }
}
