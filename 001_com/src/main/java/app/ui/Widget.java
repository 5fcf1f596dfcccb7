/*
 * Abstract base for a drawn UI element. readFrom fills its style from a binary stream, and
 * setAlignment and setLabel turn raw values into alignment codes and a label Property.
 * drawBackground and drawBorder paint at left and top using width and the subclass's getHeight,
 * while subclasses supply layout, sizing, animation and drawing. The selected flag switches every
 * colour and border mask to its selected variant. handleAction pushes the label to the front of
 * the engine's event list.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
   public int width = 0;
   public int flags;
   public int index;
   public int bgColor;
   public int textColor;
   public int borderColor;
   public int borderWidth;
   public int borderMask;
   public int selectedBgColor;
   public int selectedTextColor;
   public int selectedBorderColor;
   public int selectedBorderMask;
   public int left;
   public int top;
   public int[] margins = new int[4];
   public int hAlign;
   public int vAlign;
   public int gap;
   public int padding;
   public int lineHeight;
   public int kind;
   public Object label;
   public boolean selected;
   public Object[] resources;

   public Widget(Object[] resources) {
      this.resources = resources;
   }

   public abstract void update(int x, int y, int availableWidth);

   public abstract int getHeight();

   public abstract void tick();

   public abstract void render(Graphics g);

   public void setPosition(int left, int top) {
      this.left = left;
      this.top = top;
   }

   public int getWidth() {
      return this.width;
   }

   public int getKind() {
      return this.kind;
   }

   // Mask bits: 8 = top, 4 = left, 2 = bottom, 1 = right
   public void drawBorder(Graphics g) {
      // Each edge is a borderWidth-thick rectangle inside the widget's box, so adjacent edges
      // overlap at the corners.
      int m = this.selected?this.selectedBorderMask:this.borderMask;
      if(0 != m && this.borderWidth >= 1) {
         g.setColor(this.selected?this.selectedBorderColor:this.borderColor);
         int h = this.getHeight();
         if(0 != (m & 8)) {
            g.fillRect(this.left, this.top, this.width, this.borderWidth);
         }

         if(0 != (m & 4)) {
            g.fillRect(this.left, this.top, this.borderWidth, h);
         }

         if(0 != (m & 2)) {
            g.fillRect(this.left, this.top + h - this.borderWidth, this.width, this.borderWidth);
         }

         if(0 != (m & 1)) {
            g.fillRect(this.left + this.width - this.borderWidth, this.top, this.borderWidth, h);
         }

      }
   }

   public void drawBackground(Graphics g) {
      int c = this.selected?this.selectedBgColor:this.bgColor;
      // A colour of -1 leaves the background unpainted.
      if(c != -1) {
         g.setColor(c);
         g.fillRect(this.left, this.top, this.width, this.getHeight());
      }
   }

   /**
    * Fields are read in a fixed order that must match the stream layout: flags as a short, four
    * margin bytes, colour, border and alignment bytes, the label Property, and finally kind.
    */
   public void readFrom(DataInputStream in) throws IOException {
      this.flags = in.readShort();
      this.margins[0] = in.readByte();
      this.margins[1] = in.readByte();
      this.margins[2] = in.readByte();
      this.margins[3] = in.readByte();
      this.bgColor = unpackColor(in.readByte());
      this.textColor = unpackColor(in.readByte());
      this.borderColor = unpackColor(in.readByte());
      this.borderWidth = in.readByte();
      this.borderMask = in.readByte();
      this.selectedBgColor = unpackColor(in.readByte());
      this.selectedTextColor = unpackColor(in.readByte());
      this.selectedBorderColor = unpackColor(in.readByte());
      this.selectedBorderMask = in.readByte();
      this.setAlignment(in.readByte());
      this.setLabel(new Property(in, this.resources, null));
      this.kind = in.readByte();
   }

   public void setAlignment(byte alignment) {
      // Bit 64 takes precedence over bit 32 for the horizontal value, and bit 2 over bit 1 for the
      // vertical one; with neither bit set the value is 0.
      if(0 != (alignment & 64)) {
         this.hAlign = 1;
      } else if(0 != (alignment & 32)) {
         this.hAlign = 2;
      } else {
         this.hAlign = 0;
      }

      if(0 != (alignment & 2)) {
         this.vAlign = 1;
      } else if(0 != (alignment & 1)) {
         this.vAlign = 2;
      } else {
         this.vAlign = 0;
      }

   }

   public void setSelected(boolean s) {
      this.selected = s;
   }

   /**
    * An empty string clears the label. Any other string is formatted through the engine's text
    * table with resources and wrapped in a Property, and an empty Property also clears it.
    */
   public Widget setLabel(Object value) {
      this.label = value;
      if(this.label instanceof String) {
         if("".equals(this.label)) {
            this.label = null;
            return this;
         }

         this.label = new Property(GameEngine.getTextTable().format((String)this.label, this.resources, null));
      } else if(this.label instanceof Property && ((Property)this.label).isEmpty()) {
         this.label = null;
      }

      return this;
   }

   public boolean handleAction(Event e) {
      if(null != this.label) {
         ((GameEngine)AppLauncher.engine).getEvents().add(0, this.label);
         e.consume();
         return true;
      } else {
         return false;
      }
   }

   // Maps a palette index onto a 6x6x6 colour cube (steps of 0x33 per channel)
   public static int unpackColor(byte b) {
      // The mask maps negative bytes to 128..255. Example: 43 gives 1*0x330000 + 1*0x3300 +
      // 1*0x33 = 0x333333.
      int c = 255 & b;
      // Another example: 215 gives 5*0x330000 + 5*0x3300 + 5*0x33 = 0xFFFFFF.
      return c / 36 * 0x330000 + c % 36 / 6 * 0x3300 + c % 6 * 0x33;
   }

   // Positive values are absolute; zero or negative values are a percentage of total
   public static int resolvePercent(int value, int total) {
      if(value > 0) {
         return value;
      } else {
         // For example, -50 with a total of 200 gives 100, and 0 gives 0.
         return total * -value / 100;
      }
   }
}
