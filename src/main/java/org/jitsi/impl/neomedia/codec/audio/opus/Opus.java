/*
 * Wraps a native Opus encoder or decoder reached through JNI, and runs its own thread that loads
 * the native library and creates the codec handle. A caller constructs the object and then calls
 * setup with the host, an encoder flag and a mode. setup picks the sample rate, complexity,
 * bitrate, bandwidth and FEC, applies any host overrides and starts the thread. run calls
 * initThread, which loads the library under the host's shared lock and creates the handle, moving
 * state to 4 on success. encodeFrame and decodeFrame work only in state 4; repeated errors set
 * needsRestart, which the thread's loop uses to reinitialise, and destroy releases the handles and
 * ends the loop.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.TunnelUtil;

/*
 * Class for opus codec implementation
 */

public class Opus extends Thread
{
	/**
	 * Bandwidth codes passed to the native encoder and read back from it; initCodec also accepts 0
	 * to 4 as short forms of these five codes.
	 */
	public static final int BANDWIDTH_NARROWBAND = 1101;
	public static final int BANDWIDTH_MEDIUMBAND = 1102;
	public static final int BANDWIDTH_WIDEBAND = 1103;
	public static final int BANDWIDTH_SUPERWIDEBAND = 1104;
	public static final int BANDWIDTH_FULLBAND = 1105;	
	/**
	 * OPUS_AUTO is the bandwidth used when no fixed band is chosen. MAX_PACKET_SIZE caps the bytes
	 * encode may write, so an encodedBuffer must have room for that many.
	 */
	public static final int OPUS_OK = 0;
	public static final int OPUS_AUTO = -1000;
	public static final int OPUS_INVALID_PACKET = -4;
	public static final int MAX_PACKET_SIZE = 1276;
	

	/**
	 * Native decoder handle, where 0 means none; destroy sets it back to 0 before releasing it, so
	 * a second destroy call does nothing.
	 */
	private long decoderHandle = 0;		
    /**
     * Channel count passed to both create calls; defaults to 1 and nothing here changes it.
     */
    public int	channels = 1;		
	private long encoderHandle2;
	
	private boolean initialized = false;	
	public int decodedPacketCount = 0;
	private byte[] scratchBuffer = null;
	
	private int frameCount = 0;	
	/**
	 * Native encoder handle, set by initCodec only when isEncoder is true; 0 means none.
	 */
	private long encoderHandle = 0;	
	private double frameDurationMs = 20.0;
	private int channelCount = 1;	
	/**
	 * Encoder bitrate in bits per second, derived by initCodec from bitrateKbits.
	 */
	private int bitrate;
	private boolean dtxEnabled2;
	private boolean vbrEnabled2;
	/**
	 * Band code handed to encoder_set_bandwidth; stays OPUS_AUTO when bandwidthConfig maps to no
	 * band.
	 */
	private int encoderBandwidth;
	/**
	 * Supplies logging, file and path helpers, the shared opusFailed flag and opusLock, and the
	 * override settings. It is set by setup before the thread starts, and every method
	 * dereferences it.
	 */
	TunnelUtil host = null;
	int complexity = 10;	
	int fecEnabled = 0;	
	/**
	 * Ends run's polling loop; set by destroy, or by run itself when terminateAtStart is true.
	 */
	boolean stopped = false;
	/**
	 * When set before initialisation finishes, run destroys the codec right after initialising
	 * instead of entering its loop.
	 */
	public boolean terminateAtStart = false;
	/**
	 * Lifecycle: 1 constructed, 2 thread started, 3 library loaded, 4 codec ready, 5 destroyed,
	 * and -1 failed.
	 */
	private int state = 0;		

	public boolean isEncoder = false;
	public int sampleRate = 48000;
	/**
	 * -1, or any value initCodec does not map, leaves the encoder on OPUS_AUTO.
	 */
	public int bandwidthConfig  = -1;
	/**
	 * Values below 1000 are read as kbit/s and larger ones as bit/s (see initCodec).
	 */
	public int bitrateKbits = 32;	
	public int dtxEnabled = 0;		
	/**
	 * -1 leaves the encoder's own VBR setting untouched.
	 */
	public int vbrEnabled = -1;
	public int packetLossPercent = 0;
	/**
	 * Set by encodeFrame or decodeFrame after too many consecutive errors; run checks it every 200
	 * ms.
	 */
	boolean needsRestart = false;
	/**
	 * Counts retryInit calls; once it passes 10, further restarts do nothing.
	 */
	int initAttempts = 0;
	int consecutiveErrors = 0;


