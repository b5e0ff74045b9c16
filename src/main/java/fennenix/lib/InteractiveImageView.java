package fennenix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Draws the region srcRect of a bitmap into dstRect. It supports pinch zoom and drag panning.
 * Substrings of style turn on wrapping ("hTile", "vTile") and dragging the whole image ("hMove",
 * "vMove").
 */
public class InteractiveImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener
{
    static public interface InteractiveImageViewListener
    	{ public void onUserEvent(int event, Point imagePos, int id);
    	  public boolean onDraw(Canvas canvas, Paint pt, Rect srcRect, Rect dstRect, Bitmap bmp);
    	}
    
	int borderWidth, borderColor;
    Bitmap image;
    /**
     * -1 means no touch-down position has been recorded yet; moves are ignored until one is.
     */
    Point transPoint=new Point(-1,-1);
    /**
     * dstShift holds how far dstRect has been dragged, so reset() can undo it and ACTION_UP can
     * report a swipe direction.
     */
    Rect bmpRect,srcRect,dstRect; Point dstShift;
    int lastAction = -1;
    ScaleGestureDetector scaleDetector;
   	InteractiveImageViewListener eventListener;
   	long actionDownTimeStamp;

   	// srcRect2 is a scratch copy of srcRect which is used in drawing
   	Rect srcRect2 = new Rect();
   	
   	Paint paint = new Paint();

   	String style;
    
    public InteractiveImageView(Context context) { this(context, null, null,null); }
    public InteractiveImageView(Context context, Rect r, Bitmap bmp) { this(context, r, bmp, null); }
    public InteractiveImageView(Context context, Rect r, Bitmap bmp, String style) { super(context);
    	scaleDetector = new ScaleGestureDetector(context,this);
    	setImage(r, bmp);
    	setStyle(style);
    }

    /**
     * With r null, srcRect, dstRect and dstShift keep their previous values, so the first call
     * needs a non-null r before drawing or touch handling.
     */
    public final void setImage(Rect r, Bitmap bmp) { // *if* image is null can be a nop (makes scaling decisions easier)
    	image=bmp; if (image!=null) {
    		bmpRect=new Rect(0,0,image.getWidth(),image.getHeight());
	    	if (r!=null) {
	    		srcRect=new Rect(bmpRect);
	    		dstRect=new Rect(r);
	    		dstShift=new Point(0,0);
	    		}
    	}
    	}

    /**
     * Swaps only when an image is already set, so the rectangles from setImage stay in use; a null
     * argument turns later drawing and touch handling off.
     */
    public final void changeImage(Bitmap bmp) // this can only change the image bitmap (it can be null)
    	{ if (image!=null) image=bmp; }

    public final void setStyle(String s) { style=s!=null?s:""; }

    public final void setBorder(int sz, int color) { borderWidth=sz; borderColor=color; }

    public final void setListener(InteractiveImageViewListener listener) { eventListener = listener; }
    
    /**
     * Shows the whole bitmap again and moves dstRect back by the accumulated drag.
     */
    public final void reset() { if (image!=null) {
    		srcRect = new Rect(bmpRect);
    		dstRect.left-=dstShift.x; dstRect.right-=dstShift.x;
    		dstRect.top-=dstShift.y; dstRect.bottom-=dstShift.y;
    		dstShift.x=dstShift.y=0;
    		}
    	}
    
	// return the position on the image intersected by a point (probably made by a user)
	public Point view2Image(Point v)
		{ Point i = new Point();
		  // v is in view coordinates and is taken from dstRect's corner. Example: srcRect 400 wide
		  // from 0, dstRect 200 wide from 30, v.x=80 gives 0+(80-30)*400/200=100.
		  i.x=srcRect.left+((v.x-dstRect.left)*srcRect.width()/dstRect.width());
		  i.y=srcRect.top+((v.y-dstRect.top)*srcRect.height()/dstRect.height());
		  return i;
		}
	
