package syneza.cardtocloud;

import lombok.Getter;
import lombok.Setter;

/**
 * Start date and number of days read from a summary EDF header.
 */
@Getter
@Setter
public class EDFFileInfo {
    private String startDate;
    private Integer numberOfDays;
}
