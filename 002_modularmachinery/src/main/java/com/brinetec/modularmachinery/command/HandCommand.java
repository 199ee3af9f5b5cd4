/*
 * Registers the mm-hand command, whose handler picks a stack from the executing player and builds
 * one text line from the item's registry key plus an optional NBT template rendering from
 * NbtPredicate. The line is echoed to the command source and sent to that player through
 * ClipboardCopyPacket. A burn-time line follows only when Forge reports a positive value.
 */
package com.brinetec.modularmachinery.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.brinetec.modularmachinery.network.ClipboardCopyPacket;
import com.brinetec.modularmachinery.recipe.NbtPredicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * {@code /mm-hand}: 查询玩家手中物品(优先主手)的注册名与 NBT,
 * 并把结果行通过网络包发给客户端复制到剪贴板;若物品可作燃料,再输出燃烧时间。
 * OP 等级 2 及以上可用。
 */
public final class HandCommand {

    private HandCommand() {
    }

    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.m_82127_("mm-hand")
                .requires(source -> source.m_6761_(2))
                .executes(context -> run(context.getSource())));
    }

    private static int run(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ItemStack held = player.m_21205_();
        // The second stack is read only when the first fails this check; if both fail, the error
        // message is sent and 0 tells Brigadier the command did nothing.
        if (held.m_41619_()) {
            held = player.m_21206_();
        }
        if (held.m_41619_()) {
            source.m_81352_(Component.m_237115_("command.modular_machinery_reborn.hand.empty"));
            return 0;
        }
        // String.valueOf turns a null registry key into the text "null" instead of throwing.
        String registryName = String.valueOf(ForgeRegistries.ITEMS.getKey(held.m_41720_()));
        StringBuilder line = new StringBuilder(registryName);
        if (held.m_41782_()) {
            String nbt = NbtPredicate.tagToTemplateJson(held.m_41783_()).toString();
            // An empty rendering is skipped so the line never ends in an empty " (with nbt:  )"
            // suffix.
            if (!nbt.isEmpty()) {
                line.append(" (with nbt: ").append(nbt).append(" )");
            }
        }
        // Copied into a final local so the message lambdas and the packet all use the same string.
        String text = line.toString();
        source.m_288197_(() -> Component.m_237113_(text), false);
        source.m_288197_(() -> Component.m_237115_("command.modular_machinery_reborn.hand.copied"), false);
        // 实际的"复制到剪贴板"由客户端完成
        ClipboardCopyPacket.sendTo(player, text);
        // Queried with a null recipe type; zero or negative means no fuel line, and the command
        // still returns 1.
        int fuelTime = ForgeHooks.getBurnTime(held, null);
        if (fuelTime > 0) {
            source.m_288197_(
                    () -> Component.m_237110_("command.modular_machinery_reborn.hand.fuel_burn_time", fuelTime),
                    false);
        }
        return 1;
    }
}
