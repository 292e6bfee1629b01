/*
 * Turns accelerometer and magnetometer readings into a compass heading and feeds it to two Compass
 * views. The small one lives in the activity and is found by id; the big one is the view this
 * fragment returns. The big compass starts hidden, appears when the small one is tapped, and hides
 * again when tapped itself. Sensors are looked up in onAttach, listened to between onResume and
 * onPause, and released in onDetach. Each Compass turns its arrow toward the newest heading in
 * animated steps rather than jumping there.
 */
package com.cynovik.guide.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.R;

public class CompassFrag extends Fragment implements SensorEventListener {
	private static final String TAG = "CompassFrag";

	/**
	 * Square compass drawing that tracks the shown angle mDegree and the remaining turn
	 * mGapDegree, both in degrees.
	 */
	public static class Compass extends View {
		private float mDegree;
        private float mGapDegree;
        private Drawable mArrow;
		private Drawable mBase;
		private boolean mAttached;

		/**
		 * floating selects the small arrow, the white base and an opening label; the big variant
		 * uses the full size drawables and a hiding label.
		 */
		public Compass(Context context, boolean floating) {
			super(context);
			init(floating);
		}

		public Compass(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(true);
		}

		private void init(boolean floating) {
			mDegree = 0;
			mArrow = getResources().getDrawable(floating ? R.drawable.compass_arrow_small : R.drawable.compass_arrow);
			mBase = getResources().getDrawable(floating ? R.drawable.compass_base_small_white : R.drawable.compass_base);
			setContentDescription(getContext().getString(floating ? R.string.btn_compass : R.string.btn_hide_compass));
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			mAttached = true;
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			mAttached = false;
		}

		void setDegree(float degree){
			// While the view is detached or not visible, the arrow snaps to the new angle and no
			// animation is left pending.
			if(!mAttached || getVisibility() != View.VISIBLE){
				mDegree = degree;
                mGapDegree = 0;
                return;
			}
			// The difference is wrapped to the shorter way round: from 170 to -170, the raw gap
			// -340 becomes +20.
			mGapDegree = degree - mDegree;
            if(mGapDegree > 180) {
            	mGapDegree = mGapDegree-360;
            }
            else if(mGapDegree < -180) {
            	mGapDegree = mGapDegree+360;
            }
            // Gaps smaller than 5 degrees either way are dropped, so such changes leave the arrow
            // still and trigger no redraw.
            if(mGapDegree<5 && mGapDegree>-5) {
            	mGapDegree = 0;
            }
            if(mGapDegree != 0) {
				invalidate();
			}
		}

		@Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			int paddingLeft = 0, paddingTop = 0;
			// The drawables are fitted into a centered square of side min(w, h); for a 300 x 200
			// view the bounds become 50,0 to 250,200.
			if(w>h){
				paddingLeft = (w-h)/2;
			}
			else {
				paddingTop = (h-w)/2;
			}
			int len = Math.min(w, h);
			mBase.setBounds(paddingLeft, paddingTop, paddingLeft+len, paddingTop+len);
			mArrow.setBounds(paddingLeft, paddingTop, paddingLeft+len, paddingTop+len);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			mBase.draw(canvas);
			canvas.save();
			// rotate the arrow towards the target by at most 5 degrees per frame
			if(mGapDegree != 0) {
				if(mGapDegree >0){
					// A gap of 12 is drawn as steps of 5, 5 and 2 over three frames.
					mDegree += mGapDegree>5?5:mGapDegree;
                    mGapDegree -= Math.min(5, mGapDegree);
				}
				else {
					mDegree -= mGapDegree<-5?5:-mGapDegree;
                    mGapDegree -= Math.max(-5, mGapDegree);
				}

                // Keeps the shown angle within -180 to 180 after a step crosses that range.
                if(mDegree > 180) {
                	mDegree = mDegree-360;
                }
                else if(mDegree < -180) {
                	mDegree = mDegree+360;
                }
			}
            canvas.rotate(mDegree,
            		getMeasuredWidth()/2,
            		getMeasuredHeight()/2);
            mArrow.draw(canvas);
            canvas.restore();

