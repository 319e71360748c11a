/*
 * Carries a result code, a message and a feature id. isOk counts only resultCode 0 as success, so
 * any nonzero code, negative included, is a failure.
 */
package com.api.stream.bean;

public class ClientPalmOutput {
    public int resultCode;
    public String resultMsg;
    public int featureId;

    public boolean isOk() {
        return resultCode == 0;
    }

    @Override
    public String toString() {
        return "ClientPalmOutput{" +
                "resultCode=" + resultCode +
                ", resultMsg='" + resultMsg + '\'' +
                ", featureId=" + featureId +
                '}';
    }
}
