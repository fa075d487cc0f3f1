/*
 * Runs a Bluetooth RFCOMM server that lets a paired phone use this phone's connection. Each
 * accepted client sends one length-prefixed request, which is passed to the owner's relayHttpPost,
 * and gets the reply back in the same framing before the link is closed. Clients are served one at
 * a time on the thread that calls run. The volatile running flag is shared with stop, which clears
 * it and closes the notifier from another thread to end the accept loop.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

class TPBluetoothRelay implements Runnable {
  TickerPocketBT owner;
  volatile boolean running = true;
  StreamConnectionNotifier notifier;

  TPBluetoothRelay(TickerPocketBT owner) { this.owner = owner; }

  public void run() {
    try {
      LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
      notifier = (StreamConnectionNotifier) Connector.open(
          "btspp://localhost:" + TickerPocketBT.SERVICE_UUID +
          ";name=TickerPocketSync;authenticate=true;encrypt=true");
      while(running) {
        StreamConnection con = null;
        try {
          // Blocks until a client connects. Closing the notifier from stop makes this throw, and
          // the running check then keeps that from showing a failure notice.
          con = notifier.acceptAndOpen();
          if(running) proxy(con);
        } catch(Throwable t) {
          if(running) owner.showNotice("Bluetooth relay",
              "A relay request failed; the service is still listening.",
              owner.dashboard);
        } finally {
          if(con != null) try {con.close();} catch(Exception ignored) {}
        }
      }
    } catch(Throwable t) {
      running = false;
      owner.showNotice("Bluetooth relay",
          "This phone could not open the paired RFCOMM service.", owner.dashboard);
    } finally {
      if(notifier != null) try {notifier.close();} catch(Exception ignored) {}
      notifier = null;
      running = false;
    }
  }

  // Frame = uint32 big-endian length + UTF-8 request/response.
  void proxy(StreamConnection con) throws IOException {
    InputStream in = null;
    OutputStream out = null;
    try {
      in = con.openInputStream();
      int length = TickerPocketBT.readLength(in);
      // Requests are capped at 16 KB.
      if(length < 1 || length > 16384) throw new IOException("request length");
      byte[] request = TickerPocketBT.readFully(in, length);
      if(request == null) throw new IOException("request incomplete");
      String reply = owner.relayHttpPost(TickerPocketBT.utf8(request));
      // A failed upstream call still gets a framed reply, so the client reads an error row instead
      // of a dropped link. This one is 21 bytes, so its header is 00 00 00 15.
      if(reply == null) reply = "ERR|Relay HTTP failed";
      byte[] payload = TickerPocketBT.utf8(reply);
      out = con.openOutputStream();
      TickerPocketBT.writeLength(out, payload.length);
      out.write(payload);
      out.flush();
    } finally {
      if(in != null) try {in.close();} catch(Exception ignored) {}
      if(out != null) try {out.close();} catch(Exception ignored) {}
    }
  }

  void stop() {
    running = false;
    if(notifier != null) try {notifier.close();} catch(Exception ignored) {}
  }
}
