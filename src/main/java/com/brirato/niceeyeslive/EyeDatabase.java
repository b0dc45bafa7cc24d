/*
 * Builds a fixed catalog of eye looks, grouped into fifteen category lists, and turns one chosen
 * entry into a bitmap on request. The constructor derives HSV tint tables and a generated palette.
 * It then wraps them, together with asset paths, into EyeVariant entries, and every list starts
 * with a no-change entry. loadVariant looks up one entry and does one of three things: it loads a
 * ready-made asset, returns no bitmap for palette entries, or recolors a shared base image through
 * the native library. Base images are loaded and converted on first use and kept in a per-instance
 * cache indexed by BaseImage ordinal, so later calls reuse them.
 */
package com.brirato.niceeyeslive;

import android.content.Context;
import android.graphics.Bitmap;

import com.brirato.vyslib.BitmapUtil;
import com.brirato.vyslib.HsvTint;
import com.brirato.vyslib.ImageSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds catalog data built once in the constructor, plus a bitmap cache that loadVariant fills
 * lazily and reads on every base-image request.
 */
public class EyeDatabase {


    /**
     * Takes no Context and touches no pixels; it only builds tables and EyeVariant entries,
     * leaving all asset loading and native work to loadVariant.
     */
    public EyeDatabase() {


        // Relative paths per base image; loadVariant prefixes imageDir, so NATURAL0 resolves to
        // eyeimages/base/natural0.jpg. Every BaseImage constant needs an entry here, otherwise get
        // returns null and string concatenation yields eyeimages/null.
        HashMap<BaseImage, String> temp = new HashMap<>();
        temp.put(BaseImage.NATURAL0, "base/natural0.jpg");
        temp.put(BaseImage.NATURAL1, "base/natural1.jpg");
        temp.put(BaseImage.NATURAL2, "base/natural2.jpg");
        temp.put(BaseImage.NATURAL3, "base/natural3.jpg");
        temp.put(BaseImage.NATURAL4, "base/natural4.jpg");
        temp.put(BaseImage.CAT0, "base/cat0.jpg");
        temp.put(BaseImage.CAT1, "base/cat1.jpg");
        temp.put(BaseImage.BRIGHT0, "base/bright0.jpg");
        temp.put(BaseImage.BRIGHT1, "base/bright1.jpg");
        temp.put(BaseImage.BRIGHT2, "base/bright2.jpg");
        temp.put(BaseImage.BRIGHT3, "base/bright3.jpg");
        temp.put(BaseImage.BRIGHT4, "base/bright4.jpg");
        temp.put(BaseImage.BRIGHT5, "base/bright5.jpg");

        basePaths = temp;
        // One cache slot per BaseImage, indexed by ordinal; every slot starts null, and the length
        // follows the enum, so adding a constant grows the cache automatically.
        baseBitmaps = new Bitmap[BaseImage.values().length];

        // The one tint shared by all three Rainbow entries per base image, with hue 0 and
        // saturation and value both 1.1.
        fullTone = new HsvTint(0, 1.1f, 1.1f);

        // Colour-family tables of (hue, saturation, value); each tint becomes one variant per base
        // image in the matching list below, so adding a tint here adds 13 entries to that list.
        greenTints = new HsvTint[4];
        greenTints[0] = new HsvTint(80, 1.0f, 1.0f);
        greenTints[1] = new HsvTint(100, 1.0f, 1.0f);
        greenTints[2] = new HsvTint(120, 1.2f, 1.0f);
        greenTints[3] = new HsvTint(120, 1.3f, 1.4f);

        blueTints = new HsvTint[4];
        blueTints[0] = new HsvTint(165, 1.0f, 1.1f);
        blueTints[1] = new HsvTint(190, 1.0f, 1.0f);
        blueTints[2] = new HsvTint(220, 1.0f, 1.0f);
        blueTints[3] = new HsvTint(250, 1.0f, 1.0f);

        brownTints = new HsvTint[3];
        brownTints[0] = new HsvTint(15, 1.0f, 1.0f);
        brownTints[1] = new HsvTint(30, 1.0f, 1.0f);
        brownTints[2] = new HsvTint(30, 1.0f, 0.5f);

        yellowTints = new HsvTint[2];
        yellowTints[0] = new HsvTint(60, 1.0f, 1.2f);
        yellowTints[1] = new HsvTint(60, 1.8f, 1.2f);

        orangeTints = new HsvTint[1];
        orangeTints[0] = new HsvTint(45, 2.5f, 1.4f);

        redTints = new HsvTint[3];
        // Hue -20 is stored as given; nothing in this class wraps it into the 0 to 360 range.
        redTints[0] = new HsvTint(-20, 1.0f, 1.0f);
        redTints[1] = new HsvTint(0, 1.0f, 1.0f);
        redTints[2] = new HsvTint(0, 1.5f, 1.5f);

        greyTints = new HsvTint[3];
        // All three grey tints have saturation 0; only value differs, at 1.2, 1.0 and 0.5.
        greyTints[0] = new HsvTint(0, 0.0f, 1.2f);
        greyTints[1] = new HsvTint(0, 0.0f, 1.0f);
        greyTints[2] = new HsvTint(0, 0.0f, 0.5f);

        // Each pair holds references to tints already defined above rather than new objects; for
        // example pairTints[0] is greenTints[2] (120, 1.2, 1.0) followed by blueTints[2] (220,
        // 1.0, 1.0).
        pairTints = new HsvTint[5][];
        pairTints[0] = new HsvTint[2];
        pairTints[0][0] = greenTints[2];
        pairTints[0][1] = blueTints[2];

        pairTints[1] = new HsvTint[2];
        pairTints[1][0] = blueTints[3];
        pairTints[1][1] = redTints[0];

        pairTints[2] = new HsvTint[2];
        pairTints[2][0] = orangeTints[0];
        pairTints[2][1] = redTints[2];

        pairTints[3] = new HsvTint[2];
        pairTints[3][0] = greenTints[3];
        pairTints[3][1] = yellowTints[1];

        pairTints[4] = new HsvTint[2];
        pairTints[4][0] = redTints[2];
        pairTints[4][1] = greenTints[2];


        // Filled in three passes: 7 greys, then 12 evenly spaced hues, then 18 hues with 8 steps
        // each, for 7 + 12 + 144 = 163 tints.
        palette = new ArrayList<>();
        palette.clear();

        //Greys
        for (int i = 0; i <= 6; i++) {
            // i runs from 0 to 6 inclusive, so value goes 0/6, 1/6, ... 6/6, giving seven greys
            // from black-level 0.0 up to 1.0.
            palette.add(new HsvTint(0, 0.0f, (float) i / (float) 6));
        }

        int coloursToDo = 12;
        for (int i = 0; i < coloursToDo; i++) {
            // Hue is i/12 of 360 truncated to int, so entries sit about 30 degrees apart starting
            // at 0; the top value stays below 360.
            palette.add(new HsvTint((int) (((float) i / (float) coloursToDo) * 360), 0.75f, 0.95f));
        }

        // each hue in steps of rising saturation and falling value (not below minV)
        coloursToDo = 18;
        int subdivisions = 9;
        float minV = 0.5f;
        for (int i = 0; i < coloursToDo; i++) {
            // Hues about 20 degrees apart (360 / 18) starting at 0; the int cast truncates the
            // float product.
            int h = (int) (((float) i / (float) coloursToDo) * 360);
            // j starts at 1 and stops before subdivisions, so each hue gets 8 steps, not 9.
            for (int j = 1; j < subdivisions; j++) {
                // Saturation rises from 2/9 at j = 1 to 9/9 = 1.0 at j = 8.
                float s = (float) (j + 1) / (float) (subdivisions);
                // Value drops by 1/9 per step from 1.0 at j = 1. At j = 5 it is 1 - 4/9 ≈ 0.56,
                // and at j = 6 it would be 1 - 5/9 ≈ 0.44, so the clamp holds j = 6, 7 and 8 at
                // minV = 0.5.
                float v = 1.0f - (float) (j-1) / (float) subdivisions;
                if (v < minV) {
                    v = minV;
                }
                palette.add(new HsvTint(h, s, v));
            }
        }

        variants = new ArrayList<>(4);


        // One list per category, each started with a NOCHANGE entry so that index 0 always means
        // the unaltered eye.
        List<EyeVariant> simpleList = new ArrayList<>();
        List<EyeVariant> legacyList = new ArrayList<>();
        List<EyeVariant> brightList = new ArrayList<>();
        List<EyeVariant> flagList = new ArrayList<>();
        List<EyeVariant> specialList = new ArrayList<>();
        List<EyeVariant> brownList = new ArrayList<>();
        List<EyeVariant> blueList = new ArrayList<>();
        List<EyeVariant> yellowList = new ArrayList<>();
        List<EyeVariant> orangeList = new ArrayList<>();
        List<EyeVariant> redList = new ArrayList<>();
        List<EyeVariant> greyList = new ArrayList<>();
        List<EyeVariant> greenList = new ArrayList<>();
        List<EyeVariant> catList = new ArrayList<>();
        List<EyeVariant> pairList = new ArrayList<>();
        List<EyeVariant> fullToneList = new ArrayList<>();


        simpleList.add(new EyeVariant());

        // Each palette tint becomes a NATURAL entry, so simpleList holds 1 + 163 = 164 entries and
        // palette[i] sits at simpleList index i + 1.
        for (int i = 0; i < palette.size(); i++) {
            simpleList.add(new EyeVariant(EyeMode.MODE_ONE, palette.get(i)));
        }


        legacyList.add(new EyeVariant());

        // Ready-made assets under imageDir; the boolean is preserveOriginal, which loadVariant
        // does not read, since it only loads the path.
        legacyList.add(new EyeVariant("legacy/eye_soft_red.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_red.jpg", true));

        legacyList.add(new EyeVariant("legacy/eye_soft2_brown.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_orange.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft_yellow.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_yellow.jpg", true));

        legacyList.add(new EyeVariant("legacy/eye_soft_green.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_green.jpg", true));

        legacyList.add(new EyeVariant("legacy/eye_soft_blue.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_blue.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft_lightblue.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_darkblue.jpg", true));

        legacyList.add(new EyeVariant("legacy/eye_soft_cyan.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_cyan.jpg", true));

        legacyList.add(new EyeVariant("legacy/eye_soft_pink.jpg", true));

        legacyList.add(new EyeVariant("legacy/eye_soft_purple.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_purple.jpg", true));

        legacyList.add(new EyeVariant("legacy/eye_soft_grey.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_grey.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft_black.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_black.jpg", true));

        legacyList.add(new EyeVariant("legacy/eye_soft2_ft1.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_ft2.jpg", true));

        legacyList.add(new EyeVariant("legacy/eye_soft2_tt1.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_tt2.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_tt3.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_tt4.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_tt5.jpg", true));
        legacyList.add(new EyeVariant("legacy/eye_soft2_tt6.jpg", true));


        brightList.add(new EyeVariant());
        // Bright entries also set preserveOriginal true, while the Cats and Special lists below
        // set it false.
        brightList.add(new EyeVariant("legacy/eye_norm_red.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_norm_orange.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_norm_yellow.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_norm_green.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_norm_blue.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_norm_lightblue.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_norm_pink.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_norm_purple.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_norm_white.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_norm_grey.jpg", true));

        brightList.add(new EyeVariant("legacy/eye_tt1_blue.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_tt1_green.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_tt1_red.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_tt2_blue.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_tt2_green.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_tt2_orange.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_tt2_pink.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_tt2_red.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_rainbow_1.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_rainbow_2.jpg", true));
        brightList.add(new EyeVariant("legacy/eye_rainbow_3.jpg", true));


        catList.add(new EyeVariant());
        catList.add(new EyeVariant("legacy/eye_cat_red.jpg", false));
        catList.add(new EyeVariant("legacy/eye_cat_orange.jpg", false));
        catList.add(new EyeVariant("legacy/eye_cat_yellow.jpg", false));
        catList.add(new EyeVariant("legacy/eye_cat_green.jpg", false));
        catList.add(new EyeVariant("legacy/eye_cat_blue.jpg", false));
        catList.add(new EyeVariant("legacy/eye_cat_lightblue.jpg", false));
        catList.add(new EyeVariant("legacy/eye_cat_pink.jpg", false));
        catList.add(new EyeVariant("legacy/eye_cat_purple.jpg", false));
        catList.add(new EyeVariant("legacy/eye_cat_grey.jpg", false));
        catList.add(new EyeVariant("legacy/eye_cat_rainbow1.jpg", false));
        catList.add(new EyeVariant("legacy/eye_cat_rainbow2.jpg", false));

        flagList.add(new EyeVariant());
        // Flag entries set preserveOriginal true, like the Soft and Bright lists.
        flagList.add(new EyeVariant("flags/eye_flag_australia.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_belgium.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_brazil.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_canada.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_china.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_england.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_finland.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_france.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_gb.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_german.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_india.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_indonesia.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_ireland.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_italy.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_japan.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_japan2.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_malaysia.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_netherlands.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_phil.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_portugal.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_russia.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_safrica.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_scotland.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_skorea.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_spain.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_sweden.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_taiwan.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_thailand.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_turkey.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_usa.jpg", true));
        flagList.add(new EyeVariant("flags/eye_flag_wales.jpg", true));
        specialList.add(new EyeVariant());
        specialList.add(new EyeVariant("special/eye_special_shar1.jpg", false));
        specialList.add(new EyeVariant("special/eye_special_shar2.jpg", false));
        specialList.add(new EyeVariant("special/eye_special_shar3.jpg", false));
        specialList.add(new EyeVariant("special/eye_special_shar4.jpg", false));
        specialList.add(new EyeVariant("special/eye_special_shar5.jpg", false));
        specialList.add(new EyeVariant("special/eye_special_shar6.jpg", false));
        specialList.add(new EyeVariant("special/eye_special_shar7.jpg", false));
        specialList.add(new EyeVariant("special/eye_special_shar8.jpg", false));
        specialList.add(new EyeVariant("special/eye_special_shar9.jpg", false));
        specialList.add(new EyeVariant("special/eye_special_shar10.jpg", false));
        specialList.add(new EyeVariant("special/eye_special_smile.jpg", false));
        specialList.add(new EyeVariant("special/eye_special_dollar.jpg", false));
        specialList.add(new EyeVariant("special/eye_special_fire.jpg", false));
        specialList.add(new EyeVariant("special/eye_special_globe.jpg", false));
        specialList.add(new EyeVariant("special/eye_special_love.jpg", false));


        // Reset at the top of every base-image iteration, so in the colour lists only CAT0 and
        // CAT1 get true.
        boolean preserve = false;

        greenList.add(new EyeVariant());
        // Walks BaseImage in declaration order, not in the insertion order of basePaths. Entries
        // therefore come out NATURAL0..4, CAT0, BRIGHT0..2, CAT1, BRIGHT3..5, each followed by all
        // its tints, and green yields 1 + 13 * 4 = 53 entries.
        for (int i = 0; i < BaseImage.values().length; i++) {
            preserve = false;
            // Compared by ordinal; in the enum order CAT0 is 5 and CAT1 is 9.
            if (i == BaseImage.CAT1.ordinal() || i == BaseImage.CAT0.ordinal()) {
                preserve = true;
            }
            for (int j = 0; j < greenTints.length; j++) {
                greenList.add(new EyeVariant(BaseImage.values()[i], EyeMode.MODE_ONE, greenTints[j], preserve));
            }
        }

        blueList.add(new EyeVariant());
        // Same layout as green: 1 + 13 * 4 = 53 entries.
        for (int i = 0; i < BaseImage.values().length; i++) {
            preserve = false;
            if (i == BaseImage.CAT1.ordinal() || i == BaseImage.CAT0.ordinal()) {
                preserve = true;
            }
            for (int j = 0; j < blueTints.length; j++) {
                blueList.add(new EyeVariant(BaseImage.values()[i], EyeMode.MODE_ONE, blueTints[j], preserve));
            }
        }

        brownList.add(new EyeVariant());
        // Three brown tints: 1 + 13 * 3 = 40 entries.
        for (int i = 0; i < BaseImage.values().length; i++) {
            preserve = false;
            if (i == BaseImage.CAT1.ordinal() || i == BaseImage.CAT0.ordinal()) {
                preserve = true;
            }
            for (int j = 0; j < brownTints.length; j++) {
                brownList.add(new EyeVariant(BaseImage.values()[i], EyeMode.MODE_ONE, brownTints[j], preserve));
            }
        }

        yellowList.add(new EyeVariant());
        // Two yellow tints: 1 + 13 * 2 = 27 entries.
        for (int i = 0; i < BaseImage.values().length; i++) {
            preserve = false;
            if (i == BaseImage.CAT1.ordinal() || i == BaseImage.CAT0.ordinal()) {
                preserve = true;
            }
            for (int j = 0; j < yellowTints.length; j++) {
                yellowList.add(new EyeVariant(BaseImage.values()[i], EyeMode.MODE_ONE, yellowTints[j], preserve));
            }
        }

        orangeList.add(new EyeVariant());
        // One orange tint: 1 + 13 = 14 entries.
        for (int i = 0; i < BaseImage.values().length; i++) {
            preserve = false;
            if (i == BaseImage.CAT1.ordinal() || i == BaseImage.CAT0.ordinal()) {
                preserve = true;
            }
            for (int j = 0; j < orangeTints.length; j++) {
                orangeList.add(new EyeVariant(BaseImage.values()[i], EyeMode.MODE_ONE, orangeTints[j], preserve));
            }
        }

        redList.add(new EyeVariant());
        // Three red tints: 1 + 13 * 3 = 40 entries.
        for (int i = 0; i < BaseImage.values().length; i++) {
            preserve = false;
            if (i == BaseImage.CAT1.ordinal() || i == BaseImage.CAT0.ordinal()) {
                preserve = true;
            }
            for (int j = 0; j < redTints.length; j++) {
                redList.add(new EyeVariant(BaseImage.values()[i], EyeMode.MODE_ONE, redTints[j], preserve));
            }
        }

        greyList.add(new EyeVariant());
        // Three grey tints: 1 + 13 * 3 = 40 entries.
        for (int i = 0; i < BaseImage.values().length; i++) {
            preserve = false;
            if (i == BaseImage.CAT1.ordinal() || i == BaseImage.CAT0.ordinal()) {
                preserve = true;
            }
            for (int j = 0; j < greyTints.length; j++) {
                greyList.add(new EyeVariant(BaseImage.values()[i], EyeMode.MODE_ONE, greyTints[j], preserve));
            }
        }

        // Pair entries use MODE_FIVE with both tints of a pair. Here preserve is chosen per base
        // image: NATURAL0, NATURAL4 and BRIGHT3..5 get true, while CAT0 and CAT1 get false.
        pairList.add(new EyeVariant());

        // The first loop adds 5 pairs times 3 bases, grouped by pair (NATURAL0, NATURAL4, CAT0 for
        // pair 0, then pair 1, and so on). The second loop adds 5 times 4, giving 1 + 15 + 20 = 36
        // entries.
        for (int i = 0; i < pairTints.length; i++) {
            pairList.add(new EyeVariant(BaseImage.NATURAL0, EyeMode.MODE_FIVE, pairTints[i], true));
            pairList.add(new EyeVariant(BaseImage.NATURAL4, EyeMode.MODE_FIVE, pairTints[i], true));
            pairList.add(new EyeVariant(BaseImage.CAT0, EyeMode.MODE_FIVE, pairTints[i], false));
        }
        for (int i = 0; i < pairTints.length; i++) {
            pairList.add(new EyeVariant(BaseImage.CAT1, EyeMode.MODE_FIVE, pairTints[i], false));
            pairList.add(new EyeVariant(BaseImage.BRIGHT3, EyeMode.MODE_FIVE, pairTints[i], true));
            pairList.add(new EyeVariant(BaseImage.BRIGHT4, EyeMode.MODE_FIVE, pairTints[i], true));
            pairList.add(new EyeVariant(BaseImage.BRIGHT5, EyeMode.MODE_FIVE, pairTints[i], true));
        }


        fullToneList.add(new EyeVariant());
        // Three entries per base image, for modes two, three and four, all sharing the single
        // fullTone tint: 1 + 13 * 3 = 40 entries.
        for (int i = 0; i < BaseImage.values().length; i++) {
            preserve = false;
            if (i == BaseImage.CAT1.ordinal() || i == BaseImage.CAT0.ordinal()) {
                preserve = true;
            }
            fullToneList.add(new EyeVariant(BaseImage.values()[i], EyeMode.MODE_TWO, fullTone, preserve));
            fullToneList.add(new EyeVariant(BaseImage.values()[i], EyeMode.MODE_THREE, fullTone, preserve));
            fullToneList.add(new EyeVariant(BaseImage.values()[i], EyeMode.MODE_FOUR, fullTone, preserve));
        }


        // The order of these adds defines the aSetIndex used by loadVariant. It has to line up with
        // filterNames, which also has 15 entries.
        variants.add(simpleList);
        variants.add(legacyList);
        variants.add(brightList);
        variants.add(catList);
        variants.add(specialList);
        variants.add(flagList);
        variants.add(greenList);
        variants.add(blueList);
        variants.add(brownList);
        variants.add(yellowList);
        variants.add(orangeList);
        variants.add(redList);
        variants.add(greyList);
        variants.add(pairList);
        variants.add(fullToneList);


    }


