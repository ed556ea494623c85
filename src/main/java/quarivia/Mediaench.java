/*
 * Wraps a native media library that is loaded once on a background thread, and exposes it as Java
 * methods for UPnP port mapping, speech processing, audio capture and audio playback. The
 * constructor may start the thread; run calls loadNative, which tries system, local-path and web
 * or cache loading in an order set by the owner, then calls GInit and GetVersion and raises
 * initState and the static loadState through the stages. The wrappers check initState, and often
 * version, before any native call, and most hold the per-instance lock around it. Capture and
 * playback wrappers update TunnelUtil's static fail counters, which isAudioUsable reads; shutdown
 * sets stopRequested, which ends the thread's idle loop and skips any later download, and calls
 * GDestroy.
 */
package quarivia;

/**
 * The thread does one job: run performs the native load, then idles until stopRequested becomes
 * true.
 */
public class Mediaench extends Thread
{

    /**
     * Used for logging, configuration, file checks and address handling; log tolerates null here,
     * but the other methods dereference it directly.
     */
    TunnelUtil owner = null;
    /**
     * Static and volatile, so one shutdown call is seen by every instance's run loop and by
     * loadLibFromWeb, which checks it before opening a network connection.
     */
    static volatile boolean stopRequested = false;
    /**
     * Shared by all instances, unlike initState; the constructor reads it to decide whether to
     * start the loader thread, and isReady and isAudioUsable read it; loadNative and shutdown set
     * it together with initState.
     */
    static int loadState = 0; //0:not loaded 1:started loading 2:load failed 3:pass 1 of init 4:fully loaded 5:upnp set

    /**
     * Per-instance gate for the wrappers: speech calls need 3 (GInit returned), audio calls need 4
     * (version at least 2), and UPnP, device lists and disableCommDevice also need version at
     * least 5.
     */
    int initState = 0;
    /**
     * Clamped to zero or more by the constructor, and appended to the versioned cache file name in
     * loadLibFromWeb.
     */
    int variant = 0;
    /**
     * Created in the constructor before the thread starts; the wrappers synchronize on it so
     * native calls made through this instance do not overlap.
     */
    public Object lock = null;
    /**
     * Set from GetVersion(0) in loadNative; it stays 0 until then, so every check for version at
     * least 5 fails before the load.
     */
    int version = 0;
    /**
     * checkUpnp only does work while this is negative, and it sets it to 0 before trying, so the
     * mapping is attempted at most once per process even if that attempt throws.
     */
    public static int upnpStatus = -1; //-1:unknown 0:failed 1:successful
    /**
     * Set by checkVolume on its first call that passes the initState gate, so later calls return
     * early unless volumeLevel is 2 or more.
     */
    static boolean volumeChecked = false;

    /**
     * Each native entry point takes an id; loadNative, checkVolume and shutdown pass 0.
     */
    public static native int  GInit(int id,int level);
    public static native int  GDestroy(int id);
    public static native int  GetVersion(int id);
    public static native int  GDisableCommDevice(int id);


    public static native int GUPNP(int id,int port,int flags);
    public static native int GGetUPNPExtIp(int id,byte[] ip);

    //speech processing operations
    public static native int  GMizuSpeexInit(int id,int a,int b,int c,int d,int e,float f, int g,int h);
    public static native int  GMizuSpeexDestroy(int id);
    public static native int  GMizuSpeexProcess(int id,byte[] a,int b,byte[] c,int d);

    public static native int GAudioCheckVolume(int id);

    //audio recorder operations
    public static native int  GAudioRecInit(int id,byte[] a,int b,int c,int d);
    public static native int  GAudioRecOpen(int id);
    public static native int GAudioRecClose(int id);
    public static native int GAudioRecRead(int id,byte[] buffer,int a,int length);
    public static native int GAudioRecDevList(int id,byte[] buffer,int length);

    //audio player operations
    public static native int  GAudioPlayInit(int id,byte[] a,int b,int c,int d);
    public static native int  GAudioPlayOpen(int id);
    public static native int GAudioPlayClose(int id);
    public static native int GAudioPlayWrite(int id,byte[] buffer, int length);
    public static native int GAudioPlayGetQueue(int id);
    public static native int GAudioPlayDevList(int id,byte[] buffer,int length);

    /**
     * Returns 0 when initState is below 4 or version below 5, or when the native call throws (the
     * exception is logged); otherwise returns the native result.
     */
    public int disableCommDevice(int id)
    {
        try
        {
            if(initState < 4 || version < 5) return 0;
            synchronized(lock)
            {
                return GDisableCommDevice(id);
            }
        }
        catch(Throwable t)
        {
            owner.logException(3,"mediaench.DisableCommDevice",t);
        }
        return 0;
    }