    /**
     * These methods resolve only after loadOpus has loaded the library, so a call before state 3
     * fails with a link error. The create calls return a long handle, and initCodec treats 0 as
     * failure.
     */
    public native static int encoder_get_size(int channels);
    public native static long encoder_create(int sample_rate, int channels);
    public native static void encoder_destroy(long encoderHandle);
    public native static int encoder_set_bitrate(long encoderHandle, int rate);
    public native static int encoder_get_bitrate(long encoderHandle);
    public native static int encoder_set_bandwidth(long encoderHandle, int bandwidth);
    public native static int encoder_get_bandwidth(long encoderHandle);
    public native static int encoder_set_vbr(long encoderHandle, int vbr);
    public native static int encoder_get_vbr(long encoderHandle);
    public native static int encoder_set_vbr_constraint(long encoderHandle, int vbr_constraint);
    public native static int encoder_get_vbr_constraint(long encoderHandle);    
    public native static int encoder_set_complexity(long encoderHandle, int complexity);  
    public native static int encoder_set_inband_fec(long encoderHandle, int fec);
    public native static int encoder_set_force_channels(long encoderHandle, int channels);
    public native static int encoder_set_dtx(long encoderHandle, int dtx);
    public native static int encoder_get_dtx(long encoderHandle);
    public native static int encoder_set_packet_loss_perc(long encoderHandle, int packetLossPercent);
    public native static int encoder_set_max_bandwidth(long encoderHandle, int bandwidth);
    /**
     * encodeFrame treats a result below 1 as an error and any other result as the packet length in
     * encodedBuffer.
     */
    public native static int encode(long encoderHandle, byte[] pcmBuffer, int pcmOffset, int pcmFrameCount, byte[] encodedBuffer, int max_data_bytes);
    public native static int decoder_get_size(int channels);   
    public native static long decoder_create(int sample_rate, int channels);
    public native static void decoder_destroy(long decoderHandle);    
    /**
     * decodeFrame treats a positive result as decoded samples per channel and anything else as a
     * failure.
     */
    public native static int decode(long decoderHandle, byte[] encodedBuffer, int encodedOffset, int encodedLength, byte[] pcmBuffer, int pcmBufferSize, int decodeFec);
    
    public native static int packet_get_bandwidth(byte[] buffer, int len);  
    public native static int packet_get_nb_channels(byte[] buffer, int len);
    public native static int packet_get_nb_frames(byte[] buffer, int len, int sample_rate);
    public native static int decoder_get_nb_samples(long decoderHandle, byte[] buffer, int offset, int len);  
  
	
    /**
     * Runs on the codec thread. It loads the library and creates the handle while holding
     * host.opusLock, so instances sharing that host load and initialise one at a time. A failure
     * recorded earlier in host.opusFailed skips the work. Any failure here sets that flag, so
     * later instances skip as well. Returns true only when state reaches 4.
     */
    private boolean initThread()
    {
    	try
    	{
	    	try
	        {            	
	        	state = 2;
	        	
	        	host.log(5, "EVENT,opus thread started");        	
	        	
	        	if (host.opusFailed)
	        	{
	        		host.log(5, "WARNING,skip opus because init failed before");
	        	}
	        	else
	        	{
	            	// opusLoadTime records when the first load began, with 0 meaning unset; after
	            	// loading, any value other than 0 or 1 is cleared back to 0.
	            	if (host.opusLoadTime == 0)
	            		host.opusLoadTime = host.now();
	            	
	        		synchronized(host.opusLock)
	        		{
	        			if (loadOpus())
	        			{
	        				state = 3;
	        				
	        				// Tells the host that the library is loaded before the handle is
	        				// created.
	        				host.codecLoadState = 2;
	        				if (initCodec())
	        					state = 4;
	        				else
	        					state = -1;
	        			}
	        			else
	        				state = -1;
	        		}
	        		
	        		if (host.opusLoadTime != 0 && host.opusLoadTime != 1)
	        			host.opusLoadTime = 0;
	        	}
	        	
	    		if (state != 4)
	    		{
	    			host.log(5, "WARNING,opus init failed");
	    			host.opusFailed = true;        		
	    		}
	    		
	    		host.log(5, "EVENT,opus thread init finished");
	            
	        	if (state != 4)
	        		return false;
	        	
	        	return true;		
	        }        
	        catch (Exception e)
	        {
	        	host.opusFailed = true;
	        	host.logException(3, "opus.run", e);
	        	return false;
	        }
    	}
    	catch (Exception e)
    	{
    		// Reached only if the inner catch throws, for example when host is null.
    		TunnelUtil.logFatal("FATALCATCH: ggcr");
    		return false;
    	}
    }    
    
	/**
	 * Rebuilds the codec by calling initThread again, capped so that the 11th and later restart
	 * requests return without work. The error counter and restart flag are cleared afterwards, so
	 * the next run of errors counts from zero.
	 */
	private void retryInit()
	{
		this.initAttempts++;
		if (this.initAttempts> 10)
			return;
		
		this.initThread();
		this.consecutiveErrors = 0;
    	this.needsRestart = false;
	}