    /**
     * Decides how loadVariant treats an entry: NOCHANGE loads the no-eye asset, NATURAL returns no
     * bitmap, and COPY loads or generates one. loadVariant compares kinds directly and never reads
     * value.
     */
    public enum ResultKind
    {
        NOCHANGE(-1),
        NATURAL(0),
        COPY(1);

        final int value;
        ResultKind(int aValue) { value = aValue; }
    }

    /**
     * Ordinals index baseBitmaps and set the loop order of the colour, pair and Rainbow lists.
     * Inserting or reordering constants therefore shifts variant indices in those lists, and each
     * new constant needs a basePaths entry.
     */
    public enum BaseImage
    {
        NATURAL0,
        NATURAL1,
        NATURAL2,
        NATURAL3,
        NATURAL4,
        CAT0,
        BRIGHT0,
        BRIGHT1,
        BRIGHT2,
        CAT1,
        BRIGHT3,
        BRIGHT4,
        BRIGHT5,

    }

    /**
     * Plain int constants stored in EyeVariant.mode; loadVariant passes mode - 1, so MODE_ONE
     * reaches jniGenerateEye as 0 and MODE_FIVE as 4.
     */
    public static final class EyeMode
    {
        protected EyeMode(){}
        public static final int MODE_ONE = 1;
        public static final int MODE_TWO = 2;

