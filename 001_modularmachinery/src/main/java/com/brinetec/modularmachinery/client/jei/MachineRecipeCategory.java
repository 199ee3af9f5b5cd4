/*
 * The JEI category of one machine id: its recipes, laid out by MachineRecipeLayout. Items and
 * fluids become JEI slots (so JEI's recipe and usage lookups find them), with tooltip lines for
 * chance, amount range, per-tick totals, selector tag and script tooltip. Gas and other magic
 * requirements are drawn as tanks, mana and aura as bars, and everything else as text lines; their
 * tooltips come from getTooltip. The arrow fills over the recipe time. Every recipe of the category
 * shares one frame, computed from the recipes handed in at registration.
 */
package com.brinetec.modularmachinery.client.jei;

import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.magic.MagicRequirement;
import com.brinetec.modularmachinery.recipe.CatalystRequirement;
import com.brinetec.modularmachinery.recipe.FluidRequirement;
import com.brinetec.modularmachinery.recipe.IOType;
import com.brinetec.modularmachinery.recipe.IngredientArrayRequirement;
import com.brinetec.modularmachinery.recipe.ItemRequirement;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.MachineRequirement;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import mezz.jei.api.forge.ForgeTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/**
 * Each recipe's layout and widget drawables are built once by view and cached in views, and
 * setRecipe, draw and getTooltip all read the same View, so slot positions, drawn widgets and
 * tooltip hit areas agree.
 */
final class MachineRecipeCategory implements IRecipeCategory<MachineRecipe> {
    private static final int TEXT_COLOR = 0x404040;
    private static final int CELL_TEXT_COLOR = 0xFFFFFF;

    private final IGuiHelper guiHelper;
    private final ResourceLocation machineId;
    @Nullable
    private final MachineDefinition machine;
    private final MachineRecipeLayout.Frame frame;
    private final IDrawable background;
    @Nullable
    private IDrawable icon;
    /** Layout and widget drawables per recipe, built on first use. */
    private final Map<MachineRecipe, View> views = Collections.synchronizedMap(new WeakHashMap<>());

    /** The placed recipe and, index-aligned with its widgets, the drawable of each (null for slots). */
    private record View(MachineRecipeLayout layout, List<IDrawable> drawables) {
    }

    /** machine is null when the id is only named by recipes. */
    MachineRecipeCategory(IGuiHelper guiHelper, ResourceLocation machineId, @Nullable MachineDefinition machine,
                          List<MachineRecipe> recipes) {
        this.guiHelper = guiHelper;
        this.machineId = machineId;
        this.machine = machine;
        // The frame spans every recipe given at registration, so all pages share one size and
        // arrow position; background, getWidth and getHeight all use it.
        this.frame = MachineRecipeLayout.frame(recipes);
        this.background = guiHelper.createBlankDrawable(frame.width(), frame.height());
    }

    @Override
    public RecipeType<MachineRecipe> getRecipeType() {
        return ModularMachineryJeiPlugin.typeFor(machineId);
    }

    @Override
    public Component getTitle() {
        // Falls back to the id text when no definition exists for the id.
        return machine != null ? machine.displayName() : Component.m_237113_(machineId.toString());
    }

    @Override
    public IDrawable getBackground() {
        return background;
    }

    @Override
    public int getWidth() {
        return frame.width();
    }

    @Override
    public int getHeight() {
        return frame.height();
    }

