/*
 * Stand-in for the app's own server, which can't be had here: a small working replacement on
 * loopback that answers what the app sends (BCL.getUrl + &index=...): -1 sign in, -14 reset
 * request, -11 reset confirm, -12 sign-up confirm, -6 PIN login. Accounts and rate rows come
 * from stubs/server-data.txt and live in memory. An OTP is "sent" by printing it, and kept
 * for otpSentTo(). Start: java stubs/AppServer.java PORT (from the project's root).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServer {

    static class Account {
        String username, password, pin, mobile, email, prvlg, title, token, resetOtp, loginOtp;
        int resId;
        boolean otpLogin;
    }

    final Map<String, Account> accounts = new HashMap<>();
    final List<String[]> rates = new ArrayList<>();
    final Map<String, String> sent = new HashMap<>();
    final Map<String, String[]> signups = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    HttpServer http;

    public static AppServer start(int port) throws IOException {
        AppServer server = new AppServer();
        for (String line : Files.readAllLines(Paths.get("stubs/server-data.txt"))) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("account")) {
                server.add(f[1], f[2], f[3], f[4], f[5], f[6], f[7]).otpLogin = f[8].equals("1");
            } else if (f[0].equals("rate")) {
                server.rates.add(Arrays.copyOfRange(f, 1, f.length));
            }
        }
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("server stand-in on port " + start(Integer.parseInt(args[0])).port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last OTP sent to a mobile number or email address. */
    public synchronized String otpSentTo(String to) {
        return sent.get(to);
    }

    /** Opens a sign-up, as the larger program's sign-up form does: sends an OTP and answers its temp_id. */
    public synchronized String openSignup(String username, String mobile) {
        String tempId = String.valueOf(100000 + signups.size());
        signups.put(tempId, new String[] {username, mobile, send(mobile)});
        return tempId;
    }

    Account add(String username, String password, String pin, String mobile, String email, String prvlg, String title) {
        Account a = new Account();
        a.username = username;
        a.password = password;
        a.pin = pin;
        a.mobile = mobile;
        a.email = email;
        a.prvlg = prvlg;
        a.title = title;
        a.token = newToken();
        a.resId = 1 + accounts.size();
        accounts.put(username, a);
        return a;
    }

    String send(String to) {
        String otp = String.format("%06d", random.nextInt(1000000));
        System.out.println("OTP for " + to + ": " + otp);
        sent.put(to, otp);
        return otp;
    }

    String newToken() {
        return Long.toHexString(random.nextLong() >>> 1);
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String answer;
        try {
            answer = answer(q, exchange.getRequestHeaders().getFirst("Host"));
        } catch (RuntimeException e) {
            answer = "Bad request.";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String arg(Map<String, String> q, String name) {
        return URLDecoder.decode(q.getOrDefault(name, ""), StandardCharsets.UTF_8);
    }

    static String base64(Map<String, String> q, String name) {
        return new String(Base64.getDecoder().decode(arg(q, name)), StandardCharsets.UTF_8);
    }

    String answer(Map<String, String> q, String domain) {
        switch (arg(q, "index")) {
            case "-1": return signIn(accounts.get(arg(q, "username")), arg(q, "passwrd"), domain);
            case "-14": return resetRequest(accounts.get(arg(q, "username")), arg(q, "sms_tag"), arg(q, "mobile"));
            case "-11": return resetConfirm(q);
            case "-12": return signupConfirm(q);
            case "-6": return pinLogin(q);
            default: return "Unknown request.";
        }
    }

    String signIn(Account a, String password, String domain) {
        if (a == null || !a.password.equals(password)) {
            return "Invalid username or password.";
        }
        String[] info = new String[70];
        Arrays.fill(info, "");
        info[0] = a.username;
        info[1] = String.valueOf(a.resId);
        info[2] = domain;
        info[3] = a.mobile;
        info[4] = a.email;
        info[5] = a.token;
        info[19] = a.title;
        info[56] = "0";
        if (a.otpLogin) {
            a.loginOtp = send(a.mobile);
            info[69] = "1";
        }
        return "success\n" + a.prvlg + "\n" + String.join("\n", info);
    }

    static String contact(Account a, String smsTag) {
        return smsTag.equals("2") ? a.email : a.mobile;
    }

    String resetRequest(Account a, String smsTag, String to) {
        if (a == null || !contact(a, smsTag).equals(to)) {
            return smsTag.equals("2") ? "Username and email do not match." : "Username and mobile do not match.";
        }
        a.resetOtp = send(to);
        return "success";
    }

    String resetConfirm(Map<String, String> q) {
        Account a = accounts.get(base64(q, "username"));
        if (a == null || a.resetOtp == null || !a.resetOtp.equals(arg(q, "otp"))
                || !contact(a, arg(q, "sms_tag")).equals(base64(q, "mobile"))) {
            return "Invalid OTP.";
        }
        a.resetOtp = null;
        if (arg(q, "log_tag").equals("pin")) {
            a.pin = base64(q, "password");
            a.token = newToken();
            return "success " + a.token;
        }
        a.password = base64(q, "password");
        return "success";
    }

    String signupConfirm(Map<String, String> q) {
        String[] s = signups.get(arg(q, "temp_id"));
        String username = base64(q, "username");
        if (s == null || !s[2].equals(arg(q, "otp")) || !s[0].equals(username) || !s[1].equals(base64(q, "mobile"))) {
            return "Invalid OTP.";
        }
        if (accounts.containsKey(username)) {
            return "Username already exists.";
        }
        signups.remove(arg(q, "temp_id"));
        add(username, base64(q, "password"), base64(q, "pin"), s[1], "", "1 1 1 1", username);
        return "success";
    }

    String pinLogin(Map<String, String> q) {
        Account found = null;
        for (Account a : accounts.values()) {
            if (String.valueOf(a.resId).equals(arg(q, "res_id"))) {
                found = a;
            }
        }
        String pin = arg(q, "pin");
        boolean otpLogin = !arg(q, "otp").isEmpty();
        boolean ok = found != null
                && (otpLogin ? pin.equals(found.loginOtp) : found.pin.equals(pin) && found.token.equals(arg(q, "expin")));
        StringBuilder xml = new StringBuilder("<all_info>");
        if (ok) {
            found.loginOtp = null;
            for (String[] rate : rates) {
                row(xml, "Success", rate);
            }
        } else {
            row(xml, found != null && otpLogin ? "Invalid OTP." : "Invalid PIN.", new String[15]);
        }
        return xml.append("</all_info>").toString();
    }

    static final String[] TAGS = ("inactive mst_id pro_id type opt_id rate comm charge min_amount max_amount"
            + " min_length max_length pin_req prefix sec_id").split(" ");

    static void row(StringBuilder xml, String exep, String[] values) {
        xml.append("<info><exep>").append(exep).append("</exep>");
        for (int i = 0; i < TAGS.length; i++) {
            xml.append('<').append(TAGS[i]).append('>').append(values[i] == null ? "" : values[i])
                    .append("</").append(TAGS[i]).append('>');
        }
        xml.append("</info>");
    }
}
