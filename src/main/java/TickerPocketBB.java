/*
 * Adapts the application to BlackBerry devices in three ways. Login steps are shown on a lazily
 * built BBLoginCanvas, which calls back through the BBLoginHost methods. Network requests are
 * retried across the routes BBNetwork offers. Snapshots are kept in JSR-75 files when TPFileStore
 * finds a writable directory. Login moves from the username check to method choice to credential
 * entry, and the username and credential steps start a job through beginJob. The transport menu
 * gains a storage row after the inherited Bluetooth rows.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class TickerPocketBB extends TickerPocketBT implements BBLoginHost {
  final BBNetwork bbNetwork = new BBNetwork();
  BBLoginCanvas bbLogin;
  TPFileStore fileStore;

  void prepareStore() {
    // JSR-75 may be missing; on failure the default store is kept.
    try { fileStore = new TPFileStore(); store = fileStore; }
    catch(Throwable t) { fileStore = null; }
  }
  boolean usingFiles() { return fileStore != null && fileStore.usingFiles(); }
  BBLoginCanvas bb() {
    if(bbLogin == null) bbLogin = new BBLoginCanvas(this, "TickerPocket BB");
    return bbLogin;
  }
  void showUsername() {
    // Clears the inherited form and list references before the canvas shows the username step.
    authForm = null; methodList = null; bb().showUser(username);
  }
  void showMethods() {
    // kinds and labels are parallel, so the label at each index names the method kind at the same
    // index. Password is always offered first.
    Vector kinds = new Vector(); Vector labels = new Vector();
    kinds.addElement("password");
    labels.addElement(tr("Password", "Passwort", "Wachtwoord", "Has\u0142o"));
    if(hasTotp) {
      kinds.addElement("totp");
      labels.addElement(tr("Authenticator code", "Authenticator-Code",
          "Authenticatorcode", "Kod uwierzytelniaj\u0105cy"));
    }
    if(hasEmail) {
      kinds.addElement("email");
      labels.addElement(tr("Email code", "E-Mail-Code", "E-mailcode", "Kod e-mail"));
    }
    bb().showMethods(username, strings(kinds), strings(labels));
  }
  void showCredential(String loginMethod) {
    this.loginMethod = loginMethod; bb().showCredential(loginMethod, credentialLabel(loginMethod));
  }

  public Display bbDisplay() { return display; }
  public String bbLanguage() { return lang; }
  public void bbBack(int step) {
    // Step 3 returns to method choice, step 2 returns to username entry, and any other step exits
    // the application.
    if(step == 3) showMethods(); else if(step == 2) showUsername(); else destroyApp(true);
  }
  public void bbExit() { destroyApp(true); }
  public String bbNetworkLabel() {
    return viaBluetooth ? "Bluetooth relay" : bbNetwork.label();
  }
  public boolean bbHasNetworkChoice() { return bbNetwork.hasChoice() || bbBluetoothAvailable(); }
  public void bbCycleNetwork() {
    // Leaving Bluetooth selects mode 1 on BlackBerry devices and mode 0 otherwise. Bluetooth is
    // entered only from mode 0 with https set, so on a BlackBerry one press selects Bluetooth and
    // the next press gives mode 1. All other presses go to bbNetwork.cycle.
    if(viaBluetooth) { viaBluetooth = false;
      bbNetwork.mode = bbNetwork.blackberry ? 1 : 0; }
    else if(bbBluetoothAvailable() && bbNetwork.mode == 0 && bbNetwork.https)
      viaBluetooth = true;
    else bbNetwork.cycle();
  }
  boolean bbBluetoothAvailable() {
    // Probes for the JSR-82 class by name. Devices without it throw here and report false.
    try { Class.forName("javax.bluetooth.LocalDevice"); return true; }
    catch(Throwable ignoredOnNonBB) { return false; }
  }
  String connectionUrl(String endpoint) { return bbNetwork.url(endpoint); }
  byte[] securePostBytes(String endpoint, String body, int maxBytes, boolean interruptible) throws Exception {
    // Route settings follow the secure flag before the inherited request is made.
    bbNetwork.apply(secure); return super.securePostBytes(endpoint, body, maxBytes, interruptible);
  }
  byte[] rawPostBytes(String endpoint, String body, int maxBytes, boolean interruptible, boolean requiredTls) throws Exception {
    if(!bbNetwork.blackberry)
      return super.rawPostBytes(endpoint, body, maxBytes, interruptible, requiredTls);
    Exception last = null;
    try {
      // Each attempt index selects a route and the first success is returned. A cancelled
      // interruptible request or a failure that is not route-related is rethrown at once. The last
      // route error is thrown once every attempt has failed, and reset runs on every exit.
      for(int i = 0; i < bbNetwork.attempts(); i++) {
        bbNetwork.attempt(i);
        try {
          return super.rawPostBytes(endpoint, body, maxBytes, interruptible, requiredTls);
        } catch(Exception e) {
          last = e; if((interruptible && cancelled) || !BBNetwork.routeFailure(e)) throw e;
        }
      }
    } finally { bbNetwork.reset(); }
    throw last;
  }
  String rawSnapshot(String endpoint, String body, boolean interruptible) throws IOException {
    if(!bbNetwork.blackberry) return super.rawSnapshot(endpoint, body, interruptible);
    IOException last = null;
    try {
      for(int i = 0; i < bbNetwork.attempts(); i++) {
        bbNetwork.attempt(i);
        try {
          return super.rawSnapshot(endpoint, body, interruptible);
        } catch(IOException e) {
          // Here cancelled alone stops the retries, without an interruptible flag.
          last = e; if(cancelled || !BBNetwork.routeFailure(e)) throw e;
        }
      }
    } finally { bbNetwork.reset(); }
    throw last;
  }

  Displayable loginBackDisplay() { return bb(); }
  void showNotice(String title, String text, Displayable parent) {
    // A null parent falls back to the login canvas, so the notice always has a screen to return
    // to.
    super.showNotice(title, text, parent == null ? bb() : parent);
  }
  void addTransportRows(Vector rows) {
    super.addTransportRows(rows);
    rows.addElement(new TPViewRow("fs_status", "Snapshot storage: "
        + (usingFiles() ? "flash / memory card" : "Java RMS fallback"),
        usingFiles() ? "JSR-75 file storage is available"
                     : "No writable JSR-75 directory was exposed"));
  }
  boolean handleTransportCode(String code) {
    // Inherited codes are handled first; fs_status is the only one added here.
    if(super.handleTransportCode(code)) return true;
    if("fs_status".equals(code)) {
      showText("Snapshot storage",
          usingFiles() ? "Complete Pocket banks are stored in the BlackBerry file system. Konto login remains in private Java RMS."
                       : "No writable BlackBerry file directory was exposed, so complete Pocket banks safely use Java RMS.", 1);
      return true;
    }
    return false;
  }
}
