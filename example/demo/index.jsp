<%@ page contentType="text/plain; charset=UTF-8" import="cht.paas.util.CloudLogger" %><%
    CloudLogger logger = CloudLogger.getLogger();
    logger.info(request.getParameter("msg"));
    out.print(logger.getLogFilePath());
%>
