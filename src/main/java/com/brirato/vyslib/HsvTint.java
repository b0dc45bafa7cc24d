package com.brirato.vyslib;

import android.graphics.Color;

/**
 * A colour as a hue in degrees with saturation and value, used for eye tints and shadow colours.
 */
public final class HsvTint {

	public int hue;
	public float saturation;
	public float value;

	public HsvTint() {}

	public HsvTint(int hue, float saturation, float value) {
		this.hue = hue;
		this.saturation = saturation;
		this.value = value;
	}

	/**
	 * The hue wraps around the colour wheel, so -20 is 340 and 360 is 0; saturation and value are
	 * clamped to 0..1.
	 */
	public int toColor() {
		// Java's % keeps the sign of the left operand, so the +360 is needed: -20 % 360 is -20,
		// and (-20 + 360) % 360 is 340.
		float h = ((hue % 360) + 360) % 360;
		float s = Math.max(0f, Math.min(1f, saturation));
		float v = Math.max(0f, Math.min(1f, value));
		return Color.HSVToColor(new float[] {h, s, v});
	}
}
