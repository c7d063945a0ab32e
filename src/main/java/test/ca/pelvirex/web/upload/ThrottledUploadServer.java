/*
 * Listens on a TCP port (option --port, default 8080) and hands each accepted connection to its
 * own thread, named SH0, SH1 and so on. Each handler copies the incoming bytes to standard output
 * in small, delayed reads and counts them. It then answers with a bare HTTP/1.0 200 response whose
 * body reports the count.
 */
package test.ca.pelvirex.web.upload;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.IntegerArgument;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ThrottledUploadServer extends Application {

  private IntegerArgument portArg;

  public ThrottledUploadServer() {
    super("An upload receiver that throttles");
  }

  public class SocketHandler implements Runnable {
    private final Socket sock;

    public SocketHandler(Socket s) {
      this.sock = s;
    }

    @Override
    public void run() {
      try {
        byte[] buff = new byte[128];

        InputStream in = sock.getInputStream();
        try {
          System.out.println("Receiving upload");
          // The upload has ended when nothing more comes for 3 s (the client keeps the socket open
          // for the answer). At 128 bytes per 500 ms the rate is capped near 256 bytes per second.
          int totalRead = 0;
          // A read that waits this long throws SocketTimeoutException, which is caught below as
          // the normal end of the upload.
          sock.setSoTimeout(3000);
          // read slowly to throttle the upload
          try {
            // The loop also stops when read returns -1 because the client shut its output.
            for (int read; (read = in.read(buff)) > 0; ) {
              System.out.write(buff, 0, read);
              System.out.flush();
              totalRead += read;
              // Sleeping after each read leaves unread data in the socket buffers, which slows the
              // sender through TCP flow control.
              Thread.sleep(500L);
            }
          } catch (java.net.SocketTimeoutException end) {
          }
          String msg = "Read " + totalRead + " bytes.";
          System.out.println(msg);
          OutputStream out = sock.getOutputStream();
          out.write(("HTTP/1.0 200 OK\r\n\r\n" + msg + "\n\n").getBytes());
          out.flush();
          out.close();
          System.out.println("Finished receiving file.");
        } finally {
          in.close();
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
  }
  
  private int shCount = 0;

  static {
    // Sets the inherited mainClass to this class in the static initializer, before any instance
    // exists.
    mainClass = ThrottledUploadServer.class;
  }
  
  protected void specifyArguments(ArgumentSpecification spec) {
    portArg = (IntegerArgument) spec.specArg("--port", "Port to listen on.", Integer.class);
    portArg.setInstanceValue(8080);
  }

  protected void run(ArgumentContext ctx) throws Throwable {
    int port = portArg.getIntValue(ctx);
    ServerSocket ss = new ServerSocket(port);
    System.out.println("Waiting for connects on: localhost:" + port);
    while (true) {
      Socket s = ss.accept();
      // shCount is changed only by this accepting thread, so thread names stay unique without
      // locking.
      new Thread(new SocketHandler(s), "SH" + (shCount++)).start();
    }
  }
}
