/*
 * Keeps named JEI recipe slots lined up with the structure preview panel. One instance maps slot
 * names to drawables and pushes the panel's visible component stacks and selected ingredients into
 * fixed-size slot sets. Unused or empty slots are moved off-screen. `Layouts` reuses one instance
 * per JEI layout, keyed by that layout's first component slot. `update` skips work when nothing
 * has changed since the last sync.
 */
package com.brinetec.modularmachinery.client.jei;

import com.brinetec.modularmachinery.client.preview.PreviewLayout;
import com.brinetec.modularmachinery.client.preview.PreviewPanel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.builder.IIngredientConsumer;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;

import net.minecraft.world.item.ItemStack;

/** Positions JEI slots over the preview panel's visible components and selected ingredients. */
final class PreviewIngredientSlots {
    /**
     * Far off-screen coordinate used for slots with nothing to show.
     */
    static final int HIDDEN = -10_000;
    static final String COMPONENT = "preview_component_";
    static final String SELECTED = "preview_selected_";

    private record Display(ItemStack stack, int x, int y) {}

    /** Caches slot layouts keyed by their first component slot, keeping the 32 most recently used. */
    static final class Layouts {
        /**
         * Access-ordered map, so iteration begins at the least recently used layout.
         */
        private final Map<IRecipeSlotDrawable, PreviewIngredientSlots> layouts =
                new LinkedHashMap<>(16, 0.75F, true);

        PreviewIngredientSlots get(
                PreviewPanel panel, List<IRecipeSlotDrawable> slots) {
            // The slot named COMPONENT followed by 0 identifies a layout. Without it there is no
            // preview slot set, and null is returned.
            IRecipeSlotDrawable anchor = slots.stream()
                    .filter(slot -> slot.getSlotName()
                            .orElse("")
                            .equals(PreviewIngredientSlots.COMPONENT + 0))
                    .findFirst()
                    .orElse(null);
            if (anchor == null) {
                return null;
            }
            // A cached entry keeps the panel and slots it was first built with. Later arguments
            // for the same anchor are ignored.
            PreviewIngredientSlots result = layouts.computeIfAbsent(
                    anchor, ignored -> new PreviewIngredientSlots(panel, slots));
            // Once a 33rd layout is added, the least recently used one is dropped. The new entry
            // was just accessed, so it is never the one removed.
            if (layouts.size() > 32) {
                layouts.remove(layouts.keySet().iterator().next());
            }
            return result;
        }
    }

    private final PreviewPanel panel;
    private final Map<String, IRecipeSlotDrawable> slots = new HashMap<>();
    private final Map<String, Display> displayed = new HashMap<>();

    /**
     * Slots without a name are ignored. An immediate `sync` places every named slot before first
     * use.
     */
    PreviewIngredientSlots(PreviewPanel panel, List<IRecipeSlotDrawable> drawables) {
        this.panel = panel;
        for (IRecipeSlotDrawable drawable : drawables) {
            drawable.getSlotName().ifPresent(name -> slots.put(name, drawable));
        }
        sync();
    }

    void sync() {
        List<ItemStack> components = panel.visibleComponents();
        // Fills exactly 18 component slots from the panel's list. Only the first 18 stacks are
        // shown, and the positions for missing entries get an empty stack, which hides them.
        for (int index = 0; index < PreviewLayout.COMPONENTS_PER_PAGE; index++) {
            update(
                    COMPONENT + index,
                    index < components.size() ? components.get(index) : ItemStack.f_41583_,
                    PreviewLayout.componentItemX(index),
                    PreviewLayout.componentItemY(index));
        }
        List<PreviewPanel.SelectedIngredient> selected = panel.selectedIngredients();
        // Up to 7 selected ingredients are placed at their own coordinates. Unused positions are
        // sent to HIDDEN.
        for (int index = 0; index < PreviewLayout.MAX_SELECTED; index++) {
            PreviewPanel.SelectedIngredient entry = index < selected.size() ? selected.get(index) : null;
            update(
                    SELECTED + index,
                    entry == null ? ItemStack.f_41583_ : entry.stack(),
                    entry == null ? HIDDEN : entry.x(),
                    entry == null ? HIDDEN : entry.y());
        }
    }

    private void update(String name, ItemStack stack, int x, int y) {
        IRecipeSlotDrawable slot = slots.get(name);
        // Names with no matching slot in this layout are skipped.
        if (slot == null) {
            return;
        }
        // Any empty stack is hidden regardless of the coordinates passed in.
        if (stack.m_41619_()) {
            x = HIDDEN;
            y = HIDDEN;
        }
        Display previous = displayed.get(name);
        // Skips only when position and recorded stack are unchanged and the slot still displays
        // that stack. Checking the displayed stack catches overrides that were replaced outside
        // this class.
        if (previous != null
                && previous.x() == x
                && previous.y() == y
                && ItemStack.m_41728_(previous.stack(), stack)
                && ItemStack.m_41728_(slot.getDisplayedItemStack().orElse(ItemStack.f_41583_), stack)) {
            return;
        }
        // The old override is cleared before a new one is made, so an empty stack leaves the slot
        // with no override.
        slot.setPosition(x, y);
        slot.clearDisplayOverrides();
        IIngredientConsumer override = slot.createDisplayOverrides();
        if (!stack.m_41619_()) {
            override.addItemStack(stack.m_41777_());
        }
        // Records what was applied, for the no-change check on the next `sync`.
        displayed.put(name, new Display(stack.m_41777_(), x, y));
    }
}