    /** The machine's controller item (the generic controller when it has no bound one). */
    @Override
    public IDrawable getIcon() {
        // Created on the first call and reused on every later one.
        if (icon == null) {
            icon = guiHelper.createDrawableItemStack(new ItemStack(ModBlocks.controllerItemFor(machineId)));
        }
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, MachineRecipe recipe, IFocusGroup focuses) {
        MachineRecipeLayout layout = view(recipe).layout();
        for (MachineRecipeLayout.Placed placed : layout.placed()) {
            MachineRequirement requirement = placed.requirement();
            // Only ITEM and FLUID widgets become JEI slots; TANK, MANA and AURA widgets are drawn
            // in draw and get their tooltips from getTooltip.
            if (placed.widget() != MachineRecipeLayout.Widget.ITEM && placed.widget() != MachineRecipeLayout.Widget.FLUID) {
                continue;
            }
            // Any ioType other than INPUT is given the OUTPUT role.
            RecipeIngredientRole role = requirement.ioType() == IOType.INPUT
                    ? RecipeIngredientRole.INPUT : RecipeIngredientRole.OUTPUT;
            // The ingredient sits 1 px inside its cell, the cell background 1 px out from it.
            IRecipeSlotBuilder slot = builder.addSlot(role, placed.cell().x() + 1, placed.cell().y() + 1)
                    .setSlotName("requirement_" + placed.index())
                    .setBackground(MachineRecipeAtlas.CELL, -1, -1);
            if (requirement instanceof FluidRequirement fluid) {
                // Fluids become one FluidStack of the requirement's type and amount; every other
                // slot kind goes through itemStacks.
                slot.addIngredient(ForgeTypes.FLUID_STACK, new FluidStack(fluid.fluidType(), fluid.amount()));
            } else {
                slot.addItemStacks(itemStacks(requirement));
            }
            // The recipe time is read here and captured by the callback so per-tick totals in the
            // slot tooltip use it.
            int recipeTime = recipe.recipeTime();
            slot.addRichTooltipCallback((view, tooltip) -> slotTooltip(tooltip, requirement, recipeTime));
        }
    }

    /** The stacks an item-like requirement shows, with counts and the NBT it asks for. */
    static List<ItemStack> itemStacks(MachineRequirement requirement) {
        List<ItemStack> stacks = new ArrayList<>();
        if (requirement instanceof ItemRequirement item) {
            if (item.ioType() == IOType.OUTPUT) {
                ItemStack stack = item.outputStack();
                // Outputs show the top of their amount range with a floor of 1: a range of 2..5
                // shows 5, a maximum of 0 shows 1.
                stack.m_41764_(Math.max(1, item.maxAmount()));
                if (item.displayTag() != null) stack.m_41751_(item.displayTag());
                if (!stack.m_41619_()) stacks.add(stack);
            } else if (item.ingredient() != null) {
                // displayTag is preferred over the nbt condition, and with neither the options
                // keep their own tags.
                CompoundTag tag = item.displayTag() != null ? item.displayTag()
                        : item.nbt() != null ? item.nbt().toTag() : null;
                for (ItemStack option : item.ingredient().m_43908_()) {
                    stacks.add(withCountAndTag(option, item.amount(), tag));
                }
            }
        } else if (requirement instanceof IngredientArrayRequirement array) {
            CompoundTag tag = array.nbt() == null ? null : array.nbt().toTag();
            // Every option of every entry is listed, each with that entry's own amount.
            for (int i = 0; i < array.entryCount(); i++) {
                for (ItemStack option : array.entryStacks(i)) {
                    stacks.add(withCountAndTag(option, array.entryAmount(i), tag));
                }
            }
        } else if (requirement instanceof CatalystRequirement catalyst) {
            // Catalyst stacks are added as the catalyst gives them, with no count or tag applied.
            stacks.addAll(catalyst.entryStacksFlat());
        }
        // Drops empty stacks from whichever branch ran; a requirement of any other kind yields an
        // empty list.
        stacks.removeIf(ItemStack::m_41619_);
        return stacks;
    }

    private static ItemStack withCountAndTag(ItemStack option, int count, @Nullable CompoundTag tag) {
        ItemStack stack = option.m_41777_();
        // Counts floor at 1, matching the output branch, so an amount of 0 still shows one item.
        stack.m_41764_(Math.max(1, count));
        if (tag != null) stack.m_41784_().m_128391_(tag.m_6426_());
        return stack;
    }

