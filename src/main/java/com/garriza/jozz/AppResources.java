package com.garriza.jozz;

/**
 * Styleables that views read. AspectRatioImageView's indexes are 0 flags, 1 heightRatio,
 * 2 parentId and 3 widthRatio.
 */
final class AppResources {

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
