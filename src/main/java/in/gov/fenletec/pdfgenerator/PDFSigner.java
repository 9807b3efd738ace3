package in.gov.fenletec.pdfgenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

/**
 * Signs PDFs with the DSC's private key and certificate chain, the signature embedded in the PDF.
 */
public class PDFSigner {

    private PrivateKey privateKey;
    private Certificate[] certificateChain;

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public void setCertificateChain(Certificate[] certificateChain) {
        this.certificateChain = certificateChain;
    }

    /**
     * Writes the signed copy of the unsigned PDF's bytes to outputFile.
     */
    public void sign(byte[] unsignedPdf, File outputFile) throws Exception {
        PdfReader reader = new PdfReader(unsignedPdf);
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0');
            stamper.getSignatureAppearance().setCrypto(privateKey, certificateChain, null, PdfSignatureAppearance.WINCER_SIGNED);
            stamper.close();
        }
    }
}
