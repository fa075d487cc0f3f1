/*
 * Base for the build tests. Once per JVM it starts the local KontoServer on a free port with a
 * copy of stubs/konto.txt, and writes a JAD whose TickerPocket-URL points at that server. Before
 * each test it wipes the MicroEmulator state. Tests launch a build headless with start, act
 * through command and wait with until, which polls the current Displayable; login, dashboard and
 * open chain these steps into the usual flows.
 */
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the builds inside MicroEmulator, in-process, against the Konto stand-in on a free port. */
public abstract class PhoneTest {
  /**
   * The server is given a copy under target, so the data in stubs stays untouched.
   */
  static final Path data = Path.of("target/konto-test.txt"), jad = Path.of("target/test.jad");
  static int port;

  @BeforeClass public static void startStandIn() throws Exception {
    // port is static, so later test classes in the same JVM reuse the running server.
    if(port != 0) return;
    // Binding port 0 and then closing the socket picks a free port for the server.
    try(ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
    Files.copy(Path.of("stubs/konto.txt"), data, StandardCopyOption.REPLACE_EXISTING);
    // Only the URL line of the JAD changes; every other property is kept.
    Files.writeString(jad, Files.readString(Path.of("TickerPocket.jad"))
        .replaceAll("TickerPocket-URL: .*", "TickerPocket-URL: http://127.0.0.1:" + port + "/"));
    KontoServer.main(new String[] {"" + port, data.toString()});
  }

  // Each test gets a new phone: no RMS and no files.
  @Before public void newPhone() throws IOException {
    Path state = Path.of(System.getProperty("user.home"), ".microemulator");
    // Reverse order deletes files before their directories.
    if(Files.exists(state)) try(Stream<Path> all = Files.walk(state)) {
      all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }

  static <T extends MIDlet> T start(Class<T> build) {
    Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
        "--propertiesjad", jad.toString(), build.getName()});
    // Returns the MIDlet the emulator is running, cast to the build.
    return build.cast(MIDletBridge.getCurrentMIDlet());
  }
  static Displayable current(MIDlet m) { return Display.getDisplay(m).getCurrent(); }
  static void until(Callable<Boolean> condition) throws Exception {
    // Polls every 50 ms up to 400 times, about 20 seconds, then asserts once more, so a timeout
    // fails the test.
    for(int i = 0; i < 400 && !condition.call(); i++) Thread.sleep(50);
    assertTrue(condition.call());
  }
  static void command(MIDlet m, Command command, Displayable screen) {
    // Delivers the command as if the user had picked it on that screen.
    MIDletBridge.getMIDletAccess(m).getDisplayAccess().commandAction(command, screen);
  }
  // Waits for a notice, dismisses it and returns its text.
  static String notice(MIDlet m) throws Exception {
    until(() -> current(m) instanceof Alert);
    Alert alert = (Alert) current(m);
    command(m, Alert.DISMISS_COMMAND, alert);
    // Waits until the alert is gone, so the next step sees the screen that follows it.
    until(() -> current(m) != alert);
    return alert.getString();
  }

  /**
   * method indexes the method list, with password at 0; credential is called only once the
   * credential form is shown, so an email code can be fetched after it was sent.
   */
  static void login(TickerPocket m, String user, int method, Callable<String> credential) throws Exception {
    until(() -> m.authForm != null && current(m) == m.authForm);
    ((TextField) m.authForm.get(0)).setString(user);
    command(m, m.nextCommand, m.authForm);
    until(() -> current(m) == m.methodList);
    m.methodList.setSelectedIndex(method, true);
    command(m, List.SELECT_COMMAND, m.methodList);
    until(() -> m.authForm != null && current(m) == m.authForm);
    ((TextField) m.authForm.get(0)).setString(credential.call());
    command(m, m.loginCommand, m.authForm);
  }
  static String dashboard(TickerPocket m) throws Exception {
    until(() -> current(m) == m.dashboard);
    StringBuilder shown = new StringBuilder();
    // Each entry, already label and detail, is followed by a newline.
    for(int i = 0; i < m.dashboard.size(); i++) shown.append(m.dashboard.getString(i)).append('\n');
    return shown.toString();
  }
  static void open(TickerPocket m, String code) {
    // Selects the first row with the code; this relies on rows and the dashboard entries sharing
    // the same indexes.
    for(int i = 0; i < m.rows.size(); i++) if(((TPViewRow) m.rows.elementAt(i)).code.equals(code)) {
      m.dashboard.setSelectedIndex(i, true);
      command(m, List.SELECT_COMMAND, m.dashboard);
      return;
    }
    throw new AssertionError("no row " + code);
  }
}
