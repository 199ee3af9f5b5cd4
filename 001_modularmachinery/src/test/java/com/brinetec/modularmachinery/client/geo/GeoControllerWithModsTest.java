/*
 * Checks the mod's GeckoLib controller renderer on a tm_drill: which model and animation the
 * client's controller copy shows when idle and when crafting, and how model-event listeners and a
 * KubeJS client script change them. It also checks that the mod's mixin handlers hide a formed
 * machine's parts from chunk and block-entity rendering, that the bloom post chain runs once after
 * a bloom bone is drawn, and that the mixin config names every mixin class. join fills GeckoLib's
 * baked-model cache by hand and registers a highest-priority listener that stores each animation
 * event's snapshot in seen, plus two listeners forwarding to the swappable onModelGet and
 * onAnimation fields. Each test builds with drill at its own x, and draw renders the client copy
 * and reads seen back.
 */
package com.brinetec.modularmachinery.client.geo;

import com.brinetec.modularmachinery.api.event.ControllerModelAnimationEvent;
import com.brinetec.modularmachinery.api.event.ControllerModelAnimationEvent.AnimationStep;
import com.brinetec.modularmachinery.api.event.ControllerModelGetEvent;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.kubejs.ClientEventsJS;
import com.brinetec.modularmachinery.kubejs.ClientModelsJS;
import com.brinetec.modularmachinery.kubejs.ModularMachineryKubeJSPlugin;
import com.brinetec.modularmachinery.machine.GeoModelSpec;
import com.brinetec.modularmachinery.machine.MachineSite;
import com.brinetec.modularmachinery.machine.TdMachines;
import com.brinetec.modularmachinery.mixin.BlockEntityRenderDispatcherMixin;
import com.brinetec.modularmachinery.mixin.BlockMixin;
import com.brinetec.modularmachinery.mixin.BlockRenderDispatcherMixin;
import com.brinetec.modularmachinery.mixin.RenderChunkRegionMixin;
import com.brinetec.modularmachinery.render.WorldHidingHooks;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.util.KubeJSPlugins;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.jar.Manifest;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.tickUntil;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Geo (GeckoLib) controller models with GeckoLib loaded at the start: the tm_drill
 * (input hatch above the controller, casing below; geo model with a bloom bone, parts hidden when formed) drawn
 * through the renderer the mod registers, on the client's copy of its controller. tm builds at x 18000-18300.
 */
@EnabledIfSystemProperty(named = "mm.test.mods", matches = ".*geckolib.*")
class GeoControllerWithModsTest {
    /**
     * Key under which join caches the drill's baked model; also the model name expected when
     * nothing overrides it.
     */
    private static final ResourceLocation DRILL_MODEL = new ResourceLocation("mmtestm", "geo/drill.geo.json");
    /**
     * The alternative model used by listeners; "turn" is the step the tests later see as its
     * default idle.
     */
    private static final GeoModelSpec ALT = new GeoModelSpec(new ResourceLocation("mmtestm", "geo/alt.geo.json"),
            new ResourceLocation("mmtestm", "textures/alt.png"), new ResourceLocation("mmtestm", "animations/alt.animation.json"),
            "turn", null);

    /** What a controller's animation controller showed on the last frame (its snapshot, before any listener). */
    record Seen(String model, String animation, List<AnimationStep> defaults, double speed, double transition) {}

    /**
     * Snapshots keyed by controller position, overwritten on every draw and never cleared; each
     * test uses its own x, so entries do not collide.
     */
    private static final Map<BlockPos, Seen> seen = new HashMap<>();
    /**
     * No-op by default; a test swaps these to act inside the events and restores no-ops in
     * finally.
     */
    private static Consumer<ControllerModelGetEvent> onModelGet = e -> {};
    private static Consumer<ControllerModelAnimationEvent> onAnimation = e -> {};
    private static ServerPlayer player;
    private static Minecraft mc;

