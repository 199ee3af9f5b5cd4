/* Stand-in for Minecraft's Component: chat text made of contents, a style and sibling components. */
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import java.util.List;
import java.util.Map;

public interface Component extends Message, FormattedText {
    /** getStyle. */
    Style m_7383_();

    /** getContents. */
    ComponentContents m_214077_();

    /** getSiblings. */
    List<Component> m_7360_();

    /** The plain text: own contents then every sibling's. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(m_214077_().text());
        for (Component sibling : m_7360_()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** getString(maxLength). */
    default String m_130668_(int maxLength) {
        String text = getString();
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    /** plainCopy: same contents, no style or siblings. */
    default MutableComponent m_6879_() {
        return MutableComponent.m_237204_(m_214077_());
    }

    /** copy: contents, style and siblings. */
    default MutableComponent m_6881_() {
        MutableComponent copy = m_6879_().m_6270_(m_7383_());
        for (Component sibling : m_7360_()) {
            copy.m_7220_(sibling);
        }
        return copy;
    }

    /** getVisualOrderText: the plain text in this component's style. */
    default FormattedCharSequence m_7532_() {
        // Unlike Minecraft, which builds the visual order through the current language and keeps
        // each sibling's own style, this stub flattens the whole text under this component's style
        // and drops the styles of its siblings.
        return FormattedCharSequence.m_13714_(getString(), m_7383_());
    }

    /** nullToEmpty. */
    static Component m_130674_(String text) {
        return text != null ? m_237113_(text) : CommonComponents.f_237098_;
    }

    /** literal. */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.m_237204_(new LiteralContents(text));
    }

