/*
 * Holds a comparison result code with separate IR and RGB scores, all printed by toString.
 */
package com.api.stream.bean;

public class CompareOutput {
    public int result;
    public float irScore;
    public float rgbScore;

    @Override
    public String toString() {
        return "CompareOutput{" +
                "result=" + result +
                ", irScore=" + irScore +
                ", rgbScore=" + rgbScore +
                '}';
    }
}
