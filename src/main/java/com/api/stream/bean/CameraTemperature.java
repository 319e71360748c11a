/*
 * Holds four float readings, for the main board, the LED fill-light board, the CPU and the RGB
 * sensor, each 0 until set, and toString prints all four.
 */
package com.api.stream.bean;

public class CameraTemperature {
    //主板温度
    public float temperatureMainBoard;
    //补光led温度
    public float temperatureLedBoard;
    //cpu温度
    public float temperatureCpu;
    //rgb传感器温度
    public float temperatureRgbSensor;

    @Override
    public String toString() {
        return "CameraTemperature{" +
                "temperatureMainBoard=" + temperatureMainBoard +
                ", temperatureLedBoard=" + temperatureLedBoard +
                ", temperatureCpu=" + temperatureCpu +
                ", temperatureRgbSensor=" + temperatureRgbSensor +
                '}';
    }
}
