import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

  private static final int MENU_STACK_SIZE = 5;

  private static final int ACTION_RIGHT = 131074;

  private static final int ACTION_LEFT = 131072;

  private static final int ACTION_DOWN = 131089;

  private static final int ACTION_UP = 131087;

  private static final int ACTION_FIRE = 262148;

  private static final int ACTION_CLOSE = 13;

  private static final int CLIP_TOP = 39;

  private static final int YSPACING = 1;

  private static final int COLOR_ITEM_DEFAULT = 6781074;

  private static final int COLOR_ITEM_DISABLED = 10066329;

  private static final int COLOR_ITEM_SELECTED = 16777215;

  private static final int COLOR_SCROLLBAR = 6984;

  private static final int COLOR_SPLASH_TEXT = 16777215;

  private static final int MENU_ITEM = 1024;

  public static boolean started;

  public static DataInputStream dataStream;

  public static boolean running = true;

  public static boolean paused = false;

  public static short[][] frameData = new short[151][];

  public static int clipX = 0;

  public static int clipHeight = 128;

  public static Font largeFont2 = Font.getFont(64, 1, 0);

  public static int level;

  public static short[] data;

  public static boolean[] flags;

  public static Sound[] sounds;

  public static String[] textTable = new String[96];

  public static Graphics graphics2;

  public static int tickCount;

  public static int deltaTime;

  public static boolean blinkPhase;

  public static int blinkRef;

  public static boolean advanced;

  public static byte[] bestTimes;

  public static int itemCount;

  public static int pageCount;

  public static int maxScroll;

  public static int lineCount;

  public static boolean isDelayed;

  public static boolean dialogOpen;

  public static int[] menuIds = new int[MENU_STACK_SIZE];

  public static int[] savedScroll = new int[MENU_STACK_SIZE];

  public static int[] itemIndices = new int[8];

  public static int level2;

  public static int pulse;

  public static int focusIndex;

  public static int count;

  public static int hits;

  public static int firstVisible;

  public static String statusText;

  public static int scrollPos;

  public static int offset;

  public static int barY;

  public static String[] hints;

  public static int editIndex;

  public static int editState;

  public static int lastKey;

  public static int lastKeyTime;

  public static byte charIndex;

  public static int listTop;

  public static int visibleLines;

  public static int frameCounter;

  public static int countdown;

  public static int cursorX;

  public static int hitCount;

  public static int cursor2;

  public static byte[] buffer;

  public static int paintState;

  /**
   * Multi-tap entry: key k cycles through charTable[charOffsets[k]] to charTable[charOffsets[k +
   * 1] - 1]. For example, key 2 covers indices 17 to 20, which are 'a', 'b', 'c' and '2'.
   */
  public static final void handleInput(int keys) {
    // multi-tap input: the characters of key k are charTable[charOffsets[k] .. charOffsets[k + 1] - 1]
    final byte[] charOffsets = {0, 2, 17, 21, 25, 29, 33, 37, 42, 46, 51};
    final char charTable[] = {' ', '0', '.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>', 'a', 'b',
                              'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r',
                              's', '7', 't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9'
                             };

    if (dialogOpen) {
      // paged text dialog

      if (matchesCode(keys, ACTION_FIRE)) {
        handleMenuAction(15, 1);
      }
      if (matchesCode(keys, ACTION_CLOSE))
        handleMenuAction(16, 1);

      // Page index stays within 0 to pageCount - 1. paintMenu shows page cursorX starting at line
      // cursorX * itemCount.
      if (matchesCode(keys, ACTION_LEFT)) {
        cursorX--;
        if (cursorX < 0)
          cursorX = 0;
      }
      if (matchesCode(keys, ACTION_RIGHT)) {
        cursorX++;
        if (cursorX >= pageCount - 1)
          cursorX = pageCount - 1;
      }
    }
    else if (isDelayed) {
      // delay screen

      if (matchesCode(keys, 327690)) {
        isDelayed = false;
        unloadSpriteGroup(7);
        clearStrings(3);
        updateScreen();
      }
    }
    else {
      switch (count) {
      case 0: // menu item selection
      {
        int dir = 0;
        if (matchesCode(keys, ACTION_LEFT))
          dir = -1;
        if (matchesCode(keys, ACTION_RIGHT))
          dir = 1;

        // move the focus, skipping disabled items
        while (dir != 0) {
          blinkPhase = true;
          blinkRef = tickCount;

          pulse += dir;
          if (pulse < 0)
            pulse = focusIndex - 1;
          if (pulse >= focusIndex)
            pulse = 0;

          // Each item is four shorts at data[198 + id * 4]: type, argument, state and label
          // string. Offset 2 is the state.
          int cell = itemIndices[pulse] * 4 + 2;
          if (data[198 + cell] == 0) {
            dir = 0;
          }
        }

        // The matched button's position gives the action code: 1 for fire, 2 for up, 3 for down.
        int btns[] = {
          ACTION_FIRE, ACTION_UP, ACTION_DOWN
        };
        int i;
        for (i = 0; i < 3 && !matchesCode(keys, btns[i]); i++)
          ;

        if (i < 3) {
          // an item has been selected...
          handleMenuAction(itemIndices[pulse], 1 + i);
        }
        break;
      }

      case 1: // text box
        if (matchesCode(keys, ACTION_RIGHT))
          scrollPos++;
        if (matchesCode(keys, ACTION_LEFT))
          scrollPos--;
        if (scrollPos > maxScroll)
          scrollPos = maxScroll;
        if (scrollPos < 0)
          scrollPos = 0;
        break;

      case 2: // customized
        // Returns early so that the generic close handling at the end of this method does not also
        // run.
        handleCommand(keys, menuIds[level2]);
        if (matchesCode(keys, ACTION_LEFT) || matchesCode(keys, ACTION_RIGHT)) {
          blinkPhase = true;
          blinkRef = tickCount;
        }
        return;

      case 3: // player names
      {
        // editIndex -2 is the "done" row and -1 is the player counter. 0 to frameCounter - 1 are
        // the name rows.
        if (editState == 1) { // selecting player to edit
          if (matchesCode(keys, ACTION_CLOSE)) {
            handleMenuAction(14, 1);
          }
          else if (matchesCode(keys, ACTION_LEFT) || (editIndex != -1 && matchesCode(
                keys, ACTION_DOWN))) {
            editIndex--;
            // Stepping below the "done" row wraps to the last name.
            if (editIndex < -2)
              editIndex = frameCounter - 1;

            int top = 0;
            // Scrolls so the focused row is the bottom visible one. For example, with visibleLines
            // 3 and editIndex 4, listTop is 2.
            if (editIndex - visibleLines + 1 >= 0)
              top = editIndex - visibleLines + 1;
            listTop = top;
            blinkPhase = true;
          }
          else if (matchesCode(keys, ACTION_RIGHT) || (editIndex != -1 &&
              matchesCode(keys, ACTION_UP))) {
            editIndex++;
            if (editIndex > frameCounter - 1)
              editIndex = -2;

            int top = 0;
            if (editIndex - visibleLines + 1 >= 0)
              top = editIndex - visibleLines + 1;
            listTop = top;
            blinkPhase = true;
          }
          else if (editIndex == -1) {
            if (matchesCode(keys, ACTION_DOWN)) {
              // remove a player
              frameCounter--;
              // The player count wraps between 1 and countdown.
              if (frameCounter == 0)
                frameCounter = countdown;
              blinkPhase = true;
            }
            else if (matchesCode(keys, ACTION_UP) ||
                     matchesCode(keys, ACTION_FIRE)) {
              // add a player
              frameCounter++;
              if (frameCounter > countdown)
                frameCounter = 1;
              blinkPhase = true;
            }
          }
          else if (matchesCode(keys, ACTION_FIRE)) {
            if (editIndex == -2) {
              // save the names
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              DataOutputStream dos = new DataOutputStream(baos);
              try {
                // Record layout: one count byte, then that many UTF strings. Empty names are
                // stored as their default.
                dos.writeByte(frameCounter);
                for (int i = 0; i < frameCounter; i++) {
                  String name = hints[i];
                  if ("".equals(name))
                    name = "playman" + (i + 1);
                  dos.writeUTF(name);
                }
              } catch (Exception ex) {
              }
              saveRecord("mrgdefnames", baos.toByteArray());

              handleMenuAction(itemIndices[0], 1);

              return;
            }
            if (editIndex >= 0) {
              // edit the player
              if (hints[editIndex].startsWith("playman"))
                hints[editIndex] = "";

              editState = 2;
              charIndex = 0;
            }
          }
        }
        else { // editing player at prompt
          int key = keyToDigit(keys);
          if (key != -1) {
            // pressing a key

            String text = hints[editIndex];
            // Pressing the same key again within 1000 ticks replaces the last character with the
            // key's next one.
            if (lastKey == key && (tickCount - lastKeyTime) < 1000) {
              // same key again: cycle to its next character
              charIndex++;
              // Wraps back to the key's first character after its last.
              if (charIndex == charOffsets[key + 1] - charOffsets[key])
                charIndex = 0;

              // delete previous character
              if (text.length() > 0)
                text = text.substring(0, text.length() - 1);
              hints[editIndex] = text + charTable[charOffsets[key] +
                                                  charIndex];
            }
            else {
              if (lastKey != key || (tickCount - lastKeyTime) >= 1000) {
                // write default char
                charIndex = 0;
                // Names hold at most 8 characters. When full, a new character replaces the last
                // one.
                if (text.length() == 8) // buffer limit
                  text = text.substring(0, text.length() - 1);
                hints[editIndex] = text + charTable[charOffsets[key] +
                                                    charIndex];
              }
            }
            lastKeyTime = tickCount;
            lastKey = key;
          }
          else if (matchesCode(keys, ACTION_FIRE)) {
            // done
            if (hints[editIndex].length() == 0)
              hints[editIndex] = "playman" + (editIndex + 1); // default player name
            editState = 1;
            blinkPhase = true;
          }
          else if (matchesCode(keys, ACTION_CLOSE)) {
            if (hints[editIndex].length() > 0) {
              // delete char
              hints[editIndex] = hints[editIndex].substring(0, hints[editIndex].length() - 1);
              charIndex = 0;
              blinkPhase = true;
            }
            lastKeyTime = tickCount;
            // Resetting lastKey makes the next key press start a new character instead of cycling.
            lastKey = -1;
          }
        } // end (editState == 2)
        return;
      }
      } // end switch (count)

      // Only menu and text-box layers reach this point. The others return earlier.
      if (matchesCode(keys, ACTION_CLOSE)) {
        if (level2 == 0) { // top-level menu
          if (advanced)
            handleMenuAction(12, 1);
          else
            handleMenuAction(5, 1);
        }
        else
          handleMenuAction(14, 1);
      }
    }
  }

  /**
   * -1 marks an empty menu stack.
   */
  public static final void clearMenuStack() {
    level2 = -1;
  }

  public static final void loadMenu() {

    // set up new items
    int id = menuIds[level2];
    // data[182 + id] gives the menu's offset into the table at data[97]. The first two entries are
    // the layer type and hits.
    int base = data[182 + id];

    count = data[97 + base];
    hits = data[97 + (base + 1)];

    focusIndex = 0;
    firstVisible = 0;

    // set up current display
    int type, temp;
    if (count == 0) {
      // add valid commands
      int cmd;
      // Entry 2 is the slot count, and the item ids follow it. Slots holding -1 and items with
      // state 2 are left out, so focusIndex ends as the number of listed items.
      for (int i = 3; i < data[97 + (base + 2)] + 3; i++) {
        if ((cmd = data[97 + (base + i)]) != -1 &&
            // skip empty slots and items whose state is 2
            data[198 + (cmd * 4 + 2)] != 2)
          itemIndices[focusIndex++] = cmd;
      }
    }
    else if (count == 1) {
      type = data[97 + (base + 2)];
      temp = data[97 + (base + 3)];
      switch (type) {
      case 1:
        statusText = textTable[temp];

        // Menu 3 gets textTable[2] appended after a blank line.
        if (id == 3) {
          statusText += "\n\n" + textTable[2];
        }

        break;
      case 2:
        if (temp < 256)
          statusText = formatScores(temp);

        break;
      }

      // Wraps into a 112-pixel-wide area that fits between CLIP_TOP and the soft-key row. With a
      // 12-pixel font the height is 127 - 12 - 8 - 39 = 68.
      wrapText(0, statusText, 112, 127 - getFontHeight(0) - 8 - CLIP_TOP, false);

      scrollPos = 0;

      focusIndex++;
    }
    else if (count == 3) {
      // player names entry layer
      countdown = data[97 + (base + 2)];
      itemIndices[focusIndex] = data[97 + (base + 4)];
      if (hints == null)
        hints = new String[10];

      // One player is active no matter how many names the record holds.
      frameCounter = 1;
      editIndex = -2; // start at done
      editState = 1; // start at selection
      lastKey = -1;
      lastKeyTime = tickCount;
      listTop = 0;
      // With a 12-pixel font this is 68 / 12 - 2 = 3 name rows.
      visibleLines = (127 - getFontHeight(0) - 8 - CLIP_TOP) / getFontHeight(0) -
                     2; // two header lines above the list

      // set default names
      byte nameCount = 0;
      try {
        byte record[];
        if ((record = loadRecord("mrgdefnames")) != null) {
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
          nameCount = dis.readByte();
          for (int i = 0; i < nameCount; i++)
            hints[i] = dis.readUTF();
        }
      } catch (Exception ex) {
        // Any read failure resets all ten names to defaults, including a stored count above 10,
        // which overruns hints.
        nameCount = 0;
      }
      for (int i = nameCount; i < 10; i++)
        hints[i] = "playman" + (i + 1);
    } // end menu type: player name input
    else if (count == 2) {
      handleKeyAction(id);
    }
  }

  /**
   * Saves the current focus so popMenu can restore it. The stack holds MENU_STACK_SIZE levels.
   */
  public static final void pushMenu(int menu) {
    if (level2 >= 0)
      savedScroll[level2] = pulse;

    menuIds[++level2] = menu;
    pulse = 0;

    loadMenu();
  }

  /**
   * Requires level2 >= 1. Popping the top level would index savedScroll[-1].
   */
  public static final void popMenu() {
    level2--;
    pulse = savedScroll[level2];

    loadMenu();
  }

  public static final void drawScrollArrows(boolean drawUp, boolean drawDown) {
    // Arrows are centred on half a font height above the soft-key row. For a 12-pixel font, mid is
    // 120 and the arrows are 6 pixels tall.
    int mid = (127 - getFontHeight(0) + (getFontHeight(0) >>
                                           1)) - 1;
    int h = (getFontHeight(0) >> 1);
    int x = 65;
    int w = h;

    Graphics g2 = graphics2;
    g2.setColor(COLOR_SCROLLBAR);

    if (drawUp) {
      // Filled first and outlined afterwards, so the outline stays visible. The 0xff alpha byte
      // makes both opaque.
      DirectUtils.getDirectGraphics(g2).fillTriangle(x - w, mid - 1, x, mid - h - 1, x +
          w, mid - 1,
          0xff000000 | (g2.getColor() & 0xffffff));
    }
    if (drawDown) {
      DirectUtils.getDirectGraphics(g2).fillTriangle(x - w, mid + 1, x, mid + h + 1, x +
          w, mid + 1,
          0xff000000 | (g2.getColor() & 0xffffff));
    }

    g2.setColor(COLOR_SPLASH_TEXT);
    if (drawUp) {
      DirectUtils.getDirectGraphics(g2).drawTriangle(x - w, mid - 1, x, mid - h - 1, x +
          w, mid - 1,
          0xff000000 | (g2.getColor() & 0xffffff));
    }

    if (drawDown) {
      DirectUtils.getDirectGraphics(g2).drawTriangle(x - w, mid + 1, x, mid + h + 1, x + w, mid + 1,
          0xff000000 | (g2.getColor() & 0xffffff));
    }
  }

  public static final void drawSoftKeys(int leftText, int rightText) {
    level = 0;

    graphics2.setColor(COLOR_SPLASH_TEXT);
    // Anchor 20 is TOP|LEFT at x = 2. The right text is anchored TOP|RIGHT at x = 126.
    if (leftText != -1)
      drawText(graphics2, MENU_ITEM, textTable[leftText], 1 +
                1, 127 - getFontHeight(0), 20);
    if (rightText != -1)
      drawText(graphics2, MENU_ITEM, textTable[rightText],
                127 - 1, 127 - getFontHeight(0), 8 | 0x10);
  }

  public static final void paintMenu() {
    // paints menu and splash
    setClipRect(graphics2, 0, 0, 128, 128);

    // set up selection rect
    if (count == 0)
      barY = CLIP_TOP + (pulse - firstVisible) *
              (getFontHeight(0) + YSPACING);
    else if (count == 3) {
      // item is visible
      if (editIndex < visibleLines)
        barY = CLIP_TOP + (editIndex - -2) * getFontHeight(0);
      else {
        // Past the visible rows, the bar stays on the last visible row. The 2-row header offset
        // matches the -2 and -1 rows.
        barY = CLIP_TOP + ((visibleLines - 1) - -2) * getFontHeight(0);
      }
    }
    else
      barY = -1;

    if (dialogOpen) { // paged text dialog
      barY = -1;
      drawHeader2();

      graphics2.setColor(COLOR_ITEM_DEFAULT);
      drawScrolledText(graphics2, 0, 8, CLIP_TOP, cursorX * itemCount);

      boolean drawUp = false, drawDown = false;
      if (cursorX > 0)
        drawUp = true;
      if (cursorX < pageCount - 1)
        drawDown = true;

      drawScrollArrows(drawUp, drawDown);
      drawSoftKeys(23, 24);
      return;
    }

    if (isDelayed) {
      drawSplash();
      drawSoftKeys(95, -1);
      return;
    }

    // set up menu
    drawHeader2();
    int y = CLIP_TOP;
    int menuLeftText = -1;
    boolean drawUp = false, drawDown = false;
    int menuRightText;
    if (level2 > 0)
      menuRightText = 27;
    else if (advanced)
      menuRightText = 30;
    else
      menuRightText = 29;

    // paint menu items
    switch (count) {
    case 0: // menu items
      // paint current menu items
      int li = firstVisible;
      // At most `offset` rows are drawn, starting at firstVisible.
      while (li < focusIndex && li - firstVisible < offset) {
        int cmd = itemIndices[li] * 4;

        int type = data[198 + cmd];
        int arg = data[198 + (cmd + 1)];
        int isDisabled = data[198 + (cmd + 2)];
        int labelString = data[198 + (cmd + 3)];
        String str = textTable[labelString];
        int color = COLOR_ITEM_DEFAULT;

        // on/off item: append its current state
        if (type == 4) {
          str = str + " : ";
          // Type 4 is an on/off item. A flag value of 1 in bestTimes[arg] shows textTable[31], and
          // anything else shows textTable[32].
          if (bestTimes[arg] == 1)
            str += textTable[31];
          else
            str += textTable[32];
        }

        if (isDisabled == 1)
          color = COLOR_ITEM_DISABLED;
        else if (li == pulse) {
          color = COLOR_ITEM_SELECTED;

          if (type == 4 || type == 5)
            menuLeftText = 28;
          else
            menuLeftText = 26;
        }

        level = 0;
        graphics2.setColor(color);
        drawText(graphics2, 0, str, 64, y, 17);

        li++;
        y += getFontHeight(0) + 1;
      } // end drawing list items

      // paint scroll arrows
      if (firstVisible > 0)
        drawUp = true;
      if (firstVisible < focusIndex - offset)
        drawDown = true;

      drawScrollArrows(drawUp, drawDown);
      drawSoftKeys(menuLeftText, menuRightText);
      return;

    case 1: // text box
      graphics2.setColor(COLOR_ITEM_DEFAULT);
      drawScrolledText(graphics2, 0, 8, CLIP_TOP, scrollPos);

      if (scrollPos > 0)
        drawUp = true;
      if (scrollPos < maxScroll)
        drawDown = true;
      drawScrollArrows(drawUp, drawDown);

      drawSoftKeys(-1, menuRightText);
      return;

    case 2: // customized
      handleKeyEvent(menuIds[level2]);
      break;

    case 3: // editing player names
    {
      if (editIndex == -2)
        graphics2.setColor(COLOR_ITEM_SELECTED);
      else
        graphics2.setColor(COLOR_ITEM_DEFAULT);

      // draw introductory text
      drawText(graphics2, 0, textTable[data[198 +
                (itemIndices[0] * 4 + 3)]], 64, y, 17);
      y += getFontHeight(0);

      // draw counter
      if (editIndex == -1)
        graphics2.setColor(COLOR_ITEM_SELECTED);
      else
        graphics2.setColor(COLOR_ITEM_DEFAULT);

      String str = replacePlaceholder(textTable[9], frameCounter +
                                      "", 1);
      drawText(graphics2, 0, str, 64, y, 17);
      y += getFontHeight(0);

      if (listTop < 0)
        listTop = 0;

      for (int i = listTop; i < countdown &&
           i < listTop + visibleLines && y < 127 - getFontHeight(0) -
           8; i++, y += getFontHeight(0)) {

        // Slots past the active player count show dashes. The cursor is only appended on an active
        // row.
        String name = (i < frameCounter) ? hints[i] : null;

        if (editState == 2 && i == editIndex)
          // editing mode: show cursor
          name += '_';
        else if (name == null)
          // default name
          name = "--------";

        if (i == editIndex)
          graphics2.setColor(COLOR_ITEM_SELECTED);
        else
          graphics2.setColor(COLOR_ITEM_DEFAULT);

        drawText(graphics2, 0, name, 64, y, 17);
      }

      int lt, rt; // left text, right text

      if (editState == 1) {
        // selecting

        lt = 26;
        rt = 27;
      }
      else {
        lt = 18;
        rt = 19;
      }

      // draw scroll arrows
      drawUp = false;
      drawDown = false;
      // Arrows are shown only when there are more players than visible rows.
      if (frameCounter > visibleLines) {
        drawUp = true;
        if (editIndex > visibleLines - 1)
          drawUp = true;
        else
          drawUp = false;

        drawDown = true;
        if (editIndex < frameCounter - 1)
          drawDown = true;
        else
          drawDown = false;
      }
      drawScrollArrows(drawUp, drawDown);

      drawSoftKeys(lt, rt);

      return;
    }
    } // end switch (count)

  }

  public static final void drawBorderedRect(Graphics g, int x, int y, int w, int h,
                                      int color, int borderColor, int lineWidth) {
    g.setColor(color);
    g.fillRect(x, y, w, h);

    g.setColor(borderColor);
    // Draws lineWidth nested outlines, each inset one pixel on every side.
    for (int i = 0; i < lineWidth; i++)
      g.drawRect(x + i, y + i, w - (i << 1), h - (i << 1));
  }

  /**
   * mid is the number of colour bands and must not be zero. Colours move from c1 by (c2 - c1) /
   * mid per band.
   */
  public static final void fillGradientRect(Graphics g, int x, int y, int w, int h, int c1,
                                      int c2, int mid) {
    // nothing to draw outside the 128x128 screen
    if (x >= 128 || x + w < 0 || y >= 128 || y + h < 0 || w < 0 || h < 0)
      return;

    // height of one band in 8.8 fixed point
    int step = (h << 8) / mid;
    // For example, h = 40 and mid = 8 give step 1280, a 5-pixel band. depth is 6, so each band
    // overlaps the next by a pixel and rounding leaves no gaps.
    int depth = step >> 8;
    depth++;

    // interpolate in RGB color space
    int r1 = (c1 >> 16) & 0xff, r2 = (c2 >> 16) & 0xff;
    int g1 = (c1 >> 8) & 0xff, g2 = (c2 >> 8) & 0xff;
    int b1 = c1 & 0xff, b2 = c2 & 0xff;

    int rt = r1 << 8, gt = g1 << 8, bt = b1 << 8;
    int rstep = ((r2 - r1) << 8) / mid,
        gstep = ((g2 - g1) << 8) / mid,
        bstep = ((b2 - b1) << 8) / mid;
    for (int i = (y << 8); i < (y + h << 8); i += step) {
      if ((i >> 8) >= 128)
        return;

      // Channels are kept in 8.8 fixed point. Each shift keeps only the integer part in its byte.
      g.setColor((rt << 8) & 0xff0000 | gt & 0xff00 | (bt >> 8) & 0xff);
      g.fillRect(x, i >> 8, w, depth);

      rt += rstep;
      gt += gstep;
      bt += bstep;
    }
  }

  /**
   * Must stay in step with the advances in drawDigitText. Every non-space character except the
   * last adds a 1-pixel gap. For example, "1.5" is width(1) + 1 + 1 + 1 + width(5).
   */
  public static final int measureText(String text) {
    int width = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      boolean isSpace = false;
      if (c == ' ') {
        isSpace = true;
      }
      if (Character.isDigit(c)) {
        width += getSpriteWidth(116 + (c - '0'));
      }
      else if (c == '.') {
        width += 1;
      }
      else if (c == ':') {
        width += 1;
      }
      else if (c == 'm') {
        width += 5;
      }
      else if (c == '*') {
        width += 3;
      }
      else if (isSpace)
        width += 3;

      if (!isSpace && i < text.length() - 1)
        width++;
    }

    return width;
  }

  public static final void drawDigitText(String text, int x, int y, int anchor) {
    int width = measureText(text);
    if ((anchor & Graphics.RIGHT) != 0) {
      x -= width;
    }
    else if ((anchor & Graphics.HCENTER) != 0) {
      x -= width >> 1;
    }
    // These offsets assume glyphs 5 pixels tall.
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= 5;
    }
    else if ((anchor & Graphics.VCENTER) != 0) {
      y -= 2;
    }

    for (int i = 0; i < text.length(); i++) {
      int spriteID = -1;
      char c;

      if ((c = text.charAt(i)) == '.') {
        spriteID = 126;
        width = 1;
      }
      else if (c == ':') {
        spriteID = 127;
        width = 1;
      }
      else if (c == 'm') {
        spriteID = 128;
        width = 5;
      }
      else if (c == '*') {
        spriteID = 115;
        width = 3;
      }
      else if (Character.isDigit(c)) {
        spriteID = 116 + (c - '0');
        width = getSpriteWidth(spriteID);
      }
      else if (c == ' ') {
        // A space advances 3 pixels with no gap, as in measureText.
        x += 3;
      }

      if (spriteID != -1) {
        // digits are drawn over sprite 115
        if (spriteID >= 116 && spriteID <= 125) {
          drawSpriteFrame(graphics2, 115, x, y, 20, 0);
        }
        drawSpriteFrame(graphics2, spriteID, x, y, 20, 0);
        x += width + 1;
      }
    }
  }

  /**
   * t runs from 0 to 256. 0 returns src and 256 returns dst. For example, 0xff0000 and 0x0000ff at
   * t = 128 give 0x7f007f. Bits above the low 24 are dropped.
   */
  public static final int blendColors(int src, int dst, int t) {
    final int t2 = 256 - t;

    // blend each 8-bit channel: (src * (256 - t) + dst * t) / 256
    return ((src & 0xff) * t2 + (dst & 0xff) * t >> 8)
           + (((src & 0xff00) >> 8) * t2 + ((dst & 0xff00) >> 8) * t >> 8 << 8)
           + (((src & 0xff0000) >> 16) * t2 + ((dst & 0xff0000) >> 16) * t >> 8 << 16);
  }

}
