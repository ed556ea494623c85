/*
 * Runs as its own thread to learn the public UDP address and port that outside servers see, and
 * whether that mapping stays the same across servers. It binds a UDP socket on a port taken from a
 * ranked list of known ports. It may first wait briefly for Mediaench to initialise, then sends
 * probe packets and parses replies of the form "... is ip:port;...". Every result goes into fields
 * of the shared TunnelUtil: natState is 1 while working, 3 when no port could be bound and 2 once
 * probing ends, and natFailed marks that no usable reply came.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Detects the public UDP address and the NAT behaviour.
 */
public class NatChecker extends Thread {
   
    InetAddress address = null;
    /**
     * Receives every result; checkNat reads and writes its fields without a null check, so it must
     * be set before run.
     */
    TunnelUtil phone = null;
    /**
     * Set by cancel() from another thread; the bind and probe loops test it between steps so they
     * stop early.
     */
    boolean cancelled = false;
    /**
     * Kept in a field so cancel() can close it; closing makes a pending send or receive throw,
     * which ends the probe.
     */
    DatagramSocket socket = null;
    /**
     * Static, so when true it skips the wait for Mediaench in every checker, not just one.
     */
    static boolean skipWait = false;
    
    public NatChecker(TunnelUtil phone) {
       setName("Natcheck");
       this.phone = phone;
    }
    
    /**
     * natTimer holds the start time while the check runs and is set to 1 afterwards, with
     * natThread cleared, so the owner can tell the check has finished; any throwable is swallowed
     * and the thread ends quietly.
     */
    @Override
    public void run() {
        try {
            AppBootstrap.init();
            if (phone != null) {
                phone.natTimer = TunnelUtil.now();
            }
            checkNat();
            if (phone != null) {
                phone.natTimer = 1;
                phone.natThread = null;
            }
        } catch (Throwable t) {
        }
    }
    
    /**
     * May be called from another thread at any time: the flag stops the loops, and closing the
     * socket ends a receive that would otherwise wait out its 1200 ms timeout.
     */
    public void cancel() {
        try {
            cancelled = true;
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Throwable t) {
        }
    }
    
