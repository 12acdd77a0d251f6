/*
 * Runs a book reader on the MIDP platform. The constructor fills the shared character map, reads
 * the packed menu table into MenuController, and takes command labels and UI strings line by line
 * from a localisation resource. All settings live in one string of "\nname=value" lines. That
 * string is loaded from record 1 of a record store or built from props.ini, and it is read and
 * edited through getProp and putProp. startApp opens the last book or fills the library list.
 * pauseApp and destroyApp save the open book's position under its name plus "pos", then write the
 * string back with persist.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The main class of the application.
 */
public class BookReaderMidlet extends MIDlet {

  /**
   * Static handle to the running MIDlet, assigned in the constructor.
   */
  static BookReaderMidlet instance = null;

  public static Display display;

  /**
   * Shows either the library or the chapters of the open book; rebuilt in startApp and set to null
   * on pause.
   */
  public static List menuList = null;

  MenuController controller;

  static Command cmdSelect, cmdExit, cmdOpen, cmdQuit, cmdHelp, cmdBack;

  public static String loadingText, passwordTitle, passwordRetryTitle, percentTitle, positionLabel;
  public static String chaptersTitle, libraryTitle, emptyLibraryTitle, positionInfoLabel, fileInfoLabel, keyCodesText, chapterInfoLabel, keyCodeLabel, keyCodesExitText, keylockOffHint, keylockAutoHint, keylockOnHint, settingsLabel, exitLabel, versionLabel, separatorLabel, defaultLabel, lockTitle, idleTimeTitle;

  Image imageDone, imageInProgress, imageNew;

  static RecordStore recordStore = null;

  /**
   * Settings text: each entry is stored as a newline, "name=", the value and a closing newline, so
   * lookups can match a whole name by searching for "\nname=".
   */
  private static String propsText = null;

  /**
   * The MIDlet constructor, reads resources.
   */
  public BookReaderMidlet() {
    instance = this;
    // Codes 32 to 255 start as identity mappings; codes below 32 stay as zero chars.
    for (int i = 32; i < 256; i ++) {
      TextRenderer.charMap[i] = (char) i;
    }
    // The optional table replaces the upper 128 entries, e.g. byte 200 then maps to enc[72].
    char[] enc = readResource("/encoding.txt", false);
    if (enc != null) {
      System.arraycopy(enc, 0, TextRenderer.charMap, 128, 128);
    }
    // Any failure while reading menu.pck or loc.txt is swallowed, leaving the later commands and
    // strings null.
    try {
      InputStream is = getClass().getResourceAsStream("/menu.pck");
      DataInputStream dis = new DataInputStream(is);
      // menu.pck holds a short count, that many shorts, then the text bytes; the last short gives
      // the text length, so the count must be at least 1.
      short numItems = dis.readShort();
      MenuController.menuData = new short[numItems];
      for (int i = 0; i < numItems; i ++) {
        MenuController.menuData[i] = dis.readShort();
      }
      MenuController.menuText = new byte[MenuController.menuData[numItems - 1]];
      dis.readFully(MenuController.menuText);
      is.close();

      // Labels are taken in file order, so loc.txt lines must follow this exact sequence; a
      // missing line yields null.
      setText(readResource("/loc.txt", false));
      cmdSelect = new Command(nextLine(), Command.OK, 0);
      cmdExit = new Command(nextLine(), Command.CANCEL, 1);
      cmdOpen = new Command(nextLine(), Command.OK, 0);
      cmdQuit = new Command(nextLine(), Command.STOP, 0);
      cmdHelp = new Command(nextLine(), Command.ITEM, 1);
      cmdBack = new Command(nextLine(), Command.BACK, 0);
      loadingText = nextLine();
      passwordTitle = nextLine();
      passwordRetryTitle = nextLine();
      percentTitle = nextLine();
      positionLabel = nextLine();
      chaptersTitle = nextLine();
      libraryTitle = nextLine();
      emptyLibraryTitle = nextLine();
      positionInfoLabel = nextLine();
      fileInfoLabel = nextLine();
      keyCodesText = nextLine();
      chapterInfoLabel = nextLine();
      keyCodeLabel = nextLine();
      keyCodesExitText = nextLine();
      keylockOffHint = nextLine();
      keylockAutoHint = nextLine();
      keylockOnHint = nextLine();
      settingsLabel = nextLine();
      exitLabel = nextLine();
      versionLabel = nextLine();
      separatorLabel = nextLine();
      defaultLabel = nextLine();
      lockTitle = nextLine();
      idleTimeTitle = nextLine();
    } catch (Exception e) {
    }
  }

