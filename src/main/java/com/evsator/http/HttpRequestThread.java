/*
 * Uploads a data buffer to the configured upload URL with an HTTP POST and reports the outcome to
 * TraceLogger. The caller fills in the request buffer, the mode and optional credentials through
 * the setters and then runs the object, normally on its own thread. run calls performRequest and
 * counts the upload as accepted only when the returned text equals "<OK>" ignoring case; it always
 * passes that verdict to TraceLogger.finishUpload. performRequest follows redirects, sends the
 * mode as an int ahead of the buffer, and reads back at most 100 bytes of the reply; any failure
 * makes it return null.
 */
package com.evsator.http;

import com.evsator.collections.DataBuffer;
import com.evsator.collections.Log;
import com.evsator.collections.TraceLogger;
import com.evsator.ui.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * posts a data buffer over http, optionally with basic authentication, and
 * reports whether the server accepted it
 */
public final class HttpRequestThread implements Runnable {

	// the http connection to use
	private HttpConnection connection;
	// to be freed when we return
	private InputStream input;
	/**
	 * Kept in fields so the cleanup at the end of performRequest can close whatever a failed
	 * exchange left open.
	 */
	private OutputStream output;

	private String userAgent;

	private String response = null;
	private DataBuffer request = null;
	private String username;
	private String password;

	/**
	 * Written as an int before the request buffer in every POST body.
	 */
	private int mode;

	private boolean success = false;

	// performs the upload and reports whether the server answered <OK>
	public final void run() {
		if (AppConfig.offlineMode) Log.debug( "Starting http authenticated communication thread" );
		success = false;
		try {
			response = performRequest();
			// Any value performRequest set on an HTTP 200 is discarded here; only the response
			// text decides.
			success = false;
			if (response != null) {
				if (AppConfig.offlineMode) Log.debug( "Received : " + response );
				if (response.equalsIgnoreCase( "<OK>" ))
					success = true;
				else
					success = false;
			}
			if (AppConfig.offlineMode) Log.debug( "Result overall : " + success );
		} catch (Exception f) {
			if (AppConfig.offlineMode) Log.debug( "Exception during pro\u00e7cesing : " + f.getMessage() );

		} finally {
			// Runs on every path, including exceptions, so the logger always learns how the upload
			// ended.
			TraceLogger.finishUpload( success );
		}
	}

	public final void setRequest(DataBuffer data) {
		this.request = data;
		if (AppConfig.offlineMode) Log.debug( "data to send : " + data.getData() );
	}

	public final void setMode(int i) {
		this.mode = i;
	}

	public final void setUserId(String id) {
		if (AppConfig.offlineMode) Log.debug( "Setting uid : " + id );
		this.username = id;
	}

	public final void setPassword(String pwd) {
		this.password = pwd;
		if (AppConfig.offlineMode) Log.debug( "Setting pwd" );
	}

	public HttpRequestThread() {
		// The User-Agent names the device's microedition profile and configuration properties,
		// read once at construction.
		userAgent = (new StringBuffer("Profile/"))
				.append(System.getProperty("microedition.profiles"))
				.append(" ").append("Configuration/").append(System.getProperty("microedition.configuration"))
				.toString();
	}

