/*
 * Keeps an RSA key pair under the alias "key" in AndroidKeyStore and uses it to wrap a 128-bit AES
 * key saved through AppSettings, then offers string encryption with either key. init must run
 * first: it loads the keystore, creates the pair if absent, and through loadKeyEntry and
 * initAesCipher builds the shared AES ciphers, generating a new AES key only when none is stored.
 * RSA output is Base64 text and AES output is hex text. The four public string methods catch
 * exceptions and return their input unchanged.
 */
package com.taltalia.eyehd.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;

import com.taltalia.eyehd.app.AndroidApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

@SuppressWarnings({"MagicNumber", "TryFinallyCanBeTryWithResources", "JavaDoc"})
public class KeyStoreCrypto {
    // Read once at class load; from API 28 on, the RSA keys are fetched from keyStore by alias on
    // each call instead of through rsaKeyEntry, which loadKeyEntry fills only below that level.
    private static boolean isApi28OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    private static KeyStore keyStore;
    private static KeyStore.PrivateKeyEntry rsaKeyEntry;
    // The AES ciphers are built once by initAesCipher from the same key and are stateful, which is
    // why encryptAes and decryptAes are synchronized.
    private static Cipher aesEncryptCipher;
    private static Cipher aesEncryptCipherBackup;
    private static Cipher aesDecryptCipher;

