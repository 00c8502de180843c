package Application;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Class overriding Java's GregorianCalendar with an easy way of getting dates
 * in a chosen format, as well as functionality to check if a given date is
 * after a given reference date.
 */
public class DateUtility extends GregorianCalendar {

    private SimpleDateFormat formaterPolish;
    private SimpleDateFormat formaterEnglish;

    /**
     * Constructs a DateUtility with current date as GregorianCalendar's date.
     */
    public DateUtility() {
        super();

        initialiseFormaters();
    }

    /**
     * Constructs a DateUtility.
     *
     * @param y the value used to set the YEAR calendar field.
     * @param m the month, 1-based, e.g. 1 for January.
     * @param d the value used to set the DAY_OF_MONTH calendar field.
     */
    public DateUtility(int y, int m, int d) {
        super(y, m-1, d);

        initialiseFormaters();
    }

    /**
     * Returns date from DateUtility's calendar as a string
     * in the format used in Poland.
     * @return date from DateUtility's calendar as a string in the Polish format
     * (DD.MM.YYYY, e.g. 30.04.2016).
     */
    public String getPolishDateFormat() {
        return formaterPolish.format(this.getTime());
    }

    /**
     * Returns date from DateUtility's calendar as a string
     * in the format used by English-speaking countries.
     * @return date from DateUtility's calendar as a string in the English format
     * (MM DD(st/nd/rd/th), YYYY, e.g. April 30th, 2016).
     */
    public String getEnglishDateFormat() {
        String formatedDate = formaterEnglish.format(this.getTime());
        int day = this.get(this.DAY_OF_MONTH);
        // 11th, 12th and 13th take the "th" suffix
        if(day>10 && day<14) day = 0;
        String sufix;
        if(day%10==1) {
            sufix = "st";
        } else if(day%10==2) {
            sufix = "nd";
        } else if(day%10==3) {
            sufix = "rd";
        } else {
            sufix = "th";
        }

        return formatedDate.replace("$",sufix);
    }

    /**
     * Returns year from date in DateUtility's calendar's format
     * @return year from date in DateUtility's calendar.
     */
    public String getYear() {
        return String.valueOf(this.get(this.YEAR));
    }

    /**
     * Returns month from date in DateUtility's calendar's format
     * @return month from date in DateUtility's calendar (in MM format).
     */
    public String getMonth() {
        String month = String.valueOf(this.get(this.MONTH) + 1);
        if(month.length()==1) month = "0" + month;
        return month;
    }

    /**
     * Returns day from date in DateUtility's calendar's format
     * @return day from date in DateUtility's calendar (in DD format).
     */
    public String getDay() {
        String day = String.valueOf(this.get(this.DAY_OF_MONTH));
        if(day.length()==1) day = "0" + day;
        return day;
    }

    /**
     * Checks if current date (DateUtility's calendar) is
     * after a reference date (when), comparing year, month and day only.
     * @param when date used as relative reference point.
     * @return true if DateUtility is after or on the same day as the relative
     * reference point, false otherwise.
     */
    public boolean after(DateUtility when) {
        if(this.get(this.YEAR)>when.get(this.YEAR)) return true;
        if(this.get(this.YEAR)<when.get(this.YEAR)) return false;
        if(this.get(this.MONTH)>when.get(this.MONTH)) return true;
        if(this.get(this.MONTH)<when.get(this.MONTH)) return false;
        if(this.get(this.DAY_OF_MONTH)>when.get(this.DAY_OF_MONTH)) return true;
        if(this.get(this.DAY_OF_MONTH)<when.get(this.DAY_OF_MONTH)) return false;
        return true;
    }

    private void initialiseFormaters() {
        formaterPolish = new SimpleDateFormat("dd.MM.yyyy");
        formaterEnglish = new SimpleDateFormat("MMMM dd$, yyyy",new Locale("en"));
        formaterPolish.setCalendar(this);
        formaterEnglish.setCalendar(this);
    }
}
