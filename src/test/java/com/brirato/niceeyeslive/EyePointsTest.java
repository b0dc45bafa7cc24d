/*
 * Tests how EyePoints reads a text file of 24 numbers and how it survives a Parcel round trip. The
 * helper writes a chosen first value, then i / 24 for each remaining line. In a 24-line file the
 * last value, 23 / 24, must land in the right eye's sixth point y, and the first value in the left
 * eye's first point x.
 */
package com.brirato.niceeyeslive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class EyePointsTest {

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private String file(int count, String first) throws Exception {
		File f = folder.newFile();
		try (FileWriter w = new FileWriter(f)) {
			w.write(first + "\n");
			// Lines run from 1 to count - 1, so count lines are written in all. A count of 23
			// leaves the file one value short.
			for (int i = 1; i < count; i++) w.write((i / 24f) + "\n");
		}
		return f.getAbsolutePath();
	}

	@Test
	public void loadsTheSamplePointsAndReportsEachFault() throws Exception {
		EyePoints points = new EyePoints();
		String[] samples = RuntimeEnvironment.getApplication().getAssets().list("sampleimages");
		String pts = null;
		// If several .jpg.pts assets exist, the last one listed is used; if there are none, pts
		// stays null.
		for (String name : samples) if (name.endsWith(".jpg.pts")) pts = "sampleimages/" + name;
		assertEquals(0, points.loadPoints(RuntimeEnvironment.getApplication(), pts));
		assertTrue(points.leftEye.pointOne.x < points.rightEye.pointOne.x);

		// A null context with an absolute path makes the points load from the file on disk rather
		// than from the assets.
		assertEquals(0, points.loadPoints(null, file(24, "0.5")));
		assertEquals(0.5f, points.leftEye.pointOne.x, 0f);
		assertEquals(23 / 24f, points.rightEye.pointSix.y, 0f);
		// A first value of 1.5 is refused with -1 while 0.5 loads, so values are held to a range
		// that 1.5 exceeds.
		assertEquals(-1, new EyePoints().loadPoints(null, file(24, "1.5")));
		assertEquals(-4, new EyePoints().loadPoints(null, file(23, "0.5")));
		// A missing file fails to open (-2), then the short count overrides it.
		assertEquals(-4, new EyePoints().loadPoints(null, new File(folder.getRoot(), "none.pts").getPath()));
	}

	@Test
	public void parcelRoundTripKeepsAllTwentyFourValues() throws Exception {
		EyePoints points = new EyePoints();
		points.loadPoints(null, file(24, "0.01"));
		Parcel parcel = Parcel.obtain();
		points.writeToParcel(parcel, 0);
		// Rewinds the parcel so that reading starts at the first value written.
		parcel.setDataPosition(0);
		EyePoints copy = (EyePoints) EyePoints.CREATOR.createFromParcel(parcel);
		EyePoints.EyeShape[] a = {points.leftEye, points.rightEye}, b = {copy.leftEye, copy.rightEye};
		for (int e = 0; e < 2; e++) {
			assertEquals(a[e].pointOne, b[e].pointOne);
			assertEquals(a[e].pointTwo, b[e].pointTwo);
			assertEquals(a[e].pointThree, b[e].pointThree);
			assertEquals(a[e].pointFour, b[e].pointFour);
			assertEquals(a[e].pointFive, b[e].pointFive);
			assertEquals(a[e].pointSix, b[e].pointSix);
		}
		assertEquals(23 / 24f, copy.rightEye.pointSix.y, 0f);
	}
}
