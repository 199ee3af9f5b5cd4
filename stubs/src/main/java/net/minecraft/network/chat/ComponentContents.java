/* Stand-in for Minecraft's ComponentContents: the own text of one component (without its siblings). */
package net.minecraft.network.chat;

public interface ComponentContents {
    ComponentContents f_237124_ = new ComponentContents() {
        @Override
        public String text() {
            return "";
        }

        @Override
        public String toString() {
            return "empty";
        }
    };

    /** The resolved plain text. */
    String text();
}
