/*
 * Writes a minimal HTTP/1.1 POST over a raw TLS socket and later parses the response header from
 * the same socket. The caller sets host, path and port, adds headers, and then calls connect.
 * connect opens the socket, sends the request head and returns the output stream for the body.
 * readResponse is called after the body is written and returns the stream past the header, or null
 * if no complete header was available yet. The socket and its streams stay in package-visible
 * fields so the caller can close them.
 */
package com.evsator.net;

import com.evsator.collections.ByteStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class HttpSender {
   /**
    * Header slots fill in call order. The arrays hold ten entries, so an eleventh addHeader throws
    * ArrayIndexOutOfBoundsException.
    */
   private String[] headerName = new String[10];
   private String[] headerValue = new String[10];
   private int headerCount = 0;
   SocketConnection sc = null;
   OutputStream out = null;
   InputStream in = null;
   String host = null;
   String path = null;
   String port = null;

   public final void addHeader(String name, String value)
   {
      headerName[headerCount] = name;
      headerValue[headerCount] = value;
      headerCount++;
   }

   public final OutputStream connect()
   {
      try
      {
         StringBuffer socketUrl = new StringBuffer();
         socketUrl.append("ssl://").append(host).append(":")
            .append(port);
         sc = (SocketConnection) Connector.open(socketUrl.toString());
         sc.setSocketOption(SocketConnection.DELAY, 1);
         sc.setSocketOption(SocketConnection.LINGER, 0);
         sc.setSocketOption(SocketConnection.RCVBUF, 8192);
         sc.setSocketOption(SocketConnection.SNDBUF, 512);
         out = sc.openOutputStream();
         out.write(buildRequest().getBytes());
      }
      catch (Exception e)
      {
         // Failures are only printed. out is then null if the socket or its output stream could
         // not be opened, and the caller's write fails on it.
         e.printStackTrace();
      }
      return out;
   }

   public final InputStream readResponse()
   {
      ByteArrayOutputStream responseheader = new ByteArrayOutputStream(800);
      byte nNlLCounter = 0;
      byte nRrLCounter = 0;
      int datalen;
      try
      {
         // The input stream is opened once and kept, so repeated polling calls read from the same
         // stream. Each call starts with an empty header buffer and zeroed counters.
         if (in == null)
         {
            in = sc.openInputStream();
         }
         ByteStream retval = new ByteStream(in);
         // Reading stops when nothing more is available. If the blank line has not been seen by
         // then, the method returns null and the caller retries.
         while (retval.available() > 0)
         {
            char currentByte = (char) retval.read();

            if (currentByte == '\n')
            {
               nNlLCounter++;
               // a blank line (CR LF CR LF) ends the header
               if (nNlLCounter == 2 && nRrLCounter == 2)
               {
                  String header = new String(responseheader.toByteArray());
                  System.out.println("Header : " + header);
                  // substring(9, 12) takes the three characters after "HTTP/1.1 ", for example
                  // 200.
                  int responseCode = Integer.parseInt(header.substring(9, 12));
                  // The value starts after the 16 characters of "content-length: " and runs to the
                  // next CR LF. A match at index 0 is impossible because the status line comes
                  // first.
                  int pos = header.toLowerCase().indexOf("content-length: ");
                  if (pos > 0)
                  {
                     datalen = Integer.parseInt(header.substring(pos + 16,
                        header.indexOf("\r\n", pos + 17)));
                  }
                  // Three more bytes are skipped before the stream is handed back for the body.
                  retval.skip(3L);
                  return retval;
               }
            }
            else
            {
               // A carriage return only raises its counter and any other byte resets both, so only
               // a run of CRs and LFs such as CR LF CR LF reaches two of each.
               if (currentByte == '\r')
               {
                  nRrLCounter++;
               }
               else
               {
                  nNlLCounter = 0;
                  nRrLCounter = 0;
               }
            }
            responseheader.write((byte) currentByte);
         }
      }
      catch (IOException e)
      {
    	  // On an I/O error the streams and socket are closed and null is returned.
    	  e.printStackTrace();
         try
         {
            if (in != null)
            {
               in.close();
            }
            if (out != null)
            {
               out.close();
            }
            if (sc != null)
            {
               sc.close();
            }
         }
         catch (IOException ee)
         {
         }
      }
      return null;
   }

   private String buildRequest()
   {
      StringBuffer sb = new StringBuffer(512);
      
      String uri = new StringBuffer(String.valueOf(host)).append("/").append(path).toString();
            
      // The request line puts a slash before the path, and Host carries host and port. With the
      // upload task's settings these read "POST /php/Upload2.php HTTP/1.1" and "Host:
      // uploads.example:443".
      sb.append("POST /"+path+" HTTP/1.1").append("\r\n");
      String hostport = null;
      int dv = uri.indexOf(':');
      int ds = uri.indexOf('/');
      if (dv != -1 && dv < ds)
      {
         String h = uri.substring(0, dv);
         int we = ds == -1 ? uri.length() : ds;
         String p = uri.substring(dv + 1, we);
         hostport = h;
      }
      else if (ds != -1)
      {
         hostport = uri.substring(0, ds);
      }
      sb.append("Host: ");    
      sb.append(host).append(':').append(port).append("\r\n");
      sb.append("Accept: */*\r\n");

      // All ten slots are scanned and empty ones skipped, so added headers appear in call order
      // between Accept and User-Agent. The closing empty line ends the head, so the body written
      // next follows directly.
      for (int i = 0; i < 10; i++)
      {
         if (headerName[i] != null)
         {
            sb.append(headerName[i]).append(": ").append(headerValue[i]);;
            sb.append("\r\n");
         }
      }
      sb.append("User-Agent: MIDP2.0\r\n");
      sb.append("\r\n");
      System.out.println("Header : POST /" + path);
      return sb.toString();
   }
}
