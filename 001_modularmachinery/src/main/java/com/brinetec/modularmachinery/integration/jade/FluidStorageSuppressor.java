/*
 * Rewrites a machine hatch's finished Jade tooltip on the client. A hatch's generic name row is
 * swapped for the hatch's own white name. The generic fluid storage elements are swapped for a
 * fluid bar drawn here, or a gas bar is added when the tank is empty but a gas reading exists. A
 * single shared INSTANCE is registered as the collected-tooltip callback. Static counters and a
 * last-report string record what each call did, and counters() returns them for diagnostics.
 */
package com.brinetec.modularmachinery.integration.jade;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.MachineHatchBlock;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.compat.mekanism.MekanismModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fluids.FluidStack;

import snownee.jade.api.Accessor;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.ITooltip;
import snownee.jade.api.Identifiers;
import snownee.jade.api.callback.JadeTooltipCollectedCallback;
import snownee.jade.api.fluid.JadeFluidObject;
import snownee.jade.api.ui.BoxStyle;
import snownee.jade.api.ui.IDisplayHelper;
import snownee.jade.api.ui.IElement;
import snownee.jade.api.view.FluidView;

/**
 * Jade 提示收集完毕后的回调：把机械舱的名字行换成本模组自己的，
 * 并把 Jade 通用流体存储的元素换成本模组自己画的流体条。
 */
public final class FluidStorageSuppressor implements JadeTooltipCollectedCallback {
    
    /**
     * One stateless instance is enough, since all mutable state is held in the static counters
     * below.
     */
    public static final FluidStorageSuppressor INSTANCE = new FluidStorageSuppressor();
    
    /** 本模组自己加入提示的元素所打的标签。 */
    public static final ResourceLocation OWN_MARKER = new ResourceLocation("modular_machinery_reborn", "hatch_fluid");
    
    /** 名字行所在的行号。 */
    private static final int ROW_NAME = 0;
    
    /**
     * CALLED counts every invocation, including ones for accessors that are not hatches, so it can
     * exceed ACTED plus SKIPPED.
     */
    private static final AtomicInteger CALLED = new AtomicInteger();
    private static final AtomicInteger ACTED = new AtomicInteger();
    private static final AtomicInteger SKIPPED = new AtomicInteger();
    /**
     * Declared volatile so that counters() sees the last report even when it is read from a thread
     * other than the one running the callback.
     */
    private static volatile String lastReport = "（还没被调用过）";
    
    private FluidStorageSuppressor() {
    }
    
    /**
     * 处理的计数：回调被调用的次数、改动了提示的次数、因已处理而跳过的次数，以及最近一次的报告。
     */
    public static String counters() {
        return "回调被调用 " + CALLED.get() + " 次 / 改动提示 " + ACTED.get() + " 次 / 因已处理而跳过 " + SKIPPED.get() + " 次；最近一次: " + lastReport;
    }
    
    @Override
    public void onTooltipCollected(ITooltip tooltip, Accessor<?> accessor) {
        CALLED.incrementAndGet();
        // Only block tooltips are handled, and both the block and its block entity must be hatch
        // types; entity tooltips and other blocks pass through untouched.
        if (!(accessor instanceof BlockAccessor blockAccessor)) {
            return;
        }
        if (!(blockAccessor.getBlockState().m_60734_() instanceof MachineHatchBlock)
                || !(blockAccessor.getBlockEntity() instanceof MachineHatchBlockEntity hatch)) {
            return;
        }
        // If row 0 already starts with this hatch's name, the tooltip is treated as handled, so
        // the name is not inserted a second time.
        if (rowStartsWith(tooltip, ROW_NAME, hatch.m_5446_().getString())) {
            SKIPPED.incrementAndGet();
            return; // 名字行已经是本舱的名字，不再处理
        }
        ACTED.incrementAndGet();
        // Removal goes by the tags found in row 0, so an untagged name element would stay, and
        // removedName would report false.
        boolean removedName = removeRow(tooltip, ROW_NAME);
        lastReport = "删除名字行=" + removedName + " 处理后剩 " + tooltip.size() + " 行";
        // 名字行由本模组自己画，插在最前面
        List<Component> mine = new ArrayList<>();
        mine.add(hatch.m_5446_().m_6881_().m_130940_(ChatFormatting.WHITE));
        // Each entry is inserted at index i, which puts the new name row(s) ahead of every
        // existing row in their original order.
        for (int i = 0; i < mine.size(); i++) {
            tooltip.add(i, mine.get(i), OWN_MARKER);
        }
        replaceFluidRow(tooltip, hatch);
        lastReport += " ｜ 提示=" + describeTooltip(tooltip);
    }
    
