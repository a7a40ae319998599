package com.mivorio.dev842139.app976894;

/**
 * Resource arrays that code reads by index.
 */
public final class ResourceIds {

    public static final class StyleableAttrs {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
