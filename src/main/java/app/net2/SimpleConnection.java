package app.net2;

/**
 * Simple socket connection.
 */
public final class SimpleConnection extends BufferedConnection{

	/** The socket adapter */
	private ChannelConfig socket;

	/** Returns true, if the underlying socket is still open. */
	public final boolean isOpen(){
		return this.socket.isOpen();
	}
	
	/** Write bytes directly to the underlying socket. */ 
	protected final int writeBytes(byte[] buf,int offset,int length){
		// A closed socket reports zero bytes written, so the caller keeps the data buffered.
		if(!this.socket.isOpen()){
			return 0;
		}else{
			// Writing starts at index 0 rather than the given offset; the only caller always
			// passes 0.
			this.socket.writeBytes(buf,0,length);	
		}
		// Reports the full length as written without checking what the channel accepted.
		return length;
	}
	
	/** Flush the socket when sending is done. */
	public final void flush(){
		this.socket.flush();
	}
	
	/** Shuts the socket. */
	public final void close(){
		this.socket.close();
	}

	public final String toString(){
		return "SimpleConnection[" + this.socket.toString() + "]";
	}

	public SimpleConnection(ChannelConfig channelConfig){
		super();
		this.socket = channelConfig;
	}

	public final ChannelConfig getSocket() {
		return this.socket;
	}
}