	/**
	 * The thread first initialises once. It then sleeps in 200 ms steps until stopped,
	 * reinitialising whenever needsRestart is set. The thread runs at minimum priority, raised to
	 * normal only while reinitialising. After the loop ends, or after an exception in it, destroy
	 * is called.
	 */
	@Override
	public void run() 
    {
		try
        {         
			try
			{				
				initThread();
				
	            try {setPriority(Thread.MIN_PRIORITY);} catch (Exception e) {}
	            
	            // terminateAtStart may be set while initialisation is still in progress; the codec
	            // is then released at once and the loop below is skipped.
	            if (terminateAtStart)
	            {
	            	host.log(5, "EVENT,opus thread autoterminated");
	            	destroy();
	            	stopped = true;
	            }
	            
	            while (!stopped)
	            {
	            	if (needsRestart)
	            	{
	            		needsRestart = false;
	            		try {setPriority(Thread.NORM_PRIORITY);} catch (Exception e) {}
	            		retryInit();
	            		try {setPriority(Thread.MIN_PRIORITY);} catch (Exception e) {}
	            	}
	            	
	            	host.pause(200);
	            	
	            }
	            
				
			}
			catch (Exception e)
			{
				host.opusFailed = true;
				host.logException(3, "opus.run", e);
			}
        		
    		try
    		{
	        	host.log(5, "EVENT,opus thread terminated");
	        	destroy();
	        	stopped = true;
    		}
    		catch (Exception e) {}
        }        
        catch (Exception e)
        {
        	TunnelUtil.logFatal("FATALCATCH: ggcr");
        }
        
    }
	
