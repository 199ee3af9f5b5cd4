/*
 * Registers mm-performance_report with a reset child, both reading
 * MachineControllerBlockEntity.loadedControllers(). The report snapshots each controller's two
 * timing averages into local rows, sorts them by used time and prints a title, a total/formed
 * summary, one line per controller and a closing note. Reset walks the same collection and clears
 * each controller's timing object, so later reports start from fresh averages.
 */
package com.brinetec.modularmachinery.command;

import com.mojang.brigadier.CommandDispatcher;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /mm-performance_report}: 列出所有已加载控制器的平均耗时,按耗时从高到低排列;
 * {@code reset} 子命令清零统计。
 * OP 等级 2 及以上可用。
 */
public final class PerformanceReportCommand {

    private PerformanceReportCommand() {
    }

    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.m_82127_("mm-performance_report")
                .requires(source -> source.m_6761_(2))
                .executes(context -> report(context.getSource()))
                .then(Commands.m_82127_("reset")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> reset(context.getSource()))));
    }

    /** 按平均耗时从高到低输出全部已加载控制器。返回输出的行数(没有控制器时返回 1)。 */
    private static int report(CommandSourceStack source) {
        var controllers = MachineControllerBlockEntity.loadedControllers();
        if (controllers.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_(
                    "command.modular_machinery_reborn.performance_report.none"), false);
            return 1;
        }
        // 先收集每个控制器的耗时快照,再统一排序输出
        record Row(MachineControllerBlockEntity controller, int usedAvg, int searchAvg) {
        }
        List<Row> rows = new ArrayList<>(controllers.size());
        // Counts controllers whose isFormed() is true, for the summary line only; unformed ones
        // still get rows.
        int formed = 0;
        for (var controller : controllers) {
            if (controller.isFormed()) {
                formed++;
            }
            rows.add(new Row(controller,
                    controller.timing().usedTimeAvg(),
                    controller.timing().searchUsedTimeAvg()));
        }
        // 按 usedAvg 从高到低
        rows.sort(Comparator.comparingInt((Row r) -> r.usedAvg)
                .reversed());
        // Effectively final copies are needed because the lambdas below cannot capture the mutable
        // counter.
        int totalControllers = controllers.size();
        int formedControllers = formed;
        source.m_288197_(() -> Component.m_237110_(
                "command.modular_machinery_reborn.performance_report.title",
                20), false);
        source.m_288197_(() -> Component.m_237110_(
                "command.modular_machinery_reborn.performance_report.summary",
                totalControllers, formedControllers), false);
        for (Row row : rows) {
            var controller = row.controller;
            // A controller without a level shows "?" instead of a dimension id.
            String dimension = controller.m_58904_() == null ? "?" : controller.m_58904_().m_46472_().m_135782_().toString();
            String machineId = controller.machineId() == null ? null : controller.machineId().toString();
            // An unbound controller shows the translated unbound text; otherwise the raw machine
            // id is inserted as literal text.
            var machine = controller.machineId() == null
                    ? Component.m_237115_("command.modular_machinery_reborn.performance_report.unbound")
                    : Component.m_237113_(machineId);
            // Formed controllers get the component from m_237119_, unformed ones the translated
            // unformed marker, in the same slot of the row template.
            var formedFlag = controller.isFormed()
                    ? Component.m_237119_()
                    : Component.m_237115_("command.modular_machinery_reborn.performance_report.unformed");
            source.m_288197_(() -> Component.m_237110_(
                    "command.modular_machinery_reborn.performance_report.row",
                    controller.m_58899_().m_123344_(), dimension, machine, formedFlag,
                    row.usedAvg, row.searchAvg), false);
        }
        source.m_288197_(() -> Component.m_237115_(
                "command.modular_machinery_reborn.performance_report.note"), false);
        // Equals the number of controllers, since every controller gets a row.
        return rows.size();
    }

    /** 重置所有已加载控制器的耗时统计。返回被重置的控制器数量。 */
    private static int reset(CommandSourceStack source) {
        var controllers = MachineControllerBlockEntity.loadedControllers();
        for (var controller : controllers) {
            controller.timing().reset();
        }
        int count = controllers.size();
        // The count is captured in a final local for the lambda; the return value is the same
        // size.
        source.m_288197_(() -> Component.m_237110_(
                "command.modular_machinery_reborn.performance_report.reset", count), false);
        return controllers.size();
    }
}
