/* Stand-in for Minecraft's MinecraftServer: an in-process server with an overworld, data packs, recipes, commands and players that ticks on demand. */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.StandInModLoader;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The id under which the data folder is served as a pack. */
    public static final String DATA_FOLDER_PACK = "file/data";

    private final Path serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Component> consoleMessages = Collections.synchronizedList(new ArrayList<>());
    private final Thread serverThread = Thread.currentThread();
    private ReloadableServerResources resources;
    private MultiPackResourceManager resourceManager;
    private List<Pack> foundPacks = List.of();
    private int tickCount;
    private boolean running;

    protected MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    /**
     * Starts a server in the calling thread, after StandInModLoader.load: asks the mods for data packs
     * (AddPackFindersEvent, SERVER_DATA), builds the commands (RegisterCommandsEvent), loads the data
     * (loot tables, recipes, then the AddReloadListenerEvent listeners) from the mods' files, the packs
     * and dataDir/data/(namespace)/(path), then posts ServerAboutToStart, creates the overworld, posts
     * ServerStarting and ServerStarted.
     */
    public static MinecraftServer start(Path dataDir) {
        MinecraftServer server = new MinecraftServer(dataDir);
        server.startServer();
        return server;
    }

    private void startServer() {
        running = true;
        ServerLifecycleHooks.setCurrentServer(this);
        List<Pack> packs = new ArrayList<>();
        StandInModLoader.postModBusEvent(new AddPackFindersEvent(PackType.SERVER_DATA, source -> source.m_7686_(packs::add)));
        this.foundPacks = List.copyOf(packs);
        this.resources = new ReloadableServerResources(Commands.CommandSelection.DEDICATED);
        loadData();
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        ServerLevel overworld = new ServerLevel(this, Level.f_46428_);
        levels.put(Level.f_46428_, overworld);
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
        LOGGER.info("Stand-in server started in {} with {} data pack(s)", serverDirectory, foundPacks.size() + 1);
    }

    /** Opens the packs (each mod's file with pack metadata, the found ones, then the data folder on top) and runs every reload listener in turn. */
    private void loadData() {
        List<PackResources> opened = new ArrayList<>();
        for (Pack pack : StandInModLoader.modPacks(PackType.SERVER_DATA)) {
            opened.add(pack.m_10445_());
        }
        for (Pack pack : foundPacks) {
            opened.add(pack.m_10445_());
        }
        opened.add(new PathPackResources(DATA_FOLDER_PACK, serverDirectory, false));
        if (resourceManager != null) {
            resourceManager.close();
        }
        resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, opened);
        AddReloadListenerEvent event = new AddReloadListenerEvent(resources, m_206579_());
        MinecraftForge.EVENT_BUS.post(event);
        List<PreparableReloadListener> listeners = new ArrayList<>(resources.m_206890_());
        listeners.addAll(event.getListeners());
        PreparableReloadListener.PreparationBarrier barrier = CompletableFuture::completedFuture;
        for (PreparableReloadListener listener : listeners) {
            listener.m_5540_(barrier, resourceManager, InactiveProfiler.f_18554_, InactiveProfiler.f_18554_,
                    Runnable::run, Runnable::run).join();
        }
    }

    /** reloadResources: reads the data again (pack ids aren't selectable here) and syncs every player. */
    public CompletableFuture<Void> m_129861_(Collection<String> selectedIds) {
        loadData();
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, null));
        return CompletableFuture.completedFuture(null);
    }

    /** Runs one tick. */
    public void tick() {
        m_5705_(() -> true);
    }

    /** Runs the given number of ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** tickServer: ServerTickEvent START, queued tasks, each level (LevelTickEvent around it; its players tick with it), ServerTickEvent END. */
    public void m_5705_(BooleanSupplier haveTime) {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, this));
        runQueuedTasks();
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, haveTime));
            level.m_8793_(haveTime);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, haveTime));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, this));
    }

    private void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Runs the task now on the server thread, else at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        if (m_18695_()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Stand-in hook: queues the task for the start of the next tick, as work handed over by the network thread. */
    public void queueTask(Runnable task) {
        tasks.add(task);
    }

    /** isSameThread. */
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** Stops the server: ServerStopping, every player logs out, ServerStopped. */
    public void stop() {
        if (!running) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.m_11302_();
        running = false;
        if (resourceManager != null) {
            resourceManager.close();
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (ServerLifecycleHooks.getCurrentServer() == this) {
            ServerLifecycleHooks.setCurrentServer(null);
        }
    }

    /** isRunning. */
    public boolean m_129918_() {
        return running;
    }

    /** Runs a typed command line (with or without "/") as the console; its feedback is in the returned source. */
    public CommandSourceStack runCommand(String command) {
        CommandSourceStack source = m_129893_();
        m_129892_().m_230957_(source, command);
        return source;
    }

    /** Runs a typed command line as the given source; returns the command's result (0 when it failed). */
    public int runCommand(CommandSourceStack source, String command) {
        return m_129892_().m_230957_(source, command);
    }

    /** createCommandSourceStack: the console, at the overworld's origin, with permission level 4. */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, Vec3.f_82478_, m_129783_(), 4, "Server", Component.m_237113_("Server"), this, null);
    }

    /** overworld. */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** getLevel. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** Adds a level (e.g. another dimension) that ticks with the others. */
    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    /** getAllLevels. */
    public Iterable<ServerLevel> m_129785_() {
        return List.copyOf(levels.values());
    }

    /** getPlayerList. */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getCommands. */
    public Commands m_129892_() {
        return resources.m_206888_();
    }

    /** getServerResources. */
    public ReloadableServerResources serverResources() {
        return resources;
    }

    /** getRecipeManager. */
    public RecipeManager m_129894_() {
        return resources.m_206887_();
    }

    /** getLootData. */
    public LootDataManager m_278653_() {
        return resources.m_278801_();
    }

    /** getResourceManager. */
    public ResourceManager m_177941_() {
        return resourceManager;
    }

    /** The packs mods offered through AddPackFindersEvent. */
    public List<Pack> foundPacks() {
        return foundPacks;
    }

    /** registryAccess. */
    public RegistryAccess.Frozen m_206579_() {
        return RegistryAccess.EMPTY;
    }

    /** getTickCount. */
    public int m_129921_() {
        return tickCount;
    }

    /** getProfileCache. */
    public GameProfileCache m_129927_() {
        return profileCache;
    }

    /** getOperatorUserPermissionLevel. */
    public int m_7022_() {
        return 4;
    }

    /** getProfilePermissions: the operator level for ops, else 0. */
    public int m_129944_(GameProfile profile) {
        return playerList.m_11303_(profile) ? m_7022_() : 0;
    }

    /** The server's folder (the data folder it was started with). */
    public Path serverDirectory() {
        return serverDirectory;
    }

    /** What the console was sent, in order. */
    public List<Component> consoleMessages() {
        synchronized (consoleMessages) {
            return List.copyOf(consoleMessages);
        }
    }

    @Override
    public void m_213846_(Component message) {
        consoleMessages.add(message);
        LOGGER.info(message.getString());
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    @Override
    public boolean m_6102_() {
        return true;
    }
}
