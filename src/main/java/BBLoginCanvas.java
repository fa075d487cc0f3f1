/*
 * The BlackBerry login on one Canvas, in three steps: 1 username, 2 method choice, 3 credential.
 * Typed characters build the entry (masked in step 3), FIRE or Enter submits it, and Back or
 * Escape goes one step back through the host.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps the whole login state in its fields and leaves every decision to the host: the show
 * methods set the step and make the canvas current, keyPressed edits or submits the entry, and
 * paint redraws from the fields alone.
 */
class BBLoginCanvas extends Canvas implements CommandListener {
  BBLoginHost host;
  /**
   * entry is the text being typed; user, kinds and labels serve step 2, while method and label
   * serve step 3.
   */
  String title, user, method, label, entry = "";
  String[] kinds, labels;
  /**
   * step is 1, 2 or 3; selected indexes both kinds and labels, which are parallel arrays.
   */
  int step, selected;
  Command backCommand = new Command("Back", Command.BACK, 1),
      exitCommand = new Command("Exit", Command.EXIT, 2),
      networkCommand = new Command("Network", Command.SCREEN, 3);

  BBLoginCanvas(BBLoginHost host, String title) {
    this.host = host; this.title = title;
    addCommand(backCommand); addCommand(exitCommand);
    // The network command is added only if the host offers a choice when the canvas is built;
    // commandAction treats any command it does not know as that one.
    if(host.bbHasNetworkChoice()) addCommand(networkCommand);
    setCommandListener(this);
  }
  void showUser(String username) { show(1, username); }
  void showMethods(String user, String[] kinds, String[] labels) {
    // The selection goes back to the first method each time the list is shown.
    this.user = user; this.kinds = kinds; this.labels = labels; selected = 0; show(2, "");
  }
  void showCredential(String method, String label) {
    this.method = method; this.label = label; show(3, "");
  }
  void show(int step, String entry) {
    // A null entry becomes empty, so keyPressed and paint can call length and append without
    // checks.
    this.step = step; this.entry = entry == null ? "" : entry;
    repaint(); host.bbDisplay().setCurrent(this);
  }

  protected void keyPressed(int key) {
    // Order matters: in steps 1 and 3, codes of 32 and up become text before any game action is
    // checked, so game actions only apply to other codes or in step 2. UP wraps, so 3 kinds with
    // selected 0 give (0 + 3 - 1) % 3 = 2.
    if(key == 8) { if(entry.length() > 0) entry = entry.substring(0, entry.length() - 1); }
    else if(key == 27) host.bbBack(step);
    else if(key == 10 || key == 13) submit();
    else if(key >= 32 && step != 2) entry += (char) key;
    else if(getGameAction(key) == FIRE) submit();
    else if(step == 2 && getGameAction(key) == UP) selected = (selected + kinds.length - 1) % kinds.length;
    else if(step == 2 && getGameAction(key) == DOWN) selected = (selected + 1) % kinds.length;
    // Repaints after every key, including ignored ones.
    repaint();
  }
  void submit() {
    // Step 2 submits the method kind rather than its visible label; step 3 sends the method saved
    // by showCredential.
    if(step == 1) host.bbSubmitUsername(entry);
    else if(step == 2) host.bbChooseMethod(kinds[selected]);
    else host.bbSubmitCredential(method, entry);
  }
  public void commandAction(Command command, Displayable source) {
    // The repaint in the last branch refreshes the route label on the bottom line.
    if(command == backCommand) host.bbBack(step);
    else if(command == exitCommand) host.bbExit();
    else { host.bbCycleNetwork(); repaint(); }
  }

  protected void paint(Graphics g) {
    // Lines are stacked by font height: the title at 0, the caption on the next line, then the
    // entry or the method list, with the network label on the last line.
    int height = g.getFont().getHeight(), y = 0;
    g.setColor(0xFFFFFF); g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0);
    g.drawString(title, 2, y, Graphics.TOP | Graphics.LEFT);
    String language = host.bbLanguage();
    // Index 0 is English, 1 German, 2 Dutch and 3 Polish, matching the order of both caption
    // arrays; any other language falls back to English.
    int i = "de".equals(language) ? 1 : "nl".equals(language) ? 2 : "pl".equals(language) ? 3 : 0;
    String caption = step == 3 ? label : step == 2 ? new String[] {"Login method for ",
        "Anmeldemethode f\u00fcr ", "Inlogmethode voor ", "Metoda logowania dla "}[i] + user
        : new String[] {"Username", "Benutzername", "Gebruikersnaam", "Nazwa u\u017cytkownika"}[i];
    g.drawString(caption, 2, y += height, Graphics.TOP | Graphics.LEFT);
    // The selected method gets a "> " marker and the others two spaces, so the labels stay
    // aligned.
    if(step == 2) for(int k = 0; k < labels.length; k++)
      g.drawString((k == selected ? "> " : "  ") + labels[k], 2, y += height, Graphics.TOP | Graphics.LEFT);
    else {
      StringBuffer shown = new StringBuffer(entry);
      // Only step 3 masks, with one asterisk per character; the step 1 username stays readable,
      // and both get a trailing underscore as a cursor.
      for(int k = 0; step == 3 && k < shown.length(); k++) shown.setCharAt(k, '*');
      g.drawString(shown.toString() + "_", 2, y += height, Graphics.TOP | Graphics.LEFT);
    }
    g.drawString(host.bbNetworkLabel(), 2, getHeight() - height, Graphics.TOP | Graphics.LEFT);
  }
}
