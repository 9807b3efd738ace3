/*
 * Stand-in for the Windows personal certificate store ("Windows-MY"), where the DSC and its token
 * live on Windows and which exists nowhere else. It serves KeyStore type "Windows-MY" from a PKCS12
 * file named by the system property windows.my.keystore (default stubs/dsc.p12), loaded with no
 * store password; the PIN given to getKey is the key's password, as a token's PIN guards its key.
 * Register it with -Djava.security.properties=stubs/windows-my.security, or Security.addProvider.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class WindowsMyStandIn extends Provider {

    public WindowsMyStandIn() {
        super("WindowsMyStandIn", "1.0", "Stand-in for the Windows-MY certificate store");
        put("KeyStore.Windows-MY", Store.class.getName());
    }

    public static class Store extends KeyStoreSpi {
        private KeyStore pkcs12;

        private interface Call<T> {
            T call() throws KeyStoreException;
        }

        private static <T> T get(Call<T> call) {
            try {
                return call.call();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws java.io.IOException,
                java.security.NoSuchAlgorithmException, java.security.cert.CertificateException {
            try (InputStream in = new FileInputStream(System.getProperty("windows.my.keystore", "stubs/dsc.p12"))) {
                pkcs12 = get(() -> KeyStore.getInstance("PKCS12"));
                pkcs12.load(in, null);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] pin) throws java.security.NoSuchAlgorithmException,
                java.security.UnrecoverableKeyException {
            try {
                // Unlike the SunMSCAPI Windows-MY store, which ignores the password given to
                // getKey, this call needs the right PIN and fails on a wrong one.
                return pkcs12.getKey(alias, pin);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return get(() -> pkcs12.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return get(() -> pkcs12.getCertificate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return get(() -> pkcs12.aliases());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return get(() -> pkcs12.isKeyEntry(alias));
        }

        // Not called by the programs.
        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        /**
         * The SunMSCAPI Windows-MY store answers containsAlias, size, isCertificateEntry and
         * getCertificateAlias. In this store they throw UnsupportedOperationException.
         */
        @Override
        public boolean engineContainsAlias(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
