package app.net2;

import app.util.DataReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;

/**
 * The socket under a SimpleConnection: a plain TCP connection to the game server, or the same
 * connection tunnelled through an HTTP proxy with CONNECT (the route the proxyHost and proxyPort
 * settings ask for). Reads go through a little-endian DataReader; writes go straight to the
 * socket.
 */
public final class ChannelConfig {

    private final Socket socket;
    private final DataReader reader;
    private final OutputStream out;
    private final String description;
    /**
     * Volatile, so a close on one thread is seen by isOpen on the others.
     */
    private volatile boolean open;

    public ChannelConfig(String host, int port) throws IOException {
        this(new Socket(host, port), host + ":" + port);
    }

    /**
     * Connects to the proxy and asks it for a tunnel to the target. A non-empty user sends basic
     * proxy credentials.
     */
    public ChannelConfig(String proxyHost, int proxyPort, String user, String password, String targetHost, int targetPort) throws IOException {
        this(tunnel(new Socket(proxyHost, proxyPort), user, password, targetHost, targetPort),
                targetHost + ":" + targetPort + " via " + proxyHost + ":" + proxyPort);
    }

    private ChannelConfig(Socket socket, String description) throws IOException {
        this.socket = socket;
        // Nagle's algorithm is turned off, so small game messages go out at once instead of
        // waiting to be batched.
        this.socket.setTcpNoDelay(true);
        this.reader = new DataReader(new BufferedInputStream(socket.getInputStream()));
        this.out = socket.getOutputStream();
        this.description = description;
        this.open = true;
    }

    private static Socket tunnel(Socket socket, String user, String password, String host, int port) throws IOException {
        StringBuilder request = new StringBuilder();
        // An HTTP/1.0 CONNECT, with the Host header repeating the target.
        request.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.0\r\n");
        request.append("Host: ").append(host).append(':').append(port).append("\r\n");
        if (user != null && user.length() > 0) {
            // Basic credentials are user:password in ISO-8859-1, Base64-encoded; a null password
            // counts as empty.
            String token = Base64.getEncoder().encodeToString((user + ":" + (password == null ? "" : password)).getBytes("ISO-8859-1"));
            request.append("Proxy-Authorization: Basic ").append(token).append("\r\n");
        }
        // The empty line ends the request headers.
        request.append("\r\n");
        OutputStream o = socket.getOutputStream();
        o.write(request.toString().getBytes("ISO-8859-1"));
        o.flush();
        // The status line, then headers up to an empty line; read byte by byte so that nothing
        // after the header is taken from the stream.
        InputStream in = socket.getInputStream();
        String status = null;
        StringBuilder line = new StringBuilder();
        while (true) {
            int c = in.read();
            if (c < 0) {
                socket.close();
                throw new IOException("end of inputstream");
            }
            // Only LF ends a line. A CR stays in the buffer and trim removes it.
            if (c == '\n') {
                String text = line.toString().trim();
                line.setLength(0);
                if (status == null) {
                    // The first line is the status line, for example "HTTP/1.0 200 Connection
                    // established".
                    status = text;
                } else if (text.length() == 0) {
                    break;
                }
            } else {
                line.append((char) c);
            }
        }
        // Example: "HTTP/1.1 200 OK" splits into three parts. parts[1] must be exactly "200", so
        // every other status, 2xx included, is refused.
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[1].equals("200")) {
            socket.close();
            throw new IOException("proxy refused: " + status);
        }
        return socket;
    }

    public final DataReader getReader() {
        return this.reader;
    }

    public final boolean isOpen() {
        // False after close(), and also when the socket was closed some other way.
        return this.open && !this.socket.isClosed();
    }

    /** Writes through to the socket; a failed write closes the channel. */
    public final void writeBytes(byte[] buf, int offset, int length) {
        try {
            this.out.write(buf, offset, length);
        } catch (IOException e) {
            // A failed write closes the channel instead of throwing; callers notice it through
            // isOpen.
            close();
        }
    }

    public final void flush() {
        try {
            this.out.flush();
        } catch (IOException e) {
            close();
        }
    }

    public final void close() {
        // Cleared before the socket is closed, so isOpen turns false even if socket.close throws.
        this.open = false;
        try {
            this.socket.close();
        } catch (IOException e) {
        }
    }

    public final String toString() {
        return "ChannelConfig[" + this.description + (isOpen() ? "" : ";closed") + "]";
    }
}
