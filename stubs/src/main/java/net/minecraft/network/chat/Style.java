/* Stand-in for Minecraft's Style: immutable text style; unset parts are inherited from the parent. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

import java.util.Objects;

public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final String insertion;
    private final ResourceLocation font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
                  ClickEvent clickEvent, HoverEvent hoverEvent, String insertion, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
        this.font = font;
    }

    /** getColor. */
    public TextColor m_131135_() {
        return color;
    }

    /** isBold. */
    public boolean m_131154_() {
        return bold == Boolean.TRUE;
    }

    /** isItalic. */
    public boolean m_131161_() {
        return italic == Boolean.TRUE;
    }

    /** isStrikethrough. */
    public boolean m_131168_() {
        return strikethrough == Boolean.TRUE;
    }

    /** isUnderlined. */
    public boolean m_131171_() {
        return underlined == Boolean.TRUE;
    }

    /** isObfuscated. */
    public boolean m_131176_() {
        return obfuscated == Boolean.TRUE;
    }

    /** isEmpty. */
    public boolean m_131179_() {
        // Here any style whose ten fields are all unset counts as empty, even one built afresh; in
        // Minecraft, isEmpty is true only for the EMPTY instance itself.
        return this.equals(f_131099_);
    }

    /** getClickEvent. */
    public ClickEvent m_131182_() {
        return clickEvent;
    }

    /** getHoverEvent. */
    public HoverEvent m_131186_() {
        return hoverEvent;
    }

    /** getInsertion. */
    public String m_131187_() {
        return insertion;
    }

    /** getFont. */
    public ResourceLocation m_131192_() {
        // An unset font gives null in this stub, whereas Minecraft returns its default font
        // location when no font is set.
        return font;
    }

    private Style with(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                       Boolean obfuscated, ClickEvent click, HoverEvent hover, String insertion, ResourceLocation font) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, click, hover, insertion, font);
    }

    /** withColor(TextColor). */
    public Style m_131148_(TextColor c) {
        return with(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    /** withColor(ChatFormatting). */
    public Style m_131140_(ChatFormatting format) {
        return m_131148_(format == null ? null : TextColor.m_131270_(format));
    }

    /** withColor(int). */
    public Style m_178520_(int rgb) {
        return m_131148_(TextColor.m_131266_(rgb));
    }

    /** withBold. */
    public Style m_131136_(Boolean v) {
        return with(color, v, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    /** withItalic. */
    public Style m_131155_(Boolean v) {
        return with(color, bold, v, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    /** withUnderlined. */
    public Style m_131162_(Boolean v) {
        return with(color, bold, italic, v, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    /** withStrikethrough. */
    public Style m_178522_(Boolean v) {
        return with(color, bold, italic, underlined, v, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    /** withObfuscated. */
    public Style m_178524_(Boolean v) {
        return with(color, bold, italic, underlined, strikethrough, v, clickEvent, hoverEvent, insertion, font);
    }

    /** withClickEvent. */
    public Style m_131142_(ClickEvent v) {
        return with(color, bold, italic, underlined, strikethrough, obfuscated, v, hoverEvent, insertion, font);
    }

    /** withHoverEvent. */
    public Style m_131144_(HoverEvent v) {
        return with(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, v, insertion, font);
    }

    /** withInsertion. */
    public Style m_131138_(String v) {
        return with(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, v, font);
    }

    /** withFont. */
    public Style m_131150_(ResourceLocation v) {
        return with(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, v);
    }

    /** applyFormat: a colour replaces the colour, a format switches itself on, RESET clears all. */
    public Style m_131157_(ChatFormatting format) {
        return switch (format) {
            case OBFUSCATED -> m_178524_(true);
            case BOLD -> m_131136_(true);
            case STRIKETHROUGH -> m_178522_(true);
            case UNDERLINE -> m_131162_(true);
            case ITALIC -> m_131155_(true);
            case RESET -> f_131099_;
            default -> m_131140_(format);
        };
    }

    /** applyFormats. */
    public Style m_131152_(ChatFormatting... formats) {
        Style out = this;
        for (ChatFormatting f : formats) {
            out = out.m_131157_(f);
        }
        return out;
    }

    /** applyTo: this style with its unset parts taken from the parent. */
    public Style m_131146_(Style parent) {
        if (this == f_131099_) {
            return parent;
        }
        if (parent == f_131099_) {
            return this;
        }
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
                insertion != null ? insertion : parent.insertion, font != null ? font : parent.font);
    }

    Boolean boldRaw() {
        return bold;
    }

    Boolean italicRaw() {
        return italic;
    }

    Boolean underlinedRaw() {
        return underlined;
    }

    Boolean strikethroughRaw() {
        return strikethrough;
    }

    Boolean obfuscatedRaw() {
        return obfuscated;
    }

    @Override
    public boolean equals(Object o) {
        // Flags are compared as raw Boolean values here, so an explicit false differs from unset;
        // Minecraft's equals compares the resolved flags through isBold and the like, where false
        // and unset match.
        return this == o || (o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent)
                && Objects.equals(insertion, s.insertion) && Objects.equals(font, s.font));
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", clickEvent=" + clickEvent
                + ", hoverEvent=" + hoverEvent + ", insertion=" + insertion + ", font=" + font + "}";
    }
}
