/*
 * Checks machine definitions loaded from files, in both the 'parts' form and the layered 'pattern'
 * and 'mapping' form, against expected layouts kept as maps of "x,y,z" keys to matcher lists.
 * Broken files must stay unregistered and be named, with their cause, in the /mm-syntax feedback.
 * Definitions must reach a joining player in a single sync packet and disappear from the client
 * registry on leaving. Further tests place blocks in the shared TestGame server world to check
 * turned patterns and state and NBT descriptors, and feed inline JSON to MachineSchema.read to
 * check strict error messages.
 */
package com.brinetec.modularmachinery.machine;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.block.BlockCasing;
import com.brinetec.modularmachinery.block.CasingType;
import com.brinetec.modularmachinery.block.MachineCasingBlockEntity;
import com.brinetec.modularmachinery.block.MachineControllerBlock;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.client.ClientMachines;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.network.MachineDefinitionSyncPacket;
import com.brinetec.modularmachinery.network.ModNetwork;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Machine definition files (game/config/modular_machinery_reborn/machinery/t5_*) and their sync to clients. */
class MachineDefinitionTest {
    private static final String NS = "modular_machinery_reborn";
    /**
     * Ids are built from NS, so a definition file's registryname such as "t5_press" becomes
     * modular_machinery_reborn:t5_press.
     */
    private static final ResourceLocation PRESS = new ResourceLocation(NS, "t5_press");
    private static final ResourceLocation LAYERED = new ResourceLocation(NS, "t5_layered");

    /** t5_press.json's parts, the variable t5_frame (t5_vars.var.json) expanded. */
    private static final Map<String, String> PRESS_PARTS = Map.of(
            "0,-1,0", "[minecraft:iron_block, minecraft:gold_block]",
            "1,-1,0", "[minecraft:stone, modular_machinery_reborn:casing[casing=vent]]");
    /** t5_sub/t5_layered.json's pattern as parts, worked out by hand: first layer one above the controller. */
    private static final Map<String, String> LAYERED_PARTS = Map.of(
            "0,1,-1", "[minecraft:iron_block]", "0,1,0", "[minecraft:iron_block]", "0,1,1", "[minecraft:iron_block]",
            "1,1,-1", "[minecraft:iron_block]", "1,1,0", "[minecraft:iron_block]", "1,1,1", "[minecraft:iron_block]",
            "0,0,-1", "[minecraft:iron_block]", "0,0,1", "[minecraft:glass]",
            "1,0,0", "[minecraft:air]", "1,0,1", "[minecraft:iron_block]");

    @Test
    void bothFormsLoadAndBrokenFilesAreReportedByName() {
        MinecraftServer server = TestGame.server();
        MachineDefinition press = MachineRegistry.byId(PRESS).orElseThrow();
        assertEquals("T5 Press", press.localizedName());
        assertEquals("Big T5 Press", press.displayName().getString());
        assertEquals(0xFF8000, press.color());
        // layout yields a TreeMap, but Map equality ignores order, so it compares equal to the
        // Map.of constant whenever the entries match.
        assertEquals(PRESS_PARTS, layout(press.pattern()));
        // The tag is looked up by the part's offset from the controller; 1,-1,0 is the
        // stone-or-vent-casing part in PRESS_PARTS.
        assertEquals("t5_in", press.pattern().tag(new BlockPos(1, -1, 0)));

        MachineDefinition layered = MachineRegistry.byId(LAYERED).orElseThrow();
        assertEquals("T5 Layered", layered.localizedName());
        // t5_layered is expected to carry the configured general casing color, unlike t5_press's
        // explicit 0xFF8000.
        assertEquals(ModConfig.generalCasingColor(), layered.color());
        assertEquals(LAYERED_PARTS, layout(layered.pattern()));
        // A loaded definition also registers a controller block whose path is the machine's name
        // plus "_controller".
        assertTrue(ForgeRegistries.BLOCKS.containsKey(new ResourceLocation(NS, "t5_press_controller")));

        // Both bad files must be left out of the registry entirely; their problems show up only in
        // the command feedback checked below.
        assertFalse(MachineRegistry.contains(new ResourceLocation(NS, "t5_bad_block")));
        assertFalse(MachineRegistry.contains(new ResourceLocation(NS, "t5_bad_mapping")));
        // A file with an unknown key is refused at the start already: it gets no controller.
        assertFalse(ForgeRegistries.BLOCKS.containsKey(new ResourceLocation(NS, "t5_bad_key_controller")));
        assertFalse(ForgeRegistries.ITEMS.containsKey(new ResourceLocation(NS, "t5_bad_key_controller")));
        var source = server.m_129893_();
        server.runCommand(source, "/mm-syntax");
        // The feedback lines are joined with newlines so each contains check covers the whole
        // report; the joined text is also the failure message.
        String feedback = String.join("\n", source.feedbackText());
        assertTrue(feedback.contains("t5_bad_block.json") && feedback.contains("t5_no_such_block"), feedback);
        assertTrue(feedback.contains("t5_bad_mapping.json") && feedback.contains("character 'x'"), feedback);
        // Files that loaded correctly must not appear in the report, so the report lists only
        // failures.
        assertFalse(feedback.contains("t5_press.json") || feedback.contains("t5_layered.json"), feedback);
    }

