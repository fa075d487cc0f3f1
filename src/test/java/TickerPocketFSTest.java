/*
 * Tests TickerPocketFS, which writes snapshot packages as files on the emulated memory card. It
 * alternates between snapshot-a.pkt and snapshot-b.pkt, and TPMeta starts with the letter of the
 * active file. loggedIn() optionally sets up the card, then starts a phone and logs in.
 * removeCard() clears the card property after each test, so the next test starts without a card
 * unless it asks for one.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Test;

public class TickerPocketFSTest extends PhoneTest {
  static Path folder() { return Path.of(System.getProperty("user.home"), ".microemulator/filesystem/e/TickerPocket"); }
  static TickerPocketFS loggedIn(boolean card) throws Exception {
    // MicroEmulator reports a folder made by mkdir as no directory until it is opened again,
    // so the card comes with the folder, as ./run makes it.
    if(card) {
      // Set before start() so the phone sees a card root when it starts.
      System.setProperty("fileconn.dir.memorycard", "file:///e/");
      Files.createDirectories(folder());
    }
    TickerPocketFS m = start(TickerPocketFS.class);
    login(m, "anna", 0, () -> "anna-pass");
    dashboard(m);
    return m;
  }
  @After public void removeCard() { System.clearProperty("fileconn.dir.memorycard"); }

  @Test public void packagesAlternateBetweenTheTwoFiles() throws Exception {
    TickerPocketFS m = loggedIn(true);
    assertTrue(Files.readString(folder().resolve("snapshot-a.pkt")).contains("\nSavings|EUR 8,310.00\n"));
    assertTrue(m.store.readOne("TPMeta").startsWith("A|"));
    open(m, "sync");
    // A sync writes the new package to the other file and flips TPMeta to B.
    until(() -> m.store.readOne("TPMeta").startsWith("B|"));
    assertTrue(Files.exists(folder().resolve("snapshot-b.pkt")));
    assertTrue(dashboard(m).startsWith("Checking account\nEUR 1,204.50\n"));
  }

  @Test public void rejectedPackagesLeaveTheActiveFile() throws Exception {
    TickerPocketFS m = loggedIn(true);
    TickerPocketTest.checkRejectedPackages(m.store);
    // None of the rejected packages reached snapshot-b.pkt, and A stays active.
    assertFalse(Files.exists(folder().resolve("snapshot-b.pkt")));
    assertTrue(m.store.readOne("TPMeta").startsWith("A|"));
  }

  @Test public void storageRowTellsWhereThePackagesGo() throws Exception {
    TickerPocketFS m = loggedIn(true);
    open(m, "fs_status");
    until(() -> "Snapshot storage".equals(current(m).getTitle()));
    // Clears the card property at once, so the next phone starts without a card and falls back on
    // RMS.
    removeCard();
    newPhone();
    assertTrue(dashboard(loggedIn(false)).contains("Snapshot storage: Java RMS fallback\n"));
  }

  @Test public void logOutRemovesBothFiles() throws Exception {
    TickerPocketFS m = loggedIn(true);
    open(m, "sync");
    until(() -> Files.exists(folder().resolve("snapshot-b.pkt")));
    open(m, "logout");
    until(() -> !Files.exists(folder().resolve("snapshot-a.pkt")) && !Files.exists(folder().resolve("snapshot-b.pkt")));
  }
}
