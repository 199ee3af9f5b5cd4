/*
 * Runs /mm-syntax from the server console over broken test data. Each feedback line is turned into
 * its translation key and arguments, and the test checks that the report covers a parse failure,
 * unknown machine references, machines without recipes and a recipe summary.
 */
package com.brinetec.modularmachinery.command;

import com.brinetec.modularmachinery.TestGame;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** /mm-syntax typed on the console. */
class SyntaxCommandTest {
    /**
     * Prefix that every syntax report key starts with.
     */
    private static final String KEY = "command.modular_machinery_reborn.syntax.";

    @Test
    void reportsParseFailuresUnknownMachinesAndMachinesWithoutRecipes() {
        MinecraftServer server = TestGame.server();
        CommandSourceStack console = server.m_129893_();
        // The command returns 0 here even though it reports: the test data holds a broken file,
        // unknown machines and an idle machine.
        int result = server.runCommand(console, "/mm-syntax");
        // Each line as its translation key and arguments, whether or not a language file is loaded.
        List<String> lines = console.feedback().stream()
                .map(f -> f.message().m_214077_() instanceof TranslatableContents t
                        ? t.m_237508_() + Arrays.toString(t.m_237523_()) : f.message().getString())
                .toList();
        String text = String.join("\n", lines);
        assertEquals(0, result, text);
        // The parse failure line must name the broken file, t6_broken.json.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(KEY + "failure[") && l.contains("t6_broken.json")), text);
        // Both unknown ids appear in one line, in this order.
        assertTrue(lines.contains(KEY + "unknown_machine[mmtest6:unknown_machine, modular_machinery_reborn:t6_missing]"), text);
        // If no such line exists this gives "", so both checks below fail rather than throw.
        String idle = lines.stream().filter(l -> l.startsWith(KEY + "no_recipe_machines[")).findFirst().orElse("");
        assertTrue(idle.contains("modular_machinery_reborn:t6_idle"), text);
        // t6_machine has recipes, so it must not be listed as idle.
        assertFalse(idle.contains("modular_machinery_reborn:t6_machine"), text);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(KEY + "recipes_summary[")), text);
    }
}
