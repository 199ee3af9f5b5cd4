/*
 * Draws the screen for a pattern provider block entity and turns mouse clicks on it into network
 * packets. Each frame paints the panel texture, then a 9 by 4 grid of pattern stacks read from the
 * menu's client-side list, then a work-mode button whose icon follows the menu's client work mode.
 * A click on the button sends a request for the next mode. A click on a grid cell sends either the
 * carried stack or a clear for that slot. The screen never edits patterns or the mode itself; it
 * only shows what the menu reports back.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.compat.ae2.MePatternProviderBlockEntity;
import com.brinetec.modularmachinery.menu.MePatternProviderMenu;
import com.brinetec.modularmachinery.network.MePatternPacket;
import com.brinetec.modularmachinery.network.MePatternProviderActionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class MePatternProviderScreen extends AbstractContainerScreen<MePatternProviderMenu> {

    private static final ResourceLocation PANEL =
            new ResourceLocation("modular_machinery_reborn", "textures/gui/mepatternprovider.png");

    /**
     * Grid geometry: 9 columns by 4 rows gives 36 slots on an 18-pixel pitch, each with a 16-pixel
     * hit area, and slot index is col + row * COLS.
     */
    private static final int GRID_X = 8;
    private static final int GRID_Y = 28;
    private static final int COLS = 9;
    private static final int ROWS = 4;

    // Mode button: top-right of the 256-wide panel.
    private static final int MODE_BTN_X = 233;
    /**
     * Button position is used both for drawing and for the click test in m_6375_, so changing it
     * moves both together.
     */
    private static final int MODE_BTN_Y = 7;
    // Icon UV per WorkMode ordinal.
    private static final int[][] MODE_ICON_UV = {
            {140, 196}, {176, 196}, {122, 196}
    };

    // Hover/down UV for the shared frame at FRAME_V.
    private static final int FRAME_HOVER_U = 212;
    private static final int FRAME_DOWN_U = 230;
    /**
     * Row at FRAME_V holds the shared frame; only the hover frame is drawn by the code here.
     */
    private static final int FRAME_V = 196;

    /**
     * The 256 by 196 values set here are the width and height that m_7286_ passes when it draws
     * the panel.
     */
    public MePatternProviderScreen(MePatternProviderMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 256;
        this.f_97727_ = 196;
        this.f_97731_ = 104;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: the base screen draws first, the grid and mode button go on top of it,
        // and the hovered inventory tooltip comes last so nothing covers it.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderPatterns(graphics, mouseX, mouseY);
        renderModeButton(graphics, mouseX, mouseY);
        // The hovered inventory slot's item tooltip.
        m_280072_(graphics, mouseX, mouseY);
    }

    private void renderModeButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = f_97735_ + MODE_BTN_X;
        int y = f_97736_ + MODE_BTN_Y;
        boolean hovered = mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16;
        MePatternProviderBlockEntity.WorkMode mode = f_97732_.clientWorkMode();
        // The mode's ordinal picks the icon row, so MODE_ICON_UV needs one entry for each WorkMode
        // constant in declaration order.
        int[] uv = MODE_ICON_UV[mode.ordinal()];
        graphics.m_280411_(PANEL, x, y, 16, 16, uv[0], uv[1], 16, 16, 256, 256);
        if (hovered) {
            // While hovered, the frame overlay is drawn over the icon, and the tooltip is shown at
            // the cursor.
            graphics.m_280411_(PANEL, x, y, 16, 16, FRAME_HOVER_U, FRAME_V, 16, 16, 256, 256);
            graphics.m_280677_(f_96547_, modeTooltip(), Optional.empty(), mouseX, mouseY);
        }
    }

    /**
     * Builds a header line, one line per mode with the localized current mark added only to the
     * active mode, and a closing line; for example, when the mode is CRAFTING_LOCK_MODE, only the
     * third line carries the mark.
     */
    private List<Component> modeTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("gui.modular_machinery_reborn.mepatternprovider.work_mode.desc"));
        MePatternProviderBlockEntity.WorkMode current = f_97732_.clientWorkMode();
        String currentMark = Component.m_237115_("gui.modular_machinery_reborn.mepatternprovider.current").getString();
        lines.add(Component.m_237115_("gui.modular_machinery_reborn.mepatternprovider.default.desc")
                .m_7220_(current == MePatternProviderBlockEntity.WorkMode.DEFAULT ? Component.m_237113_(currentMark) : Component.m_237119_()));
        lines.add(Component.m_237115_("gui.modular_machinery_reborn.mepatternprovider.crafting_lock_mode.desc")
                .m_7220_(current == MePatternProviderBlockEntity.WorkMode.CRAFTING_LOCK_MODE ? Component.m_237113_(currentMark) : Component.m_237119_()));
        lines.add(Component.m_237115_("gui.modular_machinery_reborn.mepatternprovider.enhanced_blocking_mode.desc")
                .m_7220_(current == MePatternProviderBlockEntity.WorkMode.ENHANCED_BLOCKING_MODE ? Component.m_237113_(currentMark) : Component.m_237119_()));
        lines.add(Component.m_237115_("gui.modular_machinery_reborn.mepatternprovider.not_ported.desc"));
        return lines;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(PANEL, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
    }

    private void renderPatterns(GuiGraphics graphics, int mouseX, int mouseY) {
        MePatternProviderBlockEntity provider = f_97732_.provider();
        // Without a provider the grid is not drawn at all, including its tooltips.
        if (provider == null) return;
        List<ItemStack> patterns = f_97732_.clientPatterns();
        int hovered = -1;
        // Example: slot 10 gives col 1, row 1, so it is drawn at offset 26, 46 from the panel
        // origin.
        for (int slot = 0; slot < COLS * ROWS; slot++) {
            int col = slot % COLS;
            int row = slot / COLS;
            int x = f_97735_ + GRID_X + col * 18;
            int y = f_97736_ + GRID_Y + row * 18;
            // Slots past the end of the list, and empty stacks, stay blank, but hovering over them
            // is still recorded.
            if (slot < patterns.size() && !patterns.get(slot).m_41619_()) {
                graphics.m_280480_(patterns.get(slot), x, y);
                graphics.m_280370_(f_96547_, patterns.get(slot), x, y);
            }
            if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
                hovered = slot;
            }
        }
        // The tooltip is shown only for a non-empty pattern under the cursor.
        if (hovered >= 0 && hovered < patterns.size() && !patterns.get(hovered).m_41619_()) {
            graphics.m_280153_(f_96547_, patterns.get(hovered), mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Mode button click.
        int btnRelX = (int) mouseX - f_97735_ - MODE_BTN_X;
        int btnRelY = (int) mouseY - f_97736_ - MODE_BTN_Y;
        // Only a left click counts here, and the click is consumed even without a provider, so it
        // never reaches the base screen.
        if (button == 0 && btnRelX >= 0 && btnRelY >= 0
                && btnRelX < 16 && btnRelY < 16) {
            MePatternProviderBlockEntity provider = f_97732_.provider();
            if (provider != null) {
                MePatternProviderBlockEntity.WorkMode[] modes = MePatternProviderBlockEntity.WorkMode.values();
                // The ordinal wraps around: with three modes, ordinal 2 goes to 0.
                int next = (f_97732_.clientWorkMode().ordinal() + 1) % modes.length;
                MePatternProviderActionPacket.sendSetMode(provider.m_58899_(), next);
            }
            return true;
        }
        int relX = (int) mouseX - f_97735_ - GRID_X;
        int relY = (int) mouseY - f_97736_ - GRID_Y;
        // The grid area is 162 by 72 pixels; clicks outside it fall through to the base screen.
        if (relX >= 0 && relY >= 0 && relX < COLS * 18 && relY < ROWS * 18) {
            int col = relX / 18;
            int row = relY / 18;
            // Gap pixels between cells go to the base screen; for example, relX 17 gives col 0 and
            // a remainder of 17, so it is treated as a gap.
            if (relX - col * 18 >= 16 || relY - row * 18 >= 16) {
                return super.m_6375_(mouseX, mouseY, button);
            }
            // Example: relX 40 and relY 20 give col 2, row 1, so slot 11.
            int slot = col + row * COLS;
            ModularMachineryReborn.LOGGER.info("[MM-PP] client click: slot={} button={} carried={}",
                    slot, button, f_97732_.m_142621_());
            ItemStack carried = f_97732_.m_142621_();
            MePatternProviderBlockEntity provider = f_97732_.provider();
            if (provider != null) {
                // A non-empty carried stack sets the slot whatever the button. With an empty hand,
                // only a right click clears the slot, and a left click does nothing but is still
                // consumed.
                if (!carried.m_41619_()) {
                    MePatternPacket.sendSet(provider.m_58899_(), slot, carried);
                } else if (button == 1) {
                    MePatternPacket.sendClear(provider.m_58899_(), slot);
                }
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        super.m_280003_(graphics, mouseX, mouseY);
    }
}