    //tries the upnp port mapping once and picks up the external address reported by the router
    public int checkUpnp()
    {
        try
        {
            //already checked
            if(upnpStatus >= 0) return -1;

            // No mapping is attempted before at least one connection exists; upnpStatus stays -1,
            // so a later call can still try.
            if(TunnelUtil.connCount < 1)
            {
                return -1;
            }

            if(initState < 4 || version < 5)
            {
                return -1;
            }

            int port = owner.getUpnpPort();
            if(port < 7)
            {
                //disabled using upnp
                return -1;
            }

            // Marked as attempted before the native call, so a failure or an exception still
            // blocks a second attempt.
            upnpStatus = 0;
            int retCode = upnpAssign(0,port,0);
            // Any positive return is treated as success; 0 also comes back from upnpAssign when
            // the gate fails or the call throws.
            if(retCode > 0)
            {
                upnpStatus = 1;
                owner.log(4,"EVENT,upnp port assigment succeed " + TunnelUtil.intToString(retCode));
                //map the neighbouring ports as well
                upnpAssign(0,port + 2,0);
                upnpAssign(0,port + 4,0);
                upnpAssign(0,port + 6,0);
            }
            else
            {
                owner.log(4,"EVENT,upnp port assigment failed " + TunnelUtil.intToString(retCode));
            }

            //get public ip address behind router
            String extIp = getUpnpExtIp(0);
            //format is 0.0.0.0
            if((extIp != null)  && (extIp.length() > 3) && (extIp.charAt(0) != '0') && !extIp.equals("127.0.0.1") && !extIp.equals("0.0.0.0"))
            {
                // Before this point the reported address is rejected if it is null, shorter than
                // four characters, starts with '0', or is the loopback or all-zero address. Then
                // the owner must classify it as public; externalIp is only updated when it is not
                // a local address, while setExternalAddress is called in both cases.
                if(owner.isPublicIp(extIp))
                {
                    if (!owner.isLocalAddress(extIp))
                    {
                        owner.externalIp = extIp;
                    }
                    owner.setExternalAddress(extIp);
                }

            }
        }
        catch(Throwable t)
        {
            owner.logException(3,"mediaench.CheckUPNP",t);
        }
        return upnpStatus;
    }

    /**
     * Returns 0 when the library is not at stage 4 with version at least 5, or when the native
     * call throws; otherwise returns the native result unchanged.
     */
    public int upnpAssign(int id,int port,int flags)
    {
        try
        {
            if(initState < 4 || version < 5) return 0;
            synchronized(lock)
            {
                return GUPNP(id,port,flags);
            }
        }
        catch(Throwable t)
        {
            owner.logException(3,"mediaench.GUPNP",t);
        }
        return 0;
    }

    /**
     * The native call fills the 90-byte buffer and returns the number of bytes used; only bytes 0
     * to len are decoded. Each failure path returns an empty string rather than null, so checkUpnp
     * can call length on the result.
     */
    public String getUpnpExtIp(int id)
    {
        try
        {
            if(initState < 4 || version < 5) return "";
            byte[] ip = new byte[90];
            int len = 0;
            synchronized(lock)
            {
                len = GGetUPNPExtIp(id,ip);
            }
            if(len <= 0)
            {
                return "";
            }

            String ret = TunnelUtil.decodeIpBytes(ip,0,len);
            if(ret == null) return "";

            return ret;
        }
        catch(Throwable t)
        {
            owner.logException(3,"mediaench.GetUPNPExtIp",t);
        }
        return "";
    }

    /**
     * Needs only stage 3, so it works after GInit even if the version check never raised the state
     * to 4. There is no try block here, so a native error reaches the caller; below stage 3 it
     * returns 0.
     */
    public int speexInit(int id,int a,int b,int c,int d,int e,float f,int g,int h)
    {
        if(initState < 3) return 0;

        synchronized(lock)
        {
            return GMizuSpeexInit(id,a,b,c,d,e,f,g,h);
        }
    }

    /**
     * Same stage-3 gate as speexInit; returns 0 when not initialized and passes any exception to
     * the caller.
     */
    public int speexDestroy(int id)
    {
        if(initState < 3) return 0;

        synchronized(lock)
        {
            return GMizuSpeexDestroy(id);
        }
    }

    /**
     * Forwards both buffers and their int arguments as given; nothing is checked here apart from
     * the stage-3 gate.
     */
    public int speexProcess(int id,byte[] a,int b,byte[] c,int d)
    {
        if(initState < 3) return 0;

        synchronized(lock)
        {
            return GMizuSpeexProcess(id,a,b,c,d);
        }
    }

