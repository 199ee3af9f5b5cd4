/*
 * Edits one machine recipe on the client as a JSON tree in `root`, seeded from a server state
 * object that carries a session token, the dimension, the recipe source, the machine ids and the
 * resource kinds to flag as absent. Typed values live in widgets until `collect()` folds them into
 * `root`; how it does so depends on the active tab (quick canvas, recipe fields, one requirement,
 * raw source). `rebuild()` then recreates every widget from `root`, so the order is always
 * collect, mutate, rebuild. Validate and export go to the server as packets, and replies come back
 * through `accept` and `update`. Those clear `waiting`, record the reviewed id, source and format,
 * and enable export only while all three still match. The `localEdits`/`sentEdits` counters detect
 * typing that happened while a request was in flight.
 */
package com.brinetec.modularmachinery.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brinetec.modularmachinery.authoring.RecipeDocument;
import com.brinetec.modularmachinery.authoring.RecipeEditorService;
import com.brinetec.modularmachinery.authoring.RecipeForm;
import com.brinetec.modularmachinery.authoring.RecipeQuickEdit;
import com.brinetec.modularmachinery.item.ModItems;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.network.ModNetwork;
import com.brinetec.modularmachinery.network.RecipeEditorActionPacket;
import com.brinetec.modularmachinery.recipe.IOType;
import com.brinetec.modularmachinery.recipe.ItemRequirement;
import com.brinetec.modularmachinery.recipe.LegacyIngredients;
import com.brinetec.modularmachinery.recipe.LiteralNbt;
import com.brinetec.modularmachinery.recipe.MachineRequirementParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tabs are 0 recipe fields or quick canvas, 1 a single requirement, 2 raw source, 3 review;
 * `advanced` chooses between the tab bar and the simple canvas-plus-advanced pair of buttons.
 */
public final class RecipeEditorScreen extends Screen {
    /**
     * Every label, tooltip and message key is prefixed with "editor.modular_machinery_reborn." and
     * becomes a translatable component, so a key such as "saved" with one argument resolves to
     * that prefixed entry with the argument filled in.
     */
    public static Component tr(String key, Object... args) {
        return Component.m_237110_("editor.modular_machinery_reborn." + key, args);
    }

    /**
     * One cell of the quick canvas: `input` picks the input or output column, `index` is a
     * position in the requirements array or -1 for an empty cell, and `area` is the screen
     * rectangle used both for drawing and for mouse hit tests.
     */
    public record GhostSlot(boolean input, int index, Rect2i area) {
    }

    /**
     * Latest state from the server, replaced by each `update`; later reads of "ready", "preview",
     * "summary" and "revision" always see the most recent reply.
     */
    private JsonObject state;
    /**
     * The recipe being edited, mutated in place by most actions; its compact `toString()` is what
     * gets compared with the reviewed source and sent to the server.
     */
    private JsonObject root;
    private final UUID token;
    private final String dimension;
    private final List<String> machines = new ArrayList<>();
    /**
     * Resource kinds shown with a "*" marker, left out of the canvas resource picker, and refused
     * as ghost-slot drop targets.
     */
    private final Set<String> absent = new HashSet<>();
    /**
     * Insertion-ordered so field labels are drawn in creation order; both maps are cleared and
     * refilled on every widget rebuild, so they only ever hold the live widgets.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multiline = new LinkedHashMap<>();
    /**
     * Filled by `initCanvas` on each rebuild and emptied otherwise, so hit tests and ghost-slot
     * queries see no cells outside the simple canvas.
     */
    private final List<GhostSlot> canvasSlots = new ArrayList<>();
    private List<FormattedCharSequence> lines = List.of();
    private Button exportButton;
    private final List<ItemStack> previewItems = new ArrayList<>();
    /**
     * `checkedSource`/`checkedId`/`checkedFormat` remember what the server last reviewed;
     * `sourceDraft` keeps raw tab text across rebuilds, and stays valid only while
     * `sourceDraftModel` still equals `root.toString()`.
     */
    private String recipeId = "custom:recipe", message = "", checkedSource = "", checkedId = "",
            sourceDraft, sourceDraftModel;
    /**
     * `localEdits` counts user edits; `sentEdits` is its value at the last send, so a difference
     * means the user typed after sending.
     */
    private long localEdits, sentEdits;
    /**
     * True while widgets are being built, so setting their initial text through responders is not
     * counted as a user edit.
     */
    private boolean programmatic;
    /**
     * `savedValues` holds raw widget text when a resize or layout switch could not collect it;
     * `pendingValues` holds text typed while a reply was awaited; both are put back after the next
     * widget build.
     */
    private Map<String, String> savedValues, pendingValues;
    private RecipeDocument.Format format = RecipeDocument.Format.JSON, checkedFormat;
    /**
     * `waiting` is 0 when idle and otherwise counts ticks since a send; `part` picks one of three
     * requirement sub-pages; `left`, `panel` and `labelColumn` are layout metrics recomputed on each
     * build.
     */
    private int tab, part, selected, left, panel, labelColumn, waiting, scroll;
    private boolean previewSource, advanced, jeiLayout;
    private int inputPage, outputPage;

    /**
     * Requires "token", "dimension", "source", "machines" and "absent" in the state; "suggestedId"
     * is optional and otherwise the id stays "custom:recipe"; a malformed token makes
     * `UUID.fromString` throw before the screen exists.
     */
    public RecipeEditorScreen(JsonObject state) {
        super(tr("title"));
        this.state = state;
        this.token = UUID.fromString(state.get("token").getAsString());
        this.dimension = state.get("dimension").getAsString();
        this.root = RecipeDocument.read(state.get("source").getAsString());
        if (state.has("suggestedId")) this.recipeId = state.get("suggestedId").getAsString();
        state.getAsJsonArray("machines").forEach(v -> machines.add(v.getAsString()));
        state.getAsJsonArray("absent").forEach(v -> absent.add(v.getAsString()));
    }

    public static void accept(JsonObject state, boolean open) {
        // Ignored when there is no player or level, since neither opening nor updating has
        // anything to attach to.
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Opens only in the dimension the session was started in; otherwise updates the matching open editor.
        if (open) {
            if (mc.f_91073_.m_46472_().m_135782_().toString().equals(state.get("dimension").getAsString())) {
                mc.m_91152_(new RecipeEditorScreen(state));
            }
        } else if (mc.f_91080_ instanceof RecipeEditorScreen screen
                && screen.token.toString().equals(state.get("token").getAsString())) {
            screen.update(state);
        }
    }

