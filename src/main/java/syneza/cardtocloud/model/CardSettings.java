/*
 * Mutable JSON-bound input for writing settings to a card. Lombok adds accessors, a no-arg
 * constructor and an all-args constructor whose @ConstructorProperties names map to the five
 * fields.
 */
package syneza.cardtocloud.model;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.codehaus.jackson.annotate.JsonProperty;

@NoArgsConstructor
@Setter
@Getter
@AllArgsConstructor(onConstructor = @__ (@ConstructorProperties ({ "volume", "crcFile", "ecpFile", "settingsJson", "isPacific" })))
public class CardSettings {
    private String volume;
    private String crcFile;
    private String ecpFile;
    private String settingsJson;
    @JsonProperty
    private boolean isPacific;
}
