/*
 * The plain build and the base of the others. Login runs on Forms: username, then the methods
 * the Konto server reports for it, then the credential. Each request runs as a job on its own
 * thread behind a wait screen with Cancel. A login's session token is kept in RMS with the
 * username, and each synchronization streams the complete package into the store, whose active
 * package the dashboard lists. The builds change the store, the transport and the login screens
 * through the hooks that are empty here.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * One instance drives every screen, since all Forms and Lists report to commandAction; the login,
 * sync and dashboard fields below are shared between the UI thread and the job thread.
 */
public class TickerPocket extends MIDlet implements CommandListener {
  Display display;
  /**
   * lang is en, de, nl or pl; job names the kind of the latest job, so Cancel knows which screen
   * to return to.
   */
  String lang, url, username, token, loginMethod, job;
  /**
   * hasTotp and hasEmail come from the CHECK reply; secure is true for an https URL and makes post
   * demand an HttpsConnection.
   */
  boolean hasTotp, hasEmail, secure;
  /**
   * Set by Cancel on the UI thread and polled by the job thread on every byte read, hence
   * volatile.
   */
  volatile boolean cancelled;
  TPStore store;
  Form authForm;
  List methodList, dashboard;
  /**
   * methodKinds runs parallel to the methodList entries and rows to the dashboard entries, so a
   * selected index maps straight to its item.
   */
  Vector methodKinds, rows;
  /**
   * Where Back on a text screen leads: 1 goes to the dashboard, any other value to the username
   * form.
   */
  int textBack;
  Command exitCommand = new Command("Exit", Command.EXIT, 1),
      nextCommand = new Command("Next", Command.OK, 1),
      loginCommand = new Command("Login", Command.OK, 1),
      backCommand = new Command("Back", Command.BACK, 1),
      cancelCommand = new Command("Cancel", Command.CANCEL, 1);

  public void startApp() {
    // startApp runs again after a pause; a display that is already set means the app is already
    // running.
    if(display != null) return;
    display = Display.getDisplay(this);
    String locale = System.getProperty("microedition.locale");
    locale = locale == null ? "" : locale.toLowerCase();
    // Only the prefix counts, so de-AT gives de; any other locale gives English.
    lang = locale.startsWith("de") ? "de" : locale.startsWith("nl") ? "nl"
        : locale.startsWith("pl") ? "pl" : "en";
    url = getAppProperty("TickerPocket-URL");
    secure = url != null && url.startsWith("https:");
    store = new TPStore();
    // Builds get to prepare the store before it is first read.
    prepareStore();
    // The login sits in its own record store, untouched by clearCache.
    String login = store.readOne("TPLogin");
    if(login == null) { showUsername(); return; }
    // The stored value is username|token; splitting at the last bar keeps any bar inside the
    // username.
    int bar = login.lastIndexOf('|');
    username = login.substring(0, bar);
    token = login.substring(bar + 1);
    // A stored login opens the dashboard directly, without a new login or a sync.
    showDashboard();
  }
  public void pauseApp() {}
  public void destroyApp(boolean unconditional) { notifyDestroyed(); }

  String tr(String en, String de, String nl, String pl) {
    return "de".equals(lang) ? de : "nl".equals(lang) ? nl : "pl".equals(lang) ? pl : en;
  }

  void showUsername() {
    // Clearing methodList makes loginBackDisplay return this form.
    methodList = null;
    // Prefilled with the last username, which is null on the first run; at most 64 characters.
    authForm = screen("TickerPocket", new TextField(tr("Username", "Benutzername",
        "Gebruikersnaam", "Nazwa u\u017cytkownika"), username, 64, TextField.ANY), nextCommand);
    authForm.addCommand(exitCommand);
    configureLoginTransport(authForm);
  }
  void showMethods() {
    methodKinds = new Vector();
    // Password is always offered and always first, and login in PhoneTest selects methods by this
    // index.
    methodKinds.addElement("password");
    if(hasTotp) methodKinds.addElement("totp");
    if(hasEmail) methodKinds.addElement("email");
    // Clearing authForm makes loginBackDisplay return the list, so a failed email request goes
    // back to it.
    authForm = null;
    methodList = new List(username, List.IMPLICIT);
    for(int i = 0; i < methodKinds.size(); i++)
      methodList.append(credentialLabel((String) methodKinds.elementAt(i)), null);
    methodList.addCommand(backCommand);
    methodList.setCommandListener(this);
    display.setCurrent(methodList);
  }
  void showCredential(String loginMethod) {
    this.loginMethod = loginMethod;
    // Every method uses a masked field.
    authForm = screen(username, new TextField(credentialLabel(loginMethod), "", 64,
        TextField.PASSWORD), loginCommand);
    authForm.addCommand(backCommand);
  }

