/* Stand-in for Jade's IDisplayHelper: text helpers for tooltips. */
package snownee.jade.api.ui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import snownee.jade.impl.ui.DisplayHelper;

public interface IDisplayHelper {
    static IDisplayHelper get() {
        return DisplayHelper.INSTANCE;
    }

    /** The same text with its colours removed. */
    MutableComponent stripColor(Component component);

    /** A number with a unit, e.g. "1.5k FE" (or the full number when {@code unitOnly} is false). */
    String humanReadableNumber(double number, String unit, boolean marked);
}
