/*
 * Edits construct-tool options on the client and sends them to the server, which answers through
 * update with a fresh JSON state. The screen keeps a deep copy of the server's options, copies
 * form text into it through collect, and sends the whole options JSON with the state's dimension
 * and revision on every action. Widgets are rebuilt from scratch through m_7856_ whenever the tab,
 * mode, format or state changes, so field text must be collected or saved before each rebuild.
 * Edit counters stop a reply from wiping unsent typing, and waiting disables buttons until a reply
 * or a timeout.
 */
package com.brinetec.modularmachinery.client;

import com.google.gson.JsonObject;
import com.brinetec.modularmachinery.network.ConstructToolActionPacket;
import com.brinetec.modularmachinery.network.ModNetwork;
import com.brinetec.modularmachinery.selection.ConstructOptions;
import com.brinetec.modularmachinery.selection.ConstructToolService;
import com.brinetec.modularmachinery.selection.StructureSelection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Server-authoritative client view for the construct-tool workflow. */
public final class ConstructToolScreen extends Screen {
    /**
     * Prefixes every key with "tool.modular_machinery_reborn.", so callers pass only the short key
     * such as "undo".
     */
    private static Component tr(String key, Object... args) {
        return Component.m_237110_("tool.modular_machinery_reborn." + key, args);
    }

    /**
     * Latest server reply; read for undo/redo availability, dimension, revision, message, preview
     * text and page counts.
     */
    private JsonObject state;
    /**
     * Working copy of the options, edited locally and sent whole; the deep copy keeps edits out of
     * state.
     */
    private JsonObject options;
    /**
     * 0 is the selection form, 1 the export form and 2 the preview view.
     */
    private int tab;
    private int left;
    private int panel;
    private int row;
    private int scroll;
    /**
     * 0 when idle; send sets it to 1 and m_86600_ counts it up each tick until a reply resets it
     * or it passes 100.
     */
    private int waiting;
    /**
     * Refilled on every rebuild and keyed by option name, except "from" and "to", whose text lives
     * in the from and to strings, not in options.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private String from = "", to = "";
    private boolean advanced;
    private boolean previewSource;
    /**
     * localEdits counts user edits and sentEdits holds its value at the last send, so a difference
     * means there are edits the server has not seen.
     */
    private long localEdits;
    private long sentEdits;
    /**
     * True during rebuilds, so field text set there is not counted as an edit.
     */
    private boolean programmatic;
    /**
     * Field text saved by update when edits were unsent, reapplied once at the end of initWidgets.
     */
    private Map<String, String> pendingValues;
    /**
     * Preview body wrapped to the panel width, drawn from index scroll on tab 2.
     */
    private List<FormattedCharSequence> lines = List.of();

    public ConstructToolScreen(JsonObject state, int tab) {
        super(tr("title"));
        this.state = state;
        this.options = state.getAsJsonObject("options").deepCopy();
        this.tab = tab;
    }

    /**
     * Copies the current field text into options, from and to before the superclass call, so
     * typing is kept.
     */
    @Override public void m_6574_(Minecraft minecraft, int width, int height) { collect(); super.m_6574_(minecraft, width, height); }

    /**
     * With unsent edits (say sent at edit 3, now at 5) the form text is stashed and options, tab
     * and scroll stay local; otherwise fields are collected and the server's options and tab
     * replace them. An error reply never replaces options or tab, and waiting is cleared either
     * way.
     */
    public void update(JsonObject next, int nextTab) {
        boolean stale = localEdits != sentEdits;
        if (stale) pendingValues = values(); else collect();
        boolean error = "error".equals(next.get("kind").getAsString());
        this.state = next;
        if (!error && !stale) options = next.getAsJsonObject("options").deepCopy();
        // Clamps the server's tab into 0..2, so 7 becomes 2.
        if (!error && !stale) tab = Math.max(0, Math.min(2, nextTab));
        waiting = 0;
        if (!stale) scroll = 0;
        m_169413_(); m_7856_();
    }

    private Map<String, String> values() {
        Map<String, String> values = new LinkedHashMap<>();
        fields.forEach((key, box) -> values.put(key, box.m_94155_()));
        return values;
    }

    /**
     * Must run before any rebuild, since initWidgets clears fields; every non-replacement field is
     * stored as a string property.
     */
    private void collect() {
        fields.forEach((key, box) -> {
            if (key.equals("from")) from = box.m_94155_();
            else if (key.equals("to")) to = box.m_94155_();
            else options.addProperty(key, box.m_94155_());
        });
    }