  String credentialLabel(String loginMethod) {
    // Anything other than password or totp gets the email label.
    return "password".equals(loginMethod)
        ? tr("Password", "Passwort", "Wachtwoord", "Has\u0142o")
        : "totp".equals(loginMethod)
        ? tr("Authenticator code", "Authenticator-Code", "Authenticatorcode",
             "Kod uwierzytelniaj\u0105cy")
        : tr("Email code", "E-Mail-Code", "E-mailcode", "Kod e-mail");
  }

  // The login steps of the forms here and, through BBLoginHost, of the BlackBerry canvas.
  public void bbSubmitUsername(String value) {
    // An empty entry is ignored and the stored username is kept.
    if(value.length() == 0) return; username = value;
    // enc form-encodes the username, so characters such as & cannot split the body.
    beginJob("CHECK", "action=check_user&username=" + enc(username),
        tr("Checking Konto...", "Konto wird gepr\u00fcft...", "Konto controleren...",
           "Sprawdzanie Konta..."));
  }
  public void bbChooseMethod(String value) {
    // Email goes through sendEmailCode instead of going straight to the credential step.
    if("email".equals(value)) sendEmailCode(); else showCredential(value);
  }
  public void bbSubmitCredential(String loginMethod, String value) {
    if(value.length() == 0) return; this.loginMethod = loginMethod;
    // Any method other than password or totp is sent as email_code, matching credentialLabel's
    // default.
    String field = "password".equals(loginMethod) ? "password"
        : "totp".equals(loginMethod) ? "totp" : "email_code";
    beginJob("LOGIN", "action=login&username=" + enc(username) + "&" + field + "=" + enc(value),
        tr("Logging in...", "Anmeldung...", "Inloggen...", "Logowanie..."));
  }
  void sendEmailCode() {
    beginJob("EMAIL", "action=send_email_code&username=" + enc(username),
        tr("Sending code...", "Code wird gesendet...", "Code verzenden...",
           "Wysy\u0142anie kodu..."));
  }
  void sync() {
    beginJob("SYNC", "action=snapshot&username=" + enc(username) + "&token=" + enc(token),
        tr("Synchronizing...", "Synchronisierung...", "Synchroniseren...", "Synchronizacja..."));
  }

  void beginJob(final String kind, final String body, String waitText) {
    // Resetting cancelled here lets a new job run after an earlier one was cancelled.
    cancelled = false; job = kind;
    screen("TickerPocket", new StringItem(null, waitText), cancelCommand);
    new Thread() {
      public void run() {
        String reply;
        // SYNC streams straight into the store and yields null or a message, while the other kinds
        // return the reply text; any throwable becomes an ERR| reply, so endJob always gets text
        // or null.
        try { reply = "SYNC".equals(kind) ? transportSnapshot(body) : transportPost(body); }
        catch(Throwable t) { reply = "ERR|" + (t.getMessage() == null ? t.toString() : t.getMessage()); }
        // A cancelled job's reply is dropped, because Cancel has already changed the screen.
        if(!cancelled) endJob(kind, reply);
      }
    }.start();
  }
  /**
   * Runs on the job thread. A login job whose reply does not start with OK| shows it as a notice
   * over the login screen in use.
   */
  void endJob(String kind, String reply) {
    // ERR| is stripped for display; other replies are shown whole.
    String text = reply != null && reply.startsWith("ERR|") ? reply.substring(4) : reply;
    if("SYNC".equals(kind)) {
      // null means the package was stored; anything else leaves the old one on the dashboard.
      showDashboard();
      if(reply != null) showNotice("TickerPocket", text, dashboard);
    } else if(!reply.startsWith("OK|")) showNotice("TickerPocket", text, loginBackDisplay());
    else if("CHECK".equals(kind)) {
      // A substring search anywhere in the reply, so OK|password,totp sets hasTotp; index 0 cannot
      // match, since the reply starts with OK|.
      hasTotp = reply.indexOf("totp") > 0; hasEmail = reply.indexOf("email") > 0;
      showMethods();
    } else if("EMAIL".equals(kind)) showCredential("email");
    else {
      // The token is everything after OK|; it is saved with the username before the first sync, so
      // a restart skips the login.
      token = reply.substring(3);
      store.writeOne("TPLogin", username + "|" + token);
      sync();
    }
  }

