package com.brinetec.modularmachinery.magic;

import com.brinetec.modularmachinery.compat.ModCompat;
import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.MachineRequirement;
import com.brinetec.modularmachinery.recipe.ModRecipeSerializers;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;

import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Magic requirements (job 40) with Botania and Blood Magic installed, drawn from and pushed to magic ports. The
 * magic mods' classes don't exist here, so the ports are plain pools standing in for the hatches' backends.
 */
class MagicRequirementTest {
    /** A magic hatch's store of one family and variant, 0..capacity. */
    static final class Pool implements MagicPort, MagicPort.Access {
        final MagicFamily family;
        final boolean input;
        final String variant;
        final double capacity;
        double amount;

        Pool(MagicFamily family, boolean input, String variant, double amount, double capacity) {
            this.family = family;
            this.input = input;
            this.variant = variant;
            this.amount = amount;
            this.capacity = capacity;
        }

        @Override public MagicFamily family() { return family; }
        @Override public boolean input() { return input; }
        @Override public Access access(String wanted) { return wanted.equals(variant) ? this : null; }
        @Override public Object identity() { return this; }
        @Override public double amount() { return amount; }
        @Override public double minimum() { return 0; }
        @Override public double maximum() { return capacity; }

        @Override
        public double move(double delta, boolean simulate) {
            double next = Math.max(0, Math.min(capacity, amount + delta));
            double applied = next - amount;
            if (!simulate) amount = next;
            return applied;
        }
    }

    @BeforeAll
    static void installBotaniaAndBloodMagic() {
        server();
        ModList.get().add("botania");
        ModList.get().add("bloodmagic");
        ModCompat.onCommonSetup(new FMLCommonSetupEvent());
    }

    private static MachineRecipe recipe(String requirements) {
        String json = "{\"type\": \"modular_machinery_reborn:machine\", \"machine\": \"tb_electrolyzer\", \"requirements\": ["
                + requirements + "]}";
        return ModRecipeSerializers.MACHINE.get().m_6729_(new ResourceLocation("mmtestb", "magic"),
                JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void manaIsDrawnFromInputHatchesAndWillOfTheNamedTypePushedToOutputHatches() {
        List<MachineRequirement> requirements = recipe(
                "{\"type\": \"modular_machinery_reborn:mana\", \"io-type\": \"input\", \"amount\": 500},"
                + "{\"type\": \"modular_machinery_reborn:will\", \"io-type\": \"output\", \"amount\": 2.5, \"will-type\": \"Corrosive\"}")
                .requirements();
        Pool mana = new Pool(MagicFamily.MANA, true, "", 800, 1000);
        Pool corrosive = new Pool(MagicFamily.WILL, false, "corrosive", 0, 100);
        Pool plainWill = new Pool(MagicFamily.WILL, false, "default", 0, 100);
        HatchCollection ports = HatchCollection.builder().addMagicPort(mana, null).addMagicPort(plainWill, null)
                .addMagicPort(corrosive, null).build();
        RandomSource random = RandomSource.m_216327_();

        for (MachineRequirement requirement : requirements) {
            assertTrue(requirement.canSatisfy(ports), requirement.describe());
            assertTrue(requirement.apply(ports, random), requirement.describe());
        }
        assertEquals(300, mana.amount);
        assertEquals(2.5, corrosive.amount);
        assertEquals(0, plainWill.amount);
        assertFalse(requirements.get(0).canSatisfy(ports), "300 mana is too little");
        corrosive.amount = 99;
        assertFalse(requirements.get(1).canSatisfy(ports), "no room for 2.5 more will");
        assertEquals(300, mana.amount);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "\"type\": \"modular_machinery_reborn:mana\"                                           | Missing magic amount",
            "\"type\": \"modular_machinery_reborn:mana\", \"amount\": 5, \"perTick\": \"yes\"      | perTick must be a boolean",
            "\"type\": \"modular_machinery_reborn:will\", \"amount\": 5, \"will-type\": \"spicy\"   | Unknown will-type: spicy",
            "\"type\": \"modular_machinery_reborn:ember\", \"amount\": 5                         | Unknown requirement type 'modular_machinery_reborn:ember'"})
    void badMagicRequirementsAndKindsOfMissingModsAreRefused(String fields, String message) {
        JsonParseException e = assertThrows(JsonParseException.class, () -> recipe("{\"io-type\": \"input\", " + fields + "}"));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
