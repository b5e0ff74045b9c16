/*
 * On launch, opens the first back-facing camera, switches its flash to torch mode, starts preview
 * and then brings the home screen forward so the torch stays lit behind it. If no such camera
 * exists or any step throws, the camera is released and the main layout is shown instead. The open
 * camera lives in the camera field until turnOff stops and releases it, which happens when the
 * activity is destroyed or receives a new intent.
 */
package fennenix.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	camera=null; // keep this up here!
    	
    	try {
	        // detect if the device has a camera
	        int nCameras=getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)?Camera.getNumberOfCameras():0;
	        for (int i=0; i<nCameras; i++) {
	            CameraInfo info=new CameraInfo();
	            Camera.getCameraInfo(i, info);
	            // use the first BACK_FACING camera
	            if (info.facing==CameraInfo.CAMERA_FACING_BACK) {
		            camera=Camera.open(i);
	            	break;
	            }
        	}
	        
            if (camera!=null) {
            	Parameters p=camera.getParameters();
            	p.setFlashMode(Parameters.FLASH_MODE_TORCH);
            	camera.setParameters(p);
            	// The home intent is sent only after torch mode is applied, so a failure above
            	// never hides the activity.
            	camera.startPreview();
            	// minimize the application
            	Intent home=new Intent(Intent.ACTION_MAIN, null);
            	home.addCategory(Intent.CATEGORY_HOME);
            	home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            	startActivity(home);
            }
    	} catch (Exception e) {
    		// cannot get torch mode
    		if (camera!=null) camera.release();
    		camera=null;
    	}
    	
    	if (camera==null) setContentView(R.layout.main); // in case it's launched manually!
   	}

	Camera camera;
	
    private void turnOff() {
    	// turn off the torch
    	if (camera!=null) {
    		camera.stopPreview();
    		camera.release();
    		camera=null;
    	}
    }

	@Override
	public void onDestroy() {
    	turnOff();
		super.onDestroy();
	}

	@Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// A relaunch while the torch is on turns it off and then backs out of the activity instead
    	// of showing it.
    	turnOff();
		onBackPressed();
	}
}
