/*
 * Swaps the inherited snapshot store for a file-backed TPFileStore when one can be built, and
 * reports which storage is in use through a status row. Before prepareStore runs, or if it fails,
 * usingFiles is false.
 */
import java.util.Vector;

public class TickerPocketFS extends TickerPocket {
    TPFileStore fileStore;

    void prepareStore() {
        try {
            fileStore = new TPFileStore();
            // Assigned only after construction succeeds, so a throwing constructor leaves store
            // unchanged.
            store = fileStore;
        } catch (Throwable error) {
            // File storage unavailable; the inherited store stays in use
            fileStore = null;
        }
    }

    boolean usingFiles() {
        // True needs a built store that also reports using files.
        return fileStore != null && fileStore.usingFiles();
    }

    void addTransportRows(Vector rows) {
        rows.addElement(new TPViewRow("fs_status", "Snapshot storage: " + (usingFiles() ? "flash / memory card" : "Java RMS fallback"), usingFiles() ? "JSR-75 file storage is available" : "No writable JSR-75 directory was exposed"));
    }

    boolean handleTransportCode(String code) {
        // Returns true only for the row added above; other codes return false.
        if ("fs_status".equals(code)) {
            showText("Snapshot storage", usingFiles() ? "This build stores alternating complete package files in the handset or memory-card TickerPocket folder. Konto login credentials remain in private Java RMS." : "This handset did not expose a writable memory-card or private JSR-75 directory, so TickerPocket safely fell back to Java RMS.", 1);
            return true;
        }
        return false;
    }
}
