package app.net2;

import app.net.MessageWriter;
import app.util.ObjectList;
import app.util.PacketBuffer;

/**
 * Buffers outgoing packets and writes them to the socket.
 */ 
public abstract class BufferedConnection{

	private MessageWriter socket;
	private PacketBuffer bufferOut;
	private int flushCount; // number of packets written
	private int bytesWritten;

	/** Buffers the data to be sent out. */
	public final void writePacket(ValueHolder holder){
		PacketBuffer packetBuffer;
		// Serializing the holder and draining the buffer take the lock separately, so other
		// writers may append between the two steps.
		synchronized(packetBuffer = this.bufferOut){
			this.socket.write(holder,this.bufferOut);
		}
		synchronized(packetBuffer = this.bufferOut){
			int available = this.bufferOut.available();
			if(available > 0){
				// Each call writes at most 8092 bytes; any remainder stays buffered for the next
				// packet.
				int maxSize = Math.min(available, 8092);
				int written = this.writeBytes(this.bufferOut.data(), 0, maxSize);
				// Only the bytes the subclass reports as written are consumed, so a short write
				// leaves the rest in place.
				this.bufferOut.consume(written);
				this.bufferOut.compact();
				this.bytesWritten += written;
			}
			// Once 65536 or more bytes are still pending, everything pending is dropped.
			if(this.bufferOut.available() >= 65536){
				this.bufferOut.discard(); // out of space.
			}
		}
		this.flushCount++;
	}
	
	/** Must be overridden to actually write the data to the socket. */
	protected abstract int writeBytes(byte buf[],int offset,int length);
	
	/** Must be overridden to actually flush the data written to the socket. */
	public abstract void flush();

	/** Must be overridden to shut the underlying socket. */
	public abstract void close();

	public BufferedConnection(){
		super();
		new ObjectList();
		new PacketBuffer(1024);
		this.bufferOut = new PacketBuffer(16384);
	}

	public final void setSocket(MessageWriter writer){
		this.socket = writer;
	}
}
