package cn.com.telmezo.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.com.telmezo.commons.exception.SystemException;

public class AESTest {

	@Test
	public void keysOfAnyLengthGiveUrlSafeTextThatDecrypts() {
		for (String key : new String[] { "", "k", "一个很长的密钥-0123456789abcdefghijklmnopqrstuvwxyz-0123456789" }) {
			for (String plain : new String[] { "", "session-1", "会话?&=/+" }) {
				String cipher = AES.encrypt(plain, key);
				assertTrue(cipher, cipher.matches("[A-Za-z0-9_-]+"));
				assertEquals(plain, AES.decrypt(cipher, key));
			}
		}
	}

	@Test
	public void wrongKeyOrDamagedTextIsRefused() {
		String cipher = AES.encrypt("session-1", "key");
		assertThrows(SystemException.class, () -> AES.decrypt(cipher, "other key"));
		char last = cipher.charAt(cipher.length() - 1);
		String damaged = cipher.substring(0, cipher.length() - 1) + (last == 'A' ? 'B' : 'A');
		assertThrows(SystemException.class, () -> AES.decrypt(damaged, "key"));
		assertThrows(SystemException.class, () -> AES.decrypt("not+base64", "key"));
		assertThrows(SystemException.class, () -> AES.decrypt("abc", "key"));
	}
}
