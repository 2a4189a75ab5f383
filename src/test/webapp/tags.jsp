<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="t" uri="http://www.telmezo.com.cn/tags/commons" %>
<t:msg key="hello"/>
<t:msg key="hello">Hi, </t:msg>
<t:js src="/js/msg.js" type="text/javascript" extendTag="order"/>
<t:js src="/css/site.css"/>
