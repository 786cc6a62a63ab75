/*
 * Sends a file's raw bytes to a server and writes the reply into another file, reusing the
 * inherited connection handler and response reader. exchangeFiles opens the connection, switches
 * it to binary, streams the outgoing file into the handler's output stream, then connects and
 * reads the reply into the incoming file. The connection is closed in every case.
 */
package dimes.comm2server;

import dimes.util.CommUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;

public class BinaryCommunicator extends Communicator {
  public BinaryCommunicator(String URLstr, int connectionType) throws MalformedURLException {
    super(URLstr, connectionType);
  }



  private void sendFile(File anOutgoing) throws IOException {
    if (anOutgoing == null) return;
    FileInputStream outgoingReader = null;
    try {
      	outgoingReader = new FileInputStream(anOutgoing);
      	sendFile(outgoingReader);
    }
    finally {
    	if (outgoingReader != null) outgoingReader.close();
    }
  }



  private void sendFile(FileInputStream outgoingReader) throws IOException {
    if (outgoingReader == null) return;
    OutputStream outStream =null;
    try {
      outStream = this.connectionHandler.getOutputStream();
      CommUtils.writeBinary(outgoingReader, outStream);
      outgoingReader.close();
    }
    finally {
	if (outStream != null) outStream.close();
    }
  }

 public File exchangeFiles(File outgoing, File incoming) throws
      ConnectionException, IOException {
    try {
      this.connectionHandler.initConnection();
      this.connectionHandler.setBinary();
      // A null outgoing file sends nothing, but connect and the response read still run.
      sendFile(outgoing);
      this.connectionHandler.connect();
      getResponse(incoming);
    }
    finally {
      this.connectionHandler.closeConnection();
    }
    return incoming;
  }
}
