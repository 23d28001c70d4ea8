package com.intsig.ccrengine;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Stand-in for Intsig's bank card recognition engine (native, with a licence key, not served
 * here). init has the key checked; the check always refuses, as a licence server that grants this
 * device nothing, and answers 104 (device limit reached). No key passes it, and an engine that
 * was not granted finds no card: no border, no result, no image.
 */
public class CCREngine {
    private static final int ERROR_LICENCE_REFUSED = 104;

    public int init(Context context, String appKey) {
        return ERROR_LICENCE_REFUSED;
    }

    public int[] detectBorder(byte[] nv21, int width, int height, int left, int top, int right, int bottom) {
        return null;
    }

    public ResultData recognize(byte[] nv21, int width, int height) {
        return null;
    }

    public Bitmap ProcessImage(byte[] nv21, int width, int height, int[] quad, int rotateAngle) {
        return null;
    }

    public void release() {
    }

    /** What the engine read from a card, handed back under "EXTRA_KEY_RESULT". */
    public static class ResultData implements Serializable {
        private final String cardNumber;
        private final String cardHolderName;
        private final String cardInsName;
        private final String cardInsId;
        private final int code;
        private final int rotateAngle;
        private final int[] cardNumPos;

        public ResultData(String cardNumber, String cardHolderName, String cardInsName, String cardInsId,
                          int code, int rotateAngle, int[] cardNumPos) {
            this.cardNumber = cardNumber;
            this.cardHolderName = cardHolderName;
            this.cardInsName = cardInsName;
            this.cardInsId = cardInsId;
            this.code = code;
            this.rotateAngle = rotateAngle;
            this.cardNumPos = cardNumPos;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public String getCardHolderName() {
            return cardHolderName;
        }

        public String getCardInsName() {
            return cardInsName;
        }

        public String getCardInsId() {
            return cardInsId;
        }

        public int getCode() {
            return code;
        }

        public int getRotateAngle() {
            return rotateAngle;
        }

        public int[] getCardNumPos() {
            return cardNumPos;
        }
    }
}
