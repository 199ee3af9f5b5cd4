/*
 * Stand-in for the part of Forge's mod loader that starts a mod: it constructs the @Mod class with its
 * own mod event bus, registers the @Mod.EventBusSubscriber classes found beside it, fires the register
 * events registry by registry, and posts the setup events on the mod bus. Each mod's file (its classes
 * folder or jar) is kept as the root that both sides serve as that mod's pack, read as Forge's
 * ResourcePackLoader reads it.
 */
package net.minecraftforge.fml;

import com.mojang.logging.LogUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import org.slf4j.Logger;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class StandInModLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<String, IEventBus> MOD_BUSES = new LinkedHashMap<>();
    private static final Map<String, Object> INSTANCES = new LinkedHashMap<>();
    private static final Map<String, Path> ROOTS = new LinkedHashMap<>();

    private StandInModLoader() {}

    /** Loads each @Mod class once per process, on the given side, with its game folder. */
    public static synchronized void load(Dist dist, Path gameDir, Class<?>... modClasses) {
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(gameDir);
        List<String> fresh = new ArrayList<>();
        for (Class<?> modClass : modClasses) {
            String modId = modClass.getAnnotation(Mod.class).value();
            if (MOD_BUSES.containsKey(modId)) {
                continue;
            }
            fresh.add(modId);
            IEventBus bus = new EventBus();
            MOD_BUSES.put(modId, bus);
            ModList.get().add(modId);
            FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(bus));
            ModLoadingContext.get().setActiveModId(modId);
            ROOTS.put(modId, rootOf(modClass));
            registerSubscribers(modClass, modId, dist, bus);
            try {
                INSTANCES.put(modId, modClass.getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to construct mod " + modId, e);
            } finally {
                FMLJavaModLoadingContext.set(null);
            }
        }
        loadConfigs();
        for (ForgeRegistry<?> registry : ForgeRegistry.all()) {
            fresh.forEach(id -> MOD_BUSES.get(id).post(new RegisterEvent(registry)));
        }
        fresh.forEach(id -> MOD_BUSES.get(id).post(new net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent()));
        fresh.forEach(id -> postDispatch(MOD_BUSES.get(id), new FMLCommonSetupEvent()));
        if (dist == Dist.CLIENT) {
            fresh.forEach(id -> postDispatch(MOD_BUSES.get(id), new FMLClientSetupEvent()));
        }
    }

    /** Reads each registered config from its TOML file in the config folder, writing defaults it lacks. */
    private static void loadConfigs() {
        for (ModConfig config : ModLoadingContext.get().configs()) {
            if (config.getSpec().isLoaded()) {
                continue;
            }
            Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
            try (CommentedFileConfig data = CommentedFileConfig.builder(file).sync().build()) {
                data.load();
                config.getSpec().acceptConfig(data);
                data.save();
            }
        }
    }

    private static void postDispatch(IEventBus bus, ParallelDispatchEvent event) {
        bus.post(event);
        event.runEnqueuedWork();
    }

    /** Posts an event on every loaded mod's bus, as Forge does for mod-bus events fired after loading. */
    public static void postModBusEvent(Event event) {
        MOD_BUSES.values().forEach(bus -> bus.post(event));
    }

    public static IEventBus modBus(String modId) {
        return MOD_BUSES.get(modId);
    }

    public static Object modInstance(String modId) {
        return INSTANCES.get(modId);
    }

    /**
     * Each loaded mod's file as a pack, made as Forge's ResourcePackLoader makes it (Pack.readMetaAndCreate): a file
     * without pack metadata raises fml.modloading.brokenresources and is left out.
     */
    public static List<Pack> modPacks(PackType type) {
        List<Pack> packs = new ArrayList<>();
        ROOTS.forEach((modId, root) -> {
            Pack pack = Pack.m_245429_("mod:" + modId, Component.m_237113_(modId), true,
                    id -> new PathPackResources(id, root, true), type, Pack.Position.BOTTOM, PackSource.f_10527_);
            if (pack == null) {
                LOGGER.error("fml.modloading.brokenresources: the file of mod {} ({}) failed to load a valid resource pack; its resources are left out", modId, root);
            } else {
                packs.add(pack);
            }
        });
        return packs;
    }

    private static void registerSubscribers(Class<?> modClass, String modId, Dist dist, IEventBus modBus) {
        for (Class<?> cls : classesBeside(modClass, ROOTS.get(modId))) {
            Mod.EventBusSubscriber sub;
            try {
                sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
            } catch (Throwable e) {
                continue;
            }
            if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(modId))
                    || !Arrays.asList(sub.value()).contains(dist)) {
                continue;
            }
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(cls);
        }
    }

    /** The folder of the mod's classes, or the root of its jar (left open, as the game keeps its mod files open). */
    private static Path rootOf(Class<?> modClass) {
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isDirectory(root) ? root : java.nio.file.FileSystems.newFileSystem(root).getPath("/");
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Can't open the file of " + modClass.getName(), e);
        }
    }

    private static List<Class<?>> classesBeside(Class<?> modClass, Path root) {
        List<Class<?>> classes = new ArrayList<>();
        try {
            collect(root, modClass.getClassLoader(), classes);
        } catch (IOException e) {
            throw new IllegalStateException("Can't scan the classes of " + modClass.getName(), e);
        }
        return classes;
    }

    private static void collect(Path root, ClassLoader loader, List<Class<?>> out) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String rel = root.relativize(p).toString();
                String name = rel.substring(0, rel.length() - 6).replace('/', '.').replace('\\', '.');
                try {
                    out.add(Class.forName(name, false, loader));
                } catch (Throwable ignored) {
                    // a class that can't be loaded on this side is no subscriber here
                }
            }
        }
    }
}