    /**
     * Returns -7 when the library is below stage 4, which callers can tell apart from 0. The
     * device name is converted with TunnelUtil.stringToBytes and passed together with its byte
     * length.
     */
    public int audioRecInit(int id,String a,int b,int c)
    {
        if(initState < 4) return -7;

        byte[] b2 = TunnelUtil.stringToBytes(a,true);

        synchronized(lock)
        {
            int ret = GAudioRecInit(id, b2,b2.length, b, c);

            // After a successful init, and only when commBusy is not positive and version is at
            // least 5, the comm device is disabled by calling the native entry point directly
            // while the lock is still held.
            if((TunnelUtil.commBusy <= 0) && (ret > 0) && (version >= 5))
            {
                GDisableCommDevice(id);
            }

            //mark the recorder as failed
            if (ret <= 0)
            {
                // Adding 100 puts recFailCount far above the limit of 30 in isAudioUsable, so
                // audio stays unusable until a successful read resets the count to 0.
                TunnelUtil.recFailCount +=  100;
            }

            return ret;
        }
    }

    /**
     * Returns 0 below stage 4; a failed open is counted the same way as a failed init.
     */
    public int audioRecOpen(int id)
    {
        if(initState < 4) return 0;

        synchronized(lock)
        {
            int ret = GAudioRecOpen(id);

            //mark the recorder as failed
            if (ret <= 0)
            {
               TunnelUtil.recFailCount +=  100;
            }
            
            return ret;
        }
    }

    /**
     * Returns 0 below stage 4; otherwise returns the native result without changing any counter.
     */
    public int audioRecClose(int id)
    {
        if(initState < 4) return 0;

        synchronized(lock)
        {
            return GAudioRecClose(id);
        }
    }

    /**
     * Each positive read resets recFailCount to 0 and each other result adds 1, so 31 failed reads
     * in a row make isAudioUsable return false. A null buffer or a stage below 4 returns 0 without
     * changing the count.
     */
    public int audioRecRead(int id,byte[] buffer,int a,int length)
    {
        try
        {
            if(initState < 4) return 0;
            if(buffer == null) return 0;

            synchronized(lock)
            {
                int ret = GAudioRecRead(id, buffer, a, length);
                if(ret > 0)
                {
                    TunnelUtil.recFailCount = 0;
                }
                else
                {
                    TunnelUtil.recFailCount ++;
                }

                return ret;
            }
        }
        catch(Throwable t)
        {
            owner.logException(3,"mediaench.AudioRec_Read",t);
        }
        return 0;
    }

    /**
     * The buffer holds 9000 bytes but the native call is told 8192; only the returned count of
     * bytes is decoded. Returns an empty string below stage 4 or version 5, on a non-positive
     * count, on a null decode or on an exception.
     */
    public String audioRecDevList(int id)
    {
        try
        {
            if(initState < 4 || version < 5) return "";

            byte[] a = new byte[9000];

            int ret = 0;
            synchronized(lock)
            {
                ret = GAudioRecDevList(id,a,8192);
            }

            if(ret <= 0) return "";

            String s = TunnelUtil.decodeDevList(a,0,ret);
            if(s == null) return "";

            return s;
        }
        catch(Throwable t)
        {
            owner.logException(3,"mediaench.AudioRecDevList",t);
        }
        return "";
    }

    /**
     * Unlike audioRecInit, this returns 0 rather than -7 when the library is below stage 4.
     */
    public int audioPlayInit(int id,String a,int b,int c)
    {
        if(initState < 4) return 0;

        byte[] b2 = TunnelUtil.stringToBytes(a,true);

        synchronized(lock)
        {
            int ret = GAudioPlayInit(id, b2, b2.length, b, c); 

            //mark the player as failed
            if (ret <= 0)
            {
                // Adding 100 puts playFailCount above the limit of 5 in isAudioUsable until a
                // successful write resets it.
                TunnelUtil.playFailCount += 100;
            }

            return ret;
        }
    }

    /**
     * Returns 0 below stage 4; a failed open adds 100 to playFailCount, as a failed init does.
     */
    public int audioPlayOpen(int id)
    {
        if(initState < 4) return 0;

        synchronized(lock)
        {
            int ret = GAudioPlayOpen(id);

            //mark the player as failed
            if (ret <= 0)
            {
                TunnelUtil.playFailCount +=  100;
            }

            return ret;
        }
    }

    /**
     * Returns 0 below stage 4; otherwise returns the native result without changing any counter.
     */
    public int audioPlayClose(int id)
    {
        if(initState < 4) return 0;

        synchronized(lock)
        {
            return GAudioPlayClose(id);
        }
    }

    /**
     * Accepts lengths 1 to 2999. A length outside that range is logged and returns 0 without
     * calling native code and without changing playFailCount. Each positive write resets the
     * counter and each other result adds 1, so six failed writes in a row make isAudioUsable
     * return false.
     */
    public int audioPlayWrite(int id,byte[] buffer,int length)
    {
        try
        {
            if(initState < 4) return 0;

            if(length < 1 || length >= 3000)
            {
                log(5,"ERROR, audio write buffer size is " + TunnelUtil.intToString(length));
                return 0;
            }

            synchronized(lock) 
            {
                int ret = GAudioPlayWrite(id, buffer, length);
                if(ret > 0)
                {
                    TunnelUtil.playFailCount = 0;
                }
                else
                {
                    TunnelUtil.playFailCount ++;
                }

                return ret;
            }
        }
        catch(Throwable t)
        {
            owner.logException(3,"mediaench.AudioPlay_Write",t);
        }
        return 0;
    }

