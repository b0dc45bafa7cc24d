/*
 * Opens a front or back camera through the android.hardware.Camera API, sets an NV21 preview at
 * the supported size nearest the request, and hands each preview frame to a FrameListener. open()
 * must succeed before startPreview(). release() stops the preview, clears the callback and frees
 * the camera, after which open() can run again. Frames arrive in one of five preallocated byte
 * buffers, which the callback gives back to the camera once the listener returns, so a listener
 * that keeps a frame must copy it. open() fills previewWidth, previewHeight, orientation,
 * frontFacing and previewSizes for callers to read.
 */
package com.brirato.vyslib.b;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class CameraController {
    /**
     * Outcome codes the methods return in place of throwing; callers compare the result against
     * Success.
     */
    public enum CameraStatus {Success, CamLocked, BothCamLocked, NoFrontCamera, NoBackCamera, NullCamera, AlreadyInit, OpenFailed, SetSizeFailed, StartException, StopException, SetTextureException, NV21YU12NotSupported, NV21NotSupported, NoResolutions}

    /**
     * The array passed in is a pooled buffer that the camera refills with later frames after
     * onFrame returns.
     */
    public interface FrameListener {
        void onFrame(byte[] frameData);
    }

    FrameListener frameListener;

    private final String tag = "CameraOne";

    private SurfaceTexture surfaceTexture;
    public int previewWidth, previewHeight, orientation;
    public List<Camera.Size> previewSizes;
    public boolean frontFacing;

    Camera camera = null;

    private int frameCounter = 0;
    private long lastFrameTime = 0;
    private float targetFps = 15.0f;

    public CameraController(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public final boolean isOpen() {

        return camera != null;
    }

    /**
     * Returns AlreadyInit while a camera is held. After a camera object is obtained, later
     * failures (format, size, texture) return with camera still set, so isOpen() stays true and
     * release() is what frees it.
     */
    public final CameraStatus open(int width, int height, boolean wantFront) {

        if (camera != null)
            return CameraStatus.AlreadyInit;

        if (wantFront) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // Opens the first camera that reports front facing. Camera.open throws
            // RuntimeException when it cannot connect, and that is reported as CamLocked.
            for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT)
                    continue;

                try {
                    camera = Camera.open(i);
                } catch (RuntimeException e) {
                    return CameraStatus.CamLocked;
                }

                frontFacing = true;
                orientation = cameraInfo.orientation;
                break;
            }

            if (camera == null)
                return CameraStatus.NoFrontCamera;

        } else {
            // back camera
            frontFacing = false;

            try {
                // Camera.open() without an id opens the first back-facing camera and returns null
                // when the device has none.
                camera = Camera.open();
            } catch (RuntimeException e) {
                return CameraStatus.CamLocked;
            }

            if (camera == null)
                return CameraStatus.NoBackCamera;

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // open() opened the first back camera, so the info of that one is read; frontFacing
            // is corrected if it faces front.
            for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    break;
            }
            orientation = cameraInfo.orientation;
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                frontFacing = true;
        }


        Camera.Parameters parameters = camera.getParameters();

        CameraStatus status;

        // NV21 (YUV-SP)
        List<Integer> formats = parameters.getSupportedPreviewFormats();
        // NV21 is required; YV12 support only decides which failure code is returned.
        if (!formats.contains(ImageFormat.NV21)) {
            if (!formats.contains(ImageFormat.YV12)) {
                status = CameraStatus.NV21YU12NotSupported;
            } else {
                status = CameraStatus.NV21NotSupported;
            }
        } else {
            parameters.setPreviewFormat(ImageFormat.NV21);
            status = chooseSize(parameters, width, height);
            if (status == CameraStatus.Success) {
                // Prefer continuous video focus when supported
                String focusMode = parameters.getFocusMode();
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes != null) {
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }
                }

                focusMode = parameters.getFocusMode();

                // Parameters take effect only through setParameters. The size is read back from
                // the same object, so previewWidth and previewHeight hold what chooseSize
                // selected.
                camera.setParameters(parameters);

                // Read back resolution
                Camera.Size size = parameters.getPreviewSize();
                previewWidth = size.width;
                previewHeight = size.height;

                status = CameraStatus.Success;
            }
        }

        if (status == CameraStatus.Success) {

            // NV21 uses 12 bits per pixel: a full Y plane plus interleaved VU at quarter
            // resolution. For 640x480 that is 640*480*1.5 = 460800 bytes per buffer.
            int bufSize = (int)(previewWidth * previewHeight * 1.5f);

            // enqueue some internal buffers
            for (int npreview = 0; npreview < 5; npreview++) {
                byte[] buf = new byte[bufSize];
                camera.addCallbackBuffer(buf);
            }

            // Gives the preview an offscreen target, since startPreview needs one and frames are
            // consumed through the callback rather than shown.
            surfaceTexture = new SurfaceTexture(10);

            try {
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                return CameraStatus.SetTextureException;

            }
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {

                // The listener runs before the buffer is requeued, so the data stays stable while
                // it runs. After release() the camera field is null and the buffer is not
                // returned.
                public final void onPreviewFrame(byte[] data, Camera camera) {
                    if (frameListener != null)
                        frameListener.onFrame(data);

                    // recycle buffers if camera is open
                    if (CameraController.this.camera != null && data != null)
                        CameraController.this.camera.addCallbackBuffer(data);
                }
            });
        }

        return status;
    }

    public final CameraStatus startPreview() {
        if (camera != null) {
            try {
                camera.startPreview();

            } catch (Exception e) {
                return CameraStatus.StartException;
            }

            return CameraStatus.Success;
        }

        return CameraStatus.NullCamera;
    }

    public final CameraStatus stopPreview() {
        if (camera != null) {
            try {
                camera.stopPreview();

            } catch (Exception e) {
                return CameraStatus.StopException;
            }

            return CameraStatus.Success;
        }

        return CameraStatus.NullCamera;
    }

    /**
     * The callback is cleared before release so no frame reaches the listener afterwards.
     * surfaceTexture is dropped so the next open() creates a fresh one.
     */
    public final CameraStatus release() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
            surfaceTexture = null;

            return CameraStatus.Success;
        }

        return CameraStatus.NullCamera;
    }

    /**
     * Filters the supported sizes in place to those with both sides divisible by 16 and at least
     * 320*240 = 76800 pixels. It then sorts them by width and then height, largest first, and
     * picks an exact match or else the size whose pixel count is closest to the request. For a
     * wanted 1000x700 (700000 px) with 1280x720 (921600) and 960x720 (691200) left, the deviations
     * are 221600 and 8800, so 960x720 wins. Ties keep the earlier, wider size because only a
     * strictly smaller deviation replaces it.
     */
    private CameraStatus chooseSize(Camera.Parameters params, int wantWidth, int wantHeight) {

        previewSizes = params.getSupportedPreviewSizes();

        Iterator<Camera.Size> it = previewSizes.listIterator();

        while (it.hasNext()) {
            Camera.Size size = it.next();

            // Keep only sizes that are multiples of 16
            if (size.width % 16 != 0 || size.height % 16 != 0)
                it.remove();

            // Check size >= 320x240
            else if ((size.width * size.height) < (320 * 240))
                it.remove();

        }


        if (previewSizes.size() <= 0)
            return CameraStatus.NoResolutions;

        // Largest first
        Collections.sort(previewSizes, new Comparator() {
            public int compare(final Object o1, final Object o2) {
                Camera.Size s1 = (Camera.Size) o1;
                Camera.Size s2 = (Camera.Size) o2;
                if (s1.width != s2.width)
                    return s2.width - s1.width;

                return s2.height - s1.height;
            }
        });

        // Iterate till find match
        for (Camera.Size size : previewSizes) {
            if (size.width == wantWidth && size.height == wantHeight) {
                params.setPreviewSize(wantWidth, wantHeight);
                return CameraStatus.Success;
            }
        }

        int dev = Integer.MAX_VALUE;
        int testWidth = 0;
        int testHeight = 0;

        // Find nearest
        for (Camera.Size size : previewSizes) {
            int thisDev = Math.abs(size.width * size.height - wantWidth * wantHeight);
            if (thisDev < dev) {
                testWidth = size.width;
                testHeight = size.height;
                dev = thisDev;
            }
        }

        if (testWidth > 0 && testHeight > 0) {
            params.setPreviewSize(testWidth, testHeight);
            return CameraStatus.Success;
        }

        return CameraStatus.SetSizeFailed;
    }

}
