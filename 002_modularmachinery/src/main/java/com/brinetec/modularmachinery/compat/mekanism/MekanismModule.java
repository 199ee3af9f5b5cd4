/*
 * Turns gas requirement JSON into GasRequirement objects, sends them over the network and reads
 * them back, and attaches the gas side of the fluid hatches. register creates the two requirement
 * kinds, both served by GasHandler and differing only in its per-tick flag; ports hands
 * MekanismAnchor's mapper to the registry. The static presentation methods pass straight through
 * to MekanismAnchor and HybridGasTank, so callers outside this package reach gas state only
 * through them. TYPE_GAS and TYPE_GAS_PER_TICK stay null until register has run.
 */
package com.brinetec.modularmachinery.compat.mekanism;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.compat.CompatModule;
import com.brinetec.modularmachinery.compat.CompatRegistry;
import com.brinetec.modularmachinery.recipe.IOType;
import com.brinetec.modularmachinery.recipe.MachineRequirement;
import com.brinetec.modularmachinery.recipe.RecipeModifier;
import com.brinetec.modularmachinery.recipe.RequirementType;

import javax.annotation.Nullable;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasStack;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * {@code modular_machinery_reborn:mekanism} — the gas requirement, and the gas side of the fluid
 * hatches.
 */
public final class MekanismModule implements CompatModule {

    /**
     * The module's own id, returned by id(); it is a different value from MODID, which names the
     * mod this module is tied to.
     */
    public static final ResourceLocation ID = new ResourceLocation("modular_machinery_reborn", "mekanism");

    /**
     * Also passed as the owning mod of both requirement types, so they are tied to the same mod id
     * that requiresModid reports.
     */
    public static final String MODID = "mekanism";

    /** {@code modular_machinery_reborn:gas}. */
    @Nullable
    public static RequirementType TYPE_GAS;

    /** {@code modular_machinery_reborn:gas_pertick}. */
    @Nullable
    public static RequirementType TYPE_GAS_PER_TICK;

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public String requiresModid() {
        return MekanismModule.MODID;
    }

    @Override
    public void register(CompatRegistry registry) {
        // One handler, two kinds: the per-tick flag is the only difference.
        TYPE_GAS = CompatRegistry.requirement(RequirementType.of(
                new ResourceLocation("modular_machinery_reborn", "gas"),
                new GasHandler(false), MODID));
        // Each kind gets its own GasHandler instance, so every requirement it reads or decodes
        // carries that handler's flag: false for gas, true for gas_pertick.
        TYPE_GAS_PER_TICK = CompatRegistry.requirement(RequirementType.of(
                new ResourceLocation("modular_machinery_reborn", "gas_pertick"),
                new GasHandler(true), MODID));
        ModularMachineryReborn.LOGGER.info("[{}] Mekanism chemical requirement kinds registered: gas, gas_pertick (per-tick).", "modular_machinery_reborn");
    }

    @Override
    public void ports(CompatRegistry registry) {
        // Hung off the hatches the host already owns — see MekanismAnchor.
        registry.port(MekanismAnchor.portMapper());
        ModularMachineryReborn.LOGGER.info("[{}] Mekanism gas ports attached to the fluid hatches.", "modular_machinery_reborn");
        // Writes only when the debug property is set; gasHandlerAvailable is false when Mekanism's
        // gas capability cannot be read.
        MekanismProbe.startup("ports(): gas capability available = " + MekanismAnchor.gasHandlerAvailable()
                + ", probe enabled = " + MekanismProbe.enabled()
                + " (turn on with -Dmodular_machinery_reborn.compat.debug=true)");
    }

