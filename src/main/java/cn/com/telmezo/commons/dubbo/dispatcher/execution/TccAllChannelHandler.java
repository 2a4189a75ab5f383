/*
 * Dubbo handler that sends each non-event request to the worker pool as all-dispatch does, and
 * also pairs it with a thread from a separate cached pool. The worker thread records itself in a
 * TccTransactionThreadInfo, registers it with TccTransactionInterceptor, starts the partner and
 * handles the request normally, so the caller gets its reply from this thread. The partner waits
 * on the info's need-TCC latch. If the call was marked as needing TCC, the partner handles the
 * same request again through a channel that drops every send. The worker counts the latch down in
 * its finally block.
 */
package cn.com.telmezo.commons.dubbo.dispatcher.execution;

import cn.com.telmezo.commons.dubbo.dispatcher.TccTransactionThreadInfo;
import cn.com.telmezo.commons.interceptor.TccTransactionInterceptor;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NamedThreadFactory;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.ExecutionException;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.remoting.transport.dispatcher.all.AllChannelHandler;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;

/**
 * TCC的all派发: 与all派发一样把收到的请求交给工作线程(TCC结果线程)处理并应答调用方;
 * 每个请求另有一个TCC事务线程(独立线程池)等待TccTransactionInterceptor的判断,
 * 需要TCC时以同一个TccTransactionThreadInfo再次处理同一请求, 在本地事务中执行业务方法,
 * 直到协调者给出提交或回滚标记, 它的应答不发送
 */
public class TccAllChannelHandler extends AllChannelHandler {
	protected static Logger logger = Logger.getLogger(TccAllChannelHandler.class);

	/**
	 * TCC事务线程池; 每个TCC结果线程至多占用一个TCC事务线程
	 */
	private final ExecutorService tccExecutor;