    /**
     * Applies a server reply: it captures late edits, swaps in the new state, ends the wait and
     * chooses a branch on "kind", then rebuilds widgets.
     */
    private void update(JsonObject next) {
        // Edits made after the last send keep their typed values and invalidate the review.
        boolean stale = localEdits != sentEdits;
        // Values must be captured before `rebuild()` wipes the widgets, so text typed after the
        // send survives the reply.
        if (stale) pendingValues = values();
        state = next;
        waiting = 0;
        String kind = state.get("kind").getAsString();
        // A "valid" reply counts as a review only when nothing was typed since sending and the
        // reviewed id, source and format all equal what is on screen now.
        if (kind.equals("valid")
                && !stale
                && reviewMatches(state, recipeId, root.toString(), format)) {
            checkedSource = state.get("reviewedSource").getAsString();
            checkedId = recipeId;
            checkedFormat = format;
            // Switches to the review tab at its top.
            tab = 3;
            scroll = 0;
            message = tr("valid").getString();
            previewItems.clear();
            // Builds preview icons from item requirements: outputs use their output stack and
            // inputs the first stack of the ingredient, both copied before the display or literal
            // NBT and `minAmount` count are applied; a requirement that fails to parse is left out
            // of the preview.
            if (root.has("requirements") && root.get("requirements").isJsonArray()) {
                for (var element : root.getAsJsonArray("requirements")) try {
                    var req = element.getAsJsonObject();
                    if (RecipeDocument.kind(req).equals("item")) {
                        var parsed = (ItemRequirement) MachineRequirementParser.parse(req, RecipeDocument.id(recipeId));
                        var stack = parsed.ioType() == IOType.OUTPUT ? parsed.outputStack().m_41777_()
                                : LegacyIngredients.firstStack(parsed.ingredient()).m_41777_();
                        if (parsed.displayTag() != null) stack.m_41751_(parsed.displayTag());
                        else if (parsed.nbt() != null) stack.m_41751_(parsed.nbt().toTag());
                        stack.m_41764_(parsed.minAmount());
                        previewItems.add(stack);
                    }
                } catch (RuntimeException ignored) {
                }
            }
        } else if (kind.equals("saved")) {
            // After a save the stored review is cleared, so another export needs a fresh
            // validation.
            checkedSource = "";
            message = tr("saved", state.get("message").getAsString()).getString();
        } else if (kind.equals("valid")) {
            // A "valid" reply for content that no longer matches what is on screen disables export
            // and asks for validation again.
            dirty();
            message = tr("needsValidation").getString();
        } else {
            // Any other kind shows the server's message as it stands.
            message = state.get("message").getAsString();
        }
        // Whatever the kind, a reply to stale content never leaves export enabled.
        if (stale) dirty();
        rebuild();
    }

    /**
     * True only if the state has a "reviewedId" and id, source text and format name all match
     * exactly; for example the same source in KUBEJS when JSON was reviewed returns false.
     */
    public static boolean reviewMatches(
            JsonObject state,
            String id,
            String source,
            RecipeDocument.Format format
    ) {
        return state.has("reviewedId")
                && id.equals(state.get("reviewedId").getAsString())
                && source.equals(state.get("reviewedSource").getAsString())
                && format.name().equals(state.get("reviewedFormat").getAsString());
    }

    /**
     * Creates an empty "requirements" array on first use so callers can add to it; a
     * "requirements" value that is not an array makes `getAsJsonArray` throw.
     */
    private JsonArray requirements() {
        if (!root.has("requirements")) root.add("requirements", new JsonArray());
        return root.getAsJsonArray("requirements");
    }

    /**
     * Clamps `selected` into range before reading, so a removal never leaves it past the end: with
     * 3 entries and `selected` 5 it becomes 2; with none it becomes 0 and null is returned.
     */
    private JsonObject current() {
        var array = requirements();
        selected = Math.max(0, Math.min(selected, array.size() - 1));
        return array.isEmpty() ? null : array.get(selected).getAsJsonObject();
    }

    /**
     * Missing keys give "", primitives their plain string, and objects or arrays their compact
     * JSON, so every value fits in a text box.
     */
    private static String text(JsonObject json, String key) {
        if (!json.has(key)) return "";
        var value = json.get(key);
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /**
     * Pretty-prints for editing, but falls back to compact JSON when the pretty text would exceed
     * 16,000 characters, the limit `multi` sets on text areas.
     */
    private static String editable(JsonElement value) {
        var pretty = RecipeDocument.JSON.toJson(value);
        return pretty.length() <= 16_000 ? pretty : value.toString();
    }

    /**
     * Snapshots the text of every live widget keyed by field name, single-line fields first.
     */
    private Map<String, String> values() {
        var values = new LinkedHashMap<String, String>();
        fields.forEach((key, box) -> values.put(key, box.m_94155_()));
        multiline.forEach((key, box) -> values.put(key, box.m_239249_()));
        return values;
    }

    /**
     * Discards the raw draft once `root` has changed by any other route, so the raw tab never
     * shows text that disagrees with the model.
     */
    private void syncDraft() {
        if (sourceDraft != null
                && (sourceDraftModel == null || !sourceDraftModel.equals(root.toString()))) {
            sourceDraft = null;
            sourceDraftModel = null;
        }
    }

    /**
     * Folds the live widgets into `root` according to the current tab; it returns false and sets
     * `message` on any failure, and callers then skip their action so invalid input is never lost
     * or half-applied.
     */
    private boolean collect() {
        try {
            syncDraft();
            var values = values();
            // The simple canvas only exposes duration and energy, which `RecipeQuickEdit.overview`
            // applies together.
            if (tab == 0 && !advanced && fields.containsKey("seconds")) {
                try {
                    root = RecipeQuickEdit.overview(root, values.get("seconds"), values.get("quickEnergy"));
                    return true;
                } catch (RuntimeException error) {
                    // An error whose text mentions "64 requirements" gets its own message; every
                    // other quick-edit failure shows the generic invalid-input text.
                    message = tr(String.valueOf(error.getMessage()).contains("64 requirements")
                            ? "tooManyRequirements" : "invalidQuick").getString();
                    return false;
                }
            }
            // The id is trimmed and checked by `RecipeDocument.id` before any change, so an
            // invalid id leaves both `root` and `recipeId` untouched.
            if (tab == 0 && fields.containsKey("id")) {
                var id = values.remove("id").trim();
                RecipeDocument.id(id);
                root = RecipeForm.root(root, values);
                recipeId = id;
                sourceDraft = null;
                sourceDraftModel = null;
            } else if (tab == 1
                    && current() != null
                    && RecipeDocument.TYPES.contains(RecipeDocument.kind(current()))) {
                var patched = RecipeForm.requirement(current(), values);
                requirements().set(selected, patched);
                sourceDraft = null;
                sourceDraftModel = null;
            } else if (tab == 2 && multiline.containsKey("source")) {
                var source = multiline.get("source").m_239249_();
                var parsed = RecipeDocument.read(source);
                var structureError = RecipeDocument.formStructureError(parsed);
                if (structureError != null) {
                    message = structureError;
                    return false;
                }
                root = parsed;
                sourceDraft = source;
                sourceDraftModel = root.toString();
            }
            return true;
        } catch (RuntimeException error) {
            message = String.valueOf(error.getMessage());
            return false;
        }
    }

    /**
     * Runs a UI action only when idle and after the widgets were collected into `root`, then
     * resets scroll and rebuilds so the widgets reflect the changed model.
     */
    private void change(Runnable action) {
        if (waiting != 0) return;
        if (collect()) {
            action.run();
            scroll = 0;
            rebuild();
        }
    }

    /**
     * Drops all widgets and runs init again, which recreates them from `root` and the layout
     * fields.
     */
    private void rebuild() {
        m_169413_();
        m_7856_();
    }

    /**
     * A resize rebuilds every widget, so typed text is collected first; if collection fails the
     * raw values are kept and restored after re-init.
     */
    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        if (!collect()) savedValues = values();
        super.m_6574_(minecraft, width, height);
    }

    /**
     * Top of the form area, clamped to 44..58: a height of 240 gives 98 and so 58, while 180 gives
     * 38 and so 44.
     */
    public static int top(int screenHeight) {
        return Math.min(58, Math.max(44, screenHeight - 142));
    }

