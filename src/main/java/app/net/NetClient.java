/*
 * Sends and receives AppMessages over a SimpleConnection built from a ChannelConfig, with a
 * MessageWriter installed through setSocket. send hands the message to the connection while
 * holding its lock and reports whether it is still open; receive reads a 16-bit length and type
 * from the socket's DataReader, then fills a PacketBuffer of that length. Both hand messages to
 * LoginNetworkTrace. disconnect closes the connection, while close only flushes it.
 */
package app.net;

import app.net2.BufferedConnection;
import app.net2.ChannelConfig;
import app.net2.SimpleConnection;
import app.util.DataReader;
import app.util.PacketBuffer;
import game.LoginNetworkTrace;

import java.io.IOException;

public final class NetClient {
	
    public final boolean send(AppMessage appmessage) {
        LoginNetworkTrace.packet(appmessage, false);

        // With no connection nothing is written and false is returned.
        if(connection != null) {
        	boolean flag = false;
            // The write and the isOpen check happen under one lock on the connection, so
            // concurrent send calls run one at a time.
            synchronized(connection) {
                connection.writePacket(appmessage);
                flag = connection.isOpen();
            }
            return flag;
        } else {
            return false;
        }
    }

    // Reads a length, then a type, then the payload.
    public final AppMessage receive() throws IOException {
    	AppMessage appMessage;
    	int typeAM;
    	int lengthAM;

	    ChannelConfig conn;
	    DataReader reader;
	    PacketBuffer packetb;

	    conn = connection.getSocket();
	    reader = conn.getReader();

        int length = reader.readShort();
        // Masking treats the short as unsigned: bytes FF FF read as -1 and become 65535.
        lengthAM = (short)length & 0xffff;
    	int s1 = reader.readShort();
        typeAM = (short)s1 & 0xffff;

        // Type 0 returns the shared EMPTY message and reads no payload.
        if(lengthAM < 0 || typeAM == 0) {
            appMessage =  AppMessage.EMPTY;
            LoginNetworkTrace.packet(appMessage, true);
            return appMessage;
        }

    	packetb = new PacketBuffer(lengthAM);

	    try {
	        packetb.readFrom(reader);
	    } catch(IllegalStateException e) {
	        // A stream that ends inside the payload is a disconnect like one that ends in the header.
	        if(e.getCause() instanceof IOException)
	            throw (IOException)e.getCause();
	        throw e;
	    }
	    appMessage = new AppMessage(typeAM, packetb);

	    LoginNetworkTrace.packet(appMessage, true);
	    return appMessage;
    }

	public final BufferedConnection getConnection() {
		return connection;
	}

    public final boolean isConnected() {
    	if(connection != null)
    		return connection.isOpen();
    	else
    		return false;
    }

    /** Shuts the socket; the reader thread then sees the end of the stream. */
    public final void disconnect() {
    	if(connection!=null)
    		connection.close();
    }

    public final void close() {
    	if(connection!=null)
			connection.flush();
    }

    public NetClient(String s, int port, String forumUsr, String forumPwHash, String uuKey, int curHash) throws IOException {
        this(new ChannelConfig(s, port, forumUsr, forumPwHash, uuKey, curHash));
    }

    public NetClient(String host, int port) throws IOException {
        this(new ChannelConfig(host, port));
    }
    /**
     * Both public constructors end here; the Marker instance is created and discarded.
     */
    private NetClient(ChannelConfig server) {
        connection = new SimpleConnection(server);
        new Marker();
        final MessageWriter messageWriter = new MessageWriter();
        this.connection.setSocket(messageWriter);
    }

    private SimpleConnection connection;
}
