// Stands in for the outside ResponseWare server: answers POST /rww.aspx "LOGIN|<credentials>" with the
// account's device ID or an ERROR code, as ResponseWarePostManagerImpl expects.
package com.quatatec.turningtool.outside;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.quatatec.turningtool.logic.ResponseWarePostManagerImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * ResponseWare accounts come from a plain file, one a line: {@code username password deviceId}; blank lines
 * and lines starting with '#' are skipped. The credentials are "username|Base64(MD5(password))", AES/CBC/
 * PKCS5Padding encrypted with the key and IV ResponseWarePostManagerImpl holds, then Base64 encoded.
 */
public class ResponseWareServer {

    private final HttpServer server;
    /** username -> {Base64(MD5(password)), device ID} */
    private final Map<String, String[]> accounts = new HashMap<String, String[]>();
    private final byte[] key = constant("DEFAULT_AES_KEY");
    private final byte[] initVector = constant("DEFAULT_INIT_VECTOR");

    private ResponseWareServer(int port, File accountFile) throws IOException {
        for (String line : Files.readAllLines(accountFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && !f[0].startsWith("#")) {
                accounts.put(f[0], new String[] { md5(f[1]), f[2] });
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rww.aspx", this::post);
    }

    public static ResponseWareServer start(int port, File accounts) throws IOException {
        ResponseWareServer s = new ResponseWareServer(port, accounts);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for turningtool.responseWareURL (no trailing '/': the client appends /rww.aspx). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void post(HttpExchange ex) throws IOException {
        String body = new String(SignInServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        SignInServer.send(ex, 200, "text/plain", "POST".equals(ex.getRequestMethod()) ? answer(body) : "ERROR|WRONGDATA");
    }

    private String answer(String body) {
        if (!body.startsWith("LOGIN|")) {
            return "ERROR|WRONGDATA";
        }
        String plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(initVector));
            plain = new String(cipher.doFinal(Base64.getDecoder().decode(body.substring(6))), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return "ERROR|BADENCRYPT";
        }
        int bar = plain.indexOf('|');
        if (bar <= 0) {
            return "ERROR|WRONGDATA";
        }
        String[] account = accounts.get(plain.substring(0, bar));
        return account != null && account[0].equals(plain.substring(bar + 1)) ? account[1] : "ERROR|INVALIDLOGIN";
    }

    private static String md5(String password) {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A key constant of ResponseWarePostManagerImpl, read at run time so that its value is not copied here. */
    private static byte[] constant(String name) {
        try {
            Field f = ResponseWarePostManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            return ((byte[]) f.get(null)).clone();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ResponseWarePostManagerImpl." + name + " is not readable", e);
        }
    }
}
