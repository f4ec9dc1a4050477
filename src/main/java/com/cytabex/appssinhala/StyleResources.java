package com.cytabex.appssinhala;

/**
 * The styleables the scrim layouts read, taken from the generated R.
 */
final class StyleResources {

    private StyleResources() {
    }

    static final class styleable {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private styleable() {
        }
    }
}
