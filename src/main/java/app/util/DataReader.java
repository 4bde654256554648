package app.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataReader extends FilterInputStream {
	
	public DataReader(InputStream inputstream) {
		super(inputstream);
		buffer = new byte[4];
	}

	// Little-endian 16-bit value; I/O errors pass through unchecked.
	public final short readShort() {
		try {
	        int value;
	        int read;
	        // A single read may return fewer than 2 bytes even before the stream ends, so reads
	        // repeat until 2 bytes arrive or the stream ends.
	        read = read(buffer, 0, 2);
	        while(read >= 0 && read < 2) {
	        	int more = read(buffer, read, 2 - read);
	        	if(more < 0)
	        		break;
	        	read += more;
	        }

			if(read < 2)
				throw new IOException("end of inputstream");

			// Low byte first: bytes 0x34, 0x12 give 0x1234.
			value = buffer[0] & 0xff | (buffer[1] & 0xff) << 8;

			return (short)value;
		} catch(Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final byte[] readBytes(int count) throws IOException {
		// Reads and returns exactly count bytes.
		byte abyte[] = new byte[count];

    	int read = in.read(abyte, 0, abyte.length);

		if (read < 0) {
			throw new IOException("end of inputstream");
		}

		while(read < abyte.length) {
			int more = in.read(abyte, read, abyte.length - read);
			if(more < 0)
				throw new IOException("end of inputstream");
			read += more;
		}

		return abyte;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked IOException leave a method that does not declare it.
		throw (T) thrown;
	}

	private byte[] buffer;
}
