package com.qualaro.alsharaoui;

/**
 * The attribute arrays that the app's views read, as aapt makes them from res/values/attrs.xml.
 */
final class ViewAttributes {

    private ViewAttributes() {
    }

    static final class Styleable {

        /** 0 adjust flags, 1 height ratio, 2 parent id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