        public static final int MODE_THREE = 3;
        public static final int MODE_FOUR = 4;
        public static final int MODE_FIVE = 5;

        private static final int[] allModes = new int[] {MODE_ONE, MODE_TWO, MODE_THREE, MODE_FOUR, MODE_FIVE};
    }

    /**
     * Prefix for asset paths, applied to basePaths values inside loadVariant and to path entries
     * in the EyeVariant constructor; noEyePath already carries it.
     */
    private final String imageDir = "eyeimages/";
    private final String noEyePath = "eyeimages/noeye.jpg";

    private final Map<BaseImage, String> basePaths;
    /**
     * A slot is non-null only after its base loaded and jniToHSV returned 0; null means not yet
     * loaded or conversion failed.
     */
    private Bitmap[] baseBitmaps;

    private final HsvTint fullTone;
    private final HsvTint[] greenTints;
    private final HsvTint[] blueTints;
    private final HsvTint[] brownTints;
    private final HsvTint[] yellowTints;
    private final HsvTint[] orangeTints;
    private final HsvTint[] redTints;
    private final HsvTint[] greyTints;
    private final HsvTint[][] pairTints;




    /**
     * Generated tints behind the Colorize list, kept in generation order.
     */
    private List<HsvTint> palette;

    /**
     * A non-static inner class, because the path constructor reads imageDir from the enclosing
     * EyeDatabase. Which fields matter depends on kind: NATURAL carries mode and tints; COPY uses
     * path when fromBaseImage is false, and baseImage, mode and tints when it is true.
     */
    public final class EyeVariant{
        public ResultKind kind;
        int mode = EyeMode.MODE_ONE;
        public HsvTint[] tints;
        String path;
        BaseImage baseImage;

