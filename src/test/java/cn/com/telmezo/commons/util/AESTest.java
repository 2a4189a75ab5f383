/*
 * Encrypts sample text with AES.encrypt and reads it back with AES.decrypt. It also checks that
 * each kind of bad input ends in SystemException: a wrong key, altered text, or text that is
 * malformed or too short.
 */
package cn.com.telmezo.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.com.telmezo.commons.exception.SystemException;

public class AESTest {

	@Test
	public void keysOfAnyLengthGiveUrlSafeTextThatDecrypts() {
		// The keys range from empty to long multi-byte text, so encrypt must accept a key of any
		// length, and each key is paired with each sample text.
		for (String key : new String[] { "", "k", "一个很长的密钥-0123456789abcdefghijklmnopqrstuvwxyz-0123456789" }) {
			for (String plain : new String[] { "", "session-1", "会话?&=/+" }) {
				String cipher = AES.encrypt(plain, key);
				// The result may hold only letters, digits, '_' and '-', so it can go into a URL
				// unescaped; a '+', '/' or '=' fails the match.
				assertTrue(cipher, cipher.matches("[A-Za-z0-9_-]+"));
				assertEquals(plain, AES.decrypt(cipher, key));
			}
		}
	}

	@Test
	public void wrongKeyOrDamagedTextIsRefused() {
		String cipher = AES.encrypt("session-1", "key");
		assertThrows(SystemException.class, () -> AES.decrypt(cipher, "other key"));
		int middle = cipher.length() / 2;
		// Swaps the middle character for 'A', or for 'B' when it already is 'A', so the text stays
		// in the same alphabet but no longer matches what was encrypted.
		String damaged = cipher.substring(0, middle) + (cipher.charAt(middle) == 'A' ? 'B' : 'A') + cipher.substring(middle + 1);
		assertThrows(SystemException.class, () -> AES.decrypt(damaged, "key"));
		// The first text has a '+' from outside the output alphabet and the second has only three
		// characters; decrypt refuses both.
		assertThrows(SystemException.class, () -> AES.decrypt("not+base64", "key"));
		assertThrows(SystemException.class, () -> AES.decrypt("abc", "key"));
	}
}
