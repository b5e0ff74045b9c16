/*
 * Robolectric tests launch MainActivity through the package's launcher intent, with the camera
 * feature flag and the facing of camera 0 set beforehand. With a back-facing camera the test
 * expects torch mode, a running preview, a started home intent and no content view. With no camera
 * feature, only a front camera, or a failing preview, it expects a null camera and a LinearLayout
 * shown instead. Relaunching the single-task activity or destroying it must stop and release the
 * camera.
 */
package fennenix.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The feature flag and camera 0's info must be set before building, because setup() runs the
	 * create, start and resume steps that read them. The assertEquals also checks that the
	 * manifest's launcher entry resolves to MainActivity.
	 */
	private static ActivityController<MainActivity> launch(boolean cameraFeature, int facing) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, cameraFeature);
		CameraInfo info = new CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(0, info);
		Intent launcher = pm.getLaunchIntentForPackage("fennenix.flashlight");
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	/**
	 * The framework's content frame holds whatever the activity set as its content view, so zero
	 * children means none was set.
	 */
	private static ViewGroup content(MainActivity activity) {
		return activity.findViewById(android.R.id.content);
	}

	@Test
	public void launchTurnsTorchOnAndGoesHome() {
		MainActivity activity = launch(true, CameraInfo.CAMERA_FACING_BACK).get();

		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.camera.getParameters().getFlashMode());
		assertTrue(shadowOf(activity.camera).isPreviewing());
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(0, content(activity).getChildCount());
	}

	@Test
	public void withoutBackCameraShowsLayout() {
		// Two launches share one loop: no camera feature with a back camera, and the feature with
		// only a front camera. Both must give a null camera, no started activity and a
		// LinearLayout as content.
		for (ActivityController<MainActivity> c : new ActivityController[] {
				launch(false, CameraInfo.CAMERA_FACING_BACK), launch(true, CameraInfo.CAMERA_FACING_FRONT) }) {
			MainActivity activity = c.get();
			assertNull(activity.camera);
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertTrue(content(activity).getChildAt(0) instanceof LinearLayout);
		}
	}

	/** A camera whose preview fails to start. */
	@Implements(Camera.class)
	public static class FailingCamera extends ShadowCamera {
		/**
		 * This holds the shadow whose startPreview threw, so the test can check afterwards that
		 * the activity released that same camera.
		 */
		static FailingCamera last;
		@Implementation @Override protected void startPreview() { last = this; throw new RuntimeException("no torch"); }
	}

	/**
	 * The Config annotation swaps in FailingCamera as the Camera shadow for this test only.
	 */
	@Test
	@Config(shadows = FailingCamera.class)
	public void cameraFailureReleasesItAndShowsLayout() {
		MainActivity activity = launch(true, CameraInfo.CAMERA_FACING_BACK).get();
		assertNull(activity.camera);
		assertTrue(FailingCamera.last.isReleased());
		assertTrue(content(activity).getChildAt(0) instanceof LinearLayout);
	}

	@Test
	public void relaunchOrDestroyTurnsTorchOff() throws Exception {
		ActivityController<MainActivity> c = launch(true, CameraInfo.CAMERA_FACING_BACK);
		// The singleTask launch mode checked here is what routes a second launch to the existing
		// instance through newIntent.
		ActivityInfo info = c.get().getPackageManager().getActivityInfo(new ComponentName(c.get(), MainActivity.class), 0);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
		// The camera is kept in a local so its shadow can still be checked after the activity
		// tears it down.
		Camera camera = c.get().camera;
		c.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(c.get().isFinishing());

		// A fresh launch shows that destroy alone, without a new intent, also releases the camera.
		c = launch(true, CameraInfo.CAMERA_FACING_BACK);
		camera = c.get().camera;
		c.destroy();
		assertTrue(shadowOf(camera).isReleased());
	}
}