        boolean preserveOriginal = false;
        boolean fromBaseImage = false;
        /**
         * NOCHANGE entry: only kind is set, and tints, path and baseImage stay null.
         */
        EyeVariant()
        {
            kind = ResultKind.NOCHANGE;
        }

        /**
         * NATURAL entry: no image source is set, and preserveOriginal is forced true.
         */
        private EyeVariant(int aMode, HsvTint[] aTints)
        {
            kind = ResultKind.NATURAL;

            mode = aMode;
            tints = aTints;

            preserveOriginal = true;
        }

        /**
         * COPY from a shared base image; loadVariant flattens tints and passes them with mode to
         * the native generator.
         */
        EyeVariant(BaseImage aBaseImage, int aMode, HsvTint[] aTints, boolean aPreserveOriginal)
        {
            kind = ResultKind.COPY;

            fromBaseImage = true;
            preserveOriginal = aPreserveOriginal;

            baseImage = aBaseImage;
            mode = aMode;
            tints = aTints;
        }

        /**
         * COPY from a ready-made asset; tints stays null and mode keeps MODE_ONE, and loadVariant
         * reads neither for this case.
         */
        EyeVariant(String aPath, boolean aPreserveOriginal)
        {

            kind = ResultKind.COPY;
            fromBaseImage = false;
            preserveOriginal = aPreserveOriginal;

            path = imageDir + aPath;
        }