	public TccAllChannelHandler(ChannelHandler handler, URL url) {
		super(handler, url);
		// The threads are daemon threads named after the bound address. A cached pool creates a
		// new thread whenever none is idle, so its size is not bounded.
		tccExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("DubboTccTransactionThread-" + url.getAddress(), true));
	}

	@Override
	public void received(Channel channel, Object message) throws RemotingException {
		// 事件与响应不涉及TCC, 照all派发处理
		if (!(message instanceof Request) || ((Request) message).isEvent()) {
			super.received(channel, message);
			return;
		}
		try {
			// The I/O thread only enqueues the task; the worker pool from getExecutorService()
			// runs the whole TCC flow.
			getExecutorService().execute(() -> handleOnResultThread(channel, message));
		} catch (Throwable t) {
			Request request = (Request) message;
			// 与all派发相同: 线程池已满时告知调用方
			if (t instanceof RejectedExecutionException && request.isTwoWay()) {
				Response response = new Response(request.getId(), request.getVersion());
				response.setStatus(Response.SERVER_THREADPOOL_EXHAUSTED_ERROR);
				response.setErrorMessage("Server side(" + url.getIp() + "," + url.getPort() + ") threadpool is exhausted ,detail msg:" + t.getMessage());
				channel.send(response);
				return;
			}
			// Any other failure, or a rejected one-way request, is wrapped together with the
			// message and channel and thrown back to the transport.
			throw new ExecutionException(message, channel, getClass() + " error when process received event .", t);
		}
	}

	@Override
	public void close() {
		super.close();
		// shutdown stops new submissions only; running TCC transaction threads are neither
		// interrupted nor awaited.
		tccExecutor.shutdown();
	}

	/**
	 * TCC结果线程: 登记线程信息, 交出TCC事务线程, 处理请求并应答
	 */
	private void handleOnResultThread(Channel channel, Object message) {
		TccTransactionThreadInfo tccTransactionThreadInfo = new TccTransactionThreadInfo();
		tccTransactionThreadInfo.setTccResultThreadThread(Thread.currentThread());
		// The info is registered before the partner starts and before handler.received, so it is
		// already in place while the business call runs on this thread.
		TccTransactionInterceptor.setTccTransactionThreadInfo(tccTransactionThreadInfo);
		try {
			// The partner is started first so that it is already blocked on the need-TCC latch
			// when the business call decides.
			tccExecutor.execute(() -> handleOnTccTransactionThread(channel, message, tccTransactionThreadInfo));
			// Handling on the real channel means the caller's response comes from this thread.
			handler.received(channel, message);
		} catch (Throwable t) {
			// Errors are logged rather than rethrown because this runs as a pool task with no
			// caller to receive them.
			logger.warn("TCC结果线程处理请求异常, 请求: " + message, t);
		} finally {
			// 请求未经过TccTransactionInterceptor时, 由此释放等待中的TCC事务线程
			tccTransactionThreadInfo.getNeedTccCountDownLatch().countDown();
			// Removal keeps the info from leaking into the next request this pooled thread
			// handles.
			TccTransactionInterceptor.removeTccTransactionThreadInfo();
		}
	}

	/**
	 * TCC事务线程: 需要TCC时处理同一请求, 应答丢弃
	 */
	private void handleOnTccTransactionThread(Channel channel, Object message, TccTransactionThreadInfo tccTransactionThreadInfo) {
		try {
			// isNeedTcc is read only after the latch opens, which the interceptor or the result
			// thread's finally block brings about.
			tccTransactionThreadInfo.getNeedTccCountDownLatch().await();
			if (!tccTransactionThreadInfo.isNeedTcc()) {
				return;
			}
			// The partner records itself and registers the same info on its own thread, so both
			// threads share one TccTransactionThreadInfo.
			tccTransactionThreadInfo.setTccTransactionThread(Thread.currentThread());
			TccTransactionInterceptor.setTccTransactionThreadInfo(tccTransactionThreadInfo);
			// TCC结果线程此时开始等待调用结果
			tccTransactionThreadInfo.getThreadCountDownLatch().countDown();
			// The same message is handled a second time. The wrapper discards the reply, so the
			// caller receives only the result thread's answer.
			handler.received(new NoReplyChannel(channel), message);
		} catch (Throwable t) {
			logger.warn("TCC事务线程处理请求异常, 请求: " + message, t);
		} finally {
			// Clearing leaves no info behind on this pooled thread.
			TccTransactionInterceptor.removeTccTransactionThreadInfo();
		}
	}

	/**
	 * 不发送任何消息的通道, 属性自存, 其余交给原通道
	 */
	private static class NoReplyChannel implements Channel {
		private final Channel channel;

		/**
		 * Attributes live in this wrapper's own map, so the second handling neither sees nor
		 * overwrites attributes on the real channel.
		 */
		private final Map<String, Object> attributes = new HashMap<String, Object>();

		NoReplyChannel(Channel channel) {
			this.channel = channel;
		}

		@Override
		public URL getUrl() {
			return channel.getUrl();
		}

		@Override
		public ChannelHandler getChannelHandler() {
			return channel.getChannelHandler();
		}

		@Override
		public InetSocketAddress getLocalAddress() {
			return channel.getLocalAddress();
		}

		/**
		 * Dropping every send is what keeps the TCC transaction thread's response from reaching
		 * the caller.
		 */
		@Override
		public void send(Object message) throws RemotingException {
		}

		@Override
		public void send(Object message, boolean sent) throws RemotingException {
		}

		/**
		 * Close calls are ignored, so the second handling cannot close the shared connection.
		 */
		@Override
		public void close() {
		}

		@Override
		public void close(int timeout) {
		}

		@Override
		public void startClose() {
		}

		/**
		 * State queries still report the underlying connection.
		 */
		@Override
		public boolean isClosed() {
			return channel.isClosed();
		}

		@Override
		public InetSocketAddress getRemoteAddress() {
			return channel.getRemoteAddress();
		}

		@Override
		public boolean isConnected() {
			return channel.isConnected();
		}

		@Override
		public boolean hasAttribute(String key) {
			return attributes.containsKey(key);
		}

		@Override
		public Object getAttribute(String key) {
			return attributes.get(key);
		}

		@Override
		public void setAttribute(String key, Object value) {
			attributes.put(key, value);
		}

		@Override
		public void removeAttribute(String key) {
			attributes.remove(key);
		}
	}
}
