/*
 * Sends a binary payload to a fixed upload endpoint over a TLS socket, optionally with HTTP basic
 * credentials, and reports whether the reply began with an OK marker. The setters store the
 * payload, its type and the credentials. sendRequest reads those fields, so the setters have to be
 * called before run starts. sendRequest builds the request through HttpSender, writes the body,
 * polls for the response and decodes its first bytes. run turns that result into a flag and passes
 * it to Downloader.finish.
 */
package com.evsator.net;

import com.evsator.screens.AppSettings;
import com.evsator.draw.ByteReader;
import com.evsator.draw.Downloader;
import com.evsator.draw.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AuthUploadTask implements Runnable
{
	private boolean success = false;
	private InputStream responseStream;
	private String responseBody = null;
	private ByteReader payload = null;
	private String userId;
	private String password;
	private int payloadType;
	
	public AuthUploadTask()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Profile/").append(
				System.getProperty("microedition.profiles")).append(
				" Configuration/").append(
				System.getProperty("microedition.configuration"));
	}
	
	public final void run()
	{
		if (AppSettings.debugAuth)
		{
			Log.log("Starting http authenticated communication thread");
		}
		
		success = false;
		try
		{
			String resultLine = sendRequest();
			success = false;
			if (resultLine != null)
			{
				if (AppSettings.debugAuth)
					Log.log("Received : " + resultLine);
				
				// Only the first four response bytes are compared, and toUpperCase makes the check
				// case-insensitive, so a body starting with "<ok>" also counts. A null result,
				// which is what any failure in sendRequest produces, leaves the flag false.
				if (resultLine.toUpperCase().startsWith("<OK>"))
				{
					success = true;
				}
				else
				{	
					success = false;
				}
			}
			if (AppSettings.debugAuth)
			{
				Log.log("Result overall : " + success);
			}
		} catch (Exception e)
		{
			if (AppSettings.debugAuth)
			{
				Log.log("Exception during pro\u00e7cesing : " + e.getMessage());
			}
			
		}
		finally
		{
			// Called from finally so the download layer gets the outcome whether the request
			// succeeded, failed or threw.
			Downloader.finish(success);
		}
		
	}
	
	public final void setPayload(ByteReader payload)
	{
		this.payload = payload;
		if (AppSettings.debugAuth)
		{
			Log.log("data to send : " + payload.toBytes());
		}
	}
	
	public final void setType(int type)
	{
		this.payloadType = type;
	}
	
	public final void setUserId(String uid)
	{
		if (AppSettings.debugAuth)
			Log.log("Setting uid : " + uid);
		
		this.userId = uid;
	}
	
	public final void setPassword(String pwd)
	{
		this.password = pwd;
		if (AppSettings.debugAuth)
			Log.log("Setting pwd");
	}
	
	private String sendRequest()
	{
		String resultLine = null;
    	try
		{
			HttpSender sc = null;
			OutputStream httpOut = null;
			try
			{
				sc = new HttpSender();
				sc.host = "uploads.example";
				sc.path = "php/Upload2.php";
				sc.port = "443";
				
				ByteReader sb = new ByteReader();
				sb.setType(payloadType);
				
				for (int i = 0; i < 1; i++ )
				{
					sb.append(payload);
				}
				
				sc.addHeader("Content-Type", "application/octet-stream");
				// The Authorization header is sent only when both user id and password were set;
				// otherwise the request goes out without credentials.
				if (userId != null && password != null)
				{
					sc.addHeader("Authorization","Basic " + Base64Encoder.encode(userId, password));
				}
				// Content-Length comes from the combined buffer, which is exactly what the write
				// loop below sends.
				sc.addHeader("Content-Length", "" + sb.size());
				httpOut = sc.connect();
				
				// write the payload in chunks of at most 1000 bytes
				int writencount = 1000;
				for (int i = 0; i < 1; i++)
				{
					int pos = 0;
					do
					{
						// The last chunk is shrunk to the bytes that remain. For 2500 bytes this
						// writes 1000, 1000 and then 500, and the loop stops when pos reaches
						// 2500. An empty buffer gives one zero-length write.
						if (pos + writencount > sb.size())
						{
							writencount = sb.size() - pos;
						}
						httpOut.write(sb.toBytes(), pos, writencount);
					}
					while ((pos += writencount) < sb.size());
				}
				
				httpOut.close();
				responseStream = null;
				int sl = 0;
				
				// poll for the response, at most 5 times
				while (sl < 5 && responseStream == null)
				{
					// Each attempt waits one second first, giving the server about five seconds in
					// all. readResponse returns null until a complete header has arrived, and an
					// exception is printed with the attempt still counted.
					Thread.currentThread().sleep(1000);
					try
					{
						responseStream = sc.readResponse();
					}
					catch (Exception re)
					{
						System.out.println("Exception auth sender open :"+re.getMessage());
					}
					sl++;
				}
			}
			catch (Exception e)
			{
				// On a failure while connecting, writing or polling, the output stream and the
				// sender's socket and streams are closed and errors from closing are ignored.
				// Execution then falls through to the response handling below.
				e.printStackTrace();
				try
				{
					if (httpOut != null)
						httpOut.close();
				}
				catch (Exception e2)
				{
				}
				try
				{
					responseStream.close();
				}
				catch (Exception e2)
				{
				}
				try
				{
					if (sc != null)
					{
						if (sc.in != null)
							sc.in.close();
						if (sc.out != null)
							sc.out.close();
						if (sc.sc != null)
							sc.sc.close();
					}
				}
				catch (Exception e2)
				{
				}
			}
			int len = 0;
			responseBody = null;
			byte[] rbytes = null;
			int rcount = 100;
			rbytes = new byte[rcount];
			
			if (responseStream != null)
			{
				if (AppSettings.debugAuth)
					Log.log("Available on is : " + responseStream.available());
				
				if (true)
				{
					try
					{
						rbytes = new byte[100];
						// Only one read of at most 100 bytes is made, so the result and body are
						// limited to what that single read returned.
						len = responseStream.read(rbytes, 0, rcount);
						if (AppSettings.debugAuth)
						{
							Log.log("read " + len + " bytes");
							Log.log("data : " + rbytes);
						}
					} 
					catch (Exception e)
					{
						Log.log("Exception reading from data input stream");
						// On a read failure the bytes still available are drained and logged one
						// by one. The method then closes the stream and decodes whatever rbytes
						// holds.
						while (responseStream.available() > 0)
						{
							int j = responseStream.read();
							Log.log("read byte :" + j);
						}
						Log.log("all read ?");
					}
					responseStream.close();
					responseStream = null;
					try
					{
						if (sc.in != null)
							sc.in.close();
						if (sc.out != null)
							sc.out.close();
						if (sc.sc != null)
							sc.sc.close();
					}
					catch (Exception e2)
					{
					}
					// If the read delivered fewer than four bytes, the remaining positions are
					// still zero from the allocation, so the result cannot match the OK marker.
					// responseBody takes all 100 bytes in the platform default charset, trailing
					// zeros included.
					resultLine = new String(rbytes,0,4,"UTF-8");
					responseBody = new String(rbytes);
					if (AppSettings.debugAuth)
					{
						Log.log("Response : " + resultLine);
					}
				}
			} else if (AppSettings.debugAuth)
			{
				Log.log("Resulting input stream is null");
			}
		}
		catch (IOException ioe)
		{
			if (AppSettings.debugAuth)
			{
				Log.log("IO Exception in HTTP communication : "
						+ ioe.getMessage());
			}
			ioe.printStackTrace();
		} catch (Exception e)
		{
			if (AppSettings.debugAuth)
			{
				Log.log("Exception while uploading : " + e.getMessage());
			}
		}
		catch (Throwable t)
		{
			
		}
		
		try
		{
			if (responseStream != null)
				responseStream.close();
			
		} 
		catch (IOException e)
		{
			if (AppSettings.debugAuth)
			{
				Log.log("Exception : " + e.getMessage());
			}
		}
		// resultLine stays null unless a response stream was obtained and read, so the caller
		// treats null as failure.
		return resultLine;
	}
}
