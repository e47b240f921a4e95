/*
 * Implements a small multicast DNS client and responder over one multicast socket. The constructor
 * builds an A or AAAA record from the host address and opens the socket. discover and startProbing
 * turn requests into DNS messages and queue them as timed events, and each run() call sends at
 * most one due event via writeToBuffer into the shared packet buffer. Incoming datagrams reach
 * gotPacket, which decodes them through parseMessage, parseQuery, parseResourceRecord and
 * parseName (with name compression) and, while probing, checks the authority section against this
 * host's names. Every access to the event queue happens under that queue's own monitor.
 */
package fi.sylevik.netlab.net.mdns;

import fi.sylevik.netlab.net.DatagramSocketListener;
import fi.sylevik.netlab.net.DatagramSocketThread;
import fi.sylevik.netlab.net.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Acts as the Runnable that drains the event queue and as the listener that receives raw
 * datagrams, so both roles share the fields below.
 */
public class MDNS
	implements Runnable, DatagramSocketListener {

	// Network defaults
	public static final int		  kMulticastPort		= 5353;			// mDNS port
	public static final int		  kPacketBuffSize		= 1024;			// bytes
	/**
	 * 75 * 60 is 4500 seconds.
	 */
	public static final long	  kResourceRecordTTL	= 75 * 60;		// seconds
	/**
	 * TTL of the host address record placed in the authority section of the probe.
	 */
	public static final long	  kHostNameTTL			= 120;			// seconds
	
	// DNS
	public static final int		  kMaxLabels			= 128;			// max labels per domain name

	private InetAddress					address;						// host address
	private MulticastSocket 			MCSock;							// multicast socket
	private InetAddress					MCGroup;						// multicast group
	private String						name;							// host name
	/**
	 * Set by startProbing and cleared when a ProbeEndEvent runs; run() drops pending probe events
	 * once it is false.
	 */
	private boolean						probing = false;				// are we probing?
	private boolean						probing_done = false;			// probing done? 
	/**
	 * Kept so gotPacket can compare this host's proposed records with those in a competing probe.
	 */
	private DNSMessage					probe_msg = null;				// probe msg

	/**
	 * Keys are dotted names with a trailing dot, built the same way as flattenName, e.g.
	 * "host.local.".
	 */
	private Map<String, Collection<Record>> cache =						// cached records by name
					new LinkedHashMap<String, Collection<Record>>();
	private Random 						rng = new Random();				// random number generator
	/**
	 * Reused by every sendMessage call, so a message larger than 1024 bytes makes writeToBuffer
	 * return 0 and nothing is sent.
	 */
	private byte[]						packetBuffer = new byte[kPacketBuffSize];	// temporary buffer
	/**
	 * Holds an ARR for an IPv4 address or an AAAARR for IPv6; stays null when the constructor sees
	 * neither.
	 */
	private RRType						addressRR = null;				// storage for the address resource record
	private Collection<AdvertisedService>	advertisedServices = 
					new ArrayList<AdvertisedService>(50);				// services and the corresponding DNS records we advertise
	/**
	 * Ordered by Event.compareTo, so first() is always the earliest due event; events with the
	 * same time are kept apart by their creation number.
	 */
	private	SortedSet<Event> eventQueue = new TreeSet<Event>();			// events pending
	/**
	 * Service strings already passed to discover, used only to ignore repeated requests for the
	 * same type.
	 */
	private Collection<String> queries = new ArrayList<String>(50);		// list of pending queries
	/**
	 * Shared counter that gives each Event a unique, increasing number at construction.
	 */
	private AtomicLong					eventCount = new AtomicLong();	// orders events due at the same time

	public MDNS() {}

	public MDNS(InetAddress address, String name) {
		this.address = address;
		this.name = name;
		// The concrete address class decides which record type the probe will carry as this host's
		// address.
		if(this.address instanceof Inet4Address) {
			ARR a = new ARR();
			a.ADDRESS = (Inet4Address)this.address;
			this.addressRR = a;
		} else if(this.address instanceof Inet6Address) {
			AAAARR a = new AAAARR();
			a.ADDRESS = (Inet6Address)this.address;
			this.addressRR = a;
		} else {
			Util.log("Unknown address type (" + this.address.getClass().getName() + ")", this);
		}
		// queries and probes go to the mDNS group, out of the interface that holds the address
		try {
			// The well-known IPv4 mDNS group; sendMessage addresses every packet to it.
			this.MCGroup = InetAddress.getByName("224.0.0.251");
			this.MCSock = new MulticastSocket(kMulticastPort);
			// Binds outgoing multicast to the interface that owns the host address, so probes and
			// queries leave on the same link the address lives on.
			this.MCSock.setNetworkInterface(NetworkInterface.getByInetAddress(this.address));
		} catch(Exception e) {
			Util.log("Failed to open multicast socket (" + e.getMessage() + ")", this);
		}
	}

	/**
	 * Each call handles at most one event and returns without waiting if none is due, so the
	 * caller must invoke it repeatedly to make progress.
	 */
	@Override
	public void run()
	{
		long now = System.currentTimeMillis();
		Event e = null;

		// Check the event queue and pick up the next event
		synchronized(this.eventQueue) {
			try {
				// first() throws on an empty set instead of returning null, hence the catch that
				// leaves e null.
				e = this.eventQueue.first();
			} catch(NoSuchElementException ex) {
				// ignore
			}
			if(e != null) {
				// An event is removed only once its time has passed; a future event stays queued
				// and e is cleared so nothing below runs.
				if(now >= e.execute_time) {
					this.eventQueue.remove(e);
				} else {
					e = null;
				}
			}
		}

		if(e instanceof QueryEvent) {
			QueryEvent qe = (QueryEvent)e;
			sendMessage(qe.query);
		} else if(e instanceof ProbeEvent) {
			ProbeEvent pe = (ProbeEvent)e;
			if(this.probing) {
				// Traced from a probe queued at time t: it is sent at t, t+250 and t+500 with
				// count 0, 1 and 2, and the last one queues a ProbeEndEvent for t+750, giving
				// three probes 250 ms apart.
				if(pe.count < 2) {
					// re-schedule
					pe.count++;
					// The event was already removed from the TreeSet, so changing its sort key
					// here does not break the set's ordering before it is added back.
					pe.execute_time += 250;
					synchronized(this.eventQueue) {
						this.eventQueue.add(pe);
					}
				} else {
					// schedule the ProbeEndEvent
					ProbeEndEvent pend = new ProbeEndEvent();
					pend.execute_time = pe.execute_time + 250;
					synchronized(this.eventQueue) {
						this.eventQueue.add(pend);
					}
				}
				// send probe
				sendMessage(pe.probe);
			}
		} else if(e instanceof ProbeEndEvent) {
			// Ok, we have probed without conflicts...
			this.probing = false;
			this.probing_done = true;
		}
	}

	/**
	 * Convenience method for sending DNSMessages.
	 * Returns true if succeeded.
	 */
	private boolean sendMessage(DNSMessage msg) {
		int	wr;
		boolean sent = false;
		
		wr = writeToBuffer(msg, this.packetBuffer, 0, this.packetBuffer.length);
		if(wr > 0) {
			DatagramPacket p = new DatagramPacket(this.packetBuffer, wr, this.MCGroup, kMulticastPort);
			try {
				this.MCSock.send(p);
				sent = true;
			} catch(IOException e) {
				Util.log("Failed to send query (" + e.getMessage() + ")", this);
			}
		} else {
			Util.log("Failed to generate query", this);
		}
		return sent;
	}

	/**
	 * Starts searching for the specified service type.
	 */
	public void discover(String service) {
		if(this.queries.contains(service)) {
			return;
		}
		this.queries.add(service);
	
		// String.split drops trailing empty strings, so "_http._tcp.local." gives the same three
		// labels as the form without the final dot.
		String[] tmp = service.split("\\.");
		String[] srv = new String[tmp.length + 1];
		int i = 0;
		for(String s : tmp) {
			srv[i] = tmp[i];
			i++;
		}
		// writeToBuffer walks labels until it meets null, so the extra slot holding null is
		// required.
		srv[i] = null;

		DNSMessage q = getEmptyMessage();
		// getEmptyMessage allocates 20 questions, but only the first is written because QDCOUNT is
		// 1.
		q.header.QDCOUNT = 1;
		q.queries[0].QNAME = srv;
		q.queries[0].QTYPE = 12; // PTR
		q.queries[0].QCLASS = 1; // IN
		QueryEvent pe = new QueryEvent();
		pe.query = q;
		pe.execute_time = System.currentTimeMillis();
		// nextInt(100) yields 0 to 99, so the query is sent 20 to 119 ms after this call.
		pe.execute_time += this.rng.nextInt(100) + 20; // 20ms - 119ms
		synchronized (this.eventQueue) {
			this.eventQueue.add(pe);
		}
	}

	/**
	 * Starts probing for the associated host name and advertised
	 * services by scheduling a probe event.
	 */
	private void startProbing() {
		DNSMessage q = new DNSMessage();
		q.header = new DNSHeader();
		// nextInt(2000) gives an ID from 0 to 1999.
		q.header.ID = rng.nextInt(2000);
		q.header.QR = false;
		q.header.Opcode = 0;
		
		q.header.QDCOUNT = this.advertisedServices.size() + 1;	// +1 for the hostname
		q.header.NSCOUNT = this.advertisedServices.size() * 2 + 1;	// +1 for the hostname; two NSRRs for every service
		q.queries = new DNSQuery[q.header.QDCOUNT];
		q.authority = new DNSResourceRecord[q.header.NSCOUNT];
		for(int i = 0; i < q.header.QDCOUNT; i++) {
			q.queries[i] = new DNSQuery();
		}
		// Only the host's authority record is created here; the service slots take the existing
		// SRV and TXT objects from each AdvertisedService.
		q.authority[0] = new DNSResourceRecord();
	
		// add the queries and add the URCs to the authority section of the probe message
		// add the query for ANY records for this host
		q.queries[0].QNAME = new String[3];
		q.queries[0].QNAME[0] = this.name;
		q.queries[0].QNAME[1] = "local";
		q.queries[0].QNAME[2] = null;
		// 255 asks for any type; QU sets the top bit of the class field when written, so 1 goes
		// out as 0x80 0x01.
		q.queries[0].QTYPE = 255;
		q.queries[0].QCLASS = 1; // IN
		q.queries[0].QU = true; // QU

		// we also add our URC (A or AAAA)
		q.authority[0].NAME = new String[3];
		q.authority[0].NAME[0] = this.name;
		q.authority[0].NAME[1] = "local";
		q.authority[0].NAME[2] = null; // end of domain name
		q.authority[0].TTL = kHostNameTTL;
		if(this.addressRR instanceof ARR) {
			q.authority[0].TYPE = 1;	// A
		} else if(this.addressRR instanceof AAAARR) {
			q.authority[0].TYPE = 28;	// AAAA
		} else {
			Util.log("Unknown address type (" + this.addressRR.getClass().getName() + ")", this);
			return;
		}
		// writeResourceRecord fills RDATA from this object the first time the record is written.
		q.authority[0].RDATA_ = this.addressRR;

		// and then the same for the services
		int qi = 1;
		int ai = 1;
		for(AdvertisedService service : this.advertisedServices) {
			// query for any resource type for this service
			q.queries[qi].QNAME = new String[service.name.length + 1];
			int i = 0;
			for(String s : service.name) {
				q.queries[qi].QNAME[i] = s;
				i++;
			}
			q.queries[qi].QNAME[i] = null;	// end of domain name
			q.queries[qi].QTYPE = 255;		// ANY
			q.queries[qi].QCLASS = 1;		// IN
			q.queries[qi].QU = true;		// QU
			qi++;

			// and include the URCs
			q.authority[ai] = service.SRV;
			ai++;
			q.authority[ai] = service.TXT;
			ai++;
		}

		// finally, schedule the probe event
		ProbeEvent pe = new ProbeEvent();
		pe.execute_time = System.currentTimeMillis();
		// The first probe is sent after a random delay of 0 to 250 ms.
		pe.execute_time += rng.nextInt(251);
		pe.probe = q;
		pe.count = 0;
		// probing is set only after the message is complete, and the method returns earlier for an
		// unknown address type, leaving probing false.
		this.probe_msg = q;
		this.probing = true;
		synchronized (eventQueue) {
			eventQueue.add(pe);
		}
	}

	/**
	 * Looks up the cached records with the same name as the given RR.
	 */
	private void cacheResourceRecord(DNSResourceRecord RR) {
		// Builds the cache key, e.g. labels "host", "local", null become "host.local.".
		StringBuilder sb = new StringBuilder();
		int	i;
		
		for(i = 0; RR.NAME[i] != null; i++) {
			sb.append(RR.NAME[i]).append(".");
		}
		String name = sb.toString();
		
		// check cache for matches
		Collection<Record> records = this.cache.get(name);
		for(Record r : records) {
			// try to find duplicate record
			if(r.RR.TYPE == RR.TYPE && r.RR.RDATA.length == RR.RDATA.length) {
				for(i = 0; i < RR.RDATA.length; i++) {
					// TODO: continue here
				}
			}
		}
	}

	/**
	 * Parses the binary data of a SRV RR.
	 */
	private RRType getSRV(byte[] buffer, int offset, int len, int msg_start) {
		int pos = offset;
		
		SRVRR srvrr = new SRVRR();		

		// fixed length fields
		srvrr.priority = (buffer[pos++] & 0xFF);
		srvrr.priority <<= 8;
		srvrr.priority |= (buffer[pos++] & 0xFF);
		srvrr.weight = (buffer[pos++] & 0xFF);
		srvrr.weight <<= 8;
		srvrr.weight |= (buffer[pos++] & 0xFF);
		srvrr.port = (buffer[pos++] & 0xFF);
		srvrr.port <<= 8;
		srvrr.port |= (buffer[pos++] & 0xFF);

		// variable length field
		String name_[] = new String[this.kMaxLabels];
		int r = parseName(buffer, pos, len, msg_start, name_);
		if(r <= 0) {
			srvrr = null;
		} else {
			StringBuilder sb = new StringBuilder();
			for(int i = 0; name_[i] != null; i++) {
				sb.append(name_[i]).append(".");
			}
			srvrr.target = sb.toString();
		}
		return srvrr;
	}

	/**
	 * Parses the binary data of a PTR RR.
	 */
	private RRType getPTR(byte[] buffer, int offset, int len, int msg_start) {	
		PTRRR ptrrr = new PTRRR();
		String name_[] = new String[this.kMaxLabels];
		
		int r = parseName(buffer, offset, len, msg_start, name_);
		if(r <= 0) {
			ptrrr = null;
		} else {
			StringBuilder sb = new StringBuilder();
			for(int i = 0; name_[i] != null; i++) {
				sb.append(name_[i]).append(".");
			}
			ptrrr.PTRDNAME = sb.toString();
		}
		return ptrrr;
	}

	/**
	 * Parses the binary data of a CNAME RR.
	 */
	private RRType getCNAME(byte[] buffer, int offset, int len, int msg_start) {
		CNAMERR cnamerr = new CNAMERR();
		String name_[] = new String[this.kMaxLabels];
		
		int r = parseName(buffer, offset, len, msg_start, name_);
		if(r <= 0) {
			cnamerr = null;
		} else {
			StringBuilder sb = new StringBuilder();
			for(int i = 0; name_[i] != null; i++) {
				sb.append(name_[i]).append(".");
			}
			cnamerr.CNAME = sb.toString();
		}
		return cnamerr;
	}

	/**
	 * Parses the binary data of a TXT RR.
	 */
	private RRType getTXT(byte[] RDATA) {
		TXTRR txtrr = new TXTRR();
		
		txtrr.TXT_DATA = new String(RDATA);
		return txtrr;
	}

	/**
	 * Parses the binary data of a A RR.
	 */
	private RRType getA(byte[] RDATA) {
		ARR arr = new ARR();
		try {
			arr.ADDRESS = (Inet4Address)InetAddress.getByAddress(RDATA);
		} catch (UnknownHostException | ClassCastException e) {
			// not 4 bytes long
			arr = null;
		}
		return arr;
	}

	/**
	 * Parses the binary data of a AAAA RR.
	 */
	private RRType getAAAA(byte[] RDATA) {
		AAAARR aaaarr = new AAAARR();
		try {
			// kept as an IPv6 address even when it is IPv4-mapped
			aaaarr.ADDRESS = Inet6Address.getByAddress(null, RDATA, -1);
		} catch (UnknownHostException e) {
			aaaarr = null;
		}
		return aaaarr;
	}

	/**
	 * Returns an empty DNSMessage with initialized header object, and 20 query
	 * elements ready to be used with the writeToBuffer(...) method.
	 */
	public DNSMessage getEmptyMessage() {
		DNSMessage msg = new DNSMessage();
		msg.header = new DNSHeader();
		msg.queries = new DNSQuery[20];
		for(int i = 0; i < 20; i++) {
			msg.queries[i] = new DNSQuery();
		}
		return msg;
	}

	/**
	 * Returns the size of the message.
	 * Returns 0 on failure.
	 */
	public int writeToBuffer(DNSMessage msg, byte[] buffer, int offset, int len) {
		int pos = offset;
		int tmp;

		// header
		if(pos + 10 <= len) {
			buffer[pos++] = (byte)((msg.header.ID & 0xFF00) >>> 8);
			buffer[pos++] = (byte)(msg.header.ID & 0x00FF);
			// Flag byte layout: QR in bit 7, Opcode in bits 6 to 3, AA in bit 2, TC in bit 1, RD
			// in bit 0; QR and AA set with Opcode 0 give 0x84.
			tmp = (msg.header.QR ? 1 : 0);
			buffer[pos] = (byte)((tmp << 7) & 0xFF);
			buffer[pos] |= (byte)(((msg.header.Opcode & 0xF) << 3) & 0xFF);
			tmp = (msg.header.AA ? 1 : 0);
			buffer[pos] |= (byte)(((tmp & 0x1) << 2) & 0xFF);
			tmp = (msg.header.TC ? 1 : 0);
			buffer[pos] |= (byte)(((tmp & 0x1) << 1) & 0xFF);
			tmp = (msg.header.RD ? 1 : 0);
			buffer[pos] |= (byte)(tmp & 0x1);
			pos++;
			tmp = (msg.header.RA ? 1 : 0);
			// Second flag byte: RA in bit 7, Z in bits 6 to 4, RCODE in bits 3 to 0.
			buffer[pos] = (byte)((tmp << 7) & 0xFF);
			buffer[pos] |= (byte)(((msg.header.Z & 0x7) << 4) & 0xFF);
			buffer[pos] |= (byte)(msg.header.RCODE & 0xF);
			pos++;
			buffer[pos++] = (byte)((msg.header.QDCOUNT & 0xFF00) >>> 8);
			buffer[pos++] = (byte)(msg.header.QDCOUNT & 0x00FF);
			buffer[pos++] = (byte)((msg.header.ANCOUNT & 0xFF00) >>> 8);
			buffer[pos++] = (byte)(msg.header.ANCOUNT & 0x00FF);
			buffer[pos++] = (byte)((msg.header.NSCOUNT & 0xFF00) >>> 8);
			buffer[pos++] = (byte)(msg.header.NSCOUNT & 0x00FF);
			buffer[pos++] = (byte)((msg.header.ARCOUNT & 0xFF00) >>> 8);
			buffer[pos++] = (byte)(msg.header.ARCOUNT & 0x00FF);
		} else {
			// error, buffer too small for the header
			return 0;
		}

		// questions
		int i;
		// Header counts drive every loop, so each count must not exceed the length of its array.
		for(i = 0; i < msg.header.QDCOUNT; i++) {
			DNSQuery qn = msg.queries[i];
			for(int j = 0; qn.QNAME[j] != null; j++) {
				int l = qn.QNAME[j].length();
				// A label length byte keeps its top two bits for the pointer marker, which limits
				// labels to 63 bytes.
				if(l > 63) {
					// error, label too long
					Util.log("Label too long (" + qn.QNAME[j] + ")", this);
					return 0;
				}
				if(pos + l + 1 > len) {
					// error, buffer too small
					Util.log("Buffer too small to hold the message", this);
					return 0;
				}
				buffer[pos++] = (byte)(l & 0x3F);
				// The length check counts characters while the copy takes bytes, so labels must
				// consist of single-byte characters.
				System.arraycopy(qn.QNAME[j].getBytes(), 0, buffer, pos, l);
				pos += l;
			}
			// Five more bytes are needed: the zero terminator, two for QTYPE and two for QCLASS.
			if(pos + 5 > len) {
				// error, buffer too small for the end of the name, TYPE and CLASS
				Util.log("Buffer too small to hold the message", this);
				return 0;
			}
			buffer[pos++] = 0; // end of domain name
			// TYPE
			buffer[pos++] = (byte)((qn.QTYPE & 0xFF00) >>> 8);
			buffer[pos++] = (byte)(qn.QTYPE & 0x00FF);
			// CLASS (+QU bit)
			buffer[pos] = (byte)(qn.QU ? 0x80 : 0x00);
			buffer[pos++] |= (byte)((qn.QCLASS & 0x7F00) >>> 8); // high order
			buffer[pos++] = (byte)(qn.QCLASS & 0x00FF); // low order
		}

		// answer
		for(i = 0; i < msg.header.ANCOUNT; i++) {
			int k = writeResourceRecord(msg.answer[i], buffer, pos, len);
			if(k <= 0) {
				return 0;
			}
			pos += k;
		}
		// authority
		for(i = 0; i < msg.header.NSCOUNT; i++) {
			int k = writeResourceRecord(msg.authority[i], buffer, pos, len);
			if(k <= 0) {
				return 0;
			}
			pos += k;
		}
		// additional
		for(i = 0; i < msg.header.ARCOUNT; i++) {
			int k = writeResourceRecord(msg.additional[i], buffer, pos, len);
			if(k <= 0) {
				return 0;
			}
			pos += k;
		}
		return (pos - offset);
	}

	/**
	 * Writes the given resource record to the output buffer.
	 * Returns the number of bytes written. Returns 0 on failure.
	 */
	private int writeResourceRecord(DNSResourceRecord RR, byte[] buffer, int offset, int len) {
		int i;
		int pos = offset;
		
		for(i = 0; RR.NAME[i] != null; i++) {
			int l = RR.NAME[i].length();
			if(l > 63) {
				// error, label too long
				Util.log("Label too long (" + RR.NAME[i] + ")", this);
				return 0;
			}
			if(pos + l + 1 > len) {
				// error, buffer too small
				Util.log("Buffer too small to hold the message", this);
				return 0;
			}
			buffer[pos++] = (byte)(l & 0x3F);
			System.arraycopy(RR.NAME[i].getBytes(), 0, buffer, pos, l);
			pos += l;
		}

		if(pos + 11 > len) {
			// error, buffer too small to hold the message
			Util.log("Buffer too small to hold the message", this);
			return 0;
		}
		buffer[pos++] = 0; // end of the domain name

		// TYPE
		buffer[pos++] = (byte)((RR.TYPE & 0xFF00) >>> 8);
		buffer[pos++] = (byte)(RR.TYPE & 0x00FF);

		// CLASS
		buffer[pos++] = (byte)((RR.CLASS & 0xFF00) >>> 8);
		buffer[pos++] = (byte)(RR.CLASS & 0x00FF);

		// TTL
		buffer[pos++] = (byte)((RR.TTL & 0xFF000000L) >>> 24);
		buffer[pos++] = (byte)((RR.TTL & 0x00FF0000L) >>> 16);
		buffer[pos++] = (byte)((RR.TTL & 0x0000FF00L) >>> 8);
		buffer[pos++] = (byte)(RR.TTL & 0x000000FFL);

		// RDATA (built from RDATA_ if missing)
		if(RR.RDATA == null) {
			// The bytes are cached on the record, so later writes and compareTo reuse them;
			// changing RDATA_ afterwards has no effect unless RDATA is reset to null.
			RR.RDATA = RR.RDATA_.getBytes();
		}

		// RDLENGTH
		buffer[pos++] = (byte)((RR.RDATA.length & 0xFF00) >>> 8);
		buffer[pos++] = (byte)(RR.RDATA.length & 0x00FF);

		if(pos + RR.RDATA.length > len) {
			// error, buffer too small to hold the message
			Util.log("Buffer too small to hold the message", this);
			return 0;
		}
		System.arraycopy(RR.RDATA, 0, buffer, pos, RR.RDATA.length);
		pos += RR.RDATA.length;

		return (pos - offset);
	}

	/**
	 * Helper method.
	 * Splits name according to dots and calls the main implementation
	 * of writeName(...).
	 */
	private int writeName(byte[] buffer, int offset, int len, String name) {
		int	i;
		
		if(!name.endsWith(".")) {
			Util.log("writeName(): incorrect domain name (" + name + ")", this);
			return 0;
		}
		i = writeName(buffer, offset, len, name.split("\\."));
		return i;
	}

	/**
	 * Writes the specified domain name to the output buffer at the specified
	 * position.
	 * Returns the number of bytes written. Returns 0 on failure.
	 */
	private int writeName(byte[] buffer, int offset, int len, String[] name) {
		int pos = offset;
		
		for(String s : name) {
			if(s == null) {
				// skip empty slots
				continue;
			}
			if(s.equals("")) {
				continue;
			}
			// assume byte == char
			if((pos + s.length() + 1) > len) {
				// buffer too small!
				Util.log("writeName(): buffer to short", this);
				return 0;
			}
			if(s.length() > 63) {
				// no, no, too long label!
				Util.log("writeName(): label too long (" + s + ")", this);
				return 0;
			}
			byte[] tmp = s.getBytes();
			buffer[pos++] = (byte)(s.length() & 0x3F);
			System.arraycopy(tmp, 0, buffer, pos, s.length());
			pos += s.length();
		}
		buffer[pos++] = 0;
		return (pos - offset);
	}

	/**
	 * Parses the DNS message from the specified input buffer and places
	 * the results in the DNSMessage object.
	 * Returns the number of bytes read. Returns 0 on failure.
	 */
	protected int parseMessage(byte[] buffer, int offset, int len, DNSMessage msg) {
		int pos = offset;
		int parsed;

		// header
		if(msg.header == null) {
			msg.header = new DNSHeader();
		}
		parsed = parseHeader(msg.header, buffer, offset, len);
		if(parsed <= 0) {
			return 0;
		}
		
		pos += parsed;
		if(msg.header.QDCOUNT > 0) {
			if(msg.queries == null || msg.queries.length < msg.header.QDCOUNT) {
				msg.queries = new DNSQuery[msg.header.QDCOUNT];
			}
			for(int i = 0; i < msg.header.QDCOUNT; i++) {
				if(msg.queries[i] == null) {
					msg.queries[i] = new DNSQuery();
				}
				parsed = parseQuery(buffer, pos, len, offset, msg.queries[i]);
				if(parsed <= 0) {
					return 0;
				}
				pos += parsed;
			}
		}
		if(msg.header.ANCOUNT > 0) {
			if(msg.answer == null || msg.answer.length < msg.header.ANCOUNT) {
				msg.answer = new DNSResourceRecord[msg.header.ANCOUNT];
			}
			for(int i = 0; i < msg.header.ANCOUNT; i++) {
				if(msg.answer[i] == null) {
					msg.answer[i] = new DNSResourceRecord();
				}
				parsed = parseResourceRecord(buffer, pos, len, offset, msg.answer[i]);
				if(parsed <= 0) {
					return 0;
				}
				pos += parsed;
			}
		}
		if(msg.header.NSCOUNT > 0) {
			if(msg.authority == null || msg.authority.length < msg.header.NSCOUNT) {
				msg.authority = new DNSResourceRecord[msg.header.NSCOUNT];
			}
			for(int i = 0; i < msg.header.NSCOUNT; i++) {
				if(msg.authority[i] == null) {
					msg.authority[i] = new DNSResourceRecord();
				}
				parsed = parseResourceRecord(buffer, pos, len, offset, msg.authority[i]);
				if(parsed <= 0) {
					return 0;
				}
				pos += parsed;
			}
		}
		if(msg.header.ARCOUNT > 0) {
			if(msg.additional == null || msg.additional.length < msg.header.ARCOUNT) {
				msg.additional = new DNSResourceRecord[msg.header.ARCOUNT];
			}
			for(int i = 0; i < msg.header.ARCOUNT; i++) {
				if(msg.additional[i] == null) {
					msg.additional[i] = new DNSResourceRecord();
				}
				parsed = parseResourceRecord(buffer, pos, len, offset, msg.additional[i]);
				if(parsed <= 0) {
					return 0;
				}
				pos += parsed;
			}
		}
		return (pos - offset);
	}

	/**
	 * The count returned by the inner parseHeader is discarded; for a short buffer the returned
	 * header keeps its default zero fields.
	 */
	private DNSHeader parseHeader(byte[] buffer, int offset, int len) {
		DNSHeader header = new DNSHeader();
		parseHeader(header, buffer, offset, len);
		return header;
	}

	/**
	 * Parses the input message and returns the number of bytes parsed.
	 * The input RR must be initialized.
	 */
	private int parseResourceRecord(byte[] buffer, int offset, int len, int msg_start, DNSResourceRecord RR) {
		int pos = offset;

		if(RR.NAME == null) {
			RR.NAME = new String[kMaxLabels];
		}
		int parselen = parseName(buffer, offset, len, msg_start, RR.NAME);
		if(parselen <= 0) {
			return 0;
		}
		pos += parselen;
		if(pos + 10 > len) {
			// error, not enough room for the fixed data 
			return 0;
		}
		// TYPE
		RR.TYPE = buffer[pos++] & 0xFF;
		RR.TYPE <<= 8;
		RR.TYPE |= buffer[pos++] & 0xFF;
		// CLASS (+ flush cache)
		RR.flush_cache = ((buffer[pos] & 0x80) >> 7) == 1 ? true : false;
		RR.CLASS = buffer[pos++] & 0x7F;
		RR.CLASS <<= 8;
		RR.CLASS |= buffer[pos++] & 0xFF;
		// TTL
		RR.TTL = buffer[pos++] & 0xFF;
		RR.TTL <<= 8;
		RR.TTL |= buffer[pos++] & 0xFF;
		RR.TTL <<= 8;
		RR.TTL |= buffer[pos++] & 0xFF;
		RR.TTL <<= 8;
		RR.TTL |= buffer[pos++] & 0xFF;
		// RDATA length
		int data_len = buffer[pos++] & 0xFF;
		data_len <<= 8;
		data_len |= buffer[pos++] & 0xFF;
		if(pos + data_len > len) {
			// error, not enough room for the variable length fields
			return 0;
		}
		RR.RDATA = new byte[data_len];
		System.arraycopy(buffer, pos, RR.RDATA, 0, data_len);
		// RDATA_
		switch(RR.TYPE) {
		case 1:	// A
			RR.RDATA_ = getA(RR.RDATA);
			break;
		case 5: // CNAME
			// Name-bearing types are decoded from the original buffer at pos so compression
			// pointers resolve against the whole message.
			RR.RDATA_ = getCNAME(buffer, pos, len, msg_start);
			break;
		case 12:  // PTR
			RR.RDATA_ = getPTR(buffer, pos, len, msg_start);
			break;
		case 16: // TXT
			RR.RDATA_ = getTXT(RR.RDATA);
			break;
		case 28: // AAAA
			RR.RDATA_ = getAAAA(RR.RDATA);
			break;
		case 33: // SRV
			RR.RDATA_ = getSRV(buffer, pos, len, msg_start);
		}
		
		return ((pos + data_len) - offset);
	}

	/**
	 * Parses the input message and returns the number of bytes parsed.
	 * The input query must be initialized.
	 */
	private int parseQuery(byte[] buffer, int offset, int len, int msg_start, DNSQuery query) {
		int pos = offset;
		
		if(query.QNAME == null) {
			query.QNAME = new String[this.kMaxLabels];
		}
		int parselen = parseName(buffer, offset, len, msg_start, query.QNAME);
		if(parselen <= 0) {
			return 0;
		}
		pos += parselen;
		if((pos + 4) > len) {
			// error, pkg too short
			return 0;
		}
		// QTYPE
		query.QTYPE = buffer[pos++] & 0xFF;
		query.QTYPE <<= 8;
		query.QTYPE |= buffer[pos++] & 0xFF;
		// QU (top bit of QCLASS)
		query.QU = (buffer[pos] & 0x80) != 0 ? true : false;
		// QCLASS
		query.QCLASS = buffer[pos++] & 0x7F;
		query.QCLASS <<= 8;
		query.QCLASS |= buffer[pos] & 0xFF;

		return ((pos+1) - offset); // last QCLASS byte not yet counted
	}

	/**
	 * Returns the number of bytes parsed, 0 or -1 on failure.
	 * @param msg_start		message start, used for compression pointers
	 * @param name			parsed labels are stored here, terminated by null
	 */
	private int parseName(byte[] buffer, int offset, int len, int msg_start, String[] name) {
		int pos = offset;
		int label_len;
		int name_pos = 0;
		
		while(pos < len) {
			boolean isLabel = (((buffer[pos] >>> 6) & 0x3) == 0 ? true : false);
			boolean isPointer = (((buffer[pos] >>> 6) & 0x3) == 3 ? true : false);
					
			if(!isLabel && !isPointer) {
				Util.log("Malformed name in DNS record.", this);
				return -1; // fatal
			}
			if(isLabel) {
				label_len = (buffer[pos++] & 0xFF);
				if(label_len == 0) {
					// end of domain name
					name[name_pos] = null;
					return (pos - offset);
				}
				if((pos + label_len) > len) {
					// buffer too short
					return 0; // nonfatal
				}
				if(name_pos >= name.length - 1) {
					Util.log("Too many labels in DNS name.", this);
					return -1; // fatal
				}
				// simple and ascii only!
				name[name_pos] = new String(buffer, pos, label_len);
				name_pos++;
				pos += label_len;
			} else if(isPointer) {
				// pointer found
				int ptr_pos = pos;
				if((pos + 2) > len) {
					// buffer too short
					return 0; // nonfatal
				}
				int ptr = buffer[pos++] & 0xFF;
				ptr &= 0x3F;
				ptr <<= 8;
				ptr |= buffer[pos++] & 0xFF;
				// compression pointers may only refer to earlier data in the message
				if((msg_start + ptr) >= ptr_pos || (msg_start + ptr) >= len) {
					// invalid point found
					Util.log("Pointer points to invalid position (" + ptr + ")", this);
					return 0; // nonfatal
				}
				String[] substr = new String[this.kMaxLabels];
				// The target name is parsed into a fresh array and its labels are appended after
				// those already collected.
				int parselen = parseName(buffer, msg_start + ptr, len, msg_start, substr);
				if(parselen <= 0) {
					return 0;
				}
				for(String s : substr) {
					if(s == null) {
						// end of domain name
						break;
					}
					if(name_pos >= name.length - 1) {
						Util.log("Too many labels in DNS name.", this);
						return -1; // fatal
					}
					name[name_pos] = s;
					name_pos++;
				}
				name[name_pos] = null;
				return (pos - offset);
			} else {
				Util.log("Malformed label.", this);
				return -1; // fatal
			}
		}
		return 0; // nonfatal
	}
	
	/**
	 * Needs 12 bytes between offset and len. Counts are assembled big-endian, so bytes 0x00 0x02
	 * give 2.
	 */
	private int parseHeader(DNSHeader header, byte[] buffer, int offset, int len) {
		if(len - offset < 12) {
			return 0;
		}
		header.ID = buffer[offset + 0] & 0xFF;
		header.ID <<= 8;
		header.ID |= buffer[offset + 1] & 0xFF;
		header.QR = ((buffer[offset + 2] & 0xFF) >>> 7) == 1;
		header.Opcode = ((buffer[offset + 2] & 0xFF) >>> 3) & 0xF;
		header.AA = (((buffer[offset + 2] & 0xFF) >>> 2) & 0x1) == 1;
		header.TC = (((buffer[offset + 2] & 0xFF) >>> 1) & 0x1) == 1;
		header.RD = ((buffer[offset + 2] & 0xFF) & 0x1) == 1;
		header.RA = ((buffer[offset + 3] & 0xFF) >>> 7) == 1;
		header.Z = ((buffer[offset + 3] & 0xFF) >>> 4) & 0x7;
		header.RCODE = buffer[offset + 3] & 0xF;
		header.QDCOUNT = buffer[offset + 4] & 0xFF;
		header.QDCOUNT <<= 8;
		header.QDCOUNT |= buffer[offset + 5] & 0xFF;
		header.ANCOUNT = buffer[offset + 6] & 0xFF;
		header.ANCOUNT <<= 8;
		header.ANCOUNT |= buffer[offset + 7] & 0xFF;
		header.NSCOUNT = buffer[offset + 8] & 0xFF;
		header.NSCOUNT <<= 8;
		header.NSCOUNT |= buffer[offset + 9] & 0xFF;
		header.ARCOUNT = buffer[offset + 10] & 0xFF;
		header.ARCOUNT <<= 8;
		header.ARCOUNT |= buffer[offset + 11] & 0xFF;
		return 12;
	}

	/**
	 * Labels "host", "local", null give "host.local."; an array starting with null gives "".
	 */
	private String flattenName(String[] name) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; name[i] != null; i++) {
			sb.append(name[i]).append(".");
		}
		return sb.toString();
	}

	private boolean checkForAnswerConflict(DNSMessage msg) {
		return checkForConflict(msg.answer, msg.header.ANCOUNT);
	}

	/**
	 * Returns true if the supplied message contains an authority section
	 * that conflicts with this host instance.
	 */
	private boolean checkForAuthorityConflict(DNSMessage msg) {
		return checkForConflict(msg.authority, msg.header.NSCOUNT);
	}

	/**
	 * Returns true if the supplied message contains one or more RRs that conflict
	 * with those used to represent this host instance.
	 */
	private boolean checkForConflict(DNSResourceRecord[] records, int count) {
		for(int i = 0; i < count; i++) {
			DNSResourceRecord rr = records[i];
			String[] name = rr.NAME;
			// This compares the array's capacity, not the number of labels in the name.
			if(name.length > 2) {
				if(name[0] != null && name[0].equals(this.name) && "local".equals(name[1])) {
					// found a name conflict on the hostname
					return true;
				}
			}
			// check other services
			synchronized(this.advertisedServices) {
				outer:
				for(AdvertisedService service : this.advertisedServices) {
					if(name.length > service.name.length + 1) {
						if(name[0].equals(this.name)) {
							for(int k = 1; k < name.length; k++) {
								if(!service.name[k].equals(name[k])) {
									continue outer;
								}
							}
							// found a name conflict on one of the service names
							if(name[service.name.length] == null) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns true if the message contains a probe query for this host
	 * instance.
	 */
	public boolean isProbe(DNSMessage msg) {
		for(int i = 0; i < msg.header.QDCOUNT; i++) {
			DNSQuery q = msg.queries[i];
			String[] qname = q.QNAME;
			for(int authIndex = 0; authIndex < msg.header.NSCOUNT; authIndex++) {
				String[] aname = msg.authority[authIndex].NAME;
				int j = 0;
				// skip the matching labels
				while(qname[j] != null && aname[j] != null && qname[j].equals(aname[j])) {
					j++;
				}
				// both names ended at the same label: match
				if(qname[j] == null && aname[j] == null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns 1 if r1 > r2, -1 if r1 < r2, and 0 if they're equal.
	 */
	private int compareLexicographically(DNSResourceRecord[] r1, int numr1, DNSResourceRecord[] r2, int numr2) {
		int res;

		Arrays.sort(r1, 0, numr1);
		Arrays.sort(r2, 0, numr2);
		int max_i = numr1 > numr2 ? numr1 : numr2;
		for(int idx = 0; idx < max_i; idx++) {
			if(idx >= numr1) {
				return -1;
			}
			if(idx >= numr2) {
				return 1;
			}
			res = r1[idx].compareTo(r2[idx]);
			if(res != 0) {
				return res;
			}
		}
		return 0;
	}

	/**
	 * Messages that fail to parse are logged and dropped. A clear QR bit means a query; only
	 * queries seen while probing are checked for authority conflicts.
	 */
	@Override
	public void gotPacket(DatagramSocketThread thread, DatagramPacket packet) {
		byte[] buffer = packet.getData();
		int len = packet.getLength();
		DNSMessage msg = new DNSMessage();

		// TODO: Add reporting for probing and other things
		
		int parselen = parseMessage(buffer, 0, len, msg);
		if(parselen <= 0) {
			Util.log("Couldn't parse incoming message.", this);
			return;
		}
		if(!msg.header.QR) {
			// a query
			if(probing) {
				if(checkForAuthorityConflict(msg)) {
					if(compareLexicographically(this.probe_msg.authority,
							this.probe_msg.header.NSCOUNT, msg.authority, msg.header.NSCOUNT) != 1) {
						// TODO: resolve the conflict
					}						
				}
			}
		} else {
			// a response
			if(probing) {
				// check for early conflicts
				
			}
		}
	}

	@Override
	public void error(DatagramSocketThread thread, String message) {
		
	}

	/**
	 * execute_time is in milliseconds since the epoch, matching System.currentTimeMillis in the
	 * schedulers.
	 */
	private class Event implements Comparable<Event> {
		public long execute_time;
		/**
		 * Breaks ties between equal times, so two distinct events never compare as equal and the
		 * TreeSet keeps both.
		 */
		private final long number = eventCount.getAndIncrement();

		@Override
		public int compareTo(Event e) {
			if(this.execute_time != e.execute_time) {
				return (int)(this.execute_time - e.execute_time);
			}
			return Long.compare(this.number, e.number);
		}
	}
	
	private class QueryEvent extends Event {
		public DNSMessage		query;
	}
	
	private class ProbeEvent extends Event {
		public DNSMessage		probe;
		/**
		 * Counts how many times this probe has been rescheduled; run() stops rescheduling at 2.
		 */
		public int			count = 0;
	}

	private class ProbeEndEvent extends Event {	}
	
	/**
	 * Arrays may be longer than the header counts; only the first QDCOUNT, ANCOUNT, NSCOUNT and
	 * ARCOUNT entries are read or written.
	 */
	public class DNSMessage {
		public DNSHeader			header;
		public DNSQuery[]			queries;
		public DNSResourceRecord[]	answer;
		public DNSResourceRecord[]	authority;
		public DNSResourceRecord[]	additional;
	}

	/**
	 * Fields are plain ints and booleans; writeToBuffer masks each one to its bit width, so larger
	 * values are truncated on output.
	 */
	public class DNSHeader {
		public int			ID;			// 16b
		public boolean		QR;			// 1b
		public int			Opcode;		// 4b
		public boolean		AA;			// 1b
		public boolean		TC;			// 1b
		public boolean		RD;			// 1b
		public boolean		RA;			// 1b
		public int			Z;			// 3b 
		public int 			RCODE;		// 4b
		public int			QDCOUNT;	// 16b
		public int			ANCOUNT;	// 16b
		public int			NSCOUNT;	// 16b		
		public int			ARCOUNT;	// 16b
	}

	/**
	 * QNAME is a label array terminated by null; QU travels as the top bit of the class field.
	 */
	public class DNSQuery {
		public String[]		QNAME;
		public int			QTYPE;		// 16b
		public int			QCLASS;		// 16b
		public boolean		QU;
	}
	
	public class DNSResourceRecord
					implements Comparable<DNSResourceRecord> {
		public String[] 	NAME;
		public RRType		RDATA_;		// resource data
		public boolean		flush_cache;	// bit from the class field
		public int			TYPE;			// 16b
		public int			CLASS;			// 15b
		public long			TTL;			// 32b
		/**
		 * Filled by the parser or lazily from RDATA_ by writeResourceRecord and compareTo.
		 */
		public byte[]		RDATA;			// used internally for parsing and comparisons

		/**
		 * Compares by class, then type, then the raw resource data.
		 */
		@Override
		public int compareTo(DNSResourceRecord RR) {
			// classes
			if(this.CLASS >= RR.CLASS) {
				// A strictly larger class returns here; an equal class falls through to the type
				// comparison.
				if(this.CLASS > RR.CLASS) {
					return 1;
				}
			} else {
				return -1;
			}
			// types
			if(this.TYPE >= RR.TYPE) {
				// Inside the outer check this condition means the types are equal.
				if(this.TYPE <= RR.TYPE) {
					// data
					if(this.RDATA == null) {
						// Both sides may get RDATA filled from RDATA_ here, so comparing can
						// modify either record.
						this.RDATA = this.RDATA_.getBytes();
					}
					if(RR.RDATA == null) {
						RR.RDATA = RR.RDATA_.getBytes();
					}
					// Bytes compare unsigned and a shorter prefix sorts first: 0x0A 0x00 against
					// 0x0A returns 1.
					for(int idx = 0, max_i = (this.RDATA.length > RR.RDATA.length ? this.RDATA.length : RR.RDATA.length);
								idx < max_i; idx++) {
						if(idx >= this.RDATA.length) {
							return -1;
						}
						if(idx >= RR.RDATA.length) {
							return 1;
						}
						if((this.RDATA[idx] & 0xFF) < (RR.RDATA[idx] & 0xFF)) {
							return -1;
						}
						if((this.RDATA[idx] & 0xFF) > (RR.RDATA[idx] & 0xFF)) {
							return 1;
						}
					}
					return 0;
				} else {
					return 1;
				}
			}
			return -1;
		}
	}

	/**
	 * getBytes supplies the raw RDATA written by writeResourceRecord and compared by compareTo.
	 */
	public abstract class RRType {
		public String	type;

		public abstract byte[] getBytes();
	}

	public class TXTRR extends RRType {
		public String	TXT_DATA;

		@Override
		public byte[] getBytes() {
			// Encoded with the platform default charset.
			return TXT_DATA.getBytes();
		}
	}

	public class ARR extends RRType {
		public Inet4Address	ADDRESS;

		@Override
		public byte[] getBytes() {
			// Returns the 4 address bytes in network order.
			return ADDRESS.getAddress();
		}
	}

	public class AAAARR extends RRType {
		public Inet6Address		ADDRESS;

		@Override
		public byte[] getBytes() {
			// Returns the 16 address bytes.
			return ADDRESS.getAddress();
		}
	}

	public class PTRRR extends RRType {
		public String	PTRDNAME;

		@Override
		public byte[] getBytes() {
			return PTRDNAME.getBytes();
		}
	}

	public class SRVRR extends RRType {
		public int		priority;
		public int		weight;
		public int		port;
		public String	target;

		@Override
		public byte[] getBytes() {
			return null; //TODO
		}
	}

	public class CNAMERR extends RRType {
		public String	CNAME;
	
		@Override
		public byte[] getBytes() {
			return null; //TODO
		}
	}

	private class Record {
		public DNSResourceRecord	RR;
		public long					timeout;
	}

	private class AdvertisedService {
		/**
		 * Holds only labels, without a null terminator; startProbing appends the terminator when
		 * it copies them into a question.
		 */
		public String[]				name;			// instance name
		/**
		 * SRV and TXT are placed directly into the authority section of the probe.
		 */
		public DNSResourceRecord	SRV;			// SRV record
		public DNSResourceRecord	TXT;			// TXT record
		public DNSResourceRecord	PTR;			// PTR record
		public int					port;			// port
	}
}
