/*
 * Turns a construct-tool session into a machine definition and then into export text. definition
 * walks the selected positions and skips the controller and, optionally, air. It turns each offset
 * and block state by the controller's facing, and builds a parts array that the machine parser
 * checks. filter and descriptor trim NBT and block-state properties along the way. content renders
 * that object as a parts-only fragment, a full JSON object or a script, and prepare wraps the text
 * in a Draft tied to the session revision. save must follow a prepare at the same revision, and it
 * writes only if rebuilding from the world gives identical text.
 */
package com.brinetec.modularmachinery.selection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brinetec.modularmachinery.block.MachineCasingBlockEntity;
import com.brinetec.modularmachinery.block.MachineControllerBlock;
import com.brinetec.modularmachinery.machine.MachineSchema;
import com.brinetec.modularmachinery.recipe.LiteralNbt;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Generates fragments from absolute world coordinates normalized to the controller. */
public final class ConstructExport {
    /**
     * Pretty-printed, with HTML escaping off so characters such as '<' and '=' stay literal in the
     * exported text.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Number of chars in one preview page; see Draft.page.
     */
    public static final int PAGE_SIZE = 8000;

    /**
     * Export text stamped with the session revision it was built at; save rejects it once the
     * revision moves on.
     */
    public record Draft(long revision, String filename, String content) {
        /**
         * Rounds up and never reports zero: 0 chars give 1 page, 8000 give 1, and 16001 give
         * (16001 + 7999) / 8000 = 3.
         */
        public int pages() { return Math.max(1, (content.length() + PAGE_SIZE - 1) / PAGE_SIZE); }
        public String page(int page) {
            // Out-of-range pages clamp: a negative page reads page 0, and a page past the end
            // returns an empty string because start and end both equal the length.
            int start = Math.min(content.length(), Math.max(0, page) * PAGE_SIZE);
            int end = Math.min(content.length(), start + PAGE_SIZE);
            // Never split a surrogate pair across two pages.
            if (start > 0 && start < content.length() && Character.isLowSurrogate(content.charAt(start))) {
                // The end of the previous page moves back by the same rule, so a pair straddling
                // position 8000 goes wholly to the later page: page 0 ends at 7999 and page 1
                // starts at 7999.
                start--;
            }
            if (end < content.length() && Character.isLowSurrogate(content.charAt(end))) {
                // A page can come out one char short of PAGE_SIZE, but consecutive pages still
                // neither overlap nor skip chars.
                end--;
            }
            return content.substring(start, end);
        }
    }

    private ConstructExport() {
    }

    /** Copies the selected NBT paths ("/a/b" or a top-level key); "*" keeps the whole tag. */
    public static CompoundTag filter(CompoundTag source, String fields) {
        // Selection runs on the tag returned by SelectionExport.withoutCoordinates, so "*" returns
        // that tag as it is.
        CompoundTag clean = SelectionExport.withoutCoordinates(source);
        // Blank fields give an empty list, and the result is then an empty compound.
        List<String> selector = ConstructOptions.paths(fields);
        if (selector.contains("*")) {
            return clean;
        }
        CompoundTag result = new CompoundTag();
        for (String selected : selector) {
            // A leading '/' splits into keys and keeps empty segments (limit -1): "/a/b" gives [a,
            // b] and "/a/" gives [a, ""]. Without a leading '/' the whole text, slashes included,
            // is one top-level key.
            String[] keys = selected.startsWith("/") ? selected.substring(1).split("/", -1) : new String[]{selected};
            // At most 32 keys per path; deeper paths fail the whole call.
            if (keys.length > 32) {
                throw new IllegalArgumentException("NBT path is too deep");
            }
            for (int index = 0; index < keys.length; index++) {
                // '~1' is decoded before '~0', so "~01" becomes the literal key "~1" rather than
                // "/".
                keys[index] = keys[index].replace("~1", "/").replace("~0", "~");
            }
            Tag value = clean;
            for (String key : keys) {
                // Each step needs a compound to descend into; a scalar or list partway along ends
                // the walk with null, and that path is skipped without error.
                value = value instanceof CompoundTag compound ? compound.m_128423_(key) : null;
                if (value == null) {
                    break;
                }
            }
            if (value == null) {
                continue;
            }
            // Rebuilds the same nesting in the result and reuses compounds made by earlier paths,
            // so "/a/b" and "/a/c" end up under one "a".
            CompoundTag output = result;
            for (int index = 0; index < keys.length - 1; index++) {
                // An existing entry that fails this type check is replaced by a new empty
                // compound.
                if (!output.m_128425_(keys[index], 10)) {
                    output.m_128365_(keys[index], new CompoundTag());
                }
                output = output.m_128469_(keys[index]);
            }
            // A later path that writes the same final key replaces what an earlier one stored.
            output.m_128365_(keys[keys.length - 1], value.m_6426_());
        }
        return result;
    }

