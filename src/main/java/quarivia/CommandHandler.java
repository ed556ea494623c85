/*
 * Parses a command of up to three comma-separated parts, runs it, and answers with a line. The
 * answer goes over the command server connection, or into the window when no server is given.
 * NATCHECK reuses or starts the phone's NatChecker and waits up to 20 seconds for it. UPLOAD
 * starts an uploader thread after answering, OGG encodes in the caller's thread, and EXIT answers
 * before shutting the phone down. A throwable from any of these is logged and answered as ERROR.
 */
package quarivia;

/**
 * Runs one command NAME,arg,... from the command server or the window and answers one line.
 */
public class CommandHandler {

    TunnelUtil phone = null;
    quarivia_2 form = null;

    public CommandHandler(TunnelUtil phone, quarivia_2 form) {
        this.phone = phone;
        this.form = form;
    }

    public void handle(SimpleTcpServer server, String cmd) {
        // A split limit of 3 keeps commas inside the third part, so "OGG,a,b,c" gives args[2] =
        // "b,c"; the name is upper-cased, so "natcheck" works too.
        String[] args = cmd.trim().split(",", 3);
        String name = args[0].toUpperCase();
        try {
            if (name.equals("NATCHECK")) {
                NatChecker check = phone.natThread;
                if (check == null) {
                    check = new NatChecker(phone);
                    phone.natThread = check;
                    check.start();
                }
                // join returns at once if the checker has already finished. Otherwise it waits at
                // most 20 s, and the answer then reports whatever NAT state exists so far.
                check.join(20000);
                String addresses;
                // Locks the list the same way addPublicAddress does, so the join does not run
                // while the checker is adding an address.
                synchronized (phone.publicAddresses) {
                    addresses = String.join(";", phone.publicAddresses);
                }
                answer(server, "NAT," + phone.natState + "," + phone.publicIp + "," + phone.publicPort + "," + addresses);
            } else if (name.equals("UPLOAD") && args.length > 1) {
                HttpUploader upload = args.length > 2 ? new HttpUploader(args[2], args[1], "", phone) : new HttpUploader(args[1], "");
                answer(server, "UPLOAD,started," + args[1]);
                upload.start();
            } else if (name.equals("OGG") && args.length > 2) {
                boolean done = new OggEncoder().encodeToOgg(args[1], args[2]);
                answer(server, "OGG," + (done ? 1 : 0) + "," + args[2]);
            } else if (name.equals("EXIT")) {
                // The answer is sent before shutdown closes the command server; after that it
                // could not be delivered.
                answer(server, "EXIT,1");
                phone.shutdown();
            } else {
                answer(server, "ERROR," + cmd);
            }
        } catch (Throwable t) {
            phone.logException(3, "command " + name, t);
            answer(server, "ERROR," + t);
        }
    }

    /**
     * Every answer is logged at level 5, then written with CRLF to the server, or shown in the
     * window when server is null; with neither, it is only logged.
     */
    void answer(SimpleTcpServer server, String line) {
        phone.log(5, "EVENT,command answer " + line);
        if (server != null) {
            server.send(line + "\r\n");
        } else if (form != null) {
            form.showLine(line);
        }
    }
}
