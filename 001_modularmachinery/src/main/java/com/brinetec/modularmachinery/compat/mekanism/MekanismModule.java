/*
 * Plugs Mekanism gases into the machine recipe system. register builds two requirement kinds whose
 * GasHandler instances differ only in their perTick flag, and stores them in TYPE_GAS and
 * TYPE_GAS_PER_TICK. ports then attaches gas ports through MekanismAnchor's mapper. GasHandler
 * turns recipe JSON into a GasRequirement, checking amount, then chance, then the gas id, and
 * throws a JsonParseException with a corrected example at the first bad field. write and readBody
 * carry the same requirement over the network. The static methods in the middle forward UI queries
 * to MekanismAnchor and HybridGasTank, so callers reach them through this one class.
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
import com.brinetec.modularmachinery.util.JsonNumbers;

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
 * The Mekanism integration: gas recipe requirements ({@code gas} per craft and
 * {@code gas_pertick}) plus gas ports attached to the fluid hatches.
 *
 * <p>Gases are addressed by their full registry id, e.g. {@code mekanism:oxygen}.
 * Both requirement kinds are registered under the {@code mekanism} namespace.
 */
public final class MekanismModule implements CompatModule {

    /**
     * The module's own id, kept apart from MODID, which names the mod this module depends on
     * through requiresModid.
     */
    public static final ResourceLocation ID =
            new ResourceLocation("modular_machinery_reborn", "mekanism");

    /** Kept as a literal: refer to the class and this module is gone. */
    public static final String MODID = "mekanism";

    /**
     * Set only by register, so any code that reads it before register has run sees null.
     */
    @Nullable
    public static RequirementType TYPE_GAS;

    /**
     * Same lifecycle as TYPE_GAS, for the per-tick kind, which is built with a GasHandler whose
     * perTick is true.
     */
    @Nullable
    public static RequirementType TYPE_GAS_PER_TICK;

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public String requiresModid() {
        return MODID;
    }

    @Override
    public void register(CompatRegistry registry) {
        // Both kinds pass MODID as their required mod and get a GasHandler of their own; they
        // differ only in the id and in the perTick flag handed to the handler.
        TYPE_GAS = CompatRegistry.requirement(RequirementType.of(
                new ResourceLocation("modular_machinery_reborn", "gas"),
                new GasHandler(false), MODID));
        TYPE_GAS_PER_TICK = CompatRegistry.requirement(RequirementType.of(
                new ResourceLocation("modular_machinery_reborn", "gas_pertick"),
                new GasHandler(true), MODID));
        // The mod id fills the placeholder, so the logged line begins "[modular_machinery_reborn]
        // Mekanism chemical requirement kinds registered".
        ModularMachineryReborn.LOGGER.info("[{}] Mekanism chemical requirement kinds registered: gas, gas_pertick (per-tick).",
                "modular_machinery_reborn");
    }

    @Override
    public void ports(CompatRegistry registry) {
        registry.port(MekanismAnchor.portMapper());
        ModularMachineryReborn.LOGGER.info("[{}] Mekanism gas ports attached to the fluid hatches.",
                "modular_machinery_reborn");
        // The message is concatenated, and gasHandlerAvailable() called, on every run even when
        // the probe is disabled; startup only decides whether it is logged.
        MekanismProbe.startup("ports(): gas capability available = "
                + MekanismAnchor.gasHandlerAvailable()
                + ", probe enabled = " + MekanismProbe.enabled()
                + " (turn on with -Dmodular_machinery_reborn.compat.debug=true)");
    }