    /**
     * Splits what remains below the top into six rows clamped to 20..24 pixels: height 240 gives
     * (240-58-68)/6 = 19 and so 20; height 300 gives 29 and so 24.
     */
    public static int rowHeight(int screenHeight) {
        return Math.max(20, Math.min(24, (screenHeight - top(screenHeight) - 68) / 6));
    }

    /**
     * Screen y of a form row; for example row 3 at height 240 is 58 + 3*20 = 118.
     */
    private int y(int row) {
        return top(f_96544_) + row * rowHeight(f_96544_);
    }

    @Override
    protected void m_7856_() {
        var prior = programmatic;
        programmatic = true;
        try {
            initWidgets();
        } finally {
            programmatic = prior;
        }
    }

    private void initWidgets() {
        // Captures unsaved raw text before the widgets are cleared below.
        if (tab == 2 && multiline.containsKey("source")) {
            sourceDraft = multiline.get("source").m_239249_();
        }
        syncDraft();
        fields.clear();
        multiline.clear();
        // With the JEI layout a sidebar of width/4, clamped to 104..180, is reserved; the panel is
        // then 200..620 wide but never wider than the screen less 16. At width 800 without a
        // sidebar the panel is 620 and `left` is 90; with one it is 596 and `left` is 12.
        var sidebar = jeiLayout ? Math.min(180, Math.max(104, f_96543_ / 4)) : 0;
        panel = Math.min(
                Math.max(0, f_96543_ - 16),
                Math.max(200, Math.min(620, f_96543_ - sidebar - 24))
        );
        left = jeiLayout ? Math.max(8, (f_96543_ - sidebar - panel) / 2) : (f_96543_ - panel) / 2;
        // Label column width is a third of the panel, capped at 140, and fields start to its
        // right.
        labelColumn = Math.min(140, panel / 3);
        canvasSlots.clear();
        // In advanced mode four tab buttons each take a fifth of the panel and the last fifth
        // returns to simple mode.
        if (advanced) {
            var fifth = panel / 5;
            for (int i = 0; i < 4; i++) {
                var page = i;
                button(i * fifth, 25, fifth - 2, tr("tab." + i), () -> change(() -> tab = page));
            }
            button(
                    fifth * 4,
                    25,
                    panel - fifth * 4,
                    tr("simple"),
                    () -> change(() -> {
                        advanced = false;
                        tab = 0;
                    })
            );
        } else {
            button(
                    0,
                    25,
                    panel / 2 - 2,
                    tr(tab == 0 ? "canvas" : "backCanvas"),
                    () -> change(() -> tab = 0)
            );
            button(
                    panel / 2 + 2,
                    25,
                    panel / 2 - 2,
                    tr("advanced"),
                    () -> change(() -> {
                        advanced = true;
                        tab = 0;
                    })
            );
        }
        // The simple canvas replaces tab 0 when not in advanced mode; advanced tab 0 shows
        // recipe-level fields one per row.
        if (tab == 0 && !advanced) {
            initCanvas();
        } else if (tab == 0) {
            field("id", recipeId, 0);
            field("machine", text(root, "machine"), 1);
            button(
                    0,
                    y(2),
                    panel,
                    tr("machineNext", machines.size()),
                    () -> pick(machines, text(root, "machine"), choice -> root.addProperty("machine", choice))
            );
            // An absent recipe time shows 100 as the default.
            field("recipeTime", root.has("recipeTime") ? text(root, "recipeTime") : "100", 3);
            field("max-parallelism", text(root, "max-parallelism"), 4);
            button(
                    0,
                    y(5),
                    panel,
                    tr("format", format.name()),
                    () -> change(() -> {
                        // Toggles between the JSON and KUBEJS formats and counts as an edit,
                        // because the stored review includes the format.
                        format = format == RecipeDocument.Format.JSON
                                ? RecipeDocument.Format.KUBEJS : RecipeDocument.Format.JSON;
                        edited();
                    })
            );
        } else if (tab == 1) {
            // The requirement tab needs a structurally valid document, so otherwise the screen
            // drops to the raw tab with the error shown.
            var structureError = RecipeDocument.formStructureError(root);
            if (structureError != null) {
                tab = 2;
                message = structureError;
            }
        }
        if (tab == 1) {
            var fifth = panel / 5;
            if (!advanced) {
                button(0, y(0), panel / 2 - 2, tr("backCanvas"),
                        () -> change(() -> tab = 0));
                // In simple mode removing a requirement also returns to the canvas.
                button(panel / 2 + 2, y(0), panel / 2 - 2, tr("remove"), () -> change(() -> {
                    if (current() != null) requirements().remove(selected);
                    tab = 0;
                    edited();
                }));
            } else {
                button(0, y(0), fifth - 2, tr("previous"),
                        () -> change(() -> selected = Math.max(0, selected - 1)));
                button(fifth, y(0), fifth - 2, tr("next"),
                        () -> change(() -> selected = Math.min(requirements().size() - 1, selected + 1)));
                // Adding stops at 64 requirements and selects the new item requirement.
                button(2 * fifth, y(0), fifth - 2, tr("add"), () -> change(() -> {
                    if (requirements().size() < RecipeDocument.MAX_REQUIREMENTS) {
                        requirements().add(RecipeDocument.requirement("item"));
                        selected = requirements().size() - 1;
                    }
                }));
                button(3 * fifth, y(0), fifth - 2, tr("remove"), () -> change(() -> {
                    if (current() != null) requirements().remove(selected);
                }));
                // Cycles the requirement sub-page 0, 1, 2, 0, and the button shows the next page
                // number as 1-based.
                button(4 * fifth, y(0), panel - 4 * fifth, tr("part", part + 1),
                        () -> change(() -> part = (part + 1) % 3));
            }
            var req = current();
            if (req != null && RecipeDocument.TYPES.contains(RecipeDocument.kind(req))) {
                var kind = RecipeDocument.kind(req);
                if (part == 0) {
                    button(
                            0,
                            y(1),
                            panel / 2 - 2,
                            tr(
                                    "kind",
                                    tr("resource." + kind).getString(),
                                    absent.contains(kind) ? "*" : ""
                            ),
                            () -> change(() -> f_96541_.m_91152_(new RecipeResourcePicker(
                                    this,
                                    RecipeDocument.TYPES,
                                    "",
                                    choice -> {
                                        // Changing the kind starts a fresh requirement of that
                                        // kind but copies the old input/output direction.
                                        var next = RecipeDocument.requirement(choice);
                                        next.add("io-type", current().get("io-type").deepCopy());
                                        requirements().set(selected, next);
                                        edited();
                                    },
                                    choice -> tr("resource." + choice)
                            )))
                    ).m_257544_(Tooltip.m_257550_(tr("kindHelp")));
                    button(
                            panel / 2 + 2,
                            y(1),
                            panel / 2 - 2,
                            tr("io", tr("direction." + text(req, "io-type")).getString()),
                            () -> change(() -> current().addProperty(
                                    "io-type",
                                    text(current(), "io-type").equals("input") ? "output" : "input"
                            ))
                    );
                    // The resource field appears only for kinds with a resource key; compressed
                    // air uses a pressure field instead.
                    var key = RecipeDocument.resourceKey(kind);
                    if (!key.isEmpty()) field(key, text(req, key), 2);
                    else if (kind.equals("compressed_air")) {
                        field("pressure", text(req, "pressure"), 2);
                    }
                    // The amount key varies by kind; when it is empty the value falls back to the
                    // "ember" key for ember, "amount" for compressed air, or "1".
                    var amountKey = RecipeDocument.amountKey(kind);
                    var value = text(req, amountKey);
                    if (value.isEmpty()) {
                        value = kind.equals("ember") ? text(req, "ember")
                                : kind.equals("compressed_air") ? text(req, "amount") : "1";
                    }
                    field(amountKey, value, 3);
                    var perTick = button(
                            0,
                            y(4),
                            panel / 2 - 2,
                            tr("perTick", RecipeDocument.perTick(req) ? "✓" : "–"),
                            () -> change(() -> RecipeDocument.perTick(current(), !RecipeDocument.perTick(current())))
                    );
                    // The per-tick toggle is disabled for energy and item requirements.
                    perTick.f_93623_ = waiting == 0
                            && !List.of("energy", "item").contains(kind);
                    button(panel / 2 + 2, y(4), panel / 2 - 2, tr("search"), () -> search(kind));
                    if (advanced) {
                        // Fills the requirement from the held item through the same path as a
                        // dropped item.
                        button(0, y(5), panel, tr("hand"), () -> change(() -> {
                            if (f_96541_.f_91074_ != null) dropItem(heldIngredient());
                        }));
                    } else {
                        button(0, y(5), panel, tr("moreOptions"), () -> change(() -> {
                            advanced = true;
                            part = 1;
                        }));
                    }
                } else if (part == 1) {
                    // Chance is offered only for item, fluid and gas requirements.
                    if (List.of("item", "fluid", "gas").contains(kind)) {
                        field("chance", text(req, "chance"), 1);
                    }
                    field("selector-tag", text(req, "selector-tag"), 2);
                    if (kind.equals("item")
                            || List.of("aura", "will", "mana", "lifeessence", "ember").contains(kind)) {
                        // Min and max keys differ by kind: "minAmount"/"maxAmount" for items,
                        // "min-aura"/"max-aura" for aura, and "min"/"max" for the rest.
                        var min = kind.equals("item") ? "minAmount"
                                : kind.equals("aura") ? "min-aura" : "min";
                        var max = kind.equals("item") ? "maxAmount"
                                : kind.equals("aura") ? "max-aura" : "max";
                        field(min, text(req, min), 3);
                        field(max, text(req, max), 4);
                    }
                    button(
                            0,
                            y(5),
                            panel,
                            tr(
                                    "fixed",
                                    req.has("parallelize-unaffected")
                                            && req.get("parallelize-unaffected").getAsBoolean() ? "✓" : "–"
                            ),
                            () -> change(() -> current().addProperty(
                                    "parallelize-unaffected",
                                    !current().has("parallelize-unaffected")
                                            || !current().get("parallelize-unaffected").getAsBoolean()
                            ))
                    );
                } else if (kind.equals("item")) {
                        // The third sub-page holds NBT text areas for item requirements only;
                        // other kinds show nothing there.
                        multi(
                                "nbt",
                                req.has("nbt") ? editable(req.get("nbt")) : "",
                                y(1) + 12,
                                Math.max(24, rowHeight(f_96544_) * 2 - 14)
                        );
                        multi(
                                "nbt-display",
                                req.has("nbt-display") ? editable(req.get("nbt-display")) : "",
                                y(3) + 12,
                                Math.max(24, rowHeight(f_96544_) * 2 - 14)
                        );
                }
            } else if (req != null) {
                // A requirement of an unknown kind can only be edited as raw source.
                button(0, y(2), panel, tr("rawHelp"), () -> change(() -> tab = 2));
            }
        }
        if (tab == 2) {
            // Without a draft, the text about to be shown is the current model, so that is
            // recorded as the draft's base.
            if (sourceDraft == null) sourceDraftModel = root.toString();
            multi(
                    "source",
                    sourceDraft != null ? sourceDraft : editable(root),
                    top(f_96544_) + 12,
                    Math.max(35, f_96544_ - top(f_96544_) - 64)
            );
            // Every user keystroke becomes the draft; the programmatic check keeps the initial
            // fill and restores out of the draft and the edit count.
            multiline.get("source").m_239273_(value -> {
                if (!programmatic) {
                    sourceDraft = value;
                    edited();
                }
            });
            // Clipboard text is parsed first and placed into the editor only when it reads as a
            // document; otherwise the text stays unchanged and the error is shown.
            button(0, f_96544_ - 49, panel / 2 - 2, tr("paste"), () -> {
                try {
                    var source = f_96541_.f_91068_.m_90876_();
                    RecipeDocument.read(source);
                    multiline.get("source").m_240159_(source);
                } catch (RuntimeException error) {
                    message = String.valueOf(error.getMessage());
                }
            });
            button(
                    panel / 2 + 2,
                    f_96544_ - 49,
                    panel / 2 - 2,
                    tr("copy"),
                    () -> f_96541_.f_91068_.m_90911_(multiline.get("source").m_239249_())
            );
        }
        // Review shows either the server preview text or the help line followed by the summary
        // lines, wrapped to the panel width less 12.
        if (tab == 3) {
            var body = previewSource
                    ? state.get("preview").getAsString()
                    : tr("baseHelp").getString() + "\n";
            if (!previewSource) {
                for (var line : state.getAsJsonArray("summary")) body += line.getAsString() + "\n";
            }
            lines = f_96547_.m_92923_(Component.m_237113_(body), panel - 12);
            button(
                    0,
                    f_96544_ - 49,
                    panel / 2 - 2,
                    tr(previewSource ? "summary" : "source"),
                    () -> {
                        // Flipping the view resets scroll because the two bodies have different
                        // lengths.
                        previewSource = !previewSource;
                        scroll = 0;
                        rebuild();
                    }
            );
            button(
                    panel / 2 + 2,
                    f_96544_ - 49,
                    panel / 2 - 2,
                    tr("copy"),
                    () -> f_96541_.f_91068_.m_90911_(state.get("preview").getAsString())
            );
        }
        button(0, f_96544_ - 25, panel / 2 - 2, tr("validate"),
                () -> send(RecipeEditorService.Action.VALIDATE));
        exportButton = button(panel / 2 + 2, f_96544_ - 25, panel / 2 - 2, tr("export"),
                () -> send(RecipeEditorService.Action.EXPORT));
        // Export is enabled only when idle, the server reports ready, and the reviewed id, source
        // and format all equal the current ones.
        exportButton.f_93623_ = waiting == 0
                && state.get("ready").getAsBoolean()
                && checkedId.equals(recipeId)
                && checkedSource.equals(root.toString())
                && checkedFormat == format;
        // Resize-saved values go back first and values typed during a wait second, so the latest
        // typing wins.
        if (savedValues != null) {
            restore(savedValues);
            savedValues = null;
        }
        if (pendingValues != null) {
            restore(pendingValues);
            pendingValues = null;
        }
    }

