package com.lanrovo.adham.nabelsi;

/**
 * Attribute sets read by the app's custom views, each listed in the index order its view reads
 * them (the ids ascend in that order, as obtainStyledAttributes requires).
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        private Styleable() {
        }

        /** 0: fitMode (flags: width 1, height 2), 1: heightRatio, 2: ratioTarget, 3: widthRatio. */
        static final int[] AspectRatioImageView = {
                R.attr.fitMode, R.attr.heightRatio, R.attr.ratioTarget, R.attr.widthRatio
        };
    }
}