    private static void slotTooltip(ITooltipBuilder tooltip, MachineRequirement requirement, int recipeTime) {
        if (requirement instanceof CatalystRequirement catalyst) {
            tooltip.add(Component.m_237115_("jei.modular_machinery_reborn.catalyst"));
            addChance(tooltip, requirement, catalyst.chance());
        } else if (requirement instanceof ItemRequirement item) {
            // A range line appears only for outputs whose amounts vary, e.g. 1..3; fixed amounts
            // show none.
            if (item.ioType() == IOType.OUTPUT && item.minAmount() != item.maxAmount()) {
                tooltip.add(Component.m_237110_("jei.modular_machinery_reborn.amount_range",
                        item.minAmount(), item.maxAmount()));
            }
            addChance(tooltip, requirement, item.chance());
        } else if (requirement instanceof IngredientArrayRequirement array) {
            tooltip.add(Component.m_237115_("jei.modular_machinery_reborn.any_of"));
            addChance(tooltip, requirement, array.chance());
        } else if (requirement instanceof FluidRequirement fluid) {
            if (fluid.perTick()) {
                // Per-tick fluids show amount times max(1, recipeTime) as a long: 100 per tick
                // over 200 ticks gives 20000, and the long keeps large products from wrapping
                // around.
                long total = (long) fluid.amount() * Math.max(1, recipeTime);
                tooltip.add(Component.m_237110_("jei.modular_machinery_reborn.resource.base_total",
                        Long.toString(total), recipeTime));
            }
            addChance(tooltip, requirement, fluid.chance());
        }
        // The selector tag and script tooltip lines are added for every requirement kind.
        if (requirement.selectorTag() != null) {
            tooltip.add(Component.m_237110_("jei.modular_machinery_reborn.selector_tag", requirement.selectorTag()));
        }
        MachineRecipeText.addScriptTooltip(tooltip, requirement);
    }

    private static void addChance(ITooltipBuilder tooltip, MachineRequirement requirement, float chance) {
        Component line = MachineRecipeText.chanceLine(requirement, chance);
        // chanceLine may return null, and then no line is added.
        if (line != null) tooltip.add(line);
    }

    @Override
    public void draw(MachineRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics graphics,
                     double mouseX, double mouseY) {
        View view = view(recipe);
        MachineRecipeLayout layout = view.layout();
        List<MachineRecipeLayout.Placed> placed = layout.placed();
        for (int i = 0; i < placed.size(); i++) {
            // drawables is index-aligned with placed; slots have null because JEI draws them.
            IDrawable drawable = view.drawables().get(i);
            if (drawable == null) continue;
            MachineRecipeLayout.Cell cell = placed.get(i).cell();
            // Aura bars hang PADDING_Y below the top of their part.
            int y = placed.get(i).widget() == MachineRecipeLayout.Widget.AURA ? cell.y() + AuraBarDrawable.PADDING_Y : cell.y();
            drawable.draw(graphics, cell.x(), y);
        }
        MachineRecipeLayout.Cell arrow = layout.arrow();
        MachineRecipeAtlas.ARROW.draw(graphics, arrow.x(), arrow.y());
        // One arrow cycle lasts recipeTime ticks at 50 ms each, with a floor of 1 tick: 100 ticks
        // give 5000 ms.
        long cycle = Math.max(1, recipe.recipeTime()) * 50L;
        // Fill follows the clock's position in the cycle: at 2500 ms of a 5000 ms cycle, 22 * 2500
        // / 5000 = 11 pixels.
        int filled = (int) (MachineRecipeLayout.ARROW_WIDTH * (Util.m_137550_() % cycle) / cycle);
        MachineRecipeAtlas.ARROW_FILLED.drawLeftPart(graphics, arrow.x(), arrow.y(), filled);

        Font font = Minecraft.m_91087_().f_91062_;
        // Lines may use the frame width minus padding on both sides, e.g. 150 - 8 = 142.
        int textWidth = layout.frame().width() - 2 * MachineRecipeLayout.PADDING;
        for (MachineRecipeLayout.Line line : layout.lines()) {
            // Each line is cut with fitted; the full text is still shown by getTooltip when
            // hovered.
            graphics.m_280056_(font, fitted(font, line.text().getString(), textWidth),
                    MachineRecipeLayout.PADDING, line.y(), TEXT_COLOR, false);
        }
    }

