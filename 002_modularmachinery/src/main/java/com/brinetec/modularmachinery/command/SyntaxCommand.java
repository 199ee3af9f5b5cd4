/*
 * Runs the mm-syntax command, which first rescans machine definitions through MachineLoader and
 * compares the ids it parsed with those in MachineRegistry. It then walks every MACHINE recipe to
 * count references per machine id and flag ids not in the registry. Finally it lists registered
 * machines that no recipe references. The registry id set built in the middle is shared by both
 * later checks, so it must be filled before the recipe loop runs.
 */
package com.brinetec.modularmachinery.command;

import com.mojang.brigadier.CommandDispatcher;
import com.brinetec.modularmachinery.machine.MachineLoader;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.ModRecipeTypes;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /mm-syntax}: 立即重新扫描机器定义(解析失败、变量集数量、与注册表的差异)
 * 以及已加载的机器配方(引用了未知机器 id 的配方、没有任何配方的机器),汇总成一份报告。
 * 每类明细最多输出 {@link #MAX_LINES} 条。
 * 需要 OP 等级 2。
 */
public final class SyntaxCommand {

    /** 清单/明细条目的上限,超过只给个汇总。 */
    private static final int MAX_LINES = 30;

    private SyntaxCommand() {
    }

    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.m_82127_("mm-syntax")
                .requires(source -> source.m_6761_(2))
                .executes(context -> run(context.getSource())));
    }

    private static int run(CommandSourceStack source) {
        String prefix = "command.modular_machinery_reborn.syntax.";
        // The rescan report supplies the variable-set count, the parsed id list and the failure
        // messages used below.
        var report = MachineLoader.syntaxRescan(source.m_81377_().m_177941_());
        source.m_288197_(() -> Component.m_237115_(prefix + "machines_title"), false);
        source.m_288197_(() -> Component.m_237110_(prefix + "machines_summary",
                report.variableSets(), report.parsedIds().size(), report.failures().size()), false);
        int shown = 0;
        for (String failure : report.failures()) {
            // Post-increment caps output: with 35 failures the first 30 print, the 31st pass sees
            // shown equal to 30, prints "5 more" and stops; with exactly 30 failures no summary
            // line appears.
            if (shown++ >= MAX_LINES) {
                int rest = report.failures().size() - MAX_LINES;
                source.m_288197_(() -> Component.m_237110_(prefix + "more_failures", rest), false);
                break;
            }
            source.m_288197_(() -> Component.m_237110_(prefix + "failure", failure), false);
        }
        // 硬盘上的定义 vs 实际已解析进注册表的
        Set<String> live = new HashSet<>();
        // Registry ids are stored as strings so they compare directly with the string ids in the
        // rescan report.
        for (var def : MachineRegistry.all()) {
            live.add(def.id().toString());
        }
        List<String> parsedNotLoaded = report.parsedIds().stream().filter(id -> !live.contains(id)).toList();
        // This list is sorted because it comes from a HashSet with no stable order;
        // parsedNotLoaded keeps the report's order.
        List<String> loadedNotParsed = live.stream().filter(id -> !report.parsedIds().contains(id)).sorted().toList();
        if (parsedNotLoaded.isEmpty() && loadedNotParsed.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_(prefix + "registry_match"), false);
        } else {
            if (!parsedNotLoaded.isEmpty()) {
                source.m_288197_(() -> Component.m_237110_(
                        prefix + "not_loaded_yet", String.join(", ", parsedNotLoaded)), false);
            }
            if (!loadedNotParsed.isEmpty()) {
                source.m_288197_(() -> Component.m_237110_(
                        prefix + "not_on_disk", String.join(", ", loadedNotParsed)), false);
            }
        }

        // 配方
        source.m_288197_(() -> Component.m_237115_(prefix + "recipes_title"), false);
        var recipeManager = source.m_81377_().m_129894_();
        Map<String, Integer> perMachine = new LinkedHashMap<>();
        Set<String> machinesWithRecipes = new HashSet<>();
        int total = 0;
        int unknown = 0;
        // Each recipe adds one to total but may name several machine ids, each counted on its own;
        // a recipe naming a live a and an unknown b adds 1 to total and 1 to unknown.
        for (MachineRecipe recipe : recipeManager.m_44013_(ModRecipeTypes.MACHINE.get())) {
            total++;
            for (ResourceLocation id : recipe.machineIds()) {
                String key = id.toString();
                // Counts recipes per machine id; only the number of distinct ids reaches the
                // summary.
                perMachine.merge(key, 1, Integer::sum);
                machinesWithRecipes.add(key);
                if (!live.contains(key)) {
                    unknown++;
                    // Unknown references past the 30th are still counted but not printed; the
                    // excess is reported once after the loop.
                    if (unknown <= MAX_LINES) {
                        source.m_288197_(() -> Component.m_237110_(
                                prefix + "unknown_machine", recipe.m_6423_(), key), false);
                    }
                }
            }
        }
        if (unknown > MAX_LINES) {
            int rest = unknown - MAX_LINES;
            source.m_288197_(() -> Component.m_237110_(prefix + "more_unknown", rest), false);
        }
        // Final copies for lambda capture, also reused by the return value.
        int recipeTotal = total;
        int unknownTotal = unknown;
        source.m_288197_(() -> Component.m_237110_(prefix + "recipes_summary",
                recipeTotal, perMachine.size(), unknownTotal), false);
        // 没有任何配方引用的已加载机器
        List<String> idle = live.stream().filter(id -> !machinesWithRecipes.contains(id)).sorted().toList();
        if (idle.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_(prefix + "every_machine_has_recipes"), false);
        } else {
            // With 42 idle machines the header shows 42, the list holds the first 30 sorted ids
            // and a second line reports 12 more.
            int rest = Math.max(0, idle.size() - MAX_LINES);
            String list = String.join(", ", idle.subList(0, Math.min(idle.size(), MAX_LINES)));
            source.m_288197_(() -> Component.m_237110_(
                    prefix + "no_recipe_machines", idle.size(), list), false);
            if (rest > 0) {
                source.m_288197_(() -> Component.m_237110_(prefix + "more_machines", rest), false);
            }
        }
        // Returns 1 only when there are no parse failures and no unknown machine references;
        // registry mismatches and idle machines do not change the result.
        return report.failures().isEmpty() && unknownTotal == 0 ? 1 : 0;
    }
}