    /**
     * Clamps height - 120 into 48..72: height 180 gives 60, 300 gives 72, 150 gives 48.
     */
    public static int formTop(int height) { return Math.min(72, Math.max(48, height - 120)); }
    /**
     * Splits the space below formTop into six rows of 20..24: height 180 gives (180 - 60) / 6 =
     * 20, height 300 gives 38, capped to 24.
     */
    public static int rowHeight(int height) { return Math.max(20, Math.min(24, (height - formTop(height)) / 6)); }

    @Override
    protected void m_7856_() {
        // Restores the previous flag instead of false, so a rebuild started inside another still
        // counts as programmatic; finally restores it even if initWidgets throws.
        boolean prior = programmatic;
        programmatic = true;
        try { initWidgets(); } finally { programmatic = prior; }
    }

    private void initWidgets() {
        fields.clear();
        // f_96543_ 400 gives panel 384 and left 8; the panel never exceeds 600.
        panel = Math.min(600, f_96543_ - 16);
        left = (f_96543_ - panel) / 2;
        row = rowHeight(f_96544_);
        // The last tab button takes the remainder, so panel 385 gives widths 126, 126 and 129.
        int third = panel / 3;
        button(0,24,third-2, tr("selection"), () -> page(0));
        button(third,24,third-2, tr("exportSettings"), () -> page(1));
        // Collects first because the rebuild would discard typed text.
        button(third*2,24,panel-third*2, tr(advanced ? "simple" : "advanced"), () -> { collect(); advanced = !advanced; m_169413_(); m_7856_(); });

        if (tab == 0) {
            button(0,y(0),panel/2-2, tr("mode", tr("mode." + options.get("mode").getAsString())), () -> cycle("mode", ConstructOptions.Mode.values()));
            button(panel/2+2,y(0),panel/2-2, tr("operation", tr("operation." + options.get("operation").getAsString())), () -> cycle("operation", StructureSelection.Operation.values()));
            button(0,y(1),panel, tr("ignoreAir", tr(options.get("ignoreAir").getAsBoolean() ? "on" : "off")), () -> { collect(); options.addProperty("ignoreAir", !options.get("ignoreAir").getAsBoolean()); edited(); send(ConstructToolService.Action.APPLY); });
            // Undo and redo also need the server to report them available; this overrides the
            // idle-only flag button set.
            button(0,y(2),third-2, tr("undo"), () -> send(ConstructToolService.Action.UNDO)).f_93623_ = waiting==0 && state.get("undo").getAsBoolean();
            button(third,y(2),third-2, tr("redo"), () -> send(ConstructToolService.Action.REDO)).f_93623_ = waiting==0 && state.get("redo").getAsBoolean();
            button(third*2,y(2),panel-third*2, tr("clear"), () -> send(ConstructToolService.Action.CLEAR));
            field("from", from, y(3), 128);
            field("to", to, y(4), 256);
            // Adds the trimmed from-to pair; the same trimmed from again replaces the earlier
            // target.
            button(0,y(5),panel/2-2, tr("replace"), () -> { collect(); options.getAsJsonObject("replacements").addProperty(from.trim(), to.trim()); edited(); send(ConstructToolService.Action.APPLY); });
            button(panel/2+2,y(5),panel/2-2, tr("resetReplacements", options.getAsJsonObject("replacements").size()), () -> { collect(); options.add("replacements", new JsonObject()); edited(); send(ConstructToolService.Action.APPLY); });
        } else if (tab == 1 && !advanced) {
            field("machineId", options.get("machineId").getAsString(), y(0), 128);
            field("displayName", options.get("displayName").getAsString(), y(1), 128);
            // Cycles the format by ordinal with wraparound but sends nothing; the change reaches
            // the server with the next action.
            button(0,y(2),panel, tr("format", tr("format."+options.get("format").getAsString())), () -> { collect(); var values=ConstructOptions.Format.values(); int next=(ConstructOptions.Format.valueOf(options.get("format").getAsString()).ordinal()+1)%values.length; options.addProperty("format", values[next].name()); edited(); m_169413_(); m_7856_(); });
            button(0,y(3),panel, tr("preview"), () -> send(ConstructToolService.Action.PREVIEW));
        } else if (tab == 1) {
            field("machineId", options.get("machineId").getAsString(), y(0), 128);
            field("displayName", options.get("displayName").getAsString(), y(1), 128);
            field("states", options.get("states").getAsString(), y(2), 512);
            field("matchingNbt", options.get("matchingNbt").getAsString(), y(3), 1024);
            field("previewNbt", options.get("previewNbt").getAsString(), y(4), 1024);
            button(0,y(5),panel/2-2, tr("format", tr("format."+options.get("format").getAsString())), () -> { collect(); var values=ConstructOptions.Format.values(); int next=(ConstructOptions.Format.valueOf(options.get("format").getAsString()).ordinal()+1)%values.length; options.addProperty("format", values[next].name()); edited(); m_169413_(); m_7856_(); });
            button(panel/2+2,y(5),panel/2-2, tr("preview"), () -> send(ConstructToolService.Action.PREVIEW));
        } else {
            // Simple mode without source view shows a summary from count, controller, display name
            // and machine id; otherwise the server's current preview page.
            String body = !advanced && !previewSource ? tr("quickReview", state.get("count").getAsInt(), state.get("controller").getAsString(), options.get("displayName").getAsString(), options.get("machineId").getAsString()).getString() : state.get("preview").getAsString();
            lines = f_96547_.m_92923_(Component.m_237113_(body), panel - 12);
            if (!advanced && !previewSource) {
                button(0,f_96544_-26,panel/2-2, tr("showCode"), () -> { previewSource = true; m_169413_(); m_7856_(); });
                // Save needs an idle screen and at least one page.
                button(panel/2+2,f_96544_-26,panel/2-2, tr("save"), () -> send(ConstructToolService.Action.EXPORT)).f_93623_=waiting==0 && state.get("pages").getAsInt()>0;
            } else {
                int quarter=panel/4;
                button(0,f_96544_-26,quarter-2, tr("previous"), () -> send(ConstructToolService.Action.PREVIOUS_PAGE));
                button(quarter,f_96544_-26,quarter-2, tr("next"), () -> send(ConstructToolService.Action.NEXT_PAGE));
                button(quarter*2,f_96544_-26,quarter-2, tr("copyPage"), () -> f_96541_.f_91068_.m_90911_(state.get("preview").getAsString()));
                button(quarter*3,f_96544_-26,panel-quarter*3, tr("save"), () -> send(ConstructToolService.Action.EXPORT)).f_93623_=waiting==0 && state.get("pages").getAsInt()>0;
            }
        }
        // Runs after every field exists and while programmatic is still true, so restored text is
        // not counted as an edit.
        if (pendingValues != null) { restore(pendingValues); pendingValues = null; }
    }

