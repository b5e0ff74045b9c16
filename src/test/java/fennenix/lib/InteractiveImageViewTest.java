/*
 * Robolectric tests with native graphics render and drive InteractiveImageView over a 100x50
 * bitmap shown at twice its size. Each test builds a view through view(style), feeds synthetic
 * MotionEvents to onTouchEvent, and checks srcRect, dstRect, drawn pixels and the events the
 * Recorder logs. Style "hTile" is expected to wrap the image horizontally, "hMove" to drag
 * dstRect, and the empty style to pan srcRect inside the bitmap.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InteractiveImageViewTest {
	/** Records the events that the view reports; draws instead of the view when drawInstead is set. */
	static class Recorder implements InteractiveImageView.InteractiveImageViewListener {
		final List<String> events = new ArrayList<>();
		boolean drawInstead;
		/**
		 * The Recorder logs each event as "code point id", using Point's "Point(x, y)" text, so
		 * the tests can compare plain strings.
		 */
		@Override public void onUserEvent(int event, Point imagePos, int id) { events.add(event + " " + imagePos + " " + id); }
		@Override public boolean onDraw(Canvas canvas, Paint pt, Rect srcRect, Rect dstRect, Bitmap bmp) { return drawInstead; }
	}

	/**
	 * JUnit makes a new test instance for each test, so each test starts with an empty recorder.
	 */
	final Recorder recorder = new Recorder();

	/** A 100x50 bitmap, left half red and right half blue, shown in dstRect 0,0,200,100 of a 200x100 view. */
	InteractiveImageView view(String style) {
		Bitmap bmp = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		Paint red = new Paint(); red.setColor(Color.RED);
		new Canvas(bmp).drawRect(0, 0, 50, 50, red);
		// Scale: 200 view pixels over 100 image pixels, so one image pixel is 2 view pixels.
		InteractiveImageView v = new InteractiveImageView(Robolectric.setupActivity(Activity.class), new Rect(0, 0, 200, 100), bmp, style);
		v.setListener(recorder);
		// The view has no parent, so layout gives it the 200x100 bounds that drawing and touch
		// mapping need.
		v.layout(0, 0, 200, 100);
		return v;
	}

	static void touch(InteractiveImageView v, int action, float x, float y) {
		v.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void drag(InteractiveImageView v, int fromX, int toX) {
		touch(v, MotionEvent.ACTION_DOWN, fromX, 50);
		touch(v, MotionEvent.ACTION_MOVE, toX, 50);
		touch(v, MotionEvent.ACTION_UP, toX, 50);
	}

	static Bitmap draw(InteractiveImageView v) {
		// The canvas is shifted by 20,20, so view x 0..200 lands on output x 20..220 inside a
		// white margin.
		Bitmap out = Bitmap.createBitmap(240, 140, Bitmap.Config.ARGB_8888);
		out.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(out);
		canvas.translate(20, 20);
		v.draw(canvas);
		return out;
	}

	@Test
	public void drawsBorderImageAndWrappedEdges() {
		InteractiveImageView v = view("hTile");
		v.setBorder(5, Color.GREEN);
		Bitmap out = draw(v);
		// Output x 10 is the margin. x 17 is view x -3, inside the 5-pixel border, so the border
		// is expected outside the view. x 30 is view 10, image 5, red. x 210 is image 95, blue.
		assertEquals(Color.WHITE, out.getPixel(10, 70));
		assertEquals(Color.GREEN, out.getPixel(17, 70));
		assertEquals(Color.RED, out.getPixel(30, 70));
		assertEquals(Color.BLUE, out.getPixel(210, 70));

		// With srcRect x 50..150, view x 10 maps to image 55, blue, and view x 190 maps to image
		// 145, which wraps to 45, red.
		v.srcRect.offset(50, 0); // right edge past the bitmap: its overshoot comes from the left
		out = draw(v);
		assertEquals(Color.BLUE, out.getPixel(30, 70));
		assertEquals(Color.RED, out.getPixel(210, 70));

		// With srcRect x -50..50, view x 10 maps to image -45, which wraps to 55, blue, and view x
		// 190 maps to image 45, red.
		v.srcRect.offset(-100, 0); // left edge before the bitmap: its overshoot comes from the right
		out = draw(v);
		assertEquals(Color.BLUE, out.getPixel(30, 70));
		assertEquals(Color.RED, out.getPixel(210, 70));

		recorder.drawInstead = true;
		// When the listener's onDraw returns true, the view is expected not to paint the image.
		assertEquals(Color.WHITE, draw(v).getPixel(30, 70));
	}

	@Test
	public void dragPansInsideOrWrapsAndReportsTap() throws InterruptedException {
		InteractiveImageView v = view("");
		// A 50-wide srcRect gives 4 view pixels per image pixel. Dragging from 100 to 60 moves 40
		// view pixels, which is 10 image pixels. The next drag of 200 view pixels, 50 image
		// pixels, would pass the bitmap and stops at its right edge, 50..100.
		v.srcRect.set(0, 0, 50, 25);
		drag(v, 100, 60); // 40 view pixels are 10 image pixels
		assertEquals(new Rect(10, 0, 60, 25), v.srcRect);
		drag(v, 200, 0);
		assertEquals(new Rect(50, 0, 100, 25), v.srcRect);

		v = view("hTile");
		// Dragging 60 view pixels moves 30 image pixels. Here the rect may pass the edge: 30..130.
		drag(v, 100, 40);
		assertEquals(new Rect(30, 0, 130, 50), v.srcRect);
		// A drag of 160 view pixels moves 80 image pixels, giving 110..210. 210 is at least 200,
		// so the rect shifts back by 100 to 10..110.
		drag(v, 200, 40); // right edge reaches twice the width and wraps back by one width
		assertEquals(new Rect(10, 0, 110, 50), v.srcRect);

		recorder.events.clear();
		touch(v, MotionEvent.ACTION_DOWN, 50, 20);
		touch(v, MotionEvent.ACTION_UP, 50, 20);
		// View x 50 maps to image 10 + 50/2 = 35, and view y 20 maps to 10. The DOWN logs the
		// entry at index 0, so the tap is at index 1.
		assertEquals("1 Point(35, 10) 0", recorder.events.get(1));
		touch(v, MotionEvent.ACTION_DOWN, 50, 20);
		Thread.sleep(150); // a press, not a tap
		touch(v, MotionEvent.ACTION_MOVE, 50, 20);
		touch(v, MotionEvent.ACTION_UP, 50, 20);
		assertEquals("1 null 0", recorder.events.get(recorder.events.size() - 1));
	}

	@Test
	public void moveStyleDragsWholeImageAndReportsSwipe() {
		// Dragging right by 30 view pixels shifts dstRect by 30 while srcRect keeps the whole
		// bitmap, and the last event carries id 82. A leftward drag later carries 76.
		InteractiveImageView v = view("hMove");
		drag(v, 100, 130);
		assertEquals(new Rect(0, 0, 100, 50), v.srcRect);
		assertEquals(new Rect(30, 0, 230, 100), v.dstRect);
		assertTrue(recorder.events.get(recorder.events.size() - 1).endsWith(" 82"));
		touch(v, MotionEvent.ACTION_DOWN, 130, 50); // a tap on the moved image, measured from dstRect's corner
		touch(v, MotionEvent.ACTION_UP, 130, 50);
		// Here 130 - 30 = 100 view pixels, which is image x 50, and view y 50 is image y 25.
		assertEquals("1 Point(50, 25) 82", recorder.events.get(recorder.events.size() - 1));

		// reset puts dstRect back at 0..200 first, so the leftward drag of 30 gives -30..170.
		v.reset();
		drag(v, 100, 70);
		assertEquals(new Rect(-30, 0, 170, 100), v.dstRect);
		assertTrue(recorder.events.get(recorder.events.size() - 1).endsWith(" 76"));
	}

	@Test
	public void pinchZoomsIn() {
		InteractiveImageView v = view("");
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		// The second pointer's down action carries pointer index 1 in the bits above
		// ACTION_POINTER_INDEX_SHIFT.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
			MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE };
		int[] spans = { 0, 200, 240, 250 }; // the move to 240 starts the pinch, the one to 250 zooms
		for (int i = 0; i < actions.length; i++) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			// The pointers sit at equal distances on either side of view point (100,50), which is
			// image point (50,25). The expected srcRect is 100x50 shrunk by 250/200 = 1.25 to
			// 80x40 about that point.
			at[0].x = 100 - spans[i] / 2f; at[1].x = 100 + spans[i] / 2f;
			at[0].y = at[1].y = 50;
			// The first DOWN has one pointer, and every later event has two.
			v.onTouchEvent(MotionEvent.obtain(0, 0, actions[i], i == 0 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		assertEquals(new Rect(10, 5, 90, 45), v.srcRect);
	}

	@Test
	public void animationsReachTargetAndResetUndoesDrag() {
		InteractiveImageView v = view("hMove");
		// Idling one second lets the move animation finish at its target. It then logs event 77
		// with a null point and the given id 8.
		v.move(new Rect(0, 0, 100, 50), 8);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(new Rect(0, 0, 100, 50), v.dstRect);
		assertTrue(recorder.events.contains("77 null 8"));

		drag(v, 100, 130);
		// zoom animates srcRect instead, and its end logs 90 with id 7.
		v.zoom(new Rect(20, 10, 60, 30), 7);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(new Rect(20, 10, 60, 30), v.srcRect);
		assertTrue(recorder.events.contains("90 null 7"));

		// reset is expected to undo the drag and the zoom, giving back the full bitmap and the
		// dstRect that move() set, not the constructor's 0,0,200,100.
		v.reset();
		assertEquals(new Rect(0, 0, 100, 50), v.srcRect);
		assertEquals(new Rect(0, 0, 100, 50), v.dstRect);
	}
}
