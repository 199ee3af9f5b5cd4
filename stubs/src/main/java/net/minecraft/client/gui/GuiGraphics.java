/* Stand-in for Minecraft's GuiGraphics: GUI drawing calls draw nothing, but the pose, scissor stack and colour are real
   and the text, items and tooltips drawn are recorded for read-back. */
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<String> drawnText = new ArrayList<>();
    private final List<ItemStack> drawnItems = new ArrayList<>();
    private final List<String> tooltips = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** pose. */
    public PoseStack m_280168_() {
        return pose;
    }

    /** bufferSource. */
    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    /** guiWidth. */
    public int m_280182_() {
        return minecraft.guiWidth();
    }

    /** guiHeight. */
    public int m_280206_() {
        return minecraft.guiHeight();
    }

    /** flush. */
    public void m_280262_() {
        bufferSource.m_109911_();
    }

    /** setColor: sets the shader colour, as the game does. */
    public void m_280246_(float red, float green, float blue, float alpha) {
        RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    /** enableScissor. */
    public void m_280588_(int minX, int minY, int maxX, int maxY) {
        scissors.push(new int[] {minX, minY, maxX, maxY});
    }

    /** disableScissor. */
    public void m_280618_() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    /** fill. */
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) { }

    /** fillGradient. */
    public void m_280024_(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) { }

    /** hLine. */
    public void m_280656_(int minX, int maxX, int y, int color) { }

    /** vLine. */
    public void m_280315_(int x, int minY, int maxY, int color) { }

    /** blit(texture, x, y, u, v, width, height). */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) { }

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight). */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) { }

    /** blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight). */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) { }

    /** blit(x, y, z, width, height, sprite). */
    public void m_280159_(int x, int y, int z, int width, int height, TextureAtlasSprite sprite) { }

    /** blit(x, y, z, width, height, sprite, red, green, blue, alpha). */
    public void m_280565_(int x, int y, int z, int width, int height, TextureAtlasSprite sprite,
            float red, float green, float blue, float alpha) { }

    /** drawString(font, string, x, y, color). */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    /** drawString(font, string, x, y, color, dropShadow). */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        drawnText.add(text);
        return x + font.m_92895_(text) + (dropShadow ? 1 : 0);
    }

    /** drawString(font, component, x, y, color). */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    /** drawString(font, component, x, y, color, dropShadow). */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return m_280056_(font, text.getString(), x, y, color, dropShadow);
    }

    /** drawString(font, sequence, x, y, color). */
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return m_280649_(font, text, x, y, color, true);
    }

    /** drawString(font, sequence, x, y, color, dropShadow). */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return m_280056_(font, plain(text), x, y, color, dropShadow);
    }

    /** drawCenteredString(font, string, x, y, color). */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    /** drawCenteredString(font, component, x, y, color). */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    /** renderItem. */
    public void m_280480_(ItemStack stack, int x, int y) {
        drawnItems.add(stack);
    }

    /** renderFakeItem. */
    public void m_280203_(ItemStack stack, int x, int y) {
        drawnItems.add(stack);
    }

    /** renderItemDecorations. */
    public void m_280370_(Font font, ItemStack stack, int x, int y) { }

    /** renderItemDecorations with a count text. */
    public void m_280302_(Font font, ItemStack stack, int x, int y, String text) { }

    /** renderTooltip for an item. */
    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
        tooltips.add(stack.m_41786_().getString());
    }

    /** renderTooltip for one component. */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        tooltips.add(text.getString());
    }

    /** renderComponentTooltip. */
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        lines.forEach(line -> tooltips.add(line.getString()));
    }

    /** renderTooltip for lines with an optional image. */
    public void m_280677_(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
        m_280666_(font, lines, mouseX, mouseY);
    }

    /** renderTooltip for character sequences. */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        lines.forEach(line -> tooltips.add(plain(line)));
    }

    /** Stand-in read-back: every string drawn so far, in order. */
    public List<String> drawnText() {
        return drawnText;
    }

    /** Stand-in read-back: every item drawn so far, in order. */
    public List<ItemStack> drawnItems() {
        return drawnItems;
    }

    /** Stand-in read-back: every tooltip line drawn so far, in order. */
    public List<String> tooltips() {
        return tooltips;
    }

    private static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.m_13731_((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
