/*
 * Shows a map image that can be panned and zoomed through one image-to-screen matrix, with a fog
 * bitmap of the same size drawn on top that one-finger strokes erase while mask painting is on.
 * Touches are sorted by finger count: two pan and pinch-zoom, three resize the brush, four call a
 * callback after a short delay, and five switch the fog between opaque and see-through. The
 * cleared areas are stored per image as a PNG mask in a data folder and erased from fresh fog on
 * the next load. loadImage must run first, since until it sets the ready flag touches are ignored
 * and nothing but black is drawn, and saveMask spends both bitmaps, so another loadImage is needed
 * afterwards.
 */
package com.evteren.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evteren.utils.MathUtils;
import com.evteren.utils.R;
import com.evteren.utils.StringUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MapView extends View {

	private static final String TAG = "MapView";
	/**
	 * When set, every touch event is logged with its action, pointer count and each pointer's
	 * position.
	 */
	private static final boolean DEBUG = true;
	
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_DRAW = 1;
	private static final int TOUCH_FOUR_FINGERS = 3;
	private static final int TOUCH_TOGGLE_FOG = 4;
	private static final int TOUCH_BRUSH = 5;
	private static final int TOUCH_PAN = 21;
	private static final int TOUCH_ZOOM = 22;
	
	/**
	 * Milliseconds the four- and five-finger tasks wait before acting, so that a further finger or
	 * a lift in that time cancels them.
	 */
	private static final long MULTITOUCH_DELAY = 100;
	/**
	 * Moves arriving within this many milliseconds of a finger going down or up are ignored, so
	 * the remaining fingers do not make the map jump.
	 */
	private static final long SAFE_TIME_MULTITOUCH = 200;
	/**
	 * Upper bound on the on-screen size of the image as a multiple of its bitmap size, kept by
	 * pinch clamping and by validatePositions.
	 */
	private static final int MAX_ZOOM = 10;
	
	public static final int FOG_OF_WAR_SHOWN = 1;
	public static final int FOG_OF_WAR_TRANSPARENT = 2;
	public static final int FOG_OF_WAR_HIDDEN = 3;
	
	/**
	 * Alpha out of 255 given to the fog paint in the transparent state, so the map shows faintly
	 * through it.
	 */
	private static final int FOG_OF_WAR_TRANSPARENT_ALPHA = 200;
	
	private Bitmap mImage = null;
	private String mImagePath = null;
	/**
	 * Size of the decoded, possibly downsampled bitmap, which the fog bitmap and every coordinate
	 * conversion are built on.
	 */
	private Rect mImageBounds = null;
	private Bitmap mFogOfWar;
	private int mFogOfWarState;
	
	private RectF mTempRect = new RectF();

	/**
	 * Built only by postScale and postTranslate, so it holds a uniform scale plus offset, which
	 * getImageX and getImageY rely on to invert it.
	 */
	private Matrix mTransformationMatrix = null;
	
	private Canvas mFogOfWarCanvas;
	
	/**
	 * Holds the current stroke in image coordinates; onDraw burns it into the fog each frame, and
	 * it is reset whenever a second finger lands.
	 */
	private Path mPath;
	private Paint mEraserPaint;
	private Paint mPathPaint;
	private Paint mPaintText;
	
	private Paint mPaintImageRegular;
	private Paint mPaintFog;
	private Paint mMaskEraserPaint;
	private Paint mBackgroundPaint;
	
	private int mTouchMode;
	/**
	 * Highest pointer count seen since the last full lift; gestures for fewer fingers are refused
	 * once more fingers have touched.
	 */
	private int mMaxFingerTouch;
	
	private boolean mIsScalingBrush;
	/**
	 * Brush diameter in screen pixels; stroke widths are this divided by the current scale so the
	 * brush looks the same size at any zoom.
	 */
	private int mBrushSize = 25;
	private boolean mMaskPaintingEnabled;
	
	private float mCurrentScale = 1;
	
	//zoom/move variables
	private Point mOriginalTouchPoint = null;
	private Point mScreenMidpoint = null;
	/**
	 * Finger distance at the start of a two-finger touch, the base for the pinch factor.
	 */
	private double mOriginalDistance = 0;
	/**
	 * Zoom factor already applied during the current pinch, relative to its start, so each move
	 * only applies the change since the previous one.
	 */
	private float mOriginalScale = 1;
	/**
	 * Distance change in pixels a two-finger move must exceed before panning turns into zooming.
	 */
	private float mPinchToZoomTolerance;
	
	private MultiTouchCallback mMultiTouchCallback;
	private long mLastMultiTouchMilis = 0;
	
	private AsyncTask<Void, Void, Void> mFiveFingersTask;
	private AsyncTask<Void, Void, Void> mFourFingersTask;
	
	private boolean mReady = false;
	
	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private static final int MAX_IMAGE_SIZE = 2048;
	
	/**
	 * Uses the image's base name with a png extension, so a map at maps/cave.jpg keeps its mask in
	 * cave.png inside the data folder.
	 */
	private String getMaskFileName() {
		return StringUtils.removeExtension(new File(mImagePath).getName()) + ".png";
	}
	
	public void loadImage(String fileName, File dataFolder) throws IOException {
		// The old image's mask is saved before mImagePath is overwritten, as the mask file name is
		// taken from that path.
		if (mImagePath != null) //we're replacing an image, so, save its mask
			saveMask(dataFolder);
		recycleAllBitmaps();
		mImagePath = fileName;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds loop doubles the sample size until both sides fit, e.g. 5000x3000 gives
		// 2500x1500 at 2, then 1250x750 at 4; the out sizes from a bounds-only decode already
		// reflect inSampleSize.
		options.inSampleSize = 1;
		options.inJustDecodeBounds = true;
		
		do {
			FileInputStream bounds = new FileInputStream(new File(fileName));
			BitmapFactory.decodeStream(bounds, null, options);
			bounds.close();
			if (options.outHeight > MAX_IMAGE_SIZE || options.outWidth > MAX_IMAGE_SIZE)
				options.inSampleSize *= 2;
			else 
				break;
		} while (true);
		
		// Kept at the sampled size so the fog, which is created from it below, lines up pixel for
		// pixel with the bitmap decoded with the same options.
		mImageBounds = new Rect(0, 0, options.outWidth, options.outHeight);
		
		// Runs before the image is decoded, after mImageBounds and mImagePath are set, which it
		// needs for the fog size and the mask name.
		createFogAndMask(dataFolder);
		
		options.inJustDecodeBounds = false;
		FileInputStream image = new FileInputStream(new File(fileName));
		mImage = BitmapFactory.decodeStream(image, null, options);
		image.close();
		mReady = true;
		validatePositions();
		invalidate();
	}
	
	/**
	 * Fills a fresh fog bitmap with the repeating fog tile, then applies the saved mask if one
	 * exists for the image, so a missing file leaves the whole map fogged.
	 */
	private void createFogAndMask(File dataFolder) {
		BitmapDrawable fogOfWarBitmap = (BitmapDrawable) getResources().getDrawable(R.drawable.fog_of_war);
		fogOfWarBitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		
		mFogOfWar = Bitmap.createBitmap(mImageBounds.width(), mImageBounds.height(), Bitmap.Config.ARGB_8888);
		mFogOfWarCanvas = new Canvas(mFogOfWar);
		fogOfWarBitmap.setBounds(mImageBounds);
		fogOfWarBitmap.draw(mFogOfWarCanvas);
		
		File fogOfWarFile = new File(dataFolder, getMaskFileName());
		if (fogOfWarFile.exists()) {
			Bitmap mask = BitmapFactory.decodeFile(fogOfWarFile.getAbsolutePath());
			// DST_OUT keeps the fog only where the mask is transparent, so the areas the saved
			// mask marks are cleared from the fog.
			mFogOfWarCanvas.drawBitmap(mask, new Matrix(), mMaskEraserPaint);
			mask.recycle();
			System.gc();
		}
		
	}
	
	private void init() {
		mPathPaint = new Paint();
		mPathPaint.setAntiAlias(true);
		mPathPaint.setDither(true);
		mPathPaint.setColor(Color.BLACK);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		mPathPaint.setStrokeWidth(mBrushSize);
		
		mPaintText = new Paint();
		mPaintText.setColor(Color.YELLOW);
		mPaintText.setAntiAlias(true);
		
		mMaskPaintingEnabled = false;
		mFogOfWarState = FOG_OF_WAR_SHOWN;
		
		mTransformationMatrix = new Matrix();
		
		mPath = new Path();
		
		// Pixels per inch come from the screen diagonal in pixels over its diagonal in inches; a
		// quarter of that is the pinch tolerance, e.g. 1080x1920 over 5 inches is about 440 per
		// inch, so about 110 pixels.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		double screenInches = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
		
		mPinchToZoomTolerance = (float) ((Math.sqrt(Math.pow(getResources().getDisplayMetrics().heightPixels, 2) + Math.pow(getResources().getDisplayMetrics().widthPixels, 2)) / screenInches) / 4);
		// Only a starting pivot for validatePositions; each pinch replaces it with the midpoint of
		// the two fingers.
		mScreenMidpoint = MathUtils.midpoint(0, getHeight(), 0, getWidth());
		
		mEraserPaint = new Paint();
		mEraserPaint.setAntiAlias(true);
		mEraserPaint.setDither(true);
		mEraserPaint.setColor(Color.TRANSPARENT);
		mEraserPaint.setStyle(Paint.Style.STROKE);
		mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
		mEraserPaint.setStrokeCap(Paint.Cap.ROUND);
		mEraserPaint.setStrokeWidth(mBrushSize);
		// DST_IN keeps the destination only where the source is opaque, and the paint is fully
		// transparent, so fog pixels under the stroke become zero.
		mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		mPaintImageRegular = new Paint();
		mPaintImageRegular.setAntiAlias(true);
		
		mPaintFog = new Paint();
		mPaintFog.setAntiAlias(true);
		// The fog starts shown, as mFogOfWarState says.
		mPaintFog.setAlpha(255);
		
		mMaskEraserPaint = new Paint();
		mMaskEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(Color.BLACK);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
		// Nothing is drawn but black before an image is loaded or after its bitmaps are recycled.
		if (mImage == null || mTransformationMatrix == null) {
			canvas.drawColor(Color.BLACK);
			return;
		}
		
		// The image's rectangle mapped to screen coordinates, used for the scale and the black
		// bars.
		mTempRect.set(0, 0, mImageBounds.width(), mImageBounds.height());
		mTransformationMatrix.mapRect(mTempRect);
		
		// The stroke is redrawn on each frame while the finger moves; drawing the same clearing
		// path again changes nothing already cleared.
		if (!mPath.isEmpty())
			mFogOfWarCanvas.drawPath(mPath, mEraserPaint);
		
		// Screen width over bitmap width gives the zoom, rounded to three places like the
		// coordinate conversions; e.g. brush 25 at scale 2.5 makes a 10-pixel stroke in image
		// space.
		mCurrentScale = (float) MathUtils.roundToDecimals(mTempRect.width() / mImageBounds.width(), 3);
		mPathPaint.setStrokeWidth(mBrushSize / mCurrentScale);
		mEraserPaint.setStrokeWidth(mBrushSize / mCurrentScale);
		
		// Paints the parts of the view outside the image black; top and bottom bars are clamped
		// horizontally so they do not overlap the side bars.
		if (mTempRect.left > 0)
			canvas.drawRect(0, 0, mTempRect.left, getHeight(), mBackgroundPaint);
		if (mTempRect.right < getWidth())
			canvas.drawRect(mTempRect.right, 0, getWidth(), getHeight(), mBackgroundPaint);
		if (mTempRect.top > 0)
			canvas.drawRect(Math.max(0, mTempRect.left), 0, Math.min(getWidth(), mTempRect.right), mTempRect.top, mBackgroundPaint);
		if (mTempRect.bottom < getHeight())
			canvas.drawRect(Math.max(0, mTempRect.left), mTempRect.bottom, Math.min(getWidth(), mTempRect.right), getHeight(), mBackgroundPaint);
		
		canvas.drawBitmap(mImage, mTransformationMatrix, mPaintImageRegular);
		
		// In the hidden state the fog layer is skipped; otherwise its alpha is the one
		// setFogOfWarState gave mPaintFog.
		if (mFogOfWarState != FOG_OF_WAR_HIDDEN)
			canvas.drawBitmap(mFogOfWar, mTransformationMatrix, mPaintFog);
		
		// While three fingers resize the brush, a label and a circle of the brush diameter are
		// shown as a preview.
		if (mTouchMode == TOUCH_BRUSH && mIsScalingBrush) {
			canvas.drawText("Brush size", (- 4 * getResources().getDisplayMetrics().density) + mBrushSize / 2, 80, mPaintText);
			canvas.drawCircle(24 + mBrushSize / 2, 96 + mBrushSize / 2, mBrushSize / 2, mPaintText);
		}
	}
	
	/**
	 * Inverts the matrix on one axis: image x is screen x minus the image's left edge, divided by
	 * the scale, e.g. left -200, scale 2, screen x 100 gives 150.
	 */
	private float getImageX(float screenX) {
		RectF imageRect = new RectF(0, 0, mImageBounds.width(), mImageBounds.height());
		mTransformationMatrix.mapRect(imageRect);
		
		double scaleFactor = MathUtils.roundToDecimals(imageRect.width() / mImageBounds.width(), 3);
		final float xView = (float) ((screenX + imageRect.left * -1) / scaleFactor);
		
		return xView;
		
	}
	
	private float getImageY(float screenY) {
		RectF imageRect = new RectF(0, 0, mImageBounds.width(), mImageBounds.height());
		mTransformationMatrix.mapRect(imageRect);
		
		// The scale is taken from the width for the y axis too, which holds since zoom is always
		// uniform.
		double scaleFactor = MathUtils.roundToDecimals(imageRect.width() / mImageBounds.width(), 3);
		final float yView = (float) ((screenY + imageRect.top * -1) / scaleFactor);

		return yView;
	}
	
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are refused until loadImage has decoded an image, so the fog and matrix exist.
		if (!mReady)
			return false;
		
		if (DEBUG) {
			Log.d(TAG, "Action: " + 
					( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN ? "Pointer down" :
					( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN ? "Down" :
					( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP ?  "Pointer up" :
					( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP ? "Pointer up" :
					( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL ? "Cancel" :
					( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE ? "Move" : "another")))))));
			Log.d(TAG, "Pointer #: " + event.getPointerCount());
			
			for (int i = 0; i < event.getPointerCount(); i++)
				Log.d(TAG, "p(" + (i+1) + "): x=" + event.getX(i) + ", y=" + event.getY(i));
		}
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				mPath.reset();
				mLastMultiTouchMilis = System.currentTimeMillis();
				// Stays at the highest count until every finger lifts, so lifting from three to
				// two fingers does not start a pan.
				mMaxFingerTouch = Math.max(mMaxFingerTouch, event.getPointerCount());
	
				if (event.getPointerCount() == 2) {
					mOriginalDistance = MathUtils.distanceBetween(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
					// A new pinch starts from factor 1, since the matrix already holds every
					// earlier zoom.
					mOriginalScale = 1;
				}
				else {
					mTouchMode = TOUCH_NONE;
					// Any count other than two first drops to no mode, which also stops a pending
					// four- or five-finger task from acting.
					if (event.getPointerCount() == 3 && mMaxFingerTouch <= 3) {
						mTouchMode = TOUCH_BRUSH;
					}
					else if (event.getPointerCount() == 4 && mMaxFingerTouch <= 4) {
						
						//On 4 fingers, notify the callback after a short delay:
						mTouchMode = TOUCH_FOUR_FINGERS;
						
						mFourFingersTask = new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								try {
									Thread.sleep(MULTITOUCH_DELAY);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								// Only acts if nothing changed the mode during the delay, such as
								// a finger lifting or another landing.
								if (mTouchMode == TOUCH_FOUR_FINGERS) {
									mMultiTouchCallback.onFourFingerTouch();
									mTouchMode = TOUCH_NONE;
								}
							}
						};
						mFourFingersTask.execute();
						
					}
					else if (event.getPointerCount() == 5) {
						mTouchMode = TOUCH_TOGGLE_FOG;
						mFiveFingersTask = new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								try {
									Thread.sleep(MULTITOUCH_DELAY);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								if (mTouchMode == TOUCH_TOGGLE_FOG) {
									// Switches between shown and transparent; from hidden it goes
									// to shown.
									if (mFogOfWarState == FOG_OF_WAR_SHOWN) 
										setFogOfWarState(FOG_OF_WAR_TRANSPARENT);
									else 
										setFogOfWarState(FOG_OF_WAR_SHOWN);
									mTouchMode = TOUCH_NONE;
								}
								
							}
						};
						mFiveFingersTask.execute();
					}
				}
				// falls through: a pointer down also resets the touch point and the path
				
			case MotionEvent.ACTION_DOWN:
				// The screen point is the base for two-finger pan deltas, and the path starts at
				// the same point in image coordinates.
				mOriginalTouchPoint = new Point((int) event.getX(), (int) event.getY());
				mPath.reset();
				mPath.moveTo(getImageX(event.getX()), getImageY(event.getY()));
				break;
				
			case MotionEvent.ACTION_UP:
				mTouchMode = TOUCH_NONE;
				// A stroke is only burnt when painting is on; the path is then cleared so later
				// frames do not redraw it.
				if (!mPath.isEmpty() && mMaskPaintingEnabled) {
					mPath.lineTo(getImageX(event.getX()), getImageY(event.getY()));
					// The last segment is burnt now, since the path is gone by the next onDraw.
					mFogOfWarCanvas.drawPath(mPath, mEraserPaint);
					mPath.reset();
					invalidate();
				}
				
				// Snaps the map back within zoom and position limits once every finger is up.
				validatePositions();
				invalidate();
				
				mMaxFingerTouch = 0; //on all fingers up, reset this variable
				mIsScalingBrush = false;
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				mTouchMode = TOUCH_NONE;
				// Restarts the safe delay so moves from the remaining fingers are briefly ignored.
				mLastMultiTouchMilis = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() == 3 && mMaxFingerTouch <= 3) { //brush size
					
					if (System.currentTimeMillis() - mLastMultiTouchMilis <= SAFE_TIME_MULTITOUCH)
						break;
					
					// The circle through the three fingers sets the brush, a fifth of its radius,
					// e.g. radius 250 gives 50 pixels.
					double newRadius = MathUtils.calcRadius(new PointF(event.getX(0), event.getY(0)), 
							new PointF(event.getX(1), event.getY(1)), 
							new PointF(event.getX(2), event.getY(2)));
					mBrushSize = ((int) newRadius) / 5;
					mIsScalingBrush = true;
					invalidate();
					break;
				}
				else if (event.getPointerCount() == 2 && mMaxFingerTouch <= 2) {
					if (System.currentTimeMillis() - mLastMultiTouchMilis <= SAFE_TIME_MULTITOUCH)
						break;
					
					double currentDistance = MathUtils.distanceBetween(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
					//this smooths out the transition from "moving" to "zooming" a little
					if (mTouchMode == TOUCH_ZOOM || Math.abs(currentDistance - mOriginalDistance) > mPinchToZoomTolerance) {
						float temporaryScale = (float) (currentDistance / mOriginalDistance);
						mScreenMidpoint = MathUtils.midpoint(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
						// The factor is clamped between the smaller view-to-image ratio and
						// MAX_ZOOM, then rounded to four places.
						temporaryScale = Math.min(MAX_ZOOM, Math.max(Math.min((float) getHeight() / mImageBounds.height(), (float) getWidth() / mImageBounds.width()), temporaryScale));
						temporaryScale = (float) MathUtils.roundToDecimals(temporaryScale, 4);
						// Only the change since the last move is applied, e.g. from 1.5 to 1.8 the
						// matrix is scaled by 1.2, leaving 1.8 in total since the pinch began.
						float ratio = temporaryScale / mOriginalScale;
						mOriginalScale = temporaryScale;
						mTouchMode = TOUCH_ZOOM;
						mTransformationMatrix.postScale(ratio, ratio, mScreenMidpoint.x, mScreenMidpoint.y);
					}
					// A pinch that has begun keeps zooming, also back within the tolerance.
					if (mTouchMode != TOUCH_ZOOM)
						mTouchMode = TOUCH_PAN;
					// Panning follows the first pointer; its delta from the last move is applied
					// and the point is updated for the next move.
					float deltaT = mOriginalTouchPoint.x - event.getX();
					float deltaTY = mOriginalTouchPoint.y - event.getY();
					mOriginalTouchPoint = new Point((int) event.getX(), (int) event.getY());
					mTransformationMatrix.postTranslate(-deltaT, -deltaTY);
					invalidate();
					break;
				} 
				else if (event.getPointerCount() == 1 && mMaxFingerTouch <= 1) {
					
					if (System.currentTimeMillis() - mLastMultiTouchMilis <= SAFE_TIME_MULTITOUCH)
						break;
					
					// A single finger draws only when no more fingers touched during this gesture
					// and painting is on; otherwise it does nothing.
					if ((mTouchMode == TOUCH_DRAW || mTouchMode == TOUCH_NONE) && mMaskPaintingEnabled) {

						int historySize = event.getHistorySize();
						
						// The dirty area is in screen coordinates, as invalidate takes them.
						int left = (int) event.getX();
						int right = left;
						int top = (int) event.getY();
						int bottom = top;
						// Batched historical samples are added to the path too, so fast strokes
						// keep every point, and they widen the dirty area.
						for (int i = 0; i < historySize; i++) {
							float historicalX = event.getHistoricalX(i);
							float historicalY = event.getHistoricalY(i);
							
							left = (int) Math.min(left, historicalX);
							right = (int) Math.max(right, historicalX);
							top = (int) Math.min(top, historicalY);
							bottom = (int) Math.max(bottom, historicalY);
							
							mPath.lineTo(getImageX(historicalX), getImageY(historicalY));
							
						}
						
						mPath.lineTo(getImageX(event.getX()), getImageY(event.getY()));
						
						int brush = mBrushSize;
						
						mTouchMode = TOUCH_DRAW;
						// The area is grown by the brush size on each side so the stroke's width
						// is redrawn.
						invalidate(left - brush, top - brush, right + brush, bottom + brush);
					}
					break;
				}
				break;
		}
		
		return true;
	}
	
	
	/**
	 * This function checks the integrity of the current image position in relation to the center position 
	 * And fixes any displacement happening outside the "safe" limits
	 */
	
	public void validatePositions() {
		
		// Uses the current view size; it is also called after load and after a zoom correction
		// ends.
		validatePositions(getHeight(), getWidth());
		
	}
	
	public void validatePositions(int actualHeigh, int actualWidth) {
		//valid cases:
		//height of the view > height of scaled image and width OK
		//width of the view > width of scaled image and height OK
		//image boundaries wouldn't leave any white space
		RectF mapRect = new RectF(0, 0, mImageBounds.width(), mImageBounds.height());
		mTransformationMatrix.mapRect(mapRect);
		
		//We don't allow for the image (after scaling) to be bigger than the "Bitmap size" * MAX_ZOOM
		float targetZoom = 1;
		// Zoom is corrected first: shrink to MAX_ZOOM times the bitmap width, or grow an image
		// smaller than the view both ways until one side fills, e.g. 400x300 in 1080x1920 grows by
		// 2.7.
		if (mapRect.width() > mImageBounds.width() * MAX_ZOOM)
			targetZoom = (mImageBounds.width() * MAX_ZOOM / mapRect.width());
		else if (mapRect.width() < actualWidth && mapRect.height() < actualHeigh) //an image smaller than the MapView in both dimensions is scaled up
			targetZoom = Math.min((float) actualWidth / mapRect.width(), (float) actualHeigh / mapRect.height());
		
		
		// Positions are only fixed once zoom is in range; the zoom animation re-runs this method
		// when it ends to do that step.
		if (targetZoom != 1) { //the zoom is out of bounds, so let's bring it back!
			ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1, targetZoom).setDuration(100);
			scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				private float old = 1;
					
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Each frame scales by the new animated value over the previous one, so the
					// factors multiply out to exactly targetZoom about the last pivot.
					final float factor = (Float) animation.getAnimatedValue() / old;
					mTransformationMatrix.postScale(factor, factor, mScreenMidpoint.x, mScreenMidpoint.y);
					old = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			scaleAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					validatePositions();
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
			scaleAnimator.start();
		}
		else {
			float deltaX = 0, deltaY = 0;
			
			// A smaller side is centred and a larger one is shifted to close a gap, e.g. height
			// 810 in a 1920 view with top 100 moves by 455 minus 100, 355.
			if (mapRect.height() < actualHeigh) { //bring it to the center
				deltaY = ((actualHeigh - mapRect.height()) / 2 - mapRect.top);
			}
			else { //leave no empty space
				if (mapRect.top > 0) { //avoid empty space at the top
					deltaY = -mapRect.top;
				} 
				else if (mapRect.bottom < actualHeigh) { //avoid empty space at the bottom
					deltaY = actualHeigh - mapRect.bottom; //deltaY will be positive in this case
				}
			}
			
			if (mapRect.width() < actualWidth) { //bring it to the center
				deltaX = ((actualWidth - mapRect.width()) / 2 - mapRect.left);
			}
			else {
				if (mapRect.left > 0) { //avoid empty space at left
					deltaX = -mapRect.left;
				}
				else if (mapRect.right < actualWidth) { //avoid empty space at right
					deltaX = actualWidth - mapRect.right;
				}
			}
			
			if (deltaX != 0) {
				// Animated in whole pixels, so the fraction of deltaX is dropped; applying the
				// difference from the last frame makes the moves add up to it.
				ValueAnimator xValueAnimator = ValueAnimator.ofInt(0, (int) deltaX).setDuration(500);
				xValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					private int old = 0;
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						mTransformationMatrix.postTranslate((Integer) animation.getAnimatedValue() - old, 0);
						old = (Integer) animation.getAnimatedValue();
						invalidate();
					}
				});
				xValueAnimator.start();
			}
			
			if (deltaY != 0) {
				ValueAnimator yValueAnimator = ValueAnimator.ofInt(0, (int) deltaY).setDuration(500);
				yValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					private int old = 0;
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						mTransformationMatrix.postTranslate(0, (Integer) animation.getAnimatedValue() - old);
						old = (Integer) animation.getAnimatedValue();
						invalidate();
					}
				});
				yValueAnimator.start();
			}
		}
	}
	
	public void setMultiTouchCallback(MultiTouchCallback multiTouchCallback) {
		this.mMultiTouchCallback = multiTouchCallback;
	}
	
	public static interface MultiTouchCallback {
		public void onFourFingerTouch();
	}
	
	public void recycleAllBitmaps() {
		// Also clears the ready flag, so touches are ignored and saveMask and resetMask do nothing
		// until another load.
		if (mImage != null) mImage.recycle();
		if (mFogOfWar != null) mFogOfWar.recycle();
		mImage = null;
		mFogOfWar = null;
		System.gc();
		mReady = false;
	}
	
	public void saveMask(File dataFolder) throws IOException {
		if (!mReady || mImagePath == null) return;

		// The image is freed first to leave memory for the pixel buffer below.
		mImage.recycle(); //no need for it... let's free this memory
		System.gc();
		
		if (!dataFolder.exists())
			dataFolder.mkdirs();
		
		File fogOfWarFile = new File(dataFolder, getMaskFileName());

		// The fog is read in ten bands of a tenth of its height and then the leftover rows, e.g.
		// height 1003 gives ten 100-row bands and 3 rows, keeping the buffer to one band.
		int lines = mImageBounds.height() / 10;
		int arraySize = lines * mImageBounds.width();
		int excess = mImageBounds.height() - lines * 10;
		int[] srcPixels = new int[arraySize];
		
		int i, k;
		for (i = 0; i < 10; i++) {
			k = i * lines;
			mFogOfWar.getPixels(srcPixels, 0, mImageBounds.width(), 0, k, mImageBounds.width(), lines);
			
			for (int j = 0; j < arraySize; j++) {
				// Only pixels the eraser fully cleared are zero; they become opaque black so the
				// mask's DST_OUT on load clears them, and everything else, partly faded edges
				// included, becomes transparent.
				if (srcPixels[j] == 0)
					srcPixels[j] = Color.BLACK;
				else
					srcPixels[j] = Color.TRANSPARENT;
			}
			mFogOfWar.setPixels(srcPixels, 0, mImageBounds.width(), 0, k, mImageBounds.width(), lines);
		}
		
		if (excess > 0) {
			k = 10 * lines;
			mFogOfWar.getPixels(srcPixels, 0, mImageBounds.width(), 0, k, mImageBounds.width(), excess);
			
			for (int j = 0; j < arraySize; j++) {
				if (srcPixels[j] == 0)
					srcPixels[j] = Color.BLACK;
				else
					srcPixels[j] = Color.TRANSPARENT;
			}
			mFogOfWar.setPixels(srcPixels, 0, mImageBounds.width(), 0, k, mImageBounds.width(), excess);
		}
	    
		FileOutputStream file = new FileOutputStream(fogOfWarFile);
		// PNG is lossless, so the quality value has no effect.
		mFogOfWar.compress(Bitmap.CompressFormat.PNG, 80, file);
		file.flush();
		file.close();
		// Both bitmaps are spent, so the view is left as recycleAllBitmaps leaves it and a later
		// loadImage does not save the encoded fog a second time.
		recycleAllBitmaps();
	}
	
	public void setFogOfWarState(int fogOfWarState) {
		this.mFogOfWarState = fogOfWarState;
		switch (this.mFogOfWarState) {
			case FOG_OF_WAR_SHOWN:
				mPaintFog.setAlpha(255);break;
			case FOG_OF_WAR_TRANSPARENT:
				mPaintFog.setAlpha(FOG_OF_WAR_TRANSPARENT_ALPHA);break;
			// Alpha is left as it was, since onDraw skips the fog layer in this state.
			case FOG_OF_WAR_HIDDEN:
				break;
		}
		invalidate();
	}
	
	/**
	 * Returns the new setting; while off, one-finger moves neither draw nor burn strokes.
	 */
	public boolean toggleMaskPainting() {
		mMaskPaintingEnabled = !mMaskPaintingEnabled;
		return mMaskPaintingEnabled;
	}

	public void resetMask(File dataFolder) {
		if (!mReady)
			return;
		// With the saved mask deleted, createFogAndMask finds no file and rebuilds fully opaque
		// fog.
		File fogOfWarFile = new File(dataFolder, getMaskFileName());
		fogOfWarFile.delete();
		System.gc();
		createFogAndMask(dataFolder);
		invalidate();
	}
	
	
}
