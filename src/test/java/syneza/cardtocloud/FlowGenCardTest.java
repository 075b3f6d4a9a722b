/*
 * Builds a temporary volume root holding an empty folder and one S9 card, points FlowGenCard's
 * locator at it, and checks that the card folder is found and its identification and summary
 * fields are read back.
 */
package syneza.cardtocloud;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlowGenCardTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void locatesS9CardAndReadsItsInformation() throws Exception {
        File media = tmp.newFolder("media");
        // The empty folder sits beside the card, so the locator has a volume without card files to
        // pass over.
        new File(media, "EMPTY_STICK").mkdir();
        TestCards.s9Card(new File(media, "CARD"), "22161234567");
        TestCards.useVolumeRoot(media);

        CardInformation info = FlowGenCard.locateFlowGenCard().getCardInformation();

        assertEquals("22161234567", info.getSerialNumber());
        // MID 1A in Identification.tgt is read as hex, giving 26, and VID 0027 gives 0x27.
        assertEquals(Integer.valueOf(26), info.getMetaDataId());
        assertEquals(Integer.valueOf(0x27), info.getVersionId());
        // The summary EDF's dd.MM.yy start 01.11.26 comes back as 2026-11-01.
        assertEquals("2026-11-01", info.getStartDate());
        assertEquals(Integer.valueOf(33), info.getAvailableData());
        assertEquals(Boolean.FALSE, info.getNightProfileEnabled());
    }
}