    /**
     * 流体舱：流体为空时按气体情况处理，否则把 Jade 的通用流体元素换成本模组自己画的流体条。
     */
    private static void replaceFluidRow(ITooltip tooltip, MachineHatchBlockEntity hatch) {
        // Only fluid-family hatches with a tank are handled; energy and item hatches keep whatever
        // Jade produced.
        if (hatch.kind().family() != HatchKind.Family.FLUID || hatch.fluidTank() == null) {
            return;
        }
        FluidStack fluid = hatch.fluidTank().getFluid();
        String[] gas = MekanismModule.gasTooltip(hatch);
        // With an empty tank, the outcome depends on the gas reading. No reading draws nothing, an
        // existing Mekanism gas element is left as is, and otherwise a bar is added from the gas
        // strings.
        if (fluid.isEmpty()) {
            if (gas == null) {
                lastReport = "流体为空、无气体：不画内容行";
                return;
            }
            if (hasGasElement(tooltip)) {
                // 提示里已有 Mekanism 的气体条，保留它
                lastReport = "流体为空、气体存在：保留化学兼容层的气体条";
                return;
            }
            // 提示里没有气体条，补一条
            addGasBar(tooltip, gas);
            lastReport = "流体为空、气体存在：兼容层没有交出气体条，补一条本模组的";
            return;
        }
        
        // 去掉所有行里 Jade 通用流体存储的元素，记下最后一个命中的行
        List<IElement> targetLeft = null;
        List<IElement> targetRight = null;
        for (int row = 0; row < tooltip.size(); row++) {
            List<IElement> left = tooltip.get(row, IElement.Align.LEFT);
            List<IElement> right = tooltip.get(row, IElement.Align.RIGHT);
            // The non-short-circuit | makes sure both the left and right lists are stripped, even
            // when the left one already matched.
            boolean hit = stripUniversalFluidElements(left) | stripUniversalFluidElements(right);
            // Only the last row that had a match is kept as the target, so the new bar replaces
            // the lowest stripped fluid element.
            if (hit) {
                targetLeft = left;
                targetRight = right;
            }
        }
        if (targetLeft == null && targetRight == null) {
            return; // 提示里没有流体行，不画
        }
        // Clamped to at least 1, so a reported capacity of 0 is shown as 1 and never enters the
        // view as zero.
        int capacity = Math.max(1, hatch.fluidTank().getCapacity());
        // Writing and reading Jade's default fluid data builds a view that holds the display name,
        // the current and maximum amount texts, the fill ratio and the overlay used for the bar
        // below.
        FluidView view = FluidView.readDefault(FluidView.writeDefault(JadeFluidObject.of(fluid.getFluid(), fluid.getAmount()), capacity));
        if (view == null) {
            return;
        }
        Component label = Component.m_237110_("jade.fluid2",
                        IDisplayHelper.get().stripColor(view.fluidName).m_130940_(ChatFormatting.WHITE),
                        Component.m_237113_(view.current).m_130940_(ChatFormatting.WHITE),
                        Component.m_237113_(view.max))
                .m_130940_(ChatFormatting.GRAY);
        IElement bar = tooltip.getElementHelper().progress(view.ratio, label,
                tooltip.getElementHelper().progressStyle().overlay(view.overlay), BoxStyle.DEFAULT, true);
        bar.align(IElement.Align.LEFT).tag(OWN_MARKER);
        // 放回原来流体元素所在的行
        List<IElement> host = targetLeft != null ? targetLeft : targetRight;
        host.add(bar);
        // Replaces the earlier name-row report, so after a fluid bar is drawn the report holds
        // only the fluid id and amounts.
        lastReport = "客户端自有流体条 " + fluid.getFluid().m_205069_().m_205785_().m_135782_() + " " + fluid.getAmount() + "/" + capacity + " mB";
    }
    
