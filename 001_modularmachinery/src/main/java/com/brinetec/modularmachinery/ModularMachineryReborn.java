/*
 * The mod's main class: Forge constructs it once, and it joins each part of the mod to the mod event
 * bus and the game event bus.
 */
package com.brinetec.modularmachinery;

import com.brinetec.modularmachinery.authoring.RecipeEditorService;
import com.brinetec.modularmachinery.block.ControllerSecurity;
import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.client.ClientMachines;
import com.brinetec.modularmachinery.client.ClientSetup;
import com.brinetec.modularmachinery.client.GeneratedControllerPack;
import com.brinetec.modularmachinery.command.DiagnoseCommand;
import com.brinetec.modularmachinery.command.HandCommand;
import com.brinetec.modularmachinery.command.PerformanceReportCommand;
import com.brinetec.modularmachinery.command.SyntaxCommand;
import com.brinetec.modularmachinery.common.assembly.AssemblyHandler;
import com.brinetec.modularmachinery.compat.ModCompat;
import com.brinetec.modularmachinery.compat.ae2.Ae2Blocks;
import com.brinetec.modularmachinery.compat.fluxnetworks.FluxBlocks;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.item.ModItems;
import com.brinetec.modularmachinery.kubejs.MachineRegistryEventsJS;
import com.brinetec.modularmachinery.machine.MachineLoader;
import com.brinetec.modularmachinery.machine.StructureChangeTracker;
import com.brinetec.modularmachinery.magic.MagicBlocks;
import com.brinetec.modularmachinery.menu.ModMenus;
import com.brinetec.modularmachinery.network.MachineDefinitionSync;
import com.brinetec.modularmachinery.network.ModNetwork;
import com.brinetec.modularmachinery.recipe.ConfigRecipePack;
import com.brinetec.modularmachinery.recipe.ModRecipeSerializers;
import com.brinetec.modularmachinery.recipe.ModRecipeTypes;
import com.brinetec.modularmachinery.recipe.adapter.RecipeAdapterLoader;
import com.brinetec.modularmachinery.selection.ServerSelections;
import com.brinetec.modularmachinery.upgrade.UpgradeLoader;
import com.mojang.logging.LogUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.slf4j.Logger;

import java.util.function.Function;

/**
 * Forge finds this class by the mod id in the annotation; the same id starts both pack ids
 * registered in onAddPackFinders.
 */
@Mod("modular_machinery_reborn")
public class ModularMachineryReborn {
    /**
     * Shared by the whole mod; the controller block entity, for one, logs failed recipe console
     * commands through it.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public ModularMachineryReborn() {
        // The mod bus carries registry and lifecycle events such as common setup and pack finders,
        // while the game bus below carries in-game events such as commands, reloads and block
        // breaks.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        IEventBus gameBus = MinecraftForge.EVENT_BUS;
        ModConfig.register();
        // KubeJS has run the startup scripts by now: the machines they register are read with the folder's.
        if (ModList.get().isLoaded("kubejs")) MachineRegistryEventsJS.post();
        // Controller blocks are made per machine, so the definitions are read before the block registry fills.
        MachineLoader.load(false);
        // Upgrades are read once here, and again on every data pack load through the reload
        // listener added in onAddReloadListeners.
        UpgradeLoader.load();
        MagicBlocks.register();
        Ae2Blocks.register();
        FluxBlocks.register();
        ModBlocks.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModMenus.MENUS.register(modBus);
        ModRecipeTypes.TYPES.register(modBus);
        ModRecipeSerializers.SERIALIZERS.register(modBus);

        modBus.addListener(this::onCommonSetup);
        modBus.addListener(ModCompat::onCommonSetup);
        modBus.addListener(ModCompat::onRegisterCapabilities);
        modBus.addListener(this::onAddPackFinders);
        // The double lambda keeps the client classes out of reach on a dedicated server: the inner
        // runnable is only called on the client, so ClientSetup and ClientMachines are never
        // loaded there.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            modBus.addListener(ClientSetup::onClientSetup);
            gameBus.addListener(ClientMachines::onLoggingOut);
        });

        gameBus.addListener(this::onAddReloadListeners);
        gameBus.addListener(SyntaxCommand::onRegisterCommands);
        gameBus.addListener(DiagnoseCommand::onRegisterCommands);
        gameBus.addListener(HandCommand::onRegisterCommands);
        gameBus.addListener(PerformanceReportCommand::onRegisterCommands);
        gameBus.addListener(MachineDefinitionSync::onDatapackSync);
        gameBus.addListener(ControllerSecurity::onBlockBreak);
        gameBus.addListener(ServerSelections::onPlayerLoggedOut);
        gameBus.addListener(ServerSelections::onPlayerChangedDimension);
        gameBus.addListener(ServerSelections::onPlayerRespawn);
        gameBus.addListener(ServerSelections::onServerStopped);
        gameBus.addListener(RecipeEditorService::logout);
        gameBus.addListener(RecipeEditorService::dimension);
        gameBus.addListener(RecipeEditorService::respawn);
        gameBus.addListener(RecipeEditorService::stopped);
        // An instance is registered rather than one method, so the bus scans it for its subscriber
        // methods.
        gameBus.register(new AssemblyHandler());
        // Controller block entities ask this tracker whether their structure's area changed, and
        // use the answer to decide when to check the structure again.
        StructureChangeTracker.register();
    }

    /**
     * Common setup handlers of different mods run in parallel; enqueueWork runs this block later
     * on the main thread, with the network channel registered before the machine definitions are
     * read a second time, now with the flag set.
     */
    private void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            ModNetwork.register();
            MachineLoader.load(true);
        });
    }

    /**
     * Runs on each data pack load or reload: machines, then upgrades, then the recipe adapter
     * loader, which is built from the server's resources and registry access of that load.
     */
    private void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(MachineLoader.reloadListener());
        event.addListener(UpgradeLoader.reloadListener());
        event.addListener(new RecipeAdapterLoader(event.getServerResources().m_206887_(), event.getRegistryAccess()));
    }

    /**
     * The event fires once per pack type: server data gets the config recipe pack and the
     * generated controller pack, client resources get only the generated controller pack, and any
     * other pack type gets neither.
     */
    private void onAddPackFinders(AddPackFindersEvent event) {
        if (event.getPackType() == PackType.SERVER_DATA) {
            addPack(event, "modular_machinery_reborn_config_recipes", ConfigRecipePack::new);
            addPack(event, "modular_machinery_reborn_generated_controllers", GeneratedControllerPack::new);
        } else if (event.getPackType() == PackType.CLIENT_RESOURCES) {
            addPack(event, "modular_machinery_reborn_generated_controllers", GeneratedControllerPack::new);
        }
    }

    /**
     * Adds one built-in pack under id, whose resources come from the given factory, and which is
     * shown under that id.
     */
    private static void addPack(AddPackFindersEvent event, String id, Function<String, AbstractPackResources> pack) {
        // These packs serve no pack.mcmeta, so their info is given here (15 is 1.20.1's pack format).
        Pack.Info info = new Pack.Info(Component.m_237113_(id), 15, FeatureFlagSet.m_246902_());
        // The pack is added as required at the top position without a fixed place, and the factory
        // is handed the pack's name each time its resources are opened.
        event.addRepositorySource(consumer -> consumer.accept(Pack.m_245512_(id, Component.m_237113_(id), true,
                name -> pack.apply(name), info, event.getPackType(), Pack.Position.TOP, false, PackSource.f_10528_)));
    }
}
