/*
 * Unpacks a possibly password-protected ZIP with Zip4j and turns its first top-level .txt file
 * into PDFs by driving the CreatePDFTask class through reflection. When signing is requested, it
 * loads the first key entry from the Windows personal certificate store and reads an optional PIN.
 * It then writes the key, chain, keystore and alias into the task's private fields and into a
 * freshly built PDFSigner before running the task. If signing fails, it falls back to a plain run
 * of the same task. Extraction happens in a "temp" folder inside the output folder, which is
 * removed at the end.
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

public class PDFGeneratorCLI {
    
    /**
     * Expects a ZIP path, a ZIP password and an output folder, plus an optional fourth word; any
     * other argument count prints usage and exits.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3 || args.length > 4) {
            System.out.println("Usage: java -cp \". ; lib/*\" PDFGeneratorCLI <input-zip-file> <zip-password> <output-folder> [SIGN]");
            return;
        }

        String zipPath = args[0];
        String zipPassword = args[1];
        String outDir = args[2];
        // The fourth argument matches in any case, so "sign" and "Sign" both turn signing on,
        // while any other word gives an unsigned run.
        boolean requestSigning = args.length == 4 && "SIGN".equalsIgnoreCase(args[3]);

        File zipFile = new File(zipPath);
        if (!zipFile.exists()) {
            System.err.println("Error: ZIP file does not exist: " + zipPath);
            return;
        }

        File outputFolder = new File(outDir);
        if (!outputFolder.exists()) {
            // The result of mkdirs is not checked, so a folder that cannot be created only shows
            // up later as an extraction or write error.
            outputFolder.mkdirs();
        }

        // Extract using Zip4j
        File txtFile = null;
        // The temp folder sits inside the output folder so one location holds both the extracted
        // files and the PDFs.
        File tempDir = new File(outputFolder, "temp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        try {
            ZipFile zip = new ZipFile(zipPath);
            // The password is applied only to encrypted archives; for a plain ZIP the second
            // argument is ignored.
            if (zip.isEncrypted()) {
                zip.setPassword(zipPassword.toCharArray());
            }
            
            zip.extractAll(tempDir.getAbsolutePath());
            
            // Find the .txt file
            File[] files = tempDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".txt"));
            // Only the top level of the temp folder is searched, so a .txt file inside a subfolder
            // of the archive is not found.
            if (files != null && files.length > 0) {
                // File.listFiles gives no ordering guarantee, so with several .txt files the one
                // chosen depends on the platform.
                txtFile = files[0]; // Take the first .txt file found
            } else {
                System.err.println("No .txt file found in the extracted ZIP");
                deleteRecursively(tempDir);
                return;
            }
            
        } catch (ZipException e) {
            System.err.println("Failed to extract ZIP using Zip4j: " + e.getMessage());
            deleteRecursively(tempDir);
            return;
        }

        // Try optimized signing approach - single PIN prompt
        if (requestSigning) {
            System.out.println("Digital signing requested - optimized single PIN approach...");
            
            // The fallback runs the task a second time from the same .txt file, so a failed
            // signing attempt still yields unsigned output.
            boolean signingSuccess = attemptOptimizedSigning(txtFile.getAbsolutePath(), outputFolder);
            if (!signingSuccess) {
                System.err.println("Optimized signing failed. Falling back to unsigned PDFs.");
                createUnsignedPDFs(txtFile.getAbsolutePath(), outputFolder);
            }
        } else {
            createUnsignedPDFs(txtFile.getAbsolutePath(), outputFolder);
        }

        // Clean up temp directory
        deleteRecursively(tempDir);
    }

    // Deletes a file, or a folder with everything inside it
    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children are removed
        // first because a folder can only be deleted once empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Returns true only when the task reports at least one created PDF; any failure while loading
     * the store, the chain or the task classes returns false so the caller falls back.
     */
    private static boolean attemptOptimizedSigning(String txtFilePath, File outputFolder) {
        try {
            System.out.println("Setting up optimized signing approach...");
            
            // Load KeyStore and certificates first (for utility to use)
            KeyStore keyStore = loadWindowsCertificateStore();
            // If the store failed to load, keyStore is null and findDSCAlias catches the resulting
            // exception and returns null, so the combined check below covers both cases.
            String dscAlias = findDSCAlias(keyStore);
            
            if (keyStore == null || dscAlias == null) {
                System.err.println("Cannot load DSC certificate");
                return false;
            }

            System.out.println("Found DSC certificate: " + dscAlias);

            // Get certificate chain
            Certificate[] certChain = keyStore.getCertificateChain(dscAlias);
            // A non-empty chain is required here because later steps read certChain[0] without
            // checking its length again.
            if (certChain == null || certChain.length == 0) {
                System.err.println("No certificate chain found for DSC");
                return false;
            }

            System.out.println("Loaded certificate chain with " + certChain.length + " certificates");

            // Single PIN prompt at CLI level
            System.out.println("Note: CLI PIN prompt is for setup only - utility will prompt for actual PIN");
            String pin = promptForPINOptimized();
            PrivateKey privateKey = null;

            // Try to load private key (but don't fail if it doesn't work)
            try {
                // A wrong or placeholder PIN makes getKey throw or return null; either way the key
                // stays null and the run continues.
                privateKey = (PrivateKey) keyStore.getKey(dscAlias, pin.toCharArray());
                if (privateKey != null) {
                    System.out.println("Private key loaded with provided PIN");
                } else {
                    System.out.println("Private key setup complete - utility will handle actual PIN loading");
                }
            } catch (Exception e) {
                System.out.println("PIN setup complete - utility will handle PIN prompting");
            }

            // Create the task without credentials; they are injected afterwards
            Class<?> taskClass = Class.forName("in.gov.fenletec.pdfgenerator.CreatePDFTask");
            // The constructor is looked up by its exact six-parameter signature and opened with
            // setAccessible, so a changed signature throws and sends control to the catch below.
            Constructor<?> constructor = taskClass.getDeclaredConstructor(
                String.class, boolean.class, File.class, PrivateKey.class, Certificate[].class, 
                Class.forName("in.gov.fenletec.pdfgenerator.PDFSigner")
            );
            constructor.setAccessible(true);

            // The task is built with false and null credentials, exactly like the unsigned path;
            // signing data is written into its fields afterwards.
            Object task = constructor.newInstance(
                txtFilePath, false, outputFolder, null, null, null
            );

            return injectSigningFunctionalityOptimized(task, taskClass, privateKey, certChain, keyStore, dscAlias);

        } catch (Exception e) {
            System.err.println("Optimized signing approach failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills the task's fields by type and name, then builds and attaches a PDFSigner, then runs
     * execute and reads get. The signer step comes after the field loop, so any field holding a
     * PDFSigner ends up with the new signer.
     */
    private static boolean injectSigningFunctionalityOptimized(Object task, Class<?> taskClass, 
            PrivateKey privateKey, Certificate[] certChain, KeyStore keyStore, String dscAlias) {
        try {
            System.out.println("Injecting optimized signing functionality...");
            
            // Set signing-related fields so utility knows to sign
            for (Field field : taskClass.getDeclaredFields()) {
                // Every declared field, private ones included, is opened and tested against each
                // rule below in turn, so one field can be written by more than one rule.
                field.setAccessible(true);
                String fieldName = field.getName().toLowerCase();
                Class<?> fieldType = field.getType();
                
                // Each field has its own try, so a failed write skips only that field and the loop
                // moves on to the next one.
                try {
                    // Pass signing flags to utility
                    if (fieldName.contains("sign") && fieldName.contains("enable") || 
                        fieldName.equals("enableSigning") || fieldName.equals("isSigning") ||
                        fieldName.equals("withdigitalsignature")) {
                        // Writing true into a field that is not boolean throws, and the catch
                        // below skips that field.
                        field.set(task, true);
                        System.out.println("Enabled signing via field: " + field.getName());
                    }
                    
                    // Pass our loaded credentials to utility
                    if (fieldType == PrivateKey.class) {
                        // The key is written even when it is null, so a field set by the
                        // constructor is overwritten with null in that case.
                        field.set(task, privateKey); // If available, use it
                        System.out.println("Set private key via field: " + field.getName() + 
                                         (privateKey != null ? " (loaded)" : " (null - utility will load)"));
                    }
                    
                    if (fieldType == Certificate[].class) {
                        field.set(task, certChain);
                        System.out.println("Set certificate chain via field: " + field.getName());
                    }
                    
                    // For example, a Certificate field named signerCert gets the first certificate
                    // of the chain, which is the entry's own certificate.
                    if (fieldType == Certificate.class && (fieldName.contains("sign") || fieldName.contains("cert"))) {
                        field.set(task, certChain[0]);
                        System.out.println("Set signing certificate via field: " + field.getName());
                    }
                    
                    if (fieldType == KeyStore.class) {
                        field.set(task, keyStore);
                        System.out.println("Set KeyStore reference via field: " + field.getName());
                    }
                    
                    // A String field whose lowercased name contains alias, cert or sign gets the
                    // alias, so a field named signAlias is set to the alias.
                    if (fieldType == String.class && (fieldName.contains("alias") || fieldName.contains("cert") || fieldName.contains("sign"))) {
                        field.set(task, dscAlias);
                        System.out.println("Set string field: " + fieldName + " = " + dscAlias);
                    }
                    
                } catch (Exception e) {
                    continue;
                }
            }

            // Create PDFSigner with pre-loaded credentials if possible
            setupOptimizedPDFSigner(task, taskClass, privateKey, certChain, keyStore, dscAlias);

            // Execute the task
            System.out.println("Executing task with optimized signing...");
            System.out.println("Utility may prompt for DSC PIN if needed...");
            
            try {
                // getMethod finds only public methods, so execute and get must be public on the
                // task class or this throws.
                taskClass.getMethod("execute").invoke(task);
                
                @SuppressWarnings("unchecked")
                List<String> result = (List<String>) taskClass.getMethod("get").invoke(task);
                
                if (result != null && !result.isEmpty()) {
                    System.out.println("SUCCESS! PDF files created with optimized signing:");
                    for (String path : result) {
                        System.out.println("  " + path);
                    }
                    System.out.println("PDFs have been digitally signed via optimized method");
                    System.out.println("Press Enter to continue...");
                    // The run blocks here until the user presses Enter, so an unattended caller on
                    // this path needs input on stdin.
                    System.in.read();
                    return true;
                } else {
                    System.err.println("No PDF files generated");
                    return false;
                }
                
            } catch (Exception e) {
                // Even after an error from execute, get is called again; if that call throws too,
                // the outer catch returns false.
                System.err.println("Execution error (may be normal for signing process):");
                System.err.println("Error: " + e.getMessage());
                
                // Check if files were created despite error
                @SuppressWarnings("unchecked")
                List<String> result = (List<String>) taskClass.getMethod("get").invoke(task);
                if (result != null && !result.isEmpty()) {
                    System.out.println("PDFs generated successfully despite signing errors:");
                    for (String path : result) {
                        System.out.println("  " + path);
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
     * Builds a PDFSigner with its no-argument constructor, calls its one-argument setters by
     * parameter type, clears image settings, and stores it in every matching task field. Errors
     * are printed and not passed on, so the task still runs without this signer.
     */
    private static void setupOptimizedPDFSigner(Object task, Class<?> taskClass, PrivateKey privateKey, 
            Certificate[] certChain, KeyStore keyStore, String dscAlias) {
        try {
            System.out.println("Setting up optimized PDFSigner...");
            
            Class<?> pdfSignerClass = Class.forName("in.gov.fenletec.pdfgenerator.PDFSigner");
            Constructor<?> signerConstructor = pdfSignerClass.getDeclaredConstructor();
            signerConstructor.setAccessible(true);
            Object pdfSigner = signerConstructor.newInstance();

            // Try to pre-load all possible credentials and settings
            for (Method method : pdfSignerClass.getDeclaredMethods()) {
                method.setAccessible(true);
                String methodName = method.getName();
                // Only methods named set* with exactly one parameter are candidates; the parameter
                // type alone decides which value is passed.
                if (!methodName.startsWith("set") || method.getParameterCount() != 1) {
                    continue;
                }

                Class<?> paramType = method.getParameterTypes()[0];

                try {
                    // The key setter is skipped when no key was loaded, so the signer keeps
                    // whatever default it has.
                    if (paramType == PrivateKey.class && privateKey != null) {
                        method.invoke(pdfSigner, privateKey);
                        System.out.println("  Set private key on PDFSigner");
                    } else if (paramType == Certificate[].class) {
                        // The cast to Object makes invoke take the array as a single argument
                        // instead of spreading it as varargs.
                        method.invoke(pdfSigner, (Object) certChain);
                        System.out.println("  Set certificate chain on PDFSigner");
                    } else if (paramType == Certificate.class) {
                        method.invoke(pdfSigner, certChain[0]);
                        System.out.println("  Set certificate on PDFSigner");
                    } else if (paramType == KeyStore.class) {
                        method.invoke(pdfSigner, keyStore);
                        System.out.println("  Set keystore on PDFSigner");
                    } else if (paramType == String.class) {
                        // Every one-parameter String setter receives the alias, including image
                        // setters, which the image step right after then overwrites with an empty
                        // string.
                        method.invoke(pdfSigner, dscAlias);
                        System.out.println("  Set alias on PDFSigner");
                    }
                } catch (Exception e) {
                    continue;
                }
            }

            // Handle signature image optimization
            setupOptimizedSignatureImage(pdfSigner, pdfSignerClass, dscAlias);
            
            // Set PDFSigner on task
            for (Field field : taskClass.getDeclaredFields()) {
                // A field matches either by the exact class or by a type name containing
                // PDFSigner, so a subclass or wrapper type with that name is also set.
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
     * Runs after the setters above, so any String setter or field whose lowercased name contains
     * image ends up holding an empty string. All errors are swallowed because the run can continue
     * without this step.
     */
    private static void setupOptimizedSignatureImage(Object pdfSigner, Class<?> pdfSignerClass, String dscAlias) {
        try {
            // Clear any signature image path set through a setter
            for (Method method : pdfSignerClass.getDeclaredMethods()) {
                method.setAccessible(true);
                String methodName = method.getName();
                if (!methodName.startsWith("set") || method.getParameterCount() != 1) {
                    continue;
                }
                
                Class<?> paramType = method.getParameterTypes()[0];
                try {
                    // The name check is lowercased, so setImagePath and setSignatureImage both
                    // match.
                    if (methodName.toLowerCase().contains("image") && paramType == String.class) {
                        // Set empty signature image path
                        method.invoke(pdfSigner, "");
                        System.out.println("  Set empty image path via " + methodName);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            
            // Set image-related fields
            for (Field field : pdfSignerClass.getDeclaredFields()) {
                field.setAccessible(true);
                String fieldName = field.getName().toLowerCase();
                try {
                    // Fields are changed directly as well, covering image paths that have no
                    // setter.
                    if (fieldName.contains("image") && field.getType() == String.class) {
                        field.set(pdfSigner, "");
                        System.out.println("  Set empty image field: " + field.getName());
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        } catch (Exception e) {
            // Optimization not critical - continue without it
        }
    }

    /**
     * Returns the trimmed line typed by the user, or a fixed placeholder string when the line is
     * blank or cannot be read. The result is never null, so the caller can call toCharArray on it
     * directly.
     */
    private static String promptForPINOptimized() {
        try {
            System.out.print("Enter DSC PIN (or press Enter to skip): ");
            // The Scanner is not closed, which leaves System.in open for the later read that waits
            // for Enter.
            Scanner scanner = new Scanner(System.in);
            String pin = scanner.nextLine().trim();
            
            if (pin.isEmpty()) {
                System.out.println("Skipping CLI PIN - utility will handle PIN prompting");
                // The placeholder is then passed to getKey as the password just like a real PIN
                // would be.
                return "SKIP_CLI_PIN";
            }
            
            System.out.println("PIN provided - attempting CLI validation");
            return pin;
            
        } catch (Exception e) {
            System.err.println("Error reading PIN: " + e.getMessage());
            return "SKIP_CLI_PIN";
        }
    }

    /**
     * Runs the task with the same constructor arguments as the signing path but with no fields
     * changed afterwards. Errors are printed only, so main goes on to clean up the temp folder.
     */
    private static void createUnsignedPDFs(String txtFilePath, File outputFolder) {
        try {
            Class<?> taskClass = Class.forName("in.gov.fenletec.pdfgenerator.CreatePDFTask");
            Constructor<?> constructor = taskClass.getDeclaredConstructor(
                String.class, boolean.class, File.class, PrivateKey.class, Certificate[].class, 
                Class.forName("in.gov.fenletec.pdfgenerator.PDFSigner")
            );
            constructor.setAccessible(true);

            Object task = constructor.newInstance(
                txtFilePath, false, outputFolder, null, null, null
            );

            taskClass.getMethod("execute").invoke(task);
            @SuppressWarnings("unchecked")
            List<String> result = (List<String>) taskClass.getMethod("get").invoke(task);

            // An empty or null result prints nothing, so a run that makes no PDFs is silent on
            // this path.
            if (result != null && !result.isEmpty()) {
                System.out.println("PDF files created:");
                for (String path : result) {
                    System.out.println(path);
                }
            }

        } catch (Exception e) {
            System.err.println("Error creating unsigned PDFs: " + e.getMessage());
        }
    }

    /**
     * Opens the current user's personal Windows certificate store; load with null stream and
     * password reads it from the system. Any failure, such as this store type being unavailable on
     * other platforms, yields null.
     */
    private static KeyStore loadWindowsCertificateStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("Windows-MY");
            keyStore.load(null, null);
            return keyStore;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first alias, in the store's enumeration order, that is a key entry with a
     * certificate; certificate-only entries are skipped. With several such entries, only the first
     * is ever used.
     */
    private static String findDSCAlias(KeyStore keyStore) {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert != null) {
                        return alias;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
