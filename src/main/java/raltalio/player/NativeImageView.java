/*
 * Holds a handle set by native code and forwards Java calls to native methods. setImage passes a
 * file path, attachSurface hands over a surface, setMirrored passes a flag, and stop and finalize
 * call their own native methods. Native code calls Kir with the image size and Kir2 when the image
 * is ready. Both forward to the listener with the image most recently set.
 */
package raltalio.player;

import android.view.SurfaceHolder;

import androidx.annotation.Keep;

import com.teltavel.facefilter.imagethumb.ImageItem;

//Warning: Keep for native

public class NativeImageView {
    @Keep
    long xhfh = 0;
    Listener listener = null;
    boolean surfaceDetached = false;
    boolean mirrored = false;
    ImageItem image = null;

    public NativeImageView(Listener listener) {
        kIrO();
        this.listener = listener;
    }

    private native void kIrO();

    private native void KirO();

    private native void Kir0();

    /**
     * The guard lets repeated calls reach kirO only once, until attachSurface clears it.
     */
    public void detachSurface() {
        if (surfaceDetached) {
            return;
        }
        surfaceDetached = true;
        kirO();
    }

    private native void kirO();

    private native void kir0(Object surface);

    private native void KIr0(String filePath);

    // called from native when the image is ready
    @Keep
    private void Kir2() {
        if (listener != null) {
            listener.onImageReady(image);
        }
    }

    public interface Listener {
        void onImageSizeReady(int width, int height);

        void onImageLoadFailed(ImageItem image);

        /**
         * Has an empty default, so implementers need only handle the size and failure callbacks.
         */
        default void onImageReady(ImageItem image) {
        }
    }

    /**
     * The image must be non-null because its path is read. It is stored first so that the
     * callbacks can report it.
     */
    public void setImage(ImageItem image) {
        this.image = image;
        KIr0(image.getPath());
    }

    // called from native with the image size, or 0 x 0 for a file it cannot read
    @Keep
    private void Kir(int width, int height) {
        if (listener != null) {
            // Any non-positive dimension counts as a failure, not only 0 x 0.
            if (width > 0 && height > 0)
                listener.onImageSizeReady(width, height);
            else
                listener.onImageLoadFailed(image);
        }
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
        kIr0(mirrored);
    }

    private native void kIr0(boolean mirrored);

    public void attachSurface(SurfaceHolder holder) {
        surfaceDetached = false;
        kir0(holder.getSurface());
    }

    public void stop() {
        Kir0();
    }

    @Override
    protected void finalize() throws Throwable {
        KirO();
        super.finalize();
    }
}
