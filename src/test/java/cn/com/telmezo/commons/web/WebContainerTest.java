/*
 * Runs the test web application in embedded Jetty through WebTestApp and checks it with real HTTP
 * requests. The checks cover the exception and login filters, the Spring filters chosen by
 * top-level path, the JSON answers of the exception handler, column-comment error text, session
 * tracking, JSP tags, date binding, themes and the status mapping. start creates the i8_item table
 * and registers Item's column comments before the server starts, and stop drops the table after
 * the server stops. A request without a token parameter counts as not logged in (see
 * WebTestApp.TokenLoginAware). Redirect targets carry the /ctx context path.
 */
package cn.com.telmezo.commons.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.TableColumnCommentHolder;
import cn.com.telmezo.commons.spring.SpringServiceFactory;
import cn.com.telmezo.commons.web.WebTestApp.Reply;
import cn.com.telmezo.commons.web.filter.ExceptionFilter;
import cn.com.telmezo.commons.web.filter.ExceptionSpringFilter;
import cn.com.telmezo.commons.web.session.SessionHolder;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The web parts in a real servlet container, set up by src/test/webapp/WEB-INF/web.xml.
 */
public class WebContainerTest {

	/**
	 * Request header that marks a call as AJAX when sent with the value XMLHttpRequest.
	 */
	private static final String AJAX = "X-Requested-With";

	@BeforeClass
	public static void start() throws Exception {
		// name_ is not null, so /api/insert and /api/update, which write a null name, fail on that
		// constraint.
		WebTestApp.JDBC.execute("create table if not exists i8_item (id int primary key, name_ varchar(20) not null)");
		// Registers Item's @ColumnComment, so a constraint error on name_ can name the column by
		// its comment.
		TableColumnCommentHolder.get().register(Collections.singletonList(WebTestApp.Item.class.getName()));
		WebTestApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebTestApp.stop();
		WebTestApp.JDBC.execute("drop table if exists i8_item");
	}

	private static Reply get(String path, String... headers) throws Exception {
		return WebTestApp.get(path, headers);
	}

	/**
	 * The Location header may hold an absolute URL, so only its ending is compared.
	 */
	private static void assertRedirect(String location, Reply reply) {
		assertEquals(302, reply.status);
		assertTrue(reply.header("Location"), reply.header("Location").endsWith(location));
	}

	/**
	 * With a null errcode, the check asserts only that the body holds no "errcode":"null" text.
	 * msg is matched as a prefix, so "" accepts any message and more text may follow.
	 */
	private static void assertJson(String errcode, String msg, Reply reply) {
		assertTrue(reply.body, reply.body.contains("\"ret\":false"));
		assertTrue(reply.body, reply.body.contains("\"errcode\":\"" + errcode + "\"") == (errcode != null));
		assertTrue(reply.body, reply.body.contains("\"msg\":\"" + msg));
	}

	@Test
	public void exceptionFilterRedirectsToItsPagesAndAnswersAjaxWithJson() throws Exception {
		// A login failure redirects to the login page and stores the requested path in a
		// preLoginUrl cookie for returning after login.
		Reply login = get("/plain/throw/login?token=1");
		assertRedirect("/ctx/login.jsp", login);
		assertTrue(login.header("Set-Cookie").contains("preLoginUrl=/ctx/plain/throw/login"));
		// a page without "/" is under the request's top-level path
		assertRedirect("/ctx/plaindenied.jsp", get("/plain/throw/permission?token=1"));
		// A SystemException on a plain page redirects to the error page.
		assertRedirect("/ctx/error.jsp", get("/plain/throw/system?token=1"));
		// The same permission failure sent with the AJAX header gets JSON with errcode B0001
		// instead of a redirect.
		assertJson("B0001", "permission", get("/plain/throw/permission?token=1", AJAX, "XMLHttpRequest"));
		// The /ajax/ path alone is enough for a JSON answer, with no AJAX header.
		assertJson("L", "login first", get("/plain/ajax/throw/login?token=1"));
	}

