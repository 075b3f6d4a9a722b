/*
 * Holds a card's identity fields as strings; the generated constructor takes them in declaration
 * order.
 */
package syneza.cardtocloud;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
public class CardInfo {

	private String serialNumber;
	private String metaDataId;
	private String versionId;
	private String startDate;
	private String nightProfileEnabled;

}
