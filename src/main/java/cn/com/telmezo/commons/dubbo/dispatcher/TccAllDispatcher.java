/*
 * Dubbo dispatcher, identified by NAME "tccall", that wraps every incoming channel handler in a
 * TccAllChannelHandler built from that handler and the URL.
 */
package cn.com.telmezo.commons.dubbo.dispatcher;

import cn.com.telmezo.commons.dubbo.dispatcher.execution.TccAllChannelHandler;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.Dispatcher;

public class TccAllDispatcher implements Dispatcher {
    public static final String NAME = "tccall";
    @Override
    public ChannelHandler dispatch(ChannelHandler handler, URL url) {
        return new TccAllChannelHandler(handler, url);
    }
}
