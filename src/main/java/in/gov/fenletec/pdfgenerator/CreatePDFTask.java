/*
 * Reads a '^'-separated text file on a SwingWorker background thread and builds one PDF per
 * non-blank data line, holding the title and a two-column table that pairs each column name with
 * the value in the same position. Each PDF is first built in memory. It is then either passed as
 * bytes to PDFSigner.sign, which writes the signed copy, or written straight to the output folder.
 * When signing is on, the key and chain are set on the signer once, before the loop, so every sign
 * call uses them.
 */
package in.gov.fenletec.pdfgenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Turns a '^'-separated text file (line 1 the title, line 2 the column names, then one certificate
 * per line) into one PDF per certificate, named after its first value, optionally signed.
 */
public class CreatePDFTask extends SwingWorker<List<String>, Void> {

    private final String txtFilePath;
    private final File outputFolder;
    private boolean signingEnabled;
    private PrivateKey privateKey;
    private Certificate[] certificateChain;
    private PDFSigner pdfSigner;

    public CreatePDFTask(String txtFilePath, boolean signing, File outputFolder, PrivateKey privateKey,
            Certificate[] certificateChain, PDFSigner pdfSigner) {
        this.txtFilePath = txtFilePath;
        this.signingEnabled = signing;
        this.outputFolder = outputFolder;
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
        this.pdfSigner = pdfSigner;
    }

    @Override
    protected List<String> doInBackground() throws Exception {
        List<String> lines = Files.readAllLines(new File(txtFilePath).toPath(), StandardCharsets.UTF_8);
        // A file with fewer than two lines throws IndexOutOfBoundsException here or on the next
        // line, before any PDF is written.
        String title = lines.get(0);
        // The -1 limit keeps trailing empty fields, so "A^B^" gives three columns rather than two.
        String[] columns = lines.get(1).split("\\^", -1);
        if (signingEnabled) {
            pdfSigner.setPrivateKey(privateKey);
            pdfSigner.setCertificateChain(certificateChain);
        }

        List<String> created = new ArrayList<>();
        for (String line : lines.subList(2, lines.size())) {
            if (line.isBlank()) {
                continue;
            }
            String[] values = line.split("\\^", -1);

            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            Document document = new Document();
            PdfWriter.getInstance(document, pdf);
            document.open();
            document.add(new Paragraph(title));
            PdfPTable table = new PdfPTable(2);
            for (int i = 0; i < columns.length; i++) {
                table.addCell(columns[i]);
                // Short lines get empty cells: "X1^Ravi" under three columns leaves Amount blank.
                // Values past the last column are dropped.
                table.addCell(i < values.length ? values[i] : "");
            }
            document.add(table);
            // Closing finishes the PDF in the buffer, so the bytes are only complete after this
            // call.
            document.close();

            // The first value names the file, so two lines sharing it write the same PDF twice,
            // and the path is listed twice.
            File pdfFile = new File(outputFolder, values[0] + ".pdf");
            if (signingEnabled) {
                pdfSigner.sign(pdf.toByteArray(), pdfFile);
            } else {
                Files.write(pdfFile.toPath(), pdf.toByteArray());
            }
            created.add(pdfFile.getAbsolutePath());
        }
        return created;
    }
}
