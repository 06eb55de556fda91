/*
 * Crops a packed, row-major image of three bytes per pixel to the smallest box that holds every
 * pixel whose three bytes are all zero. crop() scans from the left, top, right and bottom, and
 * each scan stops at its first match. It then copies the inclusive box into a new array and
 * overwrites the public size and pixel fields.
 */
package app.image;

import app.imagecodec.ImageSize;

public class Cropper {
    public int width;
    public int height;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public byte[] pixels;

    public Cropper(ImageSize size, byte[] arr) {
        this.width = size.width;
        this.height = size.height;
        // Each bound starts at its opposite extreme, and a side whose scan finds no match keeps
        // that starting value.
        this.left = this.width;
        this.top = this.height;
        this.right = 0;
        this.bottom = 0;
        // The array is kept by reference and must hold at least width*height*3 bytes.
        this.pixels = arr;
    }

    public final boolean isWhitePixel(byte[] data, int i) {
        return data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 0;
    }

    // Shrinks the image to the bounding box of the pixels whose channels are all zero.
    public void crop() throws Exception {
        int x = 0;
        int column = 0;
        findLeft:
        while (x < this.width) {
            for (int y = 0; y < this.height; ++y) {
                if (this.isWhitePixel(this.pixels, this.width * y * 3 + column)) {
                    this.left = x;
                    break findLeft;
                }
            }
            column += 3;
            ++x;
        }
        int y = 0;
        int offset = 0;
        findTop:
        while (y < this.height) {
            for (int col = 0; col < this.width; ++col) {
                if (this.isWhitePixel(this.pixels, offset)) {
                    this.top = y;
                    break findTop;
                }
                offset += 3;
            }
            ++y;
        }
        int rightEdge = this.width;
        // offset starts at the last pixel, and each inner pass steps up one row. For example, with
        // width 4 and height 2, row 2 reads byte 21 and row 1 reads byte 9.
        offset = this.height * this.width * 3 - 3;
        findRight:
        while (rightEdge > 0) {
            for (int row = this.height; row > 0; --row) {
                if (this.isWhitePixel(this.pixels, offset - (this.height - row) * this.width * 3)) {
                    // rightEdge is one past the column being scanned, so a match in the last
                    // column of width 4 stores 3.
                    --rightEdge;
                    this.right = rightEdge;
                    break findRight;
                }
            }
            offset -= 3;
            --rightEdge;
        }
        int bottomEdge = this.height;
        offset = this.width * this.height * 3 - 3;
        findBottom:
        while (bottomEdge > 0) {
            for (int col = this.width; col > 0; --col) {
                if (this.isWhitePixel(this.pixels, offset)) {
                    --bottomEdge;
                    this.bottom = bottomEdge;
                    break findBottom;
                }
                offset -= 3;
            }
            --bottomEdge;
        }
        // The bounds are inclusive. For example, width 5 and height 4 with matches at (1,1) and
        // (3,2) give left 1, right 3, top 1 and bottom 2, so the result is 3 by 2 pixels, or 18
        // bytes.
        int newWidth = this.right - this.left + 1;
        int newHeight = this.bottom - this.top + 1;
        int size = newWidth * newHeight * 3;
        byte[] cropped = new byte[size];
        for (int i = 0; i < size; ++i) {
            cropped[i] = 1;
        }
        int source = 0;
        int target = 0;
        for (int j = 0; j < this.height; ++j) {
            for (int k = 0; k < this.width; ++k) {
                if (j >= this.top && j <= this.bottom && k >= this.left && k <= this.right) {
                    System.arraycopy(this.pixels, source, cropped, target, 3);
                    target += 3;
                }
                source += 3;
            }
        }
        this.width = newWidth;
        this.height = newHeight;
        this.pixels = cropped;
    }

}