    @BeforeAll
    static void join() {
        player = MachineSite.player("tm_geo", 0f);
        mc = TdMachines.client(player);
        // The models GeckoLib would have loaded from the resource packs.
        GeoBone base = new GeoBone(null, "base");
        new GeoBone(base, "bloom_core");
        GeckoLibCache.getBakedModels().put(DRILL_MODEL, new BakedGeoModel(List.of(base)));
        GeckoLibCache.getBakedModels().put(ALT.model(), new BakedGeoModel(List.of(new GeoBone(null, "arm"))));
        // HIGHEST runs before the forwarding listeners at default priority, so the snapshot is
        // taken before this frame's listeners change anything. A listener's change therefore shows
        // in seen only on the next draw, which is why tests draw twice.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ControllerModelAnimationEvent e) ->
                seen.put(e.controller().m_58899_(), new Seen(e.getCurrentModelName(), e.getCurrentAnimationName(),
                        e.getAnimations(), e.getAnimationSpeed(), e.getTransitionLengthTicks())));
        // The field is read when each event fires, so reassigning it takes effect without
        // registering again.
        MinecraftForge.EVENT_BUS.addListener((ControllerModelGetEvent e) -> onModelGet.accept(e));
        MinecraftForge.EVENT_BUS.addListener((ControllerModelAnimationEvent e) -> onAnimation.accept(e));
    }

    /** Builds a formed tm_drill with its controller at (x, 64, 18000); returns the client's copy of the controller. */
    private static MachineControllerBlockEntity drill(int x) {
        BlockPos at = new BlockPos(x, 64, 18000);
        String ns = "modular_machinery_reborn:";
        // Casing goes below the controller and the tiny input hatch above it.
        MachineSite.place(player, ns + "casing_reinforced", at.m_7495_());
        MachineSite.place(player, ns + "tm_drill_controller", at);
        MachineSite.place(player, ns + "item_input_hatch_tiny", at.m_7494_());
        // Formation is checked on the server's copy for up to 5 ticks; sync then carries the
        // change to the client.
        tickUntil(() -> server(at).isFormed(), 5, "tm_drill formed");
        sync();
        // The returned controller is the client level's copy, the object the renderer draws.
        return (MachineControllerBlockEntity) mc.f_91073_.m_7702_(at);
    }

    /**
     * Calls a handler of the mod's mixin as the game's method would once Mixin has applied it, at its head; gives
     * the value the handler returns for the method (null: the method goes on), or for a void method whether it stops.
     */
    private static Object hook(Class<?> mixin, String handler, Object self, Object... args) throws ReflectiveOperationException {
        // The first declared method with that name is used, so the handler name must be unique in
        // the mixin class.
        Method method = Arrays.stream(mixin.getDeclaredMethods()).filter(m -> m.getName().equals(handler)).findFirst().orElseThrow();
        method.setAccessible(true);
        // The callback parameter sits right after the given arguments, so args must match the
        // handler's leading parameters in number.
        boolean returns = method.getParameterTypes()[args.length] == CallbackInfoReturnable.class;
        // Created cancellable, so a handler can cancel or set a return value.
        CallbackInfo callback = returns ? new CallbackInfoReturnable<>(handler, true) : new CallbackInfo(handler, true);
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = callback;
        // self is the mixin instance the handler runs on; null works for a static handler, as the
        // BlockMixin call passes.
        method.invoke(self, all);
        return returns ? ((CallbackInfoReturnable<?>) callback).getReturnValue() : (Object) callback.isCancelled();
    }

    private static MachineControllerBlockEntity server(BlockPos pos) {
        // The server level's copy, whose state the client copy follows after sync.
        return (MachineControllerBlockEntity) level().m_7702_(pos);
    }

    /** The server's block updates of the last tick sent on its next, and taken by the client's copies on the client's. */
    private static void sync() {
        // Server first so its updates are sent; the client tick then applies them to its copies.
        MachineSite.server().tick();
        mc.runTick();
    }

    /** One draw of the controller by the block entity renderer registered for it, into the main buffers. */
    private static Seen draw(MachineControllerBlockEntity copy) {
        // Draws through the dispatcher into the main buffers; seen then holds this draw's snapshot
        // for that position.
        mc.m_167982_().m_112272_(copy, new PoseStack(), mc.m_91269_().m_110104_(), 15728880, 0);
        return seen.get(copy.m_58899_());
    }

    private static void breakCasing(MachineControllerBlockEntity copy) {
        BlockPos casing = copy.m_58899_().m_7495_();
        // The break event fires before the block is removed, so the break goes through Forge's
        // event path; the machine must unform within 5 ticks.
        ForgeHooks.onBlockBreakEvent(level(), player, casing);
        level().m_46961_(casing, false);
        tickUntil(() -> !server(copy.m_58899_()).isFormed(), 5, "unformed");
        sync();
    }

    @Test
    void aFormedGeoMachineIsDrawnAsItsModelPlayingIdleAndTheWorkingAnimationWhileCrafting() {
        MachineControllerBlockEntity drill = drill(18000);
        // The renderer registered for the controller must be the geo one.
        assertInstanceOf(MachineControllerGeoRenderer.class, mc.m_167982_().m_112265_(drill));

        // The default steps are read from the first draw; the animation is checked on a second
        // draw, since seen shows what was playing as of the last frame.
        assertEquals(List.of(new AnimationStep("idle", true)), draw(drill).defaults());
        Seen idle = draw(drill);
        assertEquals(DRILL_MODEL.toString(), idle.model());
        assertEquals("idle", idle.animation(), "GeckoLib's controller plays the idle animation");

        MachineControllerBlockEntity server = server(drill.m_58899_());
        ((MachineHatchBlockEntity) level().m_7702_(drill.m_58899_().m_7494_()))
                .itemHandler().insertItem(0, new ItemStack(item("minecraft:cobblestone")), false);
        tickUntil(server::isWorking, 40, "crafting");
        sync();
        // While working, the default steps switch from idle to work.
        assertEquals(List.of(new AnimationStep("work", true)), draw(drill).defaults());
        assertEquals("work", draw(drill).animation());
    }

    /** Seen through the mod's mixins (hook): what the game's chunk rebuild and renderers draw. */
    @Test
    void thePartsOfAFormedMachineAreHiddenOnceItsModelDrawsAndShownAgainWhenItBreaks() throws Exception {
        MachineControllerBlockEntity drill = drill(18020);
        BlockPos pos = drill.m_58899_();
        BlockEntity hatch = mc.f_91073_.m_7702_(pos.m_7494_());
        // Anonymous instances serve as self for the handlers; the region's field is set to the
        // client level in an instance initializer.
        RenderChunkRegionMixin region = new RenderChunkRegionMixin() {{ f_112908_ = mc.f_91073_; }};
        var blocks = new BlockRenderDispatcherMixin() {};
        var blockEntities = new BlockEntityRenderDispatcherMixin() {};
        mc.runTick();
        // Before the first draw nothing is replaced.
        assertNull(hook(RenderChunkRegionMixin.class, "mmr$hiddenBlock", region, pos.m_7495_()), "not before the model was drawn");

        // Baseline count of terrain rebuild requests, compared after the hiding starts.
        long rebuilds = mc.f_91060_.dirtyRequests();
        draw(drill);
        mc.runTick();
        // After a draw and a client tick, the casing and the hatch positions each get a
        // replacement block state, and the hatch a replacement fluid state.
        assertTrue(((BlockState) hook(RenderChunkRegionMixin.class, "mmr$hiddenBlock", region, pos.m_7495_())).m_60795_(), "casing");
        assertTrue(((BlockState) hook(RenderChunkRegionMixin.class, "mmr$hiddenBlock", region, pos.m_7494_())).m_60795_(), "input hatch");
        assertTrue(((FluidState) hook(RenderChunkRegionMixin.class, "mmr$hiddenFluid", region, pos.m_7494_())).m_76178_());
        // The hatch's block entity is skipped, but the controller's is not, since it draws the geo
        // model.
        assertEquals(true, hook(BlockEntityRenderDispatcherMixin.class, "mmr$skipHiddenBlockEntity", blockEntities, hatch, 0f, null, null));
        assertEquals(false, hook(BlockEntityRenderDispatcherMixin.class, "mmr$skipHiddenBlockEntity", blockEntities, drill, 0f, null, null),
                "the controller's block entity draws the geo model");
        assertNull(hook(RenderChunkRegionMixin.class, "mmr$hiddenBlock", region, pos), "the controller's own block stays");
        assertEquals(true, hook(BlockRenderDispatcherMixin.class, "mmr$skipHiddenModel", blocks,
                level().m_8055_(pos), pos, mc.f_91073_, null, null, true, null, null, null), "but not its block model");
        // A static handler, so null is passed as self; the east neighbour's face toward the
        // controller is still drawn.
        assertEquals(true, hook(BlockMixin.class, "mmr$faceNextToHiddenModel", null,
                level().m_8055_(pos.m_122029_()), mc.f_91073_, pos.m_122029_(), Direction.WEST, pos), "the face next to it is drawn");
        // A block outside the machine gets no replacement.
        assertNull(hook(RenderChunkRegionMixin.class, "mmr$hiddenBlock", region, pos.m_6630_(2)));
        assertTrue(mc.f_91060_.dirtyRequests() > rebuilds, "terrain around them is rebuilt");

        // Once the casing is broken the machine unforms, and the hatch and the controller's block
        // model are drawn again.
        breakCasing(drill);
        mc.runTick();
        assertNull(hook(RenderChunkRegionMixin.class, "mmr$hiddenBlock", region, pos.m_7494_()));
        assertEquals(false, hook(BlockRenderDispatcherMixin.class, "mmr$skipHiddenModel", blocks,
                level().m_8055_(pos), pos, mc.f_91073_, null, null, true, null, null, null));
    }

    /** Forge 1.20.1 finds the mod's mixin config through the jar manifest; the config names every mixin class. */
    @Test
    void theGameFindsEveryMixinOfTheModThroughItsManifest() throws Exception {
        // The directory the mod's classes load from holds both the manifest and the mixin config
        // it names.
        Path classes = Path.of(WorldHidingHooks.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Manifest manifest;
        try (InputStream in = Files.newInputStream(classes.resolve("META-INF/MANIFEST.MF"))) { manifest = new Manifest(in); }
        JsonObject config = JsonParser.parseString(Files.readString(classes.resolve(
                manifest.getMainAttributes().getValue("MixinConfigs")))).getAsJsonObject();
        Set<String> listed = new TreeSet<>();
        // Names are collected from the common, client and server arrays, whichever the config has.
        for (String side : List.of("mixins", "client", "server"))
            if (config.has(side)) config.getAsJsonArray(side).forEach(name -> listed.add(name.getAsString()));
        Set<String> present = new TreeSet<>();
        // Class files in the mixin package, without inner classes (names with $); for example
        // BlockMixin.class becomes BlockMixin. Comparing sets fails on both unlisted and extra
        // entries.
        try (var files = Files.list(classes.resolve(config.get("package").getAsString().replace('.', '/')))) {
            files.map(file -> file.getFileName().toString()).filter(name -> !name.contains("$"))
                    .forEach(name -> present.add(name.replace(".class", "")));
        }
        assertEquals(present, listed);
    }

    @Test
    void bloomBonesOfADrawnModelGoThroughTheBloomPassOnceInThatFrame() {
        MachineControllerBlockEntity drill = drill(18040);
        ResourceLocation chain = new ResourceLocation("modular_machinery_reborn", "shaders/post/machine_bloom.json");
        // A first frame before the baseline, so the count is taken after any earlier draw has been
        // processed.
        mc.renderFrame(0f, 0, 0);
        int before = PostChain.processedCount(chain);
        mc.renderFrame(0f, 0, 0);
        assertEquals(before, PostChain.processedCount(chain), "nothing glowed in that frame");

        // After one draw, the next frame runs the chain exactly once.
        draw(drill);
        mc.renderFrame(0f, 0, 0);
        assertEquals(before + 1, PostChain.processedCount(chain));
    }

    @Test
    void listenersOfTheModelEventsSwapTheModelAndItsAnimationStepsSpeedAndTransition() {
        MachineControllerBlockEntity drill = drill(18060);
        // Matched by identity, so only this test's client copy is affected.
        onModelGet = e -> { if (e.controller() == drill) e.setModel(ALT); };
        onAnimation = e -> {
            if (e.controller() != drill) return;
            e.setAnimation("swing", false);
            e.setAnimationSpeed(2);
            e.setTransitionLengthTicks(0);
        };
        try {
            // The swapped model's idle step is already the default on the first draw; the
            // animation, speed and transition set by the listener appear in seen on the second.
            assertEquals(List.of(new AnimationStep("turn", true)), draw(drill).defaults(), "the swapped model's idle");
            Seen swapped = draw(drill);
            assertEquals(new Seen(ALT.model().toString(), "swing", List.of(new AnimationStep("turn", true)), 2, 0), swapped);

            // A listener that throws: the definition's model and animation are used.
            onModelGet = e -> { throw new IllegalStateException("tm listener bug"); };
            onAnimation = e -> { throw new IllegalStateException("tm listener bug"); };
            draw(drill);
            Seen fallback = draw(drill);
            assertEquals(DRILL_MODEL.toString(), fallback.model());
            assertEquals("idle", fallback.animation());
        } finally {
            // No-op listeners are restored, so later tests draw without these changes.
            onModelGet = e -> {};
            onAnimation = e -> {};
        }
    }

    @Test
    void aClientScriptRegistersANamedModelThatAModelGetHandlerSelectsByName() {
        // KubeJS plugins are loaded, then client init, event registration and client bindings run
        // in that order, giving the models binding this test fetches.
        KubeJSPlugins.load();
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::clientInit);
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::registerEvents);
        BindingsEvent bindings = new BindingsEvent(ScriptType.CLIENT);
        KubeJSPlugins.forEachPlugin(plugin -> plugin.registerBindings(bindings));
        ClientModelsJS models = (ClientModelsJS) bindings.get(ModularMachineryKubeJSPlugin.MODELS_BINDING);
        // The idle key names the animation step that the drawn machine later shows as "turn".
        models.register("mmtestm:alt", Map.of("model", "mmtestm:geo/alt.geo.json", "texture", "mmtestm:textures/alt.png",
                "animation", "mmtestm:animations/alt.animation.json", "idle", "turn"));
        assertTrue(models.contains("mmtestm:alt"));
        assertEquals(List.of("mmtestm:alt"), models.getNames());

        MachineControllerBlockEntity drill = drill(18080);
        EventHandler modelGet = ClientEventsJS.group().getHandlers().get("modelGet");
        // A client-script handler for tm_drill selects the registered model by name.
        modelGet.listen(ScriptType.CLIENT, "modular_machinery_reborn:tm_drill", e -> {
            ((ClientEventsJS.ModelEventJS) e).setModelName("mmtestm:alt");
            return null;
        });
        try {
            draw(drill);
            Seen named = draw(drill);
            assertEquals("mmtestm:alt", named.model());
            assertEquals("turn", named.animation());

            // After removal the name is unknown, so the next draws fall back to the definition's
            // model.
            models.remove("mmtestm:alt");
            assertFalse(models.contains("mmtestm:alt"));
            draw(drill);
            assertEquals(DRILL_MODEL.toString(), draw(drill).model(), "an unknown name falls back to the definition's model");
        } finally {
            // Client handlers are cleared even if an assert fails, so later tests are not
            // affected.
            modelGet.clear(ScriptType.CLIENT);
        }
    }
}
