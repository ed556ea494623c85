/*
 * Uploads one local file to an HTTP endpoint on its own thread as a multipart/form-data request,
 * and reports the outcome through the owning TunnelUtil. The constructors only store the file
 * path, the upload name, the target and the call details, and run does all the work once the
 * thread is started. run first resolves the target URL and the upload name by substituting
 * placeholder tokens. It then writes a text part followed by the file bytes, reads the response
 * code and emits a success or error event. The owner supplies default URLs, token formatting,
 * logging and events, and in mode 2 it gets the file back for processing after the attempt.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Extends Thread, so callers start it with start(); calling run directly would perform the whole
 * upload, including the blocking network I/O, on the caller's thread.
 */
public class HttpUploader extends Thread
{
	/**
	 * Supplies URLs, config values, token replacement, logging and events; every constructor sets
	 * it, and the last one takes it from TunnelUtil.getInstance().
	 */
	TunnelUtil owner = null;
	String filePath = "";
	String fileName = "";
	/**
	 * Keeps the value 3 unless one of the first two constructors sets it; only mode 2 together
	 * with useDefaults triggers processUploadedFile after the attempt.
	 */
	int mode = 3;
	/**
	 * When true, an empty url falls back to owner.uploadUrl and then to owner.defaultUploadUrl;
	 * only the constructor that takes an explicit url sets it to false.
	 */
	boolean useDefaults = false;
    String url = "";
    /**
     * Call details used for token substitution and X- headers; they stay empty unless the
     * eight-argument constructor sets them, and empty values leave their tokens unreplaced.
     */
    String callId = "";
    String user = "";
    String caller = "";
    String called = "";
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	public HttpUploader(String filePath, String fileName, TunnelUtil owner, int mode)
	{
		try
        {
        	setName("HTTPUp");
        	
            // No url is stored here, so run takes the target from the owner's upload URLs.
            useDefaults = true;
        	
            this.owner = owner;
            
            this.filePath = filePath;
            this.fileName = fileName;
            this.mode = mode;
        }
        catch(Throwable ex)
        {
        	this.owner.logException(2, "HTTPFileUpload ctor", ex);
        }
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	public HttpUploader(String filePath, String fileName, TunnelUtil owner, int mode,
            String callId, String user, String caller, String called)
    {
        try
        {
            setName("HTTPU4p");
            
            useDefaults = true;
            
            this.owner = owner;
            
            this.filePath = filePath;
            this.fileName = fileName;
            this.mode = mode;
            this.callId = callId;
            this.user = user;
            this.caller = caller;
            this.called = called;
        }
        catch(Throwable ex)
        {
            this.owner.logException(2, "HTTPFileUpload ctor", ex);
        }
    }
	
	////////////////////////////////////////////////////////////////////////////////////////////
	public HttpUploader(String url, String filePath, String fileName, TunnelUtil owner)
	{
		try
        {
        	setName("HTTPUp2");
        	 
        	// With useDefaults false, run uses this url as given; an empty one is not replaced,
        	// and new URL fails on it inside run's error handling.
        	useDefaults = false;
        	this.url = url;
            this.owner = owner;
            this.filePath = filePath;
            this.fileName = fileName;
        }
        catch(Throwable ex)
        {
        	this.owner.logException(2, "HTTPUpload ctor2", ex);
        }
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	public HttpUploader(String filePath, String fileName)
	{
		try
        {
        	setName("HTTPUp2");
        	 
        	useDefaults = true;
            // mode keeps its default of 3 here, so run does no post-upload processing for uploads
            // created this way.
            this.owner = TunnelUtil.getInstance();
            this.filePath = filePath;
            this.fileName = fileName;
        }
        catch(Throwable ex)
        {
        	this.owner.logException(2, "HTTPUpload ctor3", ex);
        }
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void run() 
	{	
            try
            {
                try
                {
                    AppBootstrap.init();

                    // step records how far run got and is included in the error log, so a failure
                    // can be traced to its stage; the values only need to differ from one another.
                    int step = 1;

                    // A caller may pass the path only as fileName. An empty path after this
                    // fallback ends the thread with no event and no post-processing, because the
                    // return leaves run entirely.
                    if(this.filePath.length() < 1) this.filePath = this.fileName;
                    
                    if(this.filePath.length() < 1) return;
                    
                    owner.traceThread("http9");
                    
		    OutputStream out = null;
		    PrintWriter writer = null;
                    BufferedInputStream in = null;
		    String charset = "UTF-8";
                    String param        = "filename";
                    String boundary     = Long.toHexString(System.currentTimeMillis()); // Unique boundary from the current time.
                    String CRLF         = "\r\n"; // Line separator required by multipart/form-data.
                    // urlx is a working copy, so token substitution never changes the url field.
                    String urlx = this.url;
                    
                    step = 2;
                    try
                    {
                        step = 3;
                        
                        if(urlx.length() < 1 && useDefaults)
                        {
                            urlx = owner.uploadUrl;
                        }
                        if(urlx.length() < 1 && useDefaults)
                        {
                            urlx = owner.defaultUploadUrl;
                        }
                        // The upload name defaults to the last path component; for example,
                        // filePath rec/a.wav with separator / gives a.wav, and a path with no
                        // separator is used whole.
                        if(fileName.length() < 1)
                        {
                            if(filePath.length() > 0 && filePath.lastIndexOf(owner.pathSeparator) >= 0)
                            {
                                fileName = filePath.substring(filePath.lastIndexOf(owner.pathSeparator) + 1);
                            }
                            else
                                fileName = filePath;
                        }

                        step = 4;
                        // Only the first placeholder is replaced. It gets the name as it stands
                        // now, before the fileName tokens below are expanded. The placeholder's own
                        // length is dropped: 8 characters for FILENAME, 7 for THEFILE.
                        int n = urlx.indexOf("FILENAME");
                        if(n < 0)
                        {
                            n = urlx.indexOf("THEFILE");
                        }
                        
                        
                        if(n >= 0)
                        {
                            step = 5;
                            urlx = urlx.substring(0, n) + fileName + urlx.substring(n + (urlx.startsWith("FILENAME", n) ? 8 : 7));
                        }
                        
                        
                        // DATETIME and DATE_TIME are checked before DATE and TIME, because indexOf
                        // would also find DATE and TIME inside them.
                        if(urlx.indexOf("DATETIME") >= 0)
                            {urlx = owner.replaceToken(urlx, "DATETIME", TunnelUtil.formatDateTime());}
                        if(urlx.indexOf("DATE_TIME") >= 0)
                            {urlx = owner.replaceToken(urlx, "DATE_TIME", TunnelUtil.formatDateTime());}
                        if(urlx.indexOf("DATE") >= 0)
                            {urlx = owner.replaceToken(urlx, "DATE", TunnelUtil.formatDate());}
                        if(urlx.indexOf("TIME") >= 0)
                            {urlx = owner.replaceToken(urlx, "TIME", TunnelUtil.formatTime());}
                        // Config entry 5343, formatted by the owner, fills the SERVER token here
                        // and in the file name, and also the X-server header.
                        if(urlx.indexOf("SERVER") >= 0)
                            {urlx = owner.replaceToken(urlx, "SERVER", owner.formatValue(owner.getConfig(5343)));}
                            if(urlx.indexOf("DATE") >= 0)
                                {urlx = owner.replaceToken(urlx, "DATE", TunnelUtil.formatDateTime());}

                        // Each call token is replaced only when its value is non-empty; otherwise
                        // the token text stays in the URL as written.
                        if(callId.length() > 0 && urlx.indexOf("CALLID") >= 0)
                        {
                            urlx = owner.replaceToken(urlx, "CALLID", callId);
                        }
                        if(user.length() > 0 && urlx.indexOf("USER") >= 0)
                        {
                            urlx = owner.replaceToken(urlx, "USER", user);
                        }
                        if(caller.length() > 0 && urlx.indexOf("CALLER") >= 0)
                        {
                            urlx = owner.replaceToken(urlx, "CALLER", caller);
                        }
                        if(called.length() > 0 && urlx.indexOf("CALLED") >= 0)
                        {
                            urlx = owner.replaceToken(urlx, "CALLED", called);
                        }
                        
                    	int counter;
                    	// The shared counter is incremented under the class lock on every upload
                    	// that reaches this point, whether or not the name contains COUNTER, so
                    	// the numbers seen in file names can skip values.
                    	synchronized(HttpUploader.class) {counter = ++TunnelUtil.uploadCounter;}
                        if(fileName.indexOf("COUNTER") >= 0)
                            {fileName = owner.replaceToken(fileName, "COUNTER", TunnelUtil.intToString(counter));}
                        if(fileName.indexOf("DATETIME") >= 0)
                            {fileName = owner.replaceToken(fileName, "DATETIME", TunnelUtil.formatDateTime());}
                        if(fileName.indexOf("DATE_TIME") >= 0)
                            {fileName = owner.replaceToken(fileName, "DATE_TIME", TunnelUtil.formatDateTime());}
                        if(fileName.indexOf("DATE") >= 0)
                            {fileName = owner.replaceToken(fileName, "DATE", TunnelUtil.formatDate());}
                        if(fileName.indexOf("TIME") >= 0)
                            {fileName = owner.replaceToken(fileName, "TIME", TunnelUtil.formatTime());}
                        if(fileName.indexOf("SERVER") >= 0)
                            {fileName = owner.replaceToken(fileName, "SERVER", owner.formatValue(owner.getConfig(5343)));}
                            if(fileName.indexOf("DATE") >= 0)
                                {fileName = owner.replaceToken(fileName, "DATE", TunnelUtil.formatDateTime());}

                        if(callId.length() > 0 && fileName.indexOf("CALLID") >= 0)
                        {
                            fileName = owner.replaceToken(fileName, "CALLID", callId);
                        }
                        if(user.length() > 0 && fileName.indexOf("USER") >= 0)
                        {
                            fileName = owner.replaceToken(fileName, "USER", user);
                        }
                        if(caller.length() > 0 && fileName.indexOf("CALLER") >= 0)
                        {
                            fileName = owner.replaceToken(fileName, "CALLER", caller);
                        }
                        if(called.length() > 0 && fileName.indexOf("CALLED") >= 0)
                        {
                            fileName = owner.replaceToken(fileName, "CALLED", called);
                        }

                        // Logged before connecting, so the resolved URL and names are on record
                        // even if the connection fails.
                        owner.log(owner.logLevel, "EVENT, http upload to: " + urlx + " from file: " + filePath + " (" + fileName + ")");

                        step =6;
                        
                        
                        // Opening the connection does not contact the server yet.
                        // setDoOutput(true) enables getOutputStream below, and for HTTP that call
                        // makes the request a POST.
                        URLConnection uc = new URL(urlx).openConnection();
                        step = 6001;
                        uc.setDoOutput(true);
                        step = 6002;
                        // Metadata also travels in X- headers; the user and call headers are empty
                        // strings unless the eight-argument constructor supplied them.
                        uc.setRequestProperty("X-type", "fileupload");
                        uc.setRequestProperty("X-filename", fileName);
                        uc.setRequestProperty("X-user",user);
                        uc.setRequestProperty("X-caller", caller);
                        uc.setRequestProperty("X-called",called);
                        uc.setRequestProperty("X-callid", callId);
                        uc.setRequestProperty("X-server", owner.formatValue(owner.getConfig(5343)));
                        step = 600210;
                        // The same boundary string must separate every part below and close the
                        // body, or the server cannot split the parts.
                        uc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        
                        step = 60021;
                        out = uc.getOutputStream();
                        step = 6003;
                        // Autoflush on a PrintWriter only applies to println, printf and format,
                        // so the append calls below flush explicitly.
                        writer = new PrintWriter(new OutputStreamWriter(out, charset), true);
                        
                        step = 6004;
                        
                        // Write param part.
                        writer.append("--" + boundary).append(CRLF);
                        // The first part, named param, carries the literal text filename taken
                        // from the param variable.
                        writer.append("Content-Disposition: form-data; name=\"param\"").append(CRLF);
                        writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
                        writer.append(CRLF).append(param).append(CRLF).flush();

                        step = 6005;
                         
                        // Send binary file.
                        File binaryFile = new File(filePath);
                        
                        step = 6006;
                        writer.append("--" + boundary).append(CRLF);
                        
                        
                        
                        
                        // The file part advertises the substituted upload name, not the local
                        // path.
                        writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" +  fileName + "\"").append(CRLF);

                        String content_type = "";
                        
                        // The first of these four extensions found anywhere past position 0 of the
                        // upload name wins; for example, call.mp3 gives audio/mpeg.
                        if(fileName.indexOf(".wav") > 0)
                                content_type = "audio/x-wav";
                        else if(fileName.indexOf(".mp3") > 0)
                                content_type = "audio/mpeg";
                        else if(fileName.indexOf(".gsm") > 0)
                                content_type = "audio/x-gsm";
                        else if(fileName.indexOf(".ogg") > 0)
                                content_type = "audio/ogg";

                        if(content_type.length() < 1)
                        {
                            try{
                                // The guess uses the local file's name, which may differ from the
                                // upload name; a null result is handled by the fallback below.
                                content_type = URLConnection.guessContentTypeFromName(binaryFile.getName());
                            }catch(Throwable ex2){}
                        }
                        if(content_type == null || content_type.length() < 1)
                            content_type = "application/octet-stream";

                        writer.append("Content-Type: " + content_type).append(CRLF);
                        writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                        // The writer is flushed before copying so its buffered header text reaches
                        // out ahead of the raw file bytes, which are written directly to out.
                        writer.append(CRLF).flush();
                         
                        step = 6007;
                        in = new BufferedInputStream(new FileInputStream(filePath));
                        int totalBytes = 0;

                        step = 11;
                        // Copies the file in 2048-byte chunks straight to the connection stream;
                        // totalBytes later decides between the success and no-data outcomes.
                        byte[] buf = new byte[2048];
                        int byteCount = 0;
                        while((byteCount = in.read(buf)) != -1)
                        {
                            out.write(buf, 0, byteCount);
                            totalBytes += byteCount;
                        }
                        
                        step = 6009;
                        try{out.flush();}catch(Throwable ex2){owner.logException(5, "http uplopad flush a", ex2);};
                        // A CRLF ends the file body, then the boundary followed by -- closes the
                        // multipart body.
                        writer.append(CRLF).flush();
                        writer.append("--" + boundary + "--").append(CRLF).flush();

                        
                        step = 6010;
                        try{
                            writer.flush();
                        }catch(Throwable ex2){owner.logException(5, "http uplopad flush b", ex2);}
                        
                        try{out.flush();}catch(Throwable ex2){owner.logException(5, "http uplopad flush c", ex2);}
                        
                        // Stays 0 when the code cannot be read, in which case the outcome below
                        // depends only on totalBytes.
                        int responseCode = 0;
                        try
                        {
                            // For HttpURLConnection, asking for the response code sends the
                            // buffered request if it has not been sent yet. The cast fails for
                            // non-HTTP connections; that is caught and logged at level 4. An HTTP
                            // error code (400 and up) is reported below as an upload error.
                            responseCode = ((HttpURLConnection)uc).getResponseCode();
                            owner.log(5, "EVENT, http response: " + TunnelUtil.intToString(responseCode));
                        }
                        catch(Throwable ex2)
                        {
                            owner.logException(4, "http uplopad cannot obtain response code", ex2);
                        }
                        
                        
                        step = 6011;
                        
                        // Three outcomes are possible: an HTTP error code, bytes sent, or an empty
                        // file. For example, a 500 reply gives the error event even when bytes
                        // were sent.
                        if(responseCode >= 400)
                                owner.sendEvent("VREC,-1,4,3," + urlx + ",upload error " + TunnelUtil.intToString(responseCode));
                        else if(totalBytes > 0)
                        {
                                owner.sendEvent("VREC,-1,3,3," + urlx + ",uploaded " + TunnelUtil.intToString(totalBytes) + " bytes");
                                owner.log(owner.logLevel, "EVENT, http upload finished successfully " + TunnelUtil.intToString(totalBytes) + " bytes for http upload to: " + urlx + " from file: " + filePath + " (" + fileName + ")");
                        } 
                        else
                        {
                                owner.sendEvent("VREC,-1,4,3," + urlx + ",no upload data");
                                owner.log(owner.logLevel, "WARNING, http no data uploaded " + TunnelUtil.intToString(totalBytes) + " bytes for http upload to: " + urlx + " from file: " + filePath + " (" + fileName + ")");
                        }
                    }
                    catch(Throwable ex1)
                    {	
                            // Any failure in the steps above lands here. The event carries the
                            // exception message, and the log line carries the upload name and step
                            // so the failing stage can be found.
                            if(ex1 != null)
                                    owner.sendEvent("VREC,-1,4,3," + urlx + ",upload error " + ex1.getMessage());
                            else
                                    owner.sendEvent("VREC,-1,4,3," + urlx + ",upload error");

                        owner.logException(2, "http uplopad error1 (" + fileName + " " + TunnelUtil.intToString(step) + ")", ex1);
                    }
                    

                
                    try
                    {
                        // Streams are closed after both success and failure. writer wraps out, so
                        // out is already closed when writer.close runs, and any error from
                        // writer.close is ignored.
                        if(in != null) in.close();
                        if(out != null) out.close();
                        
                        if(writer != null)
                        {
                            try{ writer.close();
                            }catch(Throwable ex2){}
                        }
                    }
                    catch(Throwable ex2)
                    {
                        owner.logException(5, "http uplopad close err " + fileName, ex2);
                    }
                }
                catch(Throwable ex2)
                {
                    
                            // The url field is used here because urlx is declared inside the inner
                            // block and is out of scope in this catch.
                            if(ex2 != null)
                                    owner.sendEvent("VREC,-1,4,3," + url + ",upload error x " + ex2.getMessage());
                            else
                                    owner.sendEvent("VREC,-1,4,3," + url + ",upload error x");
                    
                    owner.logException(2, "http uplopad error4 " + fileName, ex2);
                }
                
                try
                {
                    // Runs after success and failure alike, because none of the catches above
                    // returns; only the early return for an empty path skips it.
                    if(this.useDefaults && mode == 2)
                    {
                            owner.processUploadedFile(filePath);
                
                        // The owner's pendingUploadFile is cleared only after processUploadedFile
                        // returns; if that call throws, the field keeps its value.
                        owner.pendingUploadFile = "";
                    }
                }
                catch(Throwable ex2)
                {
                    owner.logException(2, "http uplopad error5 " + fileName, ex2);
                }
            }
            catch(Throwable ex)
            {
		// Last-resort catch so that no Throwable escapes the thread; only a fixed marker is
		// logged, without the exception itself.
		TunnelUtil.logFatal("FATALCATCH: hv564ddsdhhh");
            }
	}
}
