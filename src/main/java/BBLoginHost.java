import javax.microedition.lcdui.Display;

/** What BBLoginCanvas asks of the application that shows it. */
public interface BBLoginHost {
  Display bbDisplay();
  String bbLanguage();
  void bbSubmitUsername(String value);
  void bbChooseMethod(String value);
  void bbSubmitCredential(String loginMethod, String value);
  void bbBack(int step);
  void bbExit();
  String bbNetworkLabel();
  boolean bbHasNetworkChoice();
  void bbCycleNetwork();
}
