/*
 * Checks the EDF and EDF+ reading on small files that TestEdf builds in memory and TestCards
 * writes into a temporary folder. The tests cover start dates and durations, a header that fails
 * to parse, and finding an annotation signal by index. They also cover byte counting for non-ASCII
 * text, equals against null or another type, and English month names under a German default
 * locale.
 */
package com.dorvedor.java.edf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvedor.java.edf.annotations.EDFAnnotationList;
import com.dorvedor.java.edf.datarecord.EDFAnnotationDataRecord;
import com.dorvedor.java.edf.exceptions.EDFParseException;
import com.dorvedor.java.edf.header.EDFHeader;
import com.dorvedor.java.edf.header.EDFHeaderProperties;
import com.dorvedor.java.edf.header.EDFPlusHeader;
import com.dorvedor.java.edf.header.properties.EDFDate;
import com.dorvedor.java.edf.header.properties.EDFFirstReserved;
import com.dorvedor.java.edf.header.properties.EDFPatient;
import com.dorvedor.java.edf.header.properties.EDFRecord;
import com.dorvedor.java.edf.signals.EDFAnnotationSignal;

import syneza.cardtocloud.TestCards;
import syneza.cardtocloud.TestEdf;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The EDF and EDF+ reading that the night profile rests on, on files the tests write.
 */
public class EDFFileTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the tests can reuse file
     * names.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(byte[] edf) throws Exception {
        return TestCards.write(tmp.getRoot(), "test.edf", edf);
    }

    @Test
    public void startDateDurationAndRecordsOfAFile() throws Exception {
        // With the 60 and 2 passed here, the expected duration is 60 × 2 × 1000 = 120000 ms, and
        // the end date is the start date plus that.
        EDFFile edf = new EDFFile(file(TestEdf.edf("01.12.95", "22.30.00", 60, 2, "",
                TestEdf.numeric("Press.2s", "0", "50", 0, 2500, 30, 500))));
        Calendar start = Calendar.getInstance();
        start.setTime(edf.getStartDate());
        // EDF stores a two-digit year; "95" is read as 1995, while "26" in the later files is read
        // as 2026.
        assertEquals(1995, start.get(Calendar.YEAR));
        assertEquals(120000L, edf.getDuration());
        assertEquals(edf.getStartDate().getTime() + 120000L, edf.getEndDate().getTime());
        edf.close();

        // A file with zero data records must give an iterator with no elements rather than fail.
        EDFFile empty = new EDFFile(TestCards.write(tmp.getRoot(), "empty.edf", TestEdf.edf("01.12.26", "22.30.00", 60, 0, "",
                TestEdf.numeric("Press.2s", "0", "50", 0, 2500, 30, 500))));
        assertFalse(empty.iterator().hasNext());
        empty.close();
    }

    @Test
    public void headerThatFailsToParseLeavesNoFileOpen() throws Exception {
        byte[] edf = TestEdf.edf("01.12.26", "22.30.00", 60, 1, "", TestEdf.numeric("Press.2s", "0", "50", 0, 2500, 30, 500));
        // Overwriting the first byte corrupts the header's version field, so the header parse must
        // throw EDFParseException.
        edf[0] = 'V';
        File bad = file(edf);
        try {
            new EDFHeader(bad);
            fail();
        } catch (EDFParseException expected) {
        }
        // On Linux each open descriptor appears as a symbolic link in /proc/self/fd. Resolving
        // each one and finding none that points at the bad file shows the parser closed its stream
        // when the parse failed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(Files.isSymbolicLink(fd.toPath()) && bad.getCanonicalPath().equals(fd.getCanonicalPath()));
        }
    }

    @Test
    public void annotationSignalIsFoundByItsPosition() throws Exception {
        EDFPlusFile edf = EDFPlusFile.loadEDFPlus(file(TestEdf.edf("01.12.26", "22.30.00", 0, 1, "EDF+C",
                TestEdf.annotations(60, TestEdf.tal(120, 12, "Obstructive apnea")),
                TestEdf.annotations(30, TestEdf.tal(300, 15, "Hypopnea")))));
        // Index 1 selects the second annotation signal, whose 30 samples tell it apart from the
        // first signal's 60.
        EDFAnnotationSignal second = ((EDFPlusHeader) edf.getHeader()).getAnnotationSignal(1);
        assertEquals(30, second.getNbSampleData());
        // The last annotation list is checked because EDF+ puts the record's time-keeping
        // annotation list first.
        EDFAnnotationDataRecord record = edf.readAnnotation(1, edf.iterator().next());
        EDFAnnotationList[] lists = record.getAnnotationLists();
        assertEquals("Hypopnea", lists[lists.length - 1].getAnnotations()[0]);
        edf.close();
    }

    @Test
    public void nonAsciiTextIsCountedInBytes() {
        // Skipped on a single-byte default charset, where the character and byte counts of "Apnée"
        // match and the check would prove nothing.
        Assume.assumeTrue(Charset.defaultCharset().newEncoder().maxBytesPerChar() > 1);
        EDFAnnotationList list = new EDFAnnotationList(new String[] {"Apnée"}, 12.5);
        // size() must count encoded bytes, e.g. 6 for "Apnée" in UTF-8 rather than its 5
        // characters.
        assertEquals(list.size(), list.getEDFContent().length);
        assertArrayEquals("Apnée".getBytes(), EDFHeaderProperties.buildByteBuffer("Apnée"));
    }

    @Test
    public void valuesAreNeverEqualToNullOrAnotherType() throws Exception {
        EDFAnnotationSignal signal = new EDFAnnotationSignal(new Date(), true, 60);
        Object[] values = {new EDFDate(), new EDFRecord("Startdate X X X X"), new EDFFirstReserved("EDF+C"), new EDFPatient("X"),
                new EDFAnnotationDataRecord(new EDFAnnotationList[] {new EDFAnnotationList(null, 0)}, signal)};
        for (Object value : values) {
            // The simple class name is the assertion message, so a failure names the class at
            // fault.
            assertFalse(value.getClass().getSimpleName(), value.equals(null));
            assertFalse(value.getClass().getSimpleName(), value.equals("text"));
        }
    }

    /** EDF+ month names are English; the format is made when the class loads, so a fresh loader reads it. */
    @Test
    public void edfPlusDatesAreEnglishWhateverTheDefaultLocale() throws Exception {
        // The previous default locale is saved and restored in finally, so later tests keep it.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMAN);
        try {
            URL classes = EDFPatient.class.getProtectionDomain().getCodeSource().getLocation();
            // A loader with a null parent loads EDFPatient afresh, so its static date format is
            // built under the German default rather than reused from the copy that is already
            // loaded.
            Class<?> patientClass = new URLClassLoader(new URL[] {classes}, null).loadClass(EDFPatient.class.getName());
            Object patient = patientClass.getConstructor(String.class).newInstance("H1 F 05-MAR-1980 X");
            // isEDFPlus is true only if "05-MAR-1980" parsed, which needs English month names.
            assertTrue((Boolean) patientClass.getMethod("isEDFPlus").invoke(patient));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
