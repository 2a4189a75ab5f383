/*
 * Tests KeyWordFilter with a supplier of two key words. doFilter reports whether the text contains
 * a whole key word, and in replace mode getFilteredText gives the text with matches removed. In
 * exception mode a match throws BusinessException, and when the supplier returns null nothing
 * matches.
 */
package cn.com.telmezo.commons.sensitive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.telmezo.commons.exception.BusinessException;

import java.util.Arrays;

import org.junit.Test;

public class KeyWordFilterTest {

	private KeyWordFilter filter(boolean matchException) {
		KeyWordFilter filter = new KeyWordFilter();
		filter.setGetKeyWords(() -> Arrays.asList("赌博", "诈骗"));
		filter.setMatchException(matchException);
		return filter;
	}

	@Test
	public void replaceModeReportsMatches() {
		KeyWordFilter filter = filter(false);
		assertTrue(filter.doFilter("诈骗"));
		assertFalse(filter.doFilter("你好"));
	}

	@Test
	public void keyWordInsideASentenceMatches() {
		KeyWordFilter filter = filter(false);
		assertTrue(filter.doFilter("不要赌博"));
		// Only part of a key word is present, so there is no match.
		assertFalse(filter.doFilter("不要赌"));
	}

	@Test
	public void replaceModeGivesTheFilteredText() {
		KeyWordFilter filter = filter(false);
		assertTrue(filter.doFilter("诈骗"));
		// The whole text was one key word, so removing it leaves the empty string.
		assertEquals("", filter.getFilteredText());
	}

	@Test(expected = BusinessException.class)
	public void exceptionModeThrowsOnMatch() {
		filter(true).doFilter("赌博");
	}

	@Test
	public void withoutKeyWordsNothingMatches() {
		KeyWordFilter filter = new KeyWordFilter();
		filter.setGetKeyWords(() -> null);
		// A null word list makes even text containing a key word pass.
		assertFalse(filter.doFilter("赌博"));
	}
}
