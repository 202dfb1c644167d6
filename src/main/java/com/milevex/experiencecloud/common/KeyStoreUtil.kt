/*
 * Wraps the Android Keystore in a lazily created singleton that holds one loaded keystore. It
 * makes AES-GCM secret keys for encrypt and decrypt, and EC key pairs for SHA256withECDSA signing,
 * all looked up by alias. A key must be generated under an alias before it is used, and encrypt
 * returns an "iv"/"encrypted" map that decrypt expects back unchanged. Errors are printed and
 * turned into null, false or an empty map, and the Base64 helpers turn bytes into strings for
 * storage.
 */
package com.milevex.experiencecloud.common

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec

/**
 * The constructor is private; get() returns Holder.instance, which the JVM creates once, on first
 * access.
 */
class KeyStoreUtil private constructor() {
    companion object {
        private const val TYPE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val ALGORITHM = "SHA256withECDSA"
        fun get() = Holder.instance
    }
    private object Holder {
        val instance = KeyStoreUtil()
    }
    /**
     * The AndroidKeyStore has to be loaded with load(null) before any entry can be read.
     */
    private val ks = KeyStore.getInstance(TYPE).apply { load(null) }
    // ========== 获取KeyStore里的条目 ==========
    private fun getSecretKeyEntry(alias: String): KeyStore.SecretKeyEntry =
        ks.getEntry(alias, null) as KeyStore.SecretKeyEntry
    /**
     * Throws if the alias is absent (the null cast fails) or holds the other kind of entry; sign,
     * verify, encrypt and decrypt catch this.
     */
    private fun getPrivateKeyEntry(alias: String): KeyStore.PrivateKeyEntry =
        ks.getEntry(alias, null) as KeyStore.PrivateKeyEntry
    // ========== KeyStore操作 ==========
    fun containsAlias(alias: String) = ks.containsAlias(alias)
    fun generateSecretKey(alias: String) {
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, TYPE).apply {
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).apply {
                setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                // Randomized encryption means the keystore picks the IV, which is why encrypt
                // reads cipher.iv instead of giving one.
                setRandomizedEncryptionRequired(true)
            }.build().also { spec ->
                init(spec)
                generateKey()
            }
        }
    }
    fun generateKeyPair(alias: String) {
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, TYPE).apply {
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            ).apply {
                // SHA-256 must be among the allowed digests because sign and verify use
                // SHA256withECDSA.
                setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            }.build().also { spec ->
                initialize(spec)
                generateKeyPair()
            }
        }
    }
    fun deleteAlias(alias: String) = ks.deleteEntry(alias)
    // ========== KeyStore签名、验签功能 ==========
    fun sign(dataToSign: ByteArray, alias: String): ByteArray? {
        return try {
            // Returns null on any failure, including a missing alias.
            getPrivateKeyEntry(alias).let {
                Signature.getInstance(ALGORITHM).apply {
                    initSign(it.privateKey)
                    update(dataToSign)
                }.sign()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }
    fun verify(dataToVerify: ByteArray, signedData: ByteArray, alias: String): Boolean {
        return try {
            getPrivateKeyEntry(alias).let {
                Signature.getInstance(ALGORITHM).apply {
                    // Verifies with the public key in the certificate stored with the private key
                    // entry; a bad signature and a missing alias both give false.
                    initVerify(it.certificate)
                    update(dataToVerify)
                }.verify(signedData)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            false
        }
    }
    // ========== KeyStore加密、解密功能 ==========
    fun encrypt(originalData: ByteArray, alias: String): HashMap<String, ByteArray> {
        val map = HashMap<String, ByteArray>()
        try {
            // On failure the map stays empty, and passing it to decrypt then yields null.
            getSecretKeyEntry(alias).secretKey.let {
                Cipher.getInstance(TRANSFORMATION).apply {
                    init(Cipher.ENCRYPT_MODE, it)
                }.also { cipher ->
                    val iv = cipher.iv
                    val encryptedData = cipher.doFinal(originalData)
                    map["iv"] = iv
                    map["encrypted"] = encryptedData
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return map
    }
    fun decrypt(map: HashMap<String, ByteArray>, alias: String): ByteArray? {
        return try {
            val iv = map["iv"]
            val encryptedData = map["encrypted"]
            getSecretKeyEntry(alias).secretKey.let {
                // A 128-bit tag length matches the default GCM tag added at encryption; a missing
                // "iv" entry makes init throw, which returns null.
                GCMParameterSpec(128, iv).let { spec ->
                    Cipher.getInstance(TRANSFORMATION).apply {
                        init(Cipher.DECRYPT_MODE, it, spec)
                    }
                }
            }.doFinal(encryptedData)
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }
    // ========== Base64编码、解码 ==========
    fun encodeBytesToStringUseBase64(bytesToEncode: ByteArray) =
        Base64.encodeToString(bytesToEncode, Base64.NO_WRAP)
    /**
     * NO_WRAP output has no line breaks; decode strings made by the encoder above with the same
     * flag.
     */
    fun decodeStringToBytesUseBase64(stringToDecode: String): ByteArray =
        Base64.decode(stringToDecode, Base64.NO_WRAP)
}