    /**
     * Puts text back only into widgets that exist for a key; keys with no widget in the current
     * tab are ignored.
     */
    private void restore(Map<String, String> saved) {
        saved.forEach((key, value) -> {
            var field = fields.get(key);
            if (field != null) field.m_94144_(value);
            var multi = multiline.get(key);
            if (multi != null) multi.m_240159_(value);
        });
        // Restored raw text also becomes the draft, so the next rebuild keeps it.
        if (multiline.containsKey("source") && saved.containsKey("source")) {
            sourceDraft = saved.get("source");
        }
    }

    /**
     * Builds the simple canvas: a machine picker, duration and energy fields, then paged input and
     * output grids of ghost slots.
     */
    private void initCanvas() {
        button(
                0,
                48,
                panel,
                tr("chooseMachine", choiceLabel(text(root, "machine")).getString()),
                () -> pick(machines, "", value -> root.addProperty("machine", value))
        );
        String duration;
        // When the time cannot be shown in seconds the raw "recipeTime" text is used instead.
        try {
            duration = RecipeQuickEdit.seconds(root);
        } catch (RuntimeException error) {
            duration = text(root, "recipeTime");
        }
        canvasField("seconds", duration, 0, panel / 2 - 4, 73);
        // A null energy value means it cannot be quick-edited, so a button opens the first energy
        // requirement among the input indices (or index 0) on the advanced requirement tab.
        var energy = RecipeQuickEdit.energy(root);
        if (energy != null) canvasField("quickEnergy", energy, panel / 2 + 4, panel / 2 - 4, 73);
        else button(panel / 2 + 4, 72, panel / 2 - 4, tr("advancedEnergy"), () -> change(() -> {
            advanced = true;
            tab = 1;
            part = 0;
            selected = RecipeQuickEdit.indices(root, true).stream()
                    .filter(index -> RecipeDocument.kind(requirements().get(index).getAsJsonObject()).equals("energy"))
                    .findFirst()
                    .orElse(0);
        }));
        // Grid size follows the screen: columns are (panel/2-8)/22 clamped to 2..6 and rows
        // (height-160)/22 clamped to 1..3; with a 620 panel at height 240 this gives 6 by 3, or 18
        // cells per page.
        var columns = Math.max(2, Math.min(6, (panel / 2 - 8) / 22));
        var rows = Math.max(1, Math.min(3, (f_96544_ - 160) / 22));
        var capacity = columns * rows;
        for (var input : new boolean[]{true, false}) {
            var offset = input ? 0 : panel / 2 + 4;
            var half = panel / 2 - 4;
            var indices = RecipeQuickEdit.visibleIndices(root, input);
            // The last page is size/capacity, so with 18 entries and 18 cells page 1 exists and
            // shows only empty cells to add into.
            var last = indices.size() / capacity;
            // The stored page is clamped so it stays valid after removals shrink the list.
            var page = Math.min(input ? inputPage : outputPage, last);
            if (input) inputPage = page;
            else outputPage = page;
            button(offset + half - 66, 94, 32, tr("other"), () -> addCanvasResource(input)).setHeight(14);
            var previous = button(offset + half - 32, 94, 15, Component.m_237113_("<"), () -> change(() -> {
                if (input) inputPage = Math.max(0, inputPage - 1);
                else outputPage = Math.max(0, outputPage - 1);
            }));
            previous.setHeight(14);
            previous.f_93623_ = waiting == 0 && page > 0;
            var next = button(offset + half - 15, 94, 15, Component.m_237113_(">"), () -> change(() -> {
                if (input) inputPage = Math.min(last, inputPage + 1);
                else outputPage = Math.min(last, outputPage + 1);
            }));
            next.setHeight(14);
            next.f_93623_ = waiting == 0 && page < last;
            // Cells past the end of the list get index -1 and draw as "+"; each cell sits at
            // column (i % columns)*22 and row 110 + (i / columns)*22.
            for (int i = 0; i < capacity; i++) {
                var position = page * capacity + i;
                var index = position < indices.size() ? indices.get(position) : -1;
                canvasSlots.add(new GhostSlot(input, index, new Rect2i(
                        left + offset + i % columns * 22,
                        110 + i / columns * 22,
                        20,
                        20
                )));
            }
        }
        // Shown only when no other message is present.
        if (machines.isEmpty() && message.isEmpty()) message = tr("noMachines").getString();
    }

