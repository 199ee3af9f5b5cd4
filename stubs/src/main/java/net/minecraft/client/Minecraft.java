/* Stand-in for Minecraft's client (Minecraft): the one client instance with its player, level, screen, font,
   options and renderers. Stand-in hooks join it to a server player of the same process, tick it and render a frame
   (posting the client events), read the client resources (the mods' files and the packs they add) and post the
   client registration events on the mod buses. */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.StandInModLoader;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.simple.SimpleChannel;

public class Minecraft {
    /** ON_OSX. */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    /** levelRenderer. */
    public final LevelRenderer f_91060_ = new LevelRenderer();
    /** font. */
    public final Font f_91062_ = new Font();
    /** options. */
    public final Options f_91066_ = new Options();
    /** keyboardHandler. */
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    /** gameMode. */
    public MultiPlayerGameMode f_91072_;
    /** level. */
    public ClientLevel f_91073_;
    /** player. */
    public LocalPlayer f_91074_;
    /** screen. */
    public Screen f_91080_;

    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    private final RenderTarget mainRenderTarget = new RenderTarget(1280, 720, true);
    private final Camera camera = new Camera();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ResourceManager resourceManager;
    private ClientPacketListener connection;
    private int guiWidth = 427;
    private int guiHeight = 240;
    private int renderTick;

    protected Minecraft() {
    }

