package app.resource;

import app.util.Table;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Simple implementation of {@link ResourceLoader} based on URLs.
 */
public final class UrlResourceLoader implements ResourceLoader{
	
	/** Cache of resources. */
	private Table cache;
	
	/** The base URL for resolving a relative URL */
	private URL baseUrl;
	
	private UrlResourceLoader(){
		this.cache = new Table(1024);
	}
	
	public UrlResourceLoader(URL baseUrl){
		this();
		this.baseUrl = baseUrl;
	}

	/** Loads the image with the specified name. */
	public final Image loadImage(String name){
		try{
			URL url = new URL(this.baseUrl,name);
			Object obj;
			// Only content that the URL yields as an ImageProducer becomes an image; any other
			// content type gives null.
			return(obj = url.getContent()) instanceof ImageProducer ?
				   Toolkit.getDefaultToolkit().createImage((ImageProducer)obj) : null;
		}catch(IOException ioe){
			System.out.println("image not found:" + name);
		}
		return null;
	}

	/** Preloads the resource into memory. */
	public final void preload(String name){
		// A resource already cached is not loaded again, and a failed load caches nothing, so it
		// is retried next time.
		if(!this.cache.containsKey(name)){
			byte[] buf = this.loadBytes(name);
			if(buf != null){
				this.cache.put(name,buf);
			}
		}
	}

	/** Loads the bytes of a resource. */
	public final byte[] loadBytes(String res){
		// Cached bytes are returned as the same array that is stored, so changes by the caller
		// affect later loads.
		if(this.cache.containsKey(res)){
			return((byte[])this.cache.get(res));
		}else{
			try{
				InputStream stream = null;
				byte[] result = null;
				URL url = new URL(this.baseUrl,res);
				URLConnection conn = url.openConnection();
				int length = conn.getContentLength();
				// An unknown length (-1) or empty content yields null, because the array is sized
				// from the reported length.
				if((stream = conn.getInputStream()) != null && length > 0){
					result = new byte[length];
					int offset, n;
					// Reads in chunks of up to 4096 bytes until the declared length is filled or the stream ends.
					for(offset = 0;offset < length && (n = stream.read(result, offset, Math.min(length - offset, 4096))) >= 0;offset += n);
					stream.close();
					return offset < length ? null : result;
				}
			}catch(IOException ioe){
				System.out.println("resource not found:" + res);
			}
			return null;
		}
	}
}
