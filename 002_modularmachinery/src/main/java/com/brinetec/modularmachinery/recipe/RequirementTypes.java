/*
 * Keeps a registry of requirement component types keyed by id and registers six built-in types
 * when the class is initialised. Recipe loading resolves a json `type` name through byName or
 * byId, then hands the requirement's json to that type's read. Network sync works in two halves:
 * each handler's write begins with the requirement's io type name, and readBody starts after it,
 * taking the io type as an argument. Types that need another mod can be dropped with
 * removeUnavailable; the built-ins declare no required mod, so it never drops them.
 */
package com.brinetec.modularmachinery.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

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
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The registry of {@link RequirementType}s, keyed by id, together with the six built-in component
 * types.
 */
public final class RequirementTypes {

    /**
     * Declared before the built-in constants because static fields initialise in textual order;
     * each constant's initialiser calls register, which would hit a null map if this came later.
     * Insertion order is kept, so all() and ids() list types in registration order, built-ins
     * first.
     */
    private static final Map<ResourceLocation, RequirementType> BY_ID = new LinkedHashMap<>();

    public static final RequirementType ITEM = of("item", new ItemType());

    public static final RequirementType FLUID = of("fluid", new FluidType());

    public static final RequirementType ENERGY = of("energy", new EnergyType());

    public static final RequirementType INTERFACE_NUMBER_INPUT = of("interface_number_input", new InterfaceNumberInputType());

    public static final RequirementType INGREDIENT_ARRAY_INPUT = of("ingredient_array_input", new IngredientArrayType());

    public static final RequirementType CATALYST = of("catalyst", new CatalystType());

    /** Registers a type under its {@link RequirementType#id()} and returns it; a duplicate id throws. */
    public static RequirementType register(RequirementType type) {
        ResourceLocation id = type.id();
        // putIfAbsent leaves the first registration in place, so on a duplicate the map is
        // unchanged when the exception is thrown.
        RequirementType previous = BY_ID.putIfAbsent(id, type);
        if (previous != null) {
            throw new IllegalStateException("Requirement type '" + id + "' is already registered by "
                    + previous.getClass().getName() + "; a type may only be registered once, because the id "
                    + "is what a recipe file's 'type' field resolves to and two types under one id would make "
                    + "the same file mean two different things on two starts. Pick another id.");
        }
        return type;
    }

    /** Deregisters {@code id}, {@code null} when there was none. */
    @Nullable
    public static RequirementType deregister(@Nullable ResourceLocation id) {
        return id == null ? null : BY_ID.remove(id);
    }

    public static List<RequirementType> all() {
        // Returns a copy, so later register or deregister calls do not change a list a caller
        // already holds.
        return List.copyOf(BY_ID.values());
    }

    /** The registered ids, for an error message naming what {@code type} could have been. */
    public static String ids() {
        return BY_ID.keySet().toString();
    }

    /**
     * Null when the id is null or nothing is registered under it, so callers must handle a missing
     * type.
     */
    @Nullable
    public static RequirementType byId(@Nullable ResourceLocation id) {
        return id == null ? null : BY_ID.get(id);
    }

    /**
     * The type a recipe file named, or {@code null} when nothing is registered under it or the name
     * is malformed.
     *
     * <p>The path of the name is first looked up under this mod's namespace, whatever namespace was
     * written; if that finds nothing and the name had a namespace, the name is looked up as written.
     */
    @Nullable
    public static RequirementType byName(@Nullable String rawType) {
        if (rawType == null || rawType.isEmpty()) {
            return null;
        }
        // A whitespace-only name passes the emptiness check above but trims to an empty path,
        // which the path check below rejects.
        String name = rawType.trim();
        int separator = name.indexOf(':');
        String path = separator >= 0 ? name.substring(separator + 1) : name;
        // More than one colon leaves a colon in the path, so for example "a:b:c" gives path "b:c"
        // and yields null.
        if (path.isEmpty() || path.indexOf(':') >= 0) {
            return null;
        }
        // Try the path under this mod's namespace first.
        ResourceLocation canonical = ResourceLocation.m_135820_("modular_machinery_reborn:" + path);
        // For "othermod:item" the path "item" is found under this mod's namespace and ITEM is
        // returned, even though another namespace was written.
        RequirementType type = canonical == null ? null : BY_ID.get(canonical);
        if (type != null) {
            return type;
        }
        // The literal lookup only happens when a namespace was written; for "othermod:widget" with
        // nothing registered as "modular_machinery_reborn:widget", "othermod:widget" itself is
        // looked up.
        ResourceLocation literal = separator >= 0 ? ResourceLocation.m_135820_(name) : null;
        return literal == null ? null : BY_ID.get(literal);
    }

