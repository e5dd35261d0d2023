/*
 * Helpers for the legacy android.hardware.Camera API. One turns the screen rotation and the
 * camera's mounting angle into a preview display rotation and applies it, and the other checks
 * whether any camera faces a given way.
 */
package com.dalsabex.libproject.support;

import android.hardware.Camera;
import android.view.Surface;

/**
 * 照相机工具类
 */
public class CameraUtils {

    /**
     * 根据屏幕旋转方向设置照相机预览画面的显示方向。
     *
     * @param rotation 旋转角度（android.view.Surface.ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270）
     * @param cameraId 作为采集用的照相机的 ID（通常有前后摄像头两个）
     * @param camera 所使用的照相机对象
     */
    public static void setCameraDisplayOrientation(int rotation,
                                                   int cameraId, Camera camera) {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // 以上 3 行为获取照相机属性数据
        int degrees = 0;// 转为角度
        // A value other than the four Surface constants leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0: 
            	degrees = 0; 
            	break;
            case Surface.ROTATION_90: 
            	degrees = 90; 
            	break;
            case Surface.ROTATION_180:
                degrees = 180; 
                break;
            case Surface.ROTATION_270: 
            	degrees = 270; 
            	break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For example, mounting 270 and screen 90 give 0, while mounting 270 and screen 0 give
            // 270, which is mirrored to 90.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // 前置摄像头为镜像显示
        } else {  // 后置的情况
            // Adding 360 keeps the sum non-negative, so mounting 90 and screen 270 give 180.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
    
    
    /**
     * id is compared with CameraInfo.facing, so it is a facing constant rather than a camera
     * index, and the loop stops at the first match.
     */
    public static boolean hasCameraFacing(int id) {
    	// 多摄像头接口需要 API 9 及以上
    	if(VersionUtils.getSdkVersion() < 9)
    		return false;
    	
    	int num = android.hardware.Camera.getNumberOfCameras();
		android.hardware.Camera.CameraInfo cameraInfo= new android.hardware.Camera.CameraInfo();
		for (int i = 0; i < num; i++) {
			android.hardware.Camera.getCameraInfo(i, cameraInfo);
			if(id == cameraInfo.facing)
				return true;
		}
		
    	return false;
    }
    
    
}