  /**
   * This is called by the system to start the MIDlet.
   */
  public void startApp() throws MIDletStateChangeException {
   display = Display.getDisplay(this);
   imageNew = loadImage("/b0.png");
   imageInProgress = loadImage("/b1.png");
   imageDone = loadImage("/b2.png");

   // Settings come from record 1 of "strprops" when the store already has a record (next ID is not
   // 1), stored as a single writeUTF string.
   propsText = null;
   try {
     recordStore = RecordStore.openRecordStore("strprops", true);
     if (recordStore.getNextRecordID() != 1) {
       byte[] data = recordStore.getRecord(1);
       if (data != null) {
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(bais);
         propsText = dis.readUTF();
       }
     }
   } catch (Exception e) {
     // With recordStore null, later persist calls write nothing.
     recordStore = null;
     propsText = null;
   }
   // Fresh settings are a newline, then props.ini with carriage returns dropped, then a closing
   // newline, keeping the "\nname=value\n" shape.
   if (propsText == null) {
     propsText = "\n";
     char[] props = readResource("/props.ini", true);
     if (props != null) {
       propsText = propsText + new String(props) + "\n";
     }
   }

   putProp("as_verb.3", "item.15");
   putProp("as_verb.9", "item.14");

   controller = new MenuController();
   display.setCurrent(menuList);

   menuList = new List(emptyLibraryTitle, List.IMPLICIT);
   menuList.addCommand(cmdOpen);
   menuList.addCommand(cmdQuit);
   menuList.setCommandListener(controller);

   String lastText = getProp("lasttext");
   // Reopens the last text, or opens book "0." directly when there is a 0.label but no 1.label.
   if (lastText != null || getProp("1.label") == null && getProp("0.label") != null) {
     controller.open(lastText == null ? "0." : lastText);
     // With a password set, the reader is shown only after askPassword.
     if (getProp("pwd") == null) {
       display.setCurrent(controller);
     }
   } else {
     rebuildList();
     display.setCurrent(menuList);
   }
   if (getProp("pwd") != null) {
     controller.askPassword();
   }
   controller.resetMenu();
  }

  /**
   * Saves the reading position and releases resources.
   */
  public void pauseApp() {
    // Drops references to free memory; the position is saved before the controller is released.
    menuList = null;
    if (controller != null) {
      controller.buf = null;
      if (controller.bookName != null) {
        putInt(controller.bookName + "pos", controller.pos);
      }
      controller = null;
      display.setCurrent(menuList);
      System.gc();
    }
    // Closes the store as well; startApp reopens it.
    persist(true);
    imageDone = imageNew = imageInProgress = null;
    display = null;
  }

  /**
   * Destroys the MIDlet.
   *
   * @param unconditional if true when this method is called, the MIDlet must
   *    cleanup and release all resources.
   */
  public void destroyApp(boolean unconditional) {
    if (controller != null && controller.bookName != null) {
      putInt(controller.bookName + "pos", controller.pos);
    }
    persist(true);
    notifyDestroyed();
  }

  /**
   * Lists the open book's chapters, stored as props bookName+i holding "offset:title", or the
   * library when no book is open. Example with chapter offsets 0, 100 and 200, saved pos 150 and
   * maxpos 150: chapters 0 and 1 get imageDone; at 200 index 1 is selected and switched to
   * imageInProgress; chapter 2 gets imageNew.
   */
  public void rebuildList() {
    while (menuList.size() > 0) {
      menuList.delete(0);
    }
    int i = 0;
    String bookId = controller.bookName;
    if (bookId != null) {
      menuList.setTitle(chaptersTitle);
      menuList.addCommand(cmdBack);
      int position = getInt(bookId + "pos", 0);
      int maxPosition = getInt(bookId + "maxpos", 0);
      Image img = imageDone;
      String bookmark;
      while ((bookmark = getProp(bookId + i)) != null) {
        int equal = bookmark.indexOf(":");
        int pos = Integer.parseInt(bookmark.substring(0, equal));
        if (pos > position && position >= 0) {
          menuList.setSelectedIndex(i - 1, true);
          position = -1;
        }
        if (img != imageNew && pos > maxPosition) {
          menuList.set(i - 1, menuList.getString(i - 1), imageInProgress);
          img = imageNew;
        }
        menuList.append(bookmark.substring(equal + 1), img);
        i ++;
      }
      // If no chapter starts past maxpos, the last chapter is marked in progress unless maxpos
      // equals the book's total length.
      if (img != imageNew && maxPosition != controller.totalLen) {
        menuList.set(i - 1, menuList.getString(i - 1), imageInProgress);
      }
      // A position past every chapter start selects the last chapter.
      if (position >= 0) {
        menuList.setSelectedIndex(i - 1, true);
      }
    } else {
      menuList.removeCommand(cmdBack);
      String book;
      while ((book = getProp(i + ".label")) != null) {
        String bookPrefix = i + ".";
        Image img;
        // No saved pos means new; a read span (to minus from) equal to maxpos means finished.
        if (getProp(bookPrefix + "pos") == null) {
          img = imageNew;
        } else if (getInt(bookPrefix + "to", 0) - getInt(bookPrefix + "from", 0) == getInt(bookPrefix + "maxpos", 0)) {
          img = imageDone;
        } else {
          img = imageInProgress;
        }
        menuList.append(book, img);
        i ++;
      }
      if (menuList.size() > 0) {
        menuList.setTitle(libraryTitle);
      } else {
        menuList.setTitle(emptyLibraryTitle);
        menuList.removeCommand(cmdOpen);
      }
    }
  }

