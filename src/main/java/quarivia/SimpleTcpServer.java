/*
 * Thread that offers a line-based command channel on a local TCP port, serving one client at a
 * time. listen binds the first free port from a series and starts the thread. run accepts clients
 * one after another and gathers lines into a command until an empty line, then passes it to a
 * CommandHandler together with this server, which can answer through send. markStopped sets the
 * closing flag, tested between lines; close also resets port to 0 and closes the sockets so a
 * blocked accept or read ends.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 *
 * @hide
 */
public class SimpleTcpServer extends Thread {

    TunnelUtil phone = null;
    Endpoint config = null;
    ServerSocket serverSocket = null;
    Socket clientSocket = null;
    
    PrintWriter writer = null;
    BufferedReader reader = null;
    CommandHandler commandHandler = null;
    
    /**
     * The port actually bound, or 0 when there is none; run and send both treat 0 as stopped.
     */
    int port = 0;
    /**
     * Tested by run before accepting and after each line, so on its own it does not interrupt an
     * accept or read that is already blocked.
     */
    boolean closing = false;

    public static final int LOG_EVENT = 5;
    public static final int LOG_ERROR = 4;
    
    int defaultLevel = LOG_EVENT;

    public SimpleTcpServer(TunnelUtil ph, Endpoint cfg) {
        this.phone = ph;
        config = cfg;
    }

    /**
     * Tries cport, cport + 2, ... cport + 58, which is 30 ports, and keeps the first that binds.
     * The thread starts even when none bound; run then sees port 0, leaves its loop and calls
     * close. Returns the bound port, or 0.
     */
    public int listen(int cport) {
        try {
            port = 0;
            for (int n = cport; n < cport + 60; n += 2) {
                try {
                    serverSocket = new ServerSocket(n);
                    port = n;
                    phone.log(LOG_EVENT, "EVENT,simpletcp listen on "+ TunnelUtil.intToString(port));
                    break;
                } catch (Throwable t1) {
                    phone.logException(LOG_ERROR, "(SimpleTCP) listen", t1);
                }
            }
            closing = false;
            start();
        } catch (Throwable t) {
           phone.logException(LOG_ERROR, "(SimpleTCP) init", t);
           close();
        }
        return port;
    }

    /**
     * Only sets flags; the sockets stay open until run notices and calls close.
     */
    public void markStopped() {
        closing = true;
        port = 0;
    }
    
    /**
     * Each resource is closed in its own try, so one failure does not keep the others open; port 0
     * afterwards makes send return false and ends run's loop.
     */
    public void close() {
        phone.log(LOG_EVENT, "EVENT,simpletcp close");
        try {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable t2){}
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable t2){}
            }
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                } catch (Throwable t1){}
            }
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Throwable t1){}
            }
        } catch (Throwable t){}
        try {
            writer = null;
            reader = null;
            clientSocket = null;
            serverSocket = null;
            port = 0;
        } catch (Throwable t1){}
    }

    /**
     * Returns false when not listening, when no client has connected yet, or when the writer has
     * hit an error; cmd is written as is, with no line ending added.
     */
    public boolean send(String cmd) {
        try {
            if (port >= 1 && writer != null) {
                writer.write(cmd);
                writer.flush();
                return !writer.checkError();
            }
        } catch (Throwable t) {
            phone.logException(LOG_ERROR, "(SimpleTCP) send", t);
        }
        return false;
    }

    @Override
    public void run() {
        try {
            try {
                if (closing) {
                    return;
                }
                phone.trace("tcp333");
                AppBootstrap.init();
                String s = "";
                String command = "";
                while (!closing) {
                    try {
                        if (port < 1) {
                            break;
                        }
                        // Only one client is held: the previous connection is closed before
                        // waiting for the next.
                        if (clientSocket != null) {
                            clientSocket.close();
                        }
                        clientSocket = serverSocket.accept();
                        if (clientSocket == null) {
                            TunnelUtil.pause(1000);
                            continue;
                        }
                        writer = new PrintWriter(clientSocket.getOutputStream(), true);
                        reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                        if (writer == null || reader == null) {
                            TunnelUtil.pause(1000);
                            continue;
                        }
                        phone.log(defaultLevel, "EVENT,simpletcp client connected from "+ clientSocket.getRemoteSocketAddress().toString());
                        s = "";
                        command = "";
                        // Lines are joined with no separator, so the lines "a" and "b" followed by
                        // an empty line hand "ab" to the handler; an empty line with nothing
                        // pending adds nothing.
                        while ((s = reader.readLine()) != null) {
                            // a command ends at an empty line
                            if (s.length() == 0 && command.length() > 0) {
                                // Created on first use and reused for all later commands and
                                // clients.
                                if (commandHandler == null) {
                                    commandHandler = new CommandHandler(phone, null);
                                }
                                commandHandler.handle(this, command);
                                command = "";
                            } else {
                                command += s;
                            }
                            if (closing) {
                                break;
                            }
                        }
                    } catch (Throwable t2) {
                        // An error with one client, including accept failing after close, is
                        // logged and the loop goes round again, where port 0 or closing ends it.
                        phone.logException(LOG_ERROR, "(SimpleTCP) runInner", t2);
                    }
                }
            } catch (Throwable t) {
                phone.logException(LOG_ERROR, "(SimpleTCP) runExtern", t);
            }
            // Reached whenever the loop ends, so the sockets are released here.
            close();
        } catch (Throwable tt) {
            TunnelUtil.logFatal("FATALCATCH: SimpleTCP.runex");
        }
    }
}
