package app.resource;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Simple resource loader directly from disk.  
 */
public final class FileResourceLoader implements ResourceLoader{
	
	/** The base directory for resolving a relative path. */
	private File baseDir;
	
	public FileResourceLoader(File baseDir){
		this.baseDir = baseDir;
	}

	/** Loads the image with the specified name. */
	public final Image loadImage(String name){
		File file = new File(this.baseDir,name);
		// Missing files and directories give null; otherwise the toolkit loads the image itself.
		return(!file.exists() || file.isDirectory()) ? null :
			Toolkit.getDefaultToolkit().getImage(file.getAbsolutePath());
	}

	/**
	 * Files are read from disk on each request, so nothing is preloaded.
	 */
	public final void preload(String resName) { }

	/** Loads the bytes of a resource. */
	public final byte[] loadBytes(String res){
		File file = new File(this.baseDir,res);
		if(!file.exists())
			return null;
		else{
			InputStream stream;
			byte[] data;
			try{
				stream = new FileInputStream(file);
				// The array is sized from available(), which for a file stream is the bytes left
				// to read.
				data = new byte[stream.available()]; // non blocking.
				int offset, n;
				for(offset = 0;offset < data.length && (n = stream.read(data, offset, data.length-offset)) >= 0;offset += n);
				stream.close();
				if(offset < data.length)
					data = null;
			}catch(IOException ioe){
				// On a read error the partial data is thrown away and null is returned.
				ioe.printStackTrace();
				data = null;
			}
			return data;
		}
	}
}