    @Override
    public void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Nothing to register: gas ports are attached through ports().
    }

    // ---- the gestures the machine's UI makes, reached through one class -----

    /** Restore counters of the hybrid gas tank. */
    public static String gasRestoreCounters() {
        return HybridGasTank.restoreCounters();
    }

    /** Whether the gas handler capability is available. */
    public static boolean gasPortReady() {
        return MekanismAnchor.gasHandlerAvailable();
    }

    /** Description of the entity's existing gas tank, or {@code null}. */
    @Nullable
    public static String describeGasPort(Object entity) {
        return MekanismAnchor.describeExistingTank(entity);
    }

    /** Description of the inserts into the entity's gas tank, or {@code null}. */
    @Nullable
    public static String describeGasInserts(Object entity) {
        return MekanismAnchor.describeTankInserts(entity);
    }

    /** Tank hover lines, or {@code null}. */
    @Nullable
    public static String[] gasTooltip(Object entity) {
        return MekanismAnchor.gasTooltip(entity);
    }

    /** Display name for a gas registry name, or {@code null}. */
    @Nullable
    public static net.minecraft.network.chat.Component gasDisplayName(String registryName) {
        return MekanismAnchor.gasDisplayName(registryName);
    }

    /** Gas data for the machine menu, or {@code null}. */
    @Nullable
    public static String[] menuGas(Object entity) {
        return MekanismAnchor.menuGas(entity);
    }

    /** The tint of the gas with the given registry name. */
    public static int gasTint(String registryName) {
        return MekanismAnchor.gasTint(registryName);
    }

    // ---- the handler ---------------------------------------------------------

    private static final class GasHandler implements RequirementType.Handler {

        /**
         * Set at construction and never written to the network: readBody builds its requirement
         * with this handler's own flag, so the sending and the receiving side must resolve the
         * same requirement type.
         */
        private final boolean perTick;

        private GasHandler(boolean perTick) {
            this.perTick = perTick;
        }

        @Override
        public MachineRequirement read(JsonObject json, IOType ioType, Object where) {
            // Fields are checked in this order, so a recipe missing both amount and gas reports
            // only the amount error.
            int amount = requireAmount(json, where);
            // A missing key means 1.0, always settled; a present key, even "chance": null, goes
            // through readChance and is refused unless it is a number.
            float chance = json.has("chance") ? readChance(json, where) : 1.0f;
            Gas gas = requireGas(json, where);
            // The amount is stored twice, inside the GasStack used as a preview and as a separate
            // int; both come from the same JSON value here.
            return new GasRequirement(ioType, new GasStack(gas, amount), amount, chance, perTick);
        }

        @Override
        public void write(FriendlyByteBuf buf, MachineRequirement requirement) {
            GasRequirement gas = (GasRequirement) requirement;
            // Layout is io-type name, gas stack, amount, chance. readBody starts at the gas stack
            // because the io-type reaches it as its ioType argument, so the remaining three fields
            // must be read back in exactly this order.
            buf.m_130070_(gas.ioType().name());
            gas.gasType().writeToPacket(buf);
            buf.m_130130_(gas.amount());
            buf.writeFloat(gas.chance());
        }

        @Override
        public MachineRequirement readBody(FriendlyByteBuf buf, IOType ioType) {
            // The stack decoded here keeps whatever amount writeToPacket put into it, and the
            // separately written amount follows it on the buffer.
            GasStack preview = GasStack.readFromPacket(buf);
            int amount = buf.m_130242_();
            float chance = buf.readFloat();
            return new GasRequirement(ioType, preview, amount, chance, perTick);
        }

        @Override
        public RecipeModifier.Target modifierTarget() {
            return RecipeModifier.Target.ALL;
        }

        /** Resolves the {@code gas} id to a registered, non-empty Mekanism gas or throws. */
        private static Gas requireGas(JsonObject json, Object where) {
            String raw = rawString(json, "gas", where);
            // Surrounding whitespace is dropped before any check, so " mekanism:oxygen " resolves,
            // while error messages still quote the raw text.
            String trimmed = raw.trim();
            // A blank string such as "   " is refused here instead of being passed to m_135820_.
            if (trimmed.isEmpty()) {
                throw new JsonParseException("'gas' in " + where + " is empty. "
                        + "Write a gas id, e.g. \"gas\": \"mekanism:oxygen\".");
            }
            net.minecraft.resources.ResourceLocation literal =
                    net.minecraft.resources.ResourceLocation.m_135820_(trimmed);
            // A null from m_135820_ is treated as text that is not a valid id.
            if (literal == null) {
                throw new JsonParseException("'gas' in " + where + " is '" + raw + "', which is not a valid "
                        + "resource location. Write a gas id, e.g. \"gas\": \"mekanism:oxygen\".");
            }
            // A bare path is first looked up in this mod's namespace, then as written.
            Gas gas = null;
            // Only an id with no colon gets the extra attempt: "oxygen" first tries
            // modular_machinery_reborn:oxygen and, if that finds nothing, the id as parsed, while
            // "mekanism:oxygen" goes straight to the second lookup.
            if (trimmed.indexOf(':') < 0) {
                gas = lookup("modular_machinery_reborn:" + literal.m_135815_());
            }
            if (gas == null) {
                gas = lookup(literal.toString());
            }
            // Every way lookup can fail, whether an unknown id, the empty gas or an unavailable
            // registry, ends in this same message.
            if (gas == null) {
                throw new JsonParseException("Unknown Mekanism gas '" + raw + "' in " + where + ". Gases are a "
                        + "registry in 1.20.1, so the id is fully qualified \u2014 and that is the one thing about this "
                        + "kind that does NOT carry over from the original: the original read a bare name with "
                        + "GasRegistry.getGas(\"oxygen\"), this version needs \"gas\": \"mekanism:oxygen\". Check the "
                        + "exact id (JEI shows a gas's name in its tooltip). This port does not guess at names or map old ones.");
            }
            return gas;
        }

        /** Never hands back the empty gas; {@code null} when unknown or the registry is unavailable. */
        @Nullable
        private static Gas lookup(String id) {
            // Reparsed from the string so both the namespaced and the plain attempt take one path;
            // a null key gives null, not an exception.
            net.minecraft.resources.ResourceLocation key =
                    net.minecraft.resources.ResourceLocation.m_135820_(id);
            if (key == null) {
                return null;
            }
            // Any Throwable from the registry access becomes null, so callers only ever get a gas
            // or null and report null as an unknown gas.
            try {
                net.minecraftforge.registries.IForgeRegistry<Gas> registry =
                        mekanism.api.MekanismAPI.gasRegistry();
                if (registry == null) {
                    return null;
                }
                Gas gas = registry.getValue(key);
                // A result equal to EMPTY_GAS counts as not found, so no requirement is ever built
                // on the empty gas.
                return gas == mekanism.api.MekanismAPI.EMPTY_GAS ? null : gas;
            } catch (Throwable unavailable) {
                return null;
            }
        }

        private static int requireAmount(JsonObject json, Object where) {
            JsonElement element = json.get("amount");
            if (element == null) {
                throw new JsonParseException("Missing 'amount' in " + where + ". A gas requirement needs "
                        + "\"amount\" \u2014 how many mB one copy of the craft consumes or produces, e.g. "
                        + "\"amount\": 1000.");
            }
            // Only a JSON number passes: "amount": "1000" is a string primitive and fails
            // isNumber, and an array or object fails isJsonPrimitive, both before JsonNumbers sees
            // the value.
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                throw new JsonParseException("'amount' in " + where + " must be a number. Write how many mB one copy "
                        + "of the craft consumes or produces, e.g. \"amount\": 1000.");
            }
            // The range 1..Integer.MAX_VALUE is handed to JsonNumbers.integer; the check below
            // still refuses any value under 1 that comes back.
            int amount = JsonNumbers.integer(element, 1, Integer.MAX_VALUE, where + " amount");
            // Zero and negatives end here, so every requirement moves at least 1 mB per copy.
            if (amount < 1) {
                throw new JsonParseException("'amount' in " + where + " is " + amount + ", but every copy has to "
                        + "consume or produce at least 1 mB. The original clamped this to 0 and then behaved as "
                        + "though the requirement did nothing (RequirementTypeGas:60); this port refuses it instead. "
                        + "Write a whole number of at least 1.");
            }
            return amount;
        }

        private static float readChance(JsonObject json, Object where) {
            JsonElement element = json.get("chance");
            // Reached only when the key exists; a JsonNull or a quoted "0.5" is rejected here.
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                throw new JsonParseException("'chance' in " + where + " must be a number between 0 and 1. Write the "
                        + "probability that this requirement is settled, e.g. \"chance\": 0.5.");
            }
            float chance = JsonNumbers.finiteFloat(element, where + " chance");
            // A chance outside 0..1 is refused.
            if (chance < 0.0f || chance > 1.0f) {
                // Both bounds are inclusive: 0 and 1 are accepted, while 1.5 or 50 is refused
                // instead of being read as a percentage.
                throw new JsonParseException("'chance' in " + where + " is " + chance + ", but it has to be "
                        + "between 0 and 1. The original silently ignored a value outside that range "
                        + "(RequirementTypeGas:69-71) and used 1.0 instead, so a \"chance\": 50 meant a guaranteed "
                        + "result; write a fraction such as 0.5.");
            }
            return chance;
        }

        private static String rawString(JsonObject json, String key, Object where) {
            JsonElement element = json.get(key);
            // key names the field in every message, so the example shown always matches the field
            // that was missing.
            if (element == null) {
                throw new JsonParseException("Missing '" + key + "' in " + where + ". A gas requirement needs \""
                        + key + "\" (the gas id) and \"amount\" (mB per copy), e.g. {\"type\": "
                        + "\"modular_machinery_reborn:gas\", \"io-type\": \"input\", "
                        + "\"gas\": \"mekanism:oxygen\", \"amount\": 1000}.");
            }
            // A number such as "gas": 5 is a primitive but not a string, so it is refused here
            // instead of being turned into text.
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new JsonParseException("'" + key + "' in " + where + " must be a string. "
                        + "Write a gas id, e.g. \"" + key + "\": \"mekanism:oxygen\".");
            }
            return element.getAsString();
        }
    }

}