    /** getInstance. */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** setScreen: the old screen is removed, the new one laid out at the GUI size. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null && screen != f_91080_) {
            f_91080_.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_142227_();
            screen.m_6575_(this, guiWidth, guiHeight);
        }
    }

    /** getTextureManager. */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getResourceManager. */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** getSoundManager. */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** getTextureAtlas: looks sprites up by name in the atlas at the location. */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return textureManager.atlas(atlas)::m_118316_;
    }

    /** renderBuffers. */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getBlockRenderer. */
    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** getBlockEntityRenderDispatcher. */
    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    /** getBlockColors. */
    public BlockColors m_91298_() {
        return blockColors;
    }

    /** getMainRenderTarget. */
    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    /** getConnection. */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** Stand-in read-back: the GUI-scaled window width. */
    public int guiWidth() {
        return guiWidth;
    }

    /** Stand-in read-back: the GUI-scaled window height. */
    public int guiHeight() {
        return guiHeight;
    }

    /** Stand-in read-back: the camera. */
    public Camera camera() {
        return camera;
    }

    /** Stand-in read-back: the key mappings registered by mods. */
    public List<KeyMapping> keyMappings() {
        return keyMappings;
    }

    /** Stand-in hook: resizes the GUI, which lays the open screen out again. */
    public void resizeGui(int width, int height) {
        guiWidth = width;
        guiHeight = height;
        if (f_91080_ != null) {
            f_91080_.m_6574_(this, width, height);
        }
    }

    /**
     * Stand-in hook for the client's start after mod loading: asks the mods for resource packs (AddPackFindersEvent,
     * CLIENT_RESOURCES) and reads the client resources from the mods' own files with those packs on top, fills the
     * block atlas from them, posts the client registration events (block colours, reload listeners, key mappings, block entity renderers) on every mod
     * bus, then runs a resource reload.
     */
    public void loadClient() {
        Map<String, Pack> found = new LinkedHashMap<>();
        StandInModLoader.postModBusEvent(new AddPackFindersEvent(PackType.CLIENT_RESOURCES,
                source -> source.m_7686_(pack -> found.put(pack.m_10446_(), pack))));
        List<PackResources> packs = modResources();
        found.values().forEach(pack -> packs.add(pack.m_10445_()));
        this.resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs);
        fillBlockAtlas();
        StandInModLoader.postModBusEvent(new RegisterColorHandlersEvent.Block(blockColors));
        StandInModLoader.postModBusEvent(new RegisterClientReloadListenersEvent(reloadListeners));
        StandInModLoader.postModBusEvent(new RegisterKeyMappingsEvent(keyMappings));
        StandInModLoader.postModBusEvent(new EntityRenderersEvent.RegisterRenderers());
        reloadResources();
    }

    /** The mods' own files (StandInModLoader.modPacks, folders or jars with pack metadata), each served as one pack, as the server does. */
    private static List<PackResources> modResources() {
        List<PackResources> packs = new ArrayList<>();
        StandInModLoader.modPacks(PackType.CLIENT_RESOURCES).forEach(pack -> packs.add(pack.m_10445_()));
        return packs;
    }

    /**
     * Puts every texture under textures/block/ and textures/item/ into the block atlas under its sprite name
     * (namespace:block/name), as the game's blocks atlas sources (directory sources block and item) do.
     */
    private void fillBlockAtlas() {
        TextureAtlas blocks = textureManager.atlas(TextureAtlas.f_118259_);
        for (String directory : List.of("block", "item")) {
            resourceManager.m_214159_("textures/" + directory, file -> file.m_135815_().endsWith(".png")).keySet()
                    .forEach(file -> blocks.addSprite(new ResourceLocation(file.m_135827_(),
                            file.m_135815_().substring("textures/".length(), file.m_135815_().length() - ".png".length()))));
        }
    }

    /** Stand-in hook: a client resource reload; runs every registered ResourceManagerReloadListener. */
    public void reloadResources() {
        for (PreparableReloadListener listener : reloadListeners) {
            if (listener instanceof ResourceManagerReloadListener simple) {
                simple.m_6213_(resourceManager);
            }
        }
    }

    /** Stand-in hook: true when this client plays as the server player. */
    public boolean playsAs(ServerPlayer player) {
        return connection != null && player != null && connection.serverPlayer() == player && f_91074_ != null;
    }

    /**
     * Stand-in hook: joins the client to a server player's world in this process: the client level views that
     * player's level (its block entities made from the chunk data), the local player mirrors that player, client
     * actions go to it, and the game packets the server sends it reach this client's connection.
     */
    public LocalPlayer joinWorld(ServerPlayer serverPlayer) {
        if (connection != null) {
            leaveWorld();
        }
        connection = new ClientPacketListener(serverPlayer);
        Connection serverEnd = new Connection(PacketFlow.SERVERBOUND);
        Connection.link(serverEnd, connection.m_6198_());
        serverPlayer.setConnection(serverEnd);
        f_91073_ = new ClientLevel(serverPlayer.m_9236_());
        f_91072_ = new MultiPlayerGameMode(connection);
        f_91074_ = new LocalPlayer(this, f_91073_, connection);
        SimpleChannel.setClientPlayer(serverPlayer);
        NetworkHooks.setClientMenuOpener((player, type, windowId, title, extraData) ->
                playsAs(player) ? MenuScreens.openFromServer(type, windowId, title, extraData) : null);
        syncPlayer();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(f_91072_, f_91074_));
        return f_91074_;
    }

    /** Stand-in hook: leaves the world, posting LoggingOut first. */
    public void leaveWorld() {
        if (connection == null) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91072_, f_91074_));
        m_91152_(null);
        NetworkHooks.setClientMenuOpener(null);
        SimpleChannel.setClientPlayer(null);
        connection.serverPlayer().setConnection(null);
        f_91072_ = null;
        f_91073_ = null;
        f_91074_ = null;
        connection = null;
    }

    /** Stand-in hook: queues the task for the client's next tick, as work handed over by the network thread. */
    public void queueTask(Runnable task) {
        tasks.add(task);
    }

    /**
     * Stand-in hook: one client tick: the queued tasks (packets received since the last tick), then ClientTickEvent
     * START, the local player synced from the server, the screen ticked, END.
     */
    public void runTick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        syncPlayer();
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * Stand-in hook: one frame: with a world, the level render stages are posted, then the HUD (RenderGuiEvent.Post,
     * and the debug text when the overlay is on) or the open screen is rendered. Returns the graphics for read-back.
     */
    public GuiGraphics renderFrame(float partialTick, int mouseX, int mouseY) {
        renderTick++;
        blockRenderer.beginFrame();
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.m_110104_());
        if (f_91073_ != null && f_91074_ != null) {
            camera.moveTo(f_91074_.m_20182_());
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.ORDER) {
                MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, f_91060_, new PoseStack(),
                        RenderSystem.getProjectionMatrix(), renderTick, partialTick, camera));
            }
            renderBuffers.m_110104_().m_109911_();
            if (f_91080_ == null) {
                MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, partialTick));
                if (f_91066_.f_92063_) {
                    ArrayList<String> left = new ArrayList<>();
                    ArrayList<String> right = new ArrayList<>();
                    MinecraftForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText(graphics, partialTick, left, right));
                    left.forEach(line -> graphics.m_280056_(f_91062_, line, 2, 2, 0xE0E0E0, false));
                    right.forEach(line -> graphics.m_280056_(f_91062_, line, 2, 2, 0xE0E0E0, false));
                }
            }
        }
        if (f_91080_ != null) {
            f_91080_.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        return graphics;
    }

    /**
     * Mirrors the server player on the local player, as the game's packets do: a menu the server closed closes here,
     * and the level, position and inventory follow the server's.
     */
    private void syncPlayer() {
        if (connection == null || f_91074_ == null) {
            return;
        }
        ServerPlayer server = connection.serverPlayer();
        if (f_91074_.f_36096_ != f_91074_.f_36095_ && server.clientMenu() != f_91074_.f_36096_) {
            f_91074_.m_108762_();
        }
        if (server.m_9236_() != f_91073_.backing()) {
            f_91073_ = new ClientLevel(server.m_9236_());
            f_91074_.m_284535_(f_91073_);
        }
        f_91074_.m_6034_(server.m_20185_(), server.m_20186_(), server.m_20189_());
        Inventory from = server.m_150109_();
        Inventory to = f_91074_.m_150109_();
        for (int slot = 0; slot < from.m_6643_(); slot++) {
            to.m_6836_(slot, from.m_8020_(slot).m_41777_());
        }
        to.f_35977_ = from.f_35977_;
    }
}
