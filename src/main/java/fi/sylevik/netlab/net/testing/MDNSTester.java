/*
 * Sends one mDNS question for "_http._tcp.local" PTR records to the multicast group, then prints
 * each reply it can decode, stopping at the first one that fails to parse. main builds the query
 * with helpers inherited from MDNS and encodes it with writeToBuffer. Replies go through parse, a
 * wrapper over parseMessage, and then through printMsg, which logs the header, questions, answers
 * and additional records as one entry.
 */
package fi.sylevik.netlab.net.testing;

import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.net.mdns.MDNS;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MDNSTester extends MDNS {
	public static void main(String[] args) throws IOException {
		MDNSTester tester = new MDNSTester();
		
		Util.setLogStream(System.out);
		
		MulticastSocket mc_sock = new MulticastSocket(kMulticastPort);
		InetAddress mc_group = InetAddress.getByName("224.0.0.251");
		
		mc_sock.joinGroup(mc_group);
		
		// Standard query: PTR record, class IN
		MDNS.DNSMessage q = tester.getEmptyMessage();
		q.header.ID = 3344;
		q.header.QR = false;
		q.header.Opcode = 0;
		q.header.QDCOUNT = 1;
		// A name is an array of labels ended by a null entry. The printing loops stop at that
		// null, so three labels need four slots.
		q.queries[0].QNAME = new String[4];
		q.queries[0].QNAME[0] = "_http";
		q.queries[0].QNAME[1] = "_tcp";
		q.queries[0].QNAME[2] = "local";
		q.queries[0].QNAME[3] = null;
		q.queries[0].QTYPE = 12;
		q.queries[0].QCLASS = 1;

		byte[] sendbuff = new byte[10000];
		// writeToBuffer returns the number of bytes it encoded, and only that many go into the
		// datagram.
		int wr = tester.writeToBuffer(q, sendbuff, 0, sendbuff.length);
		DatagramPacket hi = new DatagramPacket(sendbuff, wr, mc_group, kMulticastPort);
		mc_sock.send(hi);
		
		byte[] buff = new byte[10000];
		DatagramPacket recv = new DatagramPacket(buff, buff.length);
		// This loop ends only when a packet fails to parse, and only then is the group left. buff
		// and recv are reused each round, so each message is parsed before the next receive
		// overwrites it.
		while (true) {
			mc_sock.receive(recv);
			Util.log("Got a packet", tester);
			// getLength limits parsing to this datagram's bytes, not the whole 10000-byte buffer.
			DNSMessage msg = tester.parse(buff, recv.getLength());
			if (msg == null) {
				Util.log("Failed to parse.", tester);
				break;
			}
			
			printMsg(msg);
		}
		
		mc_sock.leaveGroup(mc_group);
	}
	
	/**
	 * Collects the whole dump in one StringBuilder and passes it to Util.log in a single call.
	 */
	public static void printMsg(DNSMessage msg) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("DNSMessage\n");
		
		sb.append(" Header\n");
		
		sb.append("   ID: ").append(msg.header.ID).append("\n");
		sb.append("   QR: ").append(msg.header.QR).append("\n");
		sb.append("   Opcode: ").append(msg.header.Opcode).append("\n");
		sb.append("   AA: ").append(msg.header.AA).append("\n");
		sb.append("   TC: ").append(msg.header.TC).append("\n");
		sb.append("   RD: ").append(msg.header.RD).append("\n");
		sb.append("   RA: ").append(msg.header.RA).append("\n");
		sb.append("   Z: ").append(msg.header.Z).append("\n");
		sb.append("   RCODE: ").append(msg.header.RCODE).append("\n");
		sb.append("   QDCOUNT: ").append(msg.header.QDCOUNT).append("\n");
		sb.append("   ANCOUNT: ").append(msg.header.ANCOUNT).append("\n");
		sb.append("   NSCOUNT: ").append(msg.header.NSCOUNT).append("\n");
		sb.append("   ARCOUNT: ").append(msg.header.ARCOUNT).append("\n");
		
		sb.append(" Queries (").append(msg.header.QDCOUNT).append(")\n");
		// The header counts decide how many entries of each array are printed; for example,
		// QDCOUNT 1 prints queries[0] only.
		for (int i = 0; i < msg.header.QDCOUNT; i ++) {
			sb.append("  #").append(i + 1).append("\n");
			sb.append("   QTYPE: ").append(msg.queries[i].QTYPE).append("\n");
			sb.append("   QCLASS: ").append(msg.queries[i].QCLASS).append("\n");
			sb.append("   QNAME: ");
			// A dot follows every label, so the query sent above prints as "_http._tcp.local.".
			for (int j = 0; msg.queries[i].QNAME[j] != null; j++) {
				sb.append(msg.queries[i].QNAME[j]).append(".");
			}
			sb.append("\n");
		}
		
		// Record types: 12 = PTR, 16 = TXT, 1 = A, 33 = SRV
		sb.append(" Answers (").append(msg.header.ANCOUNT).append(")\n");
		// NSCOUNT appears in the header, but authority records are not listed.
		for (int i = 0; i < msg.header.ANCOUNT; i ++) {
			sb.append("  #").append(i + 1).append("\n");
			sb.append("   NAME: ");
			for (int j = 0; msg.answer[i].NAME[j] != null; j++) {
				sb.append(msg.answer[i].NAME[j]).append(".");
			}
			sb.append("\n");
			sb.append("   TYPE: ").append(msg.answer[i].TYPE).append("\n");
			sb.append("   flush-cache: ").append(msg.answer[i].flush_cache).append("\n");
			sb.append("   CLASS: ").append(msg.answer[i].CLASS).append("\n");
			sb.append("   TTL: ").append(msg.answer[i].TTL).append("\n");
			sb.append("   RDATA: <len:").append(msg.answer[i].RDATA.length).append(">\n");
			// Each cast of RDATA_ is chosen by the TYPE number. Any other type shows only the raw
			// RDATA length.
			if (msg.answer[i].TYPE == 12) {
				sb.append("    PTRDNAME: ").append(((PTRRR)msg.answer[i].RDATA_).PTRDNAME).append("\n");
			} else if (msg.answer[i].TYPE == 16) {
				sb.append("    TXT-DATA: ").append(((TXTRR)msg.answer[i].RDATA_).TXT_DATA).append("\n");
			} else if (msg.answer[i].TYPE == 1) {
				sb.append("    ADDRESS: ").append(((ARR)msg.answer[i].RDATA_).ADDRESS).append("\n");
			} else if (msg.answer[i].TYPE == 33) {
				MDNS.SRVRR rr = (MDNS.SRVRR) msg.answer[i].RDATA_;
				sb.append("    Priority: ").append(rr.priority).append("\n");
				sb.append("    Weight: ").append(rr.weight).append("\n");
				sb.append("    Port: ").append(rr.port).append("\n");
				sb.append("    Target: ").append(rr.target).append("\n");
			}
		}

		
		sb.append(" Additional (").append(msg.header.ARCOUNT).append(")\n");
		for (int i = 0; i < msg.header.ARCOUNT; i ++) {
			sb.append("  #").append(i + 1).append("\n");
			sb.append("   NAME: ");
			for (int j = 0; msg.additional[i].NAME[j] != null; j++) {
				sb.append(msg.additional[i].NAME[j]).append(".");
			}
			sb.append("\n");
			sb.append("   TYPE: ").append(msg.additional[i].TYPE).append("\n");
			sb.append("   flush-cache: ").append(msg.additional[i].flush_cache).append("\n");
			sb.append("   CLASS: ").append(msg.additional[i].CLASS).append("\n");
			sb.append("   TTL: ").append(msg.additional[i].TTL).append("\n");
			sb.append("   RDATA: <len:").append(msg.additional[i].RDATA.length).append(">\n");
			if (msg.additional[i].TYPE == 12) {
				sb.append("    PTRDNAME: ").append(((PTRRR)msg.additional[i].RDATA_).PTRDNAME).append("\n");
			} else if (msg.additional[i].TYPE == 16) {
				sb.append("    TXT-DATA: ").append(((TXTRR)msg.additional[i].RDATA_).TXT_DATA).append("\n");
			} else if (msg.additional[i].TYPE == 1) {
				sb.append("    ADDRESS: ").append(((ARR)msg.additional[i].RDATA_).ADDRESS).append("\n");
			} else if (msg.additional[i].TYPE == 33) {
				MDNS.SRVRR rr = (MDNS.SRVRR) msg.additional[i].RDATA_;
				sb.append("    Priority: ").append(rr.priority).append("\n");
				sb.append("    Weight: ").append(rr.weight).append("\n");
				sb.append("    Port: ").append(rr.port).append("\n");
				sb.append("    Target: ").append(rr.target).append("\n");
			}
		}
		
		Util.log(sb.toString(), msg);
	}
	
	/**
	 * Returns null when parseMessage returns zero or less, which main treats as the end of the
	 * run.
	 */
	public DNSMessage parse(byte[] buffer, int len) {
		DNSMessage msg = new DNSMessage();
		if (parseMessage(buffer, 0, len, msg) <= 0) {
			msg = null;
		}
		return msg;
	}
}