    @Test
    void joiningPlayerReceivesEveryDefinitionAndLoggingOutForgetsThem() {
        MinecraftServer server = TestGame.server();
        Minecraft mc = TestGame.client();
        // Starting from a client outside any world ensures the join below is the only one that
        // sends definitions.
        mc.leaveWorld();
        ClientMachines.clear(); // whatever other tests left on the client
        // Clearing recorded deliveries means only packets sent by this join are counted.
        ModNetwork.CHANNEL.clearDeliveries();

        ServerPlayer player = server.m_6846_().join("t5_player");
        try {
            List<SimpleChannel.Delivery> syncs = ModNetwork.CHANNEL.deliveries().stream()
                    .filter(d -> d.message() instanceof MachineDefinitionSyncPacket).toList();
            // Exactly one sync packet is expected, carrying every definition at once rather than
            // one packet per machine.
            assertEquals(1, syncs.size());
            assertEquals(NetworkDirection.PLAY_TO_CLIENT, syncs.get(0).direction());
            assertEquals(player, syncs.get(0).player());
            var sent = ((MachineDefinitionSyncPacket) syncs.get(0).message()).definitions().keySet();
            // Ids are compared as strings in sets, so order and the key type used by the packet do
            // not matter.
            assertEquals(ids(MachineRegistry.all()), sent.stream().map(Object::toString).collect(Collectors.toSet()));

            mc.joinWorld(player);
            // The client runs a tick after joining before its registry is checked, so the sync
            // packet has been handled by then.
            mc.runTick();
            // After the sync, the client registry must hold the same ids as the server registry.
            assertEquals(ids(MachineRegistry.all()), ids(MachineRegistry.clientAll()));
            MachineDefinition layered = MachineRegistry.clientById(LAYERED).orElseThrow();
            // The client copy must keep the expanded layout, not just the id, so both pattern
            // forms survive the sync.
            assertEquals(LAYERED_PARTS, layout(layered.pattern()));
            MachineDefinition press = MachineRegistry.clientById(PRESS).orElseThrow();
            assertEquals("Big T5 Press", press.displayName().getString());
            assertEquals(0xFF8000, press.color());
            assertEquals(PRESS_PARTS, layout(press.pattern()));
            assertEquals("t5_in", press.pattern().tag(new BlockPos(1, -1, 0)));

            mc.leaveWorld();
            // Leaving the world must empty the client registry, so definitions from one server
            // never carry over to the next.
            assertTrue(MachineRegistry.clientAll().isEmpty());
            assertTrue(MachineRegistry.clientById(LAYERED).isEmpty());
        } finally {
            // The finally block leaves the world and removes the player even when an assertion
            // fails, so later tests start without this player.
            mc.leaveWorld();
            server.m_6846_().m_11286_(player);
        }
    }

