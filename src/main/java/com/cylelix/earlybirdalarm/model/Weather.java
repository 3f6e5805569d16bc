/*
 * Holds a temperature in Celsius and Fahrenheit with region and condition text.
 */
package com.cylelix.earlybirdalarm.model;

public class Weather {

    public int m_nTempC = 0;
    public int m_nTempF = 0;
    public String m_sRegion = "Not";
    public String m_sCurrentState = "Not";
}
