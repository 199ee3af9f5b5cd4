/*
 * A standard hatch's screen, drawn from filled rectangles and text. An item hatch shows its slots
 * above the player's inventory; a fluid hatch a tank gauge with the amount over the capacity in mB
 * and the fluid's name; an energy hatch an energy gauge with stored over capacity in the
 * configured display unit. All numbers come from the menu's synced values. An input hatch also
 * shows its input group and a button that opens the group input screen (menu button 0).
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.config.EnergyDisplay;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.menu.MachineHatchMenu;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.fluids.FluidStack;

public final class MachineHatchScreen extends PanelScreen<MachineHatchMenu> {
    private static final String KEY = "gui.modular_machinery_reborn.hatch.";
    /** The gauge: 16 pixels wide, as tall as the content rows, left of the text. */
    private static final int GAUGE_X = 8;
    private static final int GAUGE_WIDTH = 16;
    private static final int TEXT_X = 30;
    private static final int GROUP_BUTTON_WIDTH = 50;

    @Nullable
    private Button groupButton;

    public MachineHatchScreen(MachineHatchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 176;
        // Player inventory rows (3 x 18), the 4-pixel gap, the hotbar and a 7-pixel margin.
        f_97727_ = menu.playerInventoryY() + 83;
        f_97731_ = menu.playerInventoryY() - 11;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        groupButton = null;
        if (f_97732_.canGroupInput()) {
            // Sits at the title's right end; pressing it asks the server to open the group screen.
            groupButton = m_142416_(Button.m_253074_(Component.m_237115_(KEY + "group_config"), button -> {
                if (f_96541_ != null && f_96541_.f_91072_ != null) {
                    f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, MachineHatchMenu.BUTTON_GROUP_CONFIG);
                }
            }).m_252987_(f_97735_ + f_97726_ - 8 - GROUP_BUTTON_WIDTH, f_97736_ + 3, GROUP_BUTTON_WIDTH, 12).m_253136_());
        }
    }

    private int gaugeHeight() {
        return f_97732_.contentRows() * 18 - 2;
    }

    /** The lines beside the gauge (fluid or energy) or under the slots (group); empty for none. */
    public List<Component> infoLines() {
        List<Component> lines = new ArrayList<>();
        HatchKind.Family family = f_97732_.family();
        if (family == HatchKind.Family.FLUID) {
            FluidStack fluid = f_97732_.fluid();
            lines.add(fluid.isEmpty() ? Component.m_237115_(KEY + "fluid.empty") : fluid.getDisplayName());
            lines.add(Component.m_237110_(KEY + "fluid.amount",
                    GuiAmounts.exact(f_97732_.fluidAmount()), GuiAmounts.exact(f_97732_.fluidCapacity())));
        } else if (family == HatchKind.Family.ENERGY) {
            EnergyDisplay unit = ModConfig.energyDisplay();
            lines.add(Component.m_237110_(KEY + "energy.amount",
                    GuiAmounts.exact(unit.display(f_97732_.energyStored())),
                    GuiAmounts.exact(unit.display(f_97732_.energyCapacity())), unit.label()));
        }
        if (f_97732_.canGroupInput()) {
            lines.add(f_97732_.groupInput()
                    ? Component.m_237110_(KEY + "group", f_97732_.groupId())
                    : Component.m_237115_(KEY + "group.none"));
        }
        return lines;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawPanel(graphics);
        int x = f_97735_;
        int y = f_97736_;
        HatchKind.Family family = f_97732_.family();
        if (family == HatchKind.Family.ITEM) return;
        int top = y + MachineHatchMenu.CONTENT_Y;
        int height = gaugeHeight();
        graphics.m_280509_(x + GAUGE_X - 1, top - 1, x + GAUGE_X + GAUGE_WIDTH + 1, top + height + 1, 0xFF373737);
        graphics.m_280509_(x + GAUGE_X, top, x + GAUGE_X + GAUGE_WIDTH, top + height, 0xFF8B8B8B);
        if (family == HatchKind.Family.FLUID) {
            FluidStack fluid = f_97732_.fluid();
            int filled = GuiAmounts.filledPixels(f_97732_.fluidAmount(), f_97732_.fluidCapacity(), height);
            if (!fluid.isEmpty() && filled > 0) {
                GuiFluidRenderer.draw(graphics, fluid, x + GAUGE_X, top + height - filled, GAUGE_WIDTH, filled);
            }
        } else {
            int filled = GuiAmounts.filledPixels(f_97732_.energyStored(), f_97732_.energyCapacity(), height);
            if (filled > 0) {
                graphics.m_280509_(x + GAUGE_X, top + height - filled, x + GAUGE_X + GAUGE_WIDTH, top + height, 0xFFD03030);
            }
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        drawLabels(graphics);
        List<Component> lines = infoLines();
        if (f_97732_.family() == HatchKind.Family.ITEM) {
            // Item hatches have only the group line: right-aligned on the inventory label's row.
            for (Component line : lines) {
                graphics.m_280614_(f_96547_, line, f_97726_ - 8 - f_96547_.m_92852_(line), f_97731_, LABEL_COLOR, false);
            }
            return;
        }
        // Beside the gauge for fluid and energy hatches.
        for (int i = 0; i < lines.size(); i++) {
            graphics.m_280614_(f_96547_, lines.get(i), TEXT_X, MachineHatchMenu.CONTENT_Y + 2 + i * 10, LABEL_COLOR, false);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        HatchKind.Family family = f_97732_.family();
        int top = f_97736_ + MachineHatchMenu.CONTENT_Y;
        boolean overGauge = family != HatchKind.Family.ITEM
                && mouseX >= f_97735_ + GAUGE_X && mouseX < f_97735_ + GAUGE_X + GAUGE_WIDTH
                && mouseY >= top && mouseY < top + gaugeHeight();
        if (overGauge) {
            graphics.m_280666_(f_96547_, infoLines(), mouseX, mouseY);
        } else {
            m_280072_(graphics, mouseX, mouseY);
        }
    }
}
