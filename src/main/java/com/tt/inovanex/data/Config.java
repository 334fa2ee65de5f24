/*
 * Plain holder for one station's settings, filled by ConfigRepository from the server response or
 * from saved preferences. programmings holds the schedule entries.
 */
package com.tt.inovanex.data;

import com.tt.inovanex.programation.Programation;

import java.util.List;

public class Config {
    public String name;
    public String streamUrl;
    public int radio_id;
    public boolean show_prog;
    public String twitter;
    public String facebook;
    public String google_plus;
    public String instagram;
    public String web;
    public boolean showImg;
    public boolean showMeta;
    public boolean fixed_color;

    public List<Programation> programmings;
}