  String transportPost(String body) throws IOException {
    // Login replies are capped at 16384 bytes and can be cancelled; other exceptions are rewrapped
    // as IOException with the same message.
    try { return TPStore.text(securePostBytes(url, body, 16384, true)); }
    catch(IOException e) { throw e; }
    catch(Exception e) { throw new IOException(e.getMessage()); }
  }
  String transportSnapshot(String body) throws IOException {
    return rawSnapshot(url, body, true);
  }
  // What the Bluetooth relay passes on: a reply as large as a package, or null on any failure.
  String relayHttpPost(String body) {
    // Not interruptible, so Cancel does not stop it.
    try { return TPStore.text(securePostBytes(url, body, 786432, false)); }
    catch(Throwable t) { return null; }
  }
  byte[] securePostBytes(String endpoint, String body, int maxBytes, boolean interruptible) throws Exception {
    // Here the TLS requirement is simply the secure flag of the configured URL.
    return rawPostBytes(endpoint, body, maxBytes, interruptible, secure);
  }
  /**
   * The connection returned by post has already sent the request and received a 200 status.
   */
  byte[] rawPostBytes(String endpoint, String body, int maxBytes, boolean interruptible, boolean requiredTls) throws Exception {
    HttpConnection con = post(endpoint, body, requiredTls);
    InputStream in = null;
    try {
      in = con.openInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int c;
      while((c = in.read()) >= 0) {
        // Checked before each byte, so Cancel also stops a long reply.
        if(interruptible && cancelled) throw new IOException("Cancelled");
        // The size test comes before the write, so a reply of exactly maxBytes passes and one byte
        // more fails.
        if(out.size() >= maxBytes) throw new IOException("Reply too large");
        out.write(c);
      }
      return out.toByteArray();
    } finally { TPStore.close(in); con.close(); }
  }
  String rawSnapshot(String endpoint, String body, boolean interruptible) throws IOException {
    // The package is checked against the logged-in username.
    HttpConnection con = post(endpoint, body, secure);
    InputStream in = null;
    try {
      final InputStream reply = in = con.openInputStream();
      // A cancelled interruptible download ends in a failed commit, so nothing is activated.
      return store.commitStream(!interruptible ? reply : new InputStream() {
        public int read() throws IOException {
          if(cancelled) throw new IOException("Cancelled");
          return reply.read();
        }
      }, username);
    } finally { TPStore.close(in); con.close(); }
  }
  HttpConnection post(String endpoint, String body, boolean requiredTls) throws IOException {
    // Builds may change the address through connectionUrl.
    HttpConnection con = (HttpConnection) Connector.open(connectionUrl(endpoint));
    // On an IOException the connection is closed before the exception is rethrown; on success the
    // caller must close it.
    try {
      // The TLS check comes before anything is written, so the body is not sent over plain HTTP
      // when TLS is required.
      if(requiredTls && !(con instanceof HttpsConnection))
        throw new IOException("HTTPS is required");
      con.setRequestMethod(HttpConnection.POST);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream out = con.openOutputStream();
      out.write(body.getBytes("UTF-8"));
      out.close();
      // Any status other than 200 fails, including redirects.
      if(con.getResponseCode() != 200) throw new IOException("HTTP " + con.getResponseCode());
      return con;
    } catch(IOException e) { con.close(); throw e; }
  }
  String connectionUrl(String endpoint) { return endpoint; }

