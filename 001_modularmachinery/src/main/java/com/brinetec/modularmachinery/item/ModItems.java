/*
 * The mod's own items that are not a block's item: the construct tool, the recipe editor, the
 * blueprint and the machine projector. The main class joins ITEMS to the mod bus.
 */
package com.brinetec.modularmachinery.item;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "modular_machinery_reborn");

    public static final RegistryObject<Item> CONSTRUCT_TOOL =
            ITEMS.register("construct_tool", () -> new ConstructToolItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> RECIPE_EDITOR =
            ITEMS.register("recipe_editor", () -> new RecipeEditorItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> BLUEPRINT =
            ITEMS.register("blueprint", () -> new BlueprintItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> MACHINE_PROJECTOR =
            ITEMS.register("machine_projector", () -> new MachineProjectorItem(new Item.Properties().m_41487_(1)));

    private ModItems() {
    }
}
