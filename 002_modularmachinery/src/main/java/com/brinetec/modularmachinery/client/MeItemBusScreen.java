/*
 * Draws the ME bus screen and handles its input, choosing background, size and layout from whether
 * the menu is an input or an output bus. Each frame, the status line, the fluid gauge strip and,
 * on input buses only, a four-column config grid are drawn over the standard container rendering.
 * The bus behind the menu is found lazily through bus() and then cached. A click on a config slot
 * becomes a MeFluidConfigPacket message instead of a slot interaction. Hovering a config slot or a
 * non-empty gauge shows that element's own tooltip.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.block.MeBusAccess;
import com.brinetec.modularmachinery.block.MeFluidTanks;
import com.brinetec.modularmachinery.menu.MeItemBusMenu;
import com.brinetec.modularmachinery.network.MeFluidConfigPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;

/**
 * Screen for the ME item input and output buses.
 */
public final class MeItemBusScreen extends AbstractContainerScreen<MeItemBusMenu> {

    private static final ResourceLocation INPUT =
            new ResourceLocation("modular_machinery_reborn", "textures/gui/me_item_input_bus.png");
    private static final ResourceLocation OUTPUT =
            new ResourceLocation("ae2", "textures/guis/skychest.png");
    /**
     * Pixel offsets inside the panel. The config grid starts at GRID_X, GRID_Y with an 18-pixel
     * pitch. Input gauges stack downward at IN_STRIP_X, one every GAUGE_H pixels, and output
     * gauges sit in one row at OUT_STRIP_Y.
     */
    private static final int GRID_X = 8;
    private static final int GRID_Y = 35;
    private static final int IN_STRIP_X = 81;
    private static final int GAUGE_W = 12;
    private static final int GAUGE_H = 8;
    private static final int OUT_STRIP_Y = 98;

    /**
     * Set by bus() on its first successful lookup and kept afterwards.
     */
    @Nullable private MeBusAccess bus;

    public MeItemBusScreen(MeItemBusMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Input buses get 204 and 111, output buses 195 and 101. m_7286_ draws the background over
        // f_97726_ by f_97727_, so these values decide how much of the chosen texture is shown.
        this.f_97726_ = 176;
        this.f_97727_ = menu.isInput() ? 204 : 195;
        this.f_97731_ = menu.isInput() ? 111 : 101;
    }

    @Nullable
    private MeBusAccess bus() {
        // Retried on every call until the hatch is a MeBusAccess; after that the cached value is
        // returned without checking the hatch again.
        if (bus == null && f_97732_.hatch() instanceof MeBusAccess access) bus = access;
        return bus;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Base rendering runs first, so the status text, gauges and config marks drawn below
        // appear on top of the slots and background.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Draw the ME online status right-aligned at the top of the panel.
        Component title = Component.m_237115_(f_97732_.meOnline()
                ? "screen.modular_machinery_reborn.me_bus.online"
                : "screen.modular_machinery_reborn.me_bus.offline");
        int color = f_97732_.meOnline() ? 0x308030 : 0x903030;
        // Right-aligned: subtracting the text width makes the text end 8 pixels short of f_97735_
        // + f_97726_.
        graphics.m_280614_(this.f_96547_, title, this.f_97735_ + this.f_97726_ - 8 - this.f_96547_.m_92852_(title),
                this.f_97736_ + 6, color, false);
        renderFluidStrip(graphics, mouseX, mouseY);
        renderConfigMarks(graphics, mouseX, mouseY);
        // The hovered slot's item tooltip; a config slot shows its own tooltip instead.
        if (configSlotAt(mouseX, mouseY) < 0) m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(f_97732_.isInput() ? INPUT : OUTPUT, this.f_97735_, this.f_97736_, 0, 0,
                this.f_97726_, this.f_97727_);
    }

    private int configSlotAt(double mouseX, double mouseY) {
        // Output buses have no config grid, so every point maps to -1, meaning no slot.
        if (!f_97732_.isInput()) return -1;
        int relX = (int) mouseX - this.f_97735_ - GRID_X;
        int relY = (int) mouseY - this.f_97736_ - GRID_Y;
        // The grid covers 72 by 72 pixels, which is four 18-pixel cells per axis. So col and row
        // run 0..3, and the result runs 0..15 in row-major order.
        if (relX < 0 || relY < 0 || relX >= 9 * 8 || relY >= 9 * 8) return -1;
        int col = relX / 18;
        int row = relY / 18;
        // Example: a point 20 pixels into the grid gives col 1 with a remainder of 2, which is
        // inside the cell. At 17 pixels, col is 0 with a remainder of 17, which falls in the
        // 2-pixel gap, so the result is -1.
        if (relX - col * 18 >= 16 || relY - row * 18 >= 16) return -1; // dead space between slots
        return col + row * 4;
    }

