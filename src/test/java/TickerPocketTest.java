import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Vector;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

public class TickerPocketTest extends PhoneTest {
  @Test public void passwordLoginShowsTheUsersRows() throws Exception {
    TickerPocket m = start(TickerPocket.class);
    login(m, "anna", 0, () -> "anna-pass");
    String shown = dashboard(m);
    assertTrue(shown, shown.startsWith("Checking account\nEUR 1,204.50\nSavings\nEUR 8,310.00\n"));
    assertTrue(m.store.readOne("TPLogin").startsWith("anna|"));
  }

  @Test public void authenticatorCodeLogin() throws Exception {
    TickerPocket m = start(TickerPocket.class);
    // The code is computed for the current 30-second step; the server also accepts the step before
    // and after it.
    login(m, "anna", 1, () -> KontoServer.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis() / 30000));
    assertTrue(dashboard(m).contains("Credit card"));
  }

  @Test public void emailCodeLogin() throws Exception {
    TickerPocket m = start(TickerPocket.class);
    // The server matches the typed name case-insensitively but keys email codes by the name in its
    // data file, hence Cleo here.
    login(m, "cleo", 1, () -> KontoServer.emailCodes.get("Cleo"));
    assertTrue(dashboard(m).contains("EUR 77.70"));
  }

  @Test public void synchronizeAgainAfterTheDataChanged() throws Exception {
    TickerPocket m = start(TickerPocket.class);
    login(m, "bert", 0, () -> "bert-pass");
    assertFalse(dashboard(m).contains("Bonds"));
    // The data file is restored in finally so later tests see the original rows. The server
    // rereads the file on each request, so the appended item shows up on the next sync.
    byte[] before = Files.readAllBytes(data);
    try {
      Files.writeString(data, "item|Bert|Bonds|EUR 500.00\n", StandardOpenOption.APPEND);
      open(m, "sync");
      until(() -> dashboard(m).contains("Bonds\nEUR 500.00"));
    } finally { Files.write(data, before); }
  }

  @Test public void openARowAndGoBack() throws Exception {
    TickerPocket m = start(TickerPocket.class);
    login(m, "bert", 0, () -> "bert-pass");
    dashboard(m);
    open(m, "row");
    // Opening a row shows a form titled with the row's label whose first item is its amount.
    until(() -> current(m) instanceof Form && "Wallet".equals(current(m).getTitle()));
    Form text = (Form) current(m);
    assertEquals("EUR 45.00", ((StringItem) text.get(0)).getText());
    command(m, m.backCommand, text);
    dashboard(m);
  }

  @Test public void logOutForgetsLoginAndPackage() throws Exception {
    TickerPocket m = start(TickerPocket.class);
    login(m, "bert", 0, () -> "bert-pass");
    dashboard(m);
    open(m, "logout");
    until(() -> current(m) == m.authForm);
    assertNull(m.store.readOne("TPLogin"));
    assertEquals("", m.store.activeBank());
  }

  @Test public void cancelAJob() throws Exception {
    TickerPocket m = start(TickerPocket.class);
    // Port 0 binds a free port. This socket never accepts or answers, so the login request hangs
    // until it is cancelled.
    try(ServerSocket silent = new ServerSocket(0)) {
      m.url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
      until(() -> current(m) == m.authForm);
      Form username = m.authForm;
      ((TextField) username.get(0)).setString("anna");
      command(m, m.nextCommand, username);
      until(() -> current(m) != username);
      command(m, m.cancelCommand, current(m));
      until(() -> current(m) == username);
    }
    // Closing the socket ends the hanging request. After the pause the login form must still be
    // current, so the cancelled job's late failure must not change the screen.
    Thread.sleep(500);
    assertSame(m.authForm, current(m));
  }

  @Test public void unknownUserOrWrongPasswordStaysOnTheLogin() throws Exception {
    TickerPocket m = start(TickerPocket.class);
    until(() -> current(m) == m.authForm);
    ((TextField) m.authForm.get(0)).setString("nobody");
    command(m, m.nextCommand, m.authForm);
    assertEquals("Unknown user", notice(m));
    until(() -> current(m) == m.authForm);
    login(m, "anna", 0, () -> "wrong");
    assertEquals("Wrong login", notice(m));
    // After a wrong password the login form comes back titled with the username.
    until(() -> current(m) == m.authForm && m.authForm.getTitle().equals("anna"));
  }

  @Test public void storedLoginOpensTheDashboardAtStart() throws Exception {
    TickerPocket m = start(TickerPocket.class);
    login(m, "bert", 0, () -> "bert-pass");
    dashboard(m);
    // A second instance finds the stored login and goes straight to the dashboard.
    TickerPocket again = start(TickerPocket.class);
    assertTrue(dashboard(again).contains("Wallet"));
  }

  /**
   * Builds a package shaped like the server's: a PKT header whose item count is 1, plus the user's
   * name in Base64. It then adds one row x|y and an END line with the given row count and the
   * character length of everything before it. A valid package has endRows 2, the header plus one
   * item, so pkt("Bert", 2) commits and pkt("Bert", 3) is rejected.
   */
  static String pkt(String user, int endRows) {
    String rows = "PKT|1|5|9|1|" + Base64.getEncoder().encodeToString(user.getBytes()) + "\nx|y";
    return rows + "\nEND|" + endRows + "|" + rows.length() + "\n";
  }
  // A wrong END count, another user's package and an ERR reply leave the active bank as it was.
  static void checkRejectedPackages(TPStore store) {
    String meta = store.readOne("TPMeta");
    Vector rows = store.loadRows();
    // A count of 3 against 2 lines is a wrong END count; the next line commits Anna's package for
    // bert.
    assertEquals(TPStore.FAILED, store.commit(pkt("Bert", 3), "bert"));
    assertEquals(TPStore.FAILED, store.commit(pkt("Anna", 2), "bert"));
    // An ERR reply comes back as its text without the newline instead of FAILED.
    assertEquals("ERR|Session expired", store.commit("ERR|Session expired\n", "bert"));
    assertEquals(meta, store.readOne("TPMeta"));
    assertEquals(rows, store.loadRows());
  }
  @Test public void rejectedPackagesLeaveTheActiveBank() throws Exception {
    TickerPocket m = start(TickerPocket.class);
    login(m, "bert", 0, () -> "bert-pass");
    dashboard(m);
    checkRejectedPackages(m.store);
    // A valid package makes commit return null, and its item becomes the row at index 1.
    assertNull(m.store.commit(pkt("Bert", 2), "bert"));
    assertEquals("x|y", m.store.loadRows().elementAt(1));
  }
}
