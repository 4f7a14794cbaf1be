/*
 * Uploads one file as a multipart/form-data POST written by hand over a TLS socket, then reads the
 * HTTP status line and response headers. BETTERpostSocket fills the header template from
 * getPostHeader and the form parts from writeContent, writes both, and starts an UploadRunnable
 * thread that streams the file and the closing boundary. That runnable's scheduled
 * ProgressUpdaterRunnable broadcasts progress every two seconds and can halt the transfer through
 * the shared _stop flag, while the calling thread blocks reading the response. Exceptions on the
 * calling thread are logged and rethrown as UploadCanceledException, and the finally block stops
 * the updater and closes the streams and socket.
 */
package com.elnebex.android.client.communicate;

import android.content.Intent;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.FileState;
import com.elnebex.android.client.exception.UploadCanceledException;
import com.elnebex.android.client.exception.UploadIncompleteException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.DebugUtils;
import com.elnebex.android.client.utility.DeviceUtils;
import com.elnebex.android.client.utility.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpRequest {

	/**
	 * Separates each form part; closingPart adds the trailing "--" that ends the whole body.
	 */
	private final static String boundary = "-----------------------******";
	private final static String newLine = "\r\n";
	private final static String closingPart = newLine + "--" + boundary + "--" + newLine;

	// 4k is usually the size of a block on disk.
	private final static int maxBufferSize = 1024 * 4;

	/**
	 * Returns a template with three %s slots filled by String.format in BETTERpostSocket: request
	 * path, custom header lines, and Content-Length. Credentials, license and csid are read afresh
	 * on each call; lines end with \n and the header ends with a blank line.
	 */
	protected static String getPostHeader() throws Exception{
		String header = "POST %s HTTP/1.1"
				+"\n"+"Host: "+Configuration.SERVER_HOST_UPLOAD
				+"\n"+"User-Agent: "+MyApplicationAbstract.USER_AGENT
				+"\n"+"Accept: text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5"
				+"\n"+"Accept-Language: en-us,en;q=0.5"
				+"\n"+"Accept-Encoding: gzip,deflate"
				+"\n"+"Authorization: "+Utility.getUserNamePasswordBase64()
				+"\n"+"jx_license: " + DeviceUtils.getLicense()
				+"\n"+"jx_csid: " + DeviceUtils.getCSID()
				+"\n"+"Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7"
				+"\n"+"Keep-Alive: 300"
				+"\n"+"Connection: keep-alive"
				+"\n%s" //Some custom headers can be injected here		
				+"Content-Type: multipart/form-data; boundary="+boundary
				+"\n"+"Content-Length: %s"
				+"\n\n";
		return header;
	}

	/**
	 * Builds the body up to the first byte of the file: one part per params entry, in the map's
	 * iteration order, then the file part's headers ending in a blank line. The name is
	 * URL-encoded as UTF-8, so "my photo.jpg" becomes "my+photo.jpg". The closing boundary is left
	 * out; UploadRunnable writes it after the file bytes.
	 */
	private static String writeContent(Map<String, String> params, String filename, String mimeType) throws UnsupportedEncodingException {
		filename = URLEncoder.encode(filename, "UTF-8");
		StringBuilder buf = new StringBuilder();
		Set<String> keys = params.keySet();
		for(String key : keys) {
			String val = params.get(key);
			buf.append("--").append(boundary).append(newLine);
			buf.append("Content-Disposition: form-data; name=\"")
			.append(key).append("\"")
			.append(newLine).append(newLine)
			.append(val).append(newLine);
		}
		buf.append("--").append(boundary).append(newLine);
		buf.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
		.append(filename).append("\"")
		.append(newLine);
		buf.append("Content-Type: ").append(mimeType).append(newLine).append(newLine);
		return buf.toString();
	}	

	/**
	 * Returns the HTTP status code, such as 201; streamLength is taken as the byte count of f and
	 * goes into Content-Length.
	 */
	public static int BETTERpostSocket(final String sUrl
			, final Map<String, String> params
			, final File f
			, final long streamLength
			, final String filename
			, final String mimeType
			, Map<String, String> customHttpHeaders) throws Exception {

		String sUrlPath = sUrl;
		OutputStream writer = null;
		BufferedReader read = null;
		Socket sock = null;
		int returnValue = 0;
		UploadRunnable uploader = null;

		try
		{
			// With a 300-byte part header and a 10,000-byte file, Content-Length is 10,300 plus
			// closingPart's length, which is the boundary length plus 8; the request header itself
			// is not counted.
			String fileParams = writeContent(params, filename, mimeType);
			
			// Length of the header plus the data, in the bytes written below
			long totalLength = fileParams.getBytes().length + closingPart.length() + streamLength;

			if(sUrlPath.startsWith("https://")){

				//Use the default SSLSocketFactory.
				sUrlPath = sUrlPath.substring("https://".length() + Configuration.SERVER_HOST.length() );
				SocketFactory factory = SSLSocketFactory.getDefault(); 
				// Drops any ":port" suffix before connecting to port 443.
				String uploadHost = Configuration.SERVER_HOST_UPLOAD.split(":")[0];
				// getSession in the check below starts the TLS handshake if needed and waits for
				// it to finish.
				sock = factory.createSocket(uploadHost, Configuration.HTTPS_PORT);
				// The certificate must name the host, as HttpsURLConnection checks it.
				if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(uploadHost, ((SSLSocket) sock).getSession())){
					throw new SSLPeerUnverifiedException("The certificate does not name " + uploadHost);
				}

				// Paired with unTagSocket in the finally block, both only in developer mode.
				if(MyApplicationAbstract.DEVELOPER_MODE && sock != null){
					DebugUtils.setThreadTag(61453);
					DebugUtils.tagSocket(sock);	
				}
			}

			if(sock == null)
			{
				JottaLog.eee("*** Uploader failed socket is null!");
				throw new UploadCanceledException();
			}

			writer = sock.getOutputStream();
			read = new BufferedReader(new InputStreamReader(sock.getInputStream()));

			// Each read below waits at most 60 seconds for data; a timeout throws and is reported
			// as UploadCanceledException.
			sock.setSoTimeout(1000 * 60);

			//Add optional custom headers to header string
			String injectedCustomHttpHeadersString = "";
			// Each entry becomes a "Name: value\n" line placed right before Content-Type; a null
			// map throws here and also ends as UploadCanceledException.
			for (final String headerName : customHttpHeaders.keySet()){
				injectedCustomHttpHeadersString += headerName + ": " +  customHttpHeaders.get(headerName) + "\n";
			}

			String postString = String.format(getPostHeader(), sUrlPath, injectedCustomHttpHeadersString, Long.toString(totalLength));
			// Header and form parts are written on this thread before the file thread starts, so
			// the file bytes follow them on the stream.
			writer.write(postString.getBytes()); //	Write header
			writer.write(fileParams.getBytes());
			uploader = new UploadRunnable(writer, f, sUrlPath, totalLength);
			Thread th = new Thread(uploader);

			try{
				th.start();
			}catch(Exception e){
				JottaLog.ex(e);
				uploader.progressUpdaterRunnable._stop = true;
				throw new UploadCanceledException();
			}

			// Read once right after start, so it only sees a fault already recorded; a later fault
			// closes the socket's stream, which makes the reads below fail.
			if(uploader.fault != null && uploader.fault instanceof Throwable){
				uploader.progressUpdaterRunnable._stop = true;
				throw new UploadCanceledException();
			}

			// For "HTTP/1.1 201 Created", splitting into at most three pieces gives "201"; a
			// missing or malformed status line throws and the upload is reported canceled.
			returnValue = Integer.valueOf(read.readLine().trim().split(" ", 3)[1]); // Extracts the status code from the HTTP response header
			String readLines = read.readLine();
			String uploadedStatusStr = "";
			JottaLog.e("::::::::::::::::::::::::::::::::: statusCode:" +  returnValue );
			//Exit this loop when the first empty line is read. This is end of header data. 
			while(!readLines.equals(""))
			{
				// Checked once per header line, outside Robolectric tests, so an interrupt or lost
				// upload permission stops reading the response.
				if(!MyApplicationAbstract.IS_RUNNING_ROBOELECTRIC_TEST && (Thread.currentThread().isInterrupted() || !NetworkStateReceiver.isUploadAllowed())){
					//Cancels the upload
					throw new UploadCanceledException();
				}
				else if(readLines.toLowerCase().startsWith("content-length:"))
				{

				}
				else if(readLines.toLowerCase().startsWith("juploadedstatus:"))
				{
					// For "JUploadedStatus: INCOMPLETE" this keeps "INCOMPLETE"; header names
					// match in any case.
					uploadedStatusStr = readLines.substring("juploadedstatus:".length()).trim();
				}
				else if(readLines.toLowerCase().startsWith("juploadedsize:"))
				{
					JottaLog.d(readLines);
					// The value is parsed and discarded, so a non-numeric size throws and ends as
					// UploadCanceledException.
					Long.parseLong(readLines.substring("juploadedsize:".length()).trim());
				}
				// If the server closes before the blank line, this returns null and the loop test
				// throws.
				readLines = read.readLine(); // Read the next response line
			}

			//Output from the function is expected to be a statuscode. But an incomplete upload is handled by an exception
			if((returnValue == 200 || returnValue == 201) && uploadedStatusStr.equals(FileState.INCOMPLETE.toString())){
				throw new UploadIncompleteException();
			}
		}catch(Exception e)
		{
			if(MyApplicationAbstract.IS_RUNNING_ROBOELECTRIC_TEST){
				e.printStackTrace();
			}
			
			JottaLog.ex(e);
			//Any failure is reported as UploadCanceledException
			if(uploader != null && uploader._updateProgressTimersExecutor != null){
				// Stops the progress timer at once so no more progress broadcasts go out for this
				// failed upload.
				uploader._updateProgressTimersExecutor.shutdownNow();
			}
			throw new UploadCanceledException();
		}
		finally
		{
			// Runs on every path; each close has its own try so one failing close does not skip
			// the rest.
			if(uploader != null){
				uploader.progressUpdaterRunnable._stop = true;
			}

			if(writer != null)
			{
				try
				{ // Close the streams if they're open
					writer.close();
				}catch(Exception e)
				{
					JottaLog.ex(e);
				}
			}
			if(read != null)
			{
				try
				{
					read.close();
				}catch(Exception e)
				{
					JottaLog.ex(e);
				}
			}
			if(sock != null)
			{
				try
				{
					// Undoes the tag set when the socket was opened in developer mode.
					if(MyApplicationAbstract.DEVELOPER_MODE){
						DebugUtils.unTagSocket(sock);
					}
					sock.close();
				}catch(Exception e)
				{
					JottaLog.ex(e);
				}
			}
		}
		return returnValue;

	}

	/**
	 * Streams the file into the socket on its own thread after the header and form parts, then
	 * writes the closing boundary; it shares readSoFar and _stop with its ProgressUpdaterRunnable.
	 */
	private static final class UploadRunnable implements Runnable{

		private static final int UPDATE_INTERVAL = 2000; //2 seconds

		/**
		 * Each upload gets its own pool; it runs the progress updater and is shut down when run
		 * ends or when BETTERpostSocket fails.
		 */
		public ScheduledExecutorService _updateProgressTimersExecutor = Executors.newScheduledThreadPool(2);
		/**
		 * Set by ProgressUpdaterRunnable when uploads stop being allowed; checked before each
		 * chunk is written.
		 */
		private volatile boolean _stop = false;
		private OutputStream writer;
		private InputStream stream;
		/**
		 * File bytes read so far, written here and read by the progress thread, hence volatile.
		 */
		public volatile long readSoFar = 0;
		public volatile Exception fault = null;
		private ProgressUpdaterRunnable progressUpdaterRunnable;

		private UploadRunnable(final OutputStream writer, File file, String socketUrl, long totalLength) throws IOException{
			this.writer = writer;
			this.progressUpdaterRunnable = new ProgressUpdaterRunnable(this, socketUrl, totalLength);
			// Opening the file here means a missing file throws in BETTERpostSocket, before any
			// thread starts, and is reported as UploadCanceledException.
			this.stream = new FileInputStream(file);
		}

		@Override
		public void run() {
			try {
				// First progress run after one second, then every UPDATE_INTERVAL.
				_updateProgressTimersExecutor.scheduleAtFixedRate(progressUpdaterRunnable, 1000, UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
				// Reads at most 4096 bytes at a time, bounded by what available reports. For a
				// 10,000-byte file the reads are 4096, 4096 and 1808, then a zero-length read ends
				// the loop with readSoFar at 10,000; an empty file never enters the loop.
				int bufferSize = Math.min(stream.available(), maxBufferSize);
				byte[] bytes = new byte[bufferSize];
				int numberOfBytesRead = stream.read(bytes, 0, bufferSize);
				readSoFar = numberOfBytesRead;
				
				while(!_stop && !Thread.currentThread().isInterrupted() && numberOfBytesRead > 0){
					//Write buffer to the socket
					writer.write(bytes, 0, bufferSize);
					bufferSize = Math.min(stream.available(), maxBufferSize);
					numberOfBytesRead = stream.read(bytes, 0, bufferSize);
					readSoFar += numberOfBytesRead;
				}
				
				stream.close();
				
				// Completes the multipart body that Content-Length counted.
				writer.write(closingPart.getBytes()); //	Write the closing boundary
				writer.flush();
				progressUpdaterRunnable._stop = true;
			} catch (Exception e) {
				JottaLog.ex(e);
				fault = e;
				progressUpdaterRunnable._stop = true;
				try {
					// Closes the socket, so the caller's wait for the response ends now.
					writer.close();
				} catch (IOException closeFailed) {
					JottaLog.ex(closeFailed);
				}
				// Sets this thread's interrupt flag; the finally block below still runs after the
				// return.
				Thread.currentThread().interrupt();
				return;
			}

			finally {
				progressUpdaterRunnable._stop = true;
				// Stops the periodic progress task so no further runs start; closing the stream a
				// second time has no effect.
				_updateProgressTimersExecutor.shutdownNow();
				try {
					stream.close();
				} catch (IOException e) {
					JottaLog.ex(e);
				}
			}
		}
	}



	/**
	 * Runs on the upload's scheduled pool every two seconds, broadcasting how far the upload has
	 * got and halting it when uploads are no longer allowed.
	 */
	private static final class ProgressUpdaterRunnable implements Runnable{

		private volatile boolean _stop = false;
		private UploadRunnable uploadRunnable;
		private String socketUrl;
		private long totalLength;
		private ProgressUpdaterRunnable(final UploadRunnable uploadRunnable, final String socketUrl, long totalLength){
			this.uploadRunnable = uploadRunnable;
			this.socketUrl = socketUrl;
			this.totalLength = totalLength;
		}

		@Override
		public void run() {
			JottaLog.eee("----------------- Run ProgressUpdaterRunnable._stop   >>>>>>>>>>>><<" + _stop);
			try {
				// Once stopped, each run only sets the pool thread's interrupt flag; the schedule
				// itself ends when UploadRunnable calls shutdownNow.
				if(_stop || Thread.currentThread().isInterrupted()){
					Thread.currentThread().interrupt();
				}else{
					JottaLog.eee("----------------- Run Update soon called!!!! >>>>>>>>readSoFar>>>>>" + uploadRunnable.readSoFar );
					
					// Setting the uploader's _stop makes its write loop end before the next chunk.
					if(!NetworkStateReceiver.isUploadAllowed()){
						//Stop the upload
						uploadRunnable._stop = true;
					}
					
					//Data from the upload is mostly occurring in its own thread.
					//Here we send a global message about the progress of a file.
					Intent broadcastEvent = new Intent("DATA_UPLOADED_SIGNAL");
					// The message is "path;bytes;total", for example "/jfs/u/a.jpg;8192;10500";
					// bytes counts file data only while total also counts the multipart overhead,
					// so bytes stays below total.
					broadcastEvent.putExtra("DATA_UPLOADED_SIGNAL_MSG", socketUrl + ";" + uploadRunnable.readSoFar + ";" + totalLength);
					MyApplicationAbstract.getAppContext().sendBroadcast(broadcastEvent);
				}	
			} catch (Exception e) {
				// Catching here keeps one failed run from cancelling later ones, since a scheduled
				// task that throws is not run again.
				Thread.currentThread().interrupt();
				JottaLog.ex(e);
			}
		}
	}
}
