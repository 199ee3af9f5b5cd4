package com.brinetec.modularmachinery.integration.jade;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.MachineHatchBlock;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.compat.mekanism.MekanismModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fluids.FluidStack;

import snownee.jade.api.Accessor;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.ITooltip;
import snownee.jade.api.callback.JadeTooltipCollectedCallback;
import snownee.jade.api.fluid.JadeFluidObject;
import snownee.jade.api.ui.BoxStyle;
import snownee.jade.api.ui.IDisplayHelper;
import snownee.jade.api.ui.IElement;
import snownee.jade.api.view.FluidView;

/**
 * Rewrites the collected Jade tooltip of machine hatches: the name row is replaced by the hatch's
 * own name, and for fluid hatches the fluid row is replaced by this mod's fluid bar (or a gas bar
 * when the tank holds no fluid but a Mekanism gas is present).
 *
 * <p>If the first row already starts with the hatch name, the tooltip counts as handled and is
 * skipped. Counters and the last report are kept for debugging via {@link #counters()}.
 */
public final class FluidStorageSuppressor implements JadeTooltipCollectedCallback {

    public static final FluidStorageSuppressor INSTANCE = new FluidStorageSuppressor();

    /** Tag on the elements this callback adds. */
    public static final ResourceLocation OWN_MARKER =
            new ResourceLocation("modular_machinery_reborn", "hatch_fluid");

    /** Row indices of the name line and the fluid line. */
    private static final int ROW_NAME = 0;
    /**
     * This assumes the fluid row sits directly under the name row. It is indexed only after the
     * name row has been rebuilt at index 0.
     */
    private static final int ROW_FLUID = 1;

    private static final AtomicInteger CALLED = new AtomicInteger();
    private static final AtomicInteger ACTED = new AtomicInteger();
    private static final AtomicInteger SKIPPED = new AtomicInteger();
    private static volatile String lastReport = "（还没被调用过）";

    private FluidStorageSuppressor() {}

    public static String counters() {
        return "回调被调用 " + CALLED.get() + " 次 / 改动提示 " + ACTED.get()
                + " 次 / 因已处理而跳过 " + SKIPPED.get() + " 次；最近一次: " + lastReport;
    }

    @Override
    public void onTooltipCollected(ITooltip tooltip, Accessor<?> accessor) {
        CALLED.incrementAndGet();
        if (!(accessor instanceof BlockAccessor block)) {
            return;
        }
        if (!(block.getBlockState().m_60734_() instanceof MachineHatchBlock)
                || !(block.getBlockEntity() instanceof MachineHatchBlockEntity hatch)) {
            return;
        }
        // The name this callback inserts satisfies this check, so a tooltip that already starts
        // with the hatch name is left alone rather than rewritten twice.
        if (rowStartsWith(tooltip, ROW_NAME, hatch.m_5446_().getString())) {
            SKIPPED.incrementAndGet();
            return;
        }
        ACTED.incrementAndGet();
        // Removal goes by tag, so every element in the whole tooltip that shares a tag with a
        // name-row element is removed. Untagged name-row elements stay, and the method then
        // reports false.
        boolean nameRemoved = removeRow(tooltip, ROW_NAME);
        lastReport = "删除名字行=" + nameRemoved + " 处理后剩 " + tooltip.size() + " 行";

        List<Component> lines = new ArrayList<>();
        // The copy keeps the hatch's own name component unmodified while it is recoloured white.
        lines.add(hatch.m_5446_().m_6881_().m_130940_(ChatFormatting.WHITE));
        for (int i = 0; i < lines.size(); i++) {
            // Each line is inserted at its own index starting from 0, which keeps the list order
            // at the top of the tooltip.
            tooltip.add(i, lines.get(i), OWN_MARKER);
        }

        // This must run after the name row is rebuilt, because ROW_FLUID counts from the new top
        // row.
        replaceFluidRow(tooltip, hatch);
        lastReport += " ｜ 提示=" + describeTooltip(tooltip);
    }

