/*
 * Maps requirement-type ids to handlers that turn a recipe's JSON requirement into a
 * MachineRequirement, and that write it to and read it back from a network buffer. A static map
 * holds the shared registry. A per-thread staged copy lets registerAtomically gather a batch of
 * register and deregister calls and swap them in as a whole, while a revision counter detects
 * changes that other threads made in the meantime. Lookups by id or by a loose type name, listing,
 * and pruning of types whose mod is absent all lock the same map. Six built-in handlers register
 * during class initialisation, and each handler's write and readBody must agree on field order.
 */
package com.brinetec.modularmachinery.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.brinetec.modularmachinery.util.JsonNumbers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The requirement-type registry, keyed by id. The id is what a recipe file's {@code "type"} field
 * resolves to. The core types are registered through the {@link #ITEM}/{@link #FLUID}/{@link #ENERGY}
 * and the other constants below; further types are added with {@link #register} or, as one
 * transaction, with {@link #registerAtomically}.
 */
public final class RequirementTypes {

    /**
     * Shared registry and lock object for every method here. Insertion order is kept, so all() and
     * ids() list types in registration order. It must be declared before the constants below:
     * their initialisers call register, which would otherwise meet a null map.
     */
    private static final Map<ResourceLocation, RequirementType> BY_ID = new LinkedHashMap<>();
    /**
     * Holds the staged copy only on the thread running registerAtomically; every other thread
     * keeps seeing BY_ID until the commit.
     */
    private static final ThreadLocal<Map<ResourceLocation, RequirementType>> STAGED = new ThreadLocal<>();
    /**
     * Counts changes made directly to BY_ID. Staged edits leave it alone, so a transaction's
     * commit check trips only on changes made outside it.
     */
    private static long revision;

    /**
     * Every register, deregister and lookup goes through this, so calls made inside a transaction
     * act on the staged copy instead of the shared map.
     */
    private static Map<ResourceLocation, RequirementType> registry() {
        Map<ResourceLocation, RequirementType> staged = STAGED.get();
        return staged == null ? BY_ID : staged;
    }

    /**
     * Runs the registration against a staged copy of the registry and commits it only if the
     * shared registry was not changed in the meantime.
     */
    public static void registerAtomically(Runnable registration) {
        // A second transaction on the same thread would overwrite and then clear the outer staged
        // map, losing the outer batch.
        if (STAGED.get() != null) {
            throw new IllegalStateException("Nested requirement registration transaction");
        }
        long baseRevision;
        Map<ResourceLocation, RequirementType> staged;
        // The snapshot and its base revision are taken together under the lock, so they always
        // describe the same state.
        synchronized (BY_ID) {
            baseRevision = revision;
            staged = new LinkedHashMap<>(BY_ID);
        }
        STAGED.set(staged);
        try {
            // Any exception thrown here skips the commit, and the finally block drops the staged
            // map, so a failed registration leaves BY_ID untouched.
            registration.run();
            synchronized (BY_ID) {
                // For example, if another thread registers a type while this batch runs, revision
                // moves from its base value and the whole batch is rejected rather than merged.
                if (revision != baseRevision) {
                    throw new IllegalStateException("Requirement registry changed during module registration");
                }
                // Replacing the contents wholesale also applies deregistrations made in the batch,
                // which a putAll alone would not.
                BY_ID.clear();
                BY_ID.putAll(staged);
                revision++;
            }
        } finally {
            // Runs on success and failure alike, so later calls on this thread go back to the
            // shared map.
            STAGED.remove();
        }
    }

    /**
     * Each constant registers at class load in the modular_machinery_reborn namespace. A clash
     * with an existing id would throw here and fail class initialisation.
     */
    public static final RequirementType ITEM = of("item",
            new ItemType());
    public static final RequirementType FLUID = of("fluid",
            new FluidType());
    public static final RequirementType ENERGY = of("energy",
            new EnergyType());
    public static final RequirementType INTERFACE_NUMBER_INPUT = of("interface_number_input",
            new InterfaceNumberInputType());
    public static final RequirementType INGREDIENT_ARRAY_INPUT = of("ingredient_array_input",
            new IngredientArrayType());
    public static final RequirementType CATALYST = of("catalyst",
            new CatalystType());

    /**
     * Registers a RequirementType under its id. Fails if another type is already registered under
     * the same id.
     */
    public static RequirementType register(RequirementType type) {
        // The lock is taken even for staged edits, which keeps the rule of one lock for all
        // registry access.
        synchronized (BY_ID) {
            ResourceLocation id = type.id();
            // putIfAbsent leaves the first registration in place, so a rejected duplicate changes
            // nothing before the exception.
            RequirementType previous = registry().putIfAbsent(id, type);
            if (previous != null) {
                // Only one type may live under an id at a time: JSON "type" fields resolve to ids.
                throw new IllegalStateException(
                        "Requirement type '" + id + "' is already registered by "
                                + previous.getClass().getName() + "; a type may only be registered once,"
                                + " because the id is what a recipe file's 'type' field resolves to and"
                                + " two types under one id would make the same file mean two different"
                                + " things on two starts. Pick another id.");
            }
            // Only direct edits bump the revision; inside a transaction the bump happens once, at
            // commit.
            if (STAGED.get() == null) {
                revision++;
            }
        }
        return type;
    }

    /**
     * Deregisters by id and returns the removed type, or null if none was registered under it.
     */
    @Nullable
    public static RequirementType deregister(@Nullable ResourceLocation id) {
        synchronized (BY_ID) {
            // A null id or an unknown id returns null and leaves the revision unchanged.
            RequirementType removed = id == null ? null : registry().remove(id);
            if (removed != null && STAGED.get() == null) {
                revision++;
            }
            return removed;
        }
    }

    public static List<RequirementType> all() {
        synchronized (BY_ID) {
            // Returns an unmodifiable snapshot, so callers may iterate it while the registry
            // changes.
            return List.copyOf(registry().values());
        }
    }

    /** Registered ids for error messages, in bracketed list form. */
    public static String ids() {
        synchronized (BY_ID) {
            // Uses the key set's own string form, for example "[modular_machinery_reborn:item,
            // modular_machinery_reborn:fluid]".
            return registry().keySet().toString();
        }
    }

    @Nullable
    public static RequirementType byId(@Nullable ResourceLocation id) {
        synchronized (BY_ID) {
            return id == null ? null : registry().get(id);
        }
    }

    /**
     * Resolves a type name. The path is first looked up in the {@code modular_machinery_reborn}
     * namespace; if nothing is registered there and the name carries a namespace, the literal id is
     * tried.
     */
    @Nullable
    public static RequirementType byName(@Nullable String rawType) {
        // Only exact null or empty returns here; whitespace-only input is caught by the empty-path
        // check below.
        if (rawType == null || rawType.isEmpty()) return null;
        String trimmed = rawType.trim();
        int colon = trimmed.indexOf(':');
        // Everything after the first colon becomes the path. For "othermod:foo" the path is "foo";
        // for "a:b:c" it is "b:c", which the next check rejects.
        String path = colon >= 0 ? trimmed.substring(colon + 1) : trimmed;
        if (path.isEmpty() || path.indexOf(':') >= 0) return null;
        // The mod namespace wins over the one written in the recipe, so "othermod:item" still
        // resolves to the built-in item type if one is registered.
        ResourceLocation canonical = ResourceLocation.m_135820_("modular_machinery_reborn:" + path);
        RequirementType canonicalType = byId(canonical);
        if (canonicalType != null) return canonicalType;
        // Reached only when the canonical lookup fails. A bare name has no literal form, and
        // byId(null) then returns null.
        ResourceLocation literal = colon >= 0 ? ResourceLocation.m_135820_(trimmed) : null;
        return byId(literal);
    }

    /**
     * Removes every registered type whose required mod is not loaded and returns the removed ids.
     */
    public static List<ResourceLocation> removeUnavailable(Predicate<String> isLoaded) {
        List<ResourceLocation> removed = new ArrayList<>();
        // The loop walks a snapshot from all(), so deregistering inside it cannot disturb the
        // iteration. Each removal is a separate locked step, not one transaction.
        for (RequirementType type : all()) {
            // Types with no required mod return null here and are always kept.
            String required = type.requiresModid();
            if (required != null && !isLoaded.test(required)) {
                deregister(type.id());
                removed.add(type.id());
            }
        }
        return removed;
    }

    /**
     * Builds the id in the same namespace that byName tries first.
     */
    private static RequirementType of(String path, RequirementType.Handler handler) {
        return register(RequirementType.of(new ResourceLocation("modular_machinery_reborn", path), handler));
    }

    private RequirementTypes() {
    }

    private static final class ItemType implements RequirementType.Handler {

        @Override
        public MachineRequirement read(JsonObject json, IOType ioType, Object where) {
            // where is only used to build error messages, both here and in the number checks
            // below.
            Ingredient item = LegacyIngredients.parse(MachineRequirementParser.string(json, "item", where), String.valueOf(where));

            // amount is the default for both bounds. {"amount":3} gives min = max = 3, and with no
            // amount key both bounds default to 1.
            int single = json.has("amount") ? JsonNumbers.integer(json.get("amount"), 0, Integer.MAX_VALUE, where + " amount") : 1;
            int min = json.has("minAmount") ? JsonNumbers.integer(json.get("minAmount"), 0, Integer.MAX_VALUE, where + " minAmount") : single;
            int max = json.has("maxAmount") ? JsonNumbers.integer(json.get("maxAmount"), 0, Integer.MAX_VALUE, where + " maxAmount") : single;

            NbtPredicate nbt = null;
            CompoundTag display = null;
            if (json.has("nbt")) {
                nbt = readNbt(json.get("nbt"), "nbt", where);
                // nbt-display is only read alongside nbt.
                if (json.has("nbt-display")) {
                    display = readNbt(json.get("nbt-display"), "nbt-display", where).toTag();
                }
            }

            // An input needs equal bounds. {"minAmount":2} alone gives min 2 against a default max
            // of 1, so it is rejected even though no maxAmount was written.
            if (ioType == IOType.INPUT) {
                if (min != max) {
                    throw new JsonParseException("An item input in " + where
                            + " uses minAmount/maxAmount; only outputs may vary their amount. Give inputs a fixed 'amount'.");
                }
                return ItemRequirement.input(item, min, nbt, display, MachineRequirementParser.chance(json));
            }

            // Outputs take the first stack the ingredient offers, copied so that applying the nbt
            // tag below does not touch the shared stack.
            ItemStack stack = LegacyIngredients.firstStack(item).m_41777_();
            if (stack.m_41619_()) {
                throw new JsonParseException("An item output in " + where + " resolved to no concrete item");
            }
            // For outputs the nbt predicate is baked into the stack as a tag; inputs keep it as a
            // predicate to match against.
            if (nbt != null) {
                stack.m_41751_(nbt.toTag());
            }
            return ItemRequirement.output(stack, min, max, MachineRequirementParser.chance(json), display);
        }

        private static NbtPredicate readNbt(JsonElement value, String key, Object where) {
            // Accepts a JSON object or an element LiteralNbt recognises as encoded NBT. A null
            // element gets the same message instead of a NullPointerException.
            if (value == null || !(value.isJsonObject() || LiteralNbt.isEncoded(value))) {
                throw new JsonParseException("The ComponentType '" + key + "' expects a json compound that defines the NBT tag"
                        + ("nbt-display".equals(key) ? " meant to be used for displaying!" : "!"));
            }
            return NbtPredicate.parse(value, where);
        }

        @Override
        public void write(FriendlyByteBuf buffer, MachineRequirement requirement) {
            ItemRequirement item = (ItemRequirement) requirement;
            // The io type name goes first; readBody starts after it and receives the type as an
            // argument, so the caller must consume this string first.
            buffer.m_130070_(item.ioType().name());
            buffer.m_130130_(item.minAmount());
            buffer.m_130130_(item.maxAmount());
            if (item.ioType() == IOType.INPUT) {
                // A missing ingredient is encoded as EMPTY.
                Ingredient ingredient = item.ingredient();
                (ingredient == null ? Ingredient.f_43901_ : ingredient).m_43923_(buffer);
                NbtPredicate nbt = item.nbt();
                // Presence flag, then the predicate's source text; readBody re-parses that text
                // instead of sending a compiled form.
                buffer.writeBoolean(nbt != null);
                if (nbt != null) {
                    buffer.m_130070_(nbt.source());
                }
                buffer.writeFloat(item.chance());
            } else {
                // Outputs send the stack and chance but no nbt predicate, since any nbt already
                // sits in the stack's tag.
                buffer.m_130055_(item.outputStack().m_255036_(1));
                buffer.writeFloat(item.chance());
            }
            // Display tag goes last
            buffer.m_130079_(item.displayTag());
        }

        @Override
        public MachineRequirement readBody(FriendlyByteBuf buffer, IOType ioType) {
            // Mirrors write: min and max, then the branch for the io type, and in both branches
            // the display tag last. Any reorder in either method breaks decoding.
            int min = buffer.m_130242_();
            int max = buffer.m_130242_();
            if (ioType == IOType.INPUT) {
                Ingredient ingredient = Ingredient.m_43940_(buffer);
                // The "item requirement" label stands in for the JSON location, which is not
                // available on the network side.
                NbtPredicate nbt = buffer.readBoolean() ? NbtPredicate.parse(buffer.m_130277_(), "item requirement") : null;
                float chance = buffer.readFloat();
                CompoundTag display = buffer.m_130260_();
                return ItemRequirement.input(ingredient, min, nbt, display, chance);
            }

            ItemStack stack = buffer.m_130267_();
            float chance = buffer.readFloat();
            CompoundTag display = buffer.m_130260_();
            return ItemRequirement.output(stack, min, max, chance, display);

        }

        @Override
        public RecipeModifier.Target modifierTarget() {
            return RecipeModifier.Target.ITEM;
        }
    }

    private static final class FluidType implements RequirementType.Handler {

        @Override
        public MachineRequirement read(JsonObject json, IOType ioType, Object where) {
            String fluidRef = MachineRequirementParser.string(json, "fluid", where);
            // A reference that yields no id, no registered fluid, or the empty fluid is rejected
            // below with one message.
            ResourceLocation fluidId = ResourceLocation.m_135820_(fluidRef);
            Fluid fluid = fluidId == null ? null : ForgeRegistries.FLUIDS.getValue(fluidId);
            if (fluid == null || fluid == Fluids.f_76191_) {
                throw new JsonParseException("Unknown or empty fluid '" + fluidRef + "' in " + where);
            }
            // Defaults to 1 when absent; zero is accepted.
            int amount = json.has("amount") ? JsonNumbers.integer(json.get("amount"), 0, Integer.MAX_VALUE, where + " amount") : 1;
            boolean perTick = false;
            if (json.has("perTick")) {
                JsonElement value = json.get("perTick");
                // Only a real JSON boolean is allowed, so "true" written as a string or 1 are
                // rejected rather than coerced.
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
                    throw new JsonParseException("'perTick' must be true or false in " + where);
                }
                perTick = value.getAsBoolean();
            }
            // The stack only records which fluid is meant, with a count of 1; the requirement's
            // quantity travels separately as amount.
            return new FluidRequirement(ioType, new FluidStack(fluid, 1), amount,
                    MachineRequirementParser.chance(json), perTick);
        }

        @Override
        public void write(FriendlyByteBuf buffer, MachineRequirement requirement) {
            FluidRequirement fluidReq = (FluidRequirement) requirement;
            buffer.m_130070_(fluidReq.ioType().name());
            // Order is fluid, amount, chance, perTick, matching readBody field by field after the
            // io type name.
            fluidReq.fluidType().writeToPacket(buffer);
            buffer.m_130130_(fluidReq.amount());
            buffer.writeFloat(fluidReq.chance());
            buffer.writeBoolean(fluidReq.perTick());
        }

        @Override
        public MachineRequirement readBody(FriendlyByteBuf buffer, IOType ioType) {
            FluidStack fluid = FluidStack.readFromPacket(buffer);
            int amount = buffer.m_130242_();
            float chance = buffer.readFloat();
            boolean perTick = buffer.readBoolean();
            return new FluidRequirement(ioType, fluid, amount, chance, perTick);
        }

        @Override
        public RecipeModifier.Target modifierTarget() {
            return RecipeModifier.Target.FLUID;
        }
    }

    private static final class EnergyType implements RequirementType.Handler {

        @Override
        public MachineRequirement read(JsonObject json, IOType ioType, Object where) {
            // Demand an exact, non-negative long value.
            JsonElement energyElement = json.get("energyPerTick");
            if (energyElement == null || !energyElement.isJsonPrimitive()
                    || !energyElement.getAsJsonPrimitive().isNumber()) {
                throw new JsonParseException("'energyPerTick' must be a numeric non-negative long in " + where);
            }
            long energy;
            try {
                // Going through BigDecimal rejects values that a plain long read would silently
                // truncate. For example, 100.0 gives 100, while 1.5 and 9223372036854775808 throw
                // ArithmeticException.
                energy = energyElement.getAsBigDecimal().longValueExact();
                if (energy < 0) {
                    // A negative value reuses the catch below, so every bad value ends in the same
                    // parse error with the cause attached.
                    throw new ArithmeticException("negative rate");
                }
            } catch (ArithmeticException | NumberFormatException ex) {
                throw new JsonParseException("'energyPerTick' must be an exact non-negative long in " + where, ex);
            }
            return new EnergyRequirement(ioType, energy);
        }

        @Override
        public void write(FriendlyByteBuf buffer, MachineRequirement requirement) {
            EnergyRequirement energyReq = (EnergyRequirement) requirement;
            buffer.m_130070_(energyReq.ioType().name());
            // Only the io type name and the rate are sent; readBody reads the rate straight back.
            buffer.m_130103_(energyReq.energyPerTick());
        }

        @Override
        public MachineRequirement readBody(FriendlyByteBuf buffer, IOType ioType) {
            return new EnergyRequirement(ioType, buffer.m_130258_());
        }

        @Override
        public RecipeModifier.Target modifierTarget() {
            return RecipeModifier.Target.ENERGY;
        }
    }


    private static final class InterfaceNumberInputType implements RequirementType.Handler {

        @Override
        public MachineRequirement read(JsonObject json, IOType ioType, Object where) {
            // Parsing, including validation, lives entirely in InterfaceNumberInputParser.
            return InterfaceNumberInputParser.parse(json, ioType, where);
        }

        @Override
        public void write(FriendlyByteBuf buffer, MachineRequirement requirement) {
            InterfaceNumberInputRequirement number = (InterfaceNumberInputRequirement) requirement;
            buffer.m_130070_(number.ioType().name());
            // The interface type string comes first, then minimum and maximum, in the order the
            // constructor in readBody reads them.
            buffer.m_130070_(number.interfaceType());
            buffer.writeFloat(number.minValue());
            buffer.writeFloat(number.maxValue());
        }

        @Override
        public MachineRequirement readBody(FriendlyByteBuf buffer, IOType ioType) {
            // Java evaluates arguments left to right, so the two float reads fill minValue and
            // then maxValue in the order write sent them.
            return new InterfaceNumberInputRequirement(buffer.m_130277_(), buffer.readFloat(), buffer.readFloat(), null);
        }

        @Override
        public RecipeModifier.Target modifierTarget() {
            // Picks which recipe-modifier target applies to this requirement; here it shares the
            // item target.
            return RecipeModifier.Target.ITEM;
        }
    }

    private static final class IngredientArrayType implements RequirementType.Handler {

        @Override
        public MachineRequirement read(JsonObject json, IOType ioType, Object where) {
            return IngredientArrayParser.parse(json, ioType, where);
        }

        @Override
        public void write(FriendlyByteBuf buffer, MachineRequirement requirement) {
            IngredientArrayRequirement array = (IngredientArrayRequirement) requirement;
            buffer.m_130070_(array.ioType().name());
            // Chance and nbt are written once for the whole array. Then come the entry count and,
            // per entry, its amount, alternatives count and stacks.
            buffer.writeFloat(array.chance());
            NbtPredicate nbt = array.nbt();
            buffer.writeBoolean(nbt != null);
            if (nbt != null) buffer.m_130070_(nbt.source());
            buffer.m_130130_(array.entryCount());
            for (int i = 0; i < array.entryCount(); i++) {
                buffer.m_130130_(array.entryAmount(i));
                List<ItemStack> alternatives = array.entryStacks(i);
                buffer.m_130130_(alternatives.size());
                for (ItemStack alternative : alternatives) {
                    buffer.m_130055_(alternative);
                }
            }
        }

        @Override
        public MachineRequirement readBody(FriendlyByteBuf buffer, IOType ioType) {
            float chance = buffer.readFloat();
            NbtPredicate nbt = buffer.readBoolean() ? NbtPredicate.parse(buffer.m_130277_(), "ingredient array") : null;
            // The entry count read here sizes the list directly, so write and readBody must stay
            // in step or later reads misalign.
            int entries = buffer.m_130242_();
            List<IngredientArrayEntry> decoded = new ArrayList<>(entries);
            for (int i = 0; i < entries; i++) {
                int amount = buffer.m_130242_();
                int alternativesCount = buffer.m_130242_();
                List<ItemStack> alternatives = new ArrayList<>(alternativesCount);
                for (int j = 0; j < alternativesCount; j++) {
                    alternatives.add(buffer.m_130267_());
                }
                // Each decoded entry gets the array-wide chance, since only one chance value is on
                // the wire.
                decoded.add(IngredientArrayEntry.ofAlternatives(alternatives, amount, chance));
            }
            return new IngredientArrayRequirement(decoded, chance, nbt);
        }

        @Override
        public RecipeModifier.Target modifierTarget() {
            return RecipeModifier.Target.ITEM;
        }
    }

    private static final class CatalystType implements RequirementType.Handler {

        @Override
        public MachineRequirement read(JsonObject json, IOType ioType, Object where) {
            // All three directions delegate to CatalystParser, so the catalyst format is defined
            // there and must change there as a unit.
            return CatalystParser.parse(json, ioType, where);
        }

        @Override
        public void write(FriendlyByteBuf buffer, MachineRequirement requirement) {
            CatalystParser.write(buffer, (CatalystRequirement) requirement);
        }

        @Override
        public MachineRequirement readBody(FriendlyByteBuf buffer, IOType ioType) {
            return CatalystParser.read(buffer);
        }

        @Override
        public RecipeModifier.Target modifierTarget() {
            // Catalysts share the item modifier target, as the number-input and ingredient-array
            // types do.
            return RecipeModifier.Target.ITEM;
        }
    }

}
