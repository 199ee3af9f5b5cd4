/*
 * Parses machine recipes with magic requirements through the machine recipe serializer and checks
 * which JSON is refused and with what message. Before any case runs, the game is started, botania
 * and bloodmagic are added to the mod list, and compat setup runs so those requirement types
 * exist. Each case puts its fields into one input requirement of a tb_electrolyzer recipe.
 */
package com.brinetec.modularmachinery.magic;

import com.brinetec.modularmachinery.compat.ModCompat;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.ModRecipeSerializers;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Magic requirements as recipes read them, with Botania and Blood Magic installed after the start; their
 * recipes run through placed hatches in MagicHatchesWithModsTest.
 */
class MagicRequirementTest {
    @BeforeAll
    static void installBotaniaAndBloodMagic() {
        // Called only so the game is up before the mod list and compat setup are used.
        server();
        ModList.get().add("botania");
        ModList.get().add("bloodmagic");
        // Setup runs after the two ids are added, so their magic requirement types are known to
        // the serializer.
        ModCompat.onCommonSetup(new FMLCommonSetupEvent());
    }

    /**
     * Wraps the requirement objects in a minimal recipe with the id mmtestb:magic; refused JSON
     * surfaces as JsonParseException.
     */
    private static MachineRecipe recipe(String requirements) {
        String json = "{\"type\": \"modular_machinery_reborn:machine\", \"machine\": \"tb_electrolyzer\", \"requirements\": ["
                + requirements + "]}";
        return ModRecipeSerializers.MACHINE.get().m_6729_(new ResourceLocation("mmtestb", "magic"),
                JsonParser.parseString(json).getAsJsonObject());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "\"type\": \"modular_machinery_reborn:mana\"                                           | Missing magic amount",
            "\"type\": \"modular_machinery_reborn:mana\", \"amount\": 5, \"perTick\": \"yes\"      | perTick must be a boolean",
            "\"type\": \"modular_machinery_reborn:will\", \"amount\": 5, \"will-type\": \"spicy\"   | Unknown will-type: spicy",
            "\"type\": \"modular_machinery_reborn:ember\", \"amount\": 5                         | Unknown requirement type 'modular_machinery_reborn:ember'"})
    void badMagicRequirementsAndKindsOfMissingModsAreRefused(String fields, String message) {
        // io-type input comes before each row's fields.
        JsonParseException e = assertThrows(JsonParseException.class, () -> recipe("{\"io-type\": \"input\", " + fields + "}"));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