    /**
     * A controller facing east forms from the north-frame pattern turned a quarter clockwise, (x, y, z) to
     * (-z, y, x); the block modifier at north-frame -1,0,0 counts where the turn puts it.
     */
    @Test
    void controllerFacingEastFormsThePatternTurnedWithIt() {
        ServerLevel level = TestGame.server().m_129783_();
        // These coordinates lie 15 blocks in x and z from the descriptor test's origin, more than
        // the layered pattern's reach of one block, so the two tests never overwrite each other's
        // blocks.
        BlockPos controller = new BlockPos(-5105, 80, 5105);
        LAYERED_PARTS.forEach((offset, blocks) -> {
            int[] p = Arrays.stream(offset.split(",")).mapToInt(Integer::parseInt).toArray();
            // Stripping the brackets works because every LAYERED_PARTS entry lists a single block,
            // e.g. "[minecraft:glass]" becomes "minecraft:glass".
            String id = blocks.substring(1, blocks.length() - 1);
            // The arguments -p[2], p[1], p[0] apply the quarter turn; for example north-frame
            // 0,1,-1 is placed at 1,1,0 and 0,0,1 (glass) at -1,0,0.
            level.m_46597_(controller.m_7918_(-p[2], p[1], p[0]),
                    ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id)).m_49966_());
        });
        // Under (x, y, z) to (-z, y, x), north-frame -1,0,0 lands at 0,0,-1, so the diamond block
        // sits where the turned modifier position is.
        level.m_46597_(controller.m_7918_(0, 0, -1), ForgeRegistries.BLOCKS.getValue(new ResourceLocation("diamond_block")).m_49966_());
        // The check must fail before the controller is set, so the formed state asserted below
        // comes from placing the east-facing controller.
        assertFalse(MachineRegistry.byId(LAYERED).orElseThrow().pattern().matches(level, controller));

        BlockState east = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(NS, "t5_layered_controller")).m_49966_()
                .m_61124_(MachineControllerBlock.FACING, Direction.EAST);
        level.m_46597_(controller, east);
        // A server tick is run before the block entity is read; the test relies on the structure
        // check having run during that tick.
        TestGame.server().tick();
        var entity = assertInstanceOf(MachineControllerBlockEntity.class, level.m_7702_(controller));
        // The supplier puts the entity's status into the failure message, to show why forming
        // failed.
        assertTrue(entity.isFormed(), () -> String.valueOf(entity.status()));
        assertEquals(LAYERED, entity.machineId());
        // The diamond block at the turned position must produce exactly one active modifier,
        // described as "faster".
        assertEquals(List.of("faster"), entity.activeModifiers().stream().map(MachineModifier::description).toList());
    }

    /** A part's descriptor against a placed vent casing whose block entity holds machineColor 1193046. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', textBlock = """
            modular_machinery_reborn:casing                                     | true
            modular_machinery_reborn:casing[casing=vent]                        | true
            modular_machinery_reborn:casing[casing=plain]                       | false
            modular_machinery_reborn:casing[casing=vent]{machineColor:1193046}  | true
            modular_machinery_reborn:casing{machineColor:7}                     | false
            minecraft:stone                                                     | false
            """)
    void descriptorMatchesPlacedBlockByStateAndNbt(String descriptor, boolean matches) {
        ServerLevel level = TestGame.server().m_129783_();
        BlockPos origin = new BlockPos(-5120, 80, 5120);
        // The vent casing sits directly above origin, which is where the probe's single part at
        // 0,1,0 points.
        level.m_46597_(origin.m_7494_(), ForgeRegistries.BLOCKS.getValue(new ResourceLocation(NS, "casing")).m_49966_()
                .m_61124_(BlockCasing.CASING, CasingType.VENT));
        ((MachineCasingBlockEntity) level.m_7702_(origin.m_7494_())).setMachineColor(0x123456);

        String json = "{\"registryname\": \"t5_probe\", \"parts\": [{\"x\": 0, \"y\": 1, \"z\": 0, \"elements\": \""
                + descriptor + "\"}]}";
        // The read passes true, as the strict-reading test does, so the descriptor is resolved
        // against registered blocks and states; a bare block id matches any state, while
        // casing=plain does not match the placed vent state.
        MachineDefinition probe = MachineSchema.read(JsonParser.parseString(json), "probe", Map.of(), true);
        assertEquals(matches, probe.pattern().matches(level, origin));
    }

    /** Strict reading (the loader's, once blocks are registered) rejects each mistake with a message saying what is wrong. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '`', textBlock = """
            {"registryname":"t5_e","parts":[{"x":0,"y":-1,"z":0,"elements":"minecraft:t5_nothing"}]}               | unknown block 'minecraft:t5_nothing'
            {"registryname":"t5_e","parts":[{"x":0,"y":-1,"z":0,"elements":"modular_machinery_reborn:casing[size=2]"}]} | has no state property 'size'
            {"registryname":"t5_e","parts":[{"x":0,"y":-1,"z":0,"elements":"modular_machinery_reborn:casing[casing=gold]"}]} | 'gold' is not a value of property 'casing'
            {"registryname":"t5_e","parts":[{"x":0,"y":-1,"z":0,"elements":"minecraft:stone[axis"}]}               | opens '[' without closing it
            {"registryname":"t5_e","parts":[{"x":0,"y":-1,"z":0,"elements":"minecraft:stone{a:"}]}                 | has invalid NBT
            {"registryname":"t5_e","parts":[{"x":0,"y":0,"z":0,"elements":"minecraft:stone"}]}                     | where the controller is
            {"registryname":"t5_e","parts":[{"x":0,"y":1,"z":0,"elements":"minecraft:stone"},{"x":0,"y":1,"z":0,"elements":"minecraft:dirt"}]} | repeats position 0,1,0
            {"registryname":"t5_e","colour":"FF0000","parts":[]}                                                  | unknown key 'colour'
            {"registryname":"t5_e","color":"orange","parts":[]}                                                   | 'color' must be six hexadecimal digits
            {"registryname":"t5_e","pattern":[["0x"]],"mapping":{"c":"minecraft:stone"}}                          | character 'x' in layer 1, row 1, column 2 has no 'mapping' entry
            {"registryname":"t5_e","pattern":[["0c0"]],"mapping":{"c":"minecraft:stone"}}                         | repeats the controller marker '0'
            {"registryname":"t5_e","pattern":[["cc"]],"mapping":{"c":"minecraft:stone"}}                          | needs one controller marker '0'
            {"registryname":"t5_e","pattern":[["0c","c"]],"mapping":{"c":"minecraft:stone"}}                      | same nonzero width
            {"registryname":"t5_e","pattern":[["0 "]],"mapping":{" ":"minecraft:stone"}}                          | reserved for air
            {"registryname":"t5_e","pattern":[["0"]],"mapping":{"c":"minecraft:stone"},"parts":[]}                | either 'parts' or 'pattern'
            """)
    void strictReadingRejectsMistakes(String json, String message) {
        TestGame.server(); // blocks registered
        var e = assertThrows(JsonParseException.class,
                () -> MachineSchema.read(JsonParser.parseString(json), "machine file 't5_e.json'", Map.of(), true));
        // The message must name both the fault and the file label given to read; for example, in
        // pattern "0x" the 'x' is the second character of the first row of the first layer, hence
        // layer 1, row 1, column 2.
        assertTrue(e.getMessage().contains(message) && e.getMessage().contains("t5_e.json"), e.getMessage());
    }

    private static Map<String, String> layout(MachinePattern pattern) {
        Map<String, String> out = new TreeMap<>();
        // Each key is written as x,y,z, and the value is the matchers' toString, which is the
        // bracketed list form used in the expected maps.
        pattern.positions().forEach((pos, matchers) ->
                out.put(pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_(), matchers.toString()));
        return out;
    }

    private static Set<String> ids(Collection<MachineDefinition> definitions) {
        // Definitions are reduced to id strings so server and client collections can be compared
        // as sets regardless of their types.
        return definitions.stream().map(d -> d.id().toString()).collect(Collectors.toSet());
    }
}
