/*
 * Reordering the constants changes the values passed on: IR is 0 and RGB is 1.
 */
package com.api.stream.enumclass;

/**
 * The match thresholds, one for each score of CompareOutput. The native side reads the ordinal.
 */
public enum EnumRecognitionType {
    IR,
    RGB
}