    /**
     * Canvas field with its label drawn to the left in at most 48 pixels or half the width, and
     * input limited to 40 characters.
     */
    private void canvasField(String key, String value, int x, int width, int y) {
        var labelWidth = Math.min(48, width / 2);
        var field = m_142416_(new EditBox(f_96547_, left + x + labelWidth, y, width - labelWidth, 18, tr(key)));
        field.m_94199_(40);
        field.m_94144_(value);
        field.m_94151_(ignored -> edited());
        field.f_93623_ = waiting == 0;
        field.m_257544_(Tooltip.m_257550_(tr(key + "Help")));
        fields.put(key, field);
    }

    /**
     * Label for a picker choice: text that is not a resource location stays literal; otherwise a
     * machine display name, an item name or a fluid name is tried in that order, and literal text
     * is used when none applies.
     */
    private Component choiceLabel(String value) {
        var id = ResourceLocation.m_135820_(value);
        if (id == null) return Component.m_237113_(value);
        if (machines.contains(value)) return MachineRegistry.byId(id, true)
                .map(MachineDefinition::displayName)
                .orElse(Component.m_237113_(value));
        if (ForgeRegistries.ITEMS.containsKey(id)) {
            return ForgeRegistries.ITEMS.getValue(id).m_41466_();
        }
        if (ForgeRegistries.FLUIDS.containsKey(id)) {
            return new FluidStack(ForgeRegistries.FLUIDS.getValue(id), 1).getDisplayName();
        }
        return Component.m_237113_(value);
    }

    /**
     * Collects first so typed values survive leaving the screen; the chosen kind is added to the
     * given column and opened on the requirement tab, or the error is shown.
     */
    private void addCanvasResource(boolean input) {
        if (waiting != 0 || !collect()) return;
        f_96541_.m_91152_(new RecipeResourcePicker(
                this,
                RecipeDocument.TYPES.stream().filter(kind -> !absent.contains(kind)).toList(),
                "",
                kind -> {
                    try {
                        selected = RecipeQuickEdit.add(root, kind, input);
                        part = 0;
                        tab = 1;
                        edited();
                    } catch (RuntimeException error) {
                        message = String.valueOf(error.getMessage());
                    }
                },
                kind -> tr("resource." + kind)
        ));
    }

    /**
     * Offers every item id except air; the choice adds an item requirement in the slot's column
     * and sets its item.
     */
    private void chooseCanvasItem(GhostSlot slot) {
        var ids = ForgeRegistries.ITEMS.getKeys().stream()
                .filter(id -> !id.equals(new ResourceLocation("minecraft:air")))
                .map(Object::toString)
                .toList();
        pick(ids, "", id -> {
            try {
                selected = RecipeQuickEdit.add(root, "item", slot.input());
                requirements().get(selected).getAsJsonObject().addProperty("item", id);
            } catch (RuntimeException error) {
                message = String.valueOf(error.getMessage());
            }
        });
    }

    /**
     * Returns the first cell containing the point; edges are half-open, so x equal to left+20 is
     * outside a cell.
     */
    private GhostSlot slotAt(double mouseX, double mouseY) {
        return canvasSlots.stream().filter(candidate -> {
            var area = candidate.area();
            return mouseX >= area.m_110085_() && mouseY >= area.m_110086_()
                    && mouseX < area.m_110085_() + area.m_110090_()
                    && mouseY < area.m_110086_() + area.m_110091_();
        }).findFirst().orElse(null);
    }

    /**
     * Uses the main hand item unless it is the recipe editor item itself, in which case the
     * off-hand item is used.
     */
    private ItemStack heldIngredient() {
        if (f_96541_.f_91074_ == null) return ItemStack.f_41583_;
        var main = f_96541_.f_91074_.m_21205_();
        return main.m_150930_(ModItems.RECIPE_EDITOR.get())
                ? f_96541_.f_91074_.m_21206_() : main;
    }