    /**
     * Returns -1 below stage 4 or when the native call throws, so callers can tell it apart from
     * an empty queue of 0.
     */
    public int audioPlayGetQueue(int id)
    {
        try
        {
            if(initState < 4) return -1;

            synchronized(lock)
            {
                return GAudioPlayGetQueue(id);
            }
        }
        catch(Throwable t)
        {
            owner.logException(3,"mediaench.AudioPlay_GetQueue",t);
        }
        return -1;
    }

    /**
     * Same buffer handling as audioRecDevList: 9000 bytes allocated, 8192 offered to the native
     * call, and the returned count decoded.
     */
    public String audioPlayDevList(int id)
    {
        try
        {
            if(initState < 4 || version < 5) return "";
            byte[] a = new byte[9000];

            int ret = 0;
            synchronized(lock)
            {
                ret = GAudioPlayDevList(id,a,8192);
            }

            if(ret <= 0) return "";

            String s = TunnelUtil.decodeDevList(a,0,ret);
            if(s == null) return "";

            return s;
        }
        catch(Throwable t)
        {
            owner.logException(3,"mediaench.AudioPlayDevList",t);
        }
        return "";
    }

    /**
     * Levels 0 and 1 always pass; higher levels are dropped when above owner.logLevel. The
     * "[mediaench]" tag is added unless the level is below 2 and logLevel is 5 or less. For
     * example, level 5 with logLevel 4 is dropped, and level 5 with logLevel 6 is logged with the
     * tag.
     */
    private void log(int level,String s)
    {
        if(owner == null) return;
        if((level > 1) && (level>owner.logLevel)) return;

        if((level < 2) && (owner.logLevel <= 5))
        {
            owner.log(level,s);
        }
        else
        {
            owner.log(level,s + " [mediaench]");
        }
    }

    /**
     * The loader thread starts only when load is true and the static loadState is still 0, so only
     * instances created before any load has begun start it. owner is assigned first because the
     * catch block logs through it.
     */
    public Mediaench(TunnelUtil owner,int variant,boolean load)
    {
        try
        {
            this.owner = owner;
            if(variant < 0) variant = 0;

            this.variant = variant;
            
            lock = new Object();

            if(loadState < 1 && load) this.start();
        }
        catch(Throwable t)
        {
            this.owner.logException(3,"mediaench.ctor",t);
        }
    }

    /**
     * True from stage 3 on, that is, once GInit has returned, whether or not the version check
     * raised the state further.
     */
    static boolean isReady()
    {
        if(loadState >= 3) return true;

        return false;
    }

    /**
     * The checks run in order: any counted error, more than 30 record failures or more than 5 play
     * failures make it false. After that, commState below 1 means not ready, above 1 means usable
     * whatever the load state, and exactly 1 requires loadState at least 4. For example, commState
     * 1 with loadState 3 gives false, and commState 2 gives true.
     */
    static boolean isAudioUsable()
    {
        if(TunnelUtil.errorCount > 0) return false; 

        if (TunnelUtil.recFailCount > 30) return false;
        if (TunnelUtil.playFailCount > 5) return false;

        if(TunnelUtil.commState < 1)  return false; //not ready

        if (TunnelUtil.commState > 1) return true;

        if(loadState >= 4) return true;

        return false;
    }

    /**
     * Throwables are swallowed here. The flag is set before volumeLevel is read, so with level 0
     * the first call marks the check as done without calling native code; with level 2 or more,
     * every call at stage 4 calls GAudioCheckVolume.
     */
    public void checkVolume()
    {
        try
        {
        //runs once unless the volume level asks for repeated checks
        if(Mediaench.volumeChecked && TunnelUtil.volumeLevel < 2) return;
        if(initState < 4) return;

        Mediaench.volumeChecked = true;
        if(TunnelUtil.volumeLevel < 1) return;

        GAudioCheckVolume(0);
        
        }
        catch(Throwable t)
        {
        }
    }

    /**
     * System.loadLibrary maps the name to the platform file name and searches the library path; a
     * failure is logged only when logLevel is above 3.
     */
    boolean loadLibFromSystem(String libName)
    {
        try
        {
            System.loadLibrary(libName);
            return true;
        }
        catch(Throwable t1)
        {
            if((owner.logLevel > 3))
            {
                owner.logException(3,"loadlib from local",t1);
            }
        }
        return false;
    }

