/*
 * Prepares one sound per object, either from a file path or by writing bytes to an .ogg file named
 * after its id, then starts a SoundThread on Play. A single static MediaPlayer is shared by all
 * instances through SetIsPlaying and IsPlaying, and IcoDelete releases it. Methods return -1 for
 * success and 0 for failure.
 */
package it.velreto.icolib;

import android.media.MediaPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class IcoSnd {

	private static final int StopPlayIfPlaying = 1;
	private static final int DontPlayIfPlaying = 2;
	private static final int PlayIfPlaying = 3;

	private String m_FileName = null;
	private boolean m_DeleteFileAfterPlay = false;

	private static MediaPlayer m_MediaPlayer = null;

	private static final int m_PlayBehaviour = PlayIfPlaying;

	private IcoObjInfo m_IcoObj;
	private SoundThread m_SndPlay = null;

	public IcoSnd() {
		Init();
	}

	public static MediaPlayer IsPlaying() {
		return m_MediaPlayer;
	}

	/**
	 * Casts the object registered under jid, so an object of another type throws
	 * ClassCastException. It writes len bytes from position 0 to the temp directory (for jid 7,
	 * "7.ogg"), overwriting any old file, and marks that file for deletion after play.
	 */
	public static synchronized int ReadFromBuffer(int jid, int len, ByteBuffer byteData) {
		IcoSnd self = (IcoSnd) IcoApp.iMain_GetJavaObj(jid);
		if (self == null) return 0;
		self.m_DeleteFileAfterPlay = true;
		self.m_FileName = IcoApp.iMain_GetTmpDataDir() + "/" + jid + ".ogg";
		byte[] data = new byte[len];
		byteData.rewind();
		byteData.get(data,0,len);
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(self.m_FileName, false));
			out.write(data);
		}
		catch (IOException e) {
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e1) {
					return 0; // false
				}
			}
			return 0; // false
		}
		catch (Throwable t) {
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e) {
				}
			}
			// Throwables other than IOException are rethrown after the stream is closed.
			throw t;
		}
		try {
			out.close();
		}
		catch (IOException e) {
			return 0; // false
		}
		return -1; // full success
	}

	public static void SetIsPlaying(MediaPlayer obj) {
		m_MediaPlayer = obj;
	}

	public int GetJID() {
		return m_IcoObj.javaObjId;
	}

	/**
	 * This releases the shared player, which affects every instance.
	 */
	public void IcoDelete() {
		if (m_IcoObj != null) {
			m_IcoObj.clear();
			m_IcoObj = null;
		}
		m_FileName = null;
		if (m_SndPlay != null) {
			m_SndPlay.resetState();
			m_SndPlay = null;
		}
		if (m_MediaPlayer != null) {
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}
	}

	public void Init() {
		m_IcoObj = new IcoObjInfo();
		m_IcoObj.javaObjId = IcoApp.iMain_AddJavaObj(this);
	}

	/**
	 * Returns -1 without waiting, so the result says nothing about playback; each call replaces
	 * the stored thread.
	 */
	public int Play() {
		int ret = -1;
		m_SndPlay = new SoundThread(m_FileName,1,m_DeleteFileAfterPlay);
		m_SndPlay.start();
		return ret;
	}

	/**
	 * The path is stored even when the file is missing; files loaded this way are not deleted
	 * after play.
	 */
	public int ReadFromFile(String fileName) {
		m_FileName = fileName;
		m_DeleteFileAfterPlay = false;
		File audiofile = new File(m_FileName);
		if (audiofile.exists()) {
			return -1;
		}
		return 0;
	}

}
