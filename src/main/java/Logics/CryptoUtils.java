package Logics;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;

import com.velsafen.grundfoswhistleblowersystem.R;
import com.scottyab.aescrypt.AESCrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class CryptoUtils {

    /**
     * Encrypts a String with AES. The encrypted data will be stored together with the IV used to encrypt the data.
     * The data will be encrypted using a key derived from keys stored in the Android Keystore.
     *
     * @param context   A Context (e.g. Activity), needed to retrieve the encryption keys.
     * @param plainText The text that should be encrypted.
     * @return The encrypted message as a byte[]
     * @throws GeneralSecurityException Details see exception
     * @throws IOException              Details see exception
     */
    public static byte[] encryptWithIV(Context context, String plainText) throws GeneralSecurityException, IOException {
        SecretKeySpec keySpec = buildSecretKey(context);

        byte[] iv = generateIV();
        byte[] cipherText = AESCrypt.encrypt(keySpec, iv, plainText.getBytes("UTF-8"));

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(iv.length + cipherText.length);
        outputStream.write(iv);
        outputStream.write(cipherText);

        return outputStream.toByteArray();
    }

    private static byte[] generateIV() {
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        return iv;
    }

    private static SecretKeySpec buildSecretKey(Context context) throws GeneralSecurityException, IOException {
        byte[] salt = getEncryptionSalt(context);
        byte[] password = getEncryptionKey(context);

        KeySpec keySpec = new PBEKeySpec(new String(password, "UTF-8").toCharArray(), salt, 1000, 256);

        SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] secretKey = keyFac.generateSecret(keySpec).getEncoded();

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hashedSecretKey = digest.digest(secretKey);

        return new SecretKeySpec(hashedSecretKey, "AES");
    }

    /**
     * Decrypts the given message. It must still contain the IV used for the encryption at the beginning of the array.
     *
     * @param context A Context (e.g. Activity), needed to retrieve the encryption keys.
     * @param data    The encrypted data still containing the IV
     * @return The decrypted String
     * @throws IOException              Details see exception
     * @throws GeneralSecurityException Details see exception
     */
    public static String decryptWithIV(Context context, byte[] data) throws IOException, GeneralSecurityException {
        byte[] plainText = AESCrypt.decrypt(buildSecretKey(context), Arrays.copyOfRange(data, 0, 16), Arrays.copyOfRange(data, 16, data.length));
        return new String(plainText, "UTF-8");
    }

    private static byte[] getEncryptionKey(Context context) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        String alias = context.getString(R.string.KEYSTORE_CORRESPONDENCE_KEYS_ALIAS);

        if (!keyStore.containsAlias(alias)) {
            generateKey(context, alias, 4096);
        }

        return getEncryptionKeyFromKeyStore(keyStore, alias);
    }

    private static byte[] getEncryptionSalt(Context context) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        String alias = context.getString(R.string.KEYSTORE_CORRESPONDENCE_KEYS_SALT_ALIAS);

        if (!keyStore.containsAlias(alias)) {
            generateKey(context, alias, 512);
        }

        return getEncryptionKeyFromKeyStore(keyStore, alias);
    }

    @NonNull
    private static byte[] getEncryptionKeyFromKeyStore(KeyStore keyStore, String alias) throws GeneralSecurityException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return keyStore.getCertificate(alias).getPublicKey().getEncoded();
        } else {
            return ((RSAPublicKey) ((KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null)).getCertificate().getPublicKey()).getEncoded();
        }
    }

    private static void generateKey(Context context, String alias, int keySize) throws GeneralSecurityException {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 5);

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setKeySize(keySize)
                    .build();

            kpg.initialize(spec);
        } else {
            KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=CorrespondenceKey, O=Got Ethics"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                builder.setKeySize(keySize);
            }

            kpg.initialize(builder.build());
        }

        kpg.generateKeyPair();
    }
}
