/*
 * Tests the compat-module API as an addon sees it. HeatModule's register adds a "heat" requirement
 * type through CompatRegistry.requirement, and its ports method adds a BlockEntityPortMapper.
 * ModCompat.register takes modules and a mod-loaded predicate and returns the newly registered
 * ones. The first test parses a recipe of the new kind and reads the mapper's capability, named
 * values and save data from a placed hatch. The second covers absent mods, a module throwing in
 * ports, a retry, a kind withdrawn when its mod is gone, and a refused late registerModule;
 * ModCompat state is static and shared, so each module has its own name.
 */
package com.brinetec.modularmachinery.compat;

import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.recipe.IOType;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.MachineRequirement;
import com.brinetec.modularmachinery.recipe.ModRecipeSerializers;
import com.brinetec.modularmachinery.recipe.RecipeModifier;
import com.brinetec.modularmachinery.recipe.RequirementType;
import com.brinetec.modularmachinery.recipe.RequirementTypes;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.place;
import static com.brinetec.modularmachinery.machine.MachineSite.player;
import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static org.junit.jupiter.api.Assertions.*;

/** Another mod's compat module adds a requirement kind and a port mapper. */
class CompatModuleApiTest {
    /**
     * A single-method interface, so a lambda can serve as a capability value.
     */
    interface Heat { int heat(); }

    static final Capability<Heat> HEAT = CapabilityManager.get(new CapabilityToken<>() {});

    /** The addon's requirement: "heat" units drawn per craft. */
    static final class HeatRequirement extends MachineRequirement {
        /**
         * type() looks the kind up again on every call, so it returns whatever RequirementTypes
         * holds for that id at the time.
         */
        final ResourceLocation kind;
        final int heat;

        HeatRequirement(ResourceLocation kind, IOType io, int heat) {
            super(io, false);
            this.kind = kind;
            this.heat = heat;
        }

        @Override
        public RequirementType type() {
            return RequirementTypes.byId(kind);
        }
    }

    /** The addon's module; its kind is "mmtestb:<name>", its port mapper gives every hatch 42 heat. */
    static final class HeatModule implements CompatModule {
        final String name;
        final String modid;
        /**
         * When set, ports throws after register has already added the requirement kind, which is
         * what forces ModCompat to roll the kind back.
         */
        boolean failInPorts;
        /**
         * Counts register calls; the tests use it to prove a module is asked once and an absent
         * mod's module not at all.
         */
        int registerCalls;

        HeatModule(String name, String modid, boolean failInPorts) {
            this.name = name;
            this.modid = modid;
            this.failInPorts = failInPorts;
        }

        ResourceLocation kind() {
            // Name "tb_heat" gives mmtestb:tb_heat, used both as the module id and as the
            // requirement kind's id.
            return new ResourceLocation("mmtestb", name);
        }

        @Override public ResourceLocation id() { return kind(); }

        @Override public String requiresModid() { return modid; }

        @Override
        public void register(CompatRegistry registry) {
            registerCalls++;
            // The handler reads the JSON "heat" field; write and readBody must encode the heat
            // value the same way, or a requirement sent over the network would read back wrong.
            CompatRegistry.requirement(RequirementType.of(kind(), new RequirementType.Handler() {
                @Override public MachineRequirement read(JsonObject json, IOType io, Object where) {
                    return new HeatRequirement(kind(), io, json.get("heat").getAsInt());
                }
                @Override public void write(FriendlyByteBuf buf, MachineRequirement requirement) {
                    buf.m_130130_(((HeatRequirement) requirement).heat);
                }
                @Override public MachineRequirement readBody(FriendlyByteBuf buf, IOType io) {
                    return new HeatRequirement(kind(), io, buf.m_130242_());
                }
                @Override public RecipeModifier.Target modifierTarget() { return RecipeModifier.Target.ALL; }
            }, modid));
        }

        @Override
        public void ports(CompatRegistry registry) {
            // Throwing here, after register succeeded, tests that everything the module registered
            // is undone.
            if (failInPorts) throw new IllegalStateException("tb: broken addon");
            registry.port(new BlockEntityPortMapper() {
                @Override public LazyOptional<?> map(Capability<?> capability, Object port) {
                    // Any other capability, or a port that isn't a hatch, gets null rather than a
                    // LazyOptional.
                    return capability == HEAT && port instanceof MachineHatchBlockEntity ? LazyOptional.of(() -> (Heat) () -> 42) : null;
                }
                @Override public Map<String, String> namedValues(Object port) {
                    // Keys carry the module name as a prefix, e.g. "tb_heat.heat" mapped to "42".
                    return port instanceof MachineHatchBlockEntity ? Map.of(name + ".heat", "42") : Map.of();
                }
                @Override public void save(CompoundTag tag, Object entity) {
                    // Writes 42 under the module name into the hatch's saved tag.
                    if (entity instanceof MachineHatchBlockEntity) tag.m_128405_(name, 42);
                }
            });
        }
    }