    /** translatable. */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, new Object[0]));
    }

    /** translatable(key, args). */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, args));
    }

    /** translatableWithFallback. */
    static MutableComponent m_264568_(String key, String fallback) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, new Object[0]));
    }

    /** translatableWithFallback(key, fallback, args). */
    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, args));
    }

    /** empty. */
    static MutableComponent m_237119_() {
        return MutableComponent.m_237204_(ComponentContents.f_237124_);
    }

    /** Stand-in for Component.Serializer: components to and from their JSON text. */
    class Serializer {
        private Serializer() {
        }

        /** toJson. */
        public static String m_130703_(Component component) {
            return m_130716_(component).toString();
        }

        /** fromJson: null for null text; throws JsonParseException for a malformed one. */
        public static MutableComponent m_130701_(String json) {
            if (json == null) {
                return null;
            }
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : m_130691_(element);
        }

        /** toJsonTree. */
        public static JsonElement m_130716_(Component component) {
            JsonObject json = new JsonObject();
            Style style = component.m_7383_();
            if (!style.m_131179_()) {
                writeStyle(style, json);
            }
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.m_7360_()) {
                    extra.add(m_130716_(sibling));
                }
                json.add("extra", extra);
            }
            ComponentContents contents = component.m_214077_();
            if (contents instanceof TranslatableContents t) {
                json.addProperty("translate", t.m_237508_());
                if (t.m_264577_() != null) {
                    json.addProperty("fallback", t.m_264577_());
                }
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.m_237523_()) {
                        with.add(arg instanceof Component c ? m_130716_(c) : new JsonPrimitive(String.valueOf(arg)));
                    }
                    json.add("with", with);
                }
            } else {
                // Unlike Minecraft, which writes keybind, score, selector and nbt contents under
                // their own keys, this stub writes every contents that is not translatable as a
                // plain text field.
                json.addProperty("text", contents.text());
            }
            return json;
        }

        private static void writeStyle(Style style, JsonObject json) {
            putFlag(json, "bold", style.boldRaw());
            putFlag(json, "italic", style.italicRaw());
            putFlag(json, "underlined", style.underlinedRaw());
            putFlag(json, "strikethrough", style.strikethroughRaw());
            putFlag(json, "obfuscated", style.obfuscatedRaw());
            if (style.m_131135_() != null) {
                json.addProperty("color", style.m_131135_().m_131274_());
            }
            if (style.m_131187_() != null) {
                json.addProperty("insertion", style.m_131187_());
            }
            if (style.m_131182_() != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", style.m_131182_().m_130622_().m_130649_());
                click.addProperty("value", style.m_131182_().m_130623_());
                json.add("clickEvent", click);
            }
            if (style.m_131186_() != null) {
                // Only show_text hover events are written here, whereas Minecraft also serializes
                // show_item and show_entity hover events, which this stub leaves out.
                Component text = style.m_131186_().m_130823_(HoverEvent.Action.f_130831_);
                if (text != null) {
                    JsonObject hover = new JsonObject();
                    hover.addProperty("action", "show_text");
                    hover.add("contents", m_130716_(text));
                    json.add("hoverEvent", hover);
                }
            }
            if (style.m_131192_() != null) {
                json.addProperty("font", style.m_131192_().toString());
            }
        }

        private static void putFlag(JsonObject json, String name, Boolean value) {
            if (value != null) {
                json.addProperty(name, value);
            }
        }

        /** fromJson(JsonElement). */
        public static MutableComponent m_130691_(JsonElement element) {
            if (element.isJsonPrimitive()) {
                return m_237113_(element.getAsString());
            }
            if (element.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement part : element.getAsJsonArray()) {
                    MutableComponent c = m_130691_(part);
                    if (out == null) {
                        out = c;
                    } else {
                        out.m_7220_(c);
                    }
                }
                if (out == null) {
                    throw new JsonParseException("Unexpected empty array of components");
                }
                return out;
            }
            if (!element.isJsonObject()) {
                throw new JsonParseException("Don't know how to turn " + element + " into a Component");
            }
            JsonObject json = element.getAsJsonObject();
            MutableComponent out;
            if (json.has("text")) {
                out = m_237113_(json.get("text").getAsString());
            } else if (json.has("translate")) {
                String key = json.get("translate").getAsString();
                String fallback = json.has("fallback") ? json.get("fallback").getAsString() : null;
                Object[] args = new Object[0];
                if (json.has("with")) {
                    JsonArray with = json.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        MutableComponent arg = m_130691_(with.get(i));
                        boolean plain = arg.m_214077_() instanceof LiteralContents l && arg.m_7383_().m_131179_()
                                && arg.m_7360_().isEmpty();
                        args[i] = plain ? ((LiteralContents) arg.m_214077_()).text() : arg;
                    }
                }
                out = MutableComponent.m_237204_(new TranslatableContents(key, fallback, args));
            } else {
                // Unlike Minecraft, which also reads keybind, score, selector and nbt objects,
                // this stub throws for any object that has neither a text nor a translate key.
                throw new JsonParseException("Don't know how to turn " + element + " into a Component");
            }
            if (json.has("extra")) {
                JsonArray extra = json.getAsJsonArray("extra");
                if (extra.isEmpty()) {
                    throw new JsonParseException("Unexpected empty array of components");
                }
                for (JsonElement part : extra) {
                    out.m_7220_(m_130691_(part));
                }
            }
            out.m_6270_(readStyle(json));
            return out;
        }

        private static Style readStyle(JsonObject json) {
            Style style = Style.f_131099_;
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                JsonElement v = e.getValue();
                switch (e.getKey()) {
                    case "bold" -> style = style.m_131136_(v.getAsBoolean());
                    case "italic" -> style = style.m_131155_(v.getAsBoolean());
                    case "underlined" -> style = style.m_131162_(v.getAsBoolean());
                    case "strikethrough" -> style = style.m_178522_(v.getAsBoolean());
                    case "obfuscated" -> style = style.m_178524_(v.getAsBoolean());
                    case "color" -> {
                        TextColor color = TextColor.m_131268_(v.getAsString());
                        if (color == null) {
                            throw new JsonParseException("Invalid color name: " + v.getAsString());
                        }
                        style = style.m_131148_(color);
                    }
                    case "insertion" -> style = style.m_131138_(v.getAsString());
                    case "font" -> style = style.m_131150_(new ResourceLocation(v.getAsString()));
                    case "clickEvent" -> {
                        JsonObject click = v.getAsJsonObject();
                        ClickEvent.Action action = ClickEvent.Action.m_130645_(click.get("action").getAsString());
                        // Minecraft also drops click actions that are not allowed from the server,
                        // such as open_file, but this stub accepts every action it knows.
                        if (action != null && click.has("value")) {
                            style = style.m_131142_(new ClickEvent(action, click.get("value").getAsString()));
                        }
                    }
                    case "hoverEvent" -> {
                        JsonObject hover = v.getAsJsonObject();
                        // Only show_text hover events are read here, whereas Minecraft also reads
                        // show_item and show_entity hover events, which this stub ignores.
                        if ("show_text".equals(hover.get("action").getAsString()) && hover.has("contents")) {
                            style = style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, m_130691_(hover.get("contents"))));
                        }
                    }
                    default -> {
                    }
                }
            }
            return style;
        }
    }
}
