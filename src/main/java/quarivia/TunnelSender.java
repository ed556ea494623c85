/*
 * Runs a background thread that drains a shared queue of PacketBuffer items and sends them through
 * the owner's TunnelThread. Other threads call enqueue, which appends to pendingPackets and wakes
 * the thread. Each pass of run moves all pending items into sentPackets under the queue's lock. It
 * packs runs of items that share the same owner and id into one payload in sendBuffer, and sends
 * it with sendTimed, which encrypts a copy. Along the way run reports open, closing and start
 * transitions to the owner. It may hold a batch of id 5 items for a short time, sends some id 5
 * payloads twice, and now and then sends a type 15 filler packet. requestStop sets a flag and
 * wakes the thread, which sends what is left and then exits.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TunnelSender extends Thread {

    /**
     * Filled by enqueue from other threads. Its monitor also serves the wait and notify between
     * run, enqueue and wakeWaiters.
     */
    public List pendingPackets = null;
    /**
     * Holds the batch taken from pendingPackets in one pass. run clears it at the end of each send
     * pass, and also at the start of a pass unless the previous pass held its batch back.
     */
    public List sentPackets = null;
    /**
     * Set by requestStop. run then sets finished, so at most one more pass runs before the loop
     * ends.
     */
    boolean stopRequested = false;
    boolean finished = false;
    TunnelUtil owner = null;
    ClientInfo connection = null;
    TunnelThread transport = null;

    /**
     * Set both before and after each send, so between sends it holds the time the last send ended.
     * run's hold-back check needs that end to be under 10 ms ago.
     */
    long lastSendStart = 0; //last tunnel send start time

    /**
     * 2*1024+128 = 2176. When transport.mode2 is 2 or more, this is the packing limit.
     */
    int baseBufferSize = 2*1024+128;
    int chunkSize = 1024;
    boolean running = false;
    /**
     * Receives the packed payload. Its size is 2176+3*1024 = 5248.
     */
    byte[] sendBuffer = new byte[baseBufferSize+(chunkSize*3)];
    /**
     * sendBytes copies each payload here and encrypts it in place, so sendBuffer keeps the plain
     * bytes for a second send.
     */
    byte[] resendBuffer = new byte[baseBufferSize+(chunkSize*3)];
    byte[] tempBuffer = new byte[baseBufferSize+chunkSize];

    /**
     * Counts passes that waited for the send window. It goes up by one per wait while below 50 and
     * is halved on passes that don't wait. Values below 2 lengthen the polls in waitForSendWindow,
     * and values above 10 shorten them.
     */
    int waitCount = 0;
    /**
     * Grows on every waitForSendWindow call. Higher values shorten the poll count there.
     */
    int retryCount = 0;

    /**
     * clientInfo and tunnelThread are read from the owner once, here. If the owner later swaps
     * those fields, this sender keeps the objects it got at construction.
     */
    public TunnelSender(TunnelUtil objOwner) {
        owner = objOwner;
        connection = owner.clientInfo;
        transport = owner.tunnelThread;

        pendingPackets = Collections.synchronizedList(new LinkedList());
        sentPackets = Collections.synchronizedList(new LinkedList());
    }

    /**
     * Sets the stop flag and wakes the sender, also an idle one. Any Throwable is swallowed.
     */
    public void requestStop() {
        try {
            stopRequested = true;
            wakeWaiters();
        } catch (Throwable caught) {}
    }

    /**
     * A notifyAll on the pendingPackets monitor ends run's wait(1000) early, so a stop or new work
     * is seen without waiting out the full second.
     */
    public void wakeWaiters() {
        try {
            if (pendingPackets != null) {
                synchronized (pendingPackets) { pendingPackets.notifyAll(); }
            }
        } catch (Throwable caught) {}
    }

    /**
     * Wraps sendBytes with timing. When traceLevel is above 3 and the send took more than 900 ms
     * without forceNewSock set, it records the delay and logs it. lastSendStart ends up holding
     * the send's end time.
     */
    boolean sendTimed(TunnelConnection oop, int packetType, byte[] payload, int length) {
        boolean rv;
        lastSendStart = owner.now();
        rv=sendBytes(oop, packetType, payload, length);
        if (owner.traceLevel>3)
            if ((owner.now()-lastSendStart)>900 && !transport.forceNewSock)
            {
                owner.lastDelayTime=owner.now();
                owner.log(4,"WARNING, tunnel sender send took " + owner.longToString((owner.now() - lastSendStart)/1000) + " sec for "+owner.intToString(length)+" bytes");
            }
        lastSendStart = owner.now();
        return rv;
    }

    /**
     * Returns false for a null payload, for an encrypt result below 1, or when any Throwable is
     * caught and logged. Otherwise it returns whatever reallySend reports. length must fit
     * resendBuffer (5248 bytes), or arraycopy throws and the catch returns false.
     */
    boolean sendBytes(TunnelConnection oop, int packetType, byte[] payload, int length) {
        boolean rv=false;
        try {
            if (payload==null) {
                return false;
            }
            int encryptedLen = 0;
            long sendStart=owner.now();
            // Cleared before sending, so the delay check below only sees a forceNewSock value set
            // during this send.
            transport.forceNewSock=false;
            // encrypt works in place: a copy is encrypted, so that a payload sent again goes out right
            System.arraycopy(payload, 0, resendBuffer, 0, length);
            encryptedLen = transport.encrypt(resendBuffer, length, 0);
            // A result below 1 from encrypt means nothing is sent. The encrypted copy is then passed
            // on with the length that encrypt returned.
            if (encryptedLen < 1) {
                return false;
            }
            rv=transport.reallySend(oop, packetType, resendBuffer, encryptedLen);

            // A send over 400 ms marks owner.lastDelayTime. That timestamp blocks hold-back and
            // double sends in run for the next 60 seconds.
            if ((owner.now()-sendStart)>400 && !transport.forceNewSock) {
                owner.lastDelayTime=owner.now();
                owner.log(5,"WARNING,delayed oop SendEx " + owner.longToString(owner.now()-sendStart));
            }
        } catch (Throwable caught) {
            owner.logException(2, "senderSend", caught);
        }
        return rv;
    }

    /**
     * Returns false only when the queue is missing. The notifyAll wakes run if it is waiting for
     * work.
     */
    public boolean enqueue(PacketBuffer objBuff) {
        if (pendingPackets==null) {
            return false;
        }
        synchronized (pendingPackets) {
            pendingPackets.add(objBuff);
            pendingPackets.notifyAll();
        }
        return true;
    }

    /**
     * run calls this after a caught Throwable. Both pending and held packets are dropped, not
     * retried.
     */
    void resetQueues() {
        try {
            if (!pendingPackets.isEmpty()) {
                owner.log(5,"EVENT, tunnelsender reset a");
                synchronized (pendingPackets) {
                    pendingPackets.clear();
                }
            }
            if (!sentPackets.isEmpty()) {
                owner.log(5,"EVENT, tunnelsender reset b");
                sentPackets.clear();
            }
        } catch (Throwable caught) {
            owner.logException(3, "SenderReset", caught);
        }
    }

    /**
     * Sums the length fields of held and pending packets. run sets buff.length to 0 once a packet
     * is copied into sendBuffer, so packed items no longer count. If a list shrinks during the
     * loop, the get throws, and the partial sum is logged and returned.
     */
    int queuedBytes() {
        int size = 0;
        int counter = 0;
        int max = 0;
        try {
            if (sentPackets!=null)
                if (!sentPackets.isEmpty()) {
                    max = sentPackets.size();
                    for ( counter=0; counter<max; counter++ )
                        size+=((PacketBuffer)sentPackets.get(counter)).length;
                }
            if (pendingPackets!=null)
                if (!pendingPackets.isEmpty()) {
                    max = pendingPackets.size();
                    for ( counter=0; counter<max; counter++ )
                        size+=((PacketBuffer)pendingPackets.get(counter)).length;
                }
        } catch (Throwable caught) {
            owner.logException(3, "Sender.GetCacheSize", caught);
        }
        return size;
    }

    /**
     * The poll count in waitForSendWindow never exceeds 90, so the 9000 cap here never lowers it.
     */
    boolean waitSendDefault()
    {
        return waitForSendWindow(9000);
    }

    /**
     * Polls transport.canSend every 10 ms, for a count derived from retryCount and waitCount.
     * maxTime caps that count of polls, not milliseconds. Example: on the first call retryCount is
     * 1, which gives 30 polls; waitCount 0 triples it to 90; maxTime 200 leaves 90, so the wait is
     * up to about 900 ms. From the fourth to the tenth call retryCount gives 2, and after that 1.
     * Returns true on canSend, and false early if pending exceeds held by more than 50 packets, or
     * when the polls run out.
     */
    boolean waitForSendWindow(int maxTime) {
        boolean rv = false;
        try {
            int counter = 0;
            retryCount++;

            counter = 2;
            if (retryCount < 2) {
                counter = 30;
            } else if (retryCount < 4) {
                counter = 10;
            } else if (retryCount > 10) {
                counter = 1;
            }

            if (waitCount < 2)
            {
                counter*=3;
                if (counter>100)
                    counter=100;
            }
            else if (waitCount > 10)
            {
                counter/=2;
            }

            // Halving a count of 1 for waitCount above 10 gives 0, so the floor is applied after
            // the halving.
            if (counter<1)
                counter=1;

            if ((maxTime>0) && (counter>maxTime))
                counter=maxTime;

            int index=0;
            for (index = 0; index < counter; index++) {
                sleep(10L);
                if (transport.canSend()) {
                    rv = true;
                    // More than 60 polls is more than about 600 ms of sleeping.
                    if (index>60)
                    {
                        owner.log(5,"EVENT,wait for send a took more then 600 msec " + owner.intToString(index));
                        owner.lastDelayTime=owner.now();
                    }
                    return true;
                }
                // A backlog of more than 50 pending over held packets ends the wait, so the caller
                // goes on with sending instead of letting the queue grow.
                if (pendingPackets.size() > (sentPackets.size() + 50))
                {
                    if (index>60)
                    {
                        owner.log(5,"WARNING,wait for send b took more then 600 msec " + owner.intToString(index));
                        owner.lastDelayTime=owner.now();
                    }
                    return false;
                }
            }
            if (index>60)
            {
                owner.log(5,"WARNING,wait for send c took more then 600 msec " + owner.intToString(index));
                owner.lastDelayTime=owner.now();
            }
        } catch (Throwable caught) {}
        return rv;
    }

    public void run() {
        PacketBuffer buff = null;

        // lastOOP and lastType carry over between passes. The filler send uses lastOOP, the owner
        // of the last payload sent.
        TunnelConnection lastOOP=null;
        int lastType=15;
        int counter = 0;
        // true means the previous pass finished sending. false means its batch is being held back
        // to merge with the next one.
        boolean cached=true;

        int fkCounter=0;
        int fkInterval=0;
        byte[] fakeData=null;

        int step = 1;
        try {
            AppBootstrap.init();
            setName("tunnelsender");
            running = true;

            // Picked once per thread as a byte threshold: hold-back is allowed only while
            // queuedBytes is below it.
            int tempBufferedOnQueue=owner.randomRange(800,1300);

            // Starts at 0 so the first pass fires one of the three owner callbacks. Each callback
            // then fires once per change of state.
            int lastStatus = 0;

            fkCounter=0;
            // The number of qualifying id 5 end-of-pass flushes to wait before the next filler
            // packet.
            fkInterval=owner.randomRange(1,300);
            fakeData=new byte[baseBufferSize + chunkSize];
            // The first 1500 bytes are randomised once. Filler sizes reach at most 1455 bytes, so
            // every byte sent comes from this region.
            for (counter=0; counter<1500; counter++)
                fakeData[counter]=(byte)owner.random.nextInt();
            // These five bytes stay fixed, because the per-send randomisation below starts at
            // offset 6 or later.
            fakeData[0]=2;
            fakeData[1]=31;
            fakeData[2]=67;
            fakeData[3]=81;
            fakeData[4]=70;

            long fkStart=0;
            int fkSize=0;
            int fkOffSet=0;
            int fkStep=0;

            while (!finished) {
                try {

                    long start = 0;

                    // A stop request ends this loop once no packet is pending or held; those
                    // still there are sent first, in this last pass.
                    if (stopRequested) {
                        // finished is set first, so even a pass that still has packets to send is
                        // the last one.
                        finished = true;
                        if (pendingPackets.isEmpty() && cached) {
                            break;
                        }
                    }

                    step = 2;
                    // Example: while isOpen is true and isClosing is false, onOpen fires once.
                    // When isClosing turns true, onClose fires once. When both are false, onStart
                    // fires once.
                    if (((lastStatus != 1) && owner.isOpen() && !owner.isClosing())) {
                        lastStatus = 1;
                        owner.onOpen("ts1");
                    } else if ((lastStatus != 3) && owner.isClosing()) {
                        lastStatus = 3;
                        owner.onClose("ts2");
                    } else if ((lastStatus != 2) && !owner.isOpen() && !owner.isClosing()) {
                        lastStatus = 2;
                        owner.onStart("ts3");
                    }

                    boolean oopWarnShown=false;
                    {
                        // Measures how long taking the queue lock took. More than 400 ms is
                        // logged.
                        long tempStart=owner.now();
                        int idSummary=-1;
                        synchronized (pendingPackets) {

                            if (((owner.now()-tempStart)>400) && !transport.forceNewSock && owner.logLevel>=5)
                            {
                                owner.log(5,"WARNING,delayed oop synchronized list get1 " + owner.longToString(owner.now()-tempStart));
                            }
                            step = 6;
                            // Held packets or a stop request end the wait at once. An idle
                            // sender still passes the status check above once a second.
                            if (pendingPackets.isEmpty() && cached && !stopRequested) {
                                pendingPackets.wait(1000);
                                if (pendingPackets.isEmpty()) {
                                    // An empty queue after the wait goes back to the top, so the
                                    // stop flag and the owner state are checked again.
                                    continue;
                                }
                            }

                            start = owner.now();
                            step = 2501;
                            // When the previous pass held its batch back, those packets stay, and
                            // this pass's pending items are appended after them.
                            if (cached) {
                                sentPackets.clear();
                            }
                            // idSummary summarises the ids moved in this round: -1 means none
                            // seen, 2 means all id 5, 0 means none id 5, and 1 means mixed. For
                            // example, ids 5,5 give 2; 5,7 give 1; 7,7 give 0. It picks the wait
                            // cap and gates the caching path.
                            idSummary=-1;
                            for (counter=0; counter<pendingPackets.size(); counter++) {
                                buff = (PacketBuffer) pendingPackets.get(counter);

                                if (buff.id==5) {
                                    if (idSummary==-1)
                                        idSummary=2;
                                    else if (idSummary==0)
                                        idSummary=1;
                                } else {
                                    if (idSummary==-1)
                                        idSummary=0;
                                    else if (idSummary==2)
                                        idSummary=1;
                                }
                                sentPackets.add(buff);
                            }
                            step = 2502;
                            // Copying and clearing under one lock means no item enqueued in
                            // between is lost.
                            pendingPackets.clear();
                        }
                        if (((owner.now()-start)>400) && !transport.forceNewSock)
                        {
                            // Over 800 ms sets oopWarnShown. For the rest of this pass, id 5 and 6
                            // packets are then dropped instead of sent late.
                            if (!oopWarnShown && ((owner.now()-start)>800))
                                oopWarnShown=true;
                            owner.lastDelayTime=owner.now();
                            if (owner.logLevel>=5)
                                owner.log(5,"WARNING,delayed oop synchronized list get2 " + owner.longToString(owner.now()-start));
                        }

                        int bufferCount=sentPackets.size();
                        // An empty batch counts as "none id 5", so the default wait and no
                        // hold-back apply.
                        if (bufferCount<1) {
                            idSummary=0;
                        }

                        step = 2503;
                        // Waits only while waitCount is below 50 and fewer than 30 packets are
                        // held. The wait cap is chosen by idSummary: 200 polls when all ids are 5,
                        // 400 when mixed, and the default otherwise.
                        if (( waitCount<50) && !transport.canSend() && (sentPackets.size()<30)) {
                            step = 2504;
                            if (owner.logLevel>=5)
                                owner.log(5,"WARNING, waiting for tunnel send state");
                            waitCount++;
                            if (idSummary==2) {
                                waitForSendWindow(200);
                            } else if (idSummary==1) {
                                waitForSendWindow(400);
                            } else {
                                waitSendDefault();
                            }
                        } else if (waitCount>0) {
                            // Halving lets waitCount decay, for example 40, 20, 10, 5, over passes
                            // where the sender can send.
                            waitCount/= 2;
                        }
                        step = 2505;
                        // The lastDelayTime check passes when no delay was ever recorded, when the
                        // last one is at least 60 s old, or when the clock went backwards. The
                        // check on a negative time since lastSendStart also guards against a clock
                        // that went back.
                        if ((owner.getBandwidth() >= owner.bandwidthLimit) //Bandwidth is very useable
                            && (idSummary==2)//Priority buffered
                            && !(bufferCount>20) // At most 20 packets in buffer
                            && (lastSendStart!=0)
                            && ((owner.now()-lastSendStart) < 10) //Send is very fast atm
                            && ((owner.now()-lastSendStart) >= 0) //Send is very fast atm
                            && (queuedBytes() < tempBufferedOnQueue)
                            && ((owner.lastDelayTime==0) || ((owner.now()-owner.lastDelayTime)>=60000) || ((owner.now()-owner.lastDelayTime)<0))
                            && !stopRequested
                        )
                        {
                            step = 2506;
                            // With cached false, the next pass skips the sentPackets.clear and does
                            // not wait, so the held packets are sent together with any packets
                            // enqueued meanwhile.
                            cached=false;
                            if (owner.logLevel>=9)
                                owner.log(9,"EVENT, kkkkkk caching on send " + owner.intToString(queuedBytes()));
                            // After 3 ms the next pass neither waits nor clears sentPackets.
                            owner.pause(3L);
                            continue;
                        }

                        //Loop thrue whole send queue, and pack rtp packets
                        //As many a possable in one payload
                        step = 7;
                        // The number of bytes packed into sendBuffer so far.
                        int tempSize = 0;
                        cached=true;
                        // Records whether any payload was flushed inside the loop. The random
                        // extra send at the end of the pass is allowed only when none was.
                        boolean sentInLoop=false;

                        for (counter = 0; counter < bufferCount; counter++) {
                            step = 8;

                            buff = (PacketBuffer) sentPackets.get(counter);

                            step = 8001;
                            // A null entry is logged and skipped. It does not break the run being
                            // packed.
                            if (buff == null) {
                                step = 9;
                                if (owner.logLevel>=4)
                                    owner.log(4,"WARNING, sender buff null");
                            } else {
                                step = 8002;
                                // After a big delay in this pass, id 5 and 6 packets are dropped
                                // rather than sent.
                                if (oopWarnShown && ((buff.id == 5) || (buff.id == 6))) {
                                    if (owner.logLevel>=9)
                                        owner.log(9,"WARNING, skip rtp on bigdelay");
                                } else {
                                    step = 8003;
                                    // The packed payload is flushed before the current packet is
                                    // appended when any of these holds: the owner or id changes,
                                    // double sending is on for id 5 (so each id 5 packet goes out
                                    // alone), or adding this packet would pass the size limit. The
                                    // limit is maxPacketSize with 8 bytes of room for mode2 below
                                    // 2, and baseBufferSize (2176) with 12 bytes of room for mode2
                                    // of 2 and above.
                                    if ((tempSize > 0) && ((lastOOP!=buff.owner) || (lastType!=buff.id) || (((owner.doubleSendMode>0) && (lastType == 5))) || ((transport.mode2<2) && (buff.length+tempSize)+8 > owner.maxPacketSize) || ((transport.mode2>=2) && (buff.length+tempSize)+12 > (baseBufferSize)))) {
                                        step = 8004;
                                        start = owner.now();
                                        sentInLoop=true;
                                        // The result of sendTimed is ignored here. sentBytes grows
                                        // by tempSize even when the send failed.
                                        sendTimed(lastOOP, lastType, sendBuffer, tempSize);
                                        if ((owner.now()-start)>400 && !transport.forceNewSock)
                                        {
                                            if (!oopWarnShown && ((owner.now()-start)>800))
                                                oopWarnShown=true;
                                            owner.lastDelayTime=owner.now();
                                            if (owner.logLevel>=5)
                                                owner.log(5,"WARNING,delayed oop sender Send1 " + owner.longToString(owner.now()-start));
                                        }

                                        owner.sentBytes += tempSize;

                                        step = 8005;
                                        // sendBuffer still holds the plain payload, so the same
                                        // bytes go out a second time. This applies only to id 5
                                        // payloads of 21 to 610 bytes, with no delay recorded in
                                        // the last 60 s.
                                        if ((owner.doubleSendMode>0) && (lastType == 5) && (tempSize > 20) && (tempSize < 611) && ((owner.lastDelayTime==0) || ((owner.now()-owner.lastDelayTime)>60000) || ((owner.now()-owner.lastDelayTime)<0))) {
                                            step = 8006;
                                            start = owner.now();
                                            if (owner.traceLevel >= 10)
                                                owner.log(9,"EVENT,tttttuuuuu double send b");
                                            sendTimed(lastOOP, lastType, sendBuffer, tempSize);
                                            if ((owner.now()-start)>400 && !transport.forceNewSock) {
                                                if (!oopWarnShown && ((owner.now()-start)>800))
                                                    oopWarnShown=true;
                                                owner.lastDelayTime=owner.now();
                                                if (owner.logLevel>=5)
                                                    owner.log(5,"WARNING,delayed oop sender Send2 " + owner.longToString(owner.now()-start));
                                            }
                                        }
                                        else if ((owner.doubleSendMode<1) && (transport.enableTricks>=100) && (owner.extraSendBlock<1) && (lastType == 5) && (tempSize > 20) && (tempSize < 611) && (transport.mode2<=5) && (transport.burstMode>0) && (transport.getBackoffDelay()>1400) && (owner.randomRange(0,100)>(93)
                                                         || ((transport.burstMode>1) && (owner.randomRange(0,100)>(85)))) && ((owner.lastDelayTime==0) || ((owner.now()-owner.lastDelayTime)>60000) || ((owner.now()-owner.lastDelayTime)<0))
                                            && pendingPackets.isEmpty())
                                        {
                                            step = 8007;
                                            start = owner.now();
                                            if (owner.traceLevel >= 10)
                                                owner.log(9,"EVENT,tttttuuuuu double send c");
                                            sendTimed(lastOOP, lastType, sendBuffer, tempSize);
                                            if ((owner.now()-start)>400 && !transport.forceNewSock) {
                                                if (!oopWarnShown && ((owner.now()-start)>800))
                                                    oopWarnShown=true;
                                                owner.lastDelayTime=owner.now();
                                                if (owner.logLevel>=5)
                                                    owner.log(5,"WARNING,delayed oop sender Send2 " + owner.longToString(owner.now()-start));
                                            }
                                        }

                                        // Reset so the current packet starts a new payload.
                                        tempSize = 0;
                                    }
                                    step = 8008;
                                    lastOOP=buff.owner;
                                    lastType=buff.id;
                                    // Each packed packet after the first is preceded by two
                                    // separator bytes. Example: packets of 100 and 50 bytes pack
                                    // to 152 bytes.
                                    if (tempSize > 0) {
                                        step = 8009;
                                        sendBuffer[tempSize]=0x2;
                                        tempSize++;
                                        sendBuffer[tempSize]=0x1E;
                                        tempSize++;
                                    }
                                    step = 8010;
                                    System.arraycopy(buff.data, 0, sendBuffer, tempSize, buff.length);
                                    tempSize+=buff.length;
                                    // Zeroed once copied, so queuedBytes stops counting this
                                    // packet.
                                    buff.length=0;
                                    // A packet queued for more than 900 ms also sets oopWarnShown.
                                    // That drops later id 5 and 6 packets in this pass, and the
                                    // final flush if it is id 5 or 6.
                                    if (!oopWarnShown && ((owner.now()-buff.createdTime)>900))
                                    {
                                        step = 8011;
                                        oopWarnShown=true;
                                        owner.lastDelayTime=owner.now();
                                        if (owner.logLevel>=5)
                                            owner.log(5,"WARNING,delayed oop for buff item a " + owner.longToString(owner.now()-buff.createdTime) + " " + owner.intToString(bufferCount));
                                    }
                                }
                            }
                        }
                        step = 8012;
                        // The last payload is still in sendBuffer after the loop and is sent here,
                        // unless it is id 5 or 6 after a big delay.
                        if (tempSize > 0)
                        { //Dont forcefully resend old data on a bad connection
                            if (!oopWarnShown || ((lastType!=5) && (lastType!=6))) {
                                step = 8013;
                                start = owner.now();

                                sendTimed(lastOOP, lastType, sendBuffer, tempSize);
                                if ((owner.now()-start)>400 && !transport.forceNewSock)
                                {
                                    if (!oopWarnShown && ((owner.now()-start)>800))
                                        oopWarnShown=true;
                                    owner.lastDelayTime=owner.now();
                                    if (owner.logLevel>=5)
                                        owner.log(5,"WARNING,delayed oop sender Send3 " + owner.longToString(owner.now()-start));
                                }
                                // As in the loop, the byte count grows whether or not the send
                                // succeeded.
                                owner.sentBytes += tempSize;

                                // With double sending on, the last id 5 payload is duplicated
                                // too, as those flushed inside the loop were.
                                if ((owner.doubleSendMode>0) && (lastType == 5) && (tempSize > 20) && (tempSize < 611) && ((owner.lastDelayTime==0) || ((owner.now()-owner.lastDelayTime)>60000) || ((owner.now()-owner.lastDelayTime)<0))) {
                                    step = 8014;
                                    start = owner.now();
                                    if (owner.traceLevel >= 10)
                                        owner.log(9,"EVENT,tttttuuuuu double send e");
                                    sendTimed(lastOOP, lastType, sendBuffer, tempSize);
                                    if ((owner.now()-start)>400 && !transport.forceNewSock) {
                                        if (!oopWarnShown && ((owner.now()-start)>800))
                                            oopWarnShown=true;
                                        owner.lastDelayTime=owner.now();
                                        if (owner.logLevel>=5)
                                            owner.log(5,"WARNING,delayed oop sender Send2 " + owner.longToString(owner.now()-start));
                                    }
                                }
                                else if (!sentInLoop && (owner.doubleSendMode<1) && (transport.enableTricks>=100) && (owner.extraSendBlock<1) && (lastType == 5) && (tempSize > 20) && (tempSize < 611) && (transport.mode2<=5) && (transport.burstMode>0) && (transport.getBackoffDelay()>1400) && (owner.randomRange(0,100)>(93)
                                                 || ((transport.burstMode>1) && (owner.randomRange(0,100)>(85)))) && ((owner.lastDelayTime==0) || ((owner.now()-owner.lastDelayTime)>60000) || ((owner.now()-owner.lastDelayTime)<0))
                                    && pendingPackets.isEmpty())
                                {
                                    step = 8015;
                                    start = owner.now();
                                    if (owner.traceLevel >= 10)
                                        owner.log(10,"EVENT,tttttuuuuu double send f");
                                    sendTimed(lastOOP, lastType, sendBuffer, tempSize);
                                    if ((owner.now()-start)>400 && !transport.forceNewSock)
                                    {
                                        if (!oopWarnShown && ((owner.now()-start)>800))
                                            oopWarnShown=true;
                                        owner.lastDelayTime=owner.now();
                                        if (owner.logLevel>=5)
                                            owner.log(5,"WARNING,delayed oop sender Send2 " + owner.longToString(owner.now()-start));
                                    }
                                }
                                else if ((lastType == 5) && !oopWarnShown && (transport.enableTricks>=70) && ((owner.lastDelayTime==0) || ((owner.now()-owner.lastDelayTime)>60000) || ((owner.now()-owner.lastDelayTime)<0)) && pendingPackets.isEmpty()) {
                                    // Occasionally send a filler packet of random size
                                    step = 8016;
                                    // Counts qualifying flushes. The equality test works because
                                    // fkCounter resets to 0 and fkInterval is always at least 1.
                                    fkCounter++;
                                    if (fkCounter == fkInterval)
                                    {
                                        step = 8400;
                                        fkCounter = 0;
                                        // Higher enableTricks give shorter intervals. Burst mode 0
                                        // multiplies the interval by 6, and burst mode 1 by 3.
                                        // Example: enableTricks 100 with burst mode 1 gives 1 to
                                        // 14 times 3.
                                        if (transport.enableTricks>=110)
                                            fkInterval=owner.randomRange(1,8);
                                        else if (transport.enableTricks>=100)
                                            fkInterval=owner.randomRange(1,14);
                                        else if (transport.enableTricks>=85)
                                            fkInterval=owner.randomRange(1,20);
                                        else
                                            fkInterval=owner.randomRange(1,30);
                                        if (transport.burstMode<1)
                                            fkInterval*=6;
                                        else if (transport.burstMode<2)
                                            fkInterval*=3;
                                        step = 8401;
                                        fkOffSet=5;
                                        // The size roll mostly picks 1 to 14 bytes. Above 78 it
                                        // picks 690 to 1450 bytes, above 95 anything from 1 to
                                        // 1450, and below 4 from 1 to 100.
                                        int sizeRoll=owner.randomRange(1,100);
                                        if (sizeRoll>95)
                                            fkSize=owner.randomRange(1,1450);
                                        else if (sizeRoll>78)
                                            fkSize=owner.randomRange(690,1450);
                                        else if (sizeRoll<4) // Rarely send hardly any data
                                            fkSize=owner.randomRange(1,100);
                                        else
                                            fkSize=owner.randomRange(1,14);
                                        step = 8402;
                                        // A nonzero mode2 overrides both rolls, with small fillers
                                        // at an interval of up to 80.
                                        if (transport.mode2!=0) {
                                            fkSize=owner.randomRange(1,14);
                                            fkInterval=owner.randomRange(1,80);
                                        }

                                        // With more than one active stream and mode2 below 2, a
                                        // random roll may add a 0 or 1 ms sleep before the filler
                                        // goes out.
                                        if ((transport.activeStreams>1) && (owner.randomRange(0,100)>(100-16)) && (transport.mode2<2) && pendingPackets.isEmpty()) {
                                            step = 8403;
                                            if (owner.randomRange(0,100)>50) {
                                                if (owner.traceLevel >= 9)
                                                    owner.log(10,"EVENT,tttttuuuuu send fk packet delayed " + (1) +" " + owner.intToString(fkSize));
                                                Thread.sleep(1);
                                            }
                                            else
                                            {
                                                if (owner.traceLevel >= 9)
                                                    owner.log(10,"EVENT,tttttuuuuu send fk packet delayed " + (0) +" " + owner.intToString(fkSize));
                                                Thread.sleep(0);
                                            }
                                        }
                                        else
                                            if (owner.traceLevel >= 9)
                                                owner.log(10,"EVENT,tttttuuuuu send fk packet " + owner.intToString(fkSize));
                                        step = 807;
                                        fkStart=owner.now();
                                        // fkOffSet is rerolled here, so the 5 set above never
                                        // takes effect. Every step bytes from offset 6 to 10 up to
                                        // the roll size are rerandomised, so no two fillers
                                        // repeat.
                                        fkOffSet=owner.randomRange(6,10);
                                        fkStep=owner.randomRange(1,20);
                                        for (int fkPos=fkOffSet; fkPos<fkSize; fkPos+=fkStep)
                                            fakeData[fkPos]=(byte)owner.random.nextInt();
                                        // Example: a size roll of 1450 gives 1455 bytes sent, and
                                        // a roll of 1 gives 6.
                                        fkSize+=5;
                                        // The filler goes out as type 15 to the owner of the last
                                        // payload.
                                        sendTimed(lastOOP, 15, fakeData, fkSize);
                                        step = 8405;

                                        if ((owner.now()-fkStart)>400 && !transport.forceNewSock) {
                                            step = 8407;
                                            if (!oopWarnShown && ((owner.now()-fkStart)>800))
                                                oopWarnShown=true;
                                            owner.lastDelayTime=owner.now();
                                            if (owner.logLevel>=5)
                                                owner.log(5,"WARNING,delayed oop sender Send5 " + owner.longToString(owner.now()-fkStart));
                                        }
                                    }
                                }
                            }
                        }
                        step = 8018;
                        // Held packets are dropped here, because every one of them has been packed
                        // or skipped in this pass.
                        sentPackets.clear();
                        step = 16;
                    }
                } catch (Throwable caught) {
                    // step tells which stage failed. Unless stopping, the thread pauses 20 ms.
                    // Both queues are then emptied, so the packets in flight are lost and the loop
                    // goes on.
                    owner.logException(3, "tsenderthread " + owner.intToString(step), caught);
                    if (!stopRequested) {
                        owner.pause(20L);
                    }
                    resetQueues();

                    try {
                        sentPackets.clear();
                    } catch (Throwable caught2) {

                    }
                }
            }
            // Called again after the loop, so the stop flag is set and waiters are woken even when
            // the loop ended some other way.
            requestStop();
        } catch (Throwable caught) {
            TunnelUtil.logFatal("FATALCATCH: jhfsd56gf");
        }

        // running stays true for the thread's whole life and is cleared here, after both normal
        // exit and a fatal catch.
        running = false;
    }
}
