/*
 * Runs request/response exchanges with a server through a ConnectionHandler picked from a URL and
 * a connection type. Each public exchange calls initConnection, writes the request to the
 * handler's output stream, calls connect, copies the handler's input stream into the caller's
 * destination, and always ends with closeConnection. A request is the header, then the body, then
 * the trailer. Responses go to a stream or to a file, and receiveFile skips the write step.
 */
package dimes.comm2server;

import dimes.util.CommUtils;
import dimes.util.logging.Loggers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.logging.Logger;

public class Communicator {
  protected ConnectionHandler connectionHandler = null;
  private Logger logger;
  private String myName;

  public Communicator(String URLstr, int connectionType) throws
  MalformedURLException {
    // The factory chooses the handler, and subclasses reach it through this protected field.
    this.connectionHandler =  ConnectionHandlerFactory.getConnectionHandler(URLstr, connectionType);
    logger= Loggers.getLogger(this.getClass());
    this.myName= this.getClass().getName();
    logger.finer(new StringBuffer("initialized communicator with: ").append(URLstr).toString());
  }

  /**
   * sendFile closes outReader once its content is written, but incomingStream is left open, so the
   * caller must close it.
   */
  public void exchangeFiles(BufferedReader outReader,
                            OutputStream incomingStream,String header, String trailer)  throws IOException,
      ConnectionException {
    	try {
      		this.connectionHandler.initConnection();
      		// The whole request is written and its stream closed before connect, and the response
      		// is read only after connect.
      		sendFile(outReader,header,trailer);
     		this.connectionHandler.connect();
      		getResponse(incomingStream);
    	}
    	finally {
      		this.connectionHandler.closeConnection();
    	}
  }


  /**
   * With a null outgoing file nothing is sent, but the response is still fetched. The incoming
   * file is returned as given.
   */
  public File exchangeFiles(File outgoing, File incoming,String header, String trailer) throws
      ConnectionException, IOException {
    	try {
      		this.connectionHandler.initConnection();
      		sendFile(outgoing,header,trailer);
      		this.connectionHandler.connect();
      		getResponse(incoming);
    	}
    	finally {
      		this.connectionHandler.closeConnection();
    	}
    	return incoming;
  }


  //~ receives a response without sending anything (no header or trailer).
  public File receiveFile( File incoming) throws
      ConnectionException, IOException {
    	try {
      		this.connectionHandler.initConnection();
      		this.connectionHandler.connect();
      		getResponse(incoming);
    	}
    	finally {
      		this.connectionHandler.closeConnection();
    	}
    	return incoming;
  }

  /**
   * A null header or trailer fails with an exception when it is wrapped in a StringReader. The
   * header and the body use writeContinuous, and only the trailer goes through writeAll.
   */
  private void sendFile(BufferedReader outgoingReader,String aHeader, String aTrailer) throws IOException {
    if (outgoingReader == null) return;
    OutputStream outStream =null;
    BufferedWriter serverWriter = null;
    try {
      outStream = this.connectionHandler.getOutputStream();
      serverWriter = CommUtils.getWriter(outStream);
      BufferedReader strReader = new BufferedReader(new StringReader(aHeader));
      CommUtils.writeContinuous(strReader, serverWriter);
      strReader.close();
      CommUtils.writeContinuous(outgoingReader, serverWriter);
      outgoingReader.close();
      strReader  = new BufferedReader(new StringReader(aTrailer));
       CommUtils.writeAll(strReader, serverWriter);
      strReader.close();
    }
    finally {
      	// The writer built on outStream is closed first, so its buffered text reaches the stream
      	// before outStream itself is closed.
      	if (serverWriter != null) serverWriter.close();
	if (outStream != null) outStream.close();
    }
    }
  private void sendFile(File anOutgoing, String aHeader, String aTrailer) throws IOException {
    	if (anOutgoing == null) return;
    	BufferedReader outgoingReader = null;
    	try {
      		// FileReader decodes the file with the platform default charset.
      		outgoingReader = new BufferedReader(new FileReader(anOutgoing));
      		sendFile(outgoingReader,aHeader, aTrailer);
    	}
    	finally {
    		if (outgoingReader != null) outgoingReader.close();
    	}
  }
    /**
     * Copies the response unchanged into the caller's stream and closes only the connection's
     * input stream.
     */
    private void getResponse(OutputStream outStream) throws IOException {
      InputStream inStream = null;
      try {
        inStream = this.connectionHandler.getInputStream();
        CommUtils.writeAll(inStream,  outStream);
      }
      finally {
        if (inStream != null) inStream.close();
      }
    }

  /**
   * The reader built on inStream is closed before inStream, and both are closed even when the copy
   * throws.
   */
  private void getResponse(BufferedWriter incomingWriter) throws IOException {
    BufferedReader serverReader = null;
    InputStream inStream = null;    // initialized to null but will be reset to called's stream

    try {
      inStream = this.connectionHandler.getInputStream();
      serverReader = CommUtils.getReader(inStream);
      CommUtils.writeAll(serverReader, incomingWriter);
    }
    finally {
      if (serverReader != null) serverReader.close();
      if (inStream != null) inStream.close();

    }
  }
  /**
   * The file writer is closed even when the copy fails, so the file keeps whatever was received.
   */
  protected void getResponse(File anIncoming) throws IOException {
    BufferedWriter incomingWriter  = null;
    try {
      incomingWriter = CommUtils.getWriter(anIncoming);
      getResponse(incomingWriter);
    }
    finally{
      if (incomingWriter != null) incomingWriter.close();
    }
  }
}
