/*
 * Holds one set of eye-effect settings: the chosen left and right eye variants, warp and blend,
 * background levels, and a shadow with three HSV tints and a gradient mode. The same fields travel
 * three ways. They go to SharedPreferences through save and load, across a Parcel through
 * writeToParcel and the Parcel constructor, and into a flat 42-float array through toFloatArray,
 * which resolves the eye selections against an EyeDatabase. The Parcel read order must stay in
 * step with the write order, and the preference keys must match between save and load.
 */
package com.brirato.niceeyeslive;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.brirato.vyslib.HsvTint;

public final class EyeParams implements Parcelable {
    /**
     * Built fresh for each instance in initShadowColors, and never parcelled or saved. Only
     * toFloatArray uses it, to resolve leftEye and rightEye.
     */
    private EyeDatabase database;
    int editMode;
    /**
     * Each eye selection is a pair. Index 0 is stored under the set key and index 1 under the ID
     * key, and toFloatArray uses them as the two lookup indexes into database.variants.
     */
    int[] leftEye = new int[2];
    int[] rightEye = new int[2];
    float eyeWarp;
    float eyeBlend;
    int bgFx;
    float bgBright;
    float bgContrast;
    int shadowType;
    float shadowSize;
    float shadowBright;
    float shadowBlend;
    int shadowColorCount;
    int shadowGradient;
    /**
     * Exactly three tints are allocated. shadowColorCount sets how many of them the shadow colour
     * dialog shows and blends in its previews, but all three are saved, parcelled and packed.
     */
    HsvTint[] shadowColors = new HsvTint[3];

    /**
     * Preference key names. When the live flag is set, save and load prefix each one with live_,
     * so one SharedPreferences can hold two independent sets of these settings.
     */
    private final String keyEditMode = "ColorEditMode";
    private final String keyLeftEyeSet = "ColorLESet";
    private final String keyLeftEyeId  = "ColorLEID";
    private final String keyRightEyeSet = "ColorRESet";
    private final String keyRightEyeId = "ColorREID";
    private final String keyEyeWarp = "ColorEyeWarp";
    private final String keyEyeBlend = "ColorEyeBlend";
    private final String keyBgFx = "BGFX";
    private final String keyBgBright = "BGBright";
    private final String keyBgContrast = "BGContrast";
    private final String keyShadowType = "ShadowType";
    private final String keyShadowSize = "ShadowSize";
    private final String keyShadowBright = "ShadowBright";
    private final String keyShadowBlend = "ShadowBlend";
    private final String keyShadowNColor = "ShadowNColor";
    private final String keyShadowGrad = "ShadowGrad";
    private final String keyShadowH1 = "ShadowH1";
    private final String keyShadowS1 = "ShadowS1";
    private final String keyShadowV1 = "ShadowV1";
    private final String keyShadowH2 = "ShadowH2";
    private final String keyShadowS2 = "ShadowS2";
    private final String keyShadowV2 = "ShadowV2";
    private final String keyShadowH3 = "ShadowH3";
    private final String keyShadowS3 = "ShadowS3";
    private final String keyShadowV3 = "ShadowV3";


    /**
     * initShadowColors has already applied the defaults, so the second setDefaults call writes the
     * same values again.
     */
    public EyeParams() {
        initShadowColors();
        setDefaults();
    }