    /** Ghost item/fluid marks over the config slots; blank slots accept an item or fluid. */
    private void renderConfigMarks(GuiGraphics graphics, int mouseX, int mouseY) {
        MeBusAccess bus = bus();
        if (bus == null || !f_97732_.isInput()) return;
        int hovered = configSlotAt(mouseX, mouseY);
        // Same mapping as configSlotAt: slot 5 is drawn at column 1, row 1.
        for (int slot = 0; slot < MeItemBusMenu.CONFIG_SLOTS; slot++) {
            int x = this.f_97735_ + GRID_X + (slot % 4) * 18;
            int y = this.f_97736_ + GRID_Y + (slot / 4) * 18;
            ItemStack item = bus.configItemAt(slot);
            Fluid fluid = bus.fluidMarkAt(slot);
            // An item mark takes precedence over a fluid mark; a slot with neither draws nothing
            // but can still show its tooltip.
            if (item != null && !item.m_41619_()) {
                graphics.m_280480_(item, x, y);
                graphics.m_280370_(this.f_96547_, item, x, y);
            } else if (fluid != null) {
                // Inset by 2 pixels so the 12 by 12 block sits centered in the 16-pixel cell.
                drawFluidBlock(graphics, fluid, x + 2, y + 2, 12, 12);
                String label = amountLabel(bus.fluidMarkAmount(slot));
                graphics.m_280056_(this.f_96547_, label, x + 16 - this.f_96547_.m_92895_(label), y + 8,
                        0xFFFFFF, true);
            }
            if (slot == hovered) {
                // Drawn only for the hovered slot; m_88315_ skips the item tooltip whenever the
                // mouse is over a config slot, so the two never overlap.
                graphics.m_280666_(this.f_96547_, configTooltip(bus, slot), mouseX, mouseY);
            }
        }
    }

    private List<Component> configTooltip(MeBusAccess bus, int slot) {
        List<Component> lines = new ArrayList<>();
        ItemStack item = bus.configItemAt(slot);
        Fluid fluid = bus.fluidMarkAt(slot);
        // Same precedence as renderConfigMarks: item first, then fluid, otherwise the unfiltered
        // text. The hint line is appended in every case.
        if (item != null && !item.m_41619_()) {
            lines.add(item.m_41786_());
            lines.add(Component.m_237113_("× " + item.m_41613_()));
        } else if (fluid != null) {
            // A 1 mB stack exists only to obtain the fluid's display name.
            lines.add(new net.minecraftforge.fluids.FluidStack(fluid, 1).getDisplayName());
            lines.add(Component.m_237113_(bus.fluidMarkAmount(slot) + " mB"));
        } else {
            lines.add(Component.m_237115_("screen.modular_machinery_reborn.me_bus.fluid.unfiltered"));
        }
        lines.add(Component.m_237115_("screen.modular_machinery_reborn.me_bus.fluid.hint"));
        return lines;
    }

    /** Fill a rect with the fluid's tint color, or draw its still sprite if it has no tint. */
    private static void drawFluidBlock(GuiGraphics graphics, Fluid fluid, int x, int y, int w, int h) {
        IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(fluid);
        int tint = ext.getTintColor(new net.minecraftforge.fluids.FluidStack(fluid, 1));
        // Opaque white, 0xFFFFFFFF, counts as no tint. Any other value is drawn with its alpha
        // forced to full, so 0x803F76E4 becomes 0xFF3F76E4.
        if (tint != 0xFFFFFFFF) {
            graphics.m_280509_(x, y, x + w, y + h, 0xFF000000 | tint);
            return;
        }
        ResourceLocation still = ext.getStillTexture();
        if (still != null) {
            // The still texture names a sprite on the block atlas, not a texture file of its own.
            TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(still);
            graphics.m_280159_(x, y, 0, w, h, sprite);
        } else {
            // With neither a tint nor a still texture, a plain grey block is drawn in its place.
            graphics.m_280509_(x, y, x + w, y + h, 0xFF808080);
        }
    }

