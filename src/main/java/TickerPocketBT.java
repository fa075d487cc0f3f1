/*
 * Adds a Bluetooth transport. When viaBluetooth is set, requests are framed and sent to a nearby
 * paired phone that runs TPBluetoothRelay. When this phone is the relay, it starts that server on
 * its own thread instead. The two sides find each other through SERVICE_UUID and exchange frames
 * made of a 4-byte big-endian length followed by UTF-8 text, using the static helpers at the end.
 * Login-form commands and dashboard rows toggle the transport and start or stop the relay.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class TickerPocketBT extends TickerPocket {
  /**
   * The relay puts this value in its server URL and clients look it up with selectService, so both
   * phones must use the same string.
   */
  static final String SERVICE_UUID = "7a4b8d1e9c2f4a6b8d0e112233445566";
  Command btCommand;
  boolean viaBluetooth;
  TPBluetoothRelay relay;

  void configureLoginTransport(Form form) {
    // A command's label is fixed when it is created, so a new command is built for every toggle.
    btCommand = new Command(viaBluetooth ? "Use direct HTTP"
        : "Use Bluetooth relay", Command.SCREEN, 3);
    form.addCommand(btCommand);
  }
  boolean handleTransportCommand(Command command, Displayable source) {
    if(command != btCommand) return false;
    viaBluetooth = !viaBluetooth;
    if(source instanceof Form) {
      Form form = (Form) source;
      // The old command is removed before the new one is added, so the form never shows both
      // labels.
      form.removeCommand(btCommand);
      configureLoginTransport(form);
      showNotice("Transport", viaBluetooth
          ? "Login and synchronization will use a nearby paired TickerPocket relay."
          : "Login and synchronization will use direct HTTP.", form);
    }
    return true;
  }
  void addTransportRows(Vector rows) {
    rows.addElement(new TPViewRow("bt_transport",
        "Sync transport: " + (viaBluetooth ? "Bluetooth" : "direct HTTP"),
        viaBluetooth ? "Paired relay phone supplies the connection"
                     : "This phone uses its own connection"));
    boolean active = relay != null && relay.running;
    rows.addElement(new TPViewRow("bt_relay", active ? "Stop Bluetooth relay"
        : "Start Bluetooth relay", active
        ? "This phone is sharing its WLAN/mobile connection"
        : "Let another paired phone synchronize through this one"));
  }
  boolean handleTransportCode(String code) {
    if("bt_transport".equals(code)) { viaBluetooth = !viaBluetooth; showDashboard(); return true; }
    if("bt_relay".equals(code)) {
      if(relay != null && relay.running) { relay.stop(); relay = null; showDashboard(); }
      else {
        // Starting the relay turns off Bluetooth transport, so this phone sends its own requests
        // directly while it is sharing.
        viaBluetooth = false; relay = new TPBluetoothRelay(this);
        new Thread(relay).start();
        showText("Bluetooth relay", "Relay starting. Pair the other phone, install the Bluetooth TickerPocket build there, choose Bluetooth transport, then log in or synchronize. Return to the dashboard to stop sharing.", 1);
      }
      return true;
    }
    // Logout stops the relay but returns false, so the logout itself is still handled by the
    // caller.
    if("logout".equals(code) && relay != null) { relay.stop(); relay = null; }
    return false;
  }
  String transportPost(String body) throws IOException {
    return !viaBluetooth ? super.transportPost(body) : bluetoothPost(body);
  }
  String transportSnapshot(String body) throws IOException {
    if(!viaBluetooth) return super.transportSnapshot(body);
    String value = bluetoothPost(body);
    // A missing reply or an ERR row is returned as an error without touching the store. Any other
    // reply is committed as a snapshot for the current username, and the commit's result is
    // returned.
    if(value == null || value.startsWith("ERR|")) return value == null
        ? "ERR|Bluetooth relay unavailable" : value;
    return store.commit(value, username);
  }
  String bluetoothPost(String body) {
    StreamConnection con = null; InputStream in = null; OutputStream out = null;
    // Every failure comes back as an ERR row; this method never throws.
    try {
      LocalDevice device = LocalDevice.getLocalDevice();
      // Looks up the relay by UUID and requires an authenticated, encrypted link. A null URL means
      // no such service was found.
      String service = device.getDiscoveryAgent().selectService(
          new UUID(SERVICE_UUID, false), ServiceRecord.AUTHENTICATE_ENCRYPT, false);
      if(service == null) return "ERR|Encrypted Bluetooth relay not found";
      con = (StreamConnection) Connector.open(service);
      out = con.openOutputStream();
      byte[] request = utf8(body);
      // The 16384-byte cap matches what the relay accepts.
      if(request.length < 1 || request.length > 16384)
        return "ERR|Bluetooth relay request invalid";
      writeLength(out, request.length); out.write(request); out.flush();
      in = con.openInputStream();
      int length = readLength(in);
      // Responses of up to 786432 bytes are accepted, the same total size the file store allows
      // for a snapshot.
      if(length < 0 || length > 786432)
        return "ERR|Bluetooth relay response invalid";
      byte[] response = readFully(in, length);
      if(response == null) return "ERR|Bluetooth relay response incomplete";
      return utf8(response);
    } catch(Throwable t) { return "ERR|Bluetooth relay unavailable"; }
    finally {
      if(in != null) try {in.close();} catch(Exception ignored) {}
      if(out != null) try {out.close();} catch(Exception ignored) {}
      if(con != null) try {con.close();} catch(Exception ignored) {}
    }
  }
  public void destroyApp(boolean unconditional) {
    if(relay != null) relay.stop();
    super.destroyApp(unconditional);
  }

  static void writeLength(OutputStream out, int length) throws IOException {
    // Writes the high byte first, so 300 becomes 00 00 01 2C.
    out.write((length >> 24) & 255); out.write((length >> 16) & 255);
    out.write((length >> 8) & 255); out.write(length & 255);
  }
  static int readLength(InputStream in) throws IOException {
    int b0 = in.read(), b1 = in.read(), b2 = in.read(), b3 = in.read();
    // Returns -1 if the stream ends before four bytes. A first byte of 128 or more gives a
    // negative value, which callers reject.
    return b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0 ? -1
        : (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
  }
  static byte[] readFully(InputStream in, int length) throws IOException {
    byte[] data = new byte[length]; int done = 0;
    while(done < length) { int n = in.read(data, done, length - done);
      // Returns null when the stream ends early. A length of 0 gives an empty array without
      // reading anything.
      if(n < 0) return null; done += n; }
    return data;
  }
}
