/*
 * One entry of the station's programme schedule, as the config's "programation" array gives it:
 * {"name": "...", "image": "...", "show_image": 1, "start": "08:00", "end": "12:00",
 * "lunes": 1, "martes": 1, "miercoles": 1, "jueves": 1, "viernes": 1, "sabado": 0, "domingo": 0}.
 * Flags are true only when equal to 1. Start and end are times of day parsed with "HH:mm", so they
 * compare with the time that ProgrammingRepository parses the same way.
 */
package com.tt.inovanex.programation;

import com.orm.SugarRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class Programation extends SugarRecord {
    private String name;
    private String image;
    private boolean showImage;
    private long start;
    private long end;
    private boolean lunes;
    private boolean martes;
    private boolean miercoles;
    private boolean jueves;
    private boolean viernes;
    private boolean sabado;
    private boolean domingo;

    public Programation() {
    }

    public Programation(JSONObject o) throws JSONException, ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        name = o.getString("name");
        image = o.getString("image");
        showImage = o.getInt("show_image") == 1;
        start = sdf.parse(o.getString("start")).getTime();
        end = sdf.parse(o.getString("end")).getTime();
        lunes = o.getInt("lunes") == 1;
        martes = o.getInt("martes") == 1;
        miercoles = o.getInt("miercoles") == 1;
        jueves = o.getInt("jueves") == 1;
        viernes = o.getInt("viernes") == 1;
        sabado = o.getInt("sabado") == 1;
        domingo = o.getInt("domingo") == 1;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public boolean showImage() {
        return showImage;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public boolean isLunes() {
        return lunes;
    }

    public boolean isMartes() {
        return martes;
    }

    public boolean isMiercoles() {
        return miercoles;
    }

    public boolean isJueves() {
        return jueves;
    }

    public boolean isViernes() {
        return viernes;
    }

    public boolean isSabado() {
        return sabado;
    }

    public boolean isDomingo() {
        return domingo;
    }
}