  public static void putInt(String name, int value) {
    putProp(name, "" + value);
  }

  /**
   * Replaces the text after the first "\nname=" up to the next newline, appends a new entry when
   * the name is absent, and removes the whole entry when value is null. Example: "\na=1\nb=2\n"
   * with ("a","5") becomes "\na=5\nb=2\n"; a null value for an absent name changes nothing.
   */
  public static void putProp(String name, String value) {
    String lbl = "\n" + name + '=';
    int idx = propsText.indexOf(lbl);
    if (idx == -1) {
      if (value != null) {
        propsText = propsText + lbl + value + '\n';
      }
    } else {
      if (value == "t") {
        value = null;
      }
      // Searching from idx+1 skips the newline that opens the entry; removal keeps the newline at
      // eolIdx, which then opens the next entry.
      int eolIdx = propsText.indexOf("\n", idx + 1);
      if (value == null) {
        propsText = propsText.substring(0, idx) + propsText.substring(eolIdx);
      } else {
        propsText = propsText.substring(0, idx + lbl.length()) + value + propsText.substring(eolIdx);
      }
    }
  }

  /**
   * Throws NumberFormatException if the stored value is not a decimal integer.
   */
  public static int getInt(String name, int defaultValue) {
    String s = getProp(name);
    if (s != null) {
      defaultValue = Integer.parseInt(s);
    }
    return defaultValue;
  }

  public static String getProp(String name) {
    String lbl = "\n" + name + "=";
    String result = null;
    int i = propsText.indexOf(lbl);
    if (i != -1) {
      i += lbl.length();
      // Relies on every value being followed by a newline in propsText.
      int j = propsText.indexOf("\n", i);
      result = propsText.substring(i, j);
    }
    return result;
  }

  /**
   * Writes the whole settings string as one UTF record with ID 1, adding it the first time.
   * Nothing is written when the store is closed or the "norms" prop is set, and errors are
   * ignored. With close true the store is released, so later calls write nothing until startApp
   * reopens it.
   */
  public static void persist(boolean close) {
    try {
      if (recordStore != null && getProp("norms") == null) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(propsText);
        byte[] data = baos.toByteArray();
        if (recordStore.getNextRecordID() == 1) {
          recordStore.addRecord(data, 0, data.length);
        } else {
          recordStore.setRecord(1, data, 0, data.length);
        }
        if (close) {
          recordStore.closeRecordStore();
          recordStore = null;
        }
      }
    } catch (Exception e) {
    }
  }

  String text;
  int textPos;

  private void setText(char[] txt) {
    text = new String(txt);
    textPos = 0;
  }

  /**
   * Returns successive lines without their newline and null once the text is used up; after the
   * last line, text is set to null.
   */
  private String nextLine() {
    String result = null;
    int textLen = text != null ? text.length() : 0;
    if (text != null && textPos < textLen) {
      int nextEol = text.indexOf('\n', textPos);
      if (nextEol == -1) {
        nextEol = textLen;
      }
      result = text.substring(textPos, nextEol);
      if (nextEol >= text.length()) {
        text = null;
      } else {
        textPos = nextEol + 1;
      }
    }
    return result;
  }

  /**
   * Reads 16-bit big-endian chars until end of stream and discards the first one; fold drops '\r'.
   * Returns null when the resource is missing or reading fails other than at end of stream.
   */
  public char[] readResource(String name, boolean fold) {
    StringBuffer sb = new StringBuffer();
    try {
      InputStream is = getClass().getResourceAsStream(name);
      DataInputStream dis = new DataInputStream(is);
      dis.readChar();
      try {
        for (;;) {
          char ch = dis.readChar();
          if (!fold || ch != '\r') {
            sb.append(ch);
          }
        }
      } catch (EOFException e) {
      }
      is.close();
    } catch (Exception e) {
      return null;
    }
    char[] result = new char[sb.length()];
    sb.getChars(0, result.length, result, 0);
    return result;
  }

  /**
   * Returns null when the image can't be created.
   */
  public static Image loadImage(String imgSrc) {
    try {
      return Image.createImage(imgSrc);
    } catch (Exception e) {
    }
    return null;
  }

}