	// animate the display transition to a zoomed Rect
	int zoomFrame;
	public void zoom(Rect r) { zoom(r, -1, 1000, 20); }
	public void zoom(Rect r, final int id) { zoom(r, id, 1000, 20); }
	public void zoom(Rect r, final int id, final int mS, final int fps) { if (image!=null) {
			final Rect srcR = new Rect(srcRect);
			// Frame count is fps*mS/1000, at least 1: the defaults of 20 fps over 1000 ms give 20
			// frames 50 ms apart.
			final int loops = Math.max(1,fps*mS/1000);
			final Handler handler = new Handler();
			// A null target zooms back out to the whole bitmap.
			final Rect zRect = r!=null?r:bmpRect;
			zoomFrame = 0;
			final Runnable z=new Runnable() {
				public void run() {
					zoomFrame++;
					// After the last frame, reports event 90 with the caller's id and stops
					// rescheduling.
					if (zoomFrame>loops) { if (eventListener!=null) eventListener.onUserEvent(90, null, id); }
					else {
						// Linear blend from the start srcR to zRect; at zoomFrame==loops it equals
						// zRect. Example: left 0 to 100 over 20 frames gives 5*100/20=25 at frame
						// 5.
						srcRect.left = (zoomFrame*zRect.left+(loops-zoomFrame)*srcR.left)/loops;
						srcRect.right = (zoomFrame*zRect.right+(loops-zoomFrame)*srcR.right)/loops;
						srcRect.top = (zoomFrame*zRect.top+(loops-zoomFrame)*srcR.top)/loops;
						srcRect.bottom = (zoomFrame*zRect.bottom+(loops-zoomFrame)*srcR.bottom)/loops;
						invalidate();
						// 1000/fps is whole milliseconds; fps must not be zero.
						handler.postDelayed(this,1000/fps);
						}
					}
				};
			handler.post(z);
		} }

	// animate the display transition to a display position
	int moveFrame;
	public void move(Rect r) { move(r, -1, 200, 20); }
	public void move(Rect r, final int id) { move(r, id, 200, 20); }
	public void move(Rect r, final int id, final int mS, final int fps) { if (image!=null) {
			final Rect dstR = new Rect(dstRect);
			final int loops = Math.max(1,fps*mS/1000);
			final Handler handler = new Handler();
			final Rect mRect = r!=null?r:dstRect;
			moveFrame = 0;
			final Runnable m=new Runnable() {
				public void run() {
					moveFrame++;
					if (moveFrame>loops) {
						if (eventListener!=null) eventListener.onUserEvent(77, null, id);
						// Completion reports event 77; the drag offset is cleared because dstRect
						// now sits where the animation left it.
						dstShift.x=dstShift.y=0;
						}
					else {
						dstRect.left = (moveFrame*mRect.left+(loops-moveFrame)*dstR.left)/loops;
						dstRect.right = (moveFrame*mRect.right+(loops-moveFrame)*dstR.right)/loops;
						dstRect.top = (moveFrame*mRect.top+(loops-moveFrame)*dstR.top)/loops;
						dstRect.bottom = (moveFrame*mRect.bottom+(loops-moveFrame)*dstR.bottom)/loops;
						invalidate();
						handler.postDelayed(this,1000/fps);
						}
					}
				};
			handler.post(m);
		} }

