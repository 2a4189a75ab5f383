/*
 * Keeps SessionHolder in step with the container: each created session is added under its id and
 * each destroyed one removed, so lookups stop returning a session once it ends.
 */
package cn.com.telmezo.commons.web.session.listener;

import cn.com.telmezo.commons.web.session.SessionHolder;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener {

	@Override
	public void sessionCreated(HttpSessionEvent se) {
		SessionHolder.get().addSession(se.getSession());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		SessionHolder.get().removeSession(se.getSession());
	}

}
