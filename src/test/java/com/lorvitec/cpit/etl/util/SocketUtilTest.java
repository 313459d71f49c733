/*
 * Exercises SocketUtil's TCP and UDP clients against servers the tests open on free ports. For
 * TCP, a background task plays the server and the test joins it at the end with peer.get(), so a
 * failure on the server side fails the test. For UDP, the test thread itself receives the request
 * and sends the replies.
 */
package com.lorvitec.cpit.etl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/** Loopback only: every server here is bound to 127.0.0.1 and answers one client. */
class SocketUtilTest {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	@Test
	void tcpRequestIsSentBeforeCloseAndRepliesAreReadByLineCount() throws Exception {
		// Port 0 picks a free port, a backlog of 1 is enough for the single client, and the accept
		// timeout keeps a hung test from waiting forever.
		try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
			server.setSoTimeout(10000);
			// The peer writes two lines first and answers only after reading the request, so each
			// receive(1) must return after exactly one line.
			CompletableFuture<Void> peer = CompletableFuture.runAsync(() -> {
				try (Socket s = server.accept()) {
					s.setSoTimeout(10000);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					out.println("hello");
					out.println("hello again");
					String req = in.readLine(); // waits for the client's request
					out.println("got " + req);
					out.println("bye");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			SocketUtil c = new SocketUtil();
			c.setTimeout(5000);
			c.connect("tcp", "127.0.0.1", server.getLocalPort());
			assertTrue(c.connected());
			assertEquals(List.of("hello"), c.receive(1));
			assertEquals(List.of("hello again"), c.receive(1));
			c.send("ping\n");
			// receive() with no count reads until the peer closes its socket, which collects both
			// remaining lines.
			assertEquals(List.of("got ping", "bye"), c.receive()); // until the peer closes
			c.close();
			// Rethrows any exception the peer task raised.
			peer.get();
		}
	}

	@Test
	void udpSendsToTheServerAndReadsOnePacketPerEntry() throws Exception {
		try (DatagramSocket server = new DatagramSocket(0, LOOPBACK)) {
			server.setSoTimeout(10000);
			SocketUtil c = new SocketUtil();
			assertFalse(c.connected());
			c.connect(SocketUtil.UDP_PROTO, "127.0.0.1", server.getLocalPort());
			assertTrue(c.connected());
			c.send("request");
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			server.receive(p);
			assertEquals("request", new String(p.getData(), 0, p.getLength()));
			for (String reply : new String[] { "ab", "longer one", "x".repeat(300) })
				server.send(new DatagramPacket(reply.getBytes(), reply.length(), p.getSocketAddress()));
			// Aborts the check if a receive blocks waiting for data that never comes.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
				assertEquals(List.of("ab", "longer one"), c.receive(2));
				assertEquals(List.of("x".repeat(255)), c.receive()); // cut to 255 bytes
			});
			c.close();
		}
	}
}
