package server;

import app.util.PacketBuffer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The stand-in game server. It stands in for the real game server (not part of this project) so
 * that the client can be run: it listens on 127.0.0.1 (port 12345 unless --port is given), takes
 * one client at a time, prints every message the client sends, answers keep-alives, and sends the
 * messages that a script file lists. It decides nothing itself; the script is its only input.
 *
 * <pre>
 * java -cp target/classes server.StandInServer [--port N] SCRIPT
 * </pre>
 *
 * Framing, both ways: u16 little-endian payload length, u16 little-endian code, payload (the
 * client's NetClient and MessageWriter). Payload fields are written and read with the client's own
 * PacketBuffer, so the byte format cannot drift.
 *
 * <p>Script lines (UTF-8; blank lines and lines starting with # are skipped):
 * <pre>
 * send CODE FIELD...             sent at once when a client connects, in file order
 * sleep MS                       pause (at connect time)
 * ping                           send a keep-alive (code 0, no payload)
 * on TRIGGER send CODE FIELD...  sent each time the client sends code TRIGGER, in file order
 * on TRIGGER#N ...               only the N-th time (from 1) the client sends TRIGGER in a session,
 *                                e.g. one scripted answer per step of a walk
 * on TRIGGER sleep MS            pause before the next "on TRIGGER" line
 * on TRIGGER ping
 * layout CODE TYPE...            how to print the client's message CODE (field types without values)
 * </pre>
 * Fields are TYPE:VALUE with TYPE one of u8 i8 bool i16 u16 i32 i64 str hex. i64 is two i32, the
 * high word first; bool is true/false or 1/0; str takes the rest of a double-quoted string (with \"
 * and \\ escapes) or one word; hex is an even number of hex digits written as raw bytes.
 *
 * <p>Client messages are printed as "&lt;- CODE len=N" and then the fields: for code 1 (version check)
 * i32 i32 i32 str with the check mod*q+r = 20081203; for codes 2, 3, 6, 527, 528, 553 the credential
 * envelope (u8 0xa7, i16 size, that many encrypted bytes); for codes with a "layout" line the
 * listed types; otherwise the payload in hex. Keep-alives: a code-0 message from the client that
 * is not the echo of a code 0 the server sent is answered with a code-0 message.
 */
public final class StandInServer {

    private static final int VERSION = 20081203;

    private final List<String[]> atConnect = new ArrayList<String[]>();
    private final List<Object[]> triggered = new ArrayList<Object[]>();
    private final java.util.Map<Integer, String[]> layouts = new java.util.HashMap<Integer, String[]>();

    private OutputStream out;
    private int pendingPings;

    public static void main(String[] args) throws Exception {
        int port = 12345;
        String script = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (script == null && !args[i].startsWith("--")) {
                script = args[i];
            } else {
                usage();
            }
        }
        if (script == null) {
            usage();
        }
        StandInServer server = new StandInServer();
        server.load(new File(script));
        server.serve(port);
    }

    private static void usage() {
        System.err.println("usage: java -cp target/classes server.StandInServer [--port N] SCRIPT");
        System.exit(2);
    }

    // ---- script -------------------------------------------------------------------------------

    private void load(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            int number = 0;
            while ((line = reader.readLine()) != null) {
                number++;
                String text = line.trim();
                if (text.length() == 0 || text.startsWith("#")) {
                    continue;
                }
                String[] words = split(text, file.getName() + ":" + number);
                if (words[0].equals("layout")) {
                    String[] types = new String[words.length - 2];
                    System.arraycopy(words, 2, types, 0, types.length);
                    layouts.put(Integer.valueOf(Integer.parseInt(words[1])), types);
                } else if (words[0].equals("on")) {
                    String[] action = new String[words.length - 2];
                    System.arraycopy(words, 2, action, 0, action.length);
                    check(action, file.getName() + ":" + number);
                    int hash = words[1].indexOf('#');
                    int trigger = Integer.parseInt(hash < 0 ? words[1] : words[1].substring(0, hash));
                    int occurrence = hash < 0 ? 0 : Integer.parseInt(words[1].substring(hash + 1));
                    triggered.add(new Object[] { Integer.valueOf(trigger), action, Integer.valueOf(occurrence) });
                } else {
                    check(words, file.getName() + ":" + number);
                    atConnect.add(words);
                }
            }
        } finally {
            reader.close();
        }
    }

    /** Builds each send once at load time so that a bad line stops the server before it listens. */
    private static void check(String[] action, String where) {
        if (action.length == 0) {
            throw new IllegalArgumentException(where + ": empty action");
        }
        if (action[0].equals("send")) {
            if (action.length < 2) {
                throw new IllegalArgumentException(where + ": send needs a code");
            }
            try {
                Integer.parseInt(action[1]);
                build(action);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(where + ": " + e.getMessage());
            }
        } else if (action[0].equals("sleep")) {
            Long.parseLong(action[1]);
        } else if (!action[0].equals("ping")) {
            throw new IllegalArgumentException(where + ": unknown action " + action[0]);
        }
    }

    /** Splits on spaces; a double-quoted run (after "str:") stays one word, with \" and \\ escapes. */
    private static String[] split(String text, String where) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '\\' && i + 1 < text.length()) {
                    word.append(text.charAt(++i));
                } else if (c == '"') {
                    quoted = false;
                } else {
                    word.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                any = true;
            } else if (c == ' ' || c == '\t') {
                if (any) {
                    words.add(word.toString());
                    word.setLength(0);
                    any = false;
                }
            } else {
                word.append(c);
                any = true;
            }
        }
        if (quoted) {
            throw new IllegalArgumentException(where + ": unclosed quote");
        }
        if (any) {
            words.add(word.toString());
        }
        return words.toArray(new String[words.size()]);
    }

    private static PacketBuffer build(String[] send) {
        PacketBuffer buf = new PacketBuffer();
        for (int i = 2; i < send.length; i++) {
            String field = send[i];
            int colon = field.indexOf(':');
            if (colon < 0) {
                throw new IllegalArgumentException("field without a type: " + field);
            }
            String type = field.substring(0, colon);
            String value = field.substring(colon + 1);
            if (type.equals("u8") || type.equals("i8")) {
                buf.writeByte(Integer.parseInt(value));
            } else if (type.equals("bool")) {
                buf.writeBoolean(value.equals("true") || value.equals("1"));
            } else if (type.equals("i16") || type.equals("u16")) {
                buf.writeShort(Integer.parseInt(value));
            } else if (type.equals("i32")) {
                buf.writeInt((int) Long.parseLong(value));
            } else if (type.equals("i64")) {
                buf.writeLong(Long.parseLong(value));
            } else if (type.equals("str")) {
                buf.writeString(value);
            } else if (type.equals("hex")) {
                if (value.length() % 2 != 0) {
                    throw new IllegalArgumentException("odd hex length: " + field);
                }
                byte[] bytes = new byte[value.length() / 2];
                for (int b = 0; b < bytes.length; b++) {
                    bytes[b] = (byte) Integer.parseInt(value.substring(b * 2, b * 2 + 2), 16);
                }
                buf.writeBytes(bytes);
            } else {
                throw new IllegalArgumentException("unknown field type: " + type);
            }
        }
        return buf;
    }

    // ---- connection ---------------------------------------------------------------------------

    private void serve(int port) throws IOException {
        ServerSocket listener = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        log("listening on 127.0.0.1:" + port);
        while (true) {
            Socket socket = listener.accept();
            log("client connected from " + socket.getRemoteSocketAddress());
            try {
                session(socket);
            } catch (EOFException e) {
                log("client closed the connection");
            } catch (IOException e) {
                log("connection ended: " + e.getMessage());
            } finally {
                socket.close();
            }
        }
    }

    private void session(Socket socket) throws IOException {
        synchronized (this) {
            this.out = socket.getOutputStream();
            this.pendingPings = 0;
        }
        for (String[] action : atConnect) {
            run(action);
        }
        java.util.Map<Integer, Integer> seen = new java.util.HashMap<Integer, Integer>();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[4];
        while (true) {
            in.readFully(header);
            int length = (header[0] & 0xff) | (header[1] & 0xff) << 8;
            int code = (header[2] & 0xff) | (header[3] & 0xff) << 8;
            byte[] payload = new byte[length];
            in.readFully(payload);
            print(code, payload);
            if (code == 0) {
                boolean echo;
                synchronized (this) {
                    echo = pendingPings > 0;
                    if (echo) {
                        pendingPings--;
                    }
                }
                if (!echo) {
                    // The client echoes every code 0 it receives, so the answer is counted like a
                    // ping and its echo is not answered again.
                    synchronized (this) {
                        pendingPings++;
                    }
                    write(0, null);
                    log("-> 0 keep-alive answer");
                }
            }
            Integer count = Integer.valueOf(seen.containsKey(Integer.valueOf(code)) ? seen.get(Integer.valueOf(code)).intValue() + 1 : 1);
            seen.put(Integer.valueOf(code), count);
            for (Object[] entry : triggered) {
                int occurrence = ((Integer) entry[2]).intValue();
                if (((Integer) entry[0]).intValue() == code && (occurrence == 0 || occurrence == count.intValue())) {
                    run((String[]) entry[1]);
                }
            }
        }
    }

    private void run(String[] action) throws IOException {
        if (action[0].equals("sleep")) {
            try {
                Thread.sleep(Long.parseLong(action[1]));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else if (action[0].equals("ping")) {
            synchronized (this) {
                pendingPings++;
            }
            write(0, null);
            log("-> 0 ping");
        } else {
            int code = Integer.parseInt(action[1]);
            PacketBuffer buf = build(action);
            write(code, buf);
            StringBuilder fields = new StringBuilder();
            for (int i = 2; i < action.length; i++) {
                fields.append(' ').append(action[i].startsWith("str:") ? "str:\"" + action[i].substring(4) + "\"" : action[i]);
            }
            log("-> " + code + " len=" + buf.length() + fields);
        }
    }

    private synchronized void write(int code, PacketBuffer payload) throws IOException {
        int length = payload == null ? 0 : payload.length();
        PacketBuffer frame = new PacketBuffer(4 + length);
        frame.writeShort(length);
        frame.writeShort(code);
        if (payload != null) {
            frame.writeBuffer(payload, length);
        }
        out.write(frame.data(), 0, frame.length());
        out.flush();
    }

    // ---- printing -----------------------------------------------------------------------------

    private void print(int code, byte[] payload) {
        StringBuilder line = new StringBuilder("<- ").append(code).append(" len=").append(payload.length);
        PacketBuffer buf = new PacketBuffer(payload);
        try {
            String[] layout = layouts.get(Integer.valueOf(code));
            if (code == 0) {
                line.append(" keep-alive");
            } else if (layout != null) {
                for (String type : layout) {
                    line.append(' ').append(read(buf, type));
                }
            } else if (code == 1) {
                int mod = buf.readInt();
                int q = buf.readInt();
                int r = buf.readInt();
                String ticket = buf.readString();
                line.append(" version check i32:").append(mod).append(" i32:").append(q).append(" i32:").append(r)
                        .append(" str:\"").append(ticket).append('"')
                        .append(mod * q + r == VERSION ? " (= " + VERSION + ", ok)" : " (= " + (mod * q + r) + ", expected " + VERSION + ")");
            } else if (code == 2 || code == 3 || code == 6 || code == 527 || code == 528 || code == 553) {
                int marker = buf.readUnsignedByte();
                int size = buf.readShort();
                buf.readBytes(size);
                line.append(code == 2 ? " login request" : code == 3 ? " register request" : code == 6 ? " password change" : "")
                        .append(" envelope u8:0x").append(Integer.toHexString(marker)).append(" i16:").append(size)
                        .append(" [").append(size).append(" encrypted bytes]");
            }
            if (buf.remaining() > 0) {
                line.append(" hex:").append(hex(payload, buf.position(), buf.remaining()));
            }
        } catch (RuntimeException e) {
            line.append(" (does not fit: ").append(e.getMessage()).append(") hex:").append(hex(payload, 0, payload.length));
        }
        log(line.toString());
    }

    private static String read(PacketBuffer buf, String type) {
        if (type.equals("u8")) {
            return "u8:" + buf.readUnsignedByte();
        } else if (type.equals("i8")) {
            return "i8:" + buf.readByte();
        } else if (type.equals("bool")) {
            return "bool:" + buf.readBoolean();
        } else if (type.equals("i16")) {
            return "i16:" + buf.readShort();
        } else if (type.equals("u16")) {
            return "u16:" + buf.readUnsignedShort();
        } else if (type.equals("i32")) {
            return "i32:" + buf.readInt();
        } else if (type.equals("i64")) {
            return "i64:" + buf.readLong();
        } else if (type.equals("str")) {
            return "str:\"" + buf.readString() + "\"";
        }
        throw new IllegalArgumentException("unknown type " + type);
    }

    private static String hex(byte[] bytes, int offset, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = offset; i < offset + count; i++) {
            text.append(Character.forDigit((bytes[i] >> 4) & 15, 16)).append(Character.forDigit(bytes[i] & 15, 16));
        }
        return text.toString();
    }

    private static void log(String text) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + text);
        System.out.flush();
    }
}