	/**
	 * Tries these in order: a numbered copy in the cache directory; copying the plain cached file
	 * to the numbered name and loading that; loading the plain cached file; and finally
	 * downloading from the code base (or host.serverUrl) into the plain file, then loading a fresh
	 * numbered copy or the plain file. Returns true on the first System.load that succeeds. i
	 * records progress for the exception log.
	 */
	boolean loadFromWeb(String libraryName)
    {
           int i = 0;
           String localPath = "";
           try
           {                  
                  host.log(5, "EVENT,opus load from web starting...");               
                  i = 1;
                  
                  String remoteFile;
                  // The remote file may use its own extension, while local files always use
                  // host.getLibExtension.
                  if (host.remoteLibExtension.length() > 0)
                	  remoteFile = libraryName + "." + host.remoteLibExtension;  
                  else
                	  remoteFile = libraryName + "." + host.getLibExtension();  

                  String localFile = libraryName + "." + host.getLibExtension();            
                  localPath = host.libCacheDir;
                  if (localPath.length() < 1)
                	  localPath = host.defaultCacheDir();
                  
                  // Appends the separator unless the path already ends with it, so that file names
                  // can simply be concatenated.
                  if (localPath.length() > 0 && localPath.charAt(localPath.length()-1) != host.fileSeparator.charAt(0))
                	  localPath += host.fileSeparator;
                  // The copy index cycles from 1 to 8; for example, 8 advances to 9 and wraps to
                  // 1. Each call therefore targets a different numbered file name.
                  ++host.libCopyIndex;
                  if (host.libCopyIndex > 8 )
                	  host.libCopyIndex = 1;                  
                  String localFile2 = libraryName + host.intToString(host.libCopyIndex) + "." + host.getLibExtension();  
                      		
                  
                  // try the numbered copy in the local cache first
                  host.log(5, "EVENT,opus load from web checking file cache1 " + localPath + localFile2);
                  // A cached file is used only if it exists and host.isInvalidFile does not reject
                  // it.
                  if (host.fileExists(localPath + localFile2, 50000) && !host.isInvalidFile(localPath + localFile2))                                                   
                  {                     
                         try
                         {         
	                         host.log(5, "EVENT,opus load from web load from file cache1 " + localPath + localFile2);
	                         System.load(localPath + localFile2);
	                         host.log(5, "EVENT,opus loaded1 from " + localPath + localFile2);
	                         return true;                        
                         }
	                     catch (Throwable e)
	                     {       
	                    	  host.logException(3, "opusloadlib0 from " + localPath + localFile2, e);
	                     }                     
                  }

                  host.log(5, "EVENT,opus load from web checking file cache2 " + localPath + localFile);
                  if (host.fileExists(localPath + localFile, 50000) && !host.isInvalidFile(localPath + localFile))                                                   
                  {                     
                	  host.log(5, "EVENT,opus load from web copy file cache2 " + localPath + localFile);
                	  // Loading goes through a copy with a new numbered name; if copying or
                	  // loading fails, the plain file itself is tried next.
                	  if (host.copyFile(localPath + localFile, localPath + localFile2))
                	  {
	                     try
	                     {
	                    	 host.log(5, "EVENT,opus load from web load file cache2 " + localPath + localFile);
	                         System.load(localPath + localFile2);
	                         host.log(5, "EVENT,opus loaded2 from " + localPath + localFile2);                         
	                         return true;                       
	                     } 
	                     catch (Throwable e)
	                     {       
	                    	 host.logException(3, "loadlib1 from " + localPath + localFile2, e);
	                     }
                	  }
                      	
                	  try
                	  {
                		  host.log(5, "EVENT,opus load from web load file cache3 " + localPath + localFile);
                    	  System.load(localPath + localFile);
                		  host.log(5, "EVENT,opus loaded3 from " + localPath + localFile);           
                      	  return true;    
                	  }                	  
                	  catch (Throwable e)
                      {       
                		  host.logException(3, "loadlib2 from " + localPath + localFile, e);                      		                      	  
                      }                      
                  }          
                  i = 2;  
                  host.log(5, "EVENT,opus load from web 3");
                  i = 510;           
  
               	  String httpPath = host.getCodeBase();
               	  host.log(5, "EVENT,opus load from web4  " + httpPath);
               	  // fix in case of file path
               	  if (httpPath.length() < 1 || httpPath.indexOf("file") == 0)
               		  httpPath = host.serverUrl + "/";
               	  
               	  if (httpPath.length() > 0 && httpPath.charAt(httpPath.length() - 1) != '/' )
               		  httpPath += "/";
               	  
                  String fqlib = httpPath + remoteFile;                                    
                  i = 511;                                    
                  URL url = new URL(fqlib);                             
                  URLConnection ucon = url.openConnection();
                  i = 512;
        		  // Limits the attempt to 6 s for connecting and 14 s between reads.
        		  ucon.setConnectTimeout(6000);
        		  ucon.setReadTimeout(14000);
                  i = 513;
                  host.log(5, "EVENT,opus load from web5");
                  InputStream is = null;
                  try
                  {
                	  i = 514;
                      is = ucon.getInputStream();                      
                  }           
                  catch (Exception e)
                  {       
                	  host.logException(3, "loadlib from " + fqlib, e);
                  }
                  
                  i = 515;   
                  // If the first URL gave no stream, one retry goes to host.serverUrl, unless a
                  // particular host name already appears after the start of the URL. An exception
                  // in this retry reaches the outer catch, and the method returns false.
                  if (is == null && fqlib.indexOf("phone-host.example") < 1)
                  {
                	  host.log(5, "EVENT,opus load from web6");
                	  i = 516;
                	  BufferedInputStream  bis = null;
                	  InputStream  is1 = null;
                	  url = null;
                	  fqlib = host.serverUrl;
                	  fqlib = fqlib + "/" + remoteFile;                                    
                      i = 517;                                    
                      url = new URL(fqlib);                             
                      ucon = url.openConnection();
                      
              		  ucon.setConnectTimeout(6000);
              		  ucon.setReadTimeout(14000);
                      i = 518;
                      is = ucon.getInputStream();                 	  
                  }
                  
                  i = 519;
                  if (is == null)
                  {
                	  host.log(3, "WARNING,opus cannot download " + fqlib);
                	  return false;
                  }     
                                  
                  host.log(5, "EVENT,opus download from " + fqlib);
                  i = 520;
                  DataInputStream dis = new DataInputStream(new BufferedInputStream(is));                                                                                          
                  
                  host.log(5, "EVENT,opus load from web6");
                  i = 3;
                  // The download overwrites the plain cached file. The finally block closes the
                  // streams even when a read fails.
                  File localfile = new File(localPath + localFile);                                                  
                  i = 4;
                  OutputStream bos = new FileOutputStream(localfile);                                                  
                  i = 5;
                  byte[] buffer = new byte[1024];
                  int x = 0;  
                  try
                  {
                      while ((x = dis.read(buffer)) > 0)
                      {                         
                             bos.write(buffer, 0 ,x);
                      }                     
                  }
                  finally
                  {
                      try
                      {
                    	  i = 6;
                          dis.close();
                          is.close();
                          i = 66;
                          bos.close();
                      }
                      catch (Exception e) { }
                  }
                  i = 7;
                  // A download that host.isInvalidFile rejects is not loaded, and the method
                  // returns false.
                  if (host.isInvalidFile(localPath + localFile))
                  {
                	  host.log(3, "WARNING,opus download from " + fqlib + " is not a library of libSha256");
                	  return false;
                  }
                  host.log(5, "EVENT,opus load from web7 from " + localPath + localFile + " to " + localPath + localFile2);
                  // As with the cache, a numbered copy is loaded first, with the plain downloaded
                  // file as the fallback.
                  if (host.copyFile(localPath + localFile, localPath + localFile2))
                  {
                	  try
                	  {
                		  host.log(5, "EVENT,opus load from web8");
                          System.load(localPath + localFile2);
                          host.log(5, "EVENT,opus loaded5 from " + localPath + localFile2);
                          return true;                         
                      }
                      catch (Throwable e)
                      {       
                    	  host.logException(3, "loadlib5 from " + localPath + localFile2, e);
                    	                      	  
                      }                       
                  }
                  try
                  {
                	  host.log(5, "EVENT,opus load from web9");
	                  System.load(localPath + localFile);
	                  host.log(5, "EVENT,opus loaded6 from " + localPath + localFile);                     
	                  return true;
                  }
                  catch (Throwable e)
                  {       
                	  host.logException(3, "opusloadlib6 from " + localPath + localFile, e);                	  
                  }  
                  host.log(5, "EVENT,opus load from web ready");
                  
                  i = 77;
                  
    
           }
           catch (Exception e)
           {
        	   if (host.logLevel > 3)
        		   host.logException(3, "loadlib from " + localPath + " (" + host.intToString(i) + ")", e);                
           }                  
           
           return false;
    } 
	

