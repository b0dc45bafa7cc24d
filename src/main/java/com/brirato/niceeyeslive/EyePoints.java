/*
 * Holds twelve 2D points, six for each eye. They are read from a text file with one float per
 * line, and they travel between Android components as a Parcelable. loadPoints fills a 24-float
 * buffer in file order. fillFromArray then maps that buffer onto the two EyeShape objects: indices
 * 0–11 go to the left eye and 12–23 to the right, as x then y for each point. writeToParcel writes
 * the same order back out, so the Parcel constructor can rebuild an instance by passing that array
 * through fillFromArray.
 */
package com.brirato.niceeyeslive;

import android.content.Context;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

class EyePoints implements Parcelable {

    private final String tag=EyePoints.class.getSimpleName();
    /**
     * 24 is six points times two coordinates times two eyes, and it sizes the buffer that
     * loadPoints fills.
     */
    private final int pointCount=24;
    EyeShape leftEye=new EyeShape();
    EyeShape rightEye=new EyeShape();

    EyePoints(){
    }

    EyePoints(Parcel in){
        // Expects the array written by writeToParcel; an array shorter than 24 entries makes
        // fillFromArray throw ArrayIndexOutOfBoundsException.
        fillFromArray(in.createFloatArray());
    }

    /**
     * The index layout must match writeToParcel exactly, or points come back swapped between eyes
     * or between x and y after parceling.
     */
    private void fillFromArray(float[] pointValues){
        leftEye.pointOne.x=pointValues[0];
        leftEye.pointOne.y=pointValues[1];
        leftEye.pointTwo.x=pointValues[2];
        leftEye.pointTwo.y=pointValues[3];
        leftEye.pointThree.x=pointValues[4];
        leftEye.pointThree.y=pointValues[5];
        leftEye.pointFour.x=pointValues[6];
        leftEye.pointFour.y=pointValues[7];
        leftEye.pointFive.x=pointValues[8];
        leftEye.pointFive.y=pointValues[9];
        leftEye.pointSix.x=pointValues[10];
        leftEye.pointSix.y=pointValues[11];
        rightEye.pointOne.x=pointValues[12];
        rightEye.pointOne.y=pointValues[13];
        rightEye.pointTwo.x=pointValues[14];
        rightEye.pointTwo.y=pointValues[15];
        rightEye.pointThree.x=pointValues[16];
        rightEye.pointThree.y=pointValues[17];
        rightEye.pointFour.x=pointValues[18];
        rightEye.pointFour.y=pointValues[19];
        rightEye.pointFive.x=pointValues[20];
        rightEye.pointFive.y=pointValues[21];
        rightEye.pointSix.x=pointValues[22];
        rightEye.pointSix.y=pointValues[23];
    }

    /**
     * A null context means fileName is a filesystem path; otherwise it names an asset. Returns 0
     * when all 24 values are read and lie in [0,1]. It returns -1 for any out-of-range value,
     * which is still stored, and -2 when opening, reading or parsing throws. It returns -3 if
     * closing after such a failure also throws, and -4 when fewer than 24 values were read, which
     * overrides any earlier code.
     */
    final int loadPoints(Context context, String fileName) {
        boolean inAssets=(context!=null);
        BufferedReader reader=null;
        float[] pointValues = new float[pointCount];
        String mLine;
        int lineCount=0;
        int theResult=0;
        try{
            if(inAssets){
                reader = new BufferedReader(
                        new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));
            }else {
                reader = new BufferedReader(
                        new FileReader(fileName));
            }

            do {
                mLine = reader.readLine();
                // Blank lines and lines past the 24th are skipped, but reading continues to end of
                // file, so a 30-line file stores only its first 24 numbers.
                if(lineCount<pointValues.length && mLine!=null && mLine.isEmpty()==false) {
                    float theFloat = Float.parseFloat(mLine);
                    if (theFloat < 0 || theFloat > 1) {
                        theResult = -1;
                    }
                    pointValues[lineCount] = theFloat;
                    lineCount += 1;
                }
            } while (mLine != null);
            reader.close();
        }  catch (Exception e) {
            theResult = -2;
            try{
                if(reader!=null){
                    reader.close();
                }
            }catch (Exception e2){
                theResult = -3;
            }
        } catch (Error err) {
            // Close the reader before passing the error on
            if(reader!=null){
                try{
                    reader.close();
                }catch (Exception ignored){
                }
            }
            throw err;
        }

        if(lineCount<pointValues.length) {
            theResult = -4;
        }
        // Runs even after a failure, so slots never read stay 0. For example, a file of 10 values
        // leaves left point six and the whole right eye at (0,0), and the method returns -4.
        fillFromArray(pointValues);
        return theResult;
    }

    /**
     * Android reads this static field to rebuild EyePoints instances from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public EyePoints createFromParcel(Parcel in) {
            return new EyePoints(in);
        }

        @Override
        public EyePoints[] newArray(int size) {
            return new EyePoints[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same left-then-right, x-then-y order that fillFromArray reads.
        float[] copyFromArray={
                leftEye.pointOne.x, leftEye.pointOne.y,
                leftEye.pointTwo.x, leftEye.pointTwo.y,
                leftEye.pointThree.x, leftEye.pointThree.y,
                leftEye.pointFour.x, leftEye.pointFour.y,
                leftEye.pointFive.x, leftEye.pointFive.y,
                leftEye.pointSix.x, leftEye.pointSix.y,
                rightEye.pointOne.x, rightEye.pointOne.y,
                rightEye.pointTwo.x, rightEye.pointTwo.y,
                rightEye.pointThree.x, rightEye.pointThree.y,
                rightEye.pointFour.x, rightEye.pointFour.y,
                rightEye.pointFive.x, rightEye.pointFive.y,
                rightEye.pointSix.x, rightEye.pointSix.y};
        dest.writeFloatArray(copyFromArray);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // A container class containing the 6 points that define a single eye.
    public final class EyeShape{

        /**
         * Each point starts at (0,0) until loadPoints or the Parcel constructor overwrites it.
         */
        PointF pointOne=new PointF();
        PointF pointTwo=new PointF();
        PointF pointThree=new PointF();
        PointF pointFour=new PointF();
        PointF pointFive=new PointF();
        PointF pointSix=new PointF();

    }

}