    /**
     * Icon for a canvas cell: item requirements use the same parsed stack as the preview but with
     * a count of 1, fluids the item the fluid returns, and other kinds fixed items; any failure
     * gives an empty stack, which is drawn as "?".
     */
    private ItemStack canvasIcon(JsonObject req) {
        try {
            var kind = RecipeDocument.kind(req);
            if (kind.equals("item")) {
                var parsed = (ItemRequirement) MachineRequirementParser.parse(req, RecipeDocument.id(recipeId));
                var stack = parsed.ioType() == IOType.OUTPUT ? parsed.outputStack().m_41777_()
                        : LegacyIngredients.firstStack(parsed.ingredient()).m_41777_();
                if (parsed.displayTag() != null) stack.m_41751_(parsed.displayTag());
                else if (parsed.nbt() != null) stack.m_41751_(parsed.nbt().toTag());
                stack.m_41764_(1);
                return stack;
            }
            if (kind.equals("fluid")) {
                var fluid = ForgeRegistries.FLUIDS.getValue(ResourceLocation.m_135820_(text(req, "fluid")));
                if (fluid != null) return new ItemStack(fluid.m_6859_());
            }
            var icon = switch (kind) {
                case "energy" -> Items.f_42451_;
                case "mana" -> Items.f_42534_;
                case "aura" -> Items.f_42799_;
                case "lifeessence" -> Items.f_42497_;
                case "will" -> Items.f_151049_;
                case "ember" -> Items.f_42593_;
                default -> Items.f_42590_;
            };
            return new ItemStack(icon);
        } catch (RuntimeException error) {
            return ItemStack.f_41583_;
        }
    }

