/*
 * The routes a BlackBerry offers for one HTTP request, as suffixes of the URL: Wi-Fi, direct TCP
 * and BES/MDS. Mode 0 tries each in turn; modes 1 to 3 fix one. Only MIDP is used, no RIM API, so
 * elsewhere the URL stays as it is and there is a single attempt.
 */
import java.io.IOException;

class BBNetwork {
  static final String[] ROUTES = {";interface=wifi", ";deviceside=true", ";deviceside=false"};
  static final String[] LABELS = {"Automatic", "Wi-Fi", "Direct TCP", "BES/MDS"};
  boolean blackberry, https = true;
  int mode, route = -1;

  BBNetwork() {
    String platform = System.getProperty("microedition.platform");
    blackberry = platform != null && platform.startsWith("RIM");
  }
  void apply(boolean secure) { https = secure; }
  String label() { return blackberry ? LABELS[mode] : "Direct HTTP"; }
  boolean hasChoice() { return blackberry; }
  void cycle() { mode = blackberry ? (mode + 1) % LABELS.length : 0; }
  int attempts() { return blackberry && mode == 0 ? ROUTES.length : 1; }
  void attempt(int i) { route = mode == 0 ? i : mode - 1; }
  void reset() { route = -1; }
  String url(String endpoint) {
    int chosen = route >= 0 ? route : mode - 1;
    return !blackberry || chosen < 0 ? endpoint : endpoint + ROUTES[chosen];
  }
  // An IOException is a route that could not carry the request; anything else is not.
  static boolean routeFailure(Exception e) { return e instanceof IOException; }
}