  /**
   * Rebuilds rows and the List from the active bank each time, so a new package or a logout shows
   * at once.
   */
  void showDashboard() {
    rows = new Vector();
    Vector data = store.loadRows();
    for(int i = 0; data != null && i < data.size(); i++) {
      String row = (String) data.elementAt(i);
      // A data row splits at its first bar, so Cash|EUR 5|x gives label Cash and detail EUR 5|x; a
      // row without a bar has an empty detail.
      int bar = row.indexOf('|');
      // Header and trailer rows are skipped.
      if(!row.startsWith("PKT|") && !row.startsWith("END|"))
        rows.addElement(new TPViewRow("row", bar < 0 ? row : row.substring(0, bar),
            bar < 0 ? "" : row.substring(bar + 1)));
    }
    // The action rows follow the data rows: sync first, then any rows the build adds, then logout.
    rows.addElement(new TPViewRow("sync", tr("Synchronize", "Synchronisieren", "Synchroniseren",
        "Synchronizuj"), store.available() + " bytes free"));
    addTransportRows(rows);
    rows.addElement(new TPViewRow("logout", tr("Log out", "Abmelden", "Uitloggen", "Wyloguj"),
        username));
    dashboard = new List("TickerPocket", List.IMPLICIT);
    for(int i = 0; i < rows.size(); i++) {
      TPViewRow row = (TPViewRow) rows.elementAt(i);
      // Each entry shows the label and the detail on two lines.
      dashboard.append(row.label + "\n" + row.detail, null);
    }
    dashboard.addCommand(exitCommand);
    dashboard.setCommandListener(this);
    display.setCurrent(dashboard);
  }
  /**
   * Rows that are not an action open their detail as text, with Back returning to the dashboard.
   */
  void open(TPViewRow row) {
    // The build's rows are handled first.
    if(handleTransportCode(row.code)) return;
    if("sync".equals(row.code)) sync();
    else if("logout".equals(row.code)) {
      // Logout removes the saved login and every package, then returns to the username form.
      TPStore.delete("TPLogin"); store.clearCache(); showUsername();
    } else showText(row.label, row.detail, 1);
  }

  /**
   * Dispatch order matters. Next and Login read the form's field, Back on the credential form
   * returns to the method list, and Back on a text screen follows textBack.
   */
  public void commandAction(Command command, Displayable source) {
    // The build's commands are checked before the shared ones.
    if(handleTransportCommand(command, source)) return;
    if(command == exitCommand) destroyApp(true);
    else if(command == cancelCommand) {
      // The job thread sees the flag on its next read and fails; the screen changes now, without
      // waiting for it.
      cancelled = true;
      if("SYNC".equals(job)) showDashboard(); else display.setCurrent(loginBackDisplay());
    } else if(source == dashboard) open((TPViewRow) rows.elementAt(dashboard.getSelectedIndex()));
    else if(source == methodList) {
      if(command == backCommand) showUsername();
      else bbChooseMethod((String) methodKinds.elementAt(methodList.getSelectedIndex()));
    } else if(command == nextCommand) bbSubmitUsername(entry());
    else if(command == loginCommand) bbSubmitCredential(loginMethod, entry());
    else if(source == authForm) showMethods();
    else if(textBack == 1) showDashboard(); else showUsername();
  }
  /**
   * Reads the only item of the current login form.
   */
  String entry() { return ((TextField) authForm.get(0)).getString(); }

