/*
 * Stand-in for the auto image slider's indicator animation kinds
 * (com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType), with the
 * constant the app uses. The stand-in SliderView draws plain dots for any kind.
 */
package com.smarteist.autoimageslider.IndicatorView.animation.type;

/**
 * Only WORM; the library's enum has more kinds, such as DROP and SWAP.
 */
public enum IndicatorAnimationType {
    WORM
}