    public void checkNat() {
        // ok starts true, so an early return after a failed bind, or an exception before probing
        // begins, leaves natFailed unset; it is set false just before the probe loop and turns
        // true on the first usable reply.
        boolean ok = true;
        try {
            socket = null;
	        try {
	            // natState 1 marks the check as running.
	            phone.natState = 1;
	            String lastServer = "";
	            String natTrace = "";
	            int bindPort = 0;
	            int bindFlag = 0;
	            // The port comes from the first source that applies: a random port when randomPort
	            // is set, then a mapped or UPnP port above 70 (the mapped one only if not the
	            // excluded value), the last bound port above 1024, then any positive mapped, UPnP,
	            // saved or public port, and otherwise a random port. bindFlag records which branch
	            // won and is logged as byf.
	            if (phone.randomPort) {
	                bindPort = phone.randomRange(10000, 20000);
	                bindFlag = 1;
	            } else if (phone.mappedPort > 70 && phone.mappedPort != 16100) {
	                bindPort = phone.mappedPort;
	                bindFlag = 2;
	            } else if (phone.upnpPort > 70) {
	                bindPort = phone.upnpPort;
	                bindFlag = 3;
	            } else if (phone.lastBindPort > 1024 ) {
	                bindPort = phone.lastBindPort;
	                bindFlag = 4;
	            } else if (phone.mappedPort > 0 && phone.mappedPort != 16100 ) {
	                bindPort = phone.mappedPort;
	                bindFlag = 5;
	            } else if (phone.upnpPort > 0) {
	                bindPort = phone.upnpPort;
	                bindFlag = 6;
	            } else if (phone.savedPort > 0) {
	                bindPort = phone.savedPort;
	                bindFlag = 7;
	            } else if (phone.publicPort > 0) {
	                bindPort = phone.publicPort;
	                bindFlag = 8;
	            } else {
	                // Ports up to 63000 are drawn only when fullRange or preferHighPorts is set;
	                // otherwise the range is 10000 to 20000.
	                if (phone.fullRange || TunnelUtil.preferHighPorts) {
	                    bindPort = phone.randomRange(10000, 63000);
	                    bindFlag = 9;
	                } else {
	                    bindPort = phone.randomRange(10000, 20000);
	                    bindFlag = 10;
	                }
	                if ((bindPort % 2) != 0) {
	                    bindPort++;
	                }
	            }
	            // Every chosen port is rounded up to even, so 15001 becomes 15002 and the bind
	            // loop below tries only even ports.
	            if ((bindPort % 2) != 0) {
                    bindPort++;
                }
	            boolean haveBind = false;
	            // Tries at most 15 even ports, bindPort through bindPort + 28; starting at 15002
	            // that is 15002, 15004, ... 15030. A failed bind is logged, and the next port is
	            // tried unless cancelled.
	            for (int bc = bindPort; bc < bindPort + 30; bc += 2){
		            try {
		                socket = new DatagramSocket(bc);
		                phone.log(3, "EVENT,udp nat bind to port " + TunnelUtil.intToString(bc) + " (byf: "+ TunnelUtil.intToString(bindFlag) +")");                 
		                haveBind = true;
		                bindPort = bc;
		                break;
		            } catch (Throwable t) {
		                phone.logException(3, "udp nat bind", t);
		                if (cancelled) {
		                    break;
		                }
	                }
	            }
	            // With no bound port, natState 3 reports the failure and nothing else in phone
	            // changes.
	            if (haveBind == false) {
	                socket = null;
	                phone.natState = 3;
	                return;
	            }
	            
	            // Kept as lastBindPort so the next check reuses this port when no mapped or UPnP
	            // port above 70 is known.
	            phone.bindPort = bindPort;
	            phone.lastBindPort = bindPort;
	            
	            try {
		            // Mediaench is set up only when the level is above zero and the phone allows
		            // it. The stored fail count decides the wait. At 17 or more, mediaenchWaitMs
		            // is set to 0. From 4 upward, no wait is done. Below 4, the loop polls every
		            // 100 ms until initState reaches 2 or mediaenchWaitMs has passed, so 3000 ms
		            // means at most 30 polls.
		            if (TunnelUtil.mediaenchLevel > 0 && phone.canUseMediaench()) {
		                long startTime = TunnelUtil.now();
		                phone.mediaench = new Mediaench(phone, 0, true);
		                int fc = phone.getStatInt("stat_mediaenchfailcount", 0);
		                boolean flg = true;
		                if (fc >= 17) {
		                    phone.mediaenchWaitMs = 0;
		                }
		                if (phone.mediaenchWaitMs > 0 && !skipWait) {
	                        if (fc >= 4) {
	                           // ok, give a break..
	                        } else {
			                    int ii = phone.mediaenchWaitMs / 100;
			                    for (int i = 0; i < ii; i++) {
			                        if (TunnelUtil.now() - startTime > phone.mediaenchWaitMs) {
			                            break;
			                        }
			                        if (phone.mediaench.initState >= 2) {
			                            break;
			                        }
			                        if (flg) {
			                            flg = false;
			                            phone.log(4, "EVENT,waiting for mediaench to load and init");
			                        }
			                        TunnelUtil.pause(100);
								}
		                    }
	                    }
		                // An initState of 5 or more counts as success and resets the fail count; a
		                // failure raises it by one, but the stored count stops at 7.
		                if (phone.mediaench.initState >= 5) {
		                    phone.log(4, "EVENT,mediaench upnp ok " + TunnelUtil.intToString(phone.mediaench.initState)+ " " + TunnelUtil.intToString(Mediaench.upnpStatus));
		                    if (fc > 0) {
		                        phone.setStatInt("stat_mediaenchfailcount", 0);
		                    }
		                } else {
		                    phone.log(4, "EVENT,mediaench upnp fail " + TunnelUtil.intToString(phone.mediaench.initState)+ " " + TunnelUtil.intToString(Mediaench.upnpStatus));
		                    if (fc < 7) {
		                        phone.setStatInt("stat_mediaenchfailcount", fc+1);
		                    }
		                }
		            }
	            } catch (Throwable tt) {
	               phone.logException(2, "upnp nat ", tt);
	            }
	            
	            // The same probe packet goes to every server; replies longer than 1550 bytes are
	            // dropped below, so the 1600-byte buffer is never filled.
	            byte dgp[] = TunnelUtil.probePacket("GG2");
	            byte buff[] = new byte[1600];
	            long startTime = TunnelUtil.now();
	            
	            // Each receive waits at most 1200 ms, and a timeout just moves on to the next
	            // round.
	            socket.setSoTimeout(1200);
	            ok = false;
	            // The NAT server name is looked up once from the domain and replaced by a fixed
	            // fallback address when the lookup does not give a valid IP.
	            if (phone.natServer.length() < 1) {
	                phone.natServer = phone.resolveName("mnt." + phone.domain);
	                if (!phone.isValidIp(phone.natServer)) {
	                    phone.natServer = "203.0.113.2";
	                }
	            }
	            // Up to five rounds, each sending probes and reading one reply; the loop also ends
	            // when cancelled, when shutting down, or once 10 seconds have passed since probing
	            // began.
	            for (int tt = 0; tt < 5 && !cancelled; tt++) {
	                // When serverHostA is configured, every round probes it, and serverHostB as
	                // well if set, each on its own fixed port; otherwise the built-in servers are
	                // used.
	                if (TunnelUtil.serverHostA.length() > 1) {
			            DatagramPacket dp = new DatagramPacket(dgp, dgp.length, InetAddress.getByName(TunnelUtil.serverHostA), 44446);
			            socket.send(dp);
			            if (TunnelUtil.serverHostB.length() > 1) {
				            dp = new DatagramPacket(dgp, dgp.length, InetAddress.getByName(TunnelUtil.serverHostB), 44447);
				            socket.send(dp);
			            }
	                 } else {
	                    boolean insend = false;
	                    DatagramPacket dp;
	                    // skip the server that answered last
	                    if (!lastServer.equals(phone.natServer)) {
	                        insend = true;
	                        dp = new DatagramPacket(dgp, dgp.length, InetAddress.getByName(phone.natServer), 44446);
	                        socket.send(dp);
	                    }
	                    // The second fixed server is probed unless it answered last; in that case
	                    // the third is tried from the third round on (tt > 1), again unless it
	                    // answered last. If no probe went out this round, there is nothing new to
	                    // ask and the loop ends.
	                    if (!lastServer.equals("203.0.113.1")) {
	                        insend = true;
	                        dp = new DatagramPacket(dgp, dgp.length, InetAddress.getByName("203.0.113.1"), 44447);
	                        socket.send(dp);
	                    } else if (tt > 1 && !lastServer.equals("203.0.113.2")) {
	                        insend = true;
	                        dp = new DatagramPacket(dgp, dgp.length, InetAddress.getByName("203.0.113.2"), 44447);
	                        socket.send(dp);
	                    }
	                    if (!insend) {
	                        break;
	                    }
	                }
	                if (cancelled) break;
	                DatagramPacket dp2 = null;
	                try {
	                    dp2 = new DatagramPacket(buff, buff.length);
	                    socket.receive(dp2);
	                } catch (Throwable t) {
	                    dp2 = null;
	                }
	                if (cancelled) break;
	                if (phone.shuttingDown) {
	                    break;
	                }
	                if (TunnelUtil.now() - startTime > 10000) {
	                   break;
	                }
	                // Any non-empty datagram refreshes lastReceive, even one that is then dropped
	                // as too long.
	                if (dp2 != null) {
	                    if (dp2.getLength() > 0) {
	                        phone.lastReceive = TunnelUtil.now();
	                    }
	                    if (dp2.getLength() > 1550) {
	                        continue;
	                    }
		                // An empty datagram is ignored, but once 5 seconds have passed since
		                // probing began it ends the loop.
		                if (dp2.getLength() < 1) {
		                    if (TunnelUtil.now() - startTime > 5000) {
		                        break;
		                    }
		                    TunnelUtil.pause(1);
		                    continue;
		                }
		                
		                // ok turns true for any reply that reaches here, even one that cannot be
		                // parsed; tsa, the sender's address key, identifies which server answered.
		                ok = true;
		                String tsa = phone.addressKey(dp2.getAddress());
		                String sa = TunnelUtil.bytesToString(dp2.getData(), 0, dp2.getLength());
		                int i = sa.indexOf(" is ");
		                if (i > 0) {
		                    // For a reply containing "is H:40000;k1=...", sip is H and sport is
		                    // 40000; a reply lacking ":" or ";" after " is " throws, which ends
		                    // probing through the catch below.
		                    String sp = sa.substring(i + 4);
		                    String sip = sp.substring(0, sp.indexOf(":"));
		                    String sport = sp.substring(sp.indexOf(":") + 1, sp.indexOf(";"));
                         
		                    // the reply may carry the current year and month
                            int ki = sp.indexOf(";k1= ");
                            // The k1 value goes through decodeDate to year-month text and is
                            // applied only when both parts parse and fall inside the accepted
                            // ranges; the next date check is then set 5 to 186 seconds ahead, and
                            // any parse error is ignored.
                            if (ki > 0) {
                                try {
                                 String sd = sp.substring(ki + 5, sp.indexOf(";k2="));

                                 sd = phone.decodeDate(sd);
                                 int yy = TunnelUtil.parseIntOr(sd.substring(0, sd.indexOf("-")), 0);
                                 int mm = TunnelUtil.parseIntOr(sd.substring(sd.indexOf("-") + 1), 99);
                                 if (yy > 2012 && yy < 2060 && mm >= 0 && mm < 14) {
                                    // we got a correction in date/time
                                    phone.year = yy;
                                    phone.month = mm;
                                    phone.nextDateCheck = TunnelUtil.now() + 1000 * phone.randomRange(5, 186);
                                 }
                                } catch (Throwable t) {
                                }
                            }
		                    
		                    String the_public = phone.resolveHost(sip, 10, false);
		                    int port = TunnelUtil.parseIntOr(sport, 0);
		                    // The reported address must be longer than 3 characters, must not
		                    // start with 0, must not be loopback or all zeros, and must pass
		                    // isValidIp, with a positive port.
		                    if (port > 0 && the_public.length() > 3 && the_public.charAt(0) != '0' && !the_public.equals("127.0.0.1") && !the_public.equals("0.0.0.0") && phone.isValidIp(the_public)) {
		                        phone.addPublicAddress(the_public);
		                        // Probing stops with natFlag 0 in three cases: natType is not
		                        // positive, the reply matches the already known public ip and
		                        // port, or natType is at most 2 and the public port differs from
		                        // the bound port.
		                        if (TunnelUtil.natType <= 0
		                                || (port == phone.publicPort && the_public.equalsIgnoreCase(phone.publicIp))
		                                || (TunnelUtil.natType <= 2 && port != bindPort)) {
		                            phone.log(3, "EVENT,udp nat not simmetric. local: "+phone.localIp() + ":" + TunnelUtil.intToString(bindPort) + " public: "+the_public+":"+port);
		                            phone.natFlag = 0;
		                            break;
		                        }
		                        // The mapping is accepted when natType is above 1, or when a
		                        // second, different server reports the same ip:port as the first
		                        // (natTrace). With natType 1 and a public port equal to bindPort,
		                        // the first reply is only recorded, and a later round must confirm
		                        // it from another server.
		                        if (TunnelUtil.natType > 1
		                                || (lastServer.length() > 0 && !lastServer.equals(tsa) && natTrace.equals(the_public + ":" + TunnelUtil.intToString(port)))) {
		                            phone.log(3, "EVENT,udp nat detected public: " + the_public + ":" + TunnelUtil.intToString(port) + " (private: "+phone.localIp() + ":" + TunnelUtil.intToString(bindPort)+")");
		                            // Known values are kept. publicIp is set only while shorter
		                            // than 4 characters. publicPort is set only while below 4, and
		                            // only when natType is above 3 or the bound port is the mapped
		                            // port. natFlag 1 marks that something was learned here.
		                            if (phone.publicIp.length() < 4) {
		                                phone.publicIpHint = the_public;
		                                phone.publicIp = the_public;
		                                phone.natFlag = 1;
		                            }
		                            if (phone.publicPort < 4 && (TunnelUtil.natType > 3 || bindPort == phone.mappedPort)) {
		                                phone.publicPortHint = port;
		                                phone.publicPort = port;
		                                phone.natFlag = 1;
		                            }
		                            // A non-random port that worked is saved, so later checks can
		                            // reuse it when nothing ranked higher is known.
		                            if (!phone.randomPort) {
		                                phone.savedPort = bindPort;
		                            }
		                            phone.addPublicAddress(the_public);
		                            phone.addPublicAddress(the_public + ":" + TunnelUtil.intToString(port));
		                            break;
		                        }
                                // First, unconfirmed reply: with natType above 2 the public ip is
                                // still taken if unknown; the reply and its server are then
                                // remembered so the next round can compare and skip that server.
                                if (TunnelUtil.natType > 2 && phone.publicIp.length() < 4) {
                                    phone.publicIp = the_public;
                                    phone.addPublicAddress(the_public);
                                    phone.natFlag = 1;
                                }
		                        natTrace = the_public + ":" + TunnelUtil.intToString(port);
		                        phone.log(3, "EVENT,udp nat from first server " + natTrace);
		                        lastServer = tsa;
		                    }
		                }
	                }
	            }
	            // Set whenever probing ends without an exception, whether or not a mapping was
	            // found.
	            phone.natState = 2;
            } catch (Throwable t) {
               phone.logException(2, "udp nat ", t);
               // An error message containing this fragment of an access-denied text sets
               // portDenied.
               if (t != null && t.getMessage() != null)  {
                  if (t.getMessage().indexOf("cess deni") > 0) {
                      phone.portDenied = true;
                  }
               }
            }
            // Closing here on both the normal and the exception path releases the bound port
            // before the thread ends.
            if (socket != null)
               socket.close();
            socket = null;
        } catch (Throwable t) {
           phone.logException(2, "udp nat ", t);
           if (t != null && t.getMessage() != null)  {
              if (t.getMessage().indexOf("cess deni") > 0) {
                  phone.portDenied = true;
              }
           }
        }
        try {
            // natFailed is raised only when probing began but no usable reply arrived.
            if (!ok) {
                phone.natFailed = true;
            }
        } catch (Throwable t) {
        }
    }

}