    /**
     * Drops the types whose required mod is not loaded.
     *
     * @return the ids that were dropped
     */
    public static List<ResourceLocation> removeUnavailable(Predicate<String> isLoaded) {
        List<ResourceLocation> removed = new ArrayList<>();
        // Iterate a snapshot, since deregistering mutates the map.
        for (Map.Entry<ResourceLocation, RequirementType> entry : List.copyOf(BY_ID.entrySet())) {
            String requiresModid = entry.getValue().requiresModid();
            // Types with no required mod are always kept; only a named mod that the predicate
            // reports as not loaded causes removal.
            if (requiresModid != null && !isLoaded.test(requiresModid)) {
                deregister(entry.getKey());
                removed.add(entry.getKey());
            }
        }
        return removed;
    }

    /** Registers a built-in type under {@code modular_machinery_reborn:path}. */
    private static RequirementType of(String path, RequirementType.Handler handler) {
        // Uses the two-argument factory, so every built-in type reports no required mod.
        return register(RequirementType.of(new ResourceLocation("modular_machinery_reborn", path), handler));
    }

    private RequirementTypes() {
    }

    private static final class ItemType implements RequirementType.Handler {

        @Override
        public MachineRequirement read(JsonObject json, IOType ioType, Object where) {
            Ingredient ingredient = LegacyIngredients.parse(MachineRequirementParser.string(json, "item", where), String.valueOf(where));
            // amount defaults to 1, and minAmount and maxAmount default to amount. For example
            // {"amount":2,"maxAmount":5} gives min 2 and max 5, while {"amount":3} gives 3 and 3.
            int amount = json.has("amount") ? json.get("amount").getAsInt() : 1;
            int minAmount = json.has("minAmount") ? json.get("minAmount").getAsInt() : amount;
            int maxAmount = json.has("maxAmount") ? json.get("maxAmount").getAsInt() : amount;
            NbtPredicate nbt = null;
            CompoundTag display = null;
            if (json.has("nbt")) {
                nbt = readNbt(json.get("nbt"), "nbt", where);
                // nbt-display is only looked at when nbt is present; without nbt it is ignored.
                if (json.has("nbt-display")) {
                    display = readNbt(json.get("nbt-display"), "nbt-display", where).toTag();
                }
            }
            if (ioType == IOType.INPUT) {
                // Inputs must have equal bounds, so only minAmount is passed on for them.
                if (minAmount != maxAmount) {
                    throw new JsonParseException("An item input in " + where + " uses minAmount/maxAmount; " +
                            "only outputs may vary their amount. Give inputs a fixed 'amount'.");
                }
                return ItemRequirement.input(ingredient, minAmount, nbt, display, MachineRequirementParser.chance(json));
            }
            // Outputs need a concrete stack; the ingredient's first match is used.
            ItemStack stack = LegacyIngredients.firstStack(ingredient).m_41777_();
            if (stack.m_41619_()) {
                throw new JsonParseException("An item output in " + where + " resolved to no concrete item");
            }
            // The nbt predicate is turned into a tag and applied to the output stack, so outputs
            // carry exact nbt rather than a match test.
            if (nbt != null) {
                stack.m_41751_(nbt.toTag());
            }
            return ItemRequirement.output(stack, minAmount, maxAmount, MachineRequirementParser.chance(json), display);
        }

        /** Reads an nbt predicate from a json object, naming the field when it is not one. */
        private static NbtPredicate readNbt(JsonElement element, String key, Object where) {
            if (element == null || !element.isJsonObject()) {
                throw new JsonParseException("The ComponentType '" + key
                        + "' expects a json compound that defines the NBT tag"
                        + ("nbt-display".equals(key) ? " meant to be used for displaying!" : "!"));
            }
            return NbtPredicate.parse(element, where);
        }