    /**
     * Keeps only the listed properties of a "block[name=value,...]" descriptor. With filter
     * "facing", "minecraft:furnace[facing=north,lit=false]" becomes
     * "minecraft:furnace[facing=north]", and a blank filter drops the brackets entirely.
     * Descriptors without '[' and the filter "*" pass through unchanged.
     */
    public static String descriptor(String descriptor, String stateFilter) {
        int open = descriptor.indexOf('[');
        if (open < 0) {
            return descriptor;
        }
        List<String> allowed = ConstructOptions.paths(stateFilter);
        if (allowed.contains("*")) {
            return descriptor;
        }
        // The text between '[' and the final char is split on commas, and each property is matched
        // by the name before its '='.
        List<String> properties = Arrays.stream(descriptor.substring(open + 1, descriptor.length() - 1).split(","))
                .filter(property -> allowed.contains(property.substring(0, property.indexOf('=')))).toList();
        return descriptor.substring(0, open) + (properties.isEmpty() ? "" : "[" + String.join(",", properties) + "]");
    }

    /**
     * Builds the definition object. It throws IllegalArgumentException for a missing or unloaded
     * controller, the first unloaded selected chunk, or an empty result, so no partial export is
     * ever returned.
     */
    public static JsonObject definition(Level world, ConstructSession session) {
        BlockPos controller = session.controller();
        if (controller == null || !world.m_46749_(controller)
                || !(world.m_8055_(controller).m_60734_() instanceof MachineControllerBlock)) {
            throw new IllegalArgumentException("Click a loaded machine controller first");
        }
        // Quarter turns taken from the controller's facing. Every block state and offset below is
        // turned by this same count, so the layout is normalized to the controller whichever way
        // it faced.
        int turns = SelectionExport.rotationSteps(world.m_8055_(controller)
                .m_61143_(MachineControllerBlock.FACING));
        ConstructOptions options = session.options();
        JsonArray parts = new JsonArray();
        for (BlockPos position : session.selection.positions()) {
            if (!world.m_46749_(position)) {
                throw new IllegalArgumentException("A selected chunk is not loaded");
            }
            // The controller itself is never a part.
            if (position.equals(controller)) {
                continue;
            }
            BlockState real = world.m_8055_(position);
            if (options.ignoreAir() && real.m_60795_()) {
                continue;
            }
            // Registry id of the real block before rotation; this is the key looked up in the
            // replacements.
            String source = BuiltInRegistries.f_256975_.m_7981_(real.m_60734_()).toString();
            BlockState exported = real;
            // Applies one counterclockwise quarter rotation to the state per turn, so
            // direction-dependent properties follow the turned offsets.
            for (int turn = 0; turn < turns; turn++) {
                exported = exported.m_60717_(Rotation.COUNTERCLOCKWISE_90);
            }
            // A replacement string stands in for the described state, but it still passes through
            // the state filter.
            String element = descriptor(options.replacements().getOrDefault(source,
                    SelectionExport.describe(exported)), options.states());
            // Offset from the controller: position (10,64,5) with controller (8,64,5) gives
            // (2,0,0) before it is rotated.
            BlockPos relative = SelectionExport.rotate(position.m_121996_(controller), turns);
            JsonObject part = new JsonObject();
            part.addProperty("x", relative.m_123341_());
            part.addProperty("y", relative.m_123342_());
            part.addProperty("z", relative.m_123343_());
            part.addProperty("elements", element);
            // Block entities are looked up only when at least one NBT field list is set.
            boolean readNbt = !options.matchingNbt().isBlank() || !options.previewNbt().isBlank();
            BlockEntity blockEntity = readNbt ? world.m_7702_(position) : null;
            // Casing block entities and blocks that have a replacement never get NBT fields.
            if (blockEntity != null && !(blockEntity instanceof MachineCasingBlockEntity)
                    && !options.replacements().containsKey(source)) {
                // One NBT snapshot feeds both filters, so matching and preview data come from the
                // same state.
                CompoundTag nbt = blockEntity.m_187482_();
                if (!options.matchingNbt().isBlank()) {
                    part.add("nbt", LiteralNbt.encode(filter(nbt, options.matchingNbt())));
                }
                if (!options.previewNbt().isBlank()) {
                    part.add("preview-nbt", LiteralNbt.encode(filter(nbt, options.previewNbt())));
                }
            }
            parts.add(part);
        }
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("No blocks remain after filtering");
        }
        JsonObject fragment = new JsonObject();
        fragment.addProperty("registryname", options.machineId());
        fragment.addProperty("localizedname", options.displayName());
        fragment.addProperty("requires-blueprint", false);
        fragment.add("parts", parts);
        // Validates the result with the regular machine parser.
        MachineSchema.read(fragment, "construct tool export", Map.of(), true);
        return fragment;
    }

    /**
     * Every format ends in a newline. KUBEJS writes a script that embeds the id, name and parts as
     * Gson JSON literals, so quotes in a display name are escaped instead of breaking the script.
     */
    public static String content(JsonObject fragment, ConstructOptions.Format format) {
        if (format == ConstructOptions.Format.FRAGMENT) {
            // FRAGMENT drops the identity fields and keeps only the parts array.
            JsonObject partsOnly = new JsonObject();
            partsOnly.add("parts", fragment.get("parts"));
            return JSON.toJson(partsOnly) + "\n";
        }
        if (format == ConstructOptions.Format.JSON) {
            return JSON.toJson(fragment) + "\n";
        }
        return "MachineRegistryEvents.registry(event => {\n  event.machine("
                + JSON.toJson(fragment.get("registryname")) + ")\n    .localizedName("
                + JSON.toJson(fragment.get("localizedname")) + ")\n    .requiresBlueprint(false)\n"
                + "    .field(\"parts\", " + JSON.toJson(fragment.get("parts")) + ")\n    .register()\n})\n";
    }

    /**
     * Builds the preview draft. The size limit counts chars: 4 * 1024 * 1024 = 4194304.
     */
    public static Draft prepare(Level world, ConstructSession session, String player) {
        String content = content(definition(world, session), session.options().format());
        if (content.length() > 4 * 1024 * 1024) {
            throw new IllegalArgumentException("Export exceeds 4 MiB characters");
        }
        String filename = MachineFragmentWriter.fileNameFor(player, LocalDateTime.now());
        if (session.options().format() == ConstructOptions.Format.KUBEJS) {
            // Swaps the last five characters for ".js", so a generated name ending in ".json" ends
            // in ".js".
            filename = filename.substring(0, filename.length() - 5) + ".js";
        }
        // Stamped with the current revision; any later session change outdates it.
        return new Draft(session.revision(), filename, content);
    }

    /** Rebuilds from the current world and saves only if the content still matches the preview. */
    public static Path save(Level world, ConstructSession session, Path directory) throws IOException {
        ConstructExport.Draft draft = session.draft;
        // A missing or outdated draft means the player has not previewed what would be written.
        if (draft == null || draft.revision() != session.revision()) {
            throw new IllegalArgumentException("Preview the current selection before exporting");
        }
        // Rebuilt against the live world so the saved file never differs from the text the player
        // previewed.
        JsonObject fragment = definition(world, session);
        String current = content(fragment, session.options().format());
        if (!current.equals(draft.content())) {
            throw new IllegalArgumentException("World data changed; refresh the preview");
        }
        // Writes the draft's own name and text; the rebuilt content serves only for the comparison
        // above.
        Path saved = MachineFragmentWriter.write(directory, draft.filename(), draft.content());
        // Clearing also bumps the revision and drops the draft, so the same draft cannot be saved
        // twice.
        session.clear();
        return saved;
    }
}
