/*
 * The JEI category listing every loaded machine definition as a structure preview. Each definition
 * is shown through one PreviewPanel (kept per definition, so turning, layer and page survive a page
 * flip), drawn over the whole recipe area. Its components are declared to JEI: the first page as 18
 * named slots on the panel's component cells and the rest as invisible inputs, so a component's
 * usage lookup finds the machine; a bound controller item is an invisible output, so its recipe
 * lookup does too. Seven more named slots, hidden at first, show the alternatives of the block
 * selected in the scene. PreviewIngredientSlots moves and fills those slots as the panel's page and
 * selection change. Clicks and JEI's keys go to the panel; the scene cycles block variants on a
 * 50 ms clock, as the panel would tick once a game tick.
 */
package com.brinetec.modularmachinery.client.jei;

import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.client.preview.PreviewLayout;
import com.brinetec.modularmachinery.client.preview.PreviewPanel;
import com.brinetec.modularmachinery.item.ModItems;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class StructurePreviewCategory implements IRecipeCategory<MachineDefinition> {
    static final RecipeType<MachineDefinition> TYPE =
            RecipeType.create("modular_machinery_reborn", "structure_preview", MachineDefinition.class);
    /** One panel tick per this many milliseconds of drawing, like one per game tick. */
    static final long TICK_MILLIS = 50L;

    private final IGuiHelper guiHelper;
    private final IDrawable background;
    @Nullable
    private IDrawable icon;
    private final Map<MachineDefinition, PreviewPanel> panels = Collections.synchronizedMap(new WeakHashMap<>());
    private final PreviewIngredientSlots.Layouts layouts = new PreviewIngredientSlots.Layouts();
    /** The slot set last bound to each panel, synced on every draw and input. */
    private final Map<PreviewPanel, PreviewIngredientSlots> boundSlots = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<PreviewPanel, Long> lastTick = Collections.synchronizedMap(new WeakHashMap<>());

    StructurePreviewCategory(IGuiHelper guiHelper) {
        this.guiHelper = guiHelper;
        this.background = guiHelper.createBlankDrawable(PreviewLayout.WIDTH, PreviewLayout.HEIGHT);
    }

    @Override
    public RecipeType<MachineDefinition> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.m_237115_("jei.modular_machinery_reborn.structure_preview");
    }

    @Override
    public IDrawable getBackground() {
        return background;
    }

    @Override
    public int getWidth() {
        return PreviewLayout.WIDTH;
    }

    @Override
    public int getHeight() {
        return PreviewLayout.HEIGHT;
    }

    /** The blank blueprint. */
    @Override
    public IDrawable getIcon() {
        if (icon == null) {
            icon = guiHelper.createDrawableItemStack(new ItemStack(ModItems.BLUEPRINT.get()));
        }
        return icon;
    }

    /** The panel showing a definition, made on first use. */
    PreviewPanel panel(MachineDefinition definition) {
        return panels.computeIfAbsent(definition, PreviewPanel::new);
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, MachineDefinition definition, IFocusGroup focuses) {
        PreviewPanel panel = panel(definition);
        List<ItemStack> components = panel.components();
        int shown = Math.min(components.size(), PreviewLayout.COMPONENTS_PER_PAGE);
        for (int i = 0; i < PreviewLayout.COMPONENTS_PER_PAGE; i++) {
            IRecipeSlotBuilder slot = builder.addSlot(RecipeIngredientRole.INPUT,
                            PreviewLayout.componentItemX(i), PreviewLayout.componentItemY(i))
                    .setSlotName(PreviewIngredientSlots.COMPONENT + i);
            if (i < shown) slot.addItemStack(components.get(i).m_41777_());
        }
        for (int i = 0; i < PreviewLayout.MAX_SELECTED; i++) {
            builder.addSlot(RecipeIngredientRole.RENDER_ONLY, PreviewIngredientSlots.HIDDEN, PreviewIngredientSlots.HIDDEN)
                    .setSlotName(PreviewIngredientSlots.SELECTED + i);
        }
        if (components.size() > shown) {
            builder.addInvisibleIngredients(RecipeIngredientRole.INPUT)
                    .addItemStacks(components.subList(shown, components.size()).stream().map(ItemStack::m_41777_).toList());
        }
        ItemStack controller = boundController(definition);
        if (!controller.m_41619_()) {
            builder.addInvisibleIngredients(RecipeIngredientRole.OUTPUT).addItemStack(controller);
        }
    }

    /** The controller item made for this machine, or empty when it only has the generic one. */
    private static ItemStack boundController(MachineDefinition definition) {
        try {
            Item item = ModBlocks.controllerItemFor(definition.id());
            return item == ModBlocks.MACHINE_CONTROLLER_ITEM.get() ? ItemStack.f_41583_ : new ItemStack(item);
        } catch (RuntimeException notRegistered) {
            return ItemStack.f_41583_;
        }
    }

    @Override
    public void onDisplayedIngredientsUpdate(MachineDefinition definition, List<IRecipeSlotDrawable> recipeSlots,
                                             IFocusGroup focuses) {
        PreviewPanel panel = panel(definition);
        PreviewIngredientSlots slots = layouts.get(panel, recipeSlots);
        if (slots != null) {
            boundSlots.put(panel, slots);
            slots.sync();
        }
    }

    @Override
    public void draw(MachineDefinition definition, IRecipeSlotsView recipeSlotsView, GuiGraphics graphics,
                     double mouseX, double mouseY) {
        PreviewPanel panel = panel(definition);
        advance(panel);
        sync(panel);
        panel.render(graphics, 0, 0, (int) mouseX, (int) mouseY);
    }

    /** Ticks the panel once per TICK_MILLIS since its last draw (at most a second's worth at once). */
    private void advance(PreviewPanel panel) {
        long now = Util.m_137550_();
        Long last = lastTick.get(panel);
        if (last == null) {
            lastTick.put(panel, now);
            return;
        }
        long ticks = (now - last) / TICK_MILLIS;
        if (ticks <= 0) return;
        for (long i = 0; i < Math.min(ticks, 20L); i++) panel.tick();
        lastTick.put(panel, last + ticks * TICK_MILLIS);
    }

    private void sync(PreviewPanel panel) {
        PreviewIngredientSlots slots = boundSlots.get(panel);
        if (slots != null) slots.sync();
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, MachineDefinition definition, IRecipeSlotsView recipeSlotsView,
                           double mouseX, double mouseY) {
        tooltip.addAll(panel(definition).tooltip(mouseX, mouseY));
    }

    /** Mouse buttons go to the panel's click handling, keys to its JEI show-recipe/show-uses keys. */
    @Override
    public boolean handleInput(MachineDefinition definition, double mouseX, double mouseY, InputConstants.Key input) {
        PreviewPanel panel = panel(definition);
        boolean handled = switch (input.m_84868_()) {
            case MOUSE -> panel.mouseClicked(mouseX, mouseY, input.m_84873_());
            case KEYSYM -> panel.keyPressed(input.m_84873_(), -1, mouseX, mouseY);
            case SCANCODE -> panel.keyPressed(-1, input.m_84873_(), mouseX, mouseY);
        };
        if (handled) sync(panel);
        return handled;
    }
}