        @Override
        public void write(FriendlyByteBuf buf, MachineRequirement requirement) {
            ItemRequirement item = (ItemRequirement) requirement;
            // Written before the body; readBody does not read it and expects the caller to have
            // consumed it and passed the io type in.
            buf.m_130070_(item.ioType().name());
            buf.m_130130_(item.minAmount());
            buf.m_130130_(item.maxAmount());
            if (item.ioType() == IOType.INPUT) {
                Ingredient ingredient = item.ingredient();
                (ingredient == null ? Ingredient.f_43901_ : ingredient).m_43923_(buf);
                NbtPredicate nbt = item.nbt();
                // The flag tells readBody whether a predicate source string follows; the source is
                // re-parsed on the receiving side.
                buf.writeBoolean(nbt != null);
                if (nbt != null) {
                    buf.m_130070_(nbt.source());
                }
                buf.writeFloat(item.chance());
            } else {
                buf.m_130055_(item.outputStack().m_255036_(1));
                buf.writeFloat(item.chance());
            }
            // The display tag is written last in both branches, matching the final read in each
            // branch of readBody.
            buf.m_130079_(item.displayTag());
        }

        @Override
        public MachineRequirement readBody(FriendlyByteBuf buf, IOType ioType) {
            int minAmount = buf.m_130242_();
            // maxAmount is read for inputs too, keeping the buffer position in step with write,
            // even though inputs only use minAmount.
            int maxAmount = buf.m_130242_();
            if (ioType == IOType.INPUT) {
                Ingredient ingredient = Ingredient.m_43940_(buf);
                NbtPredicate nbt = buf.readBoolean() ? NbtPredicate.parse(buf.m_130277_(), "item requirement") : null;
                float chance = buf.readFloat();
                return ItemRequirement.input(ingredient, minAmount, nbt, buf.m_130260_(), chance);
            }
            ItemStack stack = buf.m_130267_();
            float chance = buf.readFloat();
            return ItemRequirement.output(stack, minAmount, maxAmount, chance, buf.m_130260_());
        }

        @Override
        public RecipeModifier.Target modifierTarget() {
            return RecipeModifier.Target.ITEM;
        }
    }

    private static final class FluidType implements RequirementType.Handler {

        @Override
        public MachineRequirement read(JsonObject json, IOType ioType, Object where) {
            String fluid = MachineRequirementParser.string(json, "fluid", where);
            ResourceLocation id = ResourceLocation.m_135820_(fluid);
            // Both a malformed name and an unregistered fluid end up as a null here and are
            // reported together as an unknown fluid.
            Fluid registered = id == null ? null : ForgeRegistries.FLUIDS.getValue(id);
            if (registered == null) {
                throw new JsonParseException("Unknown fluid '" + fluid + "' in " + where);
            }
            int amount = json.has("amount") ? json.get("amount").getAsInt() : 1;
            boolean perTick = json.has("perTick") && json.get("perTick").getAsBoolean();
            // The stack only records which fluid is meant; the quantity is carried separately in
            // amount, which defaults to 1. perTick defaults to false.
            return new FluidRequirement(ioType, new FluidStack(registered, 1), amount, MachineRequirementParser.chance(json), perTick);
        }

        @Override
        public void write(FriendlyByteBuf buf, MachineRequirement requirement) {
            FluidRequirement fluid = (FluidRequirement) requirement;
            buf.m_130070_(fluid.ioType().name());
            // Field order here (io name, fluid stack, amount, chance, perTick) must match the read
            // order in readBody.
            fluid.fluidType().writeToPacket(buf);
            buf.m_130130_(fluid.amount());
            buf.writeFloat(fluid.chance());
            buf.writeBoolean(fluid.perTick());
        }

        @Override
        public MachineRequirement readBody(FriendlyByteBuf buf, IOType ioType) {
            FluidStack fluid = FluidStack.readFromPacket(buf);
            int amount = buf.m_130242_();
            float chance = buf.readFloat();
            boolean perTick = buf.readBoolean();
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
            // A missing energyPerTick gives 0; the value is kept as a long end to end, both in
            // json and on the network.
            long energyPerTick = json.has("energyPerTick") ? json.get("energyPerTick").getAsLong() : 0L;
            return new EnergyRequirement(ioType, energyPerTick);
        }

        @Override
        public void write(FriendlyByteBuf buf, MachineRequirement requirement) {
            EnergyRequirement energy = (EnergyRequirement) requirement;
            buf.m_130070_(energy.ioType().name());
            buf.m_130103_(energy.energyPerTick());
        }

        @Override
        public MachineRequirement readBody(FriendlyByteBuf buf, IOType ioType) {
            return new EnergyRequirement(ioType, buf.m_130258_());
        }

        @Override
        public RecipeModifier.Target modifierTarget() {
            return RecipeModifier.Target.ENERGY;
        }
    }

    /** The interface number input requirement, read by {@link InterfaceNumberInputParser}. */
    private static final class InterfaceNumberInputType implements RequirementType.Handler {