	@Test
	public void exceptionFilterTurnsOtherExceptionsIntoSystemErrorsAndBusinessErrorsBackToTheReferer() throws Exception {
		// An exception of no known type (IllegalStateException from exception's default case)
		// becomes a system error: the error page on a normal page, errcode S on an AJAX path, with
		// the exception's text in the body.
		assertRedirect("/ctx/error.jsp", get("/plain/throw/boom?token=1"));
		Reply ajax = get("/plain/ajax/throw/boom?token=1");
		assertJson("S", "", ajax);
		assertTrue(ajax.body.contains("boom"));
		// A business error redirects back to the page named in the Referer header.
		assertRedirect("/back", get("/plain/throw/business?token=1", "Referer", "http://127.0.0.1/back"));
	}

	@Test
	public void businessErrorWithoutRefererGoesToTheErrorPage() throws Exception {
		// Without a Referer, a business error falls back to the error page, both in the plain
		// servlet and in the /admin Spring filters.
		assertRedirect("/ctx/error.jsp", get("/plain/throw/business?token=1"));
		assertRedirect("/ctx/error.jsp", get("/admin/throw/business?token=1"));
	}

	@Test
	public void ajaxErrorsAreWrittenInUtf8WhateverTheContainersDefault() throws Exception {
		// Calls both filters directly with mock objects, outside the container. The path contains
		// /ajax/, so the answer is JSON, and its bytes must decode as UTF-8 to the original
		// message.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ctx/plain/ajax/throw");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new ExceptionFilter().doFilter(request, response, (req, res) -> {
			throw new SystemException("系统错误");
		});
		assertTrue(new String(response.getContentAsByteArray(), StandardCharsets.UTF_8).contains("\"msg\":\"系统错误\""));
		response = new MockHttpServletResponse();
		// ExceptionSpringFilter is called here with a null handler, and the chain throws at once.
		new ExceptionSpringFilter().doFilter(request, response, null, (req, res, handler) -> {
			throw new SystemException("系统错误");
		});
		assertTrue(new String(response.getContentAsByteArray(), StandardCharsets.UTF_8).contains("\"msg\":\"系统错误\""));
	}

	@Test
	public void loginFilterPassesIgnoredUrisAndChecksOthers() throws Exception {
		// /open/ paths pass without a token; any other path redirects to login until a token is
		// sent.
		assertEquals("ok", get("/plain/open/page").body);
		assertRedirect("/ctx/login.jsp", get("/plain/secure"));
		assertEquals("ok", get("/plain/secure?token=1").body);
	}

	@Test
	public void springFiltersOfTheTopLevelPathRunInOrderBeforeTheHandler() throws Exception {
		// With a token, /admin/user/list passes the login check and the caller's MarkSpringFilter,
		// which adds X-Mark before the handler answers.
		Reply reply = get("/admin/user/list?token=1");
		assertEquals("ok", reply.body);
		assertEquals("marked", reply.header("X-Mark"));
		// the caller's filter maps /user/.* only; LoginSpringFilter ignores /open/.*
		assertNull(get("/admin/other?token=1").header("X-Mark"));
		assertEquals("ok", get("/admin/open/page").body);
		// LoginSpringFilter stops the chain, ExceptionSpringFilter before it redirects
		Reply refused = get("/admin/user/list");
		// No X-Mark header, because the chain stopped at the login check before MarkSpringFilter
		// ran.
		assertRedirect("/ctx/login.jsp", refused);
		assertNull(refused.header("X-Mark"));
	}

	@Test
	public void springFiltersAreOnlyThoseOfTheRequestsTopLevelPath() throws Exception {
		// /admin has Spring filters, so a login failure becomes a redirect rather than JSON.
		assertRedirect("/ctx/login.jsp", get("/admin/throw/login?token=1"));
		// no filters for /api: the exception reaches the controller advice
		assertJson("L", "login first", get("/api/throw/login"));
	}

	@Test
	public void exceptionHandlerAnswersEachTypeWithJson() throws Exception {
		// Each case lists the path type, the expected errcode (null for none) and the start of the
		// expected msg. For example, "boom" throws IllegalStateException, and its msg begins "boom
		// mark: null".
		String[][] cases = {{"user", "U", "user"}, {"role", "R", "当前用户未配置"}, {"userRole", "UR", "操作的用户"},
				{"prompt", "P", "prompt"}, {"denied", "PDE", "您没有权限"}, {"normal", null, "normal"},
				{"lock", null, "请重试一遍"}, {"hlock", null, "请重试一遍"}, {"boom", null, "boom  mark: null"},
				{"sql", null, "sql  mark: null"}};
		for (String[] c : cases) {
			assertJson(c[1], c[2], get("/api/throw/" + c[0]));
		}
		// NoConversionException gets no JSON answer; the response is a plain 500.
		assertEquals(500, get("/api/throw/noconv").status);
	}

	@Test
	public void constraintErrorNamesTheColumnByItsComment() throws Exception {
		// The batch insert and the single insert both give the same message, which names the
		// column by its comment, not as name_.
		assertJson(null, "字段  名称  不能为空  mark: null", get("/api/insert"));
		assertJson(null, "字段  名称  不能为空  mark: null", get("/api/update"));
	}

	@Test
	public void initServletAddsEachDispatcherContextToTheServiceFactory() {
		// MvcController comes from the mvc servlet's component scan and PlainController from a
		// bean in the plain servlet's XML; both must be reachable through SpringServiceFactory.
		assertNotNull(SpringServiceFactory.get().getService(WebTestApp.MvcController.class));
		assertNotNull(SpringServiceFactory.get().getService(WebTestApp.PlainController.class));
	}

	@Test
	public void sessionListenerKeepsTheLiveSessions() throws Exception {
		// The body is the new session's id, which SessionHolder must know while the session lives.
		Reply reply = get("/api/session");
		assertNotNull(SessionHolder.get().getSession(reply.body));
		// The first part of Set-Cookie is the session cookie's name=value; sending it back reaches
		// the same session, which the request then invalidates.
		assertEquals("ended", get("/api/session?end=1", "Cookie", reply.header("Set-Cookie").split(";")[0]).body);
		assertNull(SessionHolder.get().getSession(reply.body));
	}

	@Test
	public void jspTagsPrintTheMessageAndTheLanguageScriptsOfTheClientLocale() throws Exception {
		// Template of one script tag; %s takes the language suffix, and an empty suffix gives the
		// plain msg.js.
		String script = "<script src=\"/js/msg%s.js\" type=\"text/javascript\"></script>\n";
		// For en-US, the tags print the message and then the script files of both zh_CN and en_US,
		// plain and "_order", followed by msg.js itself.
		assertEquals("Hello\nHi, Hello\n" + String.format(script, "_lang_zh_CN") + String.format(script, "_lang_en_US")
				+ String.format(script, "_lang_zh_CN_order") + String.format(script, "_lang_en_US_order")
				+ String.format(script, ""), get("/tags.jsp", "Accept-Language", "en-US").body.trim() + "\n");
		// the default language gets its files once; a src that is no .js file writes nothing
		assertEquals("你好\nHi, 你好\n" + String.format(script, "_lang_zh_CN") + String.format(script, "_lang_zh_CN_order")
				+ String.format(script, ""), get("/tags.jsp", "Accept-Language", "zh-CN").body.trim() + "\n");
	}

	@Test
	public void datesBindThroughTheEditorAndTheConverter() throws Exception {
		// A date-only value binds as midnight, a value with a time keeps it, and an empty
		// parameter binds null, all with zero binding errors.
		assertEquals("2024-01-02 00:00:00|2024-01-02 03:04:05|null|0",
				get("/plain/date?day=2024-01-02&time=2024-01-02%2003:04:05&empty=").body);
		// A @RequestParam Date in the mvc servlet goes through the converter, which accepts date
		// and time together.
		assertEquals("2024-01-02 03:04:05", get("/api/date?day=2024-01-02%2003:04:05").body);
		// an unreadable date is a binding error of its field
		assertEquals("null|null|null|1", get("/plain/date?day=02.01.2024").body);
	}

	@Test
	public void themeModelAndViewPrefixesTheTheme() throws Exception {
		// ThemeModelAndView picks the view by theme: "default" when none is set, and the given
		// name otherwise.
		assertEquals("default theme", get("/api/theme").body.trim());
		assertEquals("blue theme", get("/api/theme?theme=blue").body.trim());
	}

	@Test
	public void mvcStatusAnswersAndMappingsUseTheFullPath() throws Exception {
		// The status mapping answers 200 with an empty body.
		Reply status = get("/monitor/mvc/status");
		assertEquals(200, status.status);
		assertEquals("", status.body);
		// the plain servlet's handlers are mapped with their /plain prefix
		assertFalse(get("/plain/open/page").status == 404);
	}
}