    private String amountLabel(int amount) {
        // Only exact multiples of 1000 are shortened: 2000 gives "2k", while 1500 gives "1500" and
        // 0 gives "0".
        return amount >= 1000 && amount % 1000 == 0 ? (amount / 1000) + "k" : String.valueOf(amount);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int slot = configSlotAt(mouseX, mouseY);
        // A click on a config slot always returns true, so super never handles it. Clicks anywhere
        // else keep the normal container behaviour.
        if (slot >= 0) {
            ItemStack carried = f_97732_.m_142621_();
            Optional<FluidStack> contained = FluidUtil.getFluidContained(carried);
            // With an empty hand, a left click clears the slot; otherwise the carried stack is
            // sent as an item mark.
            if (button == 0) { // left: filter by carried stack
                if (carried.m_41619_()) MeFluidConfigPacket.sendClear(slot);
                else MeFluidConfigPacket.sendItem(slot, carried, false);
            } else if (contained.isPresent()) { // right: filter by carried container's fluid
                MeFluidConfigPacket.sendFluid(slot, contained.get().getFluid(), contained.get().getAmount());
            } else {
                MeFluidConfigPacket.sendClear(slot);
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private int gaugeX(int slot) {
        // The +1 places the fill inside the one-pixel border that renderFluidStrip draws. Input
        // gauges share one x position, while output gauges sit side by side 18 pixels apart,
        // starting 8 pixels in.
        return this.f_97735_ + (f_97732_.isInput() ? IN_STRIP_X : 8 + slot * 18) + 1;
    }

    private int gaugeY(int slot) {
        // Input gauges stack every GAUGE_H pixels: slot 2 starts GRID_Y + 16 = 51 pixels down,
        // before the +1 inset.
        return this.f_97736_ + (f_97732_.isInput() ? GRID_Y + slot * GAUGE_H : OUT_STRIP_Y) + 1;
    }

    /**
     * Input gauges are 10 by 6 and output gauges 16 by 12. Adding the border, each input gauge
     * fills exactly its GAUGE_H = 8 rows.
     */
    private int gaugeWidth() { return f_97732_.isInput() ? GAUGE_W - 2 : 16; }

    private int gaugeHeight() { return f_97732_.isInput() ? 6 : 12; }

    private int hoveredGauge(double mouseX, double mouseY) {
        MeBusAccess bus = bus();
        if (bus == null || bus.fluidTanks() == null) return -1;
        for (int slot = 0; slot < MeFluidTanks.SLOTS; slot++) {
            // Empty tanks draw no gauge, so they cannot be hovered either; the first gauge under
            // the mouse wins.
            if (bus.fluidTanks().getFluidInTank(slot).isEmpty()) continue;
            int x = gaugeX(slot);
            int y = gaugeY(slot);
            if (mouseX >= x && mouseX < x + gaugeWidth() && mouseY >= y && mouseY < y + gaugeHeight()) {
                return slot;
            }
        }
        return -1;
    }

    /** The fluid buffer strip of an input or output bus. */
    private void renderFluidStrip(GuiGraphics graphics, int mouseX, int mouseY) {
        MeBusAccess bus = bus();
        MeFluidTanks tanks = bus == null ? null : bus.fluidTanks();
        if (tanks == null) return;
        int hovered = hoveredGauge(mouseX, mouseY);
        for (int slot = 0; slot < MeFluidTanks.SLOTS; slot++) {
            FluidStack contents = tanks.getFluidInTank(slot);
            if (contents.isEmpty()) continue;
            int x = gaugeX(slot);
            int y = gaugeY(slot);
            int w = gaugeWidth();
            int h = gaugeHeight();
            // The border rectangle is one pixel larger than the gauge on every side and turns
            // light grey while hovered.
            graphics.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1,
                    hovered == slot ? 0xFFE0E0E0 : 0xFF606060); // gauge border, highlighted on hover
            graphics.m_280509_(x, y, x + w, y + h, 0xFF101010);
            // The fill height uses integer math with a minimum of 1 pixel, so any non-empty tank
            // stays visible. For example, 500 mB in a 4000 mB tank with h = 6 gives 6*500/4000 =
            // 0, which is raised to 1.
            int fill = Math.max(1, h * contents.getAmount() / tanks.getTankCapacity(slot));
            // Offsetting y by h - fill makes the fluid rise from the bottom of the gauge.
            drawFluidBlock(graphics, contents.getFluid(), x, y + (h - fill), w, fill);
        }
        // Drawn after the loop so the tooltip appears above every gauge. Its second line shows
        // amount over capacity, for example 500 / 4000 mB.
        if (hovered >= 0) {
            FluidStack contents = tanks.getFluidInTank(hovered);
            List<Component> lines = new ArrayList<>();
            lines.add(contents.isEmpty()
                    ? Component.m_237115_("screen.modular_machinery_reborn.me_bus.fluid.empty")
                    : contents.getDisplayName());
            lines.add(Component.m_237113_(contents.getAmount() + " / " + tanks.getTankCapacity(hovered) + " mB"));
            graphics.m_280677_(this.f_96547_, lines, java.util.Optional.empty(), mouseX, mouseY);
        }
    }
}
