/*
 * Stand-in for the SDK's backend (https://api.example) and its test backend (http://sec-test.example),
 * which can't be had here. It serves, on 127.0.0.1 (stubs/hosts maps both names there), the endpoints
 * and formats of PROTOCOL.md with keys of versions 1 to 3 made at random when it starts, and keeps the
 * log reports it receives in REPORTS. Its TLS key is stubs/server.p12, the store that the tests trust.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SdkServer {

    /** The log reports received, each as the JSON that its reqBody held. */
    public static final List<String> REPORTS = new CopyOnWriteArrayList<>();

    private static final byte[] K0 = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.US_ASCII);
    private static final String[] MACS = {null, "HmacSHA1", "HmacSHA256", "HmacSHA512"};
    private static final byte[][] KEYS = new byte[4][];
    private static String certificateHex;

    /** Starts both servers once per JVM. */
    public static synchronized void start() throws Exception {
        if (certificateHex != null) {
            return;
        }
        SecureRandom random = new SecureRandom();
        for (int v = 1; v <= 3; v++) {
            KEYS[v] = new byte[32];
            random.nextBytes(KEYS[v]);
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer sdk = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        sdk.setHttpsConfigurator(new HttpsConfigurator(tls));
        sdk.createContext("/", SdkServer::sdk);
        HttpServer test = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        test.createContext("/", SdkServer::test);
        sdk.start();
        test.start();
        certificateHex = hex(store.getCertificate("api.example").getEncoded());
    }

    private static void sdk(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!Arrays.asList("/getconfig", "/key/sync", "/log/report").contains(path)) {
            send(ex, 404, "{}");
            return;
        }
        try {
            Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
            byte[] body = Base64.getDecoder().decode(form.get("reqBody"));
            JSONObject request = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, K0, Arrays.copyOfRange(body, 1, body.length)), StandardCharsets.UTF_8));
            String plain;
            if (path.equals("/getconfig")) {
                plain = new JSONArray().put(new JSONObject().put("domain", "api.example").put("publicKey", certificateHex)).toString();
            } else if (path.equals("/key/sync")) {
                JSONObject keys = new JSONObject();
                for (int v = 1; v <= 3; v++) {
                    keys.put(String.valueOf(v), hex(KEYS[v]));
                }
                plain = keys.toString();
            } else {
                REPORTS.add(request.toString());
                System.out.println("log report: " + request);
                send(ex, 200, "{}");
                return;
            }
            byte[] answer = aes(Cipher.ENCRYPT_MODE, K0, plain.getBytes(StandardCharsets.UTF_8));
            send(ex, 200, new JSONObject().put("respBody", Base64.getEncoder().encodeToString(answer)).toString());
        } catch (Exception e) {
            send(ex, 400, "{}");
        }
    }

    private static void test(HttpExchange ex) throws IOException {
        Map<String, String> query = params(ex.getRequestURI().getRawQuery(), false);
        String plaintext = query.get("plaintext");
        try {
            JSONObject answer = new JSONObject();
            switch (ex.getRequestURI().getPath()) {
                case "/test/decrypt":
                    answer.put("data", new String(open(3, query.get("encodedData")), StandardCharsets.UTF_8));
                    break;
                case "/test/encrypt":
                    answer.put("data", seal(3, 1, plaintext.getBytes(StandardCharsets.UTF_8)));
                    break;
                case "/test/verifySign":
                    answer.put("result", verify(3, query.get("signInfo"), plaintext.getBytes(StandardCharsets.UTF_8)));
                    break;
                case "/test/doSign":
                    byte[] sign = sign(3, 3, plaintext.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.US_ASCII);
                    answer.put("data", Base64.getEncoder().encodeToString(sign));
                    break;
                case "/test/echo":
                    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
                    send(ex, 200, seal(1, 1, open(1, text)));
                    return;
                default:
                    send(ex, 404, "{}");
                    return;
            }
            send(ex, 200, answer.toString());
        } catch (Exception e) {
            send(ex, 400, "{}");
        }
    }

    /** Splits a=b&c=d; only plaintext and form values are URL-decoded, the Base64 texts stay raw. */
    private static Map<String, String> params(String text, boolean form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(name, form || name.equals("plaintext") ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
        }
        return params;
    }

    /** AES-CBC with the key's first 16 bytes as the IV. */
    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
        return cipher.doFinal(data);
    }

    private static String tagged(int level, byte[] body) {
        byte[] raw = new byte[body.length + 1];
        raw[0] = (byte) level;
        System.arraycopy(body, 0, raw, 1, body.length);
        return Base64.getEncoder().encodeToString(raw);
    }

    private static String seal(int version, int level, byte[] plain) throws Exception {
        return tagged(level, aes(Cipher.ENCRYPT_MODE, Arrays.copyOf(KEYS[version], level == 1 ? 16 : 32), plain));
    }

    private static byte[] open(int version, String text) throws Exception {
        byte[] raw = Base64.getDecoder().decode(text);
        byte[] key = Arrays.copyOf(KEYS[version], raw[0] == 1 ? 16 : 32);
        return aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(raw, 1, raw.length));
    }

    private static byte[] mac(int version, int level, byte[] src) throws Exception {
        Mac mac = Mac.getInstance(MACS[level]);
        mac.init(new SecretKeySpec(KEYS[version], MACS[level]));
        return mac.doFinal(src);
    }

    private static String sign(int version, int level, byte[] src) throws Exception {
        return tagged(level, mac(version, level, src));
    }

    private static boolean verify(int version, String sign, byte[] src) {
        try {
            byte[] raw = Base64.getDecoder().decode(sign);
            return MessageDigest.isEqual(mac(version, raw[0], src), Arrays.copyOfRange(raw, 1, raw.length));
        } catch (Exception e) {
            return false;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
