/*
 * Registers the mod's menu types through one deferred register on the menu registry. Every type
 * is a Forge extra-data menu type: the server writes the block position when it opens the menu,
 * and the client builds its copy from that position. The factories are lambdas, so a menu class
 * (for example one that names AE2 types) is only loaded once its menu is actually built.
 * The factory controller menu also gets the count of recipe threads it shows after the position.
 */
package com.brinetec.modularmachinery.menu;

import com.brinetec.modularmachinery.magic.MagicHatchMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "modular_machinery_reborn");

    public static final RegistryObject<MenuType<MachineControllerMenu>> MACHINE_CONTROLLER =
            MENUS.register("machine_controller",
                    () -> IForgeMenuType.create((id, inventory, data) -> new MachineControllerMenu(id, inventory, data)));

    public static final RegistryObject<MenuType<MachineHatchMenu>> MACHINE_HATCH =
            MENUS.register("machine_hatch",
                    () -> IForgeMenuType.create((id, inventory, data) -> new MachineHatchMenu(id, inventory, data)));

    public static final RegistryObject<MenuType<HatchGroupMenu>> HATCH_GROUP =
            MENUS.register("hatch_group",
                    () -> IForgeMenuType.create((id, inventory, data) -> new HatchGroupMenu(id, inventory, data)));

    public static final RegistryObject<MenuType<MeItemBusMenu>> ME_ITEM_BUS =
            MENUS.register("me_item_bus",
                    () -> IForgeMenuType.create((id, inventory, data) -> new MeItemBusMenu(id, inventory, data)));

    public static final RegistryObject<MenuType<MePatternProviderMenu>> ME_PATTERN_PROVIDER =
            MENUS.register("me_pattern_provider",
                    () -> IForgeMenuType.create((id, inventory, data) -> new MePatternProviderMenu(id, inventory, data)));

    public static final RegistryObject<MenuType<MagicHatchMenu>> MAGIC_HATCH =
            MENUS.register("magic_hatch",
                    () -> IForgeMenuType.create((id, inventory, data) -> new MagicHatchMenu(id, inventory, data)));

    public static final RegistryObject<MenuType<ParallelControllerMenu>> PARALLEL_CONTROLLER =
            MENUS.register("parallel_controller",
                    () -> IForgeMenuType.create((id, inventory, data) -> new ParallelControllerMenu(id, inventory, data)));

    public static final RegistryObject<MenuType<UpgradeBusMenu>> UPGRADE_BUS =
            MENUS.register("upgrade_bus",
                    () -> IForgeMenuType.create((id, inventory, data) -> new UpgradeBusMenu(id, inventory, data)));

    public static final RegistryObject<MenuType<FactoryControllerMenu>> FACTORY_CONTROLLER =
            MENUS.register("factory_controller",
                    () -> IForgeMenuType.create((id, inventory, data) -> new FactoryControllerMenu(id, inventory, data)));

    private ModMenus() {
    }
}
