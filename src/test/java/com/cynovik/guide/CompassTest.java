/*
 * Checks the small compass widget of the tour screen against simulated sensor input. start can
 * register an accelerometer and a magnetometer in the shadow sensor manager before it builds the
 * activity for guide 3. heading feeds a flat device pose through send, and the tests read the
 * widget's private target gap and current angle by reflection, redrawing it with drawFrames so the
 * turn can advance. Without the sensors the small compass is expected to stay invisible.
 */
package com.cynovik.guide;

import static com.cynovik.TestContent.catalog;
import static com.cynovik.TestContent.guide;
import static com.cynovik.TestContent.plist;
import static com.cynovik.TestContent.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.*;
import android.hardware.*;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    private final ShadowSensorManager sensors = shadowOf((SensorManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));

    /**
     * The sensors are added before the activity is built, so they already exist when setup runs;
     * the plist written before them gives guide 3 its local content.
     */
    private TourGuideActivity start(boolean withSensors) throws Exception {
        catalog(guide(3, "Tour", "", "en"));
        write("guides/3/en/guide.plist", plist("<key>title</key><string>Old Town</string>"));
        if (withSensors) {
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TourGuideActivity.class)
                .putExtra("com.cynovik.guide.id", 3).putExtra("com.cynovik.guide.locale", "en");
        return Robolectric.buildActivity(TourGuideActivity.class, intent).setup().get();
    }

    /** Device flat, its top turned so that the compass arrow should point at degree. */
    private void heading(double degree) {
        // Worked example: degree 30 gives an azimuth of −0.524 rad, so the magnetic x is
        // −30·sin(−0.524) = 15 and y is 30·cos(−0.524) ≈ 26, a horizontal field turned by the
        // heading; the accelerometer reads almost pure gravity on z, which keeps the device flat.
        double azimuth = Math.toRadians(-degree);
        send(Sensor.TYPE_ACCELEROMETER, 0.01f, 0f, 9.81f);
        send(Sensor.TYPE_MAGNETIC_FIELD, (float) (-30 * Math.sin(azimuth)), (float) (30 * Math.cos(azimuth)), -40f);
    }

    /**
     * Takes the first registered sensor of the type, so start(true) must have run; with no sensor
     * of that type get(0) throws.
     */
    private void send(int type, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getSensorList(type).get(0)).setValues(values).build());
    }

    /**
     * Reads a private float field by name, so renaming mGapDegree or mDegree in the widget breaks
     * these tests.
     */
    private static float field(View compass, String name) {
        return ReflectionHelpers.<Float>getField(compass, name);
    }

    /**
     * Repeated draws advance the animated turn; 80 frames into a tiny bitmap are expected to let
     * the needle settle within the 0.2° tolerance used below.
     */
    private static void drawFrames(View compass) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 80; i++) compass.draw(canvas);
    }

    @Test
    public void smallCompassTurnsWithTheSensorsAndShowsTheBigOne() throws Exception {
        TourGuideActivity a = start(true);
        View small = a.findViewById(R.id.small_compass);
        View big = a.findViewById(R.id.compass_frag);
        assertEquals(View.VISIBLE, small.getVisibility());
        // From rest, a 30° heading first shows up as a 30° gap; the needle itself reaches 30 only
        // after frames are drawn.
        heading(30);
        assertEquals(30, field(small, "mGapDegree"), 0.2);
        drawFrames(small);
        assertEquals(30, field(small, "mDegree"), 0.2);
        small.performClick();
        assertEquals(View.VISIBLE, big.getVisibility());
        big.performClick();
        assertEquals(View.GONE, big.getVisibility());
    }

    @Test
    public void headingChangesUnderFiveDegreesAreIgnoredAndTurnsTakeTheShortWay() throws Exception {
        View small = start(true).findViewById(R.id.small_compass);
        heading(170);
        drawFrames(small);
        heading(173);
        // 170 to 173 is a 3° change, below the five degree threshold, so no gap is set.
        assertEquals(0, field(small, "mGapDegree"), 0);
        heading(-170);
        // From 170 to −170 the short way is +20° across the ±180 seam, not −340°.
        assertEquals(20, field(small, "mGapDegree"), 0.2);
        drawFrames(small);
        assertEquals(-170, field(small, "mDegree"), 0.2);
        heading(178);
        drawFrames(small);
        heading(-179);
        // 178 to −179 is also only 3° through the seam, so it is ignored too.
        assertEquals(0, field(small, "mGapDegree"), 0);
    }

    @Test
    public void withoutSensorsTheSmallCompassIsInvisible() throws Exception {
        assertEquals(View.INVISIBLE, start(false).findViewById(R.id.small_compass).getVisibility());
    }
}
