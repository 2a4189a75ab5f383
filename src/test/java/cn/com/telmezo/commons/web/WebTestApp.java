/*
 * Starts the src/test/webapp application under /ctx in embedded Jetty on a free loopback port, and
 * offers get as a small HTTP client that returns a Reply. It also holds the classes the webapp's
 * configuration names: the token login check, a header-marking Spring filter, Item with its column
 * comment, two controllers and a date form. Both controllers throw the exception chosen by a path
 * segment through exception(type), so tests can reach each branch of the error handling. JDBC is a
 * shared template on a local "test" database, used by tests to set up tables and by handlers to
 * provoke constraint errors. start must run before get, since only start sets base.
 */
package cn.com.telmezo.commons.web;

import cn.com.telmezo.commons.core.util.DateUtils;
import cn.com.telmezo.commons.exception.BusinessException;
import cn.com.telmezo.commons.exception.HasNotPermissionException;
import cn.com.telmezo.commons.exception.LoginException;
import cn.com.telmezo.commons.exception.NoConversionException;
import cn.com.telmezo.commons.exception.NormalException;
import cn.com.telmezo.commons.exception.PermissionDeniedException;
import cn.com.telmezo.commons.exception.PromptException;
import cn.com.telmezo.commons.exception.RoleException;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.exception.UserException;
import cn.com.telmezo.commons.exception.UserRoleException;
import cn.com.telmezo.commons.hibernate.ColumnComment;
import cn.com.telmezo.commons.web.filter.inter.ValidateLoginAware;
import cn.com.telmezo.commons.web.spring.servlet.filter.DefaultSpringFilter;
import cn.com.telmezo.commons.web.spring.servlet.filter.SpringFilterChain;
import cn.com.telmezo.commons.web.util.ThemeHolder;
import cn.com.telmezo.commons.web.view.ThemeModelAndView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.OptimisticLockException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.hibernate.StaleObjectStateException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateOptimisticLockingFailureException;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * The test web application (src/test/webapp) in an embedded Jetty on a free loopback port, a
 * small HTTP client, and the application's own classes that its XML names.
 */
public class WebTestApp {

	/**
	 * DriverManagerDataSource opens a new connection for each use, so there is no pool to close.
	 */
	public static final JdbcTemplate JDBC = new JdbcTemplate(
			new DriverManagerDataSource("jdbc:mysql://127.0.0.1:3306/test", "root", ""));

	/**
	 * Set by start and stopped by stop; one server serves all the tests of a class.
	 */
	private static Server server;

	private static String base;

