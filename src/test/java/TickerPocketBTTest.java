/*
 * Runs TickerPocketBT phones on BlueCove's emulated radio, where every phone gets a Bluetooth
 * stack of its own. radioOn starts the in-process emulator server once for the class, and radioOff
 * stops it. phone() makes a new emulated stack and sets it as the default for threads without one,
 * then starts the MIDlet. relay() builds on phone() and returns once the relay has its notifier.
 * The tests cover switching transport, syncing through a second phone's relay, error replies and
 * stopping the relay.
 */
import static org.junit.Assert.*;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import javax.microedition.lcdui.Form;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Phones on BlueCove's emulated radio: each device() is a new one, used by threads with none. */
public class TickerPocketBTTest extends PhoneTest {
  @BeforeClass public static void radioOn() {
    EmulatorTestsHelper.startInProcessServer();
    // The test thread, like the threads the phones start, uses the newest device.
    BlueCoveImpl.useThreadLocalBluetoothStack();
    // Releasing leaves the test thread with no stack bound, so its later calls fall back on the
    // default that phone() sets.
    BlueCoveImpl.releaseThreadBluetoothStack();
  }
  @AfterClass public static void radioOff() { EmulatorTestsHelper.stopInProcessServer(); }

  static TickerPocketBT phone() throws Exception {
    // A one-element array carries the stack ID out of the lambda, which runs on another thread;
    // join() ensures it was written before it is read.
    Object[] id = new Object[1];
    EmulatorTestsHelper.runNewEmulatorStack(() -> {
      try { id[0] = BlueCoveImpl.getThreadBluetoothStackID(); } catch(Exception e) { throw new RuntimeException(e); }
    }).join();
    // From here every thread without a stack of its own, the test thread included, uses the new
    // device.
    BlueCoveImpl.setDefaultThreadBluetoothStackID(id[0]);
    // Keeps MicroEmulator from destroying the phone started before.
    MIDletBridge.setCurrentMIDlet(null);
    return start(TickerPocketBT.class);
  }
  // A phone whose relay the user started from its dashboard.
  static TickerPocketBT relay() throws Exception {
    TickerPocketBT m = phone();
    m.showDashboard();
    open(m, "bt_relay");
    // Returns only after the relay has set its notifier, so the relay is up before a client phone
    // looks for it.
    until(() -> m.relay.notifier != null);
    return m;
  }

  @Test public void loginFormCommandSwitchesTheTransport() throws Exception {
    TickerPocketBT m = phone();
    until(() -> current(m) == m.authForm);
    command(m, m.btCommand, m.authForm);
    assertEquals("Login and synchronization will use a nearby paired TickerPocket relay.", notice(m));
    assertTrue(m.viaBluetooth);
    assertEquals("Use direct HTTP", m.btCommand.getLabel());
  }

  @Test public void dashboardRowSwitchesTheTransport() throws Exception {
    TickerPocketBT m = phone();
    m.showDashboard();
    open(m, "bt_transport");
    // The trailing newline makes the check match the whole row value, not the start of a longer
    // one.
    assertTrue(dashboard(m).contains("Sync transport: Bluetooth\n"));
  }

  @Test public void anotherPhoneLogsInAndSynchronizesThroughTheRelay() throws Exception {
    TickerPocketBT relay = relay();
    TickerPocketBT m = phone();
    m.viaBluetooth = true;
    login(m, "anna", 0, () -> "anna-pass");
    assertTrue(dashboard(m).startsWith("Checking account\nEUR 1,204.50\n"));
    // Opening the row again on a running relay stops it: the field is cleared and the dashboard
    // offers to start it anew.
    open(relay, "bt_relay");
    until(() -> relay.relay == null && dashboard(relay).contains("Start Bluetooth relay"));
  }

  @Test public void upstreamFailureReachesThePhoneAsAnError() throws Exception {
    TickerPocketBT relay = relay();
    // With the upstream at port 1 on the loopback address, the relay's HTTP call fails, and the
    // phone must get that back as an ERR reply.
    relay.url = "http://127.0.0.1:1/";
    TickerPocketBT m = phone();
    m.viaBluetooth = true;
    m.username = "anna";
    assertEquals("ERR|Relay HTTP failed", m.transportPost("action=check_user&username=anna"));
    assertEquals("ERR|Relay HTTP failed", m.transportSnapshot("action=snapshot&username=anna&token=x"));
    // No package was committed, so the active bank stays empty.
    assertEquals("", m.store.activeBank());
    relay.relay.stop();
  }

  @Test public void noRelayListening() throws Exception {
    TickerPocketBT m = phone();
    until(() -> current(m) == m.authForm);
    Form username = m.authForm;
    m.viaBluetooth = true;
    ((javax.microedition.lcdui.TextField) username.get(0)).setString("anna");
    command(m, m.nextCommand, username);
    assertEquals("Encrypted Bluetooth relay not found", notice(m));
    assertEquals(username, current(m));
    assertNull(m.store.loadRows());
  }

  @Test public void logOutAndExitStopTheRelay() throws Exception {
    TickerPocketBT m = relay();
    // Each relay is held in a local because logout and destroyApp may clear or replace m.relay
    // while the test still checks that instance's running flag.
    TPBluetoothRelay first = m.relay;
    open(m, "logout");
    until(() -> !first.running);
    m.showDashboard();
    open(m, "bt_relay");
    TPBluetoothRelay second = m.relay;
    m.destroyApp(true);
    until(() -> !second.running);
  }
}
