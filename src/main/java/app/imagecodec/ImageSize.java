/*
 * Holds a width, height and file size, used both as a measured image size and as a limit in which
 * -1 disables a check.
 */
package app.imagecodec;

public class ImageSize {
	
	public final int width;
	public final int height;
	public final int fileSize;
	
	
	
	public ImageSize(int width, int height, int fileSize) {
		super();
		this.width = width;
		this.height = height;
		this.fileSize = fileSize;
	}
	
	/**
	 * True when any checked value is larger: 500x700 at 100000 bytes exceeds 480x800 at 512000
	 * because of its width.
	 */
	public boolean exceeds(ImageSize size) {
		return (size.width != -1 && this.width > size.width) || 
				(size.height != -1 && this.height > size.height) ||
				(size.fileSize != -1 && this.fileSize > size.fileSize);
	}
	
	public int area() {
		return width * height;
	}
	
	@Override
	public String toString() {
		return "Width: " + width + ", height: " + height + ", filesize: " + fileSize + ", quality: " + -128;
	}

}
