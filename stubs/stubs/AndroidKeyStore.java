package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the phone's Android keystore, which Robolectric lacks: a provider named
 * "AndroidKeyStore" whose KeyStore keeps secret keys by alias in memory, and whose AES KeyGenerator
 * takes a KeyGenParameterSpec and files the new key under its alias. Installed by the launcher and
 * the tests, never by the app.
 */
public final class AndroidKeyStore extends Provider {
  static final Map<String, SecretKey> KEYS = new HashMap<>();

  public static void install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore()); }

  private AndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "Danke Guard test keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Gen.class.getName());
  }

  public static final class Gen extends KeyGeneratorSpi {
    private final KeyGenerator aes; private String alias;
    public Gen() throws Exception { aes = KeyGenerator.getInstance("AES", "SunJCE"); aes.init(256); }
    /**
     * Only the alias is read from the spec, so the purposes, block modes, padding and key size it
     * names are neither used nor enforced, unlike the Android keystore, which restricts the key to
     * them; keys here are always 256-bit AES.
     */
    @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) { alias = ((KeyGenParameterSpec) p).getKeystoreAlias(); }
    @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException(); }
    @Override protected void engineInit(int size, SecureRandom r) { throw new UnsupportedOperationException(); }
    @Override protected SecretKey engineGenerateKey() { SecretKey k = aes.generateKey(); synchronized (KEYS) { KEYS.put(alias, k); } return k; }
  }

  // Only loading, the alias check and reading a key back are called; the rest is not kept here.
  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream in, char[] p) {}
    @Override public boolean engineContainsAlias(String a) { synchronized (KEYS) { return KEYS.containsKey(a); } }
    @Override public Key engineGetKey(String a, char[] p) { synchronized (KEYS) { return KEYS.get(a); } }
    /**
     * Deleting throws here, whereas the Android keystore removes the entry.
     */
    @Override public void engineDeleteEntry(String a) { throw new UnsupportedOperationException(); }
    @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
    @Override public int engineSize() { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsKeyEntry(String a) { throw new UnsupportedOperationException(); }
    @Override public Certificate[] engineGetCertificateChain(String a) { throw new UnsupportedOperationException(); }
    @Override public Certificate engineGetCertificate(String a) { throw new UnsupportedOperationException(); }
    @Override public Date engineGetCreationDate(String a) { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsCertificateEntry(String a) { throw new UnsupportedOperationException(); }
    @Override public String engineGetCertificateAlias(Certificate c) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream out, char[] p) { throw new UnsupportedOperationException(); }
  }
}
