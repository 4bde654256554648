package app.resource;

import java.awt.Image;

/**
 * Resources loader
 */
public interface ResourceLoader {
	
	/** Loads the image with the specified name. */
	public Image loadImage(String name);
	
	/** Preloads the resource into memory. */
	public void preload(String name);
	
	/** Loads the bytes of a resource. */
	public byte[] loadBytes(String name);
}
