/*
 * Checks ProxyResponses.openResponse on two JSON bodies. An error object must be thrown as
 * TProxyException carrying its code, user message and internal message. A proxy description is
 * read back field by field, with the keep-alive falling back to DEFAULT_KEEP_ALIVE because the
 * body omits it.
 */
package com.valrinex.cmdclient.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ProxyResponsesTest {

	@Test
	public void openResponseReadsTheErrorOrTheProxy() throws Exception {
		try {
			ProxyResponses.openResponse("{\"error\": {\"code\": 404, \"user_message\": \"no route\", \"internal_message\": \"refused\"}}");
			fail("error object not thrown");
		} catch (TProxyException e) {
			assertEquals(404, e.getErrCode());
			assertEquals("no route", e.getMessage());
			assertEquals("refused", e.getInternalMessage());
		}
		ProxyResponses.OpenResponse rsp = ProxyResponses.openResponse("{\"proxy_spec\": \"IPv4\", \"proxy_addr\": \"0.0.0.0\", "
				+ "\"proxy_tcp_port\": 4022, \"proxy_udp_port\": 33001, \"proxy_id\": \"p1\", \"server_addr\": \"127.0.0.1\"}");
		assertEquals("0.0.0.0", rsp.getProxyAddr());
		assertEquals(4022, rsp.getProxyTcpPort());
		assertEquals(33001, rsp.getProxyUdpPort());
		assertEquals("p1", rsp.getProxyId());
		assertEquals(ProxyResponses.OpenResponse.DEFAULT_KEEP_ALIVE, rsp.getProxyKeepalive());
	}

}
