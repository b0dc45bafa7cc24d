/*
 * Tests EyeParams persistence and its packed float form. Saving with the live flag writes keys
 * with a live_ prefix, so the editor's keys stay absent and loading without the flag returns the
 * defaults, here 8 and 0.5. The packed array must hold 42 floats, with the fields the test sets
 * found at fixed indices.
 */
package com.brirato.niceeyeslive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EyeParamsTest {

	@Test
	public void liveSettingsAreSavedAndLoadedApartFromTheEditorOnes() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
		EyeParams saved = new EyeParams();
		saved.leftEye = new int[] {2, 3};
		saved.eyeBlend = 0.9f;
		saved.shadowColors[2].hue = 200;
		SharedPreferences.Editor editor = prefs.edit();
		saved.save(editor, true);
		editor.commit();

		assertTrue(prefs.contains("live_ColorLESet"));
		assertFalse(prefs.contains("ColorLESet"));
		EyeParams live = new EyeParams();
		live.load(prefs, true);
		assertEquals(3, live.leftEye[1]);
		assertEquals(0.9f, live.eyeBlend, 0f);
		assertEquals(200, live.shadowColors[2].hue);
		EyeParams editorParams = new EyeParams();
		editorParams.load(prefs, false);
		assertEquals(8, editorParams.leftEye[1]);
		assertEquals(0.5f, editorParams.eyeBlend, 0f);
	}

	@Test
	public void floatArrayCarriesEachEyesKindModeAndTints() {
		// Needs the database to hold a NATURAL variant with tints and a COPY variant whose tints
		// are null. The first of each, in set then id order, is used.
		List<List<EyeDatabase.EyeVariant>> variants = new EyeDatabase().variants;
		int[] natural = null, copy = null;
		for (int set = 0; set < variants.size(); set++)
			for (int id = 0; id < variants.get(set).size(); id++) {
				EyeDatabase.EyeVariant v = variants.get(set).get(id);
				if (natural == null && v.kind == EyeDatabase.ResultKind.NATURAL) natural = new int[] {set, id};
				if (copy == null && v.kind == EyeDatabase.ResultKind.COPY && v.tints == null) copy = new int[] {set, id};
			}
		EyeParams params = new EyeParams();
		params.leftEye = natural;
		params.rightEye = copy;
		params.eyeWarp = 1.3f;
		params.bgFx = 2;
		params.shadowGradient = 3;
		float[] p = params.toFloatArray();

		EyeDatabase.EyeVariant tinted = variants.get(natural[0]).get(natural[1]);
		assertEquals(42, p.length);
		assertEquals(0f, p[0], 0f);
		assertEquals(1f, p[1], 0f);
		assertEquals(1.3f, p[2], 0f);
		// The left eye's mode is stored as mode - 1, and p[6] to p[8] carry its first tint as hue,
		// saturation and value.
		assertEquals(tinted.mode - 1, p[4], 0f);
		assertEquals(tinted.tints[0].hue, p[6], 0f);
		assertEquals(tinted.tints[0].saturation, p[7], 0f);
		assertEquals(tinted.tints[0].value, p[8], 0f);
		assertEquals(0f, p[15], 0f);
		assertEquals(2f, p[24], 0f);
		// The three shadow colours take three floats each, starting at p[32]. The third colour's
		// value therefore lands at 32 + 2 * 3 + 2 = 40, and the gradient follows at 41.
		assertEquals(params.shadowColors[0].hue, p[32], 0f);
		assertEquals(params.shadowColors[2].value, p[40], 0f);
		assertEquals(3f, p[41], 0f);
	}
}