	public static void start() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from the connector after
		// start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext("src/test/webapp", "/ctx");
		// Parent-first loading makes the webapp use the test classpath's classes, so singletons
		// such as SpringServiceFactory and SessionHolder are the same ones the tests read.
		context.setParentLoaderPriority(true);
		// JSP support and the TLDs of the classes folder (META-INF/*.tld), as for a jar in WEB-INF/lib
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		// Runs the configured container initializers, here the JSP one, when the context starts.
		context.addBean(new ServletContainerInitializersStarter(context), true);
		// Scans the classes folder as if it were a jar, so its META-INF TLDs are found.
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/classes/.*");
		// A failure while the context starts makes start throw, rather than leaving the webapp
		// unavailable.
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
		// The first connector is the one built from the InetSocketAddress above.
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ctx";
	}

	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * GET without following redirects; headers as name, value pairs.
	 */
	public static Reply get(String path, String... headers) throws Exception {
		// The path is appended to base as it is, so it must begin with '/' and may carry a query
		// string.
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so tests see the 302 and its Location header.
		connection.setInstanceFollowRedirects(false);
		// Headers come in name, value pairs; an odd count would fail with an
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		Reply reply = new Reply();
		reply.connection = connection;
		reply.status = connection.getResponseCode();
		// From status 400 up the body is in the error stream, which can be null when there is
		// none; the body is then "".
		InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
		}
		// The body is always decoded as UTF-8, whatever charset the response declares.
		reply.body = new String(out.toByteArray(), StandardCharsets.UTF_8);
		return reply;
	}

	public static class Reply {
		public int status;
		public String body;
		/**
		 * Kept so header can read the response headers after the body has been read.
		 */
		HttpURLConnection connection;

		/** All values of the header, one a line; null when absent. */
		public String header(String name) {
			// Several values, such as two Set-Cookie headers, are joined with "\n".
			List<String> values = connection.getHeaderFields().get(name);
			return values == null ? null : String.join("\n", values);
		}
	}

	/** Logged in when the request has a token parameter. */
	public static class TokenLoginAware implements ValidateLoginAware {
		@Override
		public void validate(HttpServletRequest request, HttpServletResponse response) {
			// Only the presence of token counts; any value, even an empty one, logs the request
			// in.
			if (request.getParameter("token") == null) {
				throw new LoginException("login first");
			}
		}
	}

	/** A caller's spring filter: marks the response it lets through. */
	public static class MarkSpringFilter extends DefaultSpringFilter {
		@Override
		public ModelAndView doFilter(HttpServletRequest request, HttpServletResponse response,
				HandlerMethod handlerMethod, SpringFilterChain chain) throws Exception {
			// The header is added before the chain continues, so its absence shows this filter was
			// never reached.
			response.addHeader("X-Mark", "marked");
			return chain.doFilter(request, response, handlerMethod);
		}
	}

	public static class Item {
		/**
		 * Maps the column name_ to the display name that constraint errors show.
		 */
		@ColumnComment(columnCode = "name_", columnChineseName = "名称")
		private String name;
	}

	/**
	 * Maps a path segment to the exception to throw; any unknown segment, e.g. "boom", becomes an
	 * IllegalStateException with that segment as its message.
	 */
	static Exception exception(String type) {
		switch (type) {
			case "login": return new LoginException("login first");
			case "user": return new UserException("user");
			case "role": return new RoleException();
			case "userRole": return new UserRoleException();
			case "prompt": return new PromptException("prompt");
			case "denied": return new PermissionDeniedException();
			case "normal": return new NormalException("normal");
			case "lock": return new OptimisticLockException("lock");
			// Spring's wrapper around Hibernate's stale-state exception for entity "Item" with id
			// 1.
			case "hlock": return new HibernateOptimisticLockingFailureException(new StaleObjectStateException("Item", 1));
			case "noconv": return new NoConversionException("noconv");
			case "system": return new SystemException("system");
			case "permission": return new HasNotPermissionException("permission");
			case "business": return new BusinessException("business");
			// SQLException is checked, which is why both fail handlers declare throws Exception.
			case "sql": return new SQLException("sql");
			default: return new IllegalStateException(type);
		}
	}

	/** Handlers of the "mvc" DispatcherServlet, found by the namespace's component-scan. */
	@Controller
	public static class MvcController {

		/**
		 * /admin/other is outside /user/, so MarkSpringFilter skips it.
		 */
		@RequestMapping({"/admin/user/list", "/admin/open/page", "/admin/other"})
		@ResponseBody
		public String page() {
			return "ok";
		}

		@RequestMapping({"/admin/throw/{type}", "/api/throw/{type}"})
		public void fail(@PathVariable String type) throws Exception {
			throw exception(type);
		}

		@RequestMapping("/api/insert")
		public void insert() {
			// Inserts one row with a null name through the batch path; update below does the same
			// with a single statement, and tests expect the same message from both.
			JDBC.batchUpdate("insert into i8_item (id, name_) values (?, ?)",
					Collections.singletonList(new Object[] {1, null}));
		}

		@RequestMapping("/api/update")
		public void update() {
			JDBC.update("insert into i8_item (id, name_) values (2, null)");
		}

		@RequestMapping("/api/date")
		@ResponseBody
		public String date(@RequestParam Date day) {
			// The Date parameter is converted by the mvc servlet's converter.
			return DateUtils.formatDateString(day, "yyyy-MM-dd HH:mm:ss");
		}

		@RequestMapping("/api/session")
		@ResponseBody
		public String session(HttpServletRequest request, @RequestParam(required = false) String end) {
			// Any value of end, even an empty one, invalidates the session, which the session
			// listener then drops.
			if (end != null) {
				request.getSession().invalidate();
				return "ended";
			}
			// getSession creates a session when there is none, so the first call answers with a
			// Set-Cookie.
			return request.getSession().getId();
		}

		@RequestMapping("/api/theme")
		public ModelAndView theme(@RequestParam(required = false) String theme) {
			// The theme is set only while the view is built and is removed in finally, so
			// ThemeModelAndView must take it at construction, and no theme carries over to later
			// requests on the thread.
			ThemeHolder.set(theme);
			try {
				return new ThemeModelAndView("theme");
			} finally {
				ThemeHolder.remove();
			}
		}
	}

	/** Handlers of the "plain" DispatcherServlet (/plain/*), declared as a bean in its XML. */
	@RequestMapping("/plain")
	@ResponseBody
	public static class PlainController {

		@RequestMapping({"/open/page", "/secure"})
		public String page() {
			return "ok";
		}

		@RequestMapping({"/throw/{type}", "/ajax/throw/{type}"})
		public String fail(@PathVariable String type) throws Exception {
			throw exception(type);
		}

		@RequestMapping("/date")
		public String date(DateForm form, BindingResult result) {
			// A null date comes out as "null" in the text, which the tests use for unbound fields.
			return DateUtils.formatDateString(form.day, "yyyy-MM-dd HH:mm:ss") + "|"
					+ DateUtils.formatDateString(form.time, "yyyy-MM-dd HH:mm:ss") + "|" + form.empty + "|"
					+ result.getErrorCount();
		}
	}

	/**
	 * The setters let data binding fill the fields by parameter name; an empty parameter binds
	 * null.
	 */
	public static class DateForm {
		Date day, time, empty;

		public void setDay(Date day) {
			this.day = day;
		}

		public void setTime(Date time) {
			this.time = time;
		}

		public void setEmpty(Date empty) {
			this.empty = empty;
		}
	}
}