    /**
     * Keys without a field on this tab are skipped, but from and to are restored anyway so
     * replacement inputs survive.
     */
    private void restore(Map<String, String> saved) {
        saved.forEach((key, value) -> { EditBox box = fields.get(key); if (box != null) box.m_94144_(value); });
        if (saved.containsKey("from")) from = saved.get("from");
        if (saved.containsKey("to")) to = saved.get("to");
    }
    private void edited() { if (!programmatic) localEdits++; }

    /**
     * Height 180 gives formTop 60 and row 20, so y(3) is 120.
     */
    private int y(int r){return formTop(f_96544_)+r*row;}
    private void page(int next){collect();tab=next;scroll=0;m_169413_();m_7856_();}
    /**
     * Finds the current value by name, falling back to index 0, then steps with wraparound: index
     * 2 of 3 becomes 0. Sends APPLY immediately.
     */
    private <E extends Enum<E>> void cycle(String key,E[] values){collect();int i=0;for(int j=0;j<values.length;j++)if(values[j].name().equals(options.get(key).getAsString())){i=j;}options.addProperty(key,values[(i+1)%values.length].name());edited();send(ConstructToolService.Action.APPLY);}
    /**
     * Every button starts disabled while a request is pending.
     */
    private Button button(int x,int y,int w,Component label,Runnable action){Button b=m_142416_(Button.m_253074_(label, ignored -> action.run()).m_252987_(left+x,y,w,20).m_253136_());b.f_93623_=waiting==0;return b;}
    /**
     * The label column is min(150, panel / 3) wide and the box fills the rest; the responder is
     * attached after the initial text, so that text is no edit.
     */
    private void field(String key,String value,int y,int max){int labelWidth=Math.min(150,panel/3);EditBox box=m_142416_(new EditBox(f_96547_,left+labelWidth,y+1,panel-labelWidth,18,tr(key)));box.m_94199_(max);box.m_94144_(value);box.m_94151_(v -> edited());box.f_93623_=waiting==0;if(key.equals("states")||key.endsWith("Nbt"))box.m_257544_(Tooltip.m_257550_(tr("fieldsHelp")));fields.put(key,box);}

