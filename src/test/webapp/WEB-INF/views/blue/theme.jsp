<%@ page contentType="text/plain" %>blue theme
