/*
 * Stand-in for the auto image slider's page transformations
 * (com.smarteist.autoimageslider.SliderAnimations), with the constant the app uses:
 * SIMPLETRANSFORMATION, a plain change of slide.
 */
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    /**
     * Only SIMPLETRANSFORMATION; the library lists many more transformations.
     */
    SIMPLETRANSFORMATION
}