    /**
     * Rebuilds instances from a Parcel written by writeToParcel, as happens when an EyeParams is
     * taken from a Bundle.
     */
    public final static Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) { return new EyeParams(source); }

        @Override
        public Object[] newArray(int size) { return new EyeParams[size]; }
    };

    /**
     * initShadowColors must run first: it creates the three HsvTint objects the reads below fill
     * in, and the database, which is not in the parcel. The eye arrays are read into the existing
     * two-element arrays, so the written arrays must have two elements as well.
     */
    public EyeParams(Parcel in) {
        initShadowColors();

        editMode = in.readInt();
        in.readIntArray(leftEye);
        in.readIntArray(rightEye);
        eyeWarp = in.readFloat();
        eyeBlend = in.readFloat();

        bgFx = in.readInt();
        bgBright = in.readFloat();
        bgContrast = in.readFloat();

        shadowType = in.readInt();
        shadowSize = in.readFloat();
        shadowBright = in.readFloat();
        shadowBlend = in.readFloat();
        shadowColorCount = in.readInt();
        shadowGradient = in.readInt();
        shadowColors[0].hue = in.readInt();
        shadowColors[0].saturation = in.readFloat();
        shadowColors[0].value = in.readFloat();
        shadowColors[1].hue = in.readInt();
        shadowColors[1].saturation = in.readFloat();
        shadowColors[1].value = in.readFloat();
        shadowColors[2].hue = in.readInt();
        shadowColors[2].saturation = in.readFloat();
        shadowColors[2].value = in.readFloat();
    }

    /**
     * Besides allocating the tints, this creates the EyeDatabase and applies the defaults. Every
     * constructor path therefore ends with non-null tints and a non-null database.
     */
    private void initShadowColors() {
        shadowColors[0] = new HsvTint();
        shadowColors[1] = new HsvTint();
        shadowColors[2] = new HsvTint();

        database = new EyeDatabase();
        setDefaults();
    }

    /**
     * Resets every field except database; the three tints must already exist.
     */
    private void setDefaults() {
        editMode = 0;
        eyeBlend = 0.5f;
        eyeWarp = 1.0f;
        leftEye[0] = 1;
        leftEye[1] = 8;
        rightEye[0] = 1;
        rightEye[1] = 8;
        bgFx = 0;
        bgBright = 0.0f;
        bgContrast = 1.0f;
        shadowType = 0;
        shadowSize = 1.2f;
        shadowBright = 1.3f;
        shadowBlend = 0.5f;
        shadowColorCount = 3;
        shadowColors[0].hue = 360;
        shadowColors[0].saturation = 0.32f;
        shadowColors[0].value = 0.98f;
        shadowColors[1].hue = 315;
        shadowColors[1].saturation = 0.99f;
        shadowColors[1].value = 0.50f;
        shadowColors[2].hue = 30;
        shadowColors[2].saturation = 0.96f;
        shadowColors[2].value = 0.47f;
        shadowGradient = 1;
    }

    /**
     * Packs all the settings into one float array. Slot layout: 0-1 eye kinds, 2 warp, 3 blend,
     * 4-5 variant modes minus one, 6-14 left tints, 15-23 right tints, 24-26 background, 27-31
     * shadow settings, 32-40 the three shadow tints as hue, saturation and value, and 41 the
     * gradient.
     */
    final float[] toFloatArray() {
        float[] p = new float[42];

        // Looks up each variant by set, then by ID; for the default selections that is
        // variants.get(1).get(8).
        EyeDatabase.EyeVariant leftEyeVariant = database.variants.get(leftEye[0]).get(leftEye[1]);
        EyeDatabase.EyeVariant rightEyeVariant = database.variants.get(rightEye[0]).get(rightEye[1]);

        p[0] = leftEyeVariant.kind.value;
        p[1] = rightEyeVariant.kind.value;
        p[2] = eyeWarp;
        p[3] = eyeBlend;
        p[4] = leftEyeVariant.mode - 1; //leftmode
        p[5] = rightEyeVariant.mode - 1; //rightmode

        HsvTint[] leftTints = leftEyeVariant.tints;
        HsvTint[] rightTints = rightEyeVariant.tints;
        // A null tints array leaves slots 6-14 at zero. Each tint takes three slots, so nine slots
        // hold three tints. With two tints, for example, slots 6-11 are filled and 12-14 stay
        // zero.
        if (leftTints != null) {
            int i = 6; // left tints start at [6]
            for (int j = 0; j < leftTints.length; j++) {
                p[i++] = leftTints[j].hue;
                p[i++] = leftTints[j].saturation;
                p[i++] = leftTints[j].value;
            }
        }
        if (rightTints != null) {
            // Uses the same packing for the right eye, in the nine slots from 15 to 23.
            int i = 15; // right tints start at [15]
            for (int j = 0; j < rightTints.length; j++) {
                p[i++] = rightTints[j].hue;
                p[i++] = rightTints[j].saturation;
                p[i++] = rightTints[j].value;
            }
        }

        p[24] = bgFx;
        p[25] = bgBright;
        p[26] = bgContrast;
        p[27] = shadowType;
        p[28] = shadowSize;
        p[29] = shadowBright;
        p[30] = shadowBlend;
        p[31] = shadowColorCount;
        p[32] = shadowColors[0].hue;
        p[33] = shadowColors[0].saturation;
        p[34] = shadowColors[0].value;
        p[35] = shadowColors[1].hue;
        p[36] = shadowColors[1].saturation;
        p[37] = shadowColors[1].value;
        p[38] = shadowColors[2].hue;
        p[39] = shadowColors[2].saturation;
        p[40] = shadowColors[2].value;
        p[41] = shadowGradient;

        return p;
    }

    /**
     * Only writes into the editor; the caller must commit or apply it for the values to be stored.
     */
    final void save(SharedPreferences.Editor editor, boolean live) {
        String prefix = "";
        if (live) prefix = "live_";

        editor.putInt(prefix + keyEditMode, editMode);
        editor.putInt(prefix + keyLeftEyeSet, leftEye[0]);
        editor.putInt(prefix + keyLeftEyeId, leftEye[1]);
        editor.putInt(prefix + keyRightEyeSet, rightEye[0]);
        editor.putInt(prefix + keyRightEyeId, rightEye[1]);
        editor.putFloat(prefix + keyEyeWarp, eyeWarp);
        editor.putFloat(prefix + keyEyeBlend, eyeBlend);

        editor.putInt(prefix + keyBgFx, bgFx);
        editor.putFloat(prefix + keyBgBright, bgBright);
        editor.putFloat(prefix + keyBgContrast, bgContrast);

        editor.putInt(prefix + keyShadowType, shadowType);
        editor.putFloat(prefix + keyShadowSize, shadowSize);
        editor.putFloat(prefix + keyShadowBright, shadowBright);
        editor.putFloat(prefix + keyShadowBlend, shadowBlend);
        editor.putInt(prefix + keyShadowNColor, shadowColorCount);
        editor.putInt(prefix + keyShadowGrad, shadowGradient);
        editor.putInt(prefix + keyShadowH1, shadowColors[0].hue);
        editor.putFloat(prefix + keyShadowS1, shadowColors[0].saturation);
        editor.putFloat(prefix + keyShadowV1, shadowColors[0].value);

        editor.putInt(prefix + keyShadowH2, shadowColors[1].hue);
        editor.putFloat(prefix + keyShadowS2, shadowColors[1].saturation);
        editor.putFloat(prefix + keyShadowV2, shadowColors[1].value);
        editor.putInt(prefix + keyShadowH3, shadowColors[2].hue);
        editor.putFloat(prefix + keyShadowS3, shadowColors[2].saturation);
        editor.putFloat(prefix + keyShadowV3, shadowColors[2].value);
    }

    /**
     * Each missing key falls back to the default given in its own call, so values can be read
     * before save has ever run.
     */
    final void load(SharedPreferences prefs, boolean live) {
        String prefix = "";
        if (live) prefix = "live_";

        editMode = prefs.getInt(prefix + keyEditMode, 0);
        leftEye[0] = prefs.getInt(prefix + keyLeftEyeSet, 1);
        leftEye[1] = prefs.getInt(prefix + keyLeftEyeId, 8);
        rightEye[0] = prefs.getInt(prefix + keyRightEyeSet, 1);
        rightEye[1] = prefs.getInt(prefix + keyRightEyeId, 8);
        eyeWarp = prefs.getFloat(prefix + keyEyeWarp, 1.0f);
        eyeBlend = prefs.getFloat(prefix + keyEyeBlend, 0.5f);

        bgFx = prefs.getInt(prefix + keyBgFx, 0);
        bgBright = prefs.getFloat(prefix + keyBgBright, 0.0f);
        bgContrast = prefs.getFloat(prefix + keyBgContrast, 1.0f);

        shadowType = prefs.getInt(prefix + keyShadowType, 0);
        shadowSize = prefs.getFloat(prefix + keyShadowSize, 1.2f);
        shadowBright = prefs.getFloat(prefix + keyShadowBright, 0.5f);
        shadowBlend = prefs.getFloat(prefix + keyShadowBlend, 0.5f);
        shadowColorCount = prefs.getInt(prefix + keyShadowNColor, 3);
        shadowGradient = prefs.getInt(prefix + keyShadowGrad, 1);
        shadowColors[0].hue = prefs.getInt(prefix + keyShadowH1, 360);
        shadowColors[0].saturation = prefs.getFloat(prefix + keyShadowS1, 0.32f);
        shadowColors[0].value = prefs.getFloat(prefix + keyShadowV1, 0.98f);

        shadowColors[1].hue = prefs.getInt(prefix + keyShadowH2, 315);
        shadowColors[1].saturation = prefs.getFloat(prefix + keyShadowS2, 0.99f);
        shadowColors[1].value = prefs.getFloat(prefix + keyShadowV2, 0.5f);
        shadowColors[2].hue = prefs.getInt(prefix + keyShadowH3, 30);
        shadowColors[2].saturation = prefs.getFloat(prefix + keyShadowS3, 0.96f);
        shadowColors[2].value = prefs.getFloat(prefix + keyShadowV3, 0.47f);
    }

    /**
     * No file descriptors are written, so no content flags are set.
     */
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format that EyeParams(Parcel) reads back, so any field
        // added or moved must change in both places together.
        dest.writeInt(editMode);
        dest.writeIntArray(leftEye);
        dest.writeIntArray(rightEye);
        dest.writeFloat(eyeWarp);
        dest.writeFloat(eyeBlend);

        dest.writeInt(bgFx);
        dest.writeFloat(bgBright);
        dest.writeFloat(bgContrast);

        dest.writeInt(shadowType);
        dest.writeFloat(shadowSize);
        dest.writeFloat(shadowBright);
        dest.writeFloat(shadowBlend);
        dest.writeInt(shadowColorCount);
        dest.writeInt(shadowGradient);
        dest.writeInt(shadowColors[0].hue);
        dest.writeFloat(shadowColors[0].saturation);
        dest.writeFloat(shadowColors[0].value);
        dest.writeInt(shadowColors[1].hue);
        dest.writeFloat(shadowColors[1].saturation);
        dest.writeFloat(shadowColors[1].value);
        dest.writeInt(shadowColors[2].hue);
        dest.writeFloat(shadowColors[2].saturation);
        dest.writeFloat(shadowColors[2].value);
    }
}