			// Another frame is requested until the remaining gap reaches 0.
			if(mGapDegree != 0) {
				invalidate();
			}
		}
	}
	
	private SensorManager mSensorManager;
	
	private Sensor mAccelerometer;
	private Sensor mMagnetometer;


    /**
     * Latest sensor vectors and the work arrays passed to SensorManager; index 0 of mGravity and
     * mGeomagnetic also marks a fresh reading, see onSensorChanged.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float[] mRotationMatrix = new float[9];
    private float[] mInclinationMatrix = new float[9];
    private float[] mOrientation = new float[3];
    private Compass mSmallCompassView;
    /**
     * Id of the small compass in the host activity, taken from the arguments or the layout
     * attribute; 0 means there is none.
     */
    private int mSmallCompassId;
    private Compass mBigCompass;
    
    public CompassFrag(){}

    public static CompassFrag newInstance(int compassId) {
    	CompassFrag f = new CompassFrag();
        Bundle args = new Bundle();
        args.putInt("id", compassId);
        f.setArguments(args);
        return f;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null) {
			mSmallCompassId = args.getInt("id");
		}
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		
		// When inflated from XML, the id comes from the first attribute of the CompassFrag
		// styleable, and is 0 when unset.
		TypedArray array = activity.obtainStyledAttributes(attrs, R.styleable.CompassFrag);
		mSmallCompassId = array.getResourceId(0, 0);
		array.recycle();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The big compass starts hidden and hides itself when tapped.
		mBigCompass = new Compass(getActivity(), false);

        mBigCompass.setVisibility(View.GONE);
        mBigCompass.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mBigCompass.setVisibility(View.GONE);
			}
		});

		return mBigCompass;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onAttach has already looked up the sensors; if either is missing, the small compass is
		// made invisible and gets no click handler.
		if(mSmallCompassId != 0){
			mSmallCompassView = getActivity().findViewById(mSmallCompassId);
			if(mAccelerometer == null || mMagnetometer == null){
				mSmallCompassView.setVisibility(View.INVISIBLE);
			}
			else {
				mSmallCompassView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mBigCompass != null) {
							mBigCompass.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mBigCompass = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	    // Sensors are fetched here, before onActivityCreated and onResume read them;
	    // getDefaultSensor returns null for a sensor the device lacks.
	    mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	    mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mSmallCompassView = null;
		// Unregisters again in case the listener is still attached, then drops all references.
		mSensorManager.unregisterListener(this);
		mSensorManager = null;
		mAccelerometer = null;
		mMagnetometer = null;
	}

	@Override
	public void onPause() {
		super.onPause();

		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Listening needs both sensors; without either one nothing is registered and the arrows
		// never turn.
		if(mAccelerometer != null && mMagnetometer != null){
			mSensorManager.registerListener(this, mAccelerometer,
					SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(this, mMagnetometer,
					SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
        if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
            System.arraycopy(event.values, 0, mGravity, 0, 3);
        if ( event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD )
            System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
        // A heading is computed only after both sensors have delivered a value since the last
        // computation; clearing index 0 below marks both readings as used.
        if ( mGravity[0]==0 || mGeomagnetic[0]==0 )
        {
        	return;
        }
		boolean bSuccess = SensorManager.getRotationMatrix(
				mRotationMatrix,
				mInclinationMatrix,
				mGravity,
				mGeomagnetic);

		mGravity[0] = 0f;
		mGeomagnetic[0] = 0f;
		if (bSuccess) {
			SensorManager.getOrientation(mRotationMatrix, mOrientation);
			// The azimuth in radians is negated and converted to degrees, e.g. pi/2 gives -90, so
			// the arrow turns against the device's rotation.
			float degree = (float)(-mOrientation[0]*360/(2*Math.PI));

			if(mSmallCompassView != null)
				mSmallCompassView.setDegree(degree);
			if (mBigCompass != null) {
				mBigCompass.setDegree(degree);
			}
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing        
	}
}