        /**
         * Single-tint forms wrap the tint in a one-element array and delegate to the array
         * constructors.
         */
        EyeVariant(BaseImage aBaseImage, int aMode, HsvTint aTint, boolean aPreserveOriginal)
        {
            this(aBaseImage, aMode, new HsvTint[] {aTint}, aPreserveOriginal);
        }
        EyeVariant(int aMode, HsvTint aTint)
        {
            this(aMode, new HsvTint[] {aTint});
        }
    }

    /**
     * Native conversion of a base bitmap; loadVariant treats a return of 0 as success and anything
     * else as failure.
     */
    private static native int jniToHSV(Bitmap aMain);
    /**
     * aTints is a flat array of hue, saturation, value triples. A return of 0 counts as success,
     * after which loadVariant hands aDest back as the result.
     */
    private static native int jniGenerateEye(Bitmap aMain, Bitmap aDest, int aMode, float[] aTints, int aReductionLevel, int aMeshRes);


    static
    {
        // Runs once when the class is initialized, so both native methods are bound before any
        // call; if the library cannot be loaded this throws UnsatisfiedLinkError.
        System.loadLibrary("niceeyes");
    }

    /**
     * Set sizes by index: Colorize 164, Soft 30, Bright 22, Cats 12, Special 16, Flags 32, Green
     * 53, Blue 53, Brown 40, Yellow 27, Orange 14, Red 40, Grey 40, 2Tone 36, Rainbow 40.
     */
    public final List<List<EyeVariant>> variants;
    /**
     * filterNames[i] labels variants.get(i); for example, index 13, 2Tone, is pairList.
     */
    public static final String[] filterNames = {"Colorize", "Soft", "Bright", "Cats", "Special", "Flags", "Green", "Blue", "Brown", "Yellow", "Orange", "Red", "Grey", "2Tone", "Rainbow"};

