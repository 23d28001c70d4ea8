/*
 * Holds three public string fields, evalId, success and url, and prints all three in toString.
 */
package com.zenterex.yipeitong.Bean;

public class Eval {
    public String evalId;
    public String success;
    public String url;

    @Override
    public String toString() {
        return "Eval{" +
                "evalId='" + evalId + '\'' +
                ", success='" + success + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
