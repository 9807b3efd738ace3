/*
 * Runs both command-line programs end to end on ZIPs built in a temporary folder, capturing all
 * they print and reading back the PDFs left in its out subfolder. The zip helper writes entries
 * from strings. The run helper swaps standard input, output and error for one call of main and
 * restores them afterwards. The text and validSignatures helpers inspect a written PDF. The
 * arguments passed are the ZIP path, the ZIP password, the output folder and an optional sign
 * flag, and a PIN typed on standard input unlocks the sample key.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

class GeneratorCLITest {

    /**
     * The empty line between the two data rows exercises blank-line handling. The title and the
     * column header are the first two lines.
     */
    static final String CERTIFICATES = "FORM NO. 16 PART A\nCertificate No^Employee Name^Amount\n"
            + "AAA111^Ravi Kumar^125000\n\nBBB222^Anita Rao^98000\n";

    @TempDir
    Path dir;

    @BeforeAll
    static void addStandIn() {
        // addProvider appends the provider, so KeyStore.getInstance("Windows-MY") reaches it only
        // when no earlier provider serves that type.
        Security.addProvider(new WindowsMyStandIn());
    }

    /** A ZIP with one entry per name/content pair, encrypted with the given zip4j method, or not (-1). */
    File zip(int encryption, String... entries) throws Exception {
        // Every call writes in.zip in the same per-test folder, so each test builds just one ZIP.
        ZipFile zip = new ZipFile(dir.resolve("in.zip").toFile());
        for (int i = 0; i < entries.length; i += 2) {
            ZipParameters parameters = new ZipParameters();
            // External-stream mode makes addStream take the entry's bytes from memory, with the
            // entry name set explicitly instead of taken from a file.
            parameters.setSourceExternalStream(true);
            parameters.setFileNameInZip(entries[i]);
            if (encryption >= 0) {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(encryption);
                // The key strength matters only for AES. Every encrypted entry uses the password
                // "secret", which the tests pass as the second argument, or "wrong" to force a
                // failure.
                parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                parameters.setPassword("secret");
            }
            zip.addStream(new ByteArrayInputStream(entries[i + 1].getBytes(StandardCharsets.UTF_8)), parameters);
        }
        return zip.getFile();
    }

    /** Runs main with the given standard input and returns all it printed. */
    String run(boolean partB, String input, String... args) throws Exception {
        PrintStream out = System.out, err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        // The input is ASCII digits and newlines, so the platform charset used by getBytes does
        // not change it.
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        try {
            if (partB) {
                PDFPartBGeneratorCLI.main(args);
            } else {
                PDFGeneratorCLI.main(args);
            }
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
        // Output and error share one buffer, so assertions match a message whichever stream
        // printed it.
        return printed.toString();
    }

    String out() {
        return dir.resolve("out").toString();
    }

    String text(String pdf) throws Exception {
        return new PdfTextExtractor(new PdfReader(dir.resolve("out").resolve(pdf).toString())).getTextFromPage(1);
    }

    /** How many signatures in the PDF verify and were made with the sample DSC. */
    int validSignatures(String pdf) throws Exception {
        // Opens the same store the programs sign from, so a signature counts only if it verifies
        // against the signed bytes and its signing certificate equals the one under alias dsc.
        KeyStore store = KeyStore.getInstance("Windows-MY");
        store.load(null, null);
        AcroFields fields = new PdfReader(dir.resolve("out").resolve(pdf).toString()).getAcroFields();
        int valid = 0;
        for (String name : fields.getSignedFieldNames()) {
            PdfPKCS7 signature = fields.verifySignature(name);
            if (signature.verify() && signature.getSigningCertificate().equals(store.getCertificate("dsc"))) {
                valid++;
            }
        }
        return valid;
    }

    @Test
    void unsignedRunWritesOnePdfPerCertificate() throws Exception {
        // The extra non-.txt entry in a subfolder must not stop the run or be taken for the
        // certificate file.
        String printed = run(false, "", zip(Zip4jConstants.ENC_METHOD_AES, "certs.txt", CERTIFICATES, "docs/note.csv", "x").getPath(), "secret", out());

        assertTrue(printed.contains("PDF files created:"), printed);
        assertTrue(printed.contains(new File(out(), "AAA111.pdf").getAbsolutePath()), printed);
        String text = text("BBB222.pdf");
        assertTrue(text.contains("FORM NO. 16 PART A") && text.contains("Employee Name") && text.contains("Anita Rao"), text);
        assertFalse(dir.resolve("out/temp").toFile().exists());
    }

    @Test
    void partBUnsignedRunWritesOnePdfPerCertificate() throws Exception {
        // Standard ZIP encryption here and AES in the previous test cover both methods.
        String printed = run(true, "", zip(Zip4jConstants.ENC_METHOD_STANDARD, "certs.txt",
                CERTIFICATES.replace("PART A", "PART B"), "docs/note.csv", "x").getPath(), "secret", out());

        assertTrue(printed.contains("PDF files created:"), printed);
        String text = text("AAA111.pdf");
        assertTrue(text.contains("FORM NO. 16 PART B") && text.contains("Ravi Kumar") && text.contains("125000"), text);
        assertFalse(dir.resolve("out/temp").toFile().exists());
    }

    @Test
    void partBRefusesEntryOutsideFolderBeforeExtracting() throws Exception {
        // Unencrypted ZIP. Resolved from out/temp, the entry ../x.txt would land at out/x.txt,
        // which the last assertion checks was never written.
        String printed = run(true, "", zip(-1, "a.txt", CERTIFICATES, "../x.txt", CERTIFICATES).getPath(), "secret", out());

        assertTrue(printed.contains("entry outside target folder: ../x.txt"), printed);
        assertFalse(dir.resolve("out/temp").toFile().exists());
        assertFalse(dir.resolve("out/x.txt").toFile().exists());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void wrongPasswordWritesNoPdfAndLeavesNoExtractedFile(boolean partB) throws Exception {
        // With a wrong password, no PDF may appear and no extraction folder may remain.
        String printed = run(partB, "", zip(Zip4jConstants.ENC_METHOD_AES, "certs.txt", CERTIFICATES).getPath(), "wrong", out());

        assertTrue(printed.contains("Failed to extract ZIP using Zip4j: "), printed);
        assertFalse(dir.resolve("out/AAA111.pdf").toFile().exists());
        assertFalse(dir.resolve("out/temp").toFile().exists());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void zipWithoutTxtIsReportedAndRemoved(boolean partB) throws Exception {
        String printed = run(partB, "", zip(-1, "certs.csv", CERTIFICATES).getPath(), "secret", out());

        assertTrue(printed.contains("No .txt file found in the extracted ZIP"), printed);
        assertFalse(dir.resolve("out/temp").toFile().exists());
    }

    /** Each program signs; the fourth argument counts in any letter case. */
    @ParameterizedTest
    @CsvSource({"false, SIGN", "true, sign"})
    void signRunSignsEveryPdfWithTheDsc(boolean partB, String sign) throws Exception {
        // Standard input gives the PIN 123456 and then an empty line. Signing succeeds only if
        // that PIN is the password of the sample key.
        String printed = run(partB, "123456\n\n", zip(Zip4jConstants.ENC_METHOD_AES, "certs.txt", CERTIFICATES).getPath(), "secret", out(), sign);

        assertTrue(printed.contains("SUCCESS! PDF files created with optimized signing:"), printed);
        assertEquals(1, validSignatures("AAA111.pdf"));
        assertEquals(1, validSignatures("BBB222.pdf"));
    }

    @Test
    void wrongPinFallsBackToUnsignedPdfs() throws Exception {
        // A PIN that does not open the key makes signing fail. The run must still write unsigned
        // PDFs that hold the certificate data.
        String printed = run(false, "654321\n\n", zip(Zip4jConstants.ENC_METHOD_AES, "certs.txt", CERTIFICATES).getPath(), "secret", out(), "SIGN");

        assertTrue(printed.contains("Optimized signing failed. Falling back to unsigned PDFs."), printed);
        assertEquals(0, validSignatures("AAA111.pdf"));
        assertTrue(text("AAA111.pdf").contains("Ravi Kumar"));
    }
}