    /** The text, cut to the width with "..." when it is wider. */
    private static String fitted(Font font, String text, int width) {
        if (font.m_92895_(text) <= width) return text;
        // The cut leaves room for "..." and never goes below zero width, so a very narrow width
        // yields only "...".
        return font.m_92834_(text, Math.max(0, width - font.m_92895_("..."))) + "...";
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, MachineRecipe recipe, IRecipeSlotsView recipeSlotsView,
                           double mouseX, double mouseY) {
        MachineRecipeLayout layout = view(recipe).layout();
        int recipeTime = recipe.recipeTime();
        for (MachineRecipeLayout.Placed placed : layout.placed()) {
            // The first widget under the mouse wins, and the method returns even for slots, so the
            // arrow and text lines are not also checked.
            if (!placed.contains(mouseX, mouseY)) continue;
            MachineRequirement requirement = placed.requirement();
            switch (placed.widget()) {
                // These casts hold because widget assigns MANA and AURA only to requirements the
                // bar classes report they support.
                case MANA -> ManaBarDrawable.addTooltip(tooltip, (MagicRequirement) requirement, recipeTime);
                case AURA -> AuraBarDrawable.addTooltip(tooltip, (MagicRequirement) requirement, recipeTime);
                case TANK -> tankTooltip(tooltip, requirement, recipeTime);
                default -> {
                    // Slots: JEI shows the ingredient's own tooltip.
                }
            }
            return;
        }
        if (layout.overArrow(mouseX, mouseY)) {
            // Hovering the arrow shows the recipe time and the recipe id.
            tooltip.add(MachineRecipeText.recipeTime(recipeTime));
            tooltip.add(Component.m_237113_(recipe.m_6423_().toString()));
            return;
        }
        MachineRecipeLayout.Line line = layout.lineAt(mouseX, mouseY);
        if (line != null) {
            // The full line text, which draw may have cut with "...".
            tooltip.add(line.text());
        }
    }

    private static void tankTooltip(ITooltipBuilder tooltip, MachineRequirement requirement, int recipeTime) {
        tooltip.add(Component.m_237113_(requirement.describe()));
        if (requirement.perTick()) {
            if (requirement instanceof MagicRequirement magic) {
                // Magic totals are amount times max(1, recipeTime), formatted by
                // MachineRecipeText.amount; other per-tick tanks show only the per-tick line with
                // the recipe time.
                String total = MachineRecipeText.amount(magic.amount * Math.max(1, recipeTime));
                tooltip.add(Component.m_237110_("jei.modular_machinery_reborn.resource.base_total", total, recipeTime));
            } else {
                tooltip.add(Component.m_237110_("jei.modular_machinery_reborn.resource.per_tick", recipeTime));
            }
        }
        if (requirement.selectorTag() != null) {
            tooltip.add(Component.m_237110_("jei.modular_machinery_reborn.selector_tag", requirement.selectorTag()));
        }
        MachineRecipeText.addScriptTooltip(tooltip, requirement);
    }

    private View view(MachineRecipe recipe) {
        return views.computeIfAbsent(recipe, key -> {
            // A recipe JEI hands in that was not known at registration still gets placed; the frame
            // is widened for it alone so nothing overlaps.
            MachineRecipeLayout.Frame fits = MachineRecipeLayout.frame(List.of(key));
            // The shared frame is kept only when all four measures fit inside it; otherwise the
            // recipe gets its own frame, e.g. an input side needing 72 pixels against a shared 54.
            MachineRecipeLayout.Frame used = fits.inputWidth() <= frame.inputWidth()
                    && fits.outputWidth() <= frame.outputWidth()
                    && fits.contentHeight() <= frame.contentHeight()
                    && fits.lineCount() <= frame.lineCount() ? frame : fits;
            // The layout is built inside computeIfAbsent on the synchronized map, so the map does
            // not hold two results for one recipe.
            MachineRecipeLayout layout = MachineRecipeLayout.of(key, used);
            List<IDrawable> drawables = new ArrayList<>();
            for (MachineRecipeLayout.Placed placed : layout.placed()) {
                // One entry per placed widget, in the same order, so draw can index both lists
                // together.
                drawables.add(switch (placed.widget()) {
                    case MANA -> new ManaBarDrawable((MagicRequirement) placed.requirement(), key.recipeTime());
                    case AURA -> new AuraBarDrawable((MagicRequirement) placed.requirement(), key.recipeTime());
                    case TANK -> new GasTankDrawable(placed.requirement());
                    default -> null;
                });
            }
            return new View(layout, drawables);
        });
    }

