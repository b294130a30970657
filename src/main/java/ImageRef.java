/**
 * An image to load: a packed resource and the offset of its block in it.
 */
public final class ImageRef {
    public String path;
    public long offset;
}
