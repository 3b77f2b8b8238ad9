package app.net.http;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpPoster {
	/**
	 * Sends data as one POST, with the opcode as a two-byte prefix unless it is -1, and returns
	 * the response body. Returns null if the connection cannot be opened or no response code is
	 * received. Throws for any other non-binary or failed reply.
	 */
	public byte[] post(String url, UrlHolder urlHolder, short opcode, byte[] data)
			throws Exception {

		HttpConnection  conn = null;
		DataInputStream  dis  = null;
		DataOutputStream dos  = null;

    	try {
			// total bytes read
			int read = 0;
			// get the length to allocate based on the opcode
			int length = data.length;
			// -1 means no opcode is sent, so only the two bytes of writeShort are added (10 data
			// bytes give 12).
			if (opcode != -1) {
				length += 2;
			}
			// open the connection
	  		conn = (HttpConnection) Connector.open (url, Connector.READ_WRITE);
	  		
			if(conn == null) {
				return null;
			}
	
			// setup requests
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			// Must equal the bytes written below.
			conn.setRequestProperty("Content-length", Integer.toString(length));
			conn.setRequestProperty("Content-type", "data/binary");
	      
			// open the output stream
			dos = conn.openDataOutputStream();
	       
			// write the opcode
			if (opcode != -1) {
				dos.writeShort(opcode);
			}
	       
			// write out the data
			dos.write(data, 0, data.length);

			// read the response
			int responseCode = -1;
			try {
				// Any failure here returns null instead of throwing.
				responseCode = conn.getResponseCode();
			} catch (Exception err) {
				return null;
			}

			// default error message
			String errorMsg = "Bad Response code [" + responseCode + "]";

			if (responseCode == HttpConnection.HTTP_OK) {
				// open the input stream
				dis = conn.openDataInputStream();
      	
				// get the return type
				String type = conn.getType();
				// get the return length
				int    len  = (int) conn.getLength();
	       	
				// save the rewritten URL
				String rewrittenUrl = conn.getHeaderField("X-RewrittenURL");
				// An absent header leaves the holder's earlier value in place.
				if(rewrittenUrl != null) {
					urlHolder.rewrittenUrl = rewrittenUrl;
				}

				// if a content length was NOT supplied then let's stop
				// processing data at this point
				errorMsg = "length = -1";
				if (len != -1) {

					if (len < 0) {
						throw new Exception("length = " + len);
					}

					// grow the buffer with the bytes actually received
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// The buffer is at most 1024 bytes. With a length of 0 the loop never runs and
					// the body is empty.
					byte[] chunk = new byte[Math.min(len, 1024)];

					while(read != len) { 
						// Never asks for more than remains, e.g. 2500 bytes arrive as 1024, 1024
						// and 452.
						int count = dis.read(chunk, 0, Math.min(chunk.length, len - read));
						// stream ended before the announced length
						if (count < 0) {
							throw new EOFException();
						}
						out.write(chunk, 0, count);
						read += count;
					}

					byte[] retBuf = out.toByteArray();

					// Only this exact type is returned as data. Any other body becomes the
					// exception text.
					if("data/binary".equals(type)) {
						return retBuf;
					}

					errorMsg = new String(retBuf);
				}
			}
			throw(new Exception(errorMsg));
   	} finally {
			if (dos != null) {
				dos.close();
				dos = null;
			}
			if (dis != null) {
				dis.close();
				dis = null;
			}
			if (conn != null) {
				conn.close();
				conn = null;
			}
    	}
	}
}
