<%-- Answers 200 when the node's web application is up (cluster health check). --%>
OK