    /**
     * Tries in order: the code base folder, its native subfolder, the working directory, then the
     * bare name. Each candidate that fails to load falls through to the next, and the .dll suffix
     * is fixed here.
     */
    boolean loadLibFromLocal(String libName)
    {
        try
        {
            //try load from exact location

            String s1 = owner.getCodeBase();
            // A code base of zero or one character is treated as having no usable folder.
            if(s1.length() > 1)
            {
                //try with the jar file path if any
                if(s1.indexOf("file:") == 0)
                {
                    s1 = s1.substring(6);

                    //strip up to 6 leading slashes
                    int stripped = 0;
                    while((stripped++ < 6) && (s1.length() > 0) && (s1.charAt(0) == '/' || s1.charAt(0) == '\\'))
                    {
                        s1 = s1.substring(1);
                    }
                }
                else if(s1.indexOf("http") == 0)
                {
                    // An http code base gives no local folder, so only the working directory and
                    // the bare name are tried.
                    s1 = "";
                }
                else if((s1.charAt(1) != ':') && (owner.isRemoteContext()))
                {
                    // In a remote context, a path without a drive letter at index 1 is discarded.
                    s1 = "";
                }
            }
            else
            {
                s1 = "";
            }
                    
            if(s1.length() > 0)
            {
                //replace folder separators to runner folder separator
                String basePath = owner.replaceToken(s1,"/",owner.fileSeparator);
                log(5,"EVENT,checking exact file path " + basePath);
                
                // basePath comes from the code base with "/" replaced by the platform separator,
                // and it is used as a folder prefix, so the library name is appended directly.
                String fullPath = basePath + libName + ".dll";

                // System.load runs only when the owner reports that the file exists; a load error
                // falls through to the native subfolder.
                if(owner.fileExists(fullPath,50000))
                {
                    try
                    {
                        System.load(fullPath);
                        return true;
                    }
                    catch(Throwable t)
                    {
                    }
                }
                //local subfolder native
                fullPath = basePath + "native" + owner.fileSeparator + libName + ".dll";
                if(owner.fileExists(fullPath,50000))
                {
                    try
                    {
                        System.load(fullPath);
                        return true;
                    }
                    catch(Throwable t)
                    {
                    }
                }
                
            }

            //try load from cwd            
            String dirPath = owner.getProperty("user.dir");
            // A separator is appended unless the directory already ends with one, so the library
            // name is not joined onto the last folder name.
            if(dirPath.length() > 0 && dirPath.charAt(dirPath.length() - 1) != owner.fileSeparator.charAt(0))
            {
                //make sure we have a separator for a parent folder
                dirPath = dirPath + owner.fileSeparator;
            }
            
            String fullPath = dirPath + libName + ".dll";
      
            if(dirPath.length() > 0 && owner.fileExists(fullPath,50 * 1000))
            {               
                log(6,"EVENT,checking exact file path b " + fullPath);
                try
                {
                    System.load(fullPath);
                    return true;
                }
                catch(Throwable t)
                {
                }
            }
                    
            log(6,"EVENT,checking exact system file path b");
            try
            {           
                System.load(libName + ".dll");
                return true;
            }
            catch(Throwable t)
            {
            }
            

        }
        catch(Throwable t)
        {
            if((owner.logLevel > 3))
            {
                owner.logException(3,"loadlib from local exact path",t);
            }
        }
        return false;
    }