    /**
     * aSetIndex selects the category list in variants and aVariantIndex the entry within it. Both are unchecked, so
     * out-of-range values throw IndexOutOfBoundsException. Entry 0 of every list is the NOCHANGE
     * variant.
     */
    public final ImageSlot loadVariant(Context aContext, int aSetIndex, int aVariantIndex, int aWidth, int aHeight, int aDetailLevel, Bitmap.Config aConfig)
    {

        EyeVariant theVar = variants.get(aSetIndex).get(aVariantIndex);

        // A fresh ImageSlot per call; only resultCode and bitmap are set on it.
        ImageSlot toReturn = new ImageSlot();

            // 1000 means success, the other values are error codes
            toReturn.resultCode = 1000;
            toReturn.bitmap = null;

            // Result codes stored in resultCode: 100 means the no-eye asset failed, 200 a path asset
            // failed, 300 a base asset failed, 400 HSV conversion failed, 500 eye generation
            // failed, and 1000 means success.
            if(theVar.kind == ResultKind.NOCHANGE)
            {
                // Only RGB_565 is honoured as requested; any other config, including null, loads
                // as ARGB_8888.
                if(aConfig == Bitmap.Config.RGB_565) {
                    toReturn.bitmap = BitmapUtil.loadAssetBitmap(aContext, noEyePath, aWidth, aHeight, Bitmap.Config.RGB_565);
                }
                else {
                    toReturn.bitmap = BitmapUtil.loadAssetBitmap(aContext, noEyePath, aWidth, aHeight, Bitmap.Config.ARGB_8888);
                }

                if(toReturn.bitmap == null)
                {
                    toReturn.resultCode = 100;
                }
            }

            else if(theVar.kind == ResultKind.NATURAL)
            {
                // Palette entries need no image here, so a 1000 code can come back with a null
                // bitmap.
                toReturn.resultCode = 1000;
                toReturn.bitmap = null;
            }

            else
            {
                if(theVar.fromBaseImage == false)
                {
                    // Same config rule as the no-eye asset: RGB_565 if asked for, otherwise
                    // ARGB_8888.
                    if(aConfig == Bitmap.Config.RGB_565) {
                        toReturn.bitmap = BitmapUtil.loadAssetBitmap(aContext, theVar.path, aWidth, aHeight, Bitmap.Config.RGB_565);
                    }
                    else {
                        toReturn.bitmap = BitmapUtil.loadAssetBitmap(aContext, theVar.path, aWidth, aHeight, Bitmap.Config.ARGB_8888);
                    }

                    if(toReturn.bitmap == null)
                    {
                        toReturn.resultCode = 200;
                    }

                }

                else
                {
                    // On a cache miss the base is loaded at the requested size and converted. That
                    // first size then sticks for every later call using the same base.
                    int baseIndex = theVar.baseImage.ordinal();
                    if (baseBitmaps[baseIndex] == null)
                    {
                        String path = imageDir + basePaths.get(theVar.baseImage);
                        // The base is always decoded as ARGB_8888, whatever aConfig asks for; only
                        // the output bitmap follows aConfig.
                        baseBitmaps[baseIndex] = BitmapUtil.loadAssetBitmap(aContext, path, aWidth, aHeight, Bitmap.Config.ARGB_8888);
                        if (baseBitmaps[baseIndex] == null)
                        {
                            // Returns with bitmap null; the slot is still null, so the next call
                            // retries the load.
                            toReturn.resultCode = 300;
                            return toReturn;
                        }
                        else
                        {
                            int j_res = jniToHSV(baseBitmaps[baseIndex]);
                            // If the HSV conversion fails, the bitmap leaves the cache, so a later
                            // call loads and converts it again.
                            if(j_res != 0)
                            {
                                // Clearing the slot keeps unconverted pixels out of the cache.
                                baseBitmaps[baseIndex] = null;
                                toReturn.resultCode = 400;
                                return toReturn;
                            }
                        }
                    }
                    //we have an hsv base image

                    Bitmap destBitmap;

                    // Output size comes from the cached base, not from aWidth and aHeight, so a
                    // later call asking for another size still gets the first load's size.
                    if(aConfig == Bitmap.Config.RGB_565) {
                        destBitmap = Bitmap.createBitmap(baseBitmaps[baseIndex].getWidth(), baseBitmaps[baseIndex].getHeight(), Bitmap.Config.RGB_565);
                    }
                    else{
                        destBitmap = Bitmap.createBitmap(baseBitmaps[baseIndex].getWidth(), baseBitmaps[baseIndex].getHeight(), Bitmap.Config.ARGB_8888);
                    }

                    // Flattens tints into consecutive triples: one tint gives three floats, and a
                    // pair gives six, e.g. pairTints[0] becomes 120, 1.2, 1.0, 220, 1.0, 1.0.
                    float[] tints = new float[theVar.tints.length * 3];
                    int k = 0;
                    for(int j = 0; j < theVar.tints.length; j++)
                    {
                        k = j * 3;
                        tints[k] = theVar.tints[j].hue;
                        tints[k + 1] = theVar.tints[j].saturation;
                        tints[k + 2] = theVar.tints[j].value;
                    }
                    int j_res = 0;
                    // The reduction level is 0 for RGB_565 output and 1 otherwise, aDetailLevel
                    // goes in as the mesh resolution, and mode is shifted to zero-based.
                    if(aConfig == Bitmap.Config.RGB_565) {
                        j_res = jniGenerateEye(baseBitmaps[baseIndex], destBitmap, theVar.mode - 1, tints, 0, aDetailLevel);
                    }
                    else{
                        j_res = jniGenerateEye(baseBitmaps[baseIndex], destBitmap, theVar.mode - 1, tints, 1, aDetailLevel);
                    }
                    if (j_res != 0)
                    {
                        // The unused destBitmap is dropped, but the converted base stays cached,
                        // unlike the HSV failure path.
                        toReturn.resultCode = 500;
                        return toReturn;
                    }

                    toReturn.resultCode = 1000;
                    toReturn.bitmap = destBitmap;
                }

            }

        // Reached for NOCHANGE, NATURAL, path assets and successful generation; codes 100 and 200
        // arrive here with a null bitmap.
        return toReturn;

    }


}
