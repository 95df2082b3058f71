package com.velsafen.grundfoswhistleblowersystem.WB;

import Logics.LOG;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Shows the camera's preview on the given SurfaceView: the camera draws into the surface once it
 * exists (again when it changes), and the preview stops when the surface goes.
 */
public class CustomVideoPreview extends View implements SurfaceHolder.Callback {
    private final SurfaceView mSurfaceView;
    private Camera mCamera;

    public CustomVideoPreview(Context context, SurfaceView surfaceView) {
        super(context);
        mSurfaceView = surfaceView;
        mSurfaceView.getHolder().addCallback(this);
    }

    /**
     * This view is not on screen; the surface it drives is.
     */
    @Override
    public void setKeepScreenOn(boolean keepScreenOn) {
        mSurfaceView.setKeepScreenOn(keepScreenOn);
    }

    /**
     * Null when the camera is released.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
        Surface surface = mSurfaceView.getHolder().getSurface();
        if (mCamera != null && surface != null && surface.isValid()) {
            setPreviewDisplay(mSurfaceView.getHolder());
        }
    }

    private boolean setPreviewDisplay(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            return true;
        } catch (Exception e) {
            LOG.logError(getContext(), "Could not show the camera preview", e);
            return false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null && setPreviewDisplay(holder)) {
            mCamera.startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera != null) {
            mCamera.stopPreview();
            surfaceCreated(holder);
        }
    }

    /**
     * Also called with a null holder when the recording screen tears the preview down itself.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
