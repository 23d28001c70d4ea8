/*
 * Holds a single public vin string and defines nothing else.
 */
package com.zenterex.yipeitong.Bean;

public class VINBean {

    public String vin;

}
