/*
 * Serializable record of one widget toggle entry: its id, type code, name, on/off flag, colour and
 * white levels, and a two-part address that defaults to {255, 255}.
 */
package eu.zalnovia.sgmainapp;

import java.io.Serializable;

class structToggleParams implements Serializable{
    static final long serialVersionUID = 21654351354L;
    public String s_id;
    public int deviceType;
    public int dev_id;
    public String name;
    public boolean onOffStatus;
    public int value;
    public int saturation;
    public int hue;
    public int white_level;
    public int led_mode;
    public int warm_white;
    public int cold_white;
    public int[] lmp_address = {255, 255};
}
