/*
 * Keeps complete snapshots in Java RMS: two banks, TPBankA and TPBankB, with one record per row,
 * and TPMeta naming the active one as A|revision or B|revision. A new package is checked whole
 * before it is written to the inactive bank, and only the TPMeta switch makes it active.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Failures come back as values, not exceptions: commit and commitStream return null on success or
 * a message, read returns null, write returns false and available returns 0.
 */
class TPStore {
  static final String FAILED = "Could not store the complete package.";

  /**
   * An absent or unreadable TPMeta, or one with any other prefix, gives the empty string, meaning
   * no package is active.
   */
  String activeBank() {
    String meta = readOne("TPMeta");
    return meta == null ? "" : meta.startsWith("A|") ? "TPBankA"
        : meta.startsWith("B|") ? "TPBankB" : "";
  }

  Vector loadRows() {
    String bank = activeBank();
    // Returns every stored row, including the PKT header and the END trailer, or null when nothing
    // is active or the bank cannot be read.
    return bank.length() == 0 ? null : read(bank);
  }

  String commit(String payload, String expectedUser) {
    try {
      // Wraps the string as a UTF-8 stream so the same checks apply as for a download.
      return commitStream(new ByteArrayInputStream(payload.getBytes("UTF-8")),
          expectedUser);
    } catch(Exception e) { return FAILED; }
  }

  // The same rules and limits as TPFileStore.commitStream, checked before anything is written.
  String commitStream(InputStream snapshot, String expectedUser) {
    try {
      // Returns null on success, the server's ERR| line when it comes first, or a message; nothing
      // is written until every check has passed.
      Vector rows = new Vector();
      ByteArrayOutputStream row = new ByteArrayOutputStream(256);
      // bytes starts at -1 so it ends as the length of the rows joined by single newlines; for
      // example, rows of 10 and 3 bytes give -1 + 11 + 4 = 14.
      String end = null; int c, total = 0, bytes = -1;
      do {
        c = snapshot.read();
        // total counts every byte read against the package limit, including carriage returns and
        // newlines; the end of the stream is not counted.
        if(c >= 0 && ++total > 786432) return FAILED;
        // Carriage returns are dropped anywhere in a line and count toward neither the row nor
        // bytes.
        if(c == '\r') continue;
        if(c >= 0 && c != '\n') {
          if(row.size() >= 8192) return FAILED;
          row.write(c); continue;
        }
        // Reached at a newline or at the end of the stream; a last line without a newline is
        // checked for END| or ERR| but is never kept as a row.
        byte[] data = row.toByteArray(); row.reset();
        String line = text(data);
        // END| stops the loop, so anything after it is left unread; ERR| is accepted only as the
        // first line.
        if(line.startsWith("END|")) end = line;
        else if(rows.isEmpty() && line.startsWith("ERR|")) return line;
        else if(c >= 0) { rows.addElement(line); bytes += data.length + 1; }
      } while(c >= 0 && end == null);
      String[] hp = rows.isEmpty() ? new String[0]
          : TickerPocket.split((String) rows.firstElement(), '|');
      String[] ep = end == null ? new String[0] : TickerPocket.split(end, '|');
      // The END count includes the header row, and an unparsable number becomes -1 and fails;
      // header field 5 is the Base64 user, compared without regard to case.
      if(hp.length < 6 || !"PKT".equals(hp[0]) || ep.length < 3
          || TickerPocket.parseInt(ep[1], -1) != rows.size()
          || TickerPocket.parseInt(ep[2], -1) != bytes
          || !TickerPocket.b64(hp[5]).equalsIgnoreCase(expectedUser)) return FAILED;
      // The END row is stored as the last record of the bank.
      rows.addElement(end);
      // With A active the new package goes to B; with B or nothing active it goes to A.
      String inactive = "TPBankA".equals(activeBank()) ? "TPBankB" : "TPBankA";
      if(!write(inactive, rows)) return FAILED;
      // substring(6) keeps the bank letter, so TPBankB with header revision 42 writes B|42; an
      // unparsable revision is stored as 0.
      if(writeOne("TPMeta", inactive.substring(6) + "|" + TickerPocket.parseLong(hp[3], 0)))
        return null;
      // The inactive bank now holds the new rows, but TPMeta could not be switched to point at it.
      return "Could not activate the complete package.";
    } catch(Throwable t) { return FAILED; }
  }

  boolean writeOne(String name, String value) {
    Vector rows = new Vector();
    rows.addElement(value);
    return write(name, rows);
  }

  // Replaces the record store with one record per row.
  boolean write(String name, Vector rows) {
    RecordStore rs = null;
    try {
      // Deleting first makes record IDs start again at 1, which read relies on; a failed delete is
      // ignored.
      delete(name);
      rs = RecordStore.openRecordStore(name, true);
      for(int i = 0; i < rows.size(); i++) {
        byte[] data = ((String) rows.elementAt(i)).getBytes("UTF-8");
        rs.addRecord(data, 0, data.length);
      }
      return true;
    } catch(Throwable t) { return false; }
    finally { close(rs); }
  }

  Vector read(String name) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(name, false);
      Vector rows = new Vector();
      // Walks IDs 1 to getNextRecordID() - 1, so it expects the gap-free IDs that write produces;
      // a missing ID throws, and the whole read then returns null.
      for(int id = 1; id < rs.getNextRecordID(); id++) {
        // An empty record reads as null.
        byte[] data = rs.getRecord(id);
        rows.addElement(data == null ? "" : text(data));
      }
      return rows;
    } catch(Throwable t) { return null; }
    finally { close(rs); }
  }

  String readOne(String name) {
    Vector rows = read(name);
    return rows == null || rows.isEmpty() ? null : (String) rows.firstElement();
  }

  int available() {
    RecordStore rs = null;
    try {
      // Opens TPMeta, creating it if needed, only to ask how much space is left; 0 means the store
      // could not be opened.
      rs = RecordStore.openRecordStore("TPMeta", true);
      return rs.getSizeAvailable();
    } catch(Throwable t) { return 0; }
    finally { close(rs); }
  }

  void clearCache() {
    // Leaves TPLogin in place, so the session survives.
    delete("TPBankA"); delete("TPBankB"); delete("TPMeta");
  }

  static void delete(String name) {
    // Errors such as a missing store are ignored.
    try { RecordStore.deleteRecordStore(name); } catch(Throwable ignored) {}
  }
  static void close(RecordStore rs) {
    if(rs != null) try {rs.closeRecordStore();} catch(Exception ignored) {}
  }

  static String text(byte[] data) {
    // Falls back to the platform default charset if UTF-8 is unsupported.
    try { return new String(data, "UTF-8"); }
    catch(Exception e) { return new String(data); }
  }
  static void close(InputStream stream) {
    if(stream != null) try {stream.close();} catch(Exception ignored) {}
  }
  static void close(OutputStream stream) {
    if(stream != null) try {stream.close();} catch(Exception ignored) {}
  }
}