	/**
	 * System.loadLibrary maps the name to the platform's file name and searches java.library.path.
	 * Catching Throwable covers UnsatisfiedLinkError, which is an Error rather than an Exception.
	 */
	boolean loadSystemLibrary(String libraryName)
    {
		try
		{
			System.loadLibrary(libraryName);  
			return true; 
		}                          
		catch (Throwable e)
		{
			if (host.debugLevel > 3)
				host.logException(3,  "loadlib from local",  e);
			
		}		
                
        return false;                      
    }
	
	/**
	 * Looks for libraryName + ".dll" in four places: the code base directory when it is a file:
	 * URL, that directory's native subfolder, user.dir, and the bare name. Only ".dll" names are
	 * tried. Load failures are ignored, and the method returns false if none succeeds.
	 */
	boolean loadFromLocalPath(String libraryName)
    {
           try
           {                                                    
        	   
				String basePath = host.getCodeBase();
				if (basePath.length() > 1)
				{
					// substring(6) drops "file:" plus one more character; for example,
					// "file:/C:/app/" becomes "C:/app/". A base starting with ':' is kept, and any
					// other scheme clears the base.
					if (basePath.indexOf("file:") == 0)
						basePath = basePath.substring(6);
					else if (basePath.charAt(0) == ':')
					{
						
					}
					else
						basePath = "";
				}
				else
					basePath = "";
				
				if (basePath.length() > 0)
				{
					// Converts URL slashes into the platform separator before building file paths.
					basePath = host.replaceToken(basePath, "/", host.fileSeparator);
					
					host.log(5, "EVENT,checking exact file path " + basePath);
					
					String fullPath = basePath + libraryName + ".dll";					
					if (host.fileExists(fullPath, 50000))
					{
						try
                        {
                              System.load(fullPath);                        
                			  return true;                        
                        }
						catch (Throwable e)                     
                        {               
                        }                      
					}
					
					fullPath = basePath + "native" + host.fileSeparator + libraryName + ".dll";
					if (host.fileExists(fullPath, 50000))
					{
						try
                        {
                              System.load(fullPath);                        
                			  return true;                        
                        }
						catch (Throwable e)                     
                        {               
                        } 						
					}														          
				}
				
				// try local file				
				basePath = host.getProperty("user.dir");
                  
                if (basePath.length() > 0 && basePath.charAt(basePath.length()-1) != host.fileSeparator.charAt(0))
                	  basePath += host.fileSeparator;                
                
                String fullPath = basePath + libraryName + ".dll";
                
				// try local file
                if (basePath.length() > 0 && host.fileExists(fullPath, 50000))
                {
	                  try
	                  {
	                        System.load(fullPath);                        
	            			  return true;                        
	                  }
	                  catch (Throwable e)                     
	                  {               
	                  }    
                }
                
				// try local file                                         
                  try
                  {
                        System.load(libraryName + ".dll");                        
            			  return true;                        
                  }
                  catch (Throwable e)                     
                  {               
                  }                               
           }
           
           catch (Throwable e)
           {
        	   if (host.debugLevel > 3)
        		   host.logException(3, "loadlib from local exact path", e);
        	   
           }                  
           
           return false;
    }

	
	
