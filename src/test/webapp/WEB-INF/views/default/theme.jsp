<%@ page contentType="text/plain" %>default theme
