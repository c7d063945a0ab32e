/*
 * Listens on port 1234 and serves one connection at a time on the main thread, printing each chunk
 * of bytes it receives and then the total count before closing the socket. Any IOException, from
 * accepting or from reading, leaves the loop and ends main.
 */
package test.ca.pelvirex.web.applet.upload;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class TestServer
{
    public static void main(String[] args)
    {
        try
        {
            ServerSocket ss = new ServerSocket(1234);
            while (true)
            {
                System.out.println("Started.  Waiting for connect.");
                Socket sock = ss.accept();
                System.out.println("Accepted... reading.");

                int count = 0;
                byte buff[] = new byte[2048];
                InputStream in = sock.getInputStream();
                int read = in.read(buff);
                String first = null;
                // A read of -1 (end of stream) or 0 bytes ends the loop at once, so an empty
                // connection reports a count of 0.
                while (read > 0)
                {
                    if (first == null) first = new String(buff, 0, read);
                    count += read;
                    System.out.println(new String(buff, 0, read));
                    try
                    {
                        // The 50 ms pause gives the client time to send more before available() is
                        // checked.
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    // Reads again only when bytes are already buffered; otherwise the connection
                    // counts as finished, even if the client has not closed it.
                    if (in.available() > 0)
                    {
                        read = in.read(buff);
                    }
                    else
                    {
                        break;
                    }
                }
                sock.close();
                System.out.println("Closed. Read: " + count);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Renders bytes as a bracketed, comma-separated list: CR and LF become \r and \n, values below
     * 'A' print as numbers, and others print as quoted characters. For example, bytes 13, 66, 49
     * give [\r,'B',49].
     */
    private static String aryToString ( byte[] bytes )
    {
        String result = "[";
        for (int i = 0; i < bytes.length; i++)
        {
            char curr = (char)bytes[i];
            if (curr == '\r') result += "\\r"; else
                if (curr == '\n') result += "\\n"; else
                    if (curr < 'A') result += bytes[i]; else
                        result += "'" + curr + "'";
            if (i+1 < bytes.length) result += ",";
        }
        result += "]";
        return result;
    }
}
