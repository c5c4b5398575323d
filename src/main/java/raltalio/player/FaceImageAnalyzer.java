/*
 * Drives a native face detector. The constructor initializes it with the name of the Java method
 * to call back, and analyze runs detection on an image file. Results arrive in faceDetected as a
 * flat float array, which is turned into bounds and passed to the listener with the request id
 * stored by the latest analyze call.
 */
package raltalio.player;

import androidx.annotation.Keep;

import java.util.ArrayList;

import team.uptech.motionviews.viewmodel.EntityBounds;

//Keep for native

public class FaceImageAnalyzer {
    @Keep
    long xxxxxx = 0;
    private int requestId = -1;
    private Listener listener = null;

    public FaceImageAnalyzer(String nativeLibPath, Listener listener) {
        this.listener = listener;
        // The callback name must match faceDetected, which native code invokes by name.
        initialize(nativeLibPath, "faceDetected");
    }

    private native void initialize(String nativeLibPath, String callbackName);

    /**
     * Synchronized, so requestId and its detection run stay paired across threads. Callbacks carry
     * whichever id was stored last.
     */
    synchronized public void analyze(String filePath, int orientType, float minFaceSize, int requestId) {
        this.requestId = requestId;
        detectFacesCpp(filePath, orientType, minFaceSize);
    }

    private native void detectFacesCpp(String fileName, int orientType, float minFaceSize);

    private native void clear();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    //keep for native
    @Keep
    private void faceDetected(float[] faces) {
        if (listener != null) {
            listener.onFacesChanged(toFaces(faces), requestId);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases native state before the object is collected.
        clear();
        super.finalize();
    }

    private ArrayList<EntityBounds> toFaces(float[] faces) {
        ArrayList<EntityBounds> faceBounds = new ArrayList<>();

        // Reads groups of four floats as x, y, width and height. Floats left over beyond a
        // multiple of four are ignored, so 9 floats give two boxes.
        for (int i = 0; i < faces.length / 4; i++) {
            int j = 4 * i;
            float x = faces[j++];
            float y = faces[j++];
            float w = faces[j++];
            float h = faces[j++];

            // Boxes with zero width or height are dropped.
            if (w == 0 || h == 0)
                continue;

            EntityBounds face = new EntityBounds(x, y, w, h);
            faceBounds.add(face);
        }

        return faceBounds;
    }

    public interface Listener {
        void onFacesChanged(ArrayList<EntityBounds> faces, int requestId);

        void onAnalysisDone();
    }
}