    // make sure that rect.left/right/top/bottom don't exceed the boundaries of image
    private void applyBounds() {
		// With wrapping, srcRect may reach up to one image size past an edge, and doDraw fills the
		// overshoot from the other side. Shifting by a full width shows the same picture.
		if (style.contains("hTile")) { // if horizon wrapping is active
			if (srcRect.left<=-image.getWidth()) { srcRect.left+=image.getWidth(); srcRect.right+=image.getWidth(); }
			if (srcRect.right>=image.getWidth()*2) { srcRect.left-=image.getWidth(); srcRect.right-=image.getWidth(); }	
			} else { // no horizon wrapping
			// Without wrapping, slides the rect back inside while keeping its width: left -30,
			// right 170 becomes 0..200.
			if (srcRect.left<0) { srcRect.right-=srcRect.left; srcRect.left=0; }
			if (srcRect.right>image.getWidth()) { srcRect.left-=(srcRect.right-image.getWidth()); srcRect.right=image.getWidth(); }
			}
		if (style.contains("vTile")) { // vertical wrapping
			if (srcRect.top<=-image.getHeight()) { srcRect.top+=image.getHeight(); srcRect.bottom+=image.getHeight(); }
			if (srcRect.bottom>=image.getHeight()*2) { srcRect.top-=image.getHeight(); srcRect.bottom-=image.getHeight(); }	
			} else { // no vertical wrapping
			if (srcRect.top<0) { srcRect.bottom-=srcRect.top; srcRect.top=0; }
			if (srcRect.bottom>image.getHeight()) { srcRect.top-=(srcRect.bottom-image.getHeight()); srcRect.bottom=image.getHeight(); }
			}
    	}
    
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) { return true; }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {}

    @Override
    public boolean onScale(ScaleGestureDetector detector) { if (image==null) return false; else {
    	float ar=(float)image.getWidth()/image.getHeight(); // aspect ratio
    	// Source pixels per screen pixel, so the zoom speed stays proportional at any
    	// magnification.
    	float scale = (float)srcRect.width()/dstRect.width(); // if we're already magnified, we need to scale even more
    	// A widening pinch gives a positive dx, which shrinks srcRect on both sides and zooms in.
    	float dx=(detector.getCurrentSpan()-detector.getPreviousSpan())*2*scale; // scale change in horizon
    	float dy=dx/ar; // scale change in vertical
    	srcRect.left+=Math.round(dx);
    	srcRect.right-=Math.round(dx);
    	srcRect.top+=Math.round(dy);
    	srcRect.bottom-=Math.round(dy);

    	// never allow the source rectangle on either x or y axis to exceed image dimensions
    	if (srcRect.width()>image.getWidth()) { 
    		srcRect.left+=(srcRect.width()-image.getWidth())/2;
    		srcRect.right=srcRect.left+image.getWidth();
    		}
		// never allow it to shrink below 1/8 of the view's width
		int minW=Math.min(getWidth()/8,image.getWidth());
    	if (srcRect.width()<minW) { 
    		srcRect.left-=(minW-srcRect.width())/2;
    		srcRect.right=srcRect.left+minW;
    		}

    	// Recomputes the height from the width to keep the bitmap's aspect ratio, centring the
    	// change. With ar 2.0 and width 300, the height is 150.
    	int dh=srcRect.height()-Math.round(srcRect.width()/ar); // offset to height preserving aspect ratio
    	srcRect.top+=dh/2;
    	srcRect.bottom=Math.round(srcRect.top+srcRect.width()/ar);

    	// if not allowing horizon or vertical wrapping, it is currently zoomed out too far!
    	if (!style.contains("hTile") && !style.contains("vTile") && (srcRect.width()>image.getWidth()||srcRect.height()>image.getHeight())) srcRect=new Rect(bmpRect);
    	
    	// Clamps or wraps srcRect after the zoom.
    	applyBounds();
    		
    	invalidate();
    	}
    return true;
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent me) { if (image==null) return false; else {
		scaleDetector.onTouchEvent(me);
		// 83 marks a pinch: later moves are ignored and the next down starts a fresh drag.
		if (scaleDetector.isInProgress()) { lastAction=83; return true; }
		long t = System.currentTimeMillis();
		switch (me.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Moves count only after a down or move in this view, so a drag cannot start
				// mid-gesture.
				if (lastAction!=MotionEvent.ACTION_MOVE&&lastAction!=MotionEvent.ACTION_DOWN) return true;
				if (eventListener!=null) eventListener.onUserEvent(me.getAction(),null,0);
				lastAction = me.getAction();
				if (transPoint.x<0||transPoint.y<0) return true;
				int canvasX=Math.round(me.getX());
				int canvasY=Math.round(me.getY());
				// store it in image coordinates so panning will "snap" to a stopping point in the image
				float dx=(canvasX-transPoint.x);
				// Converts the finger delta to image pixels so panning tracks the finger at any
				// zoom.
				dx*=(double)srcRect.width()/dstRect.width();
				float dy=(canvasY-transPoint.y);
				dy*=(double)srcRect.height()/dstRect.height();
				// only move the destination rect if we are displaying the (entire image && (hMove || vMove))
				if (srcRect.left!=bmpRect.left||srcRect.top!=bmpRect.top
					||srcRect.right!=bmpRect.right||srcRect.bottom!=bmpRect.bottom
					||(!style.contains("hMove")&&!style.contains("vMove"))) {

					// Subtracting makes the picture follow the finger.
					srcRect.left-=Math.round(dx);
					srcRect.right-=Math.round(dx);
					srcRect.top-=Math.round(dy);
					srcRect.bottom-=Math.round(dy);

					applyBounds();
					}
				else {
					// Moves the image on screen and adds the offset to dstShift.
					if (style.contains("hMove")) { dstRect.left+=(canvasX-transPoint.x); dstRect.right+=(canvasX-transPoint.x); dstShift.x+=(canvasX-transPoint.x); }
					if (style.contains("vMove")) { dstRect.top+=(canvasY-transPoint.y); dstRect.bottom+=(canvasY-transPoint.y); dstShift.y+=(canvasY-transPoint.y); }
					}
				// save current position for the next onTouch() event
				transPoint.x=canvasX;
				transPoint.y=canvasY;
				invalidate();
				return true;
			case MotionEvent.ACTION_DOWN:
				// Repeated downs with no up between them keep the first timestamp and position.
				if (lastAction!=MotionEvent.ACTION_MOVE&&lastAction!=MotionEvent.ACTION_DOWN) {
					actionDownTimeStamp=t;
					if (eventListener!=null) eventListener.onUserEvent(me.getAction(), null, 0);
					lastAction=me.getAction();
					// save the pixel position in canvas
					transPoint.x=Math.round(me.getX());
					transPoint.y=Math.round(me.getY());
					}
				return true;
			case MotionEvent.ACTION_UP:
				// The image point is passed only for a tap: the last action was a down, or the
				// press lasted under 100 ms. Otherwise it is null. The id is 76, 82, 85 or 68 when
				// dstShift passes a tenth of the view size in that direction, else 0.
				if (eventListener!=null) eventListener.onUserEvent(me.getAction(),
					lastAction!=MotionEvent.ACTION_DOWN&&(t-actionDownTimeStamp>=100)?null:view2Image(new Point((int)me.getX(),(int)me.getY())),
					dstShift.x<-getWidth()/10?76
					:(dstShift.x>getWidth()/10?82
					:(dstShift.y<-getHeight()/10?85
					:(dstShift.y>getHeight()/10?68:0))));
				lastAction=me.getAction();
				return true;
			}
		return true;
		} }

    @Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	// let the listener draw instead, if it wants to
    	if (eventListener==null||!eventListener.onDraw(canvas, paint, srcRect, dstRect, image))
    		doDraw(canvas);
    	}
    /**
     * Draws the border as a filled rect behind dstRect, then the image. For each edge where
     * srcRect overshoots the bitmap, it draws a second copy from the opposite side into the same
     * dstRect.
     */
    public void doDraw(Canvas canvas) {
		if (image!=null) {
    	
	    // draw a border
	    if (borderWidth>0) {
	    	paint.setColor(borderColor);
	        srcRect2.top = dstRect.top-borderWidth; srcRect2.left = dstRect.left-borderWidth;
	        srcRect2.bottom = dstRect.bottom+borderWidth; srcRect2.right = dstRect.right+borderWidth;
	    	canvas.drawRect(srcRect2, paint); 
	    	}
	    
	    // main image
	    canvas.drawBitmap(image, srcRect, dstRect, null);

	    // did srcRect.right exceed right boundary of image?
	    if (srcRect.right>bmpRect.right) { 
	    	int overShot = srcRect.right - bmpRect.right;
	    	srcRect2.top = srcRect.top; srcRect2.bottom = srcRect.bottom;
	    	// Bitmap 100 wide, srcRect 50..150: overShot 50 gives srcRect2 -50..50, so columns
	    	// 0..50 fill the right half of dstRect.
	    	srcRect2.left = overShot-srcRect.width(); srcRect2.right = srcRect2.left + srcRect.width();
			canvas.drawBitmap(image, srcRect2, dstRect, null);
	    	}
	    // did srcRect.left go off the left boundary of image?
	    if (srcRect.left<0) {
	    	// copy from the other side
	    	int overShot = -srcRect.left;
	    	srcRect2.top = srcRect.top; srcRect2.bottom = srcRect.bottom;
	    	// Bitmap 100 wide, srcRect -30..70: srcRect2 is 70..170, so columns 70..100 fill the
	    	// left 30% of dstRect.
	    	srcRect2.left = bmpRect.width()-overShot; srcRect2.right = srcRect2.left + srcRect.width();
			canvas.drawBitmap(image, srcRect2, dstRect, null);
	    	}
	    // did srcRect.bottom exceed bottom of image?
	    if (srcRect.bottom>bmpRect.bottom) { 
	    	int overShot = srcRect.bottom - bmpRect.bottom;
	    	srcRect2.left = srcRect.left; srcRect2.right = srcRect.right;
	    	srcRect2.top = overShot-srcRect.height(); srcRect2.bottom = srcRect2.top + srcRect.height();
			canvas.drawBitmap(image, srcRect2, dstRect, null);
	    	}
	    // did srcRect.top go off the top of image?
	    if (srcRect.top<0) {
	    	// copy from the other side
	    	int overShot = -srcRect.top;
	    	srcRect2.left = srcRect.left; srcRect2.right = srcRect.right;
	    	srcRect2.top = bmpRect.height()-overShot; srcRect2.bottom = srcRect2.top + srcRect.height();
			canvas.drawBitmap(image, srcRect2, dstRect, null);
	    	}
		}
		}
	}