        @Override
        public MachineRequirement read(JsonObject json, IOType ioType, Object where) {
            return InterfaceNumberInputParser.parse(json, ioType, where);
        }

        @Override
        public void write(FriendlyByteBuf buf, MachineRequirement requirement) {
            InterfaceNumberInputRequirement number = (InterfaceNumberInputRequirement) requirement;
            buf.m_130070_(number.ioType().name());
            buf.m_130070_(number.interfaceType());
            // Only the interface type and the two bounds are sent; readBody passes null for the
            // fourth constructor argument, so that value does not reach the receiving side.
            buf.writeFloat(number.minValue());
            buf.writeFloat(number.maxValue());
        }

        @Override
        public MachineRequirement readBody(FriendlyByteBuf buf, IOType ioType) {
            String interfaceType = buf.m_130277_();
            float min = buf.readFloat();
            float max = buf.readFloat();
            return new InterfaceNumberInputRequirement(interfaceType, min, max, null);
        }

        @Override
        public RecipeModifier.Target modifierTarget() {
            // Scaled under the item modifier target, like the ingredient array and catalyst types.
            return RecipeModifier.Target.ITEM;
        }
    }

    /** The ingredient array input requirement, read by {@link IngredientArrayParser}. */
    private static final class IngredientArrayType implements RequirementType.Handler {

        @Override
        public MachineRequirement read(JsonObject json, IOType ioType, Object where) {
            return IngredientArrayParser.parse(json, ioType, where);
        }

        @Override
        public void write(FriendlyByteBuf buf, MachineRequirement requirement) {
            IngredientArrayRequirement array = (IngredientArrayRequirement) requirement;
            buf.m_130070_(array.ioType().name());
            // The chance is written once for the whole array; readBody hands that same chance to
            // every rebuilt entry.
            buf.writeFloat(array.chance());
            NbtPredicate nbt = array.nbt();
            buf.writeBoolean(nbt != null);
            if (nbt != null) {
                buf.m_130070_(nbt.source());
            }
            // Per entry the layout is amount, number of alternative stacks, then each stack, so
            // readBody can read a variable-length list of alternatives for each entry.
            buf.m_130130_(array.entryCount());
            for (int i = 0; i < array.entryCount(); i++) {
                buf.m_130130_(array.entryAmount(i));
                List<ItemStack> stacks = array.entryStacks(i);
                buf.m_130130_(stacks.size());
                for (ItemStack stack : stacks) {
                    buf.m_130055_(stack);
                }
            }
        }

        @Override
        public MachineRequirement readBody(FriendlyByteBuf buf, IOType ioType) {
            float chance = buf.readFloat();
            NbtPredicate nbt = buf.readBoolean() ? NbtPredicate.parse(buf.m_130277_(), "ingredient array") : null;
            int count = buf.m_130242_();
            List<IngredientArrayEntry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                int amount = buf.m_130242_();
                int alternatives = buf.m_130242_();
                // Only the first stack of each entry is kept; the rest are read and discarded.
                ItemStack stack = ItemStack.f_41583_;
                for (int a = 0; a < alternatives; a++) {
                    ItemStack parsed = buf.m_130267_();
                    if (a == 0) {
                        // An entry written with zero alternatives keeps the initial value assigned
                        // above.
                        stack = parsed;
                    }
                }
                entries.add(IngredientArrayEntry.ofItem(stack, amount, chance));
            }
            return new IngredientArrayRequirement(entries, chance, nbt);
        }

        @Override
        public RecipeModifier.Target modifierTarget() {
            return RecipeModifier.Target.ITEM;
        }
    }

    /** The catalyst requirement, read and written by {@link CatalystParser}. */
    private static final class CatalystType implements RequirementType.Handler {

        @Override
        public MachineRequirement read(JsonObject json, IOType ioType, Object where) {
            // Parsing, writing and reading are all delegated to CatalystParser, so the wire layout
            // is defined there.
            return CatalystParser.parse(json, ioType, where);
        }

        @Override
        public void write(FriendlyByteBuf buf, MachineRequirement requirement) {
            CatalystParser.write(buf, (CatalystRequirement) requirement);
        }

        @Override
        public MachineRequirement readBody(FriendlyByteBuf buf, IOType ioType) {
            // The ioType argument is not passed on to CatalystParser.
            return CatalystParser.read(buf);
        }

        @Override
        public RecipeModifier.Target modifierTarget() {
            return RecipeModifier.Target.ITEM;
        }
    }
}
