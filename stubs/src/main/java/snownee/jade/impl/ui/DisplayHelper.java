/* Stand-in for Jade's DisplayHelper: plain text helpers behind IDisplayHelper. */
package snownee.jade.impl.ui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import snownee.jade.api.ui.IDisplayHelper;

public final class DisplayHelper implements IDisplayHelper {
    public static final DisplayHelper INSTANCE = new DisplayHelper();
    private static final String[] SUFFIXES = {"", "k", "M", "G", "T", "P", "E"};

    private DisplayHelper() {
    }

    @Override
    public MutableComponent stripColor(Component component) {
        // In this stub all styling is lost, since the text is flattened to a plain string; Jade's
        // own version drops only the colour.
        return Component.m_237113_(component.getString().replaceAll("\u00a7[0-9a-fk-orA-FK-OR]", ""));
    }

    @Override
    public String humanReadableNumber(double number, String unit, boolean marked) {
        DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        if (marked) {
            if (Math.abs(number) < 1000) {
                return format.format(number) + "m" + unit;
            }
            number /= 1000;
        }
        int index = 0;
        while (Math.abs(number) >= 1000 && index < SUFFIXES.length - 1) {
            number /= 1000;
            index++;
        }
        return format.format(number) + SUFFIXES[index] + unit;
    }
}