    @Override
    public void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Intentionally empty: nothing is declared here.
    }

    // ---- presentation -----------------------------------------------------------------------

    /** The gas tanks' restore counters, as text. */
    public static String gasRestoreCounters() {
        // Returns whatever text HybridGasTank builds; this class adds nothing.
        return HybridGasTank.restoreCounters();
    }

    public static boolean gasPortReady() {
        // True once Mekanism's GAS_HANDLER capability can be read; it does not check any single
        // hatch.
        return MekanismAnchor.gasHandlerAvailable();
    }

    @Nullable
    public static String describeGasPort(Object entity) {
        // Null when the entity is not a hatch or no gas store has been made for it yet; this never
        // creates one.
        return MekanismAnchor.describeExistingTank(entity);
    }

    @Nullable
    public static String describeGasInserts(Object entity) {
        return MekanismAnchor.describeTankInserts(entity);
    }

    /**
     * Reads the saved "gas" entry from the block entity's save data rather than the live store, so
     * it works for hatches whose store was never created; gives {id, amount, capacity} or null.
     */
    @Nullable
    public static String[] gasTooltip(Object entity) {
        return MekanismAnchor.gasTooltip(entity);
    }

    @Nullable
    public static Component gasDisplayName(String gasId) {
        return MekanismAnchor.gasDisplayName(gasId);
    }

    /**
     * Gives {amount, capacity} from the live store, or null when none exists; it never creates a
     * store.
     */
    @Nullable
    public static String[] menuGas(Object entity) {
        return MekanismAnchor.menuGas(entity);
    }

    /**
     * Gray (0x9E9E9E) when the id does not parse, names no gas, or Mekanism cannot be reached.
     */
    public static int gasTint(String gasId) {
        return MekanismAnchor.gasTint(gasId);
    }

    // ---- handler ----------------------------------------------------------------------------

    /** One handler, two kinds — {@link #perTick} is the whole difference between them. */
    private static final class GasHandler implements RequirementType.Handler {

        /**
         * Passed into every GasRequirement this handler builds, from JSON and from the network
         * alike.
         */
        private final boolean perTick;

        private GasHandler(boolean perTick) {
            this.perTick = perTick;
        }

        /**
         * Checks run in this order, so a recipe with both a bad amount and a bad gas reports only
         * the amount; a missing "chance" means 1.0, always settled.
         */
        @Override
        public MachineRequirement read(JsonObject json, IOType io, Object source) {
            int amount = requireAmount(json, source);
            float chance = json.has("chance") ? readChance(json, source) : 1.0F;
            Gas gas = requireGas(json, source);
            return new GasRequirement(io, new GasStack(gas, amount), amount, chance, perTick);
        }

        @Override
        public void write(FriendlyByteBuf buf, MachineRequirement req) {
            // Only requirements built by this handler reach here, so the cast holds for both
            // kinds.
            GasRequirement gas = (GasRequirement) req;
            // Field order is io name, gas, amount, chance; readBody must read the same order,
            // after the io name, which it does not read itself and takes as the io argument.
            buf.m_130070_(gas.ioType().name());
            gas.gasType().writeToPacket(buf);
            buf.m_130130_(gas.amount());
            buf.writeFloat(gas.chance());
        }

        @Override
        public MachineRequirement readBody(FriendlyByteBuf buf, IOType io) {
            // Read order mirrors write; perTick is not on the wire and comes from the handler that
            // decodes it.
            GasStack gas = GasStack.readFromPacket(buf);
            int amount = buf.m_130242_();
            float chance = buf.readFloat();
            return new GasRequirement(io, gas, amount, chance, perTick);
        }

        @Override
        public RecipeModifier.Target modifierTarget() {
            // Lets recipe modifiers of any target apply to gas requirements.
            return RecipeModifier.Target.ALL;
        }

        /** Strict: an empty, malformed or unknown gas id is refused. */
        private static Gas requireGas(JsonObject json, Object source) {
            String raw = rawString(json, "gas", source);
            String name = raw.trim();
            if (name.isEmpty()) {
                throw new JsonParseException("'gas' in " + source + " is empty. Write a gas id, e.g. \"gas\": \"mekanism:oxygen\".");
            }
            // A null result means the trimmed text could not be parsed as an id; the raw text is
            // quoted in the error.
            ResourceLocation parsed = ResourceLocation.m_135820_(name);
            if (parsed == null) {
                throw new JsonParseException("'gas' in " + source + " is '" + raw + "', which is not a valid resource"
                        + " location. Write a gas id, e.g. \"gas\": \"mekanism:oxygen\".");
            }
            // The path under this mod's namespace is tried first, then the id as written.
            Gas gas = lookup("modular_machinery_reborn:" + parsed.m_135815_());
            if (gas == null) {
                gas = lookup(name);
            }
            // Null here covers both an unknown id and an unreachable Mekanism, since lookup maps
            // both to null.
            if (gas == null) {
                throw new JsonParseException("Unknown Mekanism gas '" + raw + "' in " + source + ". Gases are a"
                        + " registry in 1.20.1, so the id is fully qualified — and that is the one thing about this kind"
                        + " that does NOT carry over from the original: the original read a bare name with"
                        + " GasRegistry.getGas(\"oxygen\"), this version needs \"gas\": \"mekanism:oxygen\"."
                        + " Check the exact id (JEI shows a gas's name in its tooltip). This port does not guess at names"
                        + " or map old ones.");
            }
            return gas;
        }

        /** Null when Mekanism is not reachable or does not know the id — the caller decides whose fault that is. */
        @Nullable
        private static Gas lookup(String id) {
            // Bad text gives null rather than throwing, so requireGas can move on to its second
            // try.
            ResourceLocation key = ResourceLocation.m_135820_(id);
            if (key == null) {
                return null;
            }
            try {
                // Catching Throwable makes a missing Mekanism class or registry a plain null
                // instead of a crash.
                IForgeRegistry<Gas> registry = MekanismAPI.gasRegistry();
                if (registry == null) {
                    return null;
                }
                Gas gas = registry.getValue(key);
                // The registry's empty gas counts as unknown, so an id it does not know can never
                // become an empty requirement.
                return gas == MekanismAPI.EMPTY_GAS ? null : gas;
            } catch (Throwable notInstalled) {
                return null;
            }
        }

        private static int requireAmount(JsonObject json, Object source) {
            // Absent, non-number and below-1 are three separate errors, each telling the writer
            // what to put.
            JsonElement element = json.get("amount");
            if (element == null) {
                throw new JsonParseException("Missing 'amount' in " + source + ". A gas requirement needs \"amount\" — how"
                        + " many mB one copy of the craft consumes or produces, e.g. \"amount\": 1000.");
            }
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                throw new JsonParseException("'amount' in " + source + " must be a number. Write how many mB one copy of"
                        + " the craft consumes or produces, e.g. \"amount\": 1000.");
            }
            // Zero or negative amounts are refused.
            int amount = element.getAsInt();
            // getAsInt truncates fractions, so 2.5 becomes 2 and 0.5 becomes 0, which is then
            // refused here.
            if (amount < 1) {
                throw new JsonParseException("'amount' in " + source + " is " + amount + ", but every copy has to consume"
                        + " or produce at least 1 mB. The original clamped this to 0 and then behaved as though the"
                        + " requirement did nothing (RequirementTypeGas:60); this port refuses it instead. Write a whole"
                        + " number of at least 1.");
            }
            return amount;
        }

        /**
         * Called only when "chance" is present, so element is never null here.
         */
        private static float readChance(JsonObject json, Object source) {
            JsonElement element = json.get("chance");
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                throw new JsonParseException("'chance' in " + source + " must be a number between 0 and 1. Write the"
                        + " probability that this requirement is settled, e.g. \"chance\": 0.5.");
            }
            // Values outside 0..1 are refused.
            float chance = element.getAsFloat();
            // Both ends are allowed: 0 and 1 pass, while 50 or -0.1 are refused rather than
            // clamped.
            if (chance < 0.0F || chance > 1.0F) {
                throw new JsonParseException("'chance' in " + source + " is " + chance + ", but it has to be between 0"
                        + " and 1. The original silently ignored a value outside that range (RequirementTypeGas:69-71)"
                        + " and used 1.0 instead, so a \"chance\": 50 meant a guaranteed result; write a fraction such as"
                        + " 0.5.");
            }
            return chance;
        }

        /**
         * Gives the string unchanged; trimming and id parsing happen in requireGas, so errors can
         * quote what was written.
         */
        private static String rawString(JsonObject json, String key, Object source) {
            JsonElement element = json.get(key);
            if (element == null) {
                throw new JsonParseException("Missing '" + key + "' in " + source + ". A gas requirement needs \"" + key
                        + "\" (the gas id) and \"amount\" (mB per copy), e.g. {\"type\": \""
                        + "modular_machinery_reborn:gas\", \"io-type\": \"input\", \"gas\": \"mekanism:oxygen\","
                        + " \"amount\": 1000}.");
            }
            // A number or object under the key is refused here instead of being turned into text.
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new JsonParseException("'" + key + "' in " + source + " must be a string. Write a gas id, e.g. \""
                        + key + "\": \"mekanism:oxygen\".");
            }
            return element.getAsString();
        }
    }
}
