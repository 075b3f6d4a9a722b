/*
 * Formats one Date into the device's date text (ddMMyyyy) and time text (24-hour HHmmss), both
 * computed once in the constructor and exposed through Lombok getters; 09:07:30 becomes "090730".
 */
package syneza.cardtocloud.hst.common;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Getter;

@Getter
public class HSTDateTimeFormatter {

    private static final SimpleDateFormat HST_DEVICE_DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
    private static final SimpleDateFormat HST_DEVICE_TIME_FORMAT = new SimpleDateFormat("HHmmss");

    private final String formattedDate;
    private final String formattedTime;

    public HSTDateTimeFormatter(Date date) {
        this.formattedDate = HST_DEVICE_DATE_FORMAT.format(date);
        this.formattedTime = HST_DEVICE_TIME_FORMAT.format(date);
    }
}