    //loads the native library and initializes it
    public synchronized int loadNative()
    {
        // callIndex records the last stage reached and goes into the exception logs. Returns 1 if
        // already at stage 3 or more, -1 while a load is in progress or has failed, -2 when the
        // owner forbids native code, 2 when initialization reached stage 3, and -3 otherwise.
        int callIndex = 0;

        try
        {
            callIndex = 1;
            if(initState >= 3)
            {
                return 1; 
            }
            // States 1 (loading) and 2 (failed) return -1, so this instance never starts a second
            // load.
            if(initState >= 1) return -1; //already loading or failed

            loadState = 1;
            initState = 1;

            if(!owner.canLoadNative())
            {
                //cant load native in this app context
                callIndex = 2;

                loadState = 2;
                initState = 2;

                // commState 0 makes isAudioUsable return false even though no library was tried.
                TunnelUtil.commState = 0; //not usable
                return -2;
            }

            callIndex = 3;

            String libName = "mediaench";

            // Any non-x86 platform gets the x64 library name.
            if(!owner.isX86())
            {
                libName = "mediaench2x64";
            }

            int native_library_load_ret = 0;



            // With web loading enabled, the web or cache is tried first and the system path
            // second; otherwise the order is system, local path, then web. The codes 10 to 14
            // record which path succeeded, but only whether the code is positive is checked later.
            if(owner.useWebLoad(owner.webUrl))
            {
                callIndex = 4;

                log(5,"EVENT,mediaench and aec load from web " + owner.webUrl);
                if(loadLibFromWeb(libName))
                {
                    
                    native_library_load_ret = 11;
                }
                else
                {
                    log(5,"EVENT,mediaench and aec load from web failed. load from local...");

                    if(loadLibFromSystem(libName))
                    {
                        native_library_load_ret = 10;
                    }
                    else
                    {
                        log(5,"EVENT,mediaench and aec load from local failed");

                        loadState = 2;
                        initState = 2;
                    }
                }
            }
            else
            {
                //try system load
                callIndex = 5;

                log(5,"EVENT,mediaench and aec load from system " + libName);
                if(loadLibFromSystem(libName))
                {
                    native_library_load_ret = 14;
                    log(5,"EVENT,mediaench and aec load from system finished");
                }
                else
                {
                    log(5,"EVENT,mediaench and aec load from system failed. load from local path...");

                    if(loadLibFromLocal(libName))
                    {
                        native_library_load_ret = 13;
                    }
                    else
                    {
                        log(5,"EVENT,mediaench and aec load from local failed. load from web...");

                        if(loadLibFromWeb(libName))
                        {
                            native_library_load_ret = 12;
                        }
                        else
                        {
                            log(5,"EVENT,mediaench and aec load from web failed");

                            loadState = 2;
                            initState = 2;
                        }
                    }
                }
            }

            callIndex = 6;

            if(native_library_load_ret > 0)
            {
                try
                {	
                    callIndex = 7;

                    // The result of GInit is not checked; stage 3 is reached as soon as the call
                    // returns without throwing.
                    GInit(0,owner.logLevel);
                    loadState = 3;
                    initState = 3;

                    callIndex = 8;

                    version = GetVersion(0);
                    // A version below 2 leaves the instance at stage 3, where speech calls work
                    // but audio calls return their gate values.
                    if(version >= 2)
                    {

                        callIndex = 9;

                        loadState = 4;
                        initState = 4;

                        log(5,"EVENT,mediaench vx found " + TunnelUtil.intToString(version));

                        callIndex = 97;

                        if(TunnelUtil.commBusy <= 0) 
                        {
                        	callIndex = 98;

                        	// disableCommDevice returns 0 without a native call when version is
                        	// below 5.
                        	disableCommDevice(0); 
                        }

                        if(version >= 5)
                        {
                        	callIndex = 99;

                            // checkUpnp runs while the state is 4, which passes its own gate, and
                            // stage 5 is set afterwards.
                            checkUpnp();
                            loadState = 5;
                            initState = 5;
                        }
                    }
                }
                catch(Throwable t)
                {
                    // An exception after GInit keeps whatever stage was already reached, so the
                    // method can still return 2.
                    owner.logException(3,"mediaench.initlib " + TunnelUtil.intToString(callIndex),t);
                }
            }
            else
            {
                // No load path succeeded, so audio is marked unusable through the shared
                // commState.
                TunnelUtil.commState = 0; //not usable
            }

            // Stage 3 or higher returns 2, even if a later init step threw.
            if(initState > 2) return 2;
            return -3;
        }
        catch(Throwable t)
        {
            owner.logException(3,"mediaench.loadlib " + TunnelUtil.intToString(callIndex),t);

            // An unexpected throw marks the load as failed for both state fields and makes audio
            // unusable.
            loadState = 2;
            initState = 2;

            TunnelUtil.commState = 0; //not usable
            return -3;
        }
    }