    //创建rsa秘钥
    private static void createRsaKey(String alias) {

        // An empty alias creates nothing.
        if ("".equals(alias)) {
            return;
        }

        try {
            // An existing pair is kept because the stored AES key was wrapped with its public key,
            // and a new pair could not unwrap it.
            if (keyStore.containsAlias(alias)) { return; }
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The self-signed certificate is valid from now for 99 years.
            end.add(Calendar.YEAR, 99);

            KeyPairGeneratorSpec spec = null;
            // The spec exists only on API 18 and later, which is also the only level at which init
            // calls this method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                spec = new KeyPairGeneratorSpec.Builder(AndroidApplication.getInstance())
                        .setAlias(alias)
                        .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
            }
            //生成rsa秘钥
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                kpg.initialize(spec);
            }
            // The pair is stored under the alias as it is generated; the returned object is not
            // needed because later code reads the key back from the store.
            kpg.generateKeyPair();
        } catch (Exception e) {
            com.qing.mvpart.util.f.a(e.getMessage());
        }
    }

    /**
     * 加载AndroidKeyStore，api18以上创建rsa秘钥并初始化aes cipher
     */
    public static void init(Context context) {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore takes no stream or password, so it is loaded with null.
            keyStore.load(null);
        } catch (Exception e) {
            com.qing.mvpart.util.f.a(e.getMessage());
        }
        // Below API 18 no key is made and the AES ciphers stay null, so encryptAes and decryptAes
        // end in their catch blocks and return the input.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            createRsaKey("key"); loadKeyEntry(context, "key");
        }
    }

    //rsa 解密
    public static String decryptRsa(String cipherStr) {
        // Null or empty input is returned as is, as is any input when the key source for this API
        // level is missing.
        if (TextUtils.isEmpty(cipherStr)) {
            return cipherStr;
        }
        if (!isApi28OrLater) {
            if (rsaKeyEntry == null) {
                return cipherStr;
            }
        } else {
            if (keyStore == null) {
                return cipherStr;
            }
        }
        try {
            //获取cipher对象
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            //初始化cipher的解密模式，并设定秘钥
            if (isApi28OrLater) {
                cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey("key", null));
            } else {
                cipher.init(Cipher.DECRYPT_MODE, rsaKeyEntry.getPrivateKey());
            }

            //添加cipher对象
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64Codec.decode(cipherStr)), cipher);

            //存放解密后的字节
            ArrayList<Byte> values = new ArrayList<>();

            //使用上述list遍历输入流， 其中包括对每个字节的解密处理
            int nextByte;
            // read() gives -1 at the end; every other value, 0 to 255, is cast back to a byte.
            while ((nextByte = cipherInputStream.read()) != -1) {

                //将该字节添加到list
                values.add((byte) nextByte);
            }

            //使用字节数组作为解密的副本
            byte[] bytes = new byte[values.size()];

            //将list中的值复制到字节数组
            for (int i = 0; i < bytes.length; i++) {

                //将list值添加到字节数组
                bytes[i] = values.get(i).byteValue();
            }

            //将解密后的字节转化为字符串
            return new String(bytes, 0, bytes.length, "utf-8");
        } catch (Exception e) {
            com.qing.mvpart.util.f.a(e.getMessage());
        }

        // Reached only after an exception, returning the Base64 input unchanged.
        return cipherStr;
    }

    public static synchronized String encryptAes(String plainStr) throws NullPointerException {
        // Null or empty input gives "" rather than the input, unlike the RSA methods.
        if (TextUtils.isEmpty(plainStr)) {
            return "";
        }
        try {
            byte[] input = plainStr.getBytes("utf-8");
            // PKCS7 pads to whole 16-byte blocks, so 3 input bytes give 16 output bytes and 32 hex
            // characters.
            byte[] output = aesEncryptCipher.doFinal(input);
            return HexCodec.encode(output);
        } catch (Exception e) {
            com.qing.mvpart.util.f.a(e.getMessage());
        }
        return plainStr;
    }

    public static synchronized  String decryptAes(String cipherStr) throws NullPointerException {
        if (TextUtils.isEmpty(cipherStr)) {
            return "";
        }
        // Each 16-byte AES block is 32 hex characters, so a 64-character string from encryptAes
        // passes while a 33-character one is returned unchanged without decoding.
        if(cipherStr.length() % 32 != 0) {
            com.qing.mvpart.util.f.b("string size error : " + cipherStr.length());
            return cipherStr;
        }
        try {
            byte[] input = HexCodec.decode(cipherStr);
            byte[] output = aesDecryptCipher.doFinal(input);
            return new String(output, "utf-8");
        } catch (Exception e) {
            com.qing.mvpart.util.f.a(e.getMessage());
        }
        return cipherStr;
    }

    /**
     * 返回rsa加密后的字符串
     */
    public static String encryptRsa(String plainStr) {
        if (TextUtils.isEmpty(plainStr)) {
            return plainStr;
        }
        if (!isApi28OrLater) {
            if (rsaKeyEntry == null) {
                return plainStr;
            }
        } else {
            if (keyStore == null) {
                return plainStr;
            }
        }
        byte[] cipherBytes;
        try {

            //获取cipher对象
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            //初始化cipher的加密模式并设定秘钥
            if (isApi28OrLater) {
                // On API 28 and later the public key comes from the certificate stored under
                // "key"; earlier levels use the entry loaded by loadKeyEntry.
                cipher.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate("key").getPublicKey());
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, rsaKeyEntry.getCertificate().getPublicKey());
            }

            //利用cipher，将ByteArrayOutputStream包装为CipherOutputStream， 这将加密要写入输出流的任何内容
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);

            //transfer信息到cipherOutputStream， 将数据转换为密文形式
            cipherOutputStream.write(plainStr.getBytes("UTF-8"));
            // Closing runs the cipher's final step, which writes the encrypted block; reading the
            // buffer before close would give no ciphertext.
            cipherOutputStream.close();

            //获取加密后的字节
            cipherBytes = outputStream.toByteArray();

        } catch (Exception e) {
            com.qing.mvpart.util.f.a(e.getMessage());
            return plainStr;
        }

        // Base64 is the form decryptRsa expects back.
        return Base64Codec.encode(cipherBytes);
    }

    // Provider named "Crypto" that maps the SecureRandom service SHA1PRNG to the class named in
    // put; generateAesKey passes an instance of it on API levels 24 to 27.
    public static class CryptoSecureRandomProvider extends Provider {

        public CryptoSecureRandomProvider() {

            //调用provider的基类构造函数
            super("Crypto", 1.0, "HARMONY (SHA1 digest; SecureRandom; SHA1withDSA signature)");

            //添加相关条目
            put("SecureRandom.SHA1PRNG", "org.apache.harmony.security.provider.crypto.SHA1PRNG_SecureRandomImpl");
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }

    private static void loadKeyEntry(Context context, String alias) {

        try {

            // From API 28 only initAesCipher runs here, since the RSA methods read the keystore
            // directly at that level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                //获取秘钥
                rsaKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            }

            //获取Cipher对象，并为加密和解密操作执行所需的设置
            initAesCipher(context);

        } catch (Exception e) {
            com.qing.mvpart.util.f.a(e.getMessage());
        }
    }

    /**
     * 初始化aes加解密cipher，必要时生成aes秘钥并以rsa加密后保存
     */
    private static void initAesCipher(Context context) {
        // A stored value of "0" or an empty one means no AES key yet: a new one is made,
        // Base64-encoded, RSA-encrypted and saved.
        if (AppSettings.getInstance(context).getEncryptedAesKey().equals("0") ||
                TextUtils.isEmpty(AppSettings.getInstance().getEncryptedAesKey())) {
            byte[] byteKey = generateAesKey();
            AppSettings.getInstance(context).setEncryptedAesKey(encryptRsa(Base64Codec.encode(byteKey)));
        }
        // Each init reads the saved value back and reverses those steps, so the same AES key is
        // reused across runs.
        byte[] byteKey = Base64Codec.decode(decryptRsa(AppSettings.getInstance(AndroidApplication.getInstance()).getEncryptedAesKey()));
        SecretKeySpec keySpec = new SecretKeySpec(byteKey, "AES");
        try {
            // All three ciphers share one key spec, so text encrypted by one decrypts with the
            // other.
            aesEncryptCipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            aesEncryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
            aesEncryptCipherBackup = Cipher.getInstance("AES/ECB/PKCS7Padding");
            aesEncryptCipherBackup.init(Cipher.ENCRYPT_MODE, keySpec);
            aesDecryptCipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            aesDecryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
        } catch (Exception e) {
            com.qing.mvpart.util.f.a(e.getMessage());
        }
    }

    @SuppressLint("DeletedProvider")
    private static byte[] generateAesKey() {
        byte[] keyBytes = null;
        try {
            //获取KeyGenerator对象
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");

            //初始化KeyGenerator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Each branch asks for a 128-bit key; only the SHA1PRNG source differs: the
                // default providers from API 28 on and below 17, the provider class above for 24
                // to 27, and a provider registered as "Crypto" for 17 to 23.
                keyGenerator.init(128,
                                  SecureRandom.getInstance("SHA1PRNG"));
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                keyGenerator.init(128,
                                  SecureRandom.getInstance("SHA1PRNG",
                                                           new CryptoSecureRandomProvider()));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                keyGenerator.init(128,
                                  SecureRandom.getInstance("SHA1PRNG",
                                                           "Crypto"));
            } else {
                keyGenerator.init(128,
                                  SecureRandom.getInstance("SHA1PRNG"));
            }
            //生成秘钥
            SecretKey key = keyGenerator.generateKey();
            keyBytes = key.getEncoded();
        } catch (Exception e) {
            com.qing.mvpart.util.f.a(e.getMessage());
        }
        // Null when any step throws.
        return keyBytes;
    }
}
