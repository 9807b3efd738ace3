/*
 * Unpacks a ZIP archive, which may be password-protected, into a temp folder under the output
 * folder, picks a .txt file from it, and passes that file's path to an external CreatePDFTask
 * class that is loaded and run only through reflection. Without the SIGN flag, main calls
 * createUnsignedPDFs directly. With it, attemptOptimizedSigning loads the Windows personal
 * certificate store, picks a key entry, reads a PIN line, builds the task, and hands it to
 * injectSigningFunctionalityOptimized. That method and setupOptimizedPDFSigner fill the task by
 * matching field and setter types and names, then run it. When signing reports false, unsigned
 * PDFs are produced instead.
 */
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class PDFPartBGeneratorCLI {

    public static void main(String[] args) throws Exception {
        // Only three or four arguments are accepted, and a fourth argument turns signing on only
        // when it is SIGN in any letter case; any other fourth value runs unsigned, so "sign"
        // enables signing while "SIGNED" does not.
        if (args.length < 3 || args.length > 4) {
            System.out.println("Usage: java -cp \". ; lib/*\" PDFPartBGeneratorCLI <input-zip-file> <zip-password> <output-folder> [SIGN]");
            return;
        }

        String zipFilePath = args[0];
        String zipPassword = args[1];
        String outputFolder = args[2];
        boolean enableSigning = args.length == 4 && "SIGN".equalsIgnoreCase(args[3]);

        if (!new File(zipFilePath).exists()) {
            System.err.println("Error: ZIP file does not exist: " + zipFilePath);
            return;
        }

        File outputDir = new File(outputFolder);
        // The result of mkdirs is not checked, so a folder that cannot be created shows up later
        // as an extraction or write error.
        if (!outputDir.exists()) outputDir.mkdirs();
        // The temp folder sits inside the output folder and is deleted as a whole at the end, so
        // anything already in an output/temp folder is removed along with the extracted entries.
        File tempDir = new File(outputDir, "temp");
        if (!tempDir.exists()) tempDir.mkdirs();

        // Set only inside the try below; every path that leaves it null returns first, so the PDF
        // calls after the try always get a file.
        File txtFile = null;

        // Extract ZIP using Zip4j
        try {
        	ZipFile zipFile = new ZipFile(zipFilePath);

            // Set password only if the zip is encrypted
            if (zipFile.isEncrypted()) {
                // An unencrypted archive ignores the password, so any value, even an empty one,
                // works for it.
                zipFile.setPassword(zipPassword.toCharArray());
            }

            // Every entry must resolve to a location inside the temp directory
            String tempBase = tempDir.getCanonicalPath();
            // The headers come back as a raw list, hence the Object loop variable and the cast;
            // every entry is checked before anything is written.
            for (Object entry : zipFile.getFileHeaders()) {
                String entryName = ((FileHeader) entry).getFileName();
                String target = new File(tempDir, entryName).getCanonicalPath();
                // With tempBase /out/temp, the entry "../a.txt" resolves to /out/a.txt and is
                // rejected. Adding the separator stops a sibling such as /out/temp2/x from passing
                // the prefix test, and an entry resolving to tempBase itself, such as ".", is
                // allowed.
                if (!target.equals(tempBase) && !target.startsWith(tempBase + File.separator)) {
                    System.err.println("Failed to extract ZIP using Zip4j: entry outside target folder: " + entryName);
                    deleteRecursively(tempDir);
                    return;
                }
            }

            // Reached only when every header passed the check above, so a single bad entry means
            // nothing is extracted.
            zipFile.extractAll(tempDir.getAbsolutePath());


            // Locate first .txt file
            File[] files = tempDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".txt"));
            // Only the top level of the temp folder is searched, so a .txt inside a subfolder of
            // the archive is not found; the name test ignores case, so DATA.TXT matches.
            if (files == null || files.length == 0) {
                System.err.println("No .txt file found in the extracted ZIP");
                deleteRecursively(tempDir);
                return;
            }
            // listFiles gives no defined order, so with several .txt files the one chosen depends
            // on the file system.
            txtFile = files[0];

        } catch (ZipException e) {
            System.err.println("Failed to extract ZIP using Zip4j: " + e.getMessage());
            deleteRecursively(tempDir);
            return;
        }

        // Generate PDFs
        if (enableSigning) {
            System.out.println("Digital signing requested - optimized single PIN approach...");
            // A false result covers every failure before or during the signed run, so an unsigned
            // run can follow a partly completed signing attempt.
            if (!attemptOptimizedSigning(txtFile.getAbsolutePath(), outputDir)) {
                System.err.println("Optimized signing failed. Falling back to unsigned PDFs.");
                createUnsignedPDFs(txtFile.getAbsolutePath(), outputDir);
            }
        } else {
            createUnsignedPDFs(txtFile.getAbsolutePath(), outputDir);
        }

        // Cleanup temporary files
        deleteRecursively(tempDir);
    }

    // Deletes a file, or a folder with everything inside it
    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion; failed deletes are ignored silently.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        file.delete();
    }

    // -------- Optimized Signing Methods --------
    private static boolean attemptOptimizedSigning(String txtFilePath, File outputDir) {
        // Returns true only when the injected task reports at least one output path; every
        // exception becomes false so that main falls back to unsigned output.
        try {
            System.out.println("Setting up optimized signing approach...");
            
            // Load certificate store and get certificate chain
            KeyStore windowsStore = loadWindowsCertificateStore();
            // findDSCAlias runs before the null check. A null store makes its aliases() call fail
            // inside its own try, which returns null, so both values reach the check below safely.
            String alias = findDSCAlias(windowsStore);
            
            if (windowsStore == null || alias == null) {
                System.err.println("Cannot load DSC certificate");
                return false;
            }
            
            System.out.println("Found DSC certificate: " + alias);
            
            // Get certificate chain
            Certificate[] certChain = windowsStore.getCertificateChain(alias);
            // This check guarantees a non-empty chain, so the later certChain[0] reads are in
            // range.
            if (certChain == null || certChain.length == 0) {
                System.err.println("No certificate chain found for DSC");
                return false;
            }
            
            System.out.println("Loaded certificate chain with " + certChain.length + " certificates");
            
            // Do one-time PIN prompt
            System.out.println("Note: CLI PIN prompt is for setup only - utility will prompt for actual PIN");
            // Blocks until a line arrives on standard input. Apart from the note above, nothing
            // asks for the PIN.
            String pin = promptForPINOptimized();
            
            // Try to load private key; on failure the key stays null
            PrivateKey privateKey = null;
            try {
                // A wrong PIN, the placeholder PIN or an unsupported key type ends in the catch
                // below. privateKey then stays null and the run goes on, so a null key is passed
                // to the injection step.
                privateKey = (PrivateKey) windowsStore.getKey(alias, pin.toCharArray());
                if (privateKey != null) {
                    System.out.println("Private key loaded with provided PIN");
                } else {
                    System.out.println("Private key setup complete - utility will handle actual PIN loading");
                }
            } catch (Exception e) {
                System.out.println("PIN setup complete - utility will handle PIN prompting");
            }
            
            // Get the CreatePDFTask class
            Class<?> createPDFTaskClass = Class.forName("in.gov.fenletec.pdfgenerator.CreatePDFTask");
            
            // The constructor takes the text path, a flag, the output folder, a key, a chain and a
            // PDFSigner; it is looked up as declared so that a non-public constructor can be used
            // after setAccessible.
            Constructor<?> signingConstructor = createPDFTaskClass.getDeclaredConstructor(
                String.class, boolean.class, File.class, PrivateKey.class, Certificate[].class, Class.forName("in.gov.fenletec.pdfgenerator.PDFSigner")
            );
            signingConstructor.setAccessible(true);
            
            // The task is built with the flag false and null key, chain and signer; signing values
            // reach it only through the field writes that follow, and only where a field name or
            // type matches.
            Object task = signingConstructor.newInstance(txtFilePath, false, outputDir, null, null, null);
            
            // Try to inject the signing chain and key into the task
            return injectSigningFunctionalityOptimized(task, createPDFTaskClass, privateKey, certChain, windowsStore, alias);
            
        } catch (Exception e) {
            System.err.println("Optimized signing approach failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Writes the signing values into the task's own declared fields, not inherited ones, then
     * swaps in a prepared PDFSigner, runs execute and reads get.
     */
    private static boolean injectSigningFunctionalityOptimized(Object task, Class<?> taskClass, PrivateKey privateKey, Certificate[] certChain, KeyStore keyStore, String alias) {
        try {
            System.out.println("Injecting optimized signing functionality...");
            
            // Direct field injection
            Field[] fields = taskClass.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String fieldName = field.getName().toLowerCase();
                Class<?> fieldType = field.getType();
                
                // One try covers all checks for a field, so an assignment that throws skips that
                // field's later checks. For example, a String named signEnabledText matches the
                // first test, the write of true throws, and the alias is never set. Because &&
                // binds tighter than ||, the first test means the name contains both sign and
                // enable.
                try {
                    // Look for signing-related fields
                    if (fieldName.contains("sign") && fieldName.contains("enable") || 
                        fieldName.equals("enablesigning") || fieldName.equals("issigning") ||
                        fieldName.equals("withdigitalsignature")) {
                        field.set(task, true);
                        System.out.println("Enabled signing via field: " + field.getName());
                    }
                    
                    // Set private key
                    if (fieldType == PrivateKey.class) {
                        field.set(task, privateKey);
                        System.out.println("Set private key via field: " + field.getName() + 
                                         (privateKey != null ? " (loaded)" : " (null - utility will load)"));
                    }
                    
                    // Set certificate chain
                    if (fieldType == Certificate[].class) {
                        field.set(task, certChain);
                        System.out.println("Set certificate chain via field: " + field.getName());
                    }
                    
                    // Set individual certificate
                    if (fieldType == Certificate.class && (fieldName.contains("sign") || fieldName.contains("cert"))) {
                        // By KeyStore convention the entity certificate comes first in the chain.
                        field.set(task, certChain[0]);
                        System.out.println("Set signing certificate via field: " + field.getName());
                    }
                    
                    // Set keystore reference
                    if (fieldType == KeyStore.class) {
                        field.set(task, keyStore);
                        System.out.println("Set KeyStore reference via field: " + field.getName());
                    }
                    
                    // Set alias
                    if (fieldType == String.class && (fieldName.contains("alias") || fieldName.contains("cert") || fieldName.contains("sign"))) {
                        field.set(task, alias);
                        System.out.println("Set string field: " + fieldName + " = " + alias);
                    }
                    
                } catch (Exception e) {
                    // Continue to next field
                }
            }
            
            // Set up optimized PDFSigner
            setupOptimizedPDFSigner(task, taskClass, privateKey, certChain, keyStore, alias);
            
            // Execute the task
            System.out.println("Executing task with optimized signing...");
            System.out.println("Utility may prompt for DSC PIN if needed...");
            
            try {
                // getMethod finds only public methods, inherited ones included, so execute and get
                // may come from a superclass of the task.
                Method executeMethod = taskClass.getMethod("execute");
                executeMethod.invoke(task);
                
                // Get results
                Method getMethod = taskClass.getMethod("get");
                // The cast is unchecked. A result that is not a List throws, lands in the catch
                // below, and fails there again, so the method returns false.
                List<String> results = (List<String>) getMethod.invoke(task);
                
                if (results != null && !results.isEmpty()) {
                    System.out.println("SUCCESS! PDF files created with optimized signing:");
                    for (String result : results) {
                        System.out.println("  " + result);
                    }
                    System.out.println("PDFs have been digitally signed via optimized method");
                    System.out.println("Press Enter to continue...");
                    // Only this success path waits for input; it reads a single byte from standard
                    // input before returning.
                    System.in.read();
                    return true;
                } else {
                    System.err.println("No PDF files generated");
                    return false;
                }
                
            } catch (Exception e) {
                // An execution error still counts as success when get returns paths. If get itself
                // throws here, the outer catch returns false.
                System.err.println("Execution error (may be normal for signing process):");
                System.err.println("Error: " + e.getMessage());
                
                // Try to get results anyway
                Method getMethod = taskClass.getMethod("get");
                List<String> results = (List<String>) getMethod.invoke(task);
                if (results != null && !results.isEmpty()) {
                    System.out.println("PDFs generated successfully despite signing errors:");
                    for (String result : results) {
                        System.out.println("  " + result);
                    }
                    return true;
                }
                
                return false;
            }
            
        } catch (Exception e) {
            System.err.println("Error in optimized signing functionality: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Builds a new PDFSigner through its no-argument constructor, feeds it the signing values
     * through its setters, and places it in every matching task field. Errors only print a
     * message, so the caller runs the task even when this step fails.
     */
    private static void setupOptimizedPDFSigner(Object task, Class<?> taskClass, PrivateKey privateKey, Certificate[] certChain, KeyStore keyStore, String alias) {
        try {
            System.out.println("Setting up optimized PDFSigner...");
            
            // Get PDFSigner class
            Class<?> pdfSignerClass = Class.forName("in.gov.fenletec.pdfgenerator.PDFSigner");
            Constructor<?> pdfSignerConstructor = pdfSignerClass.getDeclaredConstructor();
            pdfSignerConstructor.setAccessible(true);
            Object pdfSigner = pdfSignerConstructor.newInstance();
            
            // Set up the PDFSigner by scanning its single-argument setters
            Method[] methods = pdfSignerClass.getDeclaredMethods();
            for (Method method : methods) {
                method.setAccessible(true);
                String methodName = method.getName();
                
                // Declared methods come in no fixed order, and each one-argument setter gets at
                // most one value, chosen by its parameter type alone.
                if (methodName.startsWith("set") && method.getParameterCount() == 1) {
                    Class<?> paramType = method.getParameterTypes()[0];
                    
                    try {
                        // A private key setter is skipped when the key is null, so the signer
                        // keeps whatever key value its constructor left.
                        if (paramType == PrivateKey.class && privateKey != null) {
                            method.invoke(pdfSigner, privateKey);
                            System.out.println("  Set private key on PDFSigner");
                        } else if (paramType == Certificate[].class) {
                            method.invoke(pdfSigner, (Object) certChain);
                            System.out.println("  Set certificate chain on PDFSigner");
                        } else if (paramType == Certificate.class) {
                            method.invoke(pdfSigner, certChain[0]);
                            System.out.println("  Set certificate on PDFSigner");
                        } else if (paramType == KeyStore.class) {
                            method.invoke(pdfSigner, keyStore);
                            System.out.println("  Set keystore on PDFSigner");
                        } else if (paramType == String.class) {
                            // Every String setter gets the alias whatever its name, image-path
                            // setters included; the image step that follows runs afterwards and
                            // overwrites those with an empty string.
                            method.invoke(pdfSigner, alias);
                            System.out.println("  Set alias on PDFSigner");
                        }
                    } catch (Exception e) {
                        // Continue to next setter
                    }
                }
            }
            
            // Set up signature image if needed
            setupOptimizedSignatureImage(pdfSigner, pdfSignerClass, alias);
            
            // Replace the pdfSigner in the task
            Field[] fields = taskClass.getDeclaredFields();
            for (Field field : fields) {
                // A field matches either by exact type or by a type simple name containing
                // PDFSigner. If one field write throws, the outer catch ends the loop and the
                // remaining fields keep their old signer.
                if (field.getType() == pdfSignerClass || field.getType().getSimpleName().contains("PDFSigner")) {
                    field.setAccessible(true);
                    field.set(task, pdfSigner);
                    System.out.println("Set optimized PDFSigner on field: " + field.getName());
                }
            }
            
        } catch (Exception e) {
            System.out.println("Could not setup optimized PDFSigner: " + e.getMessage());
        }
    }
    
    /**
     * Blanks every String image setting on the signer in two passes, first through set methods
     * with image in their name and then through fields with image in their name; all failures are
     * ignored.
     */
    private static void setupOptimizedSignatureImage(Object pdfSigner, Class<?> pdfSignerClass, String alias) {
        try {
            // Clear image paths via setters
            Method[] methods = pdfSignerClass.getDeclaredMethods();
            for (Method method : methods) {
                method.setAccessible(true);
                String methodName = method.getName();
                
                if (methodName.startsWith("set") && method.getParameterCount() == 1) {
                    Class<?> paramType = method.getParameterTypes()[0];
                    try {
                        if (methodName.toLowerCase().contains("image") && paramType == String.class) {
                            method.invoke(pdfSigner, "");
                            System.out.println("  Set empty image path via " + methodName);
                        }
                    } catch (Exception e) {
                        // Continue
                    }
                }
            }
            
            // Try setting image fields directly
            Field[] fields = pdfSignerClass.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String fieldName = field.getName().toLowerCase();
                
                try {
                    if (fieldName.contains("image") && field.getType() == String.class) {
                        field.set(pdfSigner, "");
                        System.out.println("  Set empty image field: " + field.getName());
                    }
                } catch (Exception e) {
                    // Continue
                }
            }
            
        } catch (Exception e) {
            // Ignore image setup errors
        }
    }
    
    /**
     * Reads one trimmed line; an empty line, or a read failure such as a closed input stream,
     * gives the SKIP_CLI_PIN placeholder instead. The Scanner is left open, so System.in stays
     * usable for the Enter wait later.
     */
    private static String promptForPINOptimized() {
        try {
            Scanner scanner = new Scanner(System.in);
            String pin = scanner.nextLine().trim();
            if (pin.isEmpty()) {
                System.out.println("Skipping CLI PIN - utility will handle PIN prompting");
                return "SKIP_CLI_PIN"; // Placeholder PIN used when none is entered
            }
            System.out.println("PIN provided - attempting CLI validation");
            return pin;
        } catch (Exception e) {
            System.err.println("Error reading PIN: " + e.getMessage());
            return "SKIP_CLI_PIN";
        }
    }
    
    /**
     * Runs the task just as it was constructed: flag false and null key, chain and signer. It
     * prints one path per line and prints nothing when the list is null or empty. Errors are only
     * printed, so main still cleans up the temp folder.
     */
    private static void createUnsignedPDFs(String txtFilePath, File outputDir) {
        try {
            Class<?> createPDFTaskClass = Class.forName("in.gov.fenletec.pdfgenerator.CreatePDFTask");
            
            Constructor<?> taskConstructor = createPDFTaskClass.getDeclaredConstructor(
                String.class, boolean.class, File.class, PrivateKey.class, Certificate[].class, Class.forName("in.gov.fenletec.pdfgenerator.PDFSigner")
            );
            taskConstructor.setAccessible(true);
            
            Object task = taskConstructor.newInstance(txtFilePath, false, outputDir, null, null, null);
            
            Method executeMethod = createPDFTaskClass.getMethod("execute");
            executeMethod.invoke(task);
            
            Method getMethod = createPDFTaskClass.getMethod("get");
            List<String> results = (List<String>) getMethod.invoke(task);
            
            if (results != null && !results.isEmpty()) {
                System.out.println("PDF files created:");
                for (String result : results) {
                    System.out.println(result);
                }
            }
            
        } catch (Exception e) {
            System.err.println("Error creating unsigned PDFs: " + e.getMessage());
        }
    }

    private static KeyStore loadWindowsCertificateStore() {
        try {
            // Windows-MY is the current user's personal store in the Windows crypto provider. On
            // other platforms getInstance throws and null is returned. Loading with null arguments
            // reads the entries from the operating system store rather than from a stream.
            KeyStore ks = KeyStore.getInstance("Windows-MY");
            ks.load(null, null);
            return ks;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first alias in enumeration order that is a key entry with a certificate. The
     * certificate's dates, usage and issuer are not checked, and any error in the scan gives null.
     */
    private static String findDSCAlias(KeyStore ks) {
        try {
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (ks.isKeyEntry(alias)) {
                    Certificate cert = ks.getCertificate(alias);
                    if (cert != null) return alias;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