	/**
	 * Builds the library name from "op" plus "x32" on a 32-bit JVM, or on a Mac when
	 * use32BitJniLib is set; every other case gets "x64", giving "opx64". When libWebPath is set,
	 * the web loader is tried first and then the system path. Otherwise the order is system path,
	 * then web, then local directories. Returns false as soon as opusFailed is already set.
	 */
	boolean loadOpus()
    {
		int i = 0;
		try
		{
			host.log(5, "EVENT,opus instance initx");
			
    		i = 1;    		
    		if (host.opusFailed)
    			return false;
    		
    		String libName = "op";    		
    		
    		if (host.debugMode)        		
    		{
    			if (host.isMac())
    				host.log(5, "EVENT,ismac: yes");
    			else
    				host.log(5, "EVENT,ismac: no");
    			
    			if (host.use32BitJniLib)
    				host.log(5, "EVENT,use32bitjnlib: yes");
    			else
    				host.log(5, "EVENT,use32bitjnlib: no");
    		}
        		
        		
    		// && binds tighter than ||, so this reads is32Bit() || (isMac() && use32BitJniLib).
    		if (host.is32Bit() || host.isMac() && host.use32BitJniLib)          		
    			libName += "x32";
    		else        		
    			libName += "x64";
    		
    		

    		i = 2;
    		
    		long t0 = host.now(); 
			if (host.libWebPath.length() > 0)
			{
				host.log(5, "EVENT,opus load from web " + host.libWebPath);
						
				if (!loadFromWeb(libName))
					if (!loadSystemLibrary(libName))
					{
						host.log(5, "EVENT,opus  load from web failed");
						return false;
					}
			}
			else
			{
				host.log(5, "EVENT,opus load from system " + libName);
				
				if (!loadSystemLibrary(libName))
					if (!loadFromWeb(libName)) 				
					{
						if (!loadFromLocalPath(libName))	
						{
							host.log(5, "EVENT,opus load from system failed");
							return false;
						}
					}	
			}
			
			
			
			// A load whose elapsed host.now() exceeds 10000 counts as failed, even though
			// System.load succeeded, so initThread marks opus as failed.
			if (host.now() - t0 > 10000)
			{
				i = 3456;
				host.log(5, "WARNING,opus download took too much time to complete " + host.longToString(host.now() - t0));
				return false;    				
			}
			
			
			i = 3;
			host.log(5, "EVENT,opus load ready");
    		return true;
		}
		catch (Exception e)
		{
			if (host.logLevel > 3)
				host.logException(3, "opus Load " + host.intToString(i), e);

    		return false;
		}
    }
	
	
	/**
	 * Only records state 1; nothing native happens until setup starts the thread.
	 */
	public Opus()
	{
		super();
		
		this.state = 1;		
	}	
		
	
	/**
	 * Configures the codec and starts the thread, so it can run only once per instance. A second
	 * start throws IllegalThreadStateException, which the catch turns into opusFailed. Settings
	 * come first from the mode preset and then from any host override of 0 or more, which replaces
	 * the preset value.
	 */
	public void setup(TunnelUtil host, boolean isEncoder, int mode)
	{   	
		try
		{			
			this.host = host;
			
			this.isEncoder = isEncoder;
			
			if (isEncoder)
				host.log(5, "EVENT,opus encoder preinit " + host.intToString(mode));   
			else
				host.log(5, "EVENT,opus decorder preinit " + host.intToString(mode));   
			
			// Presets: -109 gives 8 kHz narrowband at 10 kbit/s with complexity 6 and no FEC.
			// -1012 gives 24 kHz superwideband at 20 kbit/s. -1013 gives 48 kHz fullband at 40
			// kbit/s. Any other mode gives 16 kHz wideband at 20 kbit/s with complexity 8.
			switch (mode)
			{
				case -109:
					sampleRate = 8000;
					complexity = 6;
					
					bitrateKbits = 10;
					bandwidthConfig = BANDWIDTH_NARROWBAND;
					fecEnabled = 0; 
					
					break;
				case -1012:
					sampleRate = 24000;
					complexity = 10;
					
					bitrateKbits = 20;
					bandwidthConfig = BANDWIDTH_SUPERWIDEBAND;
					fecEnabled = 1; 
					
					break;		
					
				case -1013:
					sampleRate = 48000;
					complexity = 10;
					
					bitrateKbits = 40;
					bandwidthConfig = BANDWIDTH_FULLBAND;
					fecEnabled = 1; 
					
					break;			
					
				default:
					sampleRate = 16000;
					complexity = 8;
					
					bitrateKbits = 20;
					bandwidthConfig = BANDWIDTH_WIDEBAND;
					fecEnabled = 1; 
					
					break;
			}   

			// Lowers the preset by 2, for example 10 to 8, before host.opusComplexity can replace
			// it.
			if (host.lowCpuMode)
				complexity = complexity - 2;
			
			// Auto bitrate mode hands the band choice to the encoder, unless host.opusBandwidth
			// sets it below.
			if (host.autoBitrateMode > 0)
				this.bandwidthConfig = OPUS_AUTO;
			
			if (host.opusFec >= 0)
				this.fecEnabled = host.opusFec;
			
			if (host.opusDtx >= 0)
				this.dtxEnabled = host.opusDtx;
			
			
			if (host.opusVbr >= 0)
				this.vbrEnabled = host.opusVbr;
			
			if (host.opusSampleRate >= 0)
				this.sampleRate = host.opusSampleRate;
			
			if (host.opusBitrate >= 0)
				this.bitrateKbits = host.opusBitrate;
			
			if (host.opusBandwidth >= 0)
				this.bandwidthConfig = host.opusBandwidth;
			
			if (host.opusPacketLoss >= 0)
				this.packetLossPercent = host.opusPacketLoss;
			
			if (host.opusComplexity >= 0)
				this.complexity = host.opusComplexity;
			
			
			
				
			// Initialisation continues on the new thread; until state reaches 4, encodeFrame and
			// decodeFrame return 0.
			start();
		}
		catch (Exception e)
		{
			host.opusFailed = true;
			host.logException(3, "opus.init", e);
		}
	}
	