    /**
     * Returns true as soon as any System.load succeeds. libFile is the download name (owner
     * extension, or the platform library extension); libFile0 is the raw cached copy; libFile2 is
     * a copy whose name also includes cacheVersion and variant. When libFile has no "64" after its
     * first character, both cache names get "x32", so "mediaench2x64" gets no suffix and
     * "mediaench" becomes "mediaenchx32".
     */
    private boolean loadLibFromWeb(String libName)
    {
        //first tries the cached copies, then downloads the library into the cache folder
        int callIndex = 0;
        String pathCache = "";

        try
        {
            log(5,"EVENT,mediaench load from web starting...");
            
            callIndex = 1;
            String libFile = libName;
            if(owner.extension.length() > 0) 
            {
                libFile += "." + owner.extension;
            }
            else
            {
                libFile += "." + owner.getLibExtension();
            }
            
            String libFile0 = libName;
            
            if(libFile.indexOf("64") < 1)
            {
                libFile0 += "x32";
            }
            
            libFile0 += "." + owner.getLibExtension();            

            pathCache = owner.cacheDir;

            // An empty configured cache directory falls back to the owner's default.
            if(pathCache.length() < 1)
            {
                pathCache = owner.defaultCacheDir();
            }
            
            if(pathCache.length() > 0 &&  pathCache.charAt(pathCache.length() - 1) != owner.fileSeparator.charAt(0))
            {
                //make sure we have a separator for a parent folder
                pathCache = pathCache + owner.fileSeparator;
            }


            String libFile2 = libName;
            if(libFile.indexOf("64") < 1)
            {
                libFile2 += "x32";
            }                        

            //versioned cache file name
            libFile2 += TunnelUtil.intToString(owner.cacheVersion);
            libFile2 += TunnelUtil.intToString(variant);
            libFile2 += "." + owner.getLibExtension();

            log(5,"EVENT,mediaench load from web checking file cache1 " + pathCache + libFile2);
            // The versioned copy is loaded first if it exists and isInvalidFile does not reject
            // it; a load error falls through to the raw copy.
            if(owner.fileExists(pathCache + libFile2,50 * 1000))
            {
                if(!owner.isInvalidFile(pathCache + libFile2))
                {
                    try
                    {
                        log(5,"EVENT,mediaench load from web load from file cache1 " + pathCache + libFile2);
                        System.load(pathCache + libFile2);

                        log(5, "EVENT,mediaench loaded1 from " + pathCache + libFile2);
                        return true;
                    }
                    catch(Throwable t)
                    {
                        owner.logException(3,"loadlib0 from " + pathCache + libFile2,t);
                    }
                }
            }
                    
            log(5,"EVENT,mediaench load from web checking file cache2 " + pathCache + libFile0);
            // The raw copy is first copied to the versioned name and loaded from there; if the
            // copy or that load fails, the raw copy itself is loaded.
            if(owner.fileExists(pathCache + libFile0,50 * 1000) && !owner.isInvalidFile(pathCache + libFile0))
            {
                log(5,"EVENT,mediaench load from web copy file cache2 " + pathCache + libFile0);                  
                
                if(owner.copyFile(pathCache + libFile0,pathCache + libFile2))
                {
                    try
                    {
                        log(5,"EVENT,mediaench load from web load file cache2 " + pathCache + libFile0);
                        System.load(pathCache + libFile2);

                        log(5, "EVENT,mediaench loaded2 from " + pathCache + libFile2);
                        return true;
                    }
                    catch(Throwable t)
                    {
                        owner.logException(3,"loadlib1 from " + pathCache + libFile2,t);
                    }                        
                }
                
                try
                {
                    log(5,"EVENT,mediaench load from web load file cache3 " + pathCache + libFile0);
                    System.load(pathCache + libFile0);

                    log(5, "EVENT,mediaench loaded3 from " + pathCache + libFile0);
                    return true;
                }
                catch(Throwable t)
                {
                    owner.logException(3,"loadlib2 from " + pathCache + libFile0,t);
                }   
            }

            // Stops before any network access once shutdown has been requested.
            if(stopRequested)
            {
                return false;
            }

            callIndex = 2;

            log(5,"EVENT,mediaench load from web 3");
            
            callIndex = 510;
            
            String webPath = owner.getCodeBase();
            
            log(5,"EVENT,mediaench load from web4  " + webPath + " (" + libFile + ")");

            // A code base that is empty or starts with "file" is replaced by baseUrl. A backslash
            // is appended only when the path has no "/" and has a "\" after its first character;
            // otherwise "/" is appended.
            if(webPath.length() < 1 || webPath.indexOf("file") == 0)
            {
                webPath = owner.baseUrl + "/";
            }
            if(webPath.length() > 0)
            {
                if(webPath.charAt(webPath.length() - 1) != '/')
                {
                    if(webPath.indexOf("/") < 0 && webPath.indexOf("\\") > 0)
                    {
                        webPath += "\\";
                    }
                    else
                    {
                        webPath += "/";
                    }
                }
            }

            webPath += libFile;

            callIndex = 511;

            // toUrl may return null; then conn stays null, in stays null, and only the fallback
            // can supply a stream.
            java.net.URL ourUrl = owner.toUrl(webPath);
            java.net.URLConnection conn = null; 
            java.io.InputStream in = null;

            if(ourUrl != null)
            {
                conn = ourUrl.openConnection();

                callIndex = 512;
            }

            if(conn != null)
            {
                // Connect timeout of 6 seconds and read timeout of 14 seconds; a failed
                // getInputStream is logged and leaves in null.
                conn.setConnectTimeout(6 * 1000);
                conn.setReadTimeout(14 * 1000);

                callIndex = 513;              

                log(5, "EVENT,mediaench load from web5 " + webPath);
                                
                try
                {
                    callIndex = 514;

                    in = conn.getInputStream();
                }
                catch(Throwable t)
                {
                    owner.logException(3,"loadlib from " + webPath,t);
                }
            }

            callIndex = 515;              

            // The fallback is tried only when the main source gave no stream, fallbackCount is
            // positive and no stop has been requested. Its exceptions go to the outer catch, which
            // returns false.
            if(in == null && owner.fallbackCount > 0 && stopRequested == false)
            {
                //try fallback url
                
                log(5, "EVENT,mediaench load from web6");

                callIndex = 516;  

                String fallbackPath = owner.fallbackBase + "/F";
                // webPath is reassigned, so the warning and download logs below show the fallback
                // address.
                webPath = fallbackPath + "/" + libFile;

                java.net.URL fallbackUrl = new java.net.URL(webPath);

                callIndex = 517;

                java.net.URLConnection fallbackConn = fallbackUrl.openConnection();
                fallbackConn.setConnectTimeout(6 * 1000);
                fallbackConn.setReadTimeout(14 * 1000);

                callIndex = 518;

                in = fallbackConn.getInputStream();
            }

            callIndex = 519;              

            if(in == null)
            {
                log(3, "WARNING,cannot download " + webPath);
                return false;
            }

            log(5, "EVENT,mediaench download from " + webPath);

            callIndex = 520;              

            java.io.DataInputStream data_in = new java.io.DataInputStream(new java.io.BufferedInputStream(in));
            log(5, "EVENT,mediaench load from web6");           

            callIndex = 3;   

            // The download overwrites the raw cache copy (libFile0); the versioned copy is made
            // only after the download is checked.
            java.io.File ourFile = new java.io.File(pathCache + libFile0);

            callIndex = 4;   

            java.io.OutputStream out = new java.io.FileOutputStream(ourFile);

            callIndex = 5;   
            int i = 0;
            byte[] buffer = new byte[1024];
            try
            {
                // Copies until read returns 0 or less; the finally block closes the streams, and
                // close errors are ignored.
                while ((i = data_in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, i);
                }
            }
            finally
            {
                try
                {
                    callIndex = 6;  
                    data_in.close();
                    in.close();
                    callIndex = 66;   
                    out.close();
                }
                catch(Throwable t)
                {
                }
            }

            callIndex = 7;   

            // A download that isInvalidFile rejects is not loaded, and the method returns false.
            if(owner.isInvalidFile(pathCache + libFile0))
            {
                log(3, "WARNING,mediaench download from " + webPath + " is not a library of libSha256");
                return false;
            }

            log(5,"EVENT,mediaench load from web7 from " + pathCache + libFile0 + " to " + pathCache + libFile2);

            // Same order as the cache path: load the versioned copy, then fall back to the raw
            // download.
            if(owner.copyFile(pathCache + libFile0,pathCache + libFile2))
            {
                try
                {
                    log(5,"EVENT,mediaench load from web8");
                    System.load(pathCache + libFile2);

                    log(5, "EVENT,mediaench loaded5 from " + pathCache + libFile2);
                    return true;
                }
                catch(Throwable t)
                {
                    owner.logException(3,"loadlib5 from " + pathCache + libFile2,t);
                }
            }

            //copy failed or could not be loaded, try the downloaded file itself
            try
            {
                log(5,"EVENT,mediaench load from web9");
                System.load(pathCache + libFile0);

                log(5, "EVENT,mediaench loaded6 from " + pathCache + libFile0);
                return true;
            }
            catch(Throwable t)
            {
                owner.logException(3,"loadlib6 from " + pathCache + libFile0,t);
            }

            log(5,"EVENT,mediaench load from web ready");

            callIndex = 77;   

			// Reached only when every load attempt on the downloaded file has failed.
			return false;
        }
        catch(Throwable t)
        {
            // Failures from URL creation, connection or file output are logged only when logLevel
            // is above 3.
            if((owner.logLevel > 3))
            {
                owner.logException(3,"loadlib from " + pathCache + " (" + TunnelUtil.intToString(callIndex) + ")",t);
            }
        }
        return false;
    }

