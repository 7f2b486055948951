/*
 * Stand-in for the CRL update server, for runs and tests on this machine. From a folder of
 * payload files named by version ("1", "2", ...) it serves, on 127.0.0.1:
 *   GET /<api>/meta.json  {"latest": N}, N the highest version in the folder
 *   GET /<api>/LATEST     version N as a CRL file: "CRL", byte 1, the SHA256withRSA signature
 *                         of the payload (256 bytes), the payload
 * and 404 for anything else. It signs with this project's own private key (the public half is in
 * res/raw) unless it is given another key. Its main method writes signed files, such as the
 * bundled assets:  <CRL|PINS> <payload file> <output file>.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class UpdateServer {

    /** PKCS#8 private half of the project's RSA-2048 key pair. */
    private static final String PRIVATE_KEY = ""
            + "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCkygTclfxKysfpGDxCrQ/UTyrf"
            + "biBPLjPCemHc5hOUlFY/J2+MY+tL8saVVxLWUBdl2WrBqcCSX8/OeK5opIHEyiPRfpV+ZzLwymmu"
            + "hLws9dSyagkMZPV5WWtBN2mentsCp9LVwDPQq7r6f9yRlOhsrdodgYODdD6vfuIfgglnuzYfKAmo"
            + "TKR/m44EpJYCcIv6I24WYsIILEoJNXNlIswL/fXEZ8wLEwDkXtx7pAI+mMcZuUTUDeIcWFbyGjHI"
            + "EsJeL6mxKza+l/TDfw0GzGBuqWe4aODF/M6bPs02D5PhmcNjTgB72p4fgdNIiJN3KvDeNM5E/tjQ"
            + "Jmgs7tDe4/W3AgMBAAECggEAAMMKWLa8zt+3IuXAyZIhQ5sGGLhan+MXzCtirnHF32b8KxiUlHKV"
            + "0OkTb/dSF/mQ0iC6NKEDSen1fP/j1ooEK5O/rKVILahufNyCtpLYh+CvFhAVcKA63k/Chi+qZlhX"
            + "rOB3whM8aheRKr1SmL22gWIgYwiJQh9Udt1AUGL6hic+g/AX6ZnqZDDQ2TCGaScsVSYIeyAnbExB"
            + "UoHILrjMLSFHbxc1hIx/Wswzq+0kVw9dUVBrJNJCfGXycGxzNiTUyPw6qr7bED5RhNoHY28Z2S1R"
            + "7A7JwfHlboAnzVJCBo65CHUtyIdYB76VRDEBbwqjsfP7oEeq10b/UpwiZqv6eQKBgQDoPcmazS+V"
            + "8Y5ekL39y4hIXdJrn6Coq60MJvwUjLtBoPV25WgxYoDfRb8A7EEAQHIMM1Xpo0kFZ9xFqO4vujMr"
            + "nqT4ZWZTuNROWZmGxiyCbE4Qj0j8sb22WmolkSYk+A2UcfrWrGW7v5g5o2/OeEXa+HD+ra8LYBkT"
            + "MD0L24WElQKBgQC1pbZtbJQxGvjgB3CmAS+rQnMeNgKxDwofqzfxbfdB0blx4q37Lgy4msZTbOdt"
            + "96RMfdhogYl16wlM9Z84eEry/uVjloWujlAaBOR6CHLZjMaOmpV8YkSw15GnPckI1lPsC1ZW1huy"
            + "/Ir2xdFFYNbx6Wqb1L2JDH4KH8sbWuqSGwKBgED2Z5photnyg7x4CG0hrbFwbRelwy7rNrCbhw/I"
            + "fejRuVfUu9x0jU/nFpKPg28ql7xJ79I21ooojzj9FANNtlqROdwxoPnyTZDNB2DntjOVUBDZw7TL"
            + "kyGbEO4JN/5HVKUdbOj3uE1YPqCA0xmSExg5PoI+2yP3cYwohir28NYxAoGBAKZCS+xx8l3T0zGy"
            + "fZ/j/A6j3pwrUWFgY6LC44x+W08KN9OOaDI8XvZk69wWFOmpPd+pW/ejgP7GJxgixR45tFgfiDQT"
            + "5L31kkmOatVrgDuxR1flE6fqhfbbCHzr52LIUb3+ToNiq62yyzq9qyL2VSbMv4BsQyL6pS59FTkv"
            + "iP47AoGAfHdJGtRkuuwh6FAZLpN/I/eOtAXaHQw9wiElDcLXtjGWnQqvi7fJDlsjOfduUOu1ZD+a"
            + "mcrWFvHv/vhoSGIiaP0aIFV8Arn130028Qz+2AGlH3iCKT/mPiDQ13K1d9bhdAOTKVvykBbP9648"
            + "HGnwmRZYkSF4qkur9a4hSSMStUc="
            ;

    private final File mPayloads;
    private final PrivateKey mKey;
    private HttpServer mServer;

    public UpdateServer(File payloads, PrivateKey key) {
        mPayloads = payloads;
        mKey = key;
    }

    public UpdateServer(File payloads) {
        this(payloads, projectKey());
    }

    /** Starts serving on a free port of 127.0.0.1 and returns the base URL. */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int latest = latestVersion();
        byte[] body = null;
        if (parts.length == 3 && parts[1].matches("\\d+") && latest >= 0) {
            try {
                if ("meta.json".equals(parts[2])) {
                    body = ("{\"latest\": " + latest + "}").getBytes(StandardCharsets.UTF_8);
                } else if ("LATEST".equals(parts[2])) {
                    byte[] payload = Files.readAllBytes(new File(mPayloads, "" + latest).toPath());
                    body = signedFile("CRL", payload, mKey);
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private int latestVersion() {
        int latest = -1;
        String[] names = mPayloads.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.matches("\\d+")) {
                latest = Math.max(latest, Integer.parseInt(name));
            }
        }
        return latest;
    }

    /**
     * A signed file: magic ("CRL" or "PINS"), byte 1, the signature of the payload (SHA256withRSA
     * for CRL, SHA512withRSA for PINS), the payload.
     */
    public static byte[] signedFile(String magic, byte[] payload, PrivateKey key)
            throws GeneralSecurityException {
        Signature signature = Signature.getInstance("CRL".equals(magic) ? "SHA256withRSA" : "SHA512withRSA");
        signature.initSign(key);
        signature.update(payload);
        byte[] sig = signature.sign();
        byte[] head = magic.getBytes(StandardCharsets.US_ASCII);
        byte[] file = new byte[head.length + 1 + sig.length + payload.length];
        System.arraycopy(head, 0, file, 0, head.length);
        file[head.length] = 1;
        System.arraycopy(sig, 0, file, head.length + 1, sig.length);
        System.arraycopy(payload, 0, file, head.length + 1 + sig.length, payload.length);
        return file;
    }

    public static PrivateKey projectKey() {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        byte[] payload = Files.readAllBytes(new File(args[1]).toPath());
        Files.write(new File(args[2]).toPath(), signedFile(args[0], payload, projectKey()));
    }
}
