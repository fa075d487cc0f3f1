/*
 * Drives TickerPocketBB through its login canvas by calling keyPressed and its commands directly.
 * It checks what a user would see: the method labels, the step reached, the dashboard text and the
 * order of the network labels. Routes records the URL of every connection attempt, so the retry
 * across routes, and when it stops, can be checked.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class TickerPocketBBTest extends PhoneTest {
  /**
   * Each character goes in as its own key code, then code 10 submits; an empty string only
   * submits.
   */
  static void keys(TickerPocketBB m, String text) {
    for(char c : text.toCharArray()) m.bbLogin.keyPressed(c);
    m.bbLogin.keyPressed('\n');
  }
  static void step(TickerPocketBB m, int step) throws Exception {
    until(() -> current(m) == m.bbLogin && m.bbLogin.step == step);
  }

  @Test public void logInOnTheCanvasByKeys() throws Exception {
    TickerPocketBB m = start(TickerPocketBB.class);
    step(m, 1);
    keys(m, "");
    // An empty username is ignored, so no job starts.
    assertNull(m.job);
    keys(m, "anna");
    step(m, 2);
    assertEquals(Arrays.asList("Password", "Authenticator code", "Email code"), Arrays.asList(m.bbLogin.labels));
    // Submitting in step 2 without moving takes the first method, password.
    keys(m, "");
    step(m, 3);
    keys(m, "anna-pass");
    String shown = dashboard(m);
    assertTrue(shown, shown.startsWith("Checking account\n"));
    assertTrue(shown, shown.contains("Start Bluetooth relay") && shown.contains("Snapshot storage: Java RMS fallback"));
  }

  @Test public void emailCodeIsSentBeforeItIsAskedFor() throws Exception {
    TickerPocketBB m = start(TickerPocketBB.class);
    step(m, 1);
    keys(m, "cleo");
    step(m, 2);
    // DOWN moves from the first method to the second, which is email for cleo.
    m.bbLogin.keyPressed(m.bbLogin.getKeyCode(Canvas.DOWN));
    keys(m, "");
    step(m, 3);
    assertEquals("email", m.bbLogin.method);
    // The code is looked up only now, after the send has brought the canvas to step 3.
    keys(m, KontoServer.emailCodes.get("Cleo"));
    assertTrue(dashboard(m).contains("EUR 77.70"));
  }

  @Test public void backGoesOneStepBackThenExits() throws Exception {
    TickerPocketBB m = start(TickerPocketBB.class);
    step(m, 1);
    keys(m, "bert");
    step(m, 2);
    keys(m, "");
    step(m, 3);
    // Escape in step 3 and Back in step 2 each go one step back; Back in step 1 ends the MIDlet.
    m.bbLogin.keyPressed(27);
    step(m, 2);
    command(m, m.bbLogin.backCommand, m.bbLogin);
    step(m, 1);
    command(m, m.bbLogin.backCommand, m.bbLogin);
    until(() -> MIDletBridge.getCurrentMIDlet() != m);
  }

  @Test public void networkCommandCyclesTheRoutesOnABlackBerry() throws Exception {
    TickerPocketBB m = start(TickerPocketBB.class);
    // Forced on after start, so the labels cycle as they would on a BlackBerry.
    m.bbNetwork.blackberry = true;
    step(m, 1);
    ArrayList<String> labels = new ArrayList<>();
    // Six reads cover the five labels once and show the wrap back to the first.
    for(int i = 0; i < 6; i++) {
      labels.add(m.bbNetworkLabel());
      command(m, m.bbLogin.networkCommand, m.bbLogin);
    }
    assertEquals(Arrays.asList("Automatic", "Bluetooth relay", "Wi-Fi", "Direct TCP", "BES/MDS", "Automatic"), labels);
  }

  /** Records each route's URL; the route named by dead gets the URL in deadUrl. */
  public static class Routes extends TickerPocketBB {
    ArrayList<String> tried = new ArrayList<>();
    /**
     * A URL ending in dead is sent to deadUrl on port 1 instead, so that route fails.
     */
    String dead = ";interface=wifi", deadUrl = "http://127.0.0.1:1/";
    String connectionUrl(String endpoint) {
      String url = super.connectionUrl(endpoint);
      tried.add(url);
      return url.endsWith(dead) ? deadUrl : url;
    }
  }
  @Test public void aFailedRouteIsRetriedOnTheNext() throws Exception {
    Routes m = start(Routes.class);
    m.bbNetwork.blackberry = true;
    // Wi-Fi fails and direct TCP answers, so BES/MDS is never tried.
    byte[] reply = m.securePostBytes(m.url, "action=check_user&username=bert", 100, true);
    assertEquals("OK|password", new String(reply));
    assertEquals(Arrays.asList(m.url + ";interface=wifi", m.url + ";deviceside=true"), m.tried);
    m.tried.clear();
    // A URL without a scheme makes the attempt fail with a runtime exception, which is not
    // retried.
    m.deadUrl = "no scheme";
    assertThrows(RuntimeException.class, () -> m.securePostBytes(m.url, "action=x", 100, true));
    assertEquals(1, m.tried.size());
    m.tried.clear();
    m.deadUrl = "http://127.0.0.1:1/";
    // With cancelled set, the first failed route ends the request as an IOException.
    m.cancelled = true;
    assertThrows(java.io.IOException.class, () -> m.securePostBytes(m.url, "action=x", 100, true));
    assertEquals(1, m.tried.size());
  }

  @Test public void aNoticeWithoutParentReturnsToTheLoginCanvas() throws Exception {
    TickerPocketBB m = start(TickerPocketBB.class);
    step(m, 1);
    // A null parent hands the screen back to the canvas after the notice is dismissed.
    m.showNotice("Bluetooth relay", "failed", null);
    assertEquals("failed", notice(m));
    step(m, 1);
  }
}