	/**
	 * Creates the handle for the role chosen in setup and returns false if the create call returns
	 * 0. The encoder then gets, in turn, bandwidth, bitrate, complexity, FEC, packet loss
	 * percentage, DTX and, optionally, VBR. The setters' return codes are not checked. The band is
	 * read back afterwards only for logging.
	 */
	boolean initCodec()
	{		
		try
		{
			host.log(5, "EVENT, opus initialising");
			if (isEncoder)
			{
				encoderHandle = encoder_create(sampleRate, channels);
				if (encoderHandle == 0)
					return false;
				
				/*
				 * auto -1000
				 * BANDWIDTH_NARROWBAND 1101
				 * BANDWIDTH_MEDIUMBAND 1102
				 * BANDWIDTH_WIDEBAND 1103
				 * BANDWIDTH_SUPERWIDEBAND 1104
				 * BANDWIDTH_FULLBAND 1105
				 */
				String sband = "auto";
				encoderBandwidth = OPUS_AUTO;
				// Both 0 to 4 and 1101 to 1105 select a band; -1, OPUS_AUTO and any other value
				// fall through and keep OPUS_AUTO.
				switch (this.bandwidthConfig)
				{
					case 0:
					case BANDWIDTH_NARROWBAND:
						encoderBandwidth = BANDWIDTH_NARROWBAND;
						sband = "NARROWBAND";
						break;
						
					case 1:
					case BANDWIDTH_MEDIUMBAND:
						encoderBandwidth = BANDWIDTH_MEDIUMBAND;
						sband = "MEDIUMBAND";
						break;						
					case 2:
					case BANDWIDTH_WIDEBAND:
						encoderBandwidth = BANDWIDTH_WIDEBAND;
						sband = "WIDEBAND";
						break;						
					case 3:
					case BANDWIDTH_SUPERWIDEBAND:
						encoderBandwidth = BANDWIDTH_SUPERWIDEBAND;
						sband = "SUPERWIDEBAND";
						break;						
					case 4:
					case BANDWIDTH_FULLBAND:
						encoderBandwidth = BANDWIDTH_FULLBAND;
						sband = "FULLBAND";
						break;
					default:
						
				}
				
				encoder_set_bandwidth(encoderHandle, encoderBandwidth);
				
				// Small values are scaled from kbit/s: 32 becomes 32000, while 64000 stays as it
				// is. The result is then clamped to 500..512000, so 0 becomes 0 and then 500.
				bitrate = bitrateKbits;
				if (bitrate < 1000)
					bitrate = 1000 * bitrate;
				
				// check for limits
				if (bitrate < 500)
					bitrate = 500;
				else if (bitrate > 512000)
					bitrate = 512000;	
				
				int bitratem = bitrate;
				// With autoBitrateMode of 2 or more and no explicit host.opusBitrate, the encoder
				// keeps its own bitrate, which is logged as -9.
				if (host.autoBitrateMode < 2 || host.opusBitrate > 0)				
					encoder_set_bitrate(encoderHandle, bitrate);
				else
					bitratem = -9;
				
				encoder_set_complexity(encoderHandle, complexity);
				encoder_set_inband_fec(encoderHandle, fecEnabled);
				encoder_set_packet_loss_perc(encoderHandle, packetLossPercent);
				
				encoder_set_dtx(encoderHandle, dtxEnabled);
				
				if (this.vbrEnabled >= 0)
					encoder_set_vbr(encoderHandle, this.vbrEnabled);
				
				
				int abw = encoder_get_bandwidth(encoderHandle);
				String rabw = "AUTO";
				switch (abw)
				{
					case Opus.BANDWIDTH_NARROWBAND:
						rabw = "NARROWBAND";
						break;
					case Opus.BANDWIDTH_MEDIUMBAND:
						rabw = "MEDIUMBAND";
						break;
					case Opus.BANDWIDTH_WIDEBAND:
						rabw = "WIDEBAND";
						break;
					case Opus.BANDWIDTH_SUPERWIDEBAND:
						rabw = "SUPERWIDEBAND";
						break;
					case Opus.BANDWIDTH_FULLBAND:
						rabw = "FULLBAND";
						break;
				}
				
				String xs = "";
				if (host.debugMode)
					xs = ", VBR: " + host.intToString(this.vbrEnabled) + ", DTX: " + host.intToString(dtxEnabled) + ", FEC: " + host.intToString(fecEnabled) + ", packetloss: " + host.intToString(packetLossPercent) + ", complexity: " + host.intToString(complexity) + ", bitrate: " + host.intToString(bitratem);
				
				host.log(5, "EVENT, opus encoder init with samplerate: " + host.intToString(sampleRate) + ",bandwidth: " + sband + " " + rabw + ", kbits: " + host.intToString(bitrateKbits) + xs);					
			
			}
			else			
			{
				decoderHandle = decoder_create(sampleRate, channels);
				if (decoderHandle == 0)
					return false;	
				
				host.log(5, "EVENT, opus decoder init with samplerate: " + host.intToString(sampleRate) + ", channels: " + host.intToString(channels));
				
			}
			
			return true;
		}		
		catch (Exception e)
		{			
			host.logException(3, "opus.InitInner", e);        	           	
		}			
		
		return false;
	}

	
	/**
	 * Takes size bytes of PCM at two bytes per sample, so 640 bytes become a 320-sample frame.
	 * Returns the encoded packet length written to encodedBuffer, or 0 when not ready, on empty
	 * input or on failure. More than 10 consecutive failures request a restart through the thread.
	 */
	public int encodeFrame(byte[] data, int size, byte[] encodedBuffer)
	{
		try
		{
			if (state != 4)
				return 0;	
			
			int l = 0;
			
			if (size < 1)
			{
				host.log(3, "ERROR,invalid opus packet length on encode " + host.intToString(size));
				return 0;
			}
			
			// With no encoder handle, l stays 0, so callers see an empty result.
			if (encoderHandle != 0l)
			{
				int i = encode(encoderHandle, data, 0, size/2, encodedBuffer, MAX_PACKET_SIZE);
				
				if (i < 1)
				{
					consecutiveErrors++;
					if (consecutiveErrors> 10)
						this.needsRestart = true;
					
					host.log(5, "ERROR, opus encode error " + host.intToString(i) + " for " + host.intToString(size) + " bytes");
					return 0;
				}		
				else					
					consecutiveErrors = 0;
				
				l = i;
				
			}
			
			return l;
		} 
		catch (Exception e)
		{			
			host.logException(3, "opusencode", e);    
			consecutiveErrors++;
			if (consecutiveErrors> 10)
				this.needsRestart = true;
						
		}
		return 0;
	}

	
	/**
	 * Decodes one packet into pcmBuffer and returns the PCM byte count, two bytes per sample, or 0
	 * on any failure. A decodeFec above 0 is passed to the native decoder, and each successful
	 * call with it is counted in decodedPacketCount. Decode failures request a restart after 15 in
	 * a row, and exceptions after 10.
	 */
	public int decodeFrame(byte[] data, int size, byte[] pcmBuffer, int decodeFec)
	{						
		
		int l = 0;			
		try 
		{
			if (state != 4)
				return 0;	
			
			if (size < 1)
			{
				host.log(3, "ERROR,invalid opus packet length on decode " + host.intToString(size));
				return 0;
			}
			
			if (decoderHandle == 0l)
				return 0;
			
			// The packet's own sample count is doubled and passed as the buffer size, so pcmBuffer
			// must be sized for it. For example, a 320-sample packet passes 640.
			int maxSamplesPerChannel = decoder_get_nb_samples( decoderHandle,  data,  0, size) * 2;
	        
			int nbSamplesPerChannel = decode(decoderHandle,data, 0, size, pcmBuffer, maxSamplesPerChannel, decodeFec);			
			
			if (nbSamplesPerChannel > 0)
			{
				if (decodeFec > 0)
					decodedPacketCount++;
				
				consecutiveErrors = 0;
				// Converts samples to bytes; for example, 320 decoded samples return 640.
				l = nbSamplesPerChannel * 2;
			}
			else
			{
				consecutiveErrors++;
				if (consecutiveErrors> 15)
					this.needsRestart = true;
			}
		} 
		catch (Exception e)
		{
			host.logException(3, "opusdecode", e);
			consecutiveErrors++;
			if (consecutiveErrors> 10)
				this.needsRestart = true;
		}
		
        return l;
	}	
	
	

	/**
	 * Sets state 5 first, so that encodeFrame and decodeFrame return 0 from then on. Each handle
	 * is zeroed before its native release, so repeated calls free nothing twice. Setting stopped
	 * lets run's loop exit.
	 */
	public void destroy()
	{		
		try
		{
			host.log(5, "EVENT,opus destroy");
			
			state = 5;						
			
			// release the native codec handles
			if (decoderHandle != 0l)
			{
				long decoderHandle2 = decoderHandle;
				decoderHandle = 0l;
				decoder_destroy(decoderHandle2);
			}
			
			if (encoderHandle != 0l)
			{
				long encoderHandle2 = encoderHandle;
				encoderHandle = 0l;
				encoder_destroy(encoderHandle2);
			}
			
			host.log(5, "EVENT,opus destroy finished");
            stopped  = true;
          
		}
		catch (Exception e)
		{
			host.logException(5, "opus.Destroy", e);
		}
		
    }	
	
}
