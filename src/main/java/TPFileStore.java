/*
 * Keeps two complete snapshot files, one per bank, in a folder on the memory card or in the
 * private file area. When no such folder can be opened, every operation falls back to the parent
 * store. A new snapshot is streamed into the bank that is not active and checked against its END
 * row, its row and byte counts and the expected user. Only then is it made active by writing the
 * TPMeta record, so a failed or partial download leaves the active bank untouched. Reads and
 * writes share the same limits on total size and row length.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/** Complete snapshots in JSR-75 files when a writable directory is present;
    otherwise the parent store is used. */
class TPFileStore extends TPStore {
  String root;

  TPFileStore() { root = findRoot(); }
  boolean usingFiles() { return root != null; }

  // Returns null when no writable directory is exposed; absence is normal.
  String findRoot() {
    // The memory card is preferred. The private directory is used only when the card property is
    // missing or empty.
    String root = System.getProperty("fileconn.dir.memorycard");
    if(root == null || root.length() == 0)
      root = System.getProperty("fileconn.dir.private");
    if(root == null || root.length() == 0) return null;
    if(!root.endsWith("/")) root += "/";
    root += "TickerPocket/";
    FileConnection dir = null;
    try {
      dir = (FileConnection) Connector.open(root, Connector.READ_WRITE);
      if(!dir.exists()) dir.mkdir();
      // mkdir may fail without throwing, so existence and directory type are checked again. root
      // stays null, and files are not used, unless both hold.
      return dir.exists() && dir.isDirectory() ? root : null;
    } catch(Throwable t) { return null; }
    finally { close(dir); }
  }

  String fileName(String bank) {
    // Any bank name other than TPBankA maps to the B file.
    return root + ("TPBankA".equals(bank) ? "snapshot-a.pkt"
                                          : "snapshot-b.pkt");
  }

  Vector loadRows() {
    if(root == null) return super.loadRows();
    String bank = activeBank();
    // An empty active bank name is reported as no rows.
    if(bank.length() == 0) return null;
    FileConnection file = null; InputStream in = null;
    try {
      file = (FileConnection) Connector.open(fileName(bank), Connector.READ);
      if(!file.exists() || file.isDirectory()) return null;
      in = file.openInputStream();
      Vector rows = new Vector();
      ByteArrayOutputStream row = new ByteArrayOutputStream(256);
      int c, total = 0;
      while((c = in.read()) >= 0) {
        total++;
        // The 786432-byte cap counts every byte read, carriage returns included, so an oversized
        // file is rejected instead of being partly loaded.
        if(total > 786432) return null;
        if(c == '\r') continue;
        if(c == '\n') { rows.addElement(text(row.toByteArray())); row.reset(); }
        else {
          // Rows are split on line feeds with carriage returns dropped. Any single row that
          // reaches 8192 bytes makes the whole load fail.
          if(row.size() >= 8192) return null;
          row.write(c);
        }
      }
      // A final row without a trailing newline is still kept.
      if(row.size() > 0) rows.addElement(text(row.toByteArray()));
      return rows;
    } catch(Throwable t) {
      return null;
    } finally { close(in); close(file); }
  }

  String commitStream(InputStream snapshot, String expectedUser) {
    if(root == null) return super.commitStream(snapshot, expectedUser);
    // Writes always go to the other bank, so the active snapshot stays readable until the TPMeta
    // switch below.
    String inactive = "TPBankA".equals(activeBank())
        ? "TPBankB" : "TPBankA";
    FileConnection packageFile = null; OutputStream out = null;
    try {
      packageFile = (FileConnection) Connector.open(fileName(inactive),
          Connector.READ_WRITE);
      if(packageFile.exists()) packageFile.truncate(0);
      else packageFile.create();
      out = packageFile.openOutputStream();
      ByteArrayOutputStream row = new ByteArrayOutputStream(256);
      String end = null, user = ""; int rows = 0, bytes = 0, total = 0;
      long revision = 0; int c;
      while((c = snapshot.read()) >= 0) {
        if(++total > 786432)
          throw new IOException("package too large");
        if(c == '\r') continue;
        if(c != '\n') {
          if(row.size() >= 8192)
            throw new IOException("row too large");
          row.write(c); continue;
        }
        byte[] data = row.toByteArray(); row.reset();
        String line = text(data);
        if(line.startsWith("END|")) {
          end = line; out.write(data); break;
        }
        // A leading ERR row means the stream is not a snapshot. The partial file is removed and
        // that row is returned as the message.
        if(rows == 0 && line.startsWith("ERR|")) {
          close(out); out = null; close(packageFile); packageFile = null;
          deleteFile(inactive); return line;
        }
        // The byte count covers each row plus one separator before every row but the first. For
        // rows of 10 and 3 bytes it is 10 + 3 + 1 = 14, and the END row must repeat that figure.
        out.write(data); out.write('\n'); bytes += data.length + (rows == 0 ? 0 : 1);
        rows++;
        // The first row is read as a PKT header. Field 3 is the revision stored with the switch,
        // and field 5, passed through TickerPocket.b64, must match the expected user.
        if(rows == 1) {
          String[] hp = TickerPocket.split(line, '|');
          if(hp.length >= 6 && "PKT".equals(hp[0])) {
            revision = TickerPocket.parseLong(hp[3], 0);
            user = TickerPocket.b64(hp[5]);
          }
        }
      }
      // An END row without a final newline is still accepted. Any other unterminated trailing
      // bytes are not written.
      if(end == null && row.size() > 0) {
        byte[] data = row.toByteArray(); String line = text(data);
        if(line.startsWith("END|")) { end = line; out.write(data); }
      }
      close(out); out = null; close(packageFile); packageFile = null;
      String[] ep = end == null ? new String[0] : TickerPocket.split(end, '|');
      // END must repeat the row and byte counts, so END|2|14 matches the example above. A missing
      // END, a wrong count, an unparsed header (user stays empty) or a different user discards
      // the written file.
      if(ep.length < 3 || !"END".equals(ep[0])
          || TickerPocket.parseInt(ep[1], -1) != rows
          || TickerPocket.parseInt(ep[2], -1) != bytes
          || !user.equalsIgnoreCase(expectedUser)) {
        deleteFile(inactive); return FAILED;
      }
      String activeRecord = ("TPBankA".equals(inactive) ? "A" : "B")
          + "|" + revision;
      // Success returns null. The TPMeta record, such as B|42, names the bank just written
      // together with its revision.
      if(writeOne("TPMeta", activeRecord)) return null;
      deleteFile(inactive); return "Could not activate the complete package.";
    } catch(Throwable t) {
      close(out); close(packageFile); deleteFile(inactive);
      return FAILED;
    }
  }

  int available() {
    if(root == null) return super.available();
    FileConnection dir = null;
    try {
      dir = (FileConnection) Connector.open(root, Connector.READ);
      long size = dir.availableSize();
      // Free space is clamped to fit an int. If the directory cannot be queried, the parent's
      // figure is used instead.
      return size > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) size;
    } catch(Throwable t) { return super.available(); }
    finally { close(dir); }
  }

  void clearCache() {
    if(root != null) {
      deleteFile("TPBankA");
      deleteFile("TPBankB");
    }
    super.clearCache();
  }

  void deleteFile(String bank) {
    if(root == null) return;
    FileConnection file = null;
    try {
      file = (FileConnection) Connector.open(fileName(bank), Connector.READ_WRITE);
      if(file.exists()) file.delete();
    } catch(Throwable ignored) {}
    finally { close(file); }
  }

  static void close(FileConnection file) {
    if(file != null) try {file.close();} catch(Exception ignored) {}
  }
}