    /**
     * Draws canvas labels and each cell as a coloured frame around a dark inner square, then the
     * icon and amount of a filled cell, or "+" for an empty one.
     */
    private void renderCanvas(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, tr("seconds"), left, 78, 0xDDDDDD, false);
        if (fields.containsKey("quickEnergy")) {
            graphics.m_280614_(f_96547_, tr("quickEnergy"), left + panel / 2 + 4, 78, 0xDDDDDD, false);
        }
        graphics.m_280614_(f_96547_, tr("inputs"), left, 97, 0x99DDFF, false);
        graphics.m_280614_(f_96547_, tr("outputs"), left + panel / 2 + 4, 97, 0xFFCC88, false);
        for (var slot : canvasSlots) {
            var area = slot.area();
            graphics.m_280509_(
                    area.m_110085_(),
                    area.m_110086_(),
                    area.m_110085_() + 20,
                    area.m_110086_() + 20,
                    slot.input() ? 0xFF6699AA : 0xFFAA8855
            );
            graphics.m_280509_(
                    area.m_110085_() + 1,
                    area.m_110086_() + 1,
                    area.m_110085_() + 19,
                    area.m_110086_() + 19,
                    0xFF202020
            );
            if (slot.index() < 0) {
                graphics.m_280056_(f_96547_, "+", area.m_110085_() + 7, area.m_110086_() + 6, 0x999999, false);
                continue;
            }
            var req = requirements().get(slot.index()).getAsJsonObject();
            var icon = canvasIcon(req);
            if (!icon.m_41619_()) {
                graphics.m_280480_(icon, area.m_110085_() + 2, area.m_110086_() + 2);
            } else {
                graphics.m_280056_(f_96547_, "?", area.m_110085_() + 7, area.m_110086_() + 6, 0xFFFFFF, false);
            }
            // Amounts longer than four characters are cut to three plus an ellipsis ("12345"
            // becomes "123…"), and an amount of exactly "1" is not drawn.
            var amount = text(req, RecipeDocument.amountKey(RecipeDocument.kind(req)));
            if (amount.length() > 4) amount = amount.substring(0, 3) + "…";
            if (!amount.equals("1")) {
                graphics.m_280056_(
                        f_96547_,
                        amount,
                        area.m_110085_() + 19 - f_96547_.m_92895_(amount),
                        area.m_110086_() + 12,
                        0xFFFFFF,
                        true
                );
            }
        }
        // Help text takes the message line only while there is no message.
        if (message.isEmpty()) {
            graphics.m_280056_(
                    f_96547_,
                    f_96547_.m_92834_(tr("canvasHelp").getString(), panel),
                    left,
                    f_96544_ - 49,
                    0xAAAAAA,
                    false
            );
        }
    }

    /**
     * Tooltip lines for a hovered cell: the item name or kind name, resource, amount with its
     * unit, and usage help; empty cells get one line.
     */
    private void renderCanvasTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        var slot = slotAt(mouseX, mouseY);
        if (slot == null) return;
        var lines = new ArrayList<Component>();
        if (slot.index() < 0) {
            lines.add(tr("emptySlot"));
        } else {
            var req = requirements().get(slot.index()).getAsJsonObject();
            var kind = RecipeDocument.kind(req);
            var icon = canvasIcon(req);
            lines.add(kind.equals("item") && !icon.m_41619_()
                    ? icon.m_41786_() : tr("resource." + (RecipeDocument.TYPES.contains(kind) ? kind : "unknown")));
            lines.add(Component.m_237113_(text(req, RecipeDocument.resourceKey(kind))));
            lines.add(Component.m_237113_(text(req, RecipeDocument.amountKey(kind)) + " "
                    + RecipeDocument.unit(kind)));
            lines.add(tr("slotHelp"));
        }
        graphics.m_280666_(f_96547_, lines, mouseX, mouseY);
    }

    /**
     * Buttons are placed relative to `left`, are 20 pixels tall, and start disabled while a
     * request is pending.
     */
    private Button button(int x, int y, int width, Component label, Runnable action) {
        var button = m_142416_(Button.m_253074_(label, ignored -> action.run())
                .m_252987_(left + x, y, width, 20)
                .m_253136_());
        button.f_93623_ = waiting == 0;
        return button;
    }

    /**
     * Drops the stored review and disables export at once, without waiting for a rebuild.
     */
    private void dirty() {
        checkedSource = "";
        if (exportButton != null) exportButton.f_93623_ = false;
    }

    /**
     * Counts a user edit only outside widget building, so `localEdits` reflects real typing.
     */
    private void edited() {
        if (!programmatic) {
            localEdits++;
            dirty();
        }
    }

    /**
     * Form field at a row beside its label column; ids allow 256 characters and other fields 1024.
     */
    private void field(String key, String value, int row) {
        var field = m_142416_(new EditBox(f_96547_, left + labelColumn, y(row) + 1, panel - labelColumn, 18, tr(key)));
        field.m_94199_(key.equals("id") ? 256 : 1024);
        field.m_94144_(value);
        field.m_94151_(ignored -> edited());
        field.f_93623_ = waiting == 0;
        fields.put(key, field);
        field.m_257544_(Tooltip.m_257550_(tr(key + "Help")));
    }

    /**
     * Full-width text area limited to 16,000 characters, the same threshold `editable` uses for
     * pretty printing.
     */
    private void multi(String key, String value, int y, int height) {
        var area = m_142416_(new MultiLineEditBox(f_96547_, left, y, panel, height, Component.m_237119_(), tr(key)));
        area.m_239313_(16_000);
        area.m_240159_(value);
        area.m_239273_(ignored -> edited());
        area.f_93623_ = waiting == 0;
        multiline.put(key, area);
    }

    /**
     * Collects before opening the picker so typed text is kept in `root`; the chosen value is
     * applied and then counted as an edit.
     */
    private void pick(Collection<String> choices, String query, Consumer<String> choose) {
        if (waiting != 0 || !collect()) return;
        f_96541_.m_91152_(new RecipeResourcePicker(this, choices, query, value -> {
            choose.accept(value);
            edited();
        }, this::choiceLabel));
    }

    /**
     * Uses the resource field's current text as the query; items offer ids plus item tags prefixed
     * with "#", fluids their ids, and aura and will fixed lists; any other kind only shows help
     * text.
     */
    private void search(String kind) {
        var key = RecipeDocument.resourceKey(kind);
        var field = fields.get(key);
        if (field == null) return;
        var query = field.m_94155_();
        var ids = new ArrayList<String>();
        if (kind.equals("item")) {
            ForgeRegistries.ITEMS.getKeys().forEach(id -> ids.add(id.toString()));
            BuiltInRegistries.f_257033_.m_203613_().forEach(tag -> ids.add("#" + tag.f_203868_()));
        } else if (kind.equals("fluid")) {
            ForgeRegistries.FLUIDS.getKeys().forEach(id -> ids.add(id.toString()));
        } else if (kind.equals("aura")) {
            ids.addAll(List.of(
                    "naturesaura:overworld",
                    "naturesaura:nether",
                    "naturesaura:end"
            ));
        } else if (kind.equals("will")) {
            ids.addAll(List.of("default", "corrosive", "destructive", "vengeful", "steadfast"));
        }
        if (ids.isEmpty()) {
            message = tr("searchHelp").getString();
            return;
        }
        pick(ids, query, value -> current().addProperty(key, value));
    }

    /**
     * Rectangle of the resource field for the current requirement, or an empty rectangle when the
     * requirement tab's first sub-page is not showing, a request is pending, or there is no such
     * field.
     */
    public net.minecraft.client.renderer.Rect2i dropArea() {
        var field = fields.get(current() == null ? "" : RecipeDocument.resourceKey(RecipeDocument.kind(current())));
        return tab == 1 && part == 0 && waiting == 0 && field != null
                ? new net.minecraft.client.renderer.Rect2i(
                field.m_252754_(),
                field.m_252907_(),
                field.m_5711_(),
                field.m_93694_()
        )
                : new net.minecraft.client.renderer.Rect2i(0, 0, 0, 0);
    }

    /**
     * True only while the current requirement's first sub-page is shown, idle, and that
     * requirement has the given kind.
     */
    public boolean accepts(String kind) {
        return tab == 1 && part == 0 && waiting == 0 && current() != null
                && RecipeDocument.kind(current()).equals(kind);
    }

    /**
     * Drop targets exist only on the simple canvas while idle, for item, fluid or gas kinds that
     * are not absent; they are the empty cells plus cells already holding that kind.
     */
    public List<GhostSlot> ghostSlots(String kind) {
        if (advanced || tab != 0 || waiting != 0 || absent.contains(kind)
                || !List.of("item", "fluid", "gas").contains(kind)) return List.of();
        return canvasSlots.stream()
                .filter(slot -> slot.index() < 0
                        || RecipeDocument.kind(requirements().get(slot.index()).getAsJsonObject()).equals(kind))
                .toList();
    }

    /**
     * Empty item or fluid stacks are ignored, the slot must still be a valid target, and
     * collection must succeed before anything changes.
     */
    public void dropGhost(GhostSlot slot, String kind, Object value) {
        if ((kind.equals("item") && (!(value instanceof ItemStack stack) || stack.m_41619_()))
                || (kind.equals("fluid") && (!(value instanceof FluidStack fluid) || fluid.isEmpty()))) return;
        if (!ghostSlots(kind).contains(slot) || !collect()) return;
        try {
            // The dropped value becomes a registry id; any value that is neither an item nor a
            // fluid stack is used as its string form.
            var id = value instanceof ItemStack stack
                    ? ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString()
                    : value instanceof FluidStack fluid ? ForgeRegistries.FLUIDS.getKey(fluid.getFluid()).toString()
                    : String.valueOf(value);
            var original = slot.index() < 0 ? null : requirements().get(slot.index()).getAsJsonObject();
            var next = RecipeQuickEdit.resource(original, kind, id);
            // The direction always follows the column dropped on, and an item drop replaces any
            // NBT with the stack's own tag.
            next.addProperty("io-type", slot.input() ? "input" : "output");
            if (value instanceof ItemStack stack) {
                next.remove("nbt");
                next.remove("nbt-display");
                if (stack.m_41782_()) next.add("nbt", LiteralNbt.encode(stack.m_41783_()));
            }
            // A new requirement is added only after `checkSpace` allows it; a filled slot is
            // replaced in place.
            if (slot.index() < 0) {
                RecipeQuickEdit.checkSpace(requirements());
                requirements().add(next);
            } else requirements().set(slot.index(), next);
            edited();
            rebuild();
        } catch (RuntimeException error) {
            message = String.valueOf(error.getMessage());
        }
    }

    public Rect2i editorArea() {
        return new Rect2i(left, 0, panel, f_96544_);
    }

    /**
     * Switches once to the layout with a sidebar, keeping uncollectable text, and rebuilds only if
     * the screen has already been initialised.
     */
    public void prepareJeiLayout() {
        if (jeiLayout) return;
        if (!collect()) savedValues = values();
        jeiLayout = true;
        if (f_96541_ != null && f_96547_ != null) rebuild();
    }

    /**
     * Writes the item id and any stack tag straight into the current requirement, mirrors the id
     * into the visible field, then rebuilds.
     */
    public void dropItem(ItemStack stack) {
        if (!accepts("item") || stack.m_41619_() || !collect()) return;
        var req = current();
        req.addProperty("item", ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString());
        req.remove("nbt");
        req.remove("nbt-display");
        if (stack.m_41782_()) req.add("nbt", LiteralNbt.encode(stack.m_41783_()));
        if (!fields.isEmpty()) {
            var field = fields.get("item");
            if (field != null) {
                field.m_94144_(text(req, "item"));
            }
        }
        rebuild();
    }

    /**
     * Only the field text changes here; the fluid reaches `root` at the next collect.
     */
    public void dropFluid(FluidStack stack) {
        if (accepts("fluid") && !stack.isEmpty()) {
            fields.get("fluid").m_94144_(ForgeRegistries.FLUIDS.getKey(stack.getFluid()).toString());
        }
    }

    public void dropGas(String symbol) {
        if (accepts("gas")) fields.get("gas").m_94144_(symbol);
    }

    /**
     * Marks all edits so far as sent, so `update` can tell whether the reply is stale.
     */
    void sentBaseline() {
        sentEdits = localEdits;
    }

    /**
     * One request at a time; an export whose content differs from the reviewed content is refused
     * locally.
     */
    private void send(RecipeEditorService.Action action) {
        if (waiting > 0 || !collect()) return;
        if (action == RecipeEditorService.Action.EXPORT
                && (!checkedId.equals(recipeId)
                || !checkedSource.equals(root.toString())
                || checkedFormat != format)) {
            message = tr("needsValidation").getString();
            dirty();
            return;
        }
        try {
            // Re-reads the compact source and checks the id before sending, so a malformed
            // document or id only produces a message.
            RecipeDocument.read(root.toString());
            RecipeDocument.id(recipeId);
            sentBaseline();
            // The state's revision is sent with the request and `waiting` then starts the timeout
            // count at 1.
            ModNetwork.CHANNEL.sendToServer(new RecipeEditorActionPacket(
                    token,
                    state.get("revision").getAsLong(),
                    action,
                    recipeId,
                    root.toString(),
                    format
            ));
            waiting = 1;
            message = tr("waiting").getString();
            rebuild();
        } catch (RuntimeException error) {
            message = String.valueOf(error.getMessage());
        }
    }

    @Override
    public void m_86600_() {
        // Ticks every live widget, then closes when the player or level is gone or the dimension
        // differs from the session's.
        fields.values().forEach(EditBox::m_94120_);
        multiline.values().forEach(MultiLineEditBox::m_239213_);
        if (f_96541_.f_91074_ == null
                || f_96541_.f_91073_ == null
                || !dimension.equals(f_96541_.f_91073_.m_46472_().m_135782_().toString())) {
            m_7379_();
        }
        // `waiting` grows each tick from 1; when it passes 100 the wait is abandoned and widgets
        // are re-enabled.
        if (waiting > 0 && ++waiting > 100) {
            waiting = 0;
            message = tr("timeout").getString();
            rebuild();
        }
    }

    @Override
    public void m_7379_() {
        // Tells the server the session is closing when a connection exists, with revision 0 and
        // empty id and source.
        if (f_96541_.m_91403_() != null) ModNetwork.CHANNEL.sendToServer(
                new RecipeEditorActionPacket(token, 0L, RecipeEditorService.Action.CLOSE, "", "", format)
        );
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Scrolling up adds 1 and down subtracts 1, times 10 when `fast`; `adjust` returning false
     * means the amount needs the advanced editor.
     */
    public boolean scrollSlot(double mouseX, double mouseY, double amount, boolean fast) {
        if (advanced || tab != 0 || waiting != 0 || amount == 0) return false;
        var slot = slotAt(mouseX, mouseY);
        if (slot == null || slot.index() < 0 || !collect()) return false;
        try {
            if (RecipeQuickEdit.adjust(
                    requirements().get(slot.index()).getAsJsonObject(),
                    (amount > 0 ? 1 : -1) * (fast ? 10 : 1)
            )) {
                edited();
                rebuild();
            } else message = tr("amountAdvanced").getString();
        } catch (RuntimeException error) {
            message = String.valueOf(error.getMessage());
        }
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        // Scrolling over a filled canvas cell changes its amount with shift held as the fast flag.
        if (!advanced && tab == 0 && waiting == 0 && amount != 0 && slotAt(mouseX, mouseY) != null
                && scrollSlot(mouseX, mouseY, amount, m_96638_())) return true;
        if (tab == 3) {
            // Review scroll is clamped to the lines that fit: at height 240, (240-58-64)/10 = 11
            // lines show, so 30 lines allow scroll up to 19, and one wheel notch moves 3.
            var iconRowHeight = previewSource || previewItems.isEmpty() ? 0 : 24;
            scroll = Math.max(0, Math.min(Math.max(0, lines.size() - Math.max(0, (f_96544_ - top(f_96544_) - iconRowHeight - 64) / 10)),
                    scroll - (int) (amount * 3)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, amount);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // On the canvas a right-click removes a filled cell, a left-click opens it on the
        // requirement tab, and a left-click on an empty cell opens the item picker.
        if (!advanced && tab == 0 && waiting == 0) {
            var slot = slotAt(mouseX, mouseY);
            if (slot != null) {
                if (button == 1 && slot.index() >= 0) change(() -> {
                    requirements().remove(slot.index());
                    edited();
                });
                else if (button == 0 && slot.index() >= 0) change(() -> {
                    selected = slot.index();
                    part = 0;
                    tab = 1;
                });
                else if (button == 0) chooseCanvasItem(slot);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, left + panel / 2, 5, 0xFFFFFF);
        // The message sits higher outside the simple canvas, where the bottom rows hold other
        // buttons.
        graphics.m_280056_(
                f_96547_,
                f_96547_.m_92834_(message, panel),
                left,
                !advanced && tab == 0 ? f_96544_ - 49 : f_96544_ - 62,
                0xFFCC77,
                false
        );
        if (!advanced && tab == 0) renderCanvas(graphics, mouseX, mouseY);
        // Labels are drawn at each field's own y, so they follow whatever rows the build used.
        if (tab == 0 && advanced) for (var entry : fields.entrySet()) {
            graphics.m_280614_(
                    f_96547_,
                    tr(entry.getKey()),
                    left,
                    entry.getValue().m_252907_() + 4,
                    0xEEEEEE,
                    false
            );
        }
        if (tab == 1) {
            for (var entry : fields.entrySet())
                graphics.m_280614_(
                        f_96547_,
                        tr(entry.getKey()),
                        left,
                        entry.getValue().m_252907_() + 4,
                        0xEEEEEE,
                        false
                );
            graphics.m_280614_(
                    f_96547_,
                    tr("position", requirements().isEmpty() ? 0 : selected + 1, requirements().size()),
                    left,
                    top(f_96544_) - 11,
                    0xAAAAAA,
                    false
            );
            if (part == 2) for (var entry : multiline.entrySet())
                graphics.m_280614_(
                        f_96547_,
                        tr(entry.getKey()),
                        left,
                        entry.getValue().m_252907_() - 11,
                        0xDDDDDD,
                        false
                );
        }
        if (tab == 2) {
            graphics.m_280056_(
                    f_96547_,
                    f_96547_.m_92834_(tr("rawHelp").getString(), panel),
                    left,
                    top(f_96544_),
                    0xBBBBBB,
                    false
            );
        }
        if (tab == 3) {
            // A row of up to panel/22 preview items is drawn above the summary and pushes the text
            // down 24 pixels.
            var iconRowHeight = previewSource || previewItems.isEmpty() ? 0 : 24;
            if (iconRowHeight > 0) {
                for (int i = 0; i < Math.min(previewItems.size(), panel / 22); i++) {
                    var x = left + i * 22;
                    graphics.m_280480_(previewItems.get(i), x, top(f_96544_));
                    graphics.m_280370_(f_96547_, previewItems.get(i), x, top(f_96544_));
                }
            }
            // Text is clipped to the area above the bottom buttons, and the clip is always
            // released even if drawing throws.
            graphics.m_280588_(left, top(f_96544_) + iconRowHeight, left + panel, f_96544_ - 64);
            try {
                var visible = Math.max(0, (f_96544_ - top(f_96544_) - iconRowHeight - 64) / 10);
                for (int i = 0; i < visible && scroll + i < lines.size(); i++) {
                    graphics.m_280649_(f_96547_, lines.get(scroll + i), left + 4,
                            top(f_96544_) + iconRowHeight + i * 10, 0xDDDDDD, false);
                }
            } finally {
                graphics.m_280618_();
            }
            // The hovered preview item index is the mouse offset divided by the 22-pixel spacing.
            if (iconRowHeight > 0 && mouseY >= top(f_96544_) && mouseY < top(f_96544_) + 18) {
                var index = (mouseX - left) / 22;
                if (mouseX >= left && index < Math.min(previewItems.size(), panel / 22)) {
                    graphics.m_280153_(f_96547_, previewItems.get(index), mouseX, mouseY);
                }
            }
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!advanced && tab == 0) renderCanvasTooltip(graphics, mouseX, mouseY);
        var messageY = !advanced && tab == 0 ? f_96544_ - 49 : f_96544_ - 62;
        // A truncated message can be read in full by hovering its line.
        if (!message.isBlank() && mouseX >= left && mouseX < left + panel
                && mouseY >= messageY && mouseY < messageY + 10) {
            graphics.m_280557_(f_96547_, Component.m_237113_(message), mouseX, mouseY);
        }
    }
}
