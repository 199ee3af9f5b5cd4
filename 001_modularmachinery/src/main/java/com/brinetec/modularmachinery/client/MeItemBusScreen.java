/*
 * Draws the ME bus container screen and turns clicks and scrolls over its 4×4 grid into config
 * packets. Each background pass clears hoveredTooltip. It then draws the fluid strip, the gas
 * strip and the config marks, in that order, and each may set the tooltip, so the last one to
 * match the mouse wins. The grid is only active for an input bus. Left-click sets an item filter,
 * right-click marks a fluid or gas, and scrolling sends a MeConfigAmount click action for a slot
 * that already has a mark. Up to nine fluid tanks and nine gas tanks are drawn as gauges whose
 * geometry depends on whether the bus is input or output and whether gas tanks exist.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.block.MeBusAccess;
import com.brinetec.modularmachinery.block.MeFluidTanks;
import com.brinetec.modularmachinery.block.MeGasStorage;
import com.brinetec.modularmachinery.menu.MeConfigAmount;
import com.brinetec.modularmachinery.menu.MeItemBusMenu;
import com.brinetec.modularmachinery.network.MeFluidConfigPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;

public final class MeItemBusScreen extends AbstractContainerScreen<MeItemBusMenu> {

    /**
     * The input bus uses its own texture; the output bus reuses a texture from the ae2 namespace.
     */
    private static final ResourceLocation INPUT =
            new ResourceLocation("modular_machinery_reborn", "textures/gui/me_item_input_bus.png");
    private static final ResourceLocation OUTPUT = new ResourceLocation("ae2", "textures/guis/skychest.png");

    /**
     * Layout offsets in pixels, measured from f_97735_ and f_97736_.
     */
    private static final int GRID_X = 8;
    private static final int GRID_Y = 35;
    private static final int IN_STRIP_X = 81;
    private static final int GAUGE_W = 12;
    private static final int GAUGE_H = 8;
    private static final int OUT_STRIP_Y = 98;

    /**
     * Cached on first successful lookup; stays null while the hatch is not a MeBusAccess, so bus()
     * keeps retrying.
     */
    @Nullable
    private MeBusAccess bus;
    /**
     * Written during the background pass and read later in the same frame by m_88315_.
     */
    private List<Component> hoveredTooltip;

    public MeItemBusScreen(MeItemBusMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        // The input layout is taller (204 against 195), and its third value is 111 against 101.
        this.f_97727_ = menu.isInput() ? 204 : 195;
        this.f_97731_ = menu.isInput() ? 111 : 101;
    }

    @Nullable
    private MeBusAccess bus() {
        if (bus == null && f_97732_.hatch() instanceof MeBusAccess access) bus = access;
        return bus;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // A custom tooltip replaces the inherited m_280072_ call rather than adding to it.
        if (hoveredTooltip != null) graphics.m_280666_(f_96547_, hoveredTooltip, mouseX, mouseY);
        else m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(f_97732_.isInput() ? INPUT : OUTPUT, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
        // Cleared every frame so a tooltip never outlives the hover that set it.
        hoveredTooltip = null;
        renderFluidStrip(graphics, mouseX, mouseY);
        renderGasStrip(graphics, mouseX, mouseY);
        // Runs last, so a hovered grid slot's tooltip overrides any gauge tooltip.
        renderConfigMarks(graphics, mouseX, mouseY);
    }

    /** The 16 main-grid positions double as the (input only) filter slots. */
    private int configSlotAt(double mouseX, double mouseY) {
        // Returns -1 for an output bus or a gap. Example: relX 40, relY 20 gives col 2, row 1,
        // with in-cell offsets 4 and 2, so slot 6. relX 34 gives col 1 with offset 16, which is a
        // gap, so -1.
        if (!f_97732_.isInput()) return -1;
        int relX = (int) mouseX - f_97735_ - GRID_X;
        int relY = (int) mouseY - f_97736_ - GRID_Y;
        if (relX < 0 || relY < 0 || relX >= 4 * 18 || relY >= 4 * 18) return -1;
        int col = relX / 18;
        int row = relY / 18;
        if (relX - col * 18 >= 16 || relY - row * 18 >= 16) return -1; // in the gap between slots
        return col + row * 4;
    }

    private void renderConfigMarks(GuiGraphics graphics, int mouseX, int mouseY) {
        MeBusAccess bus = bus();
        if (bus == null || !f_97732_.isInput()) return;
        int hovered = configSlotAt(mouseX, mouseY);
        for (int slot = 0; slot < 16; slot++) {
            int x = f_97735_ + GRID_X + (slot % 4) * 18;
            int y = f_97736_ + GRID_Y + (slot / 4) * 18;
            ItemStack item = bus.configItemAt(slot);
            Fluid fluid = bus.fluidMarkAt(slot);
            MeGasStorage.Entry gas = bus.gasTanks() == null ? null : bus.gasTanks().mark(slot);
            // Precedence is item filter, then gas mark, then fluid mark; only one is drawn per
            // slot.
            if (item != null && !item.m_41619_()) {
                graphics.m_280480_(item, x, y);
                graphics.m_280370_(f_96547_, item, x, y);
            } else if (gas != null) {
                // OR-ing in 0xFF000000 forces the gas colour opaque; the swatch is 12×12, inset 2
                // px in the 16 px cell.
                graphics.m_280509_(x + 2, y + 2, x + 14, y + 14, 0xFF000000 | gas.color());
                drawAmountLabel(graphics, GuiAmounts.compact(gas.amount()), x, y);
            } else if (fluid != null) {
                drawFluidBlock(graphics, fluid, x + 2, y + 2, 12, 12);
                drawAmountLabel(graphics, GuiAmounts.compact(bus.fluidMarkAmount(slot)), x, y);
            }
            // Set for every mark type, including an empty slot, which gets the unfiltered line.
            if (slot == hovered) hoveredTooltip = configTooltip(bus, slot);
        }
    }

    private List<Component> configTooltip(MeBusAccess bus, int slot) {
        List<Component> lines = new ArrayList<>();
        ItemStack item = bus.configItemAt(slot);
        FluidStack fluid = bus.fluidMarkStackAt(slot);
        MeGasStorage.Entry gas = bus.gasTanks() == null ? null : bus.gasTanks().mark(slot);
        // Same precedence as renderConfigMarks, so the tooltip always describes the mark actually
        // drawn.
        if (item != null && !item.m_41619_()) {
            lines.add(item.m_41786_());
            lines.add(Component.m_237113_("× " + item.m_41613_()));
        } else if (gas != null) {
            lines.add(gas.name());
            lines.add(Component.m_237110_("screen.modular_machinery_reborn.me_bus.gas.target", gas.amount()));
            // Shown only with a gas mark when the bus reports no gas network.
            if (!bus.gasNetworkAvailable())
                lines.add(Component.m_237115_("screen.modular_machinery_reborn.me_bus.gas.requires_appmek"));
        } else if (!fluid.isEmpty()) {
            lines.add(fluid.getDisplayName());
            lines.add(Component.m_237113_(fluid.getAmount() + " mB"));
        } else {
            lines.add(Component.m_237115_("screen.modular_machinery_reborn.me_bus.fluid.unfiltered"));
        }
        lines.add(Component.m_237115_("screen.modular_machinery_reborn.me_bus.fluid.hint"));
        // The scroll hints appear only when scrolling would act, matching the check in m_6050_.
        if (MeConfigAmount.hasMark(bus, slot)) {
            lines.add(Component.m_237115_("screen.modular_machinery_reborn.me_bus.scroll.step"));
            lines.add(Component.m_237115_("screen.modular_machinery_reborn.me_bus.scroll.scale"));
        }
        return lines;
    }

    private void drawAmountLabel(GuiGraphics graphics, String label, int x, int y) {
        // Shrinks labels wider than 16 px to fit. Example: a 24 px label scales by 16/24 ≈ 0.67.
        // Math.max guards against an empty label dividing by zero.
        float scale = Math.min(1f, 16f / Math.max(1, f_96547_.m_92895_(label)));
        graphics.m_280168_().m_85836_();
        // The translate and scale are pushed and popped so they never leak into later drawing.
        graphics.m_280168_().m_252880_(x + 16, y + 8, 0f);
        graphics.m_280168_().m_85841_(scale, scale, 1f);
        // Drawing at minus the label width right-aligns the text so it ends at the cell's right
        // edge.
        graphics.m_280056_(f_96547_, label, -f_96547_.m_92895_(label), 0, 0xFFFFFF, true);
        graphics.m_280168_().m_85849_();
    }

    private static void drawFluidBlock(GuiGraphics graphics, Fluid fluid, int x, int y, int w, int h) {
        // An amount of 1 is used only to pick the fluid's look for the swatch.
        GuiFluidRenderer.draw(graphics, new FluidStack(fluid, 1), x, y, w, h);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        Component status = Component.m_237115_(f_97732_.meOnline()
                ? "screen.modular_machinery_reborn.me_bus.online"
                : "screen.modular_machinery_reborn.me_bus.offline");
        // The status is right-aligned 8 px from the edge. Example: a 40 px status gives statusX
        // 128, leaving the title 112 px.
        int statusX = f_97726_ - 8 - f_96547_.m_92852_(status);
        // The title is truncated so it doesn't collide with the status text.
        String caption = f_96539_.getString();
        if (f_96547_.m_92895_(caption) > statusX - 8 - 8) {
            // Trims to leave room for the ellipsis; Math.max keeps the width non-negative when the
            // status is very wide.
            caption = f_96547_.m_92834_(caption, Math.max(0, statusX - 8 - 8 - f_96547_.m_92895_("…"))) + "…";
        }
        graphics.m_280056_(f_96547_, caption, 8, 6, 0x404040, false);
        graphics.m_280614_(f_96547_, status, statusX, 6, f_97732_.meOnline() ? 0x308030 : 0x903030, false);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0x404040, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left-click sets the held item as filter (or clears); right-click marks the held fluid or gas (or clears).
        int slot = configSlotAt(mouseX, mouseY);
        // Any click inside the grid is consumed, even with a button other than 0 or 1.
        if (slot >= 0) {
            ItemStack carried = f_97732_.m_142621_();
            // Gas is looked up first in a carried container, then as an encoded gas item, so
            // either source counts.
            Optional<FluidStack> contained = FluidUtil.getFluidContained(carried);
            MeBusAccess access = bus();
            MeGasStorage.Entry gas = access == null || access.gasTanks() == null
                    ? null : access.gasTanks().containedGas(carried);
            if (gas == null && access != null) gas = access.encodedGas(carried);
            if (button == 0) {
                if (carried.m_41619_()) MeFluidConfigPacket.sendClear(slot);
                else MeFluidConfigPacket.sendItem(slot, carried, false);
            } else if (button == 1) {
                // On right-click gas wins over fluid, and an empty or non-fluid hand clears the
                // mark.
                if (gas != null) MeFluidConfigPacket.sendGas(slot, gas.id(), gas.amount());
                else if (contained.isPresent())
                    MeFluidConfigPacket.sendFluid(slot, contained.get().getFluid(), contained.get().getAmount());
                else MeFluidConfigPacket.sendClear(slot);
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int slot = configSlotAt(mouseX, mouseY);
        // Rejects NaN, infinite and zero deltas; needs a mark and a non-null f_96541_ and f_91072_
        // before sending.
        if (slot >= 0 && Double.isFinite(delta) && delta != 0
                && MeConfigAmount.hasMark(bus(), slot)
                && f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_,
                    MeConfigAmount.action(slot, delta > 0, m_96638_(), m_96637_()));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    // --- shared tank strip ---

    private int gaugeX(int slot) {
        // Input gauges stack in one column at IN_STRIP_X; output gauges sit side by side, 18 px
        // apart. Example: output slot 2 gives an offset of 8 + 36 + 1 = 45.
        return f_97735_ + (f_97732_.isInput() ? IN_STRIP_X : 8 + slot * 18) + 1;
    }

    private int gaugeY(int slot) {
        return f_97736_ + (f_97732_.isInput() ? GRID_Y + slot * 8 : OUT_STRIP_Y) + 1;
    }

    /** Horizontal: a vertical mini-tank per slot. Vertical: a wide tank per row. */
    private int gaugeWidth() {
        // Input gauges narrow to 5 px when gas tanks exist, leaving room for the gas column at
        // IN_STRIP_X + 9; otherwise they are 10 px.
        return f_97732_.isInput() ? bus() != null && bus().gasTanks() != null ? 5 : GAUGE_W - 2 : 16;
    }

    private int gaugeHeight() {
        // Output gauges are 12 px tall, or 5 px with gas, so the gas bar at OUT_STRIP_Y + 9 does
        // not overlap them.
        return f_97732_.isInput() ? GAUGE_H - 2 : bus() != null && bus().gasTanks() != null ? 5 : GAUGE_H + 4;
    }

    private int hoveredGauge(double mouseX, double mouseY) {
        MeBusAccess bus = bus();
        if (bus == null || bus.fluidTanks() == null) return -1;
        for (int slot = 0; slot < 9; slot++) {
            // Empty tanks are neither drawn nor hoverable, so the strip only shows tanks holding
            // fluid.
            if (bus.fluidTanks().getFluidInTank(slot).isEmpty()) continue;
            int x = gaugeX(slot);
            int y = gaugeY(slot);
            if (mouseX >= x && mouseX < x + gaugeWidth() && mouseY >= y && mouseY < y + gaugeHeight()) return slot;
        }
        return -1;
    }

    private void renderFluidStrip(GuiGraphics graphics, int mouseX, int mouseY) {
        MeBusAccess bus = bus();
        MeFluidTanks tanks = bus == null ? null : bus.fluidTanks();
        if (tanks == null) return;
        int hovered = hoveredGauge(mouseX, mouseY);
        for (int slot = 0; slot < 9; slot++) {
            FluidStack contents = tanks.getFluidInTank(slot);
            if (contents.isEmpty()) continue;
            int x = gaugeX(slot);
            int y = gaugeY(slot);
            int w = gaugeWidth();
            int h = gaugeHeight();
            // The 1 px border turns light when this gauge is hovered.
            graphics.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, hovered == slot ? 0xFFE0E0E0 : 0xFF606060);
            graphics.m_280509_(x, y, x + w, y + h, 0xFF101010);
            int fill = GuiAmounts.filledPixels(contents.getAmount(), tanks.getTankCapacity(slot), h);
            // Fills from the bottom up: the block starts at y + h − fill, with fill scaled from
            // amount over capacity to h pixels.
            drawFluidBlock(graphics, contents.getFluid(), x, y + h - fill, w, fill);
        }
        if (hovered >= 0) {
            FluidStack contents = tanks.getFluidInTank(hovered);
            List<Component> lines = new ArrayList<>();
            lines.add(contents.isEmpty()
                    ? Component.m_237115_("screen.modular_machinery_reborn.me_bus.fluid.empty")
                    : contents.getDisplayName());
            lines.add(Component.m_237113_(contents.getAmount() + " / " + tanks.getTankCapacity(hovered) + " mB"));
            hoveredTooltip = lines;
        }
    }

    private void renderGasStrip(GuiGraphics graphics, int mouseX, int mouseY) {
        MeBusAccess bus = bus();
        MeGasStorage tanks = bus == null ? null : bus.gasTanks();
        if (tanks == null) return;
        for (int tank = 0; tank < 9; tank++) {
            MeGasStorage.Entry gas = tanks.contents(tank);
            if (gas == null) continue;
            // The input gas column sits 9 px right of the fluid column, one 8 px row per tank;
            // output gas bars sit 9 px below OUT_STRIP_Y.
            int x = f_97735_ + (f_97732_.isInput() ? IN_STRIP_X + 9 : 9 + tank * 18);
            int y = f_97736_ + (f_97732_.isInput() ? GRID_Y + tank * 8 + 1 : OUT_STRIP_Y + 9);
            int w = f_97732_.isInput() ? 6 : 16;
            int h = f_97732_.isInput() ? 6 : 4;
            graphics.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF606060);
            graphics.m_280509_(x, y, x + w, y + h, 0xFF101010);
            // Gas gauges always scale against 8000, whatever the storage's own capacity.
            int fill = GuiAmounts.filledPixels(gas.amount(), 8000L, h);
            graphics.m_280509_(x, y + h - fill, x + w, y + h, 0xFF000000 | gas.color());
            // The gas hover test runs after the fluid strip, so a gas tooltip overrides a fluid
            // one.
            if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h) {
                hoveredTooltip = List.of(gas.name(),
                        Component.m_237113_(GuiAmounts.exact(gas.amount()) + " / "
                                + GuiAmounts.exact(8000L) + " mB"));
            }
        }
    }
}
