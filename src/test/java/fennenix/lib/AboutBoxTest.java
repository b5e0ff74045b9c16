/*
 * One Robolectric test builds an AboutBox on a plain activity and expects the constructor itself
 * to show a title-less dialog. The dialog stacks an image, a text and a close button in a
 * dark-gray KLayout. A degrees counter advances on the main looper while the box shows, and it
 * stops once the button closes it.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutBoxTest {
	@Test
	public void showsImageNameAndVersionAndCloses() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AboutBox box = new AboutBox(activity, "Torch", "1.2");

		assertSame(box, ShadowDialog.getLatestDialog());
		assertTrue(box.isShowing());
		assertTrue(box.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		// Views are found by the fixed ids the box gives them, and the BELOW rules checked later
		// use the same ids to stack text under image and button under text.
		ImageView image = box.findViewById(73);
		TextView text = box.findViewById(84);
		Button close = box.findViewById(66);
		assertEquals(Color.DKGRAY, ((ColorDrawable) ((KLayout) image.getParent()).getBackground()).getColor());
		assertEquals(R.drawable.kaimanasoftware, shadowOf(image.getDrawable()).getCreatedFromResId());
		// The name and version each sit on their own line, with a newline before and after.
		assertEquals("\nTorch\nVersion: 1.2\n", text.getText().toString());
		assertEquals(Color.WHITE, text.getCurrentTextColor());
		assertEquals("close", close.getText().toString());
		assertEquals(73, ((RelativeLayout.LayoutParams) text.getLayoutParams()).getRule(RelativeLayout.BELOW));
		assertEquals(84, ((RelativeLayout.LayoutParams) close.getLayoutParams()).getRule(RelativeLayout.BELOW));

		// The counts after 200 ms and then 100 ms more pin the tick timing: one tick by 200 ms,
		// the next by 300 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1, box.degrees);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(2, box.degrees);

		close.performClick();
		assertFalse(box.isShowing());
		// One more 100 ms idle lets any tick already queued run before the value is taken, so the
		// one-second idle that follows tests only for new ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int degrees = box.degrees;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the tick stops with the box
		assertEquals(degrees, box.degrees);
	}
}
