/*
 * The structure preview of one machine definition, as a panel the blueprint screen and the JEI
 * structure category both embed (geometry in PreviewLayout, all coordinates panel-local). It
 * shows the definition's structure (fixed pattern plus dynamic patterns at their minimum size, the
 * controller at the origin) as a turnable 3-D scene, either whole or one layer at a time; blocks
 * with several accepted states cycle through them once a second. Below the scene the components of
 * the shown part are listed as item stacks with counts, 18 to a page. Clicking a block in the
 * scene selects it and lists its accepted alternatives along the scene's top edge; dragging turns
 * the scene, scrolling zooms, and JEI's show-recipe/show-uses keys (or a click on a listed stack)
 * open JEI for the stack under the mouse.
 */
package com.brinetec.modularmachinery.client.preview;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.item.PropertyBlockItem;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.StructurePreview;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class PreviewPanel {
    /** One listed alternative of the selected block, at its panel-local item position. */
    public record SelectedIngredient(ItemStack stack, int x, int y) {}

    /** Ticks each variant stays on screen. */
    static final int VARIANT_TICKS = 20;
    static final float MIN_ZOOM = 0.25F;
    static final float MAX_ZOOM = 8.0F;
    private static final int FULL_BRIGHT = 15728880;

    private final MachineDefinition definition;
    private final StructurePreview preview;
    /** Distinct block heights, bottom first. */
    private final List<Integer> layers;
    /** The structure's extent, for centring and fitting the scene. */
    private final float centerX, centerY, centerZ, radius;

    /** -1 shows every layer, otherwise an index into layers. */
    private int layer = -1;
    private int page;
    private int ticks;
    private float yaw = 45.0F;
    private float pitch = 30.0F;
    private float zoom = 1.0F;
    @Nullable
    private BlockPos selected;

    private List<ItemStack> components;

    public PreviewPanel(MachineDefinition definition) {
        this.definition = definition;
        this.preview = StructurePreview.of(definition, controllerState(definition));
        TreeSet<Integer> heights = new TreeSet<>();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (StructurePreview.Block block : preview.blocks()) {
            BlockPos pos = block.pos();
            heights.add(pos.m_123342_());
            minX = Math.min(minX, pos.m_123341_()); maxX = Math.max(maxX, pos.m_123341_());
            minY = Math.min(minY, pos.m_123342_()); maxY = Math.max(maxY, pos.m_123342_());
            minZ = Math.min(minZ, pos.m_123343_()); maxZ = Math.max(maxZ, pos.m_123343_());
        }
        this.layers = List.copyOf(heights);
        if (heights.isEmpty()) {
            minX = minY = minZ = maxX = maxY = maxZ = 0;
        }
        this.centerX = (minX + maxX + 1) / 2.0F;
        this.centerY = (minY + maxY + 1) / 2.0F;
        this.centerZ = (minZ + maxZ + 1) / 2.0F;
        float dx = maxX - minX + 1, dy = maxY - minY + 1, dz = maxZ - minZ + 1;
        this.radius = Math.max(1.0F, (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / 2.0F);
        this.components = collectComponents();
    }

    /** The machine's own controller block if it has one registered, else the generic controller. */
    @Nullable
    private static BlockState controllerState(MachineDefinition definition) {
        try {
            Item item = ModBlocks.controllerItemFor(definition.id());
            if (item instanceof BlockItem blockItem) return blockItem.m_40614_().m_49966_();
            return ModBlocks.MACHINE_CONTROLLER.get().m_49966_();
        } catch (RuntimeException notRegistered) {
            return null;
        }
    }

    public MachineDefinition definition() {
        return definition;
    }

    public StructurePreview preview() {
        return preview;
    }

    // ── state ───────────────────────────────────────────────────────────

    /** Advances the variant cycle; the owner calls it once a client tick. */
    public void tick() {
        ticks++;
    }

    public int variant() {
        return ticks / VARIANT_TICKS;
    }

    /** The y of the layer shown alone, or null when every layer is shown. */
    @Nullable
    public Integer shownLayer() {
        return layer < 0 ? null : layers.get(layer);
    }

    /** Steps through "all", then each layer bottom to top, and back to "all" (negative steps go down). */
    public void changeLayer(int step) {
        int states = layers.size() + 1;
        layer = Math.floorMod(layer + 1 + step, states) - 1;
        page = 0;
        if (selected != null && layer >= 0 && selected.m_123342_() != layers.get(layer)) selected = null;
        components = collectComponents();
    }

    public int page() {
        return page;
    }

    public int pages() {
        return Math.max(1, (components.size() + PreviewLayout.COMPONENTS_PER_PAGE - 1) / PreviewLayout.COMPONENTS_PER_PAGE);
    }

    public void changePage(int step) {
        page = Math.max(0, Math.min(pages() - 1, page + step));
    }

    public float yaw() { return yaw; }

    public float zoom() { return zoom; }

    /** Turns the view: yaw wraps around, pitch stays within straight down and straight up. */
    public void turn(float yawDegrees, float pitchDegrees) {
        yaw = (yaw + yawDegrees) % 360.0F;
        pitch = Math.max(-90.0F, Math.min(90.0F, pitch + pitchDegrees));
    }

    public void zoom(double steps) {
        zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * Math.pow(1.1, steps)));
    }

    @Nullable
    public BlockPos selected() {
        return selected;
    }

    /** Selects the block at a structure offset (null or an offset outside the shown part clears it). */
    public void select(@Nullable BlockPos pos) {
        selected = pos != null && block(pos) != null ? pos : null;
    }

    /** The blocks currently shown: all of them, or the chosen layer's. */
    public List<StructurePreview.Block> visibleBlocks() {
        if (layer < 0) return preview.blocks();
        int y = layers.get(layer);
        return preview.blocks().stream().filter(block -> block.pos().m_123342_() == y).toList();
    }

    @Nullable
    private StructurePreview.Block block(BlockPos pos) {
        for (StructurePreview.Block block : visibleBlocks()) {
            if (block.pos().equals(pos)) return block;
        }
        return null;
    }

    // ── ingredients ─────────────────────────────────────────────────────

    /** Every component of the shown part, one stack per item summing its blocks, in first-seen order. */
    public List<ItemStack> components() {
        return components;
    }

    /** The current page of components (at most 18). */
    public List<ItemStack> visibleComponents() {
        int from = Math.min(components.size(), page * PreviewLayout.COMPONENTS_PER_PAGE);
        int to = Math.min(components.size(), from + PreviewLayout.COMPONENTS_PER_PAGE);
        return components.subList(from, to);
    }

    /** The selected block's accepted alternatives as stacks, each at its cell along the scene's top. */
    public List<SelectedIngredient> selectedIngredients() {
        StructurePreview.Block block = selected == null ? null : block(selected);
        if (block == null) return List.of();
        List<ItemStack> stacks = new ArrayList<>();
        for (BlockState state : block.states()) {
            ItemStack stack = stackFor(state);
            if (stack.m_41619_() || stacks.stream().anyMatch(seen -> ItemStack.m_150942_(seen, stack))) continue;
            stacks.add(stack);
            if (stacks.size() == PreviewLayout.MAX_SELECTED) break;
        }
        List<SelectedIngredient> out = new ArrayList<>(stacks.size());
        for (int i = 0; i < stacks.size(); i++) {
            out.add(new SelectedIngredient(stacks.get(i), PreviewLayout.selectedItemX(i), PreviewLayout.selectedItemY(i)));
        }
        return out;
    }

    private List<ItemStack> collectComponents() {
        List<ItemStack> out = new ArrayList<>();
        for (StructurePreview.Block block : visibleBlocks()) {
            ItemStack stack = ItemStack.f_41583_;
            // The first alternative that has an item stands for the position.
            for (BlockState state : block.states()) {
                stack = stackFor(state);
                if (!stack.m_41619_()) break;
            }
            if (stack.m_41619_()) continue;
            ItemStack found = null;
            for (ItemStack seen : out) {
                if (ItemStack.m_150942_(seen, stack)) {
                    found = seen;
                    break;
                }
            }
            if (found != null) {
                found.m_41764_(found.m_41613_() + 1);
            } else {
                out.add(stack.m_41777_());
            }
        }
        return List.copyOf(out);
    }

    /** The item a player places for the state; a fluid block stands as its bucket. */
    static ItemStack stackFor(BlockState state) {
        ItemStack stack = PropertyBlockItem.stackForState(state);
        if (stack.m_41619_() && state != null && !state.m_60819_().m_76178_()) {
            Item bucket = state.m_60819_().m_76152_().m_6859_();
            if (bucket != null && bucket != Items.f_41852_) stack = new ItemStack(bucket);
        }
        return stack;
    }

    // ── view transform and picking ──────────────────────────────────────

    /**
     * Structure offsets to panel pixels: the structure's centre goes to the scene's centre, it is
     * turned by yaw about the vertical and pitch about the horizontal axis, scaled to fit the scene
     * times the zoom, with screen y pointing down and z towards the viewer.
     */
    public Matrix4f viewMatrix() {
        float scale = Math.min(PreviewLayout.SCENE_WIDTH, PreviewLayout.SCENE_HEIGHT) / (2.0F * radius) * zoom;
        return new Matrix4f()
                .translate(PreviewLayout.SCENE_X + PreviewLayout.SCENE_WIDTH / 2.0F,
                        PreviewLayout.SCENE_Y + PreviewLayout.SCENE_HEIGHT / 2.0F, 100.0F)
                .scale(scale, -scale, scale)
                .rotateX((float) Math.toRadians(pitch))
                .rotateY((float) Math.toRadians(yaw))
                .translate(-centerX, -centerY, -centerZ);
    }

    /** Panel pixels of a structure point: x, y and depth (larger is nearer). */
    public Vector4f project(float x, float y, float z) {
        return viewMatrix().transform(new Vector4f(x, y, z, 1.0F));
    }

    /**
     * The shown block drawn at a panel-local point, or null: the nearest block whose centre lands
     * within half a block of the point on screen.
     */
    @Nullable
    public BlockPos blockAt(double mouseX, double mouseY) {
        if (!PreviewLayout.inScene(mouseX, mouseY)) return null;
        Matrix4f view = viewMatrix();
        float half = Math.min(PreviewLayout.SCENE_WIDTH, PreviewLayout.SCENE_HEIGHT) / (2.0F * radius) * zoom / 2.0F;
        BlockPos best = null;
        float bestDepth = Float.NEGATIVE_INFINITY;
        for (StructurePreview.Block block : visibleBlocks()) {
            BlockState state = block.variantState(variant());
            if (state.m_60795_()) continue;
            BlockPos pos = block.pos();
            Vector4f screen = view.transform(new Vector4f(pos.m_123341_() + 0.5F, pos.m_123342_() + 0.5F, pos.m_123343_() + 0.5F, 1.0F));
            if (Math.abs(screen.x() - mouseX) <= half && Math.abs(screen.y() - mouseY) <= half && screen.z() > bestDepth) {
                bestDepth = screen.z();
                best = pos;
            }
        }
        return best;
    }

    /** The stack under a panel-local point: a selected alternative, a component or a scene block. */
    public ItemStack stackAt(double mouseX, double mouseY) {
        List<SelectedIngredient> alternatives = selectedIngredients();
        int index = PreviewLayout.selectedAt(mouseX, mouseY, alternatives.size());
        if (index >= 0) return alternatives.get(index).stack();
        index = PreviewLayout.componentAt(mouseX, mouseY);
        if (index >= 0) {
            List<ItemStack> visible = visibleComponents();
            return index < visible.size() ? visible.get(index) : ItemStack.f_41583_;
        }
        BlockPos pos = blockAt(mouseX, mouseY);
        StructurePreview.Block block = pos == null ? null : block(pos);
        return block == null ? ItemStack.f_41583_ : stackFor(block.variantState(variant()));
    }

    // ── input (panel-local coordinates) ─────────────────────────────────

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 && button != 1) return false;
        if (PreviewLayout.inside(mouseX, mouseY, PreviewLayout.LAYER_DOWN_X, PreviewLayout.BUTTON_Y,
                PreviewLayout.BUTTON_SIZE, PreviewLayout.BUTTON_SIZE)) {
            changeLayer(-1);
            return true;
        }
        if (PreviewLayout.inside(mouseX, mouseY, PreviewLayout.LAYER_UP_X, PreviewLayout.BUTTON_Y,
                PreviewLayout.BUTTON_SIZE, PreviewLayout.BUTTON_SIZE)) {
            changeLayer(1);
            return true;
        }
        if (PreviewLayout.inside(mouseX, mouseY, PreviewLayout.PAGE_PREVIOUS_X, PreviewLayout.PAGE_Y,
                PreviewLayout.BUTTON_SIZE, PreviewLayout.BUTTON_SIZE)) {
            changePage(-1);
            return true;
        }
        if (PreviewLayout.inside(mouseX, mouseY, PreviewLayout.PAGE_NEXT_X, PreviewLayout.PAGE_Y,
                PreviewLayout.BUTTON_SIZE, PreviewLayout.BUTTON_SIZE)) {
            changePage(1);
            return true;
        }
        List<SelectedIngredient> alternatives = selectedIngredients();
        int index = PreviewLayout.selectedAt(mouseX, mouseY, alternatives.size());
        if (index < 0 && PreviewLayout.componentAt(mouseX, mouseY) >= 0) {
            ItemStack stack = stackAt(mouseX, mouseY);
            // Left click lists the recipes making the stack, right click its uses.
            return !stack.m_41619_() && PreviewJeiActions.show(stack, button == 1);
        }
        if (index >= 0) {
            return PreviewJeiActions.show(alternatives.get(index).stack(), button == 1);
        }
        if (PreviewLayout.inScene(mouseX, mouseY)) {
            select(blockAt(mouseX, mouseY));
            return true;
        }
        return false;
    }

    /** Dragging in the scene turns it, a degree per pixel. */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!PreviewLayout.inScene(mouseX, mouseY)) return false;
        turn((float) dragX, (float) dragY);
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!PreviewLayout.inScene(mouseX, mouseY)) return false;
        zoom(delta);
        return true;
    }

    /** JEI's show-recipe and show-uses keys act on the stack under the mouse. */
    public boolean keyPressed(int keyCode, int scanCode, double mouseX, double mouseY) {
        ItemStack stack = stackAt(mouseX, mouseY);
        return !stack.m_41619_() && PreviewJeiActions.keyPressed(stack, keyCode, scanCode);
    }

    /** Tooltip lines for a panel-local point: the block's name and offset in the scene, else none. */
    public List<Component> tooltip(double mouseX, double mouseY) {
        if (PreviewLayout.selectedAt(mouseX, mouseY, selectedIngredients().size()) >= 0
                || PreviewLayout.componentAt(mouseX, mouseY) >= 0) {
            return List.of();
        }
        BlockPos pos = blockAt(mouseX, mouseY);
        StructurePreview.Block block = pos == null ? null : block(pos);
        if (block == null) return List.of();
        return List.of(block.variantState(variant()).m_60734_().m_49954_(),
                Component.m_237113_(pos.m_123344_()));
    }

    // ── drawing ─────────────────────────────────────────────────────────

    /** Draws the panel with its top left at (left, top); mouse coordinates are panel-local. */
    public void render(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(left, top, 0.0F);
        graphics.m_280614_(mc.f_91062_, definition.displayName(), 2, 2, 0x404040, false);
        Integer shown = shownLayer();
        Component layerText = shown == null
                ? Component.m_237115_("gui.modular_machinery_reborn.preview.all_layers")
                : Component.m_237110_("gui.modular_machinery_reborn.preview.layer", layer + 1, layers.size());
        graphics.m_280614_(mc.f_91062_, layerText, PreviewLayout.LAYER_DOWN_X - 2 - mc.f_91062_.m_92852_(layerText), 2, 0x404040, false);
        button(graphics, mc, PreviewLayout.LAYER_DOWN_X, PreviewLayout.BUTTON_Y, "-");
        button(graphics, mc, PreviewLayout.LAYER_UP_X, PreviewLayout.BUTTON_Y, "+");

        renderScene(graphics, pose);

        for (SelectedIngredient entry : selectedIngredients()) {
            graphics.m_280509_(entry.x() - 1, entry.y() - 1, entry.x() + 17, entry.y() + 17, 0x80000000);
            graphics.m_280480_(entry.stack(), entry.x(), entry.y());
        }
        if (pages() > 1) {
            button(graphics, mc, PreviewLayout.PAGE_PREVIOUS_X, PreviewLayout.PAGE_Y, "<");
            button(graphics, mc, PreviewLayout.PAGE_NEXT_X, PreviewLayout.PAGE_Y, ">");
            graphics.m_280137_(mc.f_91062_, (page + 1) + "/" + pages(), PreviewLayout.WIDTH / 2, PreviewLayout.PAGE_Y + 1, 0x404040);
        }
        List<ItemStack> visible = visibleComponents();
        for (int i = 0; i < PreviewLayout.COMPONENTS_PER_PAGE; i++) {
            int x = PreviewLayout.componentItemX(i);
            int y = PreviewLayout.componentItemY(i);
            graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, 0xFF8B8B8B);
            if (i < visible.size()) {
                graphics.m_280480_(visible.get(i), x, y);
                graphics.m_280370_(mc.f_91062_, visible.get(i), x, y);
            }
        }
        pose.m_85849_();
    }

    private static void button(GuiGraphics graphics, Minecraft mc, int x, int y, String label) {
        graphics.m_280509_(x, y, x + PreviewLayout.BUTTON_SIZE, y + PreviewLayout.BUTTON_SIZE, 0xFF555555);
        graphics.m_280137_(mc.f_91062_, label, x + PreviewLayout.BUTTON_SIZE / 2, y + 1, 0xFFFFFF);
    }

    /** Draws the shown blocks, their block entities and fluids through the view transform, then records the timing. */
    private void renderScene(GuiGraphics graphics, PoseStack pose) {
        Minecraft mc = Minecraft.m_91087_();
        Level context = mc.f_91073_;
        List<StructurePreview.Block> visible = visibleBlocks();
        if (context == null || visible.isEmpty()) return;
        long start = System.nanoTime();
        int variant = variant();
        PreviewBlockEntities scene = PreviewBlockEntities.prepare(preview, preview.blocks(), variant, context,
                definition.id(), false);
        var blockRenderer = mc.m_91289_();
        var blockEntityRenderer = mc.m_167982_();
        graphics.m_280588_(PreviewLayout.SCENE_X, PreviewLayout.SCENE_Y,
                PreviewLayout.SCENE_X + PreviewLayout.SCENE_WIDTH, PreviewLayout.SCENE_Y + PreviewLayout.SCENE_HEIGHT);
        pose.m_85836_();
        pose.m_252931_(viewMatrix());
        try (PreviewBufferBatch batch = new PreviewBufferBatch()) {
            for (StructurePreview.Block block : visible) {
                BlockState state = block.variantState(variant);
                BlockPos pos = block.pos();
                pose.m_85836_();
                pose.m_252880_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                if (!state.m_60795_()) {
                    ModelData data = scene.modelFailed(pos) ? ModelData.EMPTY : scene.modelData(pos);
                    try {
                        blockRenderer.renderSingleBlock(state, pose, batch.source, FULL_BRIGHT, OverlayTexture.f_118083_, data, null);
                    } catch (RuntimeException | LinkageError exception) {
                        scene.failModel(pos, exception);
                    }
                }
                scene.renderSafely(pos, pose, batch.source, FULL_BRIGHT, blockEntityRenderer);
                pose.m_85849_();
                PreviewFluidRenderer.render(blockRenderer, scene.level(), block, variant, pose, batch.source);
            }
            batch.submit();
        } finally {
            pose.m_85849_();
            graphics.m_280618_();
        }
        PreviewRenderStats.record(visible.size(), System.nanoTime() - start, Util.m_137550_());
    }
}
