/*
 * Runs one HTTP or HTTPS request at a time on a background thread and keeps its outcome in fields
 * that callers poll through synchronized getters. A caller sets the method and timeouts, and can
 * set a body through the static SetRequestData, which finds this object by its id. Request then
 * detaches any earlier thread and starts a new RequestThread. That thread reads the whole response
 * into memory and writes the status, message, body or an error code back into the owner. It then
 * restores the input defaults and clears the running flag. Abort only raises a flag, which the
 * thread checks between its setup steps and from time to time while reading.
 */
package it.velreto.icolib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class IcoHttp {

	/**
	 * Abort sets this to -1, and the request thread ends with "REQUEST ABORTED" when it sees that
	 * value; Request and Init reset it to 0.
	 */
	private int m_ThreadAbortRequest;
	/**
	 * Init sets this to 0 and so does the end of each request, but GetThreadRunning returns -1
	 * instead while the request thread is alive.
	 */
	private int m_ThreadRunning;
	/**
	 * Read timeout in milliseconds, 20000 by default; a value of 0 is passed to the connection as
	 * 1.
	 */
	private int m_DataTransferTimeout;
	/**
	 * Connect timeout in milliseconds, 30000 by default; a value of 0 is passed to the connection
	 * as 1.
	 */
	private int m_RequestTimeout;
	/**
	 * Init sets this to -1; the error paths leave whatever value it already holds.
	 */
	private int m_ResponseCode;
	/**
	 * Counts bytes while a response is read; ResetInputParams sets it back to -1 when the request
	 * ends.
	 */
	private int m_TotalBytesRead;
	private String m_Method;
	private String m_Url;
	private String m_ResponseMessage;
	/**
	 * Holds the full response body; it is null while a request runs and after any failure.
	 */
	private byte[] m_Response;
	/**
	 * When this is non-null the request is sent with output on; it is cleared after every request.
	 */
	private byte[] m_RequestData;
	/**
	 * A newer Request replaces this thread and detaches the old one by nulling the old thread's
	 * owner.
	 */
	private RequestThread m_Request;

	/**
	 * An abort also reports 2, but with its own message.
	 */
	private int m_ResponseErrorCode;
	/*
	 NoError                Description
	 0                      No error
	 1                      Request timeout
	 2                      Connection failed
	*/
	private static boolean m_IsDisabledSSLCertificateChecking = false;

	/**
	 * Links this object to its id in IcoApp's object table.
	 */
	private IcoObjInfo m_IcoObj;

	/**
	 * If owner is nulled while run is in progress, the next access to owner throws
	 * NullPointerException, and the generic catch turns that into a silent return.
	 */
	private class RequestThread extends Thread {
		private IcoHttp owner = null;
		private HttpURLConnection connection = null;
		private int abortCode = 0;

		public RequestThread(IcoHttp httpSender) {
			reset(httpSender);
		}

		public void clearConnection() {
			this.connection = null;
		}

		public void reset(IcoHttp httpSender) {
			this.owner = httpSender;
			this.abortCode = 0;
		}

		public void setAbortCode(int abortCode) {
			this.abortCode = abortCode;
		}

		@Override
		public void run() {
			InputStream is = null;
			ByteArrayOutputStream bao = null;
			try {
				setAbortCode(-1);
				// create a url connection object
				this.connection = (HttpURLConnection) new URL(this.owner.m_Url).openConnection();
				// Each abort check throws IcoException(99), which the handler below maps to
				// "REQUEST ABORTED".
				if (this.owner.GetThreadAbortRequest() == -1) throw new IcoException(99);
				// ask the server not to compress the response
				this.connection.setRequestProperty("Accept-Encoding", "identity");
				this.connection.setRequestProperty("Connection", "Keep-Alive");
				this.connection.setUseCaches(false);
				this.connection.setDoInput(true);
				// a zero connect timeout is replaced by the smallest one
				if (this.owner.m_RequestTimeout == 0) this.connection.setConnectTimeout(1);
				else this.connection.setConnectTimeout(this.owner.m_RequestTimeout);
				// a zero read timeout is replaced by the smallest one
				if (this.owner.m_DataTransferTimeout == 0) this.connection.setReadTimeout(1);
				else this.connection.setReadTimeout(this.owner.m_DataTransferTimeout);
				this.connection.setRequestMethod(this.owner.m_Method);
				if (this.owner.GetThreadAbortRequest() == -1) throw new IcoException(99);
				// getOutputStream opens the connection by itself, so when a body is sent the later
				// connect call does nothing.
				if (this.owner.m_RequestData != null) {
					this.connection.setDoOutput(true);
					OutputStream os = this.connection.getOutputStream();
					os.write(this.owner.m_RequestData);
					os.close();
				}
				if (this.owner.GetThreadAbortRequest() == -1) throw new IcoException(99);
				this.connection.connect();
				// read the response
				this.owner.m_ResponseCode = this.connection.getResponseCode();
				this.owner.m_ResponseMessage = this.connection.getResponseMessage();
				// The status is stored before getInputStream is called; for an error status
				// getInputStream throws IOException, so the result becomes CONNECTION FAILED while
				// m_ResponseCode keeps the server's code.
				int contentLength = this.connection.getContentLength();
				is = this.connection.getInputStream();
				// The buffer matches Content-Length when it is known and is 8192 bytes otherwise.
				// A length of 500 allocates 500 bytes and the loop stops once 500 bytes have been
				// counted; a length of 0 skips the loop and gives an empty body.
				byte[] bufferedRead = new byte[contentLength < 0 ? 8192 : contentLength];
				int bytesRead = 0;
				bao = new ByteArrayOutputStream();
				// check for an abort request at most once a second
				long lastCheckForAbort = Calendar.getInstance().getTimeInMillis();
				this.owner.m_Response = null;
				// This field belongs to the IcoHttp that created the thread, which is owner unless
				// a later Request has run.
				m_TotalBytesRead = 0;
				// a length of -1 (chunked or not given) is read until the stream ends
				while (contentLength > 0 || (contentLength < 0 && bytesRead >= 0)) {
					bytesRead = is.read(bufferedRead);
					if (bytesRead > 0) {
						// Read data sent from server and write data 
						// content to byte array output stream
						bao.write(bufferedRead, 0, bytesRead);
						m_TotalBytesRead += bytesRead;
						// With a known length this counts down to 0. With -1 it only becomes more
						// negative (for example -1 - 100 = -101), which keeps the first loop
						// condition false.
						contentLength = contentLength - bytesRead;
					}
					// The abort flag is checked only after a read returns and more than 1000 ms
					// have passed since the last check.
					if (Calendar.getInstance().getTimeInMillis() - lastCheckForAbort > 1000) {
						if (this.owner.GetThreadAbortRequest() == -1) throw new IcoException(99);
						else lastCheckForAbort = Calendar.getInstance().getTimeInMillis();
					}
				}
				this.owner.m_Response = bao.toByteArray();
				if (this.owner.GetThreadAbortRequest() == -1) throw new IcoException(99);
			}
			catch (SocketTimeoutException ste) {
				// a thread that a newer Request has detached ends without a result
				if (this.owner == null) return;
				this.owner.m_Response = null;
				this.owner.m_ResponseMessage = "REQUEST TIMEOUT";
				this.owner.m_ResponseErrorCode = 1;
			}
			catch (IOException e) {
				if (this.owner == null) return;
				this.owner.m_Response = null;
				this.owner.m_ResponseMessage = "CONNECTION FAILED";
				this.owner.m_ResponseErrorCode = 2;
			}
			catch (IcoException he) {
				if (this.owner == null) return;
				// Any other IcoException code leaves the result fields unchanged.
				if (he.code == 99) {
					this.owner.m_Response = null;
					this.owner.m_ResponseMessage = "REQUEST ABORTED";
					this.owner.m_ResponseErrorCode = 2;
				}
			}
			catch (Exception e) {
				if (this.owner == null) return;
				this.owner.m_Response = null;
				this.owner.m_ResponseMessage = "CONNECTION FAILED";
				this.owner.m_ResponseErrorCode = 2;
			}
			finally {
				// Any exception during cleanup is ignored, which also covers streams that are
				// still null because an earlier step failed.
				try {
					is.close();
					bao.close();
					this.connection.disconnect();
				}
				catch (Exception ex) {
				}
			}
			// A detached thread skips the reset so that it cannot overwrite the settings of the
			// newer request.
			if (this.owner == null) return;
			// Inputs go back to their defaults after every request, so each request must set its
			// method, timeouts and body again.
			this.owner.ResetInputParams();
			this.owner.SetThreadRunning(0);
		}
	}

	public IcoHttp() {
		Init();
	}

	/**
	 * Builds a TLS context with the default key and trust managers and installs its socket factory
	 * as the HttpsURLConnection default. The flag makes this run once per process after the first
	 * success; a failure is only printed, so a later Init tries again.
	 */
	private static void IcoDisableSSLCertificateChecking() {
		if (m_IsDisabledSSLCertificateChecking) return;
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			m_IsDisabledSSLCertificateChecking = true;
		}
		catch (KeyManagementException e) {
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	public static boolean IsDisabledSSLCertificateChecking() {
		return m_IsDisabledSSLCertificateChecking;
	}

	/**
	 * Copies the whole buffer, from position 0 up to its limit, for the IcoHttp registered under
	 * jid; an unknown id or an object of another type is ignored. This locks on the class, not on
	 * the instance, and the data must be in place before the thread reaches its send step.
	 */
	public static synchronized void SetRequestData(int jid, ByteBuffer byteData) {
		Object obj = IcoApp.iMain_GetJavaObj(jid);
		if (obj == null) return;
		if (obj instanceof IcoHttp) {
			IcoHttp owner = (IcoHttp) obj;
			byteData.rewind();
			owner.m_RequestData = new byte[byteData.limit()];
			byteData.get(owner.m_RequestData,0,byteData.limit());
		}
	}

	/**
	 * The request thread notices the flag only at its next check, so the abort shows up later
	 * through GetResponseMessage.
	 */
	public synchronized void Abort() {
		SetThreadAbortRequest(-1);
	}

	public synchronized int GetErrorCode() {
		return m_ResponseErrorCode;
	}

	public int GetJID() {
		return m_IcoObj.javaObjId;
	}

	public synchronized byte[] GetResponse() {
		return m_Response;
	}

	public synchronized int GetResponseCode() {
		return m_ResponseCode;
	}

	public synchronized String GetResponseMessage() {
		return m_ResponseMessage;
	}

	public synchronized int GetThreadAbortRequest() {
		return m_ThreadAbortRequest;
	}

	/**
	 * Callers poll this until it stops returning -1, then read the response, the code and the
	 * message.
	 */
	public synchronized int GetThreadRunning() {
		// a live request thread always counts as running
		if (m_Request != null && m_Request.isAlive()) return -1;
		return m_ThreadRunning;
	}

	/**
	 * Removes the registry entry and drops references; a request thread that is still running is
	 * neither stopped nor detached here.
	 */
	public void IcoDelete() {
		if (m_IcoObj != null) {
			m_IcoObj.clear();
			m_IcoObj = null;
		}
		m_Method = null;
		m_RequestData = null;
		m_Response = null;
		m_ResponseMessage = null;
		if (m_Request != null) {
			m_Request.clearConnection();
			m_Request = null;
		}
		m_Url = null;
	}

	/**
	 * The object registers first to get its id, then sets defaults and installs the TLS default
	 * once per process.
	 */
	public void Init() {
		m_IcoObj = new IcoObjInfo();
		m_IcoObj.javaObjId = IcoApp.iMain_AddJavaObj(this);
		m_IcoObj.setLabel(toString());
		ResetInputParams();
		// reset abort request flag
		SetThreadAbortRequest(0);
		// reset thread running flag
		SetThreadRunning(0);
		// reset output parameters
		m_Response = null;
		// reset output parameters
		m_ResponseCode = -1;
		m_ResponseMessage = null;
		m_ResponseErrorCode = 0;
		m_Request = null;
		m_TotalBytesRead = -1;
		IcoDisableSSLCertificateChecking();
	}

	/**
	 * With no network, no thread starts and a failure with code 2 is reported at once. Otherwise
	 * nulling the old thread's owner ensures only the newest thread writes results, while the old
	 * thread runs until its own I/O ends.
	 */
	public void Request(String url) {
		if (NetworkUtil.isNetworkConnected(IcoApp.iMain_GetApplicationContext())) {
			if (m_Request != null) m_Request.owner = null;
			m_Request = new RequestThread(this);
			SetThreadAbortRequest(0);
			m_Url = url;
			m_Response = null;
			m_ResponseMessage = "";
			m_ResponseErrorCode = 0;
			m_Request.start();
		}
		else {
			// no network available: report a connection failure
			m_Response = null;
			m_ResponseMessage = "CONNECTION FAILED";
			m_ResponseErrorCode = 2;
			SetThreadAbortRequest(0);
			ResetInputParams();
			SetThreadRunning(0);
		}
	}

	/**
	 * The defaults are GET, no body, a 30 s connect timeout and a 20 s read timeout.
	 */
	public void ResetInputParams() {
		m_Method = "GET";
		m_RequestData = null;
		m_RequestTimeout = 30000;
		m_DataTransferTimeout = 20000;
		m_TotalBytesRead = -1;
	}

	public synchronized void SetDataTransferTimeout(int value) {
		m_DataTransferTimeout = value;
	}

	public synchronized void SetMethod(String value) {
		m_Method = value;
	}

	public synchronized void SetRequestTimeout(int value) {
		m_RequestTimeout = value;
	}

	public synchronized void SetThreadAbortRequest(int val) {
		m_ThreadAbortRequest = val;
	}

	public synchronized void SetThreadRunning(int val) {
		m_ThreadRunning = val;
	}

}
