/*
 * Tests DataAesEncryptor's format: encrypt puts one byte from 20 to 29 ahead of its ciphertext,
 * and decrypt takes the text without that byte.
 */
package com.dortefen.xxzl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class DataAesEncryptorTest {

    @Test
    public void encryptAddsHeadByteAndDecryptsBack() {
        byte[] plain = "{\"OSType\":2}".getBytes(StandardCharsets.UTF_8);
        byte[] enc = new DataAesEncryptor().encrypt(plain);
        assertTrue(enc[0] >= 20 && enc[0] <= 29);
        assertArrayEquals(plain, new DataAesEncryptor().decrypt(Arrays.copyOfRange(enc, 1, enc.length)));
    }

    @Test
    public void decryptOfWrongLengthIsNull() {
        // Fifteen bytes is not a whole 16-byte AES block, and decrypt answers that with null
        // rather than throwing.
        assertNull(new DataAesEncryptor().decrypt(new byte[15]));
    }
}