    /**
     * For fluid hatches, replaces the contents of the fluid row with this mod's progress bar
     * labelled via {@code jade.fluid2}. With an empty tank, a gas bar is added instead when a gas
     * is present and no Mekanism gas element is in the tooltip yet.
     */
    private static void replaceFluidRow(ITooltip tooltip, MachineHatchBlockEntity hatch) {
        if (hatch.kind().family() != HatchKind.Family.FLUID || hatch.fluidTank() == null) {
            return;
        }
        FluidStack stack = hatch.fluidTank().getFluid();
        String[] gas = MekanismModule.gasTooltip(hatch);
        // With an empty tank, row 1 is never touched. Any gas bar is appended as a new last row
        // instead.
        if (stack.isEmpty()) {
            if (gas == null) {
                lastReport = "流体为空、无气体：不画内容行";
            } else if (hasGasElement(tooltip)) {
                lastReport = "流体为空、气体存在：保留化学兼容层的气体条";
            } else {
                addGasBar(tooltip, gas);
                lastReport = "流体为空、气体存在：兼容层没有交出气体条，补一条本模组的";
            }
            return;
        }
        if (tooltip.size() <= ROW_FLUID) {
            return; // no fluid row, don't fabricate it
        }
        List<IElement> left = tooltip.get(ROW_FLUID, IElement.Align.LEFT);
        List<IElement> right = tooltip.get(ROW_FLUID, IElement.Align.RIGHT);
        if (left == null || right == null) {
            return;
        }
        // The lists are cleared in place so the row keeps its position. If the view below comes
        // back null, the row stays empty.
        left.clear();
        right.clear();
        // A zero capacity is raised to 1 so the fill ratio stays defined.
        int capacity = Math.max(1, hatch.fluidTank().getCapacity());
        // Encode and decode through FluidView to get Jade's default fluid view values.
        FluidView view = FluidView.readDefault(FluidView.writeDefault(
                JadeFluidObject.of(stack.getFluid(), stack.getAmount()), capacity));
        if (view == null) {
            return;
        }
        Component text = Component.m_237110_("jade.fluid2",
                        IDisplayHelper.get().stripColor(view.fluidName).m_130940_(ChatFormatting.WHITE),
                        Component.m_237113_(view.current).m_130940_(ChatFormatting.WHITE),
                        Component.m_237113_(view.max))
                .m_130940_(ChatFormatting.GRAY);
        IElement bar = tooltip.getElementHelper().progress(view.ratio, text,
                tooltip.getElementHelper().progressStyle().overlay(view.overlay), BoxStyle.DEFAULT, true);
        bar.align(IElement.Align.LEFT).tag(OWN_MARKER);
        left.add(bar);
        lastReport = "客户端自有流体条 " + stack.getFluid().m_205069_().m_205785_().m_135782_() + " "
                + stack.getAmount() + "/" + capacity + " mB";
    }

    /**
     * Adds a gas bar labelled like the fluid bar. {@code gas} comes from
     * {@link MekanismModule#gasTooltip} as {id, amount, capacity}.
     */
    private static void addGasBar(ITooltip tooltip, String[] gas) {
        Component gasName = MekanismModule.gasDisplayName(gas[0]);
        // Unparseable amounts count as 0, which gives an empty bar.
        long current = parseLong(gas[1]);
        // The capacity is raised to at least 1 and the ratio is capped at 1, e.g. 1500 of 1000 mB
        // draws a full bar.
        long max = Math.max(1L, parseLong(gas[2]));
        Component text = Component.m_237110_("jade.fluid2",
                        (gasName != null ? gasName : Component.m_237113_(gas[0])).m_6881_().m_130940_(ChatFormatting.WHITE),
                        Component.m_237113_(current + " mB").m_130940_(ChatFormatting.WHITE),
                        Component.m_237113_(max + " mB"))
                .m_130940_(ChatFormatting.GRAY);
        float ratio = Math.min(1.0f, (float) current / max);
        IElement bar = tooltip.getElementHelper().progress(ratio, text,
                tooltip.getElementHelper().progressStyle(), BoxStyle.DEFAULT, true);
        bar.align(IElement.Align.LEFT).tag(OWN_MARKER);
        tooltip.add(bar);
    }

    /** Unparseable numbers count as 0. */
    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static final ResourceLocation MEKANISM_GAS_TAG = new ResourceLocation("mekanism", "gas");

    /** Does any row already hold an element tagged {@code mekanism:gas}? */
    private static boolean hasGasElement(ITooltip tooltip) {
        for (int row = 0; row < tooltip.size(); row++) {
            if (rowHasGasElement(tooltip, row, IElement.Align.LEFT)
                    || rowHasGasElement(tooltip, row, IElement.Align.RIGHT)) {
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
     * Debug summary: "row[left tags|right tags]" for each row, stopping once the text reaches
     * about 240 characters.
     */
    private static String describeTooltip(ITooltip tooltip) {
        StringBuilder report = new StringBuilder();
        // The length is checked before each row, so the last row added can push the text past 240
        // characters.
        for (int row = 0; row < tooltip.size() && report.length() < 240; row++) {
            report.append(row).append('[');
            appendTags(report, tooltip.get(row, IElement.Align.LEFT));
            report.append('|');
            appendTags(report, tooltip.get(row, IElement.Align.RIGHT));
            report.append(']');
        }
        return report.toString();
    }

    private static void appendTags(StringBuilder report, List<IElement> elements) {
        if (elements == null) {
            return;
        }
        for (IElement element : elements) {
            ResourceLocation tag = element.getTag();
            // Untagged elements appear as "?".
            report.append(tag == null ? "?" : tag).append(';');
        }
    }

    private static boolean removeRow(ITooltip tooltip, int row) {
        // Collect the row's elements first, then remove them by tag.
        List<IElement> collected = new ArrayList<>();
        List<IElement> left = tooltip.get(row, IElement.Align.LEFT);
        if (left != null) {
            collected.addAll(left);
        }
        List<IElement> right = tooltip.get(row, IElement.Align.RIGHT);
        if (right != null) {
            collected.addAll(right);
        }
        boolean found = false;
        for (IElement el : collected) {
            ResourceLocation tag = el.getTag();
            if (tag != null) {
                tooltip.remove(tag);
                found = true;
            }
        }
        return found;
    }

    private static boolean rowStartsWith(ITooltip tooltip, int row, String prefix) {
        List<IElement> left = tooltip.get(row, IElement.Align.LEFT);
        if (left == null || left.isEmpty()) {
            return false;
        }
        String msg = left.get(0).getMessage();
        // Only the first left-aligned element is compared, by prefix. A null message never
        // matches.
        return msg != null && msg.startsWith(prefix);
    }
}
