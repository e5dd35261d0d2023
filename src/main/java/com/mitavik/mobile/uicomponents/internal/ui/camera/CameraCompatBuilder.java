/*
 * Fluent builder that collects camera options and, in build, picks between the Camera2 and
 * CameraLegacy implementations. Each setter stores one value and returns the same builder, and
 * build passes all stored values to the chosen constructor. Only a 4K preferred resolution on a
 * device with full Camera2 support selects Camera2; every other case gets CameraLegacy.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavik.mobile.uicomponents.internal.ui.camera.camera2.Camera2;
import com.mitavik.mobile.uicomponents.internal.ui.camera.legacy.CameraLegacy;
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTextureView;

public class CameraCompatBuilder {

	private boolean mIsFlashlightEnabled;

	@Nullable
	private ShutterCallbackCompat mShutterCallbackCompat;

	/**
	 * Defaults to HD when preferredResolution is never called.
	 */
	private Resolution mPreferredResolution = Resolution.HD;

	private CameraCompatCallbacks mCallbacks;

	private Context mContext;

	private AutoFitTextureView mPreviewView;

	private CameraCompatBuilder(@NonNull Context context) {
		mContext = context;
	}

	/**
	 * Has a side effect: for 4K without full Camera2 support it lowers the preferred resolution to
	 * FULL_HD, and the builder keeps that value for later builds. For example, UHD_4K on an
	 * unsupported device yields CameraLegacy at FULL_HD, while HD yields CameraLegacy at HD.
	 */
	private boolean shouldSelectCamera2() {
		if (mPreferredResolution == Resolution.UHD_4K) {
			if (Camera2.isFullSupport(mContext)) {
				return true;
			} else {
				mPreferredResolution = Resolution.FULL_HD;
			}
		}

		return false;
	}

	public static @NonNull CameraCompatBuilder with(@NonNull Context context) {
		return new CameraCompatBuilder(context);
	}

	public @NonNull CameraCompat build() {
		if (shouldSelectCamera2()) {
			return new Camera2(mContext, mCallbacks, mShutterCallbackCompat,
					mPreviewView, mIsFlashlightEnabled, mPreferredResolution);
		}

		return new CameraLegacy(mContext, mCallbacks, mShutterCallbackCompat, mPreviewView,
				mIsFlashlightEnabled, mPreferredResolution);
	}

	public @NonNull CameraCompatBuilder callbacks(@NonNull CameraCompatCallbacks callbacks) {
		mCallbacks = callbacks;
		return this;
	}

	public @NonNull CameraCompatBuilder flashlight(boolean flashlightEnabled) {
		mIsFlashlightEnabled = flashlightEnabled;
		return this;
	}

	public @NonNull CameraCompatBuilder preferredResolution(@NonNull Resolution preferredResolution) {
		mPreferredResolution = preferredResolution;
		return this;
	}

	public @NonNull CameraCompatBuilder showPreviewOn(@NonNull AutoFitTextureView textureView) {
		mPreviewView = textureView;
		return this;
	}

	public @NonNull CameraCompatBuilder shutter(@Nullable ShutterCallbackCompat shutterCallbackCompat) {
		mShutterCallbackCompat = shutterCallbackCompat;
		return this;
	}
}
