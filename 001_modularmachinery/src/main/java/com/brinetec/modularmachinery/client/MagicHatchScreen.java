/*
 * Draws a magic hatch menu screen from filled rectangles and text alone. The background pass
 * paints a bordered panel and slot frames, then a fill bar for each amount read through
 * value(index): five labelled bars for WILL, one amount-over-capacity bar otherwise, plus extra
 * lines for LIFEESSENCE and AIR. The render pass adds a tooltip with the exact value over
 * whichever bar lies under the mouse, using the same geometry.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.magic.MagicFamily;
import com.brinetec.modularmachinery.magic.MagicHatchMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class MagicHatchScreen extends AbstractContainerScreen<MagicHatchMenu> {
    public MagicHatchScreen(MagicHatchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_;
        int y = f_97736_;
        // The panel is 176 by 166; two-pixel strips go along the top and left, then the right and
        // bottom, and the later pair covers the corners they share.
        graphics.m_280509_(x, y, x + 176, y + 166, 0xFFC6C6C6);
        graphics.m_280509_(x, y, x + 176, y + 2, 0xFFFFFFFF);
        graphics.m_280509_(x, y, x + 2, y + 166, 0xFFFFFFFF);
        graphics.m_280509_(x + 174, y, x + 176, y + 166, 0xFF555555);
        graphics.m_280509_(x, y + 164, x + 176, y + 166, 0xFF555555);
        for (Slot slot : f_97732_.f_38839_) {
            // Each of the three nested rectangles is drawn over the last, leaving a one-pixel edge
            // of the first on the top and left and of the second on the bottom and right.
            graphics.m_280509_(x + slot.f_40220_ - 1, y + slot.f_40221_ - 1, x + slot.f_40220_ + 17, y + slot.f_40221_ + 17, 0xFF555555);
            graphics.m_280509_(x + slot.f_40220_, y + slot.f_40221_, x + slot.f_40220_ + 17, y + slot.f_40221_ + 17, 0xFFFFFFFF);
            graphics.m_280509_(x + slot.f_40220_, y + slot.f_40221_, x + slot.f_40220_ + 16, y + slot.f_40221_ + 16, 0xFF8B8B8B);
        }
        MagicFamily family = f_97732_.hatch.family();
        int rows = family == MagicFamily.WILL ? 5 : 1;
        for (int row = 0; row < rows; row++) {
            int rowY = y + 20 + row * 10;
            double amount = f_97732_.hatch.value(row);
            // Index 5 is the capacity for every row. With amount 250 and capacity 1000, the ratio
            // is 0.25 and the bar is 39 of 156 pixels. A zero capacity gives an empty bar, and the
            // clamp keeps the bar inside its track.
            double capacity = f_97732_.hatch.value(5);
            double ratio = Math.max(0d, Math.min(1d, capacity > 0 ? amount / capacity : 0d));
            int width = (int) (156 * ratio);
            graphics.m_280509_(x + 10, rowY, x + 166, rowY + 8, 0xFF444444);
            graphics.m_280509_(x + 10, rowY, x + 10 + width, rowY + 8, family.color);
            // The row index picks the label suffix from this five-entry array, so rows and value
            // indices must stay aligned.
            String text = family == MagicFamily.WILL
                    ? Component.m_237115_("magic.modular_machinery_reborn.will."
                                    + new String[]{"default", "corrosive", "destructive", "vengeful", "steadfast"}[row])
                            .getString() + " " + format(amount)
                    : format(amount) + " / " + format(capacity);
            graphics.m_280056_(f_96547_, text, x + 12, rowY, 0xFFFFFFFF, true);
        }
        if (family == MagicFamily.LIFEESSENCE) {
            graphics.m_280614_(f_96547_, Component.m_237115_(f_97732_.hatch.boundOrb()
                    ? "gui.modular_machinery_reborn.magic.orb_bound"
                    : "gui.modular_machinery_reborn.magic.orb_unbound"), x + 8, y + 36, 0xFF404040, false);
        }
        if (family == MagicFamily.AIR) {
            graphics.m_280614_(f_96547_, Component.m_237110_("gui.modular_machinery_reborn.air.pressure",
                    new Object[]{format(f_97732_.hatch.value(1))}), x + 8, y + 36, 0xFF404040, false);
            graphics.m_280614_(f_96547_, Component.m_237110_("gui.modular_machinery_reborn.air.volume",
                    new Object[]{format(f_97732_.hatch.value(2))}), x + 8, y + 48, 0xFF404040, false);
            graphics.m_280614_(f_96547_, Component.m_237110_("gui.modular_machinery_reborn.air.limits",
                    new Object[]{format(f_97732_.hatch.value(4)), format(f_97732_.hatch.value(3))}), x + 8, y + 60, 0xFF404040, false);
        }
    }

    /**
     * Whole finite numbers use the compact formatter; other values keep three
     * decimals.
     */
    private static String format(double number) {
        // -2.0 passes both tests and becomes "-2", and 1.5 gives "1.500". NaN fails the equality
        // and infinities fail isFinite, so both go to String.format.
        if (number == Math.floor(number) && Double.isFinite(number)) {
            long whole = (long) number;
            return whole >= 0 ? GuiAmounts.compact(whole)
                    : compactSigned(whole);
        }
        return String.format(Locale.ROOT, "%,.3f", number);
    }

    /** Compact formatting extended to negative values. */
    private static String compactSigned(long value) {
        // Negating Long.MIN_VALUE would overflow, so Long.MAX_VALUE is used as its magnitude.
        // Magnitudes under 1000 are printed plainly.
        long magnitude = value == Long.MIN_VALUE ? Long.MAX_VALUE : -value;
        String body = magnitude < 1000 ? Long.toString(magnitude)
                : GuiAmounts.compact(magnitude);
        return "-" + body;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn before super and tooltips after it, so tooltips land on top.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
        int rows = f_97732_.hatch.family() == MagicFamily.WILL ? 5 : 1;
        // The hit area matches each bar, x 10 to 166 and an 8-pixel band per row. The tooltip
        // shows the raw double, unrounded.
        if (mouseX >= f_97735_ + 10 && mouseX < f_97735_ + 166) {
            for (int row = 0; row < rows; row++) {
                if (mouseY >= f_97736_ + 20 + row * 10 && mouseY < f_97736_ + 28 + row * 10) {
                    graphics.m_280557_(f_96547_,
                            Component.m_237113_(Double.toString(f_97732_.hatch.value(row))), mouseX, mouseY);
                }
            }
        }
    }
}