    @BeforeAll
    static void startTheGame() {
        // Starts the shared game before either test so the registries and ModList exist.
        server();
    }

    private static MachineRecipe recipe(ResourceLocation kind, int heat) {
        // For kind mmtestb:tb_heat and heat 5 this builds one input requirement {"type":
        // "mmtestb:tb_heat", "io-type": "input", "heat": 5}, which the serializer hands to the
        // module's read.
        String json = "{\"type\": \"modular_machinery_reborn:machine\", \"machine\": \"tb_electrolyzer\", \"requirements\": ["
                + "{\"type\": \"" + kind + "\", \"io-type\": \"input\", \"heat\": " + heat + "}]}";
        return ModRecipeSerializers.MACHINE.get().m_6729_(new ResourceLocation("mmtestb", "heated"), JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void anAddonModuleAddsItsRequirementKindAndExposesHatchPortsThroughItsMapper() {
        // Marks tb_heatmod as loaded so the isLoaded predicate accepts the module.
        ModList.get().add("tb_heatmod");
        HeatModule heat = new HeatModule("tb_heat", "tb_heatmod", false);
        assertEquals(List.of(heat), ModCompat.register(List.of(heat), ModList.get()::isLoaded));
        assertSame(heat, ModCompat.registered().get(heat.id()));
        // Registering the same module again returns an empty list and leaves registerCalls at 1.
        assertEquals(List.of(), ModCompat.register(List.of(heat), ModList.get()::isLoaded), "registers once");
        assertEquals(1, heat.registerCalls);

        MachineRequirement requirement = recipe(heat.kind(), 5).requirements().get(0);
        assertEquals(5, ((HeatRequirement) requirement).heat);
        assertEquals(heat.kind(), requirement.type().id());

        BlockPos at = new BlockPos(8100, 64, 8000);
        // Any hatch whose block entity is a MachineHatchBlockEntity is enough for the mapper to
        // answer.
        place(player("tb_addon", 0f), "modular_machinery_reborn:fluid_input_hatch_tiny", at);
        MachineHatchBlockEntity hatch = (MachineHatchBlockEntity) level().m_7702_(at);
        // The capability reaches the mapper through the hatch's own getCapability.
        assertEquals(42, hatch.getCapability(HEAT, null).orElseThrow(AssertionError::new).heat());
        assertEquals("42", ModCompat.namedValues(hatch).get("tb_heat.heat"));
        assertEquals(42, hatch.m_187480_().m_128451_("tb_heat"), "the mapper's save data");
    }

    @Test
    void modulesWithoutTheirModOrThatFailAreSkippedWholeAndLateOnesAreRefused() {
        HeatModule absent = new HeatModule("tb_absent", "tb_not_installed", false);
        // A null modid doesn't keep a module out: its register is still called once below.
        HeatModule broken = new HeatModule("tb_broken", null, true);
        // Snapshot of the mapper count, which must be the same after the failed pass.
        int mappers = ModCompat.portMapperCount();
        // Neither module counts: the absent one is skipped before register, the broken one fails
        // in ports.
        assertEquals(List.of(), ModCompat.register(List.of(absent, broken), ModList.get()::isLoaded));
        assertEquals(0, absent.registerCalls, "an absent mod's module is never asked");
        assertEquals(1, broken.registerCalls);
        assertNull(RequirementTypes.byId(broken.kind()), "the failing module's kind is rolled back");
        assertEquals(mappers, ModCompat.portMapperCount());
        assertFalse(ModCompat.registered().containsKey(broken.id()));

        // With the fault cleared, the same module registers on the next pass, so a failure does
        // not bar it for good.
        broken.failInPorts = false;
        assertEquals(List.of(broken), ModCompat.register(List.of(broken), ModList.get()::isLoaded), "tried again");
        assertNotNull(RequirementTypes.byId(broken.kind()));

        // A kind whose mod is gone is withdrawn at the next registration pass.
        ModList.get().add("tb_gonemod");
        HeatModule gone = new HeatModule("tb_gone", "tb_gonemod", false);
        ModCompat.register(List.of(gone), ModList.get()::isLoaded);
        assertNotNull(RequirementTypes.byId(gone.kind()));
        ModList.get().remove("tb_gonemod");
        // Even with no modules given, the pass re-checks the mods of kinds already registered and
        // withdraws tb_gonemod's kind.
        ModCompat.register(List.of(), ModList.get()::isLoaded);
        assertNull(RequirementTypes.byId(gone.kind()));

        // Once registration has run, registerModule throws, naming the refused module's id in the
        // message.
        IllegalStateException late = assertThrows(IllegalStateException.class,
                () -> ModCompat.registerModule(new HeatModule("tb_late", null, false)));
        assertTrue(late.getMessage().contains("mmtestb:tb_late"), late.getMessage());
    }
}
