/*
 * Looks up Sprites by path and keeps each one it builds in a Table cache. load first asks a parent
 * loader without allocating, then checks its own cache. On a miss, when allowed, it fetches from
 * the source: paths with an image suffix come back as an AWT Image that ImageLoader turns into a
 * Sprite, and other paths come back as bytes whose first unsigned byte picks the Sprite subclass
 * that reads the rest. addArchive fills the same cache ahead of time from a zip archive, so later
 * load calls for those paths never reach the source.
 */
package app.ui;

import app.util.AppletUtil;
import app.util.PacketBuffer;
import app.util.StringSet;
import app.util.Table;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ResourceLoader {

    /**
     * Built through the int constructor, so it has no parent and a cache size of 2000.
     */
    public static final ResourceLoader DEFAULT = new ResourceLoader(2000);

    private ResourceLoader              parent;
    private Table                       cache;
    private StringSet                   archiveNames;
    private app.resource.ResourceLoader source;

    /**
     * null cannot be an int, so this calls the ResourceLoader-typed constructor, which yields a
     * loader with no parent and a cache size of 2048.
     */
    public ResourceLoader() {
        this(null);
    }

    private ResourceLoader(final int hint) {
        this(null, 2000);
    }

    private ResourceLoader(final ResourceLoader parent) {
        this(null, 2048);
    }

    private ResourceLoader(final ResourceLoader parent, final int cacheSize) {
        this.parent = parent;
        if (this.parent != null) {
            this.source = this.parent.source;
        }
        this.cache = new Table(cacheSize);
    }

    /**
     * Type byte 1 gives VectorLayer, 2 gives RleImage and 3 gives RunLengthImage; any other value
     * gives null, so the data is dropped and nothing is cached.
     */
    private static Sprite createLayer(final int decorationId) {
        if (decorationId == 1) {
            return new VectorLayer();
        }
        if (decorationId == 2) {
            return new RleImage();
        }
        if (decorationId == 3) {
            return new RunLengthImage();
        }
        return null;
    }

    public final app.resource.ResourceLoader getSource() {
        return this.source;
    }

    public final void setSource(final app.resource.ResourceLoader source) {
        this.source = source;
    }

    public final Sprite get(final String key) {
        return this.load(key, true);
    }

    public final Sprite load(final String path, final boolean alloc) {
        Sprite layer = null;
        if (this.parent != null) {
            // The parent is asked with alloc false, so it only returns what it already holds and
            // never fetches.
            layer = this.parent.load(path, false);
        }
        if (layer != null) {
            return layer;
        }
        // With alloc false, a miss returns null without fetching.
        if ((layer = (Sprite)this.cache.get(path)) == null) {
            if (alloc) {
                final String path2 = path;
                final ResourceLoader resourceLoader = this;
                if (resourceLoader.source == null) {
                    layer = null;
                }
                else if (path2.endsWith(".jpg") || path2.endsWith(".gif") || path2.endsWith("png")) {
                    final Image image;
                    if ((image = resourceLoader.source.loadImage(path2)) != null) {
                        // Poll until the image has been decoded or loading gives up
                        final ImageLoader loader = new ImageLoader(image);
                        // Up to 10000 rounds of 50 ms, about 500 seconds, before the wait gives
                        // up; the sprite may still be null then.
                        int timeout_count = 0;
                        while (loader.getSprite() == null) {
                            AppletUtil.sleep(50);
                            if (loader.isDone()) {
                                break;
                            }
                            if (++timeout_count >= 10000) {
                                break;
                            }
                        }
                        layer = loader.getSprite();
                    }
                    else {
                        layer = null;
                    }
                }
                else {
                    final byte[] data;
                    if ((data = resourceLoader.source.loadBytes(path2)) == null) {
                        layer = null;
                    }
                    else {
                        final PacketBuffer packet = new PacketBuffer(data);
                        // The first byte is the type id; the chosen Sprite reads the rest of the
                        // buffer itself.
                        final int id = packet.readUnsignedByte();
                        layer = createLayer(id);
                        if (layer != null) {
                            layer.read(packet);
                        }
                    }
                }
            }
            // Failed loads are not cached, so the next call for the same path tries the source
            // again.
            if (layer != null) {
                this.cache.put(path, layer);
            }
        }
        return layer;
    }

    public final void addArchive(final String name) {
        final boolean is_secondary = this.parent != null;
        final String name2 = name.intern();
        final ResourceLoader resourceLoader = this;
        // Names already recorded by the parent or by this loader are skipped. The name is recorded
        // even if the source is missing or the fetch fails, so such an archive is not retried.
        if (resourceLoader.parent != null && resourceLoader.parent.archiveNames != null && resourceLoader.parent.archiveNames.contains(name2)) {
            return;
        }
        if (resourceLoader.archiveNames == null) {
            resourceLoader.archiveNames = new StringSet();
        }
        else if (resourceLoader.archiveNames.contains(name2)) {
            return;
        }
        resourceLoader.archiveNames.add(name2);
        if (resourceLoader.source == null) {
            return;
        }
        if (is_secondary) {
            // Only a loader with a parent asks the source to preload the archive.
            resourceLoader.source.preload(name2);
        }
        System.out.println(new StringBuffer().append("addArchive:").append(name2).toString());
        try {
            final byte[] archive_bytes;
            if ((archive_bytes = resourceLoader.source.loadBytes(name2)) == null) {
                return;
            }
            final ZipInputStream zip_in = new ZipInputStream(new ByteArrayInputStream(archive_bytes));
            ZipEntry entry = zip_in.getNextEntry();
            final PacketBuffer tmp = new PacketBuffer(4);
            PacketBuffer content = new PacketBuffer(8092);
            while (entry != null) {
                // Cache keys use forward slashes, whichever separator the archive stored.
                final String path = entry.getName().replace('\\', '/');
                if (!entry.isDirectory()) {
                    // Each entry starts with a 4-byte length followed by the layer data
                    tmp.reset();
                    zip_in.read(tmp.data(), 0, 4);
                    final int size = tmp.readInt();
                    final ByteArrayOutputStream entry_out = new ByteArrayOutputStream();
                    final byte[] chunk = new byte[8192];
                    int r;
                    // Reads until the stream reports the end of the current entry, so entry_out
                    // holds everything after the length prefix.
                    while ((r = zip_in.read(chunk, 0, chunk.length)) != -1) {
                        entry_out.write(chunk, 0, r);
                    }
                    // The prefix must lie between 0 and the number of bytes after it; for a prefix
                    // of 100 with 120 bytes following, the first 100 are used and the last 20 are
                    // ignored.
                    if (size < 0 || size > entry_out.size()) {
                        throw new IOException(new StringBuffer().append("bad entry length: ").append(path).toString());
                    }
                    // content is reused across entries and replaced only when an entry needs a
                    // larger buffer.
                    if (content.capacity() < size) {
                        content = new PacketBuffer(size);
                    }
                    content.reset();
                    System.arraycopy(entry_out.toByteArray(), 0, content.data(), 0, size);
                    final Sprite layer = createLayer(content.readUnsignedByte());
                    if (layer != null) {
                        layer.read(content);
                        // An entry overwrites any sprite already cached under the same path.
                        resourceLoader.cache.put(path, layer);
                    }
                }
                zip_in.closeEntry();
                entry = zip_in.getNextEntry();
            }
            zip_in.close();
        }
        catch (IOException e) {
            // Any read failure, including a bad length, ends the scan here; entries cached before
            // it remain.
            e.printStackTrace();
        }
    }
}
