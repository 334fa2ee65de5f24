/*
 * Stores the station's programme schedule through SugarRecord and finds the entry on air now.
 * updateProgrammings replaces the whole table with the list that ConfigRepository downloads.
 * getCurrentProgram compares the current time of day and weekday against the stored entries.
 */
package com.tt.inovanex.data;

import com.orm.SugarRecord;
import com.tt.inovanex.programation.Programation;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProgrammingRepository {
    static final String TAG = ProgrammingRepository.class.getSimpleName();
    /**
     * Deleting before saving leaves no entries from an older schedule behind. The list must not be
     * null.
     */
    public void updateProgrammings(List<Programation> programmings) {
        SugarRecord.deleteAll(Programation.class);
        for (Programation p:programmings) {
            p.save();
        }
    }

    public ObservableSource<Programation> getCurrentProgram() throws Exception {

        // Parsing only hours and minutes gives a Date on the formatter's base day, so milliseconds
        // is a time-of-day value that compares the same on every day. Example: at 9:05 the string
        // is "9:5", which HH:mm still parses as 09:05.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date date = null;
        int hh = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int mm = Calendar.getInstance().get(Calendar.MINUTE);
        String dateStr = hh + ":" + mm;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long milliseconds = date.getTime();
        List<Programation> programmings = SugarRecord.listAll(Programation.class);
        for (int i = 0; i < programmings.size(); i++) {
            Programation p = programmings.get(i);

            // Start is inclusive and end exclusive, and the first match in listAll order wins.
            // When nothing matches, the method throws instead of returning an empty source.
            if (p.getStart() <= milliseconds && p.getEnd() > milliseconds&& isValidDay(p)) {
                return Observable.just(p);
            }
        }
        throw new Exception("No current programming");
    }
    /**
     * Maps Calendar.DAY_OF_WEEK onto the entry's per-day flag; for example, Calendar.MONDAY reads
     * isLunes().
     */
    private boolean isValidDay(Programation p) {

        boolean day = false;

        int dd = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dd) day = p.isLunes();
        if (Calendar.TUESDAY == dd) day = p.isMartes();
        if (Calendar.WEDNESDAY == dd) day = p.isMiercoles();
        if (Calendar.THURSDAY == dd) day = p.isJueves();
        if (Calendar.FRIDAY == dd) day = p.isViernes();
        if (Calendar.SATURDAY == dd) day = p.isSabado();
        if (Calendar.SUNDAY == dd) day = p.isDomingo();

        return day;
    }
}