    /**
     * beginPhase and endPhase bracket the load whether it succeeds or fails; afterwards the thread
     * checks stopRequested every 100 ms.
     */
    @Override
    public void run()
    {
        try
        {
            try
            {
                owner.beginPhase("mediaench1");

                log(5,"EVENT,mediaench thread start");

                AppBootstrap.init();

                // Positive codes from loadNative are 1 and 2, and the success log reports version;
                // any other code is logged as a failure.
                int retCode = loadNative();
                if(retCode > 0)
                {
                    log(5,"EVENT,mediaench thread stop with succ " + TunnelUtil.intToString(version));    
                }
                else
                {
                    log(5,"EVENT,mediaench thread stop with fail " + TunnelUtil.intToString(retCode));    
                }
            }
            catch(Throwable t)
            {
                owner.logException(3,"mediaench.run",t);
            }

            try
            {
                // Reached even when loading threw, because the first try block catches everything.
                owner.endPhase("mediaench122");

                //keep the thread alive until shutdown
                while (!stopRequested)
                {
                    sleep(100L);
                }                
            }
            catch(Throwable t)
            {
            }
        }
        catch(Throwable t)
        {
            // Catches anything that escapes both inner blocks, so the thread ends without
            // propagating the error.
            TunnelUtil.logFatal("FATALCATCH: gf45t44");        
        }
    }

    /**
     * Synchronized on the instance, as loadNative is, so it waits for a load running on this
     * instance. GDestroy is called only from stage 3 on. Resetting both states to 1 makes isReady
     * false, makes loadNative return -1, and stops new instances from starting a loader thread.
     */
    public synchronized void shutdown()
    {
        try
        {
            stopRequested = true; //stops the thread loop too

            if(isReady())
            {
                GDestroy(0);
            }

            loadState = 1; //not ready
            initState = 1;
        }
        catch(Throwable t)
        {
        }
    }
}