	// posts the request buffer, following redirects, and returns the start
	// of the response text, or null if the exchange failed
	private String performRequest() {
		String ret = null;
		try {
			String requestUrl = AppConfig.uploadUrl;
			input = null;
			output = null;
			connection = null;
			if (AppConfig.offlineMode) Log.debug( "Opening connection to " + requestUrl );
			byte dataBytes[] = null;
			String authHost = null;
			// One pass per redirect: each pass opens a fresh connection, and the loop ends when a
			// 200 or 203 leaves connection set, while any other non-redirect status throws.
			while (connection == null) {

				connection = (HttpConnection) Connector.open(requestUrl);
				// Remembers the first host so the credentials below go to it alone, not to a
				// redirect target on another host.
				if (authHost == null)
					authHost = connection.getHost();
				connection.setRequestMethod( HttpConnection.POST );
				connection.setRequestProperty( "User-Agent", userAgent );
				String langLocale = System.getProperty( "microedition.locale" );
				if (langLocale == null)
					langLocale = "en-US";
				connection.setRequestProperty( "Accept-Language", langLocale );
				DataBuffer sendData = new DataBuffer();

				sendData.writeInt( mode );
				sendData.writeBuffer( request );
				connection.setRequestProperty( "Content-Type", "application/octet-stream" );
				// Length of the assembled body, mode included.
				connection.setRequestProperty( "Content-Length", "" + sendData.getLength() );
				connection.setRequestProperty( "Accept", "text/plain" );
				if ((username != null) && (password != null) && authHost.equals(connection.getHost())) {
					// send login data, to the first host only
					connection.setRequestProperty(
							"Authorization",
							"Basic "
									+ BasicAuth.encodeBasic(
											username,
											password));
				}
				output = connection.openOutputStream();
				if (AppConfig.offlineMode) Log.debug( "Outputstream opened, writing bytes " + sendData.getLength() );
				output.write( sendData.getData(), 0, sendData.getLength() );
				if (AppConfig.offlineMode) Log.debug( "sendbuffer written" );
				input = connection.openInputStream();
				if (AppConfig.offlineMode) Log.debug( "input stream opened" );
				output.close();
				output = null;
				int status;
				if (AppConfig.offlineMode) Log.debug( "Getting response code" );
				status = connection.getResponseCode();
				if (AppConfig.offlineMode) Log.debug( "Http response : " + status );

				if (AppConfig.offlineMode) Log.debug( "Opening input stream" );

				switch (status) {
				case HttpConnection.HTTP_TEMP_REDIRECT:
				case HttpConnection.HTTP_MOVED_PERM:
				case HttpConnection.HTTP_MOVED_TEMP:
					// The next pass opens the URL from the Location header, after the old streams
					// and connection are closed.
					requestUrl = connection.getHeaderField( "location" );
					if (AppConfig.offlineMode) Log.debug( "redirect to : " + requestUrl );
					if (input != null)
						input.close();
					input = null;
					if (output != null)
						output.close();
					output = null;
					connection.close();
					connection = null;
					continue;
				case HttpConnection.HTTP_NOT_AUTHORITATIVE:
					break;
				case HttpConnection.HTTP_OK:
					success = true;
					break;
				default:
					if (output != null)
						output.close();
					connection.close();
					// Caught below, so an unexpected status ends in a null return.
					throw new java.io.IOException( "Response status not OK:" + status );
				}
			}
			dataBytes = null;
			int l = 0;
			if (input != null) {
				if (AppConfig.offlineMode) Log.debug( "Available on is : " + input.available() );
				try {
					dataBytes = new byte[100];
					// A single read of up to 100 bytes, so only the start of a longer reply
					// reaches run.
					l = input.read( dataBytes, 0, 100 );
					if (AppConfig.offlineMode) Log.debug( "read " + l + " bytes" );
					if (AppConfig.offlineMode) Log.debug( "data : " + dataBytes );
				} catch (Exception e) {
					Log.debug( "Exception reading from data input stream" );
					int i;
					while (input.available() > 0) {
						i = input.read();
						Log.debug( "read byte :" + i );
					}
					Log.debug( "all read ?" );
				}
				input.close();
				input = null;
				ret = new String(dataBytes, 0, l, "UTF-8");
				if (AppConfig.offlineMode) Log.debug( "Response : " + ret );
			} else {
				if (AppConfig.offlineMode) Log.debug( "Resulting input stream is null" );
			}
		} catch (IOException e) {
			if (AppConfig.offlineMode) Log.debug( "IO Exception in HTTP communication : " + e.getMessage() );
			e.printStackTrace();
		} catch (Exception e) {
			if (AppConfig.offlineMode) Log.debug( "Exception while uploading : " + e.getMessage() );
		} catch (Throwable e) {
		}
		// Closes whatever is still open on any path; fields already set to null were closed
		// earlier or never opened.
		try {
			if (connection != null)
				connection.close();
			if (output != null)
				output.close();
			if (input != null)
				input.close();
		} catch (IOException e) {
			if (AppConfig.offlineMode) Log.debug( "Exception : " + e.getMessage() );
		}
		return ret;
	}
}
