/*
 * Stands in for the Konto server, which can't be had here. Serves ../shared/PROTOCOL.md on
 * 127.0.0.1, any path, from a data file (stubs/konto.txt): checks passwords and TOTP codes, prints
 * email codes on the console instead of mailing them, issues session tokens and builds each
 * user's complete package. Run: java stubs/KontoServer.java PORT DATAFILE
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KontoServer {
  static final SecureRandom random = new SecureRandom();
  static final Map<String, String> emailCodes = new HashMap<>(), tokens = new HashMap<>();
  static Path data;

  public static void main(String[] args) throws Exception {
    data = Path.of(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      String reply;
      try {
        Map<String, String> form = new HashMap<>();
        for(String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
          int eq = pair.indexOf('=');
          if(eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        reply = answer(form);
      } catch(Exception e) { reply = "ERR|" + e.getMessage(); }
      byte[] out = reply.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, out.length);
      exchange.getResponseBody().write(out);
      exchange.close();
    });
    server.start();
    System.out.println("Konto stand-in on http://127.0.0.1:" + args[0] + "/");
  }

  static synchronized String answer(Map<String, String> form) throws Exception {
    String[] user = null;
    StringBuilder items = new StringBuilder();
    int count = 0;
    for(String line : Files.readAllLines(data)) {
      String[] f = line.split("\\|", -1);
      if(f[0].equals("user") && f[1].equalsIgnoreCase(form.getOrDefault("username", ""))) user = f;
      else if(user != null && f[0].equals("item") && f[1].equals(user[1])) {
        items.append('\n').append(f[2]).append('|').append(f[3]); count++;
      }
    }
    if(user == null) return "ERR|Unknown user";
    String name = user[1], action = form.getOrDefault("action", "");
    if(action.equals("check_user"))
      return "OK|password" + (user[3].isEmpty() ? "" : ",totp") + (user[4].isEmpty() ? "" : ",email");
    if(action.equals("send_email_code")) {
      if(user[4].isEmpty()) return "ERR|No email login for this user";
      String code = String.format("%06d", random.nextInt(1000000));
      emailCodes.put(name, code);
      System.out.println("Email code for " + name + " <" + user[4] + ">: " + code);
      return "OK|sent";
    }
    if(action.equals("login")) {
      String given;
      boolean ok = (given = form.get("password")) != null ? given.equals(user[2])
          : (given = form.get("totp")) != null ? !user[3].isEmpty() && totpMatches(user[3], given)
          : (given = form.get("email_code")) != null && given.equals(emailCodes.get(name))
            && emailCodes.remove(name) != null;
      if(!ok) return "ERR|Wrong login";
      String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
      tokens.put(name, token);
      return "OK|" + token;
    }
    if(action.equals("snapshot")) {
      if(!form.getOrDefault("token", "").equals(tokens.get(name))) return "ERR|Session expired, please log in again";
      String pkt = "PKT|1|" + System.currentTimeMillis() + "|" + Files.getLastModifiedTime(data).to(TimeUnit.SECONDS)
          + "|" + count + "|" + Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)) + items;
      return pkt + "\nEND|" + (count + 1) + "|" + pkt.getBytes(StandardCharsets.UTF_8).length;
    }
    return "ERR|Unknown action";
  }

  // RFC 6238: HMAC-SHA1 over the Base32 secret, 30-second steps, 6 digits.
  static String totp(String secret, long step) throws Exception {
    ByteBuffer key = ByteBuffer.allocate(secret.length() * 5 / 8);
    long bits = 0; int count = 0;
    for(char c : secret.toUpperCase().toCharArray()) {
      bits = bits << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c); count += 5;
      if(count >= 8) { count -= 8; key.put((byte) (bits >> count)); }
    }
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
    byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
    int offset = hash[19] & 15;
    return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000);
  }
  static boolean totpMatches(String secret, String code) throws Exception {
    long step = System.currentTimeMillis() / 30000;
    for(long s = step - 1; s <= step + 1; s++) if(totp(secret, s).equals(code)) return true;
    return false;
  }
}
