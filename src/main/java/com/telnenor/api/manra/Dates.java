package com.telnenor.api.manra;

import java.util.Calendar;

/**
 * Türkçe tarihe dönüştürür.
 */

public class Dates {

    /**
     * Turkish month names, indexed by month number minus 1, so month 03 maps to months[2], "Mart".
     */
    static String months[] = {"Ocak", "Şubat", "Mart", "Nisan", "Mayıs", "Haziran", "Temmuz", "Ağustos", "Eylül", "Ekim", "Kasım", "Aralık"};

    /**
     * Expects year-month-day separated by '-' and returns day, month name and year. Day and year
     * are kept as written. Missing parts or a month outside 1-12 throw.
     */
    public static String getdate(String date) {
        String s[] = date.split("-");
        return s[2] + " " + months[Integer.parseInt(s[1]) - 1] + " " + s[0];
    }

    /**
     * Same as getdate, but cuts at the first 'T' so a date-time string with a T separator can be
     * passed.
     */
    public static String getdateSql(String date) {
        date = date.split("T")[0];
        String s[] = date.split("-");
        return s[2] + " " + months[Integer.parseInt(s[1]) - 1] + " " + s[0];
    }


    /**
     * Saat bilgilerine göre tarihi , ay, dakikaya çevirir
     *
     * @param dt Date
     * @return String
     */
    public static String convertDate(String dt) {
        // Expects "date time" separated by a space, with time as hour:minute. Any parse failure
        // returns the input unchanged.
        try {
            // AutoTrim our String
            final String trimmed = dt.trim();
            // Split Ymd from Hms using a space
            final String[] split = trimmed.split(" ");
            // Save Ymd and Hms substrings but trim them
            // again in case of errors
            String Ymd = split[0].trim();
            String Hms = split[1].trim();
            // Split Year, Month and Day from Ymd
            // Result Año/Mes/Día
            String m_Dia = Ymd.split("-")[2].trim();
            String m_Mes = Ymd.split("-")[1].trim();
            String m_Anio = Ymd.split("-")[0].trim();
            // Split Hour, Minutes and Seconds from Hms
            // Result Hora:Minuto:Segundo
            String m_Hora = Hms.split(":")[0].trim();
            String m_minutos = Hms.split(":")[1].trim();
            // Current date and time
            Calendar calendar = Calendar.getInstance();
            int Year = calendar.get(Calendar.YEAR);
            int Month = calendar.get(Calendar.MONTH) + 1; // Could be 0-11
            int Day = calendar.get(Calendar.DAY_OF_MONTH);
            int Hour = calendar.get(Calendar.HOUR_OF_DAY);
            int Minute = calendar.get(Calendar.MINUTE);
            String date = m_Dia + " " + months[Integer.parseInt(m_Mes) - 1] + " " + m_Hora + ":" + m_minutos;
            // Only year and month are compared here, so the day difference below is counted within
            // the same month.
            if (Integer.parseInt(m_Anio) != Year || Integer.parseInt(m_Mes) != Month) {
                return m_Dia + " " + months[Integer.parseInt(m_Mes) - 1] + " " + m_Anio + " " + m_Hora + ":" + m_minutos;
            } else if (Day - Integer.parseInt(m_Dia) == 0) {
                // Example: now 14:10 and input 12:50 gives "2 Saat Önce", because minutes are
                // ignored once the hour differs.
                if (Hour - Integer.parseInt(m_Hora) > 0) {
                    return Integer.toString(Hour - Integer.parseInt(m_Hora)) + " Saat Önce";
                } else if (Minute - Integer.parseInt(m_minutos) > 0) {
                    return Integer.toString(Minute - Integer.parseInt(m_minutos)) + " Dakika Önce";
                } else if (Minute - Integer.parseInt(m_minutos) == 0) {
                    return "1 Dakikadan Az";
                }
                // Reached when the input minute is later than the current one on the same day. It
                // returns day, month and time.
                return date;
            } else if (Day - Integer.parseInt(m_Dia) == 1) {
                // A difference of one day gives "Dün" plus the time. Larger differences give the
                // day count plus the full date.
                return "Dün\n" + m_Hora + ":" + m_minutos;
            } else {
                return Integer.toString(Day - Integer.parseInt(m_Dia)) + " Gün Önce\n" + date;
            }
        } catch (Exception e) {
            return dt;
        }
    }
}