    /**
     * Writes a short text into an 18x18 cell: centred at full size when it fits 16 px, otherwise at
     * half size in up to three word-wrapped lines, the last one cut with "..." when text is left.
     */
    static void drawTextInCell(GuiGraphics graphics, MachineRecipeLayout.Cell cell, String text) {
        Font font = Minecraft.m_91087_().f_91062_;
        int width = font.m_92895_(text);
        if (width <= 16) {
            // Full-size text is centred horizontally and placed 5 pixels down: a width of 10
            // starts at cell.x + (18 - 10) / 2 = cell.x + 4.
            graphics.m_280056_(font, text, cell.x() + (MachineRecipeLayout.CELL - width) / 2, cell.y() + 5, CELL_TEXT_COLOR, true);
            return;
        }
        // Half scale: 32 px of text across the cell's 16 inner pixels, three 9-px lines fit in 16.
        int lineWidth = 32;
        List<String> lines = wrap(font, text, lineWidth, 3);
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        // With the 0.5 factors below, line coordinates count half pixels from the cell's inner
        // corner, so 32 units span the 16 inner pixels.
        pose.m_252880_(cell.x() + 1, cell.y() + 1, 0.0F);
        pose.m_85841_(0.5F, 0.5F, 1.0F);
        // Vertical centring in half-pixel units: three lines start at (32 - 30) / 2 = 1, one line
        // at 11.
        int top = (32 - lines.size() * 10) / 2;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            graphics.m_280056_(font, line, (lineWidth - font.m_92895_(line)) / 2, top + i * 10, CELL_TEXT_COLOR, true);
        }
        pose.m_85849_();
    }

    /** Greedy word wrap into at most maxLines lines; words wider than a line are cut. */
    static List<String> wrap(Font font, String text, int lineWidth, int maxLines) {
        List<String> lines = new ArrayList<>();
        String rest = text.strip();
        // Stops at maxLines even with text left; the remainder then marks the last line with
        // "...".
        while (!rest.isEmpty() && lines.size() < maxLines) {
            // A remainder that fits whole ends the loop with nothing left, so no "..." is added.
            if (font.m_92895_(rest) <= lineWidth) {
                lines.add(rest);
                rest = "";
                break;
            }
            String fits = font.m_92834_(rest, lineWidth);
            int space = fits.lastIndexOf(' ');
            // When the fitting prefix ends inside a word, the line is cut back to its last space:
            // if "Iron Gear B" fits and "o" follows, the line is "Iron Gear".
            String line = space > 0 && fits.length() < rest.length() && rest.charAt(fits.length()) != ' '
                    ? fits.substring(0, space) : fits;
            // When nothing fits, one character is taken so the loop always advances.
            if (line.isEmpty()) line = rest.substring(0, 1);
            lines.add(line);
            // Stripping removes the space the cut left in front of the next word.
            rest = rest.substring(line.length()).strip();
        }
        // Blank text yields an empty list and skips this step.
        if (!rest.isEmpty() && !lines.isEmpty()) {
            int last = lines.size() - 1;
            String cut = font.m_92834_(lines.get(last), Math.max(0, lineWidth - font.m_92895_("...")));
            lines.set(last, cut + "...");
        }
        return lines;
    }
}
