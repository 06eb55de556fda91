/*
 * Turns a captured or chosen image into bytes for a CaptureImageScreenView and sends them as a
 * ChangeEvent. The message Bundle carries a file path, a rotate flag and a rotation code. Chosen
 * images are read unchanged, while captured ones are decoded, rotated per EXIF, optionally rotated
 * again and re-encoded as JPEG. When a path is present, the owner's progress dialog is dismissed
 * before the event is sent; without a path, only the dialog is dismissed.
 */
package app.screen2;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import app.camera2.CameraManager2;
import app.client.ClientProxy;
import app.data.ChangeEvent;
import app.files.ImageNames;
import app.imagecodec.ImageHeaders;
import app.bitmap.BitmapUtils2;
import app.util3.StringUtils2;

public class ImageDecodeHandler extends Handler {

    public final CaptureImageScreenView owner;

    public ImageDecodeHandler(final CaptureImageScreenView owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg != null && msg.getData() != null) {
            final Bundle imageData = msg.getData();
            final String imageDataFilePath = imageData.getString("imageDataFilePath");
            boolean rotate = imageData.getBoolean("rotate");
            int rotate_ang = imageData.getInt("rotation degree");
            final CaptureImageScreenView owner = this.owner;

            if (imageDataFilePath != null) {
                byte[] imageBytes;

                // Chosen images are used unchanged; a read failure falls back to the stored image
                // and its path.
                if (owner.chooseImageMode) {
                    try {
                        imageBytes = ImageNames.readImage(imageDataFilePath);
                    } catch (Exception e) {
                        imageBytes = owner.screenData.getStoredImage();
                        owner.imageFilePath = owner.screenData.getStoredImagePath();
                    }
                } else {
                    final byte[] readBytes = StringUtils2.readFile(owner.getContext(), imageDataFilePath);

                    // Only bytes whose header type is 2 are decoded; a missing file or any other
                    // type falls back to the stored image and path.
                    if (readBytes != null && ImageHeaders.getImageType(readBytes) == 2) {
                        try {
                            final Bitmap bitmap = BitmapUtils2.decodeBitmap(readBytes, 1);
                            final File file = owner.getContext().getFileStreamPath(imageDataFilePath);
                            final Bitmap decoded = BitmapUtils2.rotateFromExif(file.toString(), bitmap);
                            final int w = decoded.getWidth();
                            final int h = decoded.getHeight();
                            int deg = 0;
                            // Adds a rotation on top of EXIF. Code 0 rotates 90 only when the
                            // rotate flag is set; codes 1, 2 and 3 give 90, 180 and 270; any other
                            // code rotates by 0 but still copies and re-encodes. For example, a
                            // 400x300 bitmap with code 1 becomes 300x400.
                            switch (rotate_ang) {
                                case 0:
                                    deg = rotate ? 90 : 0;
                                    break;
                                case 1: {
                                    rotate = true;
                                    deg = 90;
                                    break;
                                }
                                case 2: {
                                    rotate = true;
                                    deg = 180;
                                    break;
                                }
                                case 3:
                                    deg = 270;
                                    rotate = true;
                                    break;
                                default:
                                    deg = 0;
                                    rotate = true;
                            }

                            // Both branches re-encode at the camera's JPEG quality and recycle the
                            // intermediate bitmaps.
                            if (rotate) {
                                final Matrix mat = new Matrix();
                                mat.postRotate(deg);
                                final Bitmap rotatedDecoded = Bitmap.createBitmap(decoded, 0, 0, w, h, mat, true);
                                imageBytes = BitmapUtils2.toJpeg(rotatedDecoded,
                                        CameraManager2.getInstance().jpegQuality);
                                rotatedDecoded.recycle();
                            } else {
                                imageBytes = BitmapUtils2.toJpeg(decoded, CameraManager2.getInstance().jpegQuality);
                            }
                            decoded.recycle();
                        } catch (OutOfMemoryError error) {
                            imageBytes = null;
                            ClientProxy.showMemoryError("Image data too large", ClientProxy.getInstance().host);
                        }
                    } else {
                        imageBytes = owner.screenData.getStoredImage();
                        owner.imageFilePath = owner.screenData.getStoredImagePath();
                    }
                }

                owner.dismissProgressDialog();
                // The path comes from owner.imageFilePath, which the fallback branches set to the
                // stored path. Timed models use sendTimed; all others enqueue.
                final ChangeEvent changeEvent = new ChangeEvent(owner.screenData.getKey(),
                        owner.screenData.getAnswerKey(), owner.imageFilePath, imageBytes);

                if (owner.screenData.isTimed()) {
                    owner.listener.sendTimed(changeEvent, owner.screenData.getScreenKey());
                } else {
                    owner.listener.enqueue(owner.createEvent(owner.screenData.getEventType(), changeEvent));
                }
            } else {
                owner.dismissProgressDialog();
            }
        }

        super.handleMessage(msg);
    }
}
