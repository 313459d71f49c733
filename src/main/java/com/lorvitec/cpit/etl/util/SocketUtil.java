package com.lorvitec.cpit.etl.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Helper method for socket work
 * 
 * 
 */
public class SocketUtil {

	/**
	 * Just for this class
	 */
	private final static String TCP_PROTO = "tcp";

	/**
	 * Protocol name for udp
	 */
	public final static String UDP_PROTO = "udp";

	private Socket socket;

	private DatagramSocket udp_socket;

	private BufferedReader input;

	private PrintWriter output;

	/**
	 * Applied only when connect opens a tcp socket, so setTimeout must be called before connect. 0
	 * means wait forever.
	 */
	private int timeout = 0;

	private InetAddress server;

	private int port;

	private String protocol;

	/**
	 * Initialize the socket and (in case of tcp) input and output channels
	 * 
	 * @param proto
	 *            - can be "tcp" for tcp or "udp" for udp
	 * @param server
	 *            - A server name or IP address
	 * @param port
	 *            - the port to listen or connect
	 * @throws UnknownHostException
	 *             - if the server name is not good
	 * @throws IOException
	 *             - If an exception occurs for networking error
	 */
	public void connect(String proto, String server, int port)
			throws UnknownHostException, IOException {
		this.protocol = proto;
		this.port = port;
		// Resolved first, so an unknown host throws before any socket is opened. UDP sends go to
		// this address.
		this.server = InetAddress.getByName(server);
		if (proto != null) {
			if (TCP_PROTO.equals(proto)) {
				socket = new Socket(server, port);
				if (socket != null) {
					socket.setKeepAlive(true);
					if (this.timeout >= 0) {
						socket.setSoTimeout(this.timeout);
					}
					// Init output and input
					input = new BufferedReader(new InputStreamReader(socket
							.getInputStream()));
					output = new PrintWriter(socket.getOutputStream(), true);
				}
			}
		}

		// Not socket
		if (proto != null && UDP_PROTO.equals(proto)) {
			// Bound to any free local port. The timeout is not applied here, so a UDP receive
			// blocks until a packet arrives.
			udp_socket = new DatagramSocket();
		}

	}

	/**
	 * Set the tcp read timeout in milliseconds (0 means no timeout)
	 * 
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * @return True if we are connected, false if not
	 */
	public boolean connected() {
		if (TCP_PROTO.equals(protocol) && socket != null && input != null
				&& output != null && socket.isConnected()) {
			return true;
		}
		if (UDP_PROTO.equals(protocol) && udp_socket != null) {
			return true;
		}

		return false;
	}

	/**
	 * Try to receive from the socket until end of stream (for UDP, a single
	 * packet of at most 255 bytes)
	 * 
	 * @return The ArrayList of String of read rows
	 * @throws IOException
	 *             in case of io error
	 * 
	 */
	public ArrayList<String> receive() throws IOException {
		return receive(0);
	}

	/**
	 * Try to receive from the socket until end of stream but no more than
	 * max_row time (for UDP, until the max_row packet) and check if something
	 * arrives in stream
	 * 
	 * @param max_row
	 *            - the max row to be read
	 * @return The ArrayList of String of read rows
	 * @throws IOException
	 *             in case of io error
	 */
	public ArrayList<String> receive(int max_row) throws IOException {
		ArrayList<String> msg = new ArrayList<String>();
		String line = null;
		if (TCP_PROTO.equals(protocol)) {
			if (max_row > 0) {
				int row = 1;
				// row counts the next line to read: max_row 3 adds three lines and stops.
				while ((line = input.readLine()) != null) {
					msg.add(line);
					row++;
					if (row > max_row) {
						break;
					}
				}
			} else {
				// Returns only when the peer closes the stream. With a timeout set, a silent peer
				// raises SocketTimeoutException instead.
				while ((line = input.readLine()) != null) {
					msg.add(line);
				}
			}
		}

		if (UDP_PROTO.equals(protocol)) {
			// Datagrams longer than 255 bytes are cut to this size.
			byte[] buffer = new byte[255];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			if (max_row > 0) {
				int row = 1;
				// Blocks for each of the max_row packets, and each packet becomes one entry.
				while (row <= max_row) {
					udp_socket.receive(packet);
					line = new String(packet.getData(), packet.getOffset(),
							packet.getLength());
					msg.add(line);
					row++;
				}
			} else {
				udp_socket.receive(packet);
				line = new String(packet.getData(), packet.getOffset(),
						packet.getLength());
				msg.add(line);
			}

		}

		return msg;
	}

	/**
	 * Send a string as it is (no line terminator is appended)
	 * 
	 * @param msg
	 *            the string to send
	 * @throws IOException
	 *             in case of io error
	 */

	public void send(String msg) throws IOException {
		if (msg != null) {
			if (TCP_PROTO.equals(protocol)) {
				output.write(msg);
				output.flush(); // autoflush covers println only, not write
			}

			if (UDP_PROTO.equals(protocol)) {
				// Encoded with the platform default charset.
				byte[] buffer = msg.getBytes();
				DatagramPacket packet = new DatagramPacket(buffer,
						buffer.length, server, port);
				udp_socket.send(packet);
			}
		}
	}

	/**
	 * Used to close the streams and socket
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		// Only the resources that connect opened are closed.
		if (input != null) {
			input.close();
		}
		if (output != null) {
			output.close();
		}
		if (socket != null) {
			socket.close();
		}
		if (udp_socket != null) {
			udp_socket.close();
		}
	}

	/**
	 * @return the InetAddress of the server under connection
	 */
	public InetAddress getServer() {
		return server;
	}

	/**
	 * @return the port to connect or listen to
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return the protocol TCP / UDP
	 */
	public String getProtocol() {
		return protocol;
	}

	/*
	 * Self tester
	 */
	public static void main(String args[]) throws UnknownHostException,
			IOException {

		SocketUtil ftpSocket = new SocketUtil();
		// Port 21 sends a greeting first. receive(3) blocks until three lines arrive or the peer
		// closes.
		ftpSocket.connect("tcp", "ftp.server.example", 21);
		ArrayList<String> r = ftpSocket.receive(3);
		for (String t : r) {
			System.out.println("ROW: " + t);
		}
		ftpSocket.send("user prova");
		r = ftpSocket.receive(3);
		for (String t : r) {
			System.out.println("ROW: " + t);
		}

		SocketUtil daytimeSocket = new SocketUtil();
		// Port 13 is the daytime service, which sends one line and closes, so the unlimited
		// receive returns.
		daytimeSocket.connect("tcp", "ntp.ien.it", 13);
		r = daytimeSocket.receive();
		for (String t : r) {
			System.out.println("ROW: " + t);
		}

		daytimeSocket.close();
		ftpSocket.close();

	}

}