  // The form is complete before it is shown, so its item has the focus.
  Form screen(String title, Item item, Command command) {
    Form form = new Form(title);
    form.append(item);
    form.addCommand(command);
    form.setCommandListener(this);
    display.setCurrent(form);
    return form;
  }
  void showText(String title, String text, int back) {
    // Text screens reuse backCommand; textBack tells commandAction where it leads.
    textBack = back; screen(title, new StringItem(null, text), backCommand);
  }
  void showNotice(String title, String text, Displayable parent) {
    Alert alert = new Alert(title, text, null, AlertType.INFO);
    // FOREVER keeps the notice up until it is dismissed.
    alert.setTimeout(Alert.FOREVER);
    // With no parent, MIDP returns to the screen that was current before the alert.
    if(parent == null) display.setCurrent(alert); else display.setCurrent(alert, parent);
  }
  /**
   * authForm wins while a login form is set; showMethods clears it, so on the method step the list
   * is used.
   */
  Displayable loginBackDisplay() { return authForm != null ? authForm : methodList; }

  // Hooks for the builds.
  void prepareStore() {}
  /**
   * The base build adds no rows, handles no code or command, and leaves the login form as it is.
   */
  void addTransportRows(Vector rows) {}
  /**
   * Returning true means the build has handled the code, and the base does nothing more.
   */
  boolean handleTransportCode(String code) { return false; }
  void configureLoginTransport(Form form) {}
  boolean handleTransportCommand(Command command, Displayable source) { return false; }

  static String[] split(String value, char separator) {
    // Empty fields are kept: a||b gives a, an empty part and b, and there is always one more part
    // than there are separators.
    Vector parts = new Vector();
    int start = 0, at;
    while((at = value.indexOf(separator, start)) >= 0) {
      parts.addElement(value.substring(start, at)); start = at + 1;
    }
    parts.addElement(value.substring(start));
    return strings(parts);
  }
  static String[] strings(Vector values) {
    // Copies the vector into a String array of the same size and order.
    String[] out = new String[values.size()]; values.copyInto(out); return out;
  }
  static int parseInt(String value, int fallback) {
    // Null or non-numeric text gives the fallback.
    try { return Integer.parseInt(value); } catch(Exception e) { return fallback; }
  }
  static long parseLong(String value, long fallback) {
    try { return Long.parseLong(value); } catch(Exception e) { return fallback; }
  }
  // Base64 to UTF-8 text, as the PKT header carries the user; padding is skipped.
  static String b64(String value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int bits = 0, count = 0;
    for(int i = 0; i < value.length(); i++) {
      int digit = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
          .indexOf(value.charAt(i));
      // Characters outside the alphabet, such as = padding or line breaks, are skipped.
      if(digit < 0) continue;
      // Bits shifted past the top of the int are lost, but only the low bits under the mask are
      // ever used.
      bits = bits << 6 | digit; count += 6;
      // Each digit adds six bits, and a byte is written once eight are ready: QQ== gives 16, then
      // 16 << 6 | 16 = 1040 with 12 bits, and 1040 >> 4 & 255 = 65, the letter A. Bits left over
      // at the end are dropped.
      if(count >= 8) { count -= 8; out.write(bits >> count & 255); }
    }
    return TPStore.text(out.toByteArray());
  }
  static byte[] utf8(String value) {
    try { return value.getBytes("UTF-8"); } catch(Exception e) { return value.getBytes(); }
  }
  static String utf8(byte[] value) {
    try { return new String(value, "UTF-8"); } catch(Exception e) { return new String(value); }
  }
  // Form URL encoding of the UTF-8 bytes.
  static String enc(String value) {
    StringBuffer out = new StringBuffer();
    byte[] data = utf8(value);
    for(int i = 0; i < data.length; i++) {
      // Masking makes each byte 0 to 255 before it is tested.
      char c = (char) (data[i] & 255);
      // Letters, digits and - _ . * pass unchanged, a space becomes +, and every other byte
      // becomes %XX in upper case, so "a b/é" gives a+b%2F%C3%A9.
      if(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
          || "-_.*".indexOf(c) >= 0) out.append(c);
      else if(c == ' ') out.append('+');
      else out.append('%').append("0123456789ABCDEF".charAt(c >> 4))
          .append("0123456789ABCDEF".charAt(c & 15));
    }
    return out.toString();
  }
}
