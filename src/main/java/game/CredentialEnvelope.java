/*
 * Wraps the payload of six listed opcodes in an RSA envelope: the bytes written so far are
 * prefixed with a version byte, the opcode, the current time in milliseconds, 16 random nonce
 * bytes and a length, encrypted with OAEP padding under the embedded public key, and written back
 * into the same packet after a marker byte and the ciphertext length. Other opcodes and a null
 * packet pass through unchanged, and any failure surfaces as IllegalStateException.
 */
package game;

import app.util.PacketBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Replaces the payload of login-related packets with an RSA-encrypted envelope.
 */
public final class CredentialEnvelope {
    public static final String ANYING_AUTH_ENVELOPE_V1 =
            "ANYING_AUTH_ENVELOPE_V1";

    private static final int MARKER = 0xa7;
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA7X58cAcvu10ckhkCRiPQlWnV7WsuhPgjzZibaqi9DDttITp3nMsH6swrZlUZsaTZ7k8G67tkcBR6wFIoFPfYaWhblobNigYJZ9BZPQEKGzcez+NTR6TWfiPmLvQT4ksiSirmD/aEngGSicJL++xpJdMBI9MGH0inlOM6Ef1mwESuLA3N8ndx8z/FquDLFt5yLBx1WiMUz7PXU2UzjTGFMgAUcC/3wbwsIv7yDDKNt4hG4bGWqUa5mKLrWXeqhnYHKbCQ+pj4a2D+n3OqqTnq1+EJLLO974grM+CosOHddA6WRHn8/RkO1S5eHqhmhY2tng+I1t3qadx39zwLwBcLLQIDAQAB";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile PublicKey key;

    private CredentialEnvelope() {}

    public static PacketBuffer upgrade(int opcode, PacketBuffer packet) {
        if (packet == null || !isProtectedOpcode(opcode)) return packet;
        try {
            // The write position is taken as the payload length; the 160-byte cap keeps the
            // plaintext at most 1 + 4 + 8 + 16 + 2 + 160 = 191 bytes, which fits the 196-byte
            // buffer and the limited plaintext size of a single RSA OAEP block.
            int length = packet.position();
            if (length < 0 || length > 160)
                throw new IllegalArgumentException("credential payload is too large");
            byte[] password = new byte[length];
            System.arraycopy(packet.data(), 0, password, 0, length);

            byte[] nonce = new byte[16];
            RANDOM.nextBytes(nonce);
            ByteArrayOutputStream plain = new ByteArrayOutputStream(196);
            DataOutputStream data = new DataOutputStream(plain);
            data.writeByte(1);
            data.writeInt(opcode);
            data.writeLong(System.currentTimeMillis());
            data.write(nonce);
            data.writeShort(length);
            data.write(password);
            data.flush();

            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey(), RANDOM);
            byte[] encrypted = cipher.doFinal(plain.toByteArray());

            // The packet is rewritten in place only after encryption has succeeded.
            packet.reset();
            packet.writeByte(MARKER);
            packet.writeShort(encrypted.length);
            packet.writeBytes(encrypted);
            // Zeroes the local copy of the payload bytes.
            clear(password);
            return packet;
        } catch (Exception cause) {
            throw new IllegalStateException(
                    "无法建立安全登录通道，请重新启动官方客户端", cause);
        }
    }

    private static boolean isProtectedOpcode(int opcode) {
        return opcode == 2 || opcode == 3 || opcode == 6
                || opcode == 527 || opcode == 528 || opcode == 553;
    }

    /**
     * Parses the key once on first use; the volatile field plus a second check under the class
     * lock makes concurrent first calls settle on one instance.
     */
    private static PublicKey publicKey() throws Exception {
        PublicKey value = key;
        if (value == null) {
            synchronized (CredentialEnvelope.class) {
                value = key;
                if (value == null) {
                    value = KeyFactory.getInstance("RSA").generatePublic(
                            new X509EncodedKeySpec(decodeBase64(PUBLIC_KEY)));
                    key = value;
                }
            }
        }
        return value;
    }

    /**
     * Decodes standard Base64 by collecting 6 bits per character and emitting a byte whenever 8 or
     * more are pending; characters outside the alphabet are skipped and the first '=' ends the
     * input. Four characters supply 24 bits and yield three bytes.
     */
    private static byte[] decodeBase64(String value) {
        ByteArrayOutputStream out =
                new ByteArrayOutputStream(value.length() * 3 / 4);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int b;
            if (c >= 'A' && c <= 'Z') b = c - 'A';
            else if (c >= 'a' && c <= 'z') b = c - 'a' + 26;
            else if (c >= '0' && c <= '9') b = c - '0' + 52;
            else if (c == '+') b = 62;
            else if (c == '/') b = 63;
            else if (c == '=') break;
            else continue;
            buffer = (buffer << 6) | b;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                // Older bits shifted past the top of the int are lost, but the mask keeps only the
                // eight bits just completed.
                out.write((buffer >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }

    private static void clear(byte[] value) {
        if (value == null) return;
        for (int i = 0; i < value.length; i++) value[i] = 0;
    }
}
