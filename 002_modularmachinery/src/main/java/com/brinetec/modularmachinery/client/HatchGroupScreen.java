/*
 * Client screen for a hatch group setting, built from the menu's groupId() and groupInput() values
 * as an edit box for a numeric id and two buttons sharing one spot. A button flips the local
 * groupInput flag, swaps which button shows, resets the box to the menu's id and sends an update.
 * Pressing Enter, or clicking away from a focused box while groupInput is true, parses the typed
 * digits and sends them. Each change leaves through send as a HatchGroupUpdatePacket on
 * ModNetwork.CHANNEL; the screen itself never writes to the menu.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.menu.HatchGroupMenu;
import com.brinetec.modularmachinery.network.HatchGroupUpdatePacket;
import com.brinetec.modularmachinery.network.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import org.lwjgl.glfw.GLFW;

public final class HatchGroupScreen extends AbstractContainerScreen<HatchGroupMenu> {
   public static final ResourceLocation TEXTURE = new ResourceLocation("modular_machinery_reborn", "textures/gui/guismartinterface.png");
   private static final int WHITE = 16777215;
   private static final int LABEL_COLOR = 4210752;
   private static final int TITLE_X = 4;
   private static final int TITLE_Y = 4;
   private static final int TOOLTIP_X = 6;
   private static final int TOOLTIP_Y = 24;
   private static final int VALUE_LABEL_X = 6;
   private static final int VALUE_LABEL_Y = 49;
   /**
    * Field and button offsets are added to half the screen width and height, so widget placement
    * is relative to the screen centre.
    */
   private static final int FIELD_OFFSET_X = -15;
   private static final int FIELD_OFFSET_Y = -35;
   private static final int FIELD_WIDTH = 95;
   private static final int FIELD_HEIGHT = 10;
   private static final int FIELD_MAX_LENGTH = 10;
   private static final int BUTTON_OFFSET_X = 31;
   private static final int BUTTON_OFFSET_Y = -23;
   private static final int BUTTON_WIDTH = 50;
   private static final int BUTTON_HEIGHT = 20;
   private EditBox valueField;
   private Button enableButton;
   private Button closeButton;
   /**
    * Read from the menu once when widgets are built, then changed only by the buttons; typed
    * values are committed only while it is true.
    */
   private boolean groupInput;

   public HatchGroupScreen(HatchGroupMenu menu, Inventory inventory, Component title) {
      super(menu, inventory, title);
      // A 176 by 166 background; the y value set below becomes 166 - 94 = 72.
      this.f_97726_ = 176;
      this.f_97727_ = 166;
      this.f_97731_ = this.f_97727_ - 94;
   }

   protected void m_7856_() {
      super.m_7856_();
      int centreX = this.f_96543_ / 2;
      int centreY = this.f_96544_ / 2;
      // Widget state is taken from the menu here, so the box starts with the menu's current id.
      this.groupInput = this.f_97732_.groupInput();
      this.valueField = new EditBox(this.f_96547_, centreX + FIELD_OFFSET_X, centreY + FIELD_OFFSET_Y, FIELD_WIDTH, FIELD_HEIGHT, Component.m_237119_());
      this.valueField.m_94199_(FIELD_MAX_LENGTH);
      this.valueField.m_94144_(Integer.toString(this.f_97732_.groupId()));
      // Both buttons share one position; only one is visible at a time.
      this.enableButton = Button.m_253074_(Component.m_237115_("gui.modular_machinery_reborn.groupinputconfig.enable"), pressed -> this.setGroupInput(true)).m_252987_(centreX + BUTTON_OFFSET_X, centreY + BUTTON_OFFSET_Y, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_();
      this.closeButton = Button.m_253074_(Component.m_237115_("gui.modular_machinery_reborn.groupinputconfig.close"), pressed -> this.setGroupInput(false)).m_252987_(centreX + BUTTON_OFFSET_X, centreY + BUTTON_OFFSET_Y, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_();
      // Exactly one button is visible: the enable button when the flag is false, the close button
      // when it is true.
      this.enableButton.f_93624_ = !this.groupInput;
      this.closeButton.f_93624_ = this.groupInput;
   }

   protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
      // The field and the visible button are drawn here on top of the background.
      graphics.m_280218_(TEXTURE, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
      this.valueField.m_88315_(graphics, mouseX, mouseY, partialTick);
      if (this.enableButton.f_93624_) {
         this.enableButton.m_88315_(graphics, mouseX, mouseY, partialTick);
      }

      if (this.closeButton.f_93624_) {
         this.closeButton.m_88315_(graphics, mouseX, mouseY, partialTick);
      }
   }

   protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
      // The first label is drawn in grey; the three translated labels are white with shadow at
      // fixed offsets.
      graphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, LABEL_COLOR, false);
      graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.modular_machinery_reborn.groupinputconfig.title"), TITLE_X, TITLE_Y, WHITE, true);
      graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.modular_machinery_reborn.groupinputconfig.tooltip"), TOOLTIP_X, TOOLTIP_Y, WHITE, true);
      graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.modular_machinery_reborn.groupinputconfig.value"), VALUE_LABEL_X, VALUE_LABEL_Y, WHITE, true);
   }

   public void m_181908_() {
      super.m_181908_();
      // The tick is forwarded to the edit box.
      this.valueField.m_94120_();
   }

   public boolean m_6375_(double mouseX, double mouseY, int button) {
      if (button == 0) {
         // Focus is read before it is cleared, so a click away from a focused box can still
         // commit; only a click the box accepts stops handling here.
         boolean fieldHadFocus = this.valueField.m_93696_();
         this.valueField.m_93692_(false);
         if (this.valueField.m_6375_(mouseX, mouseY, button)) {
            return true;
         }

         // Clicking the close button while editing first sends the typed value with true, then
         // setGroupInput(false) sends the menu's id with false.
         if (fieldHadFocus && this.groupInput) {
            this.commitValueField();
         }

         if (this.enableButton.f_93624_ && this.enableButton.m_6375_(mouseX, mouseY, button)) {
            return true;
         }

         if (this.closeButton.f_93624_ && this.closeButton.m_6375_(mouseX, mouseY, button)) {
            return true;
         }
      }

      return super.m_6375_(mouseX, mouseY, button);
   }

   public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
      // 257 and 335 are Enter and keypad Enter
      if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_KP_ENTER) {
         // Keys other than Enter go to the box first and reach the parent only if the box declines
         // them.
         if (this.valueField.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
         } else {
            return super.m_7933_(keyCode, scanCode, modifiers);
         }
      } else {
         // Enter is always consumed and always drops focus, but sends only while the flag is true.
         if (this.groupInput) {
            this.commitValueField();
         }

         this.valueField.m_93692_(false);
         return true;
      }
   }

   public boolean m_5534_(char codePoint, int modifiers) {
      // Only digits are offered to the box; other characters go straight to the parent.
      if (!Character.isDigit(codePoint)) {
         return super.m_5534_(codePoint, modifiers);
      } else {
         return this.valueField.m_5534_(codePoint, modifiers) ? true : super.m_5534_(codePoint, modifiers);
      }
   }

   private void commitValueField() {
      int value;
      try {
         // Parsing as a long lets up to ten digits fit: 9999999999 is clamped to 2147483647. An
         // empty box throws, so nothing is sent.
         long parsed = Long.parseLong(this.valueField.m_94155_());
         value = (int)Math.min(Integer.MAX_VALUE, parsed);
      } catch (NumberFormatException ignored) {
         return;
      }

      this.send(value, this.groupInput);
   }

   private void setGroupInput(boolean enabled) {
      this.groupInput = enabled;
      this.enableButton.f_93624_ = !enabled;
      this.closeButton.f_93624_ = enabled;
      // The box is reset to the menu's id, discarding any uncommitted typing, and that id is what
      // gets sent.
      this.valueField.m_94144_(Integer.toString(this.f_97732_.groupId()));
      this.send(this.f_97732_.groupId(), enabled);
   }

   private void send(int groupId, boolean enabled) {
      ModNetwork.CHANNEL.sendToServer(new HatchGroupUpdatePacket(groupId, enabled));
   }
}
