/* Stand-in for Minecraft's SoundManager: plays nothing, counts the UI clicks asked for. */
package net.minecraft.client.sounds;

public class SoundManager {
    private int buttonClicks;

    /** The widget press click (the game plays the UI button sound). */
    public void playButtonClick() {
        buttonClicks++;
    }

    /** Stand-in read-back: UI clicks played so far. */
    public int buttonClicks() {
        return buttonClicks;
    }
}