    void sentBaseline() { sentEdits = localEdits; }

    /**
     * Ignored while a request is pending; marks current edits as sent, then rebuilds so all
     * buttons go disabled.
     */
    private void send(ConstructToolService.Action action){if(waiting>0)return;collect();sentBaseline();ModNetwork.CHANNEL.sendToServer(new ConstructToolActionPacket(new ResourceLocation(state.get("dimension").getAsString()),action,state.get("revision").getAsLong(),options.toString()));waiting=1;m_169413_();m_7856_();}
    // Closes the screen once the player is gone or in another dimension; otherwise times out a pending request.
    @Override public void m_86600_(){fields.values().forEach(EditBox::m_94120_);if(f_96541_.f_91074_!=null&&f_96541_.f_91073_!=null&&f_96541_.f_91073_.m_46472_().m_135782_().toString().equals(state.get("dimension").getAsString())){if(waiting>0&&++waiting>100){waiting=0;state.addProperty("kind","error");state.addProperty("message","Request timed out; reopen the tool panel");m_169413_();m_7856_();}return;}m_7379_();}
    @Override public boolean m_7043_(){return false;}
    /**
     * The header shows count and bounds when the message is blank, otherwise the message in orange
     * with full-text hover. On tab 2, visible = max(1, (height - 110) / 10) lines: height 250
     * shows 14, so 30 lines allow scroll 0..16.
     */
    @Override public void m_88315_(GuiGraphics graphics,int mouseX,int mouseY,float partialTick){m_280273_(graphics);graphics.m_280653_(f_96547_,f_96539_,f_96543_/2,7,0xffffff);String notice=state.get("message").getAsString();Component header=notice.isBlank()?tr("summary",state.get("count").getAsInt(),state.get("bounds").getAsString()):tr(state.get("kind").getAsString(),notice);graphics.m_280488_(f_96547_,f_96547_.m_92834_(header.getString(),panel),left,49,notice.isBlank()?0xffffff:0xffcc88);if(tab==2){graphics.m_280488_(f_96547_,f_96547_.m_92834_(tr("target",state.get("filename").getAsString(),state.get("page").getAsInt()+1,state.get("pages").getAsInt()).getString(),panel),left,62,0xcccccc);int row=10;int visible=Math.max(1,(f_96544_-110)/row);scroll=Math.max(0,Math.min(scroll,Math.max(0,lines.size()-visible)));graphics.m_280509_(left,77,left+panel,f_96544_-32,0xc0000000);for(int i=0;i<visible&&i+scroll<lines.size();i++)graphics.m_280648_(f_96547_,lines.get(i+scroll),left+4,80+i*row,0xe0e0e0);}else{if(f_96544_>=200)graphics.m_280488_(f_96547_,f_96547_.m_92834_(tr("origin",state.get("controller").getAsString()).getString(),panel),left,61,0xaaaaaa);for(Map.Entry<String,EditBox> e:fields.entrySet())graphics.m_280488_(f_96547_,f_96547_.m_92834_(tr(e.getKey()).getString(),Math.min(145,panel/3)-4),left,e.getValue().m_252907_()+5,0xdddddd);if(f_96544_>=230)graphics.m_280488_(f_96547_,f_96547_.m_92834_(tr(!advanced?(tab==0?"quickSelectionHelp":"quickExportHelp"):tab==0?"selectionHelp":"fieldsHelp").getString(),panel),left,f_96544_-12,0x999999);}super.m_88315_(graphics,mouseX,mouseY,partialTick);if(!notice.isBlank()&&mouseX>=left&&mouseX<left+panel&&mouseY>=48&&mouseY<60)graphics.m_280557_(f_96547_,header,mouseX,mouseY);}
    /**
     * Moves three lines per wheel step; the range is clamped at the next render.
     */
    @Override public boolean m_6050_(double mouseX,double mouseY,double delta){if(tab==2){scroll=(int)(scroll-delta*3.0);return true;}return super.m_6050_(mouseX,mouseY,delta);}
}
