package com.brinetec.modularmachinery.config;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.block.UpgradeBusBlockEntity;
import com.brinetec.modularmachinery.machine.MachineSite;
import com.brinetec.modularmachinery.magic.MagicConfig;
import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The COMMON config file of the test game folder, as the mod reads it at start and writes it back. */
class CommonConfigTest {
    @Test
    void valuesAreReadFromTheFileAndMissingOrOutOfRangeOnesAreWrittenBackWithTheirDefaults() throws Exception {
        Path file = TestGame.gameDir().resolve("config/modular_machinery_reborn-common.toml");
        CommentedConfig written = new TomlParser().parse(Files.readString(file));

        // The pack author's value for a magic hatch (no magic mod is loaded here, so no such hatch exists).
        assertEquals(20_000, MagicConfig.airVolume());
        // A slot count above the limit of 18 falls back to the tier's default, in effect and in the file.
        BlockPos at = new BlockPos(-6200, 64, -6000);
        MachineSite.place(MachineSite.player("ta_config", 0f), "modular_machinery_reborn:upgrade_bus_reinforced", at);
        assertEquals(4, ((UpgradeBusBlockEntity) MachineSite.level().m_7702_(at)).items().getSlots());
        assertEquals(4, written.<Integer>get(List.of("upgrade-bus", "reinforced", "max-upgrade_slot")));

        // Keys the file lacked are there now with their defaults, the magic hatches' among them.
        assertEquals(20_000, written.<Integer>get(List.of("mods.pneumaticcraft", "Air Volume")));
        assertEquals(100_000, written.<Integer>get(List.of("mods.botania", "Mana Capacity")));
        assertEquals(256_000.0, written.<Double>get(List.of("mods.embers", "Ember Capacity")));
        assertEquals(100_000, MagicConfig.manaCapacity());
        assertEquals(32, written.<Integer>get(List.of("parallel-controller", "reinforced", "max-parallelism")));
        assertEquals(false, written.<Boolean>get(List.of("factory-system", "enable-factory-controller-bydefault")));
    }
}
