/*
 * Checks that NoxDeviceUtils.deviceSetup turns a setup map and a device clock time into the files
 * a Nox volume is given. The volume is a temporary folder prepared by HstTestDevices.noxVolume.
 * The setup passes through SimpleJSObjectFactory as request code would hand it in, and the written
 * files are read back line by line and compared whole.
 */
package syneza.cardtocloud.hst.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import syneza.cardtocloud.TestCards;
import syneza.diagnostics.service.dto.SimpleJSObjectFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NoxDeviceUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deviceSetupLaysOutCommandAndSetupFiles() throws Exception {
        File root = HstTestDevices.noxVolume(tmp.newFolder("NOX"), "123");
        TestCards.write(root, "OLD.NDF", TestCards.ascii("old recording"));
        Map<String, Object> setup = new HashMap<String, Object>();
        setup.put("recordingDate", "12/01/2026");
        setup.put("recordingTime", "07:30 PM");
        setup.put("languageCode", "en");
        setup.put("thermistor", Boolean.TRUE);
        setup.put("oximeterPIN", "4321");
        setup.put("batteryType", "rechargeable");

        NoxDeviceUtils.deviceSetup(root, new SimpleJSObjectFactory(new ObjectMapper()).createJSObject(setup),
                new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse("20261217T101500"));

        // deviceSetup clears an earlier recording file from the volume but keeps DEVICE.INI.
        assertFalse(new File(root, "OLD.NDF").exists());
        assertTrue(new File(root, "DEVICE.INI").exists());
        // DeviceClock comes from the Date argument, while ScheduleRecording joins recordingDate
        // and recordingTime: 12/01/2026 and 07:30 PM become 20261201T193000.
        assertEquals(Arrays.asList("$CMD$", "DeviceClock=20261217T101500;", "ScheduleRecording=20261201T193000;", "#"),
                lines(new File(root, "COMMAND.NCF")));
        List<String> lines = lines(new File(root, "SETUP.INI"));
        // The middle field is 36 hex digits and dashes that differ on each run, so this line is
        // matched by pattern rather than compared.
        assertTrue(lines.get(0), lines.get(0).matches("Recording=2;[0-9a-f-]{36};20261201T193000;1"));
        assertEquals(Arrays.asList("RecordingDuration=36000", "Language=en", "AdvancedOperationMode", "BatteryType=2",
                "Abdomen=Abdomen;Resp.Movement-Inductive.Abdomen;20;V", "Activity_X=X Axis;Gravity.X-Thorax;10;g",
                "Activity_Y=Y Axis;Gravity.Y-Thorax;10;g", "Activity_Z=Z Axis;Gravity.Z-Thorax;10;g",
                "EXG1=Thermocouple;Resp.FlowTemp-Thermocouple.NasalOral;200;;Slow",
                "Pressure=Nasal Pressure;Resp.Pressure-Cannula.Nasal;200;cmH2O", "Snoring=Audio Volume;Snore.Envelope-Audio;20;",
                "Thorax=Thorax;Resp.Movement-Inductive.Thorax;20;V", "SpO2=SpO2;SpO2.Averaged-Probe;3;%;4321",
                "SpO2BB=SpO2 B-B;SpO2.BeatBeat-Probe;3;%;4321", "Pulse=Pulse;Pulse.Averaged-Probe;3;bpm;4321",
                "Pleth=Pleth;Pleth;75;;4321"), lines.subList(1, lines.size()));

        // Without batteryType the setup is still accepted and BatteryType falls back to 0. Index 4
        // is that line, after Recording, RecordingDuration, Language and AdvancedOperationMode.
        setup.remove("batteryType");
        NoxDeviceUtils.deviceSetup(root, new SimpleJSObjectFactory(new ObjectMapper()).createJSObject(setup), new Date());
        assertEquals("BatteryType=0", lines(new File(root, "SETUP.INI")).get(4));
    }

    private static List<String> lines(File file) throws Exception {
        // Splits on the platform line separator with limit -1, so a trailing separator would show
        // as an empty last line and fail the list comparisons above.
        return Arrays.asList(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).split(System.lineSeparator(), -1));
    }
}
