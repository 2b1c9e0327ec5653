/*
 * Connects over TCP to a message server and exchanges chunked binary frames: a 4-character sign, a
 * little-endian length and a sign-XOR-length check word, then a payload that may nest further
 * chunks. ChunkBuilder and RequestBuilder assemble frames and send them, reconnecting through
 * connect() after an I/O failure. ChunkReader and AnswerReader parse frames from the socket;
 * AnswerReader also decodes the result code and queues data messages that arrive early. connect()
 * performs the CONN handshake, stores the session ID and protocol version, then re-sends every
 * stored subscription. run() keeps listening, pings with ECHO when the link is idle, reconnects
 * after failures and hands each received Message to the MessageSink. Every method that reads a
 * reply synchronizes on the Messenger, so one reader cannot consume another's reply.
 */
package com.alvotro.ms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Messenger extends Thread
{
	/**
	 * Highest protocol version connect() accepts from the server; version 0 frames carry no user
	 * ID, and later versions add it ahead of the message spec.
	 */
	public static final int IMPL_PROTOCOL_VERSION = 1;
	public static final int BASE_PROTOCOL_VERSION = 0;

	/**
	 * Callbacks driven by connect(), disconnect() and run(); on_connect and on_disconnect fire
	 * once per change of link state.
	 */
	public static interface MessageSink
	{
		void on_new_message(Messenger.Message M);

		void on_connect();

		void on_disconnect(String reason);

		void on_send_error(Messenger.Message M);
	};

	/**
	 * Named binary payload carried in a message's ADDL chunk as a description string followed by
	 * the bytes.
	 */
	public class Attachment
	{
		private String mDescription;
		private byte[] mData;

		public Attachment(String aDescription, byte[] aData)
		{
			mDescription = aDescription;
			mData = aData;
		}

		public String getDescription()
		{
			return mDescription;
		}

		public void setDescription(String aDescription)
		{
			mDescription = aDescription;
		}

		public byte[] getData()
		{
			return mData;
		}

		public void setData(byte[] aData)
		{
			mData = aData;
		}

		{
			// Instance initializer, run before the constructor body, which then overwrites the
			// description.
			mDescription = "";
		}
	};

	/**
	 * Inner (non-static) class, so code outside Messenger needs an instance to create one, as in
	 * messenger.new Message(...). devIP and devID hold the two halves of a device key joined by an
	 * underscore; the other fields map onto the SPEC chunk, the optional user ID and the TEXT
	 * body.
	 */
	public class Message
	{
		public Integer ctxType = 0;
		public Integer evtType = 0;
		public Integer procLvl = 0;
		public Integer messageID = 0;
		public String devIP = "0.0.0.0";
		private String devID = "0";
		public Integer SID = 0;
		public Integer userID = 0;
		public String body = "";

		private ArrayList<Attachment> mAttachments = new ArrayList<Messenger.Attachment>();

		public Message()
		{
			super();
		}

		public Message(Integer aCtxType, Integer aEvtType, Integer aProcLvl)
		{
			super();

			ctxType = aCtxType;
			evtType = aEvtType;
			procLvl = aProcLvl;
		}

		/**
		 * Constructors that take a device key throw when it is null; setDevID shows how the key is
		 * split.
		 */
		public Message(Integer aCtxType, Integer aEvtType, Integer aProcLvl, String aDevID) throws Exception
		{
			super();

			ctxType = aCtxType;
			evtType = aEvtType;
			procLvl = aProcLvl;
			setDevID(aDevID);
		}

		public Message(Integer aCtxType, Integer aEvtType, Integer aProcLvl, String aDevID, String aBody) throws Exception
		{
			super();

			ctxType = aCtxType;
			evtType = aEvtType;
			procLvl = aProcLvl;
			setDevID(aDevID);
			body = aBody;
		}

		public Message(Integer aCtxType, Integer aEvtType, Integer aProcLvl, Integer aMessageID, String aDevID,
				String aBody) throws Exception
		{
			super();

			ctxType = aCtxType;
			evtType = aEvtType;
			procLvl = aProcLvl;
			messageID = aMessageID;
			setDevID(aDevID);
			body = aBody;
		}

		public Message(int aCtxType, int aEvtType, int aProcLvl)
		{
			ctxType = aCtxType;
			evtType = aEvtType;
			procLvl = aProcLvl;
		}

		public Message(int aCtxType, int aEvtType, int aProcLvl, int aMessageID)
		{
			ctxType = aCtxType;
			evtType = aEvtType;
			procLvl = aProcLvl;
			messageID = aMessageID;
		}

		/**
		 * Two messages are equal when their toString texts match, so the same spec built twice is
		 * a single map key; hashCode hashes the same text, which keeps the two consistent.
		 */
		@Override
		public boolean equals(Object M)
		{
			Message aM = (Message) M;
			return this.toString().equals(aM.toString());
		}

		@Override
		public int hashCode()
		{
			return this.toString().hashCode();
		}

		public String getDevID()
		{
			return devIP + "_" + devID;
		}

		@Override
		public String toString()
		{
			return "Message devID:" + getDevID() + " ctxType:" + ctxType + " evtType:" + evtType + " procLvl:"
					+ procLvl + " messageID:" + messageID + " devIP:" + devIP + " SID:" + SID + " userID:" + userID
					+ " body:" + body;
		}

		/**
		 * Returns only the ID half; send() and subscribe() write it and devIP as two separate
		 * strings.
		 */
		public String getDeviceID()
		{
			return devID;
		}

		public void setDevID(String aDevID) throws Exception
		{
			if (aDevID == null)
				throw new Exception("Device ID missed");
			String[] IP_ID = aDevID.split("_");
			devIP = IP_ID[0];
			devID = IP_ID[1];
		}

		public void addAttachment(String aDescription, byte[] aData)
		{
			mAttachments.add(new Attachment(aDescription, aData));
		}

		public int getAttachmentCount()
		{
			return mAttachments.size();
		}

		public String getAttachmentDescriptor(int aIndex)
		{
			return mAttachments.get(aIndex).getDescription();
		}

		public byte[] getAttachment(int aIndex)
		{
			return mAttachments.get(aIndex).getData();
		}

	};

	public class NetworkException extends Exception
	{
		private static final long serialVersionUID = -4574052977523481131L;

		public NetworkException()
		{
			super("Messager error");
		}

		public NetworkException(String message)
		{
			super(message);
		}
	};

	/**
	 * Each sign packs four ASCII characters little-endian, so asArray writes them back in text
	 * order and a frame starts with its readable name; asString turns a sign back into text for
	 * error messages.
	 */
	public static int SIGN_TEXT = asInt("TEXT");
	public static int SIGN_CONN = asInt("CONN");
	public static int SIGN_SUBS = asInt("SUBS");
	public static int SIGN_UNSB = asInt("UNSB");
	public static int SIGN_SPEC = asInt("SPEC");
	public static int SIGN_LIST = asInt("LIST");
	public static int SIGN_SLST = asInt("SLST");
	public static int SIGN_DATA = asInt("DATA");
	public static int SIGN_ADDL = asInt("ADDL");
	public static int SIGN_ECHO = asInt("ECHO");
	public static int SIGN_ECHO_ACK = asInt("EACK");
	/**
	 * The auth mode is sent first in the CONN payload; with AUTH_EXTSESSION the external session
	 * string follows it.
	 */
	public static int AUTH_NONE = 0;
	public static int AUTH_EXTSESSION = 1;

	/**
	 * OpenTimeoutMs bounds the TCP connect. RecvTimeoutMs is only the initial socket read timeout,
	 * which recv() and checkConnection() replace with their own values. BytesPerBlock caps each
	 * socket read in ChunkReader.
	 */
	public int OpenTimeoutMs = 10000;
	public int RecvTimeoutMs = 3000;
	public int BytesPerBlock = 1024;
	/**
	 * After an I/O failure, send() and the constructor try at most sendAttemptMax times and sleep
	 * sendAttemptTimeout ms between tries; setRetryOptions changes both values.
	 */
	public int sendAttemptMax = 5;
	public long sendAttemptTimeout = 3000;
	/**
	 * These are static, so all instances share them: run() waits ListenTimeoutMs for traffic, then
	 * allows CheckConnTimeoutMs for the ECHO reply.
	 */
	public static int ListenTimeoutMs = 20000;
	public static int CheckConnTimeoutMs = 10000;

	public static String HeloMessageDef = "Java Messenger";

	/**
	 * Result codes read by AnswerReader. Codes 1 and 2 become AccessDeniedException, which stops
	 * run() from reconnecting; any other nonzero code becomes a plain Exception.
	 */
	protected static final int RESULT_OK = 0;
	protected static final int RESULT_INVALID_SESSION_ID = 1;
	protected static final int RESULT_SESSION_EXPIRED = 2;

	private static final int SINK_STATUS_INIT = 0;
	private static final int SINK_STATUS_CONNECTED = 1;
	private static final int SINK_STATUS_DISCONNECTED = 2;

	/**
	 * Tracks the last state reported to the sink, so repeated connects or disconnects produce a
	 * single callback.
	 */
	private int sinkConnStatus = SINK_STATUS_INIT;

	private int serverPort;
	private String serverHost;
	private int protocolVersion = BASE_PROTOCOL_VERSION;
	/**
	 * Session ID from the CONN answer. Zero means no session, and isConnected() treats the link as
	 * down even when the socket is open.
	 */
	private int mSession_ID;
	private String extSessionId;
	private String heloMessage;
	private MessageSink sink;

	private Socket s = null;
	private OutputStream sout = null;
	private boolean done = false;
	/**
	 * Holds DATA messages that AnswerReader met while waiting for a reply; recv() returns them
	 * before it reads the socket.
	 */
	private ArrayList<Messenger.Message> mPending = new ArrayList<Messenger.Message>();

	/**
	 * Maps 0..15 to a lowercase hex digit; for example, 11 gives 'b'.
	 */
	private static char charFromHexDigit(int aDigit)
	{
		if (aDigit >= 0 && aDigit <= 9)
		{
			return ((char) ('0' + aDigit));
		}
		return ((char) ('a' + aDigit - 10));
	}

	final private static int BYTES_PER_LINE = 16;
	final private static int PADDING = 4;
	final private static int MAX_UNWRITTEN_LINE_COUNT = 100;
	private static int runningCount = 0;
	private static StringBuffer outBuffer = new StringBuffer();
	private static int unwrittenLineCount = 0;

	/**
	 * Formats one hex-dump line: eight hex digits of runningCount, then each byte as two hex
	 * digits and a space, then padding, then the bytes as text. The padding keeps the text column
	 * aligned on a short last line: with 5 bytes it is 4 + 11 * 3 = 37 spaces.
	 */
	private static void printLine(byte[] aBuffer, int aStartIndex, int aActualBytesPerLine)
	{
		int fIndex, fDigit, fByte;

		for (fIndex = 0; fIndex < 8; fIndex++)
		{
			// The arithmetic shift keeps the sign of a negative count, so % 16 can give -15..-1;
			// adding 16 maps that back to 0..15.
			fDigit = (runningCount >> (4 * (7 - fIndex))) % 16;
			if (fDigit < 0)
				fDigit = 16 + fDigit;
			outBuffer.append(charFromHexDigit(fDigit));
		}
		outBuffer.append("  ");
		for (fIndex = 0; fIndex < aActualBytesPerLine; fIndex++)
		{
			fByte = aBuffer[fIndex + aStartIndex];
			// Bytes are signed: 0xF0 arrives as -16, becomes 240 and prints as "f0".
			if (fByte < 0)
			{
				fByte += 256;
			}
			outBuffer.append(charFromHexDigit(fByte / 16));
			outBuffer.append(charFromHexDigit(fByte % 16));
			outBuffer.append(' ');
		}
		for (fIndex = 0; fIndex < (PADDING + ((BYTES_PER_LINE - aActualBytesPerLine) * 3)); fIndex++)
		{
			outBuffer.append(' ');
		}
		for (fIndex = 0; fIndex < aActualBytesPerLine; fIndex++)
		{
			// Casting a negative byte to char gives a value of 0xFF80 or more, so it falls outside
			// the printable range and shows as '.'.
			fByte = (char) aBuffer[fIndex + aStartIndex];
			if (((0x20 <= fByte) && (fByte < 0x7f)))
			{
				outBuffer.append((char) fByte);
			}
			else
			{
				outBuffer.append('.');
			}
		}
		outBuffer.append('\n');
		unwrittenLineCount++;
		log(outBuffer.toString());
		outBuffer.setLength(0);
	}

	/**
	 * Splits the data into 16-byte lines; 40 bytes print as lines of 16, 16 and 8.
	 */
	private static void dump(byte[] data)
	{
		int index = 0;
		while (index < data.length)
		{
			printLine(data,
					index,
					(((data.length - index) >= BYTES_PER_LINE) ? BYTES_PER_LINE : (data.length - index)));
			index += BYTES_PER_LINE;
		}
	}

	private static byte[] asArray(int aInt)
	{
		byte[] fArray = new byte[4];
		// little-endian
		for (int fIndex = 0; fIndex < fArray.length; fIndex++)
		{
			// Writes the low byte first: 0x01020304 becomes {04, 03, 02, 01}.
			fArray[fIndex] = (byte) ((aInt >> (fIndex * 8)) & 0xFF);
		}
		return fArray;
	}

	private static String asString(byte[] aArray)
	{
		// Decodes with the platform default charset, the same one getBytes() uses when strings are
		// written.
		return new String(aArray);
	}

	private static String asString(int aSign)
	{
		return asString(asArray(aSign));
	}

	private static int asInt(byte[] aArray)
	{
		int fInt = 0;
		for (int fIndex = 0; fIndex < aArray.length; fIndex++)
		{
			// The mask drops each byte's sign extension: a byte 0xFF at index 0 shifts to -1, and
			// the mask keeps 255. Callers here pass 4 bytes or 4-character sign strings.
			fInt |= (aArray[fIndex] << (fIndex * 8)) & (255 << (fIndex * 8));
		}
		return fInt;
	}

	private static int asInt(String aString)
	{
		return asInt(aString.getBytes());
	}

	/**
	 * Accumulates the payload of one chunk; the sign and header are added only when the chunk is
	 * nested with writeChunkFrom or sent with sendTo.
	 */
	private class ChunkBuilder
	{
		public int mSign;
		private byte[] mBuffer;

		ChunkBuilder(int aSign)
		{
			mSign = aSign;
			mBuffer = new byte[0];
		}

		public ChunkBuilder(String aSign)
		{
			mSign = asInt(aSign);
			mBuffer = new byte[0];
		}

		public void write(byte[] aArray)
		{
			// Reallocates and copies the whole buffer on each append, so the buffer always holds
			// exactly the bytes written.
			byte[] fArray = new byte[mBuffer.length + aArray.length];
			System.arraycopy(mBuffer, 0, fArray, 0, mBuffer.length);
			System.arraycopy(aArray, 0, fArray, mBuffer.length, aArray.length);
			mBuffer = fArray;
		}

		public void writeUINT32(int aInt)
		{
			write(asArray(aInt));
		}

		/**
		 * Writes a nested TEXT chunk holding a uint32 byte count and the bytes. "ab" gives an
		 * inner payload of 4 + 2 = 6 bytes and appends 18 bytes: the sign, length 10, the check
		 * word and the payload. Null and "" both encode as count 0.
		 */
		public void writeString(String aString)
		{
			ChunkBuilder fChunk = new ChunkBuilder(SIGN_TEXT);
			byte[] fBytes = (aString != null ? aString.getBytes() : null);
			int fLength = (fBytes != null ? fBytes.length : 0);
			fChunk.writeUINT32(fLength);
			if (fLength > 0)
			{
				fChunk.write(fBytes);
			}
			writeChunkFrom(fChunk);
		}

		/**
		 * Uses the same layout as writeString, under the TEXT sign too; readBytes reads it back
		 * without decoding.
		 */
		public void writeBytes(byte[] aArray)
		{
			ChunkBuilder fChunk = new ChunkBuilder(SIGN_TEXT);
			int fLength = (aArray == null ? 0 : aArray.length);
			fChunk.writeUINT32(fLength);
			if (fLength > 0)
			{
				fChunk.write(aArray);
			}
			writeChunkFrom(fChunk);
		}

		public void writeChunkFrom(ChunkBuilder aChunk)
		{
			// The length field counts the payload plus 4, and the check word is sign XOR length;
			// ChunkReader verifies both and then reads length - 4 payload bytes.
			int fLength = aChunk.mBuffer.length + 4;
			int fCrc = aChunk.mSign ^ fLength;
			write(asArray(aChunk.mSign));
			write(asArray(fLength));
			write(asArray(fCrc));
			write(aChunk.mBuffer);
		}

		/**
		 * Writes the header, computed as in writeChunkFrom, then the payload one byte at a time.
		 */
		public void sendTo() throws IOException
		{
			int fLength = mBuffer.length + 4;
			int fCrc = mSign ^ fLength;
			// A chunk goes out whole on the stream it started on, so chunks written by the
			// listener thread and by callers' threads do not interleave.
			OutputStream fOut = sout;
			synchronized (fOut)
			{
				fOut.write(asArray(mSign));
				fOut.write(asArray(fLength));
				fOut.write(asArray(fCrc));
				int fIndex = 0;
				while (fIndex < mBuffer.length)
				{
					fOut.write(mBuffer[fIndex]);
					fIndex += 1;
				}
			}
		}

		/**
		 * Retries only on IOException: each failure drops the link, and the next pass reconnects
		 * before writing. With sendAttemptMax 5 there are at most five attempts and four sleeps.
		 * Any other exception, such as an access-denied answer, ends the method at once.
		 */
		public void send() throws Exception
		{
			int fRetries = sendAttemptMax;
			for (;;)
			{
				try
				{
					if (!isConnected())
					{
						connect();
					}
					sendTo();
					return;
				}
				catch (IOException e)
				{
					disconnect(e);
					if (--fRetries == 0)
					{
						throw e;
					}
					try
					{
						Thread.sleep(sendAttemptTimeout);
					}
					catch (InterruptedException x)
					{
						// An interrupt during the pause gives up and rethrows the last I/O error.
						throw e;
					}
				}
				catch (Exception e2)
				{
					disconnect(e2);
					throw e2;
				}
			}
		}

		{
			// Instance initializer, run before the constructor body, which then sets the real sign
			// and an empty buffer.
			mSign = 0;
			mBuffer = null;
		}
	}

	/**
	 * Request whose payload starts with the session ID when one is given; send(Message) passes 0,
	 * so DATA frames carry no session field.
	 */
	private class RequestBuilder extends Messenger.ChunkBuilder
	{
		private boolean mWithSession;

		public RequestBuilder(int aSign, int aSessionID)
		{
			super(aSign);
			if (aSessionID != 0)
			{
				writeUINT32(aSessionID);
				mWithSession = true;
			}
		}

		@Override
		public void sendTo() throws IOException
		{
			// send() may have reconnected since the request was built; the field then carries
			// the new session ID.
			if (mWithSession)
			{
				System.arraycopy(asArray(mSession_ID), 0, super.mBuffer, 0, 4);
			}
			super.sendTo();
		}
	}

	/**
	 * SPEC layout shared with readSpec: devIP and devID as TEXT chunks, then ctxType, evtType,
	 * procLvl and messageID as uint32 values.
	 */
	private ChunkBuilder writeSpec(String aDevIP, String aDevID, int aCtxType, int aEvtType, int aProcLvl,
			int aMsgID)
	{
		ChunkBuilder fChunk = new ChunkBuilder(SIGN_SPEC);
		fChunk.writeString(aDevIP);
		fChunk.writeString(aDevID);
		fChunk.writeUINT32(aCtxType);
		fChunk.writeUINT32(aEvtType);
		fChunk.writeUINT32(aProcLvl);
		fChunk.writeUINT32(aMsgID);
		return fChunk;
	}

	/**
	 * Parses a chunk either straight from the socket (the constructor) or as a nested subchunk of
	 * another reader's payload (readChunk); the read methods consume mBuffer from the front.
	 */
	private class ChunkReader
	{
		public int mSign;
		private byte[] mBuffer;

		public ChunkReader(Socket aSocket) throws IOException
		{
			synchronized (this)
			{
				InputStream sin = aSocket != null ? aSocket.getInputStream() : null;
				if (sin != null)
				{
					// readInt blocks until it has four bytes or the stream ends. A socket read
					// timeout surfaces as SocketTimeoutException, which recv() turns into null.
					mSign = readInt(sin, "Error reading sign");
					int fLength = readInt(sin, "Error reading chunk's length");
					int fCrc = readInt(sin, "Error reading header's crc");
					if (fCrc != (mSign ^ fLength))
					{
						throwError("Bad chunk");
					}
					// A length below 4 would make the payload size negative.
					if (fLength < 4)
					{
						throwError("Bad chunk");
					}
					int fRemaining = fLength - 4;
					// Math.max keeps a zero or negative BytesPerBlock from creating an empty block
					// that read() could never fill.
					int fBlockSize = Math.max(BytesPerBlock, 1);
					byte[] fBlock = new byte[fBlockSize];
					ByteArrayOutputStream fData = new ByteArrayOutputStream(Math.min(fRemaining, fBlockSize));

					while (fRemaining > 0)
					{
						int count = fRemaining;
						if (count > fBlockSize)
						{
							count = fBlockSize;
						}
						// read() may return fewer bytes than asked, so the loop continues until
						// the declared payload is complete.
						int fRead = sin.read(fBlock, 0, count);
						if (fRead < 0)
						{
							throwError("Unexpected end of stream");
						}
						fData.write(fBlock, 0, fRead);
						fRemaining -= fRead;
					}
					mBuffer = fData.toByteArray();
				}
				else
				{
					// With no socket the reader starts empty; readChunk then fills it from its
					// parent's buffer.
					mSign = 0;
					mBuffer = new byte[0];
				}
			}
		}

		/**
		 * Takes a subchunk off the front of this reader's payload and checks its sign against
		 * aSign. A TEXT subchunk with length 10 yields a reader over the next 6 bytes; a length of
		 * 4 yields an empty reader.
		 */
		public ChunkReader readChunk(int aSign) throws IOException
		{
			ChunkReader fReader = new ChunkReader(null);
			int fSign = fReader.mSign = readUINT32();
			int fLength = readUINT32();
			int fCrc = readUINT32();
			if (fCrc != (fSign ^ fLength))
			{
				throwError("Bad subchunk " + asString(fSign) + " (" + asString(aSign) + " was expected)");
			}
			if (aSign != fSign)
			{
				throwError("Unexpected subchunk " + asString(fSign) + " (" + asString(aSign) + " was expected)");
			}
			fLength -= 4;
			if (fLength > 0)
			{
				fReader.mBuffer = read(fLength);
			}
			return fReader;
		}

		protected int available()
		{
			return mBuffer.length;
		}

		private int readInt(InputStream aStream, String anError) throws IOException
		{
			byte[] fBuffer = new byte[4];
			if (aStream.readNBytes(fBuffer, 0, fBuffer.length) != fBuffer.length)
			{
				throwError(anError);
			}
			return asInt(fBuffer);
		}

		/**
		 * Returns the first aLength bytes and keeps the rest, so successive reads walk the payload
		 * in order; asking for more than remains throws.
		 */
		private byte[] read(int aLength) throws IOException
		{
			if (aLength < 0 || aLength > available())
			{
				throwError("chunk too small");
			}
			byte[] fResult = new byte[aLength];
			byte[] fBuffer = new byte[mBuffer.length - fResult.length];
			System.arraycopy(mBuffer, 0, fResult, 0, fResult.length);
			System.arraycopy(mBuffer, fResult.length, fBuffer, 0, fBuffer.length);
			mBuffer = fBuffer;
			return fResult;
		}

		public int readUINT32() throws IOException
		{
			return asInt(read(4));
		}

		public String readString() throws IOException
		{
			// Reverses writeString: reads a TEXT subchunk, then its count, then that many bytes
			// decoded with the default charset.
			ChunkReader fReader = readChunk(SIGN_TEXT);
			int fLength = fReader.readUINT32();
			return new String(fReader.read(fLength));
		}

		public byte[] readBytes() throws IOException
		{
			ChunkReader fReader = readChunk(SIGN_TEXT);
			int fLength = fReader.readUINT32();
			return fReader.read(fLength);
		}

		private void throwError(String aMessage) throws IOException
		{
			// Adds the sign as text, plus the remaining payload size when a buffer exists; errors
			// from the constructor's header checks carry no size, because mBuffer is still null
			// there.
			String fOut = aMessage + " " + asString(mSign);
			if (mBuffer != null)
			{
				fOut += " length " + mBuffer.length;
			}
			throw new IOException(fOut);
		}

		{
			mSign = 0;
			mBuffer = null;
		}
	}

	/**
	 * Reads the reply to a request. The payload starts with the echoed request sign and a result
	 * code; what follows is left for the caller: the session ID and version in connect, the
	 * subscription ID in subscribe, the SLST chunk in subscriptionList.
	 */
	private class AnswerReader extends ChunkReader
	{
		public int requestSign;
		public int resultCode;

		public AnswerReader(Socket aSocket) throws Exception
		{
			super(aSocket);
			// Data messages that arrive ahead of the answer are kept for recv().
			while (mSign == SIGN_DATA)
			{
				// receive() parses this reader's payload, then the next frame from the socket
				// replaces it, so the loop stops at the first non-DATA chunk.
				mPending.add(receive(this));
				ChunkReader fNext = new ChunkReader(aSocket);
				mSign = fNext.mSign;
				super.mBuffer = fNext.mBuffer;
			}
			requestSign = readUINT32();
			resultCode = readUINT32();
			switch (resultCode)
			{
			case RESULT_OK:
				return;
			case RESULT_INVALID_SESSION_ID:
				throw new AccessDeniedException("Invalid session Id");
			case RESULT_SESSION_EXPIRED:
				throw new AccessDeniedException("Session expired");
			default:
				throw new Exception("Message server return error code = " + resultCode);
			}
		}
	}

	/**
	 * toString shows only the message, so logError prints "Stop reconnecting: Session expired"
	 * rather than the class name.
	 */
	public static class AccessDeniedException extends Exception
	{
		public AccessDeniedException(String aMessage)
		{
			super(aMessage);
		}

		@Override
		public String toString()
		{
			return this.getMessage() == null ? this.getClass().getName() : this.getMessage();
		}
	};

	private Messenger.Message readSpec(Messenger.ChunkReader aData) throws Exception, IOException
	{
		String fDevIP;
		String fDevID;
		// Mirrors writeSpec; devIP and devID are rejoined with an underscore so that setDevID can
		// split them again.
		Messenger.ChunkReader fChunk = aData.readChunk(SIGN_SPEC);
		Messenger.Message M = new Messenger.Message();
		fDevIP = fChunk.readString();
		fDevID = fChunk.readString();
		M.setDevID(fDevIP + "_" + fDevID);
		M.ctxType = fChunk.readUINT32();
		M.evtType = fChunk.readUINT32();
		M.procLvl = fChunk.readUINT32();
		M.messageID = fChunk.readUINT32();
		return M;
	}

	public Messenger(String aHost, int aPort, MessageSink aSink)
	{
		this(aHost, aPort, aSink, null, null);
	}

	public Messenger(String aHost, int aPort, MessageSink aSink, String aSessionId)
	{
		this(aHost, aPort, aSink, aSessionId, null);
	}

	public Messenger(String aHost, int aPort, MessageSink aSink, String aSessionId, String aHeloMessage)
	{
		// Field initializers, mSubscriptions included, run before this body, so connect() can walk
		// the empty map. Connection failures are logged, not thrown: the object is always built,
		// and run() retries once started.
		super("Messenger");
		serverHost = aHost;
		serverPort = aPort;
		sink = aSink;
		extSessionId = aSessionId;
		heloMessage = aHeloMessage;
		try
		{
			int fRetries = sendAttemptMax;
			for (;;)
			{
				try
				{
					connect();
					return;
				}
				catch (IOException e)
				{
					disconnect(e);
					if (--fRetries == 0)
					{
						throw e;
					}
					try
					{
						Thread.sleep(sendAttemptTimeout);
					}
					catch (InterruptedException x)
					{
						throw e;
					}
				}
			}
		}
		catch (Exception ex)
		{
			disconnect(ex);
			logError("MBus broker connection error", ex);
		}
	}

	@Override
	public void start()
	{
		// run() calls the sink for every message, so without a sink the thread is never started
		// and the caller reads with recv() itself.
		if (sink != null)
		{
			super.start();
		}
	}

	public void setRetryOptions(int anAttemptMax, long anAttemptTimeout)
	{
		sendAttemptMax = anAttemptMax;
		sendAttemptTimeout = anAttemptTimeout;
	}

	protected synchronized void connect() throws IOException, Exception
	{
		// The listener thread and a caller's thread may both find the link down; the second one
		// finds it restored.
		if (isConnected())
		{
			return;
		}
		try
		{
			InetSocketAddress fAddress = new InetSocketAddress(serverHost, serverPort);
			s = new Socket();
			s.connect(fAddress, OpenTimeoutMs);
			s.setSoTimeout(RecvTimeoutMs);
			s.setKeepAlive(true);

			sout = s.getOutputStream();
			ChunkBuilder message = new ChunkBuilder(SIGN_CONN);
			if (this.extSessionId == null)
			{
				message.writeUINT32(AUTH_NONE);
			}
			else
			{
				message.writeUINT32(AUTH_EXTSESSION);
				message.writeString(this.extSessionId);
			}
			message.writeString(heloMessage != null ? heloMessage : HeloMessageDef);
			message.sendTo();

			// Read answer
			AnswerReader reader = new AnswerReader(s);
			// After the result code, the answer holds a session ID, where 0 fails the connection,
			// and optionally a protocol version; a server that sends only 4 bytes is treated as
			// version 0.
			mSession_ID = reader.readUINT32();
			if (mSession_ID == 0)
			{
				throw new Exception("Could not obtain MBus session");
			}

			protocolVersion = (reader.available() >= 4 ? reader.readUINT32() : BASE_PROTOCOL_VERSION);
			if (protocolVersion > IMPL_PROTOCOL_VERSION)
			{
				throw new Exception("MBus protocol version " + protocolVersion + " is not supported");
			}

			// Re-sends each stored subscription on the new session. subscribe() re-enters this
			// lock and finds the link up; it only replaces values of keys already present, which
			// iterating a HashMap keySet tolerates.
			for (Messenger.Message M : mSubscriptions.keySet())
			{
				subscribe(M);
			}

			if (sinkConnStatus != SINK_STATUS_CONNECTED)
			{
				sinkConnStatus = SINK_STATUS_CONNECTED;
				if (sink != null)
				{
					sink.on_connect();
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, including a rejected version or subscription, closes the socket before
			// rethrowing, so isConnected() stays false.
			disconnect(ex);
			throw ex;
		}
	}

	protected void disconnect(Throwable ex)
	{
		// Returns at once when no socket is open, so repeated calls report at most one disconnect.
		// A null cause, as from close(), or a set done flag suppresses on_disconnect but still
		// records the state.
		if (s == null)
			return;
		try
		{
			s.close();
		}
		catch (Exception ex_common)
		{
		}
		s = null;
		mSession_ID = 0;
		if (sinkConnStatus != SINK_STATUS_DISCONNECTED)
		{
			sinkConnStatus = SINK_STATUS_DISCONNECTED;
			if (sink != null)
			{
				if (ex != null && !done)
				{
					String E = ex.getMessage();
					if (E == null)
					{
						E = ex.getClass().getCanonicalName();
					}
					sink.on_disconnect(E);
				}
			}
		}
	}

	@Override
	public void run()
	{
		// Holds the previous connect failure, so a run of identical errors is logged once.
		Exception fConnectException = null;
		while (!done)
		{
			if (isConnected())
			{
				try
				{
					// recv() returns null after ListenTimeoutMs of silence. An ECHO then checks
					// the link, and a data message that arrives instead of the acknowledgement is
					// delivered like any other.
					Messenger.Message M = recv(ListenTimeoutMs);
					if (M == null)
					{
						M = checkConnection(CheckConnTimeoutMs);
						if (M == null)
							continue;
					}
					try
					{
						sink.on_new_message(M);
					}
					catch (Exception ex)
					{
						logError("Error processing recieved message", ex);
					}
				}
				catch (Exception ex)
				{
					// recv() and checkConnection() have already closed the link on failure, so the
					// next pass reconnects.
					if (!done)
					{
						logError("Error receiving message: ", ex);
					}
				}
			}
			else
			{
				try
				{
					connect();
					fConnectException = null;
				}
				catch (AccessDeniedException ex)
				{
					// exit the connection loop
					// This could happen if user's session expired or no user
					// with given sessionId
					logError("Stop reconnecting", ex);
					break;
				}
				catch (Exception ex)
				{
					// Logs only when both the class and the message differ from the previous
					// failure; a refused connection that repeats every 5 seconds is logged once.
					if ((fConnectException == null)
							|| !((ex.getClass().equals(fConnectException.getClass()) || ex.getMessage().equals(
									fConnectException.getMessage()))))
					{
						logError("Failed to restore MBus connection", ex);
					}
					fConnectException = ex;
					if (!done)
					{
						try
						{
							Thread.sleep(5000);
						}
						catch (InterruptedException x)
						{
						}
					}
				}
			}
		}
	}

	public void send(Message M) throws Exception
	{
		// DATA payload in order: the user ID for protocol versions above 0, the SPEC chunk, the
		// body as TEXT, then an ADDL chunk with a count and description/bytes pairs when
		// attachments exist. receive() parses the same order.
		Messenger.RequestBuilder fChunk = new Messenger.RequestBuilder(SIGN_DATA, 0);
		ChunkBuilder fSpec = writeSpec (M.devIP, M.getDeviceID(), M.ctxType, M.evtType, M.procLvl, M.messageID);
		int fAddlCount = M.getAttachmentCount();
		if (protocolVersion > BASE_PROTOCOL_VERSION)
		{
			fChunk.writeUINT32(M.userID);
		}
		fChunk.writeChunkFrom(fSpec);
		fChunk.writeString(M.body);
		if (fAddlCount > 0)
		{
			ChunkBuilder fAddl = new ChunkBuilder(SIGN_ADDL);
			fAddl.writeUINT32(fAddlCount);
			for (int fIndex = 0; fIndex < fAddlCount; fIndex++)
			{
				fAddl.writeString(M.getAttachmentDescriptor(fIndex));
				fAddl.writeBytes(M.getAttachment(fIndex));
			}
			fChunk.writeChunkFrom(fAddl);
		}
		fChunk.send();
	}

	public Messenger.Message recv(int aTimeoutMs) throws Exception
	{
		Messenger.ChunkReader fChunk;
		try
		{
			// Holds the Messenger lock while blocking for up to aTimeoutMs, so subscribe(),
			// subscriptionList() and other synchronized calls wait for it.
			synchronized (this)
			{
				// Data messages read ahead of an answer come first.
				if (!mPending.isEmpty())
				{
					return mPending.remove(0);
				}
				s.setSoTimeout(aTimeoutMs);
				do
				{
					// Skips ECHO_ACK frames left over from a timed-out check; every other frame is
					// parsed as a data message.
					fChunk = new ChunkReader(s);
				}
				while (fChunk.mSign == SIGN_ECHO_ACK);
				return receive(fChunk);
			}
		}
		catch (SocketTimeoutException e)
		{
			// Timed out waiting for a message
			return null;
		}
		catch (Exception ex)
		{
			disconnect(ex);
			throw ex;
		}
	}

	private Messenger.Message receive(Messenger.ChunkReader fChunk) throws Exception
	{
		int fUserID = 0;
		if (protocolVersion > BASE_PROTOCOL_VERSION)
		{
			fUserID = fChunk.readUINT32();
		}
		Messenger.Message M = readSpec(fChunk);
		M.body = fChunk.readString();
		M.userID = fUserID;
		// An ADDL chunk is read only if payload bytes remain after the body.
		if (fChunk.available() > 0)
		{
			ChunkReader fAddl = fChunk.readChunk(SIGN_ADDL);
			int fAddlCount = fAddl.readUINT32();
			for (int fIndex = 0; fIndex < fAddlCount; fIndex++)
			{
				M.addAttachment(fAddl.readString(), fAddl.readBytes());
			}
		}
		return M;
	}

	/**
	 * Sends an ECHO with a zero uint32 payload and waits aTimeoutMs for one frame. A timeout
	 * closes the link and throws, which run() logs before reconnecting.
	 */
	private Messenger.Message checkConnection(int aTimeoutMs) throws Exception
	{
		try
		{
			synchronized (this)
			{
				s.setSoTimeout(aTimeoutMs);
				Messenger.ChunkBuilder fBuilder = new Messenger.ChunkBuilder(SIGN_ECHO);
				fBuilder.writeUINT32(0);
				fBuilder.sendTo();
				ChunkReader fChunk = new ChunkReader(s);
				if (fChunk.mSign == SIGN_ECHO_ACK)
				{
					return null;
				}
				else
				{
					return receive(fChunk);
				}
			}
		}
		catch (SocketTimeoutException e)
		{
			IOException ex = new IOException("Live connect check failed. Connection closed.");
			disconnect(ex);
			throw ex;
		}
	}

	/**
	 * One entry of subscriptionList(): the subscribed spec and the subscriber name that the server
	 * reports.
	 */
	public static class Subscription
	{
		public Messenger.Message Spec;
		public String Subscriber;
	};

	/**
	 * Maps each subscribed spec to the server's subscription ID, or to 0 when the server never
	 * confirmed it.
	 */
	private Map<Message, Integer> mSubscriptions = new HashMap<Message, Integer>();

	public boolean subscribe(Message M) throws Exception
	{
		ChunkBuilder fSpec = writeSpec(M.devIP, M.getDeviceID(), M.ctxType, M.evtType, M.procLvl, M.messageID);
		try
		{
			synchronized (this)
			{
				// Keys compare by toString(), so every field except the attachments counts.
				// Changing a message after subscribing means unsubscribe() cannot find it. The
				// request is built once connected, so it carries the session ID. M is stored
				// once answered, so a reconnect inside send() does not subscribe it twice.
				connect();
				RequestBuilder fChunk = new RequestBuilder(SIGN_SUBS, mSession_ID);
				fChunk.writeChunkFrom(fSpec);
				fChunk.send();
				// The rest of the reply's payload is the subscription ID.
				int S = new AnswerReader(s).readUINT32();
				mSubscriptions.put(M, S);
			}
		}
		catch (Exception ex)
		{
			// If the request fails, M is stored with the placeholder 0, so the next connect()
			// subscribes it again, and unsubscribe() sends nothing for an ID of 0.
			synchronized (this)
			{
				mSubscriptions.put(M, 0);
			}
			disconnect(ex);
			throw ex;
		}
		return true;
	}

	/**
	 * The entry is removed before the request, so even if sending fails the spec is not
	 * re-subscribed on the next connect. Unknown specs and ID 0 send nothing and still return
	 * true.
	 */
	public boolean unsubscribe(Message M) throws Exception, IOException
	{
		try
		{
			synchronized (this)
			{
				Integer fSubscriptionID = mSubscriptions.remove(M);
				if (fSubscriptionID != null && fSubscriptionID != 0)
				{
					connect();
					RequestBuilder fChunk = new RequestBuilder(SIGN_UNSB, mSession_ID);
					fChunk.writeUINT32(fSubscriptionID);
					fChunk.send();
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			disconnect(ex);
			throw ex;
		}
	}

	public synchronized Subscription[] subscriptionList() throws Exception
	{
		try
		{
			connect();
			new RequestBuilder(SIGN_LIST, mSession_ID).send();
			// The answer carries an SLST chunk: a count, then a SPEC chunk and a subscriber string
			// for each entry.
			ChunkReader fReader = new AnswerReader(s).readChunk(SIGN_SLST);
			int fCount = fReader.readUINT32();
			// Every entry takes far more than one byte, so a count above the remaining bytes
			// cannot be valid; for example, count 5 with 3 bytes left is rejected before the array
			// is allocated.
			if (fCount < 0 || fCount > fReader.available())
			{
				throw new IOException("Bad subscription count " + fCount);
			}
			Subscription[] fSubscriptionList = new Messenger.Subscription[fCount];
			for (int fIndex = 0; fIndex < fCount; fIndex++)
			{
				fSubscriptionList[fIndex] = new Subscription();
				fSubscriptionList[fIndex].Spec = readSpec(fReader);
				fSubscriptionList[fIndex].Subscriber = fReader.readString();
			}
			return fSubscriptionList;
		}
		catch (Exception ex)
		{
			disconnect(ex);
			throw ex;
		}
	}

	public void close()
	{
		// done is set first, so run() leaves its loop and disconnect() reports nothing.
		done = true;
		disconnect(null);
	}

	public boolean isConnected()
	{
		// Requires an open socket and a nonzero session ID. The ID stays zero until the CONN
		// answer arrives, so a socket still in the handshake counts as down.
		return s != null && s.isConnected() && mSession_ID != 0;
	}

	@Override
	public void finalize() throws Throwable
	{
		disconnect(null);
		super.finalize();
	}

	protected static void log(String aMessage)
	{
		System.out.println(aMessage);
	}

	protected static void logError(String aMessage, Exception e)
	{
		// Uses the exception's toString, so the class name appears for every exception except
		// AccessDeniedException.
		System.out.println("[Messenger] " + aMessage + ": "+ e.toString());
	}
}