    /**
     * 移除带 {@link Identifiers#UNIVERSAL_FLUID_STORAGE} 或
     * {@link Identifiers#UNIVERSAL_FLUID_STORAGE_DETAILED} 标签的元素。
     *
     * @return 是否移除了元素
     */
    private static boolean stripUniversalFluidElements(List<IElement> elements) {
        if (elements == null || elements.isEmpty()) {
            return false;
        }
        boolean removed = false;
        Iterator<IElement> it = elements.iterator();
        while (it.hasNext()) {
            IElement element = it.next();
            if (isUniversalFluidTag(element.getTag())) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }
    
    private static boolean isUniversalFluidTag(ResourceLocation tag) {
        return Identifiers.UNIVERSAL_FLUID_STORAGE.equals(tag)
                || Identifiers.UNIVERSAL_FLUID_STORAGE_DETAILED.equals(tag);
    }
    
    /**
     * 自己画一条气体条，样式与流体条相同：“名称 A mB / B mB”。
     * {@code gas} 依次是气体名、存量、容量。
     */
    private static void addGasBar(ITooltip tooltip, String[] gas) {
        Component name = MekanismModule.gasDisplayName(gas[0]);
        // A malformed amount counts as 0. A malformed or zero capacity becomes 1 through the clamp
        // below, which keeps the division finite.
        long amount = parseLong(gas[1]);
        long capacity = Math.max(1, parseLong(gas[2]));
        Component label = Component.m_237110_("jade.fluid2",
                        (name == null ? Component.m_237113_(gas[0]) : name).m_6881_().m_130940_(ChatFormatting.WHITE),
                        Component.m_237113_(amount + " mB").m_130940_(ChatFormatting.WHITE),
                        Component.m_237113_(capacity + " mB"))
                .m_130940_(ChatFormatting.GRAY);
        // The ratio is capped at 1. For example, 500 of 1000 mB gives 0.5, while 1500 of 1000 mB
        // gives 1.
        float ratio = Math.min(1, (float) amount / capacity);
        IElement bar = tooltip.getElementHelper().progress(ratio, label, tooltip.getElementHelper().progressStyle(), BoxStyle.DEFAULT, true);
        bar.align(IElement.Align.LEFT).tag(OWN_MARKER);
        // Appended as a new last row, unlike the fluid bar, which goes back into the row it
        // replaces.
        tooltip.add(bar);
    }
    
    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException malformed) {
            return 0; // 无法解析时按 0 显示
        }
    }
    
    /** Mekanism 气体元素的标签。 */
    private static final ResourceLocation MEKANISM_GAS_TAG = new ResourceLocation("mekanism", "gas");
    
    private static boolean hasGasElement(ITooltip tooltip) {
        for (int row = 0; row < tooltip.size(); row++) {
            if (rowHasGasElement(tooltip, row, IElement.Align.LEFT) || rowHasGasElement(tooltip, row, IElement.Align.RIGHT)) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean rowHasGasElement(ITooltip tooltip, int row, IElement.Align align) {
        List<IElement> elements = tooltip.get(row, align);
        if (elements == null) {
            return false;
        }
        for (IElement element : elements) {
            if (isGasTag(element.getTag())) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean isGasTag(ResourceLocation tag) {
        return MEKANISM_GAS_TAG.equals(tag);
    }
    
    /**
     * 列出每行左右两侧元素的标签，用于报告。
     */
    private static String describeTooltip(ITooltip tooltip) {
        StringBuilder out = new StringBuilder();
        // The length limit is checked before each row, so the output can go past 240 characters by
        // up to one row.
        for (int row = 0; row < tooltip.size() && out.length() < 240; row++) {
            out.append(row).append('[');
            appendTags(out, tooltip.get(row, IElement.Align.LEFT));
            out.append('|');
            appendTags(out, tooltip.get(row, IElement.Align.RIGHT));
            out.append(']');
        }
        return out.toString();
    }
    
    private static void appendTags(StringBuilder out, List<IElement> elements) {
        if (elements == null) {
            return;
        }
        for (IElement element : elements) {
            ResourceLocation tag = element.getTag();
            // Untagged elements show as "?", so every element still takes up a slot in the report.
            out.append(tag == null ? "?" : tag).append(';');
        }
    }
    
    /**
     * 按标签删除给定行里带标签的元素。
     *
     * @return 是否删除了元素
     */
    private static boolean removeRow(ITooltip tooltip, int index) {
        // Both sides are copied into a new list first, so the tooltip can be changed while this
        // list is being walked.
        List<IElement> elements = new ArrayList<>();
        List<IElement> left = tooltip.get(index, IElement.Align.LEFT);
        if (left != null) {
            elements.addAll(left);
        }
        List<IElement> right = tooltip.get(index, IElement.Align.RIGHT);
        if (right != null) {
            elements.addAll(right);
        }
        boolean removed = false;
        for (IElement element : elements) {
            ResourceLocation tag = element.getTag();
            if (tag != null) {
                // Removal is by tag and not by position, so the same tag on another row is removed
                // along with it.
                tooltip.remove(tag);
                removed = true;
            }
        }
        return removed;
    }
    
    /**
     * 给定行左侧第一个元素的文本是否以 {@code prefix} 开头。
     */
    private static boolean rowStartsWith(ITooltip tooltip, int index, String prefix) {
        List<IElement> left = tooltip.get(index, IElement.Align.LEFT);
        if (left == null || left.isEmpty()) {
            return false;
        }
        // Only the first left element is checked, and an element with no message counts as not
        // matching.
        String message = left.get(0).getMessage();
        return message != null && message.startsWith(prefix);
    }
}
