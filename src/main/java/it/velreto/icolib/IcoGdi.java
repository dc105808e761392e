/*
 * Keeps per-instance drawing state (position, pen, brush, canvas, paint) and provides static
 * helpers that replay a byte-encoded drawing command list onto a Canvas and cache screen metrics.
 * PlayCmdList reads each opcode and its big-endian int arguments through GetInt, and keeps its own
 * pen, brush and current-point state, so the instance fields play no part in it.
 * iGdi_GetMetricsInfo fills the static metric fields once, guarded by -1 sentinels, choosing one
 * of the two screen-size readers by API level. The unit converters read
 * iGdi_DisplayMetrics_scaledDensity, so iGdi_GetMetricsInfo must run first; until then that value
 * is -1 and every converted size comes out negative.
 */
package it.velreto.icolib;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowMetrics;

//Class
public class IcoGdi
{
	//Public
	public View m_View;
	/**
	 * Current point and pen/brush state for this instance; Init resets them to the origin, pen
	 * width 1 and black for both colors.
	 */
	public int m_Px,m_Py;
	public int m_PenSize,m_PenColor;
	public int m_BrushColor;
	/**
	 * Canvas and paint held by the instance; IcoDelete clears both together with the view.
	 */
	public Canvas m_DrawCanvas = null;
	public Paint m_Paint = null;

	//Constants
	static final int LOGPIXELSX = 160;      // logical pixels/inch in X

	//Functions

	//Init
	public IcoGdi()
	{
		// Delegating to Init means a new object and a reset one start from the same state.
		Init();
	}

	//Init
	public void Init()
	{
		m_DrawCanvas	= null;
		m_Paint = null;

		m_Px = 0;
		m_Py = 0;

		m_PenSize = 1;
		m_PenColor = Color.BLACK;
		m_BrushColor = Color.BLACK;

		// A fresh Paint replaces any earlier one, so calling Init again discards settings made on
		// the old paint.
		m_Paint = new Paint();
	}

	/**
	 * Only references are dropped; the int fields keep their values, and m_Paint stays null until
	 * Init is called again.
	 */
	public void IcoDelete()
	{
		m_Paint = null;
		m_View = null;
		m_DrawCanvas = null;
	}

	//Read a big-endian 32 bit integer from the buffer
	public static int GetInt(int nOffset, byte[] nBuffer)
	{
		//Strategy
		return ((nBuffer[nOffset] & 0xff) << 24)
				| ((nBuffer[nOffset + 1] & 0xff) << 16)
				| ((nBuffer[nOffset + 2] & 0xff) << 8)
				| (nBuffer[nOffset + 3] & 0xff);
	}

	//Play a list of drawing commands on the canvas.
	//Each command is one byte followed by its big-endian int arguments.
	public static void PlayCmdList(byte[] nCmdList, Canvas nCanvas)
	{
		//Param
		Paint lPaint = new Paint();
		// Text gets its own Paint so a font chosen by command 109 survives the color and style
		// changes that shape commands make to lPaint.
		Paint lTextPaint = new Paint();
		int lLength;
		// lPos is the read cursor; every handler must advance it by exactly the bytes it consumes,
		// or each later opcode is read from the wrong byte.
		int lPos = 0;
		// Replay starts with pen width 1, black pen and brush, and current point at the origin;
		// commands 100 to 102 change this state and later drawing commands read it.
		int lPenSize = 1;
		int lCurY = 0;
		int lCurX = 0;
		int lPenColor = Color.BLACK;
		int lBrushColor = Color.BLACK;

		//Strategy
		lPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		if (nCmdList == null)
			return;
		lLength = nCmdList.length;
		// Arguments are read without a length check, so a command whose arguments are cut short
		// makes GetInt throw ArrayIndexOutOfBoundsException.
		while (lPos < lLength)
		{
			// Masking with 0xff gives an opcode in 0 to 255 instead of a negative byte, e.g. byte
			// 0x64 gives 100.
			int lCmd = nCmdList[lPos] & 0xff;
			lPos++;
			switch (lCmd)
			{
				//Pen: size, color
				case 100:
				{
					// Example: bytes 64 00 00 00 02 FF FF 00 00 set pen width 2 and pen color
					// 0xFFFF0000, opaque red as an ARGB int, and move the cursor 9 bytes past the
					// opcode's start.
					lPenSize = GetInt(lPos, nCmdList);
					lPos += 4;
					lPenColor = GetInt(lPos, nCmdList);
					lPos += 4;
					break;
				}
				//Brush: color
				case 101:
				{
					// The brush color is the fill used by commands 105 and 106.
					lBrushColor = GetInt(lPos, nCmdList);
					lPos += 4;
					break;
				}
				//Move to: x, y
				case 102:
				{
					// Moving only sets the current point and draws nothing.
					lCurX = GetInt(lPos, nCmdList);
					lPos += 4;
					lCurY = GetInt(lPos, nCmdList);
					lPos += 4;
					break;
				}
				//Line to: x, y
				case 104:
				{
					// The start point is saved before the target is read, because reading
					// overwrites lCurX and lCurY; the target then becomes the start of the next
					// line-to.
					int lFromY = lCurY;
					int lFromX = lCurX;
					lPaint.setColor(lPenColor);
					lPaint.setStrokeWidth(lPenSize);
					lPaint.setStyle(Paint.Style.STROKE);
					lCurX = GetInt(lPos, nCmdList);
					lPos += 4;
					lCurY = GetInt(lPos, nCmdList);
					lPos += 4;
					nCanvas.drawLine(lFromX, lFromY, lCurX, lCurY, lPaint);
					break;
				}
				//Round rect: x, y, width, height, rx, ry
				case 105:
				{
					int lX = GetInt(lPos, nCmdList);
					lPos += 4;
					int lY = GetInt(lPos, nCmdList);
					lPos += 4;
					int lWidth = GetInt(lPos, nCmdList);
					lPos += 4;
					int lHeight = GetInt(lPos, nCmdList);
					lPos += 4;
					int lRx = GetInt(lPos, nCmdList);
					lPos += 4;
					int lRy = GetInt(lPos, nCmdList);
					lPos += 4;
					// Non-positive width or height skips the drawing, but all six arguments have
					// already been read, so the cursor stays aligned.
					if (lWidth > 0 && lHeight > 0)
					{
						lPaint.setColor(lBrushColor);
						lPaint.setStyle(Paint.Style.FILL);
						nCanvas.drawRoundRect(lX, lY, lX + lWidth, lY + lHeight, lRx, lRy, lPaint);
						// The outline is stroked over the fill only for a positive pen width;
						// width 0 gives a filled shape with no border.
						if (lPenSize > 0)
						{
							lPaint.setColor(lPenColor);
							lPaint.setStrokeWidth(lPenSize);
							lPaint.setStyle(Paint.Style.STROKE);
							nCanvas.drawRoundRect(lX, lY, lX + lWidth, lY + lHeight, lRx, lRy, lPaint);
						}
					}
					break;
				}
				//Filled rect: x, y, width, height
				case 106:
				{
					// Fill only, with the brush color and no outline.
					lPaint.setColor(lBrushColor);
					lPaint.setStyle(Paint.Style.FILL);
					int lX = GetInt(lPos, nCmdList);
					lPos += 4;
					int lY = GetInt(lPos, nCmdList);
					lPos += 4;
					int lWidth = GetInt(lPos, nCmdList);
					lPos += 4;
					int lHeight = GetInt(lPos, nCmdList);
					lPos += 4;
					if (lWidth > 0 && lHeight > 0)
						nCanvas.drawRect(lX, lY, lX + lWidth, lY + lHeight, lPaint);
					break;
				}
				//Frame rect: x, y, width, height
				case 107:
				{
					// Outline only, with the pen color and width; the inside is not filled.
					lPaint.setColor(lPenColor);
					lPaint.setStrokeWidth(lPenSize);
					lPaint.setStyle(Paint.Style.STROKE);
					int lX = GetInt(lPos, nCmdList);
					lPos += 4;
					int lY = GetInt(lPos, nCmdList);
					lPos += 4;
					int lWidth = GetInt(lPos, nCmdList);
					lPos += 4;
					int lHeight = GetInt(lPos, nCmdList);
					lPos += 4;
					if (lWidth > 0 && lHeight > 0)
						nCanvas.drawRect(lX, lY, lX + lWidth, lY + lHeight, lPaint);
					break;
				}
				//Semi-transparent grey rect: x, y, width, height
				case 108:
				{
					// A separate Paint with a fixed color ignores the pen and brush and leaves
					// lPaint's color and style untouched.
					Paint lShadePaint = new Paint();
					lShadePaint.setColor(0x407F7F7F);
					lShadePaint.setStyle(Paint.Style.FILL);
					int lX = GetInt(lPos, nCmdList);
					lPos += 4;
					int lY = GetInt(lPos, nCmdList);
					lPos += 4;
					int lWidth = GetInt(lPos, nCmdList);
					lPos += 4;
					int lHeight = GetInt(lPos, nCmdList);
					lPos += 4;
					if (lWidth > 0 && lHeight > 0)
						nCanvas.drawRect(lX, lY, lX + lWidth, lY + lHeight, lShadePaint);
					break;
				}
				//Font: length, name
				case 109:
				{
					// The length counts bytes; the String constructor decodes them with the
					// platform default charset, and the cursor advances by the byte count, not the
					// character count.
					int lNameLength = GetInt(lPos, nCmdList);
					lPos += 4;
					String lFont = new String(nCmdList, lPos, lNameLength);
					lPos += lNameLength;
					// The font is set on lTextPaint and stays in effect for every later text
					// command in this list.
					IcoApp.iMain_SetFont(lTextPaint, lFont);
					break;
				}
				//Text: color, x, y, length, text
				case 110:
				{
					// A text command also moves the current point to the text origin, so a
					// following line-to starts there; drawText treats y as the baseline.
					int lColor = GetInt(lPos, nCmdList);
					lPos += 4;
					lCurX = GetInt(lPos, nCmdList);
					lPos += 4;
					lCurY = GetInt(lPos, nCmdList);
					lPos += 4;
					int lTextLength = GetInt(lPos, nCmdList);
					lPos += 4;
					String lText = new String(nCmdList, lPos, lTextLength);
					lPos += lTextLength;
					lTextPaint.setColor(lColor);
					lTextPaint.setStyle(Paint.Style.FILL);
					nCanvas.drawText(lText, lCurX, lCurY, lTextPaint);
					break;
				}
				//Bitmap: object id, source left/top/right/bottom, destination left/top/right/bottom
				case 111:
				{
					// Right and bottom edges are read as inclusive, and adding 1 makes them Rect's
					// exclusive edges; e.g. left 0 and right 15 give a width of 16.
					int lObjectId = GetInt(lPos, nCmdList);
					lPos += 4;
					int lSrcLeft = GetInt(lPos, nCmdList);
					lPos += 4;
					int lSrcTop = GetInt(lPos, nCmdList);
					lPos += 4;
					int lSrcRight = GetInt(lPos, nCmdList) + 1;
					lPos += 4;
					int lSrcBottom = GetInt(lPos, nCmdList) + 1;
					lPos += 4;
					int lDstLeft = GetInt(lPos, nCmdList);
					lPos += 4;
					int lDstTop = GetInt(lPos, nCmdList);
					lPos += 4;
					int lDstRight = GetInt(lPos, nCmdList) + 1;
					lPos += 4;
					int lDstBottom = GetInt(lPos, nCmdList) + 1;
					lPos += 4;
					// When the id does not resolve to an IcoBitmap, nothing is drawn, but all 36
					// argument bytes have already been consumed.
					Object lObject = IcoApp.iMain_GetJavaObj(lObjectId);
					if (lObject instanceof IcoBitmap)
					{
						// The flags are saved and restored so that filtering and dithering apply
						// only to this bitmap and do not carry over to later shapes drawn with
						// lPaint.
						int lFlags = lPaint.getFlags();
						lPaint.setFilterBitmap(true);
						lPaint.setDither(true);
						nCanvas.drawBitmap(((IcoBitmap) lObject).GetBitmap(),
								new Rect(lSrcLeft, lSrcTop, lSrcRight, lSrcBottom),
								new Rect(lDstLeft, lDstTop, lDstRight, lDstBottom), lPaint);
						lPaint.setFlags(lFlags);
					}
					break;
				}
				//Ignored commands with four arguments
				case 120:
				case 121:
				case 122:
				{
					// Opcodes 120 to 122 are skipped by jumping over their four int arguments.
					lPos += 16;
					break;
				}
				// Unknown opcodes are taken to have no arguments, so the next byte is read as an
				// opcode.
				default:
					break;
			}
		}
	}

	//DisplayMetrics
	public static int iGdi_DisplayMetrics_widthPixels = -1;
	/**
	 * Static cache of screen metrics; -1 means not yet read, and iGdi_GetMetricsInfo fills the
	 * fields.
	 */
	public static int iGdi_DisplayMetrics_heightPixels = -1;
	public static float iGdi_DisplayMetrics_density = -1.0f;
	public static int iGdi_DisplayMetrics_densityDpi = -1;
	public static float iGdi_DisplayMetrics_scaledDensity =-1.0f;
	public static float iGdi_DisplayMetrics_xdpi = -1.0f;
	public static float iGdi_DisplayMetrics_ydpi = -1.0f;
	public static  int iGdi_DisplayMetrics_densityDpi2 = -1;
	public static  int iGdi_DisplayMetrics_screenWidthDp = -1;
	public static  int iGdi_DisplayMetrics_screenHeightDp = -1;
	public static float iGdi_DisplayMetrics_xscreeninches = -1.0f;
	public static float iGdi_DisplayMetrics_yscreeninches = -1.0f;
	public static float iGdi_DisplayMetrics_calcscreeninches = -1.0f;
	public static  int iGdi_DisplayMetrics_smallestScreenWidthDp = -1;
	public static float iGdi_DisplayMetrics_StatusBar = -1.0f;
	public static float iGdi_DisplayMetrics_OSDensityClass = -1.0f;

	/** Convert a value given in units of 1/nMetric inch to pixels on the X axis. */
	public static int iGdi_MetricToPixelX_int_(final int nvalue,final double nMetric)
	{
		//Strategy
		return (int)(nvalue * (double)LOGPIXELSX * iGdi_DisplayMetrics_scaledDensity / nMetric);
	}

	/** Convert a value given in units of 1/nMetric inch to pixels on the Y axis. */
	public static int iGdi_MetricToPixelY_int_(final int nvalue,final double nMetric)
	{
		//Strategy
		return (int)(nvalue * (double)LOGPIXELSX * iGdi_DisplayMetrics_scaledDensity / nMetric);
	}

	/** Convert a value from points to pixels on the X axis. */
	static public int iGdi_PtToPixelX(final int nvalue)
	{
		//Strategy
		return iGdi_MetricToPixelX_int_(nvalue,72.0);
	}

	/** Convert a value from points to pixels on the Y axis. */
	static public int iGdi_PtToPixelY(final int nvalue)
	{
		//Strategy
		return iGdi_MetricToPixelY_int_(nvalue,72.0);
	}

	/** Convert a value from scale-independent pixels to pixels on the X axis. */
	public static int iGdi_SpToPixelX(final int nvalue)
	{
		//Strategy
		//Scale-independent Pixel - This is like the dp unit, but it is also scaled by the
		//user's font size preference.

		return (int)(nvalue * iGdi_DisplayMetrics_scaledDensity);
	}

	/** Convert a value from scale-independent pixels to pixels on the Y axis. */
	public static int iGdi_SpToPixelY(final int nvalue)
	{
		//Strategy
		return (int)(nvalue * iGdi_DisplayMetrics_scaledDensity);
	}

	//Get Size Screen
	public static void iGdi_GetScreenSize_A(Point nSize)
	{
		//Param
		DisplayMetrics displayMetrics = null;
		// Used below API level R; when the activity has no default display, the size falls back to
		// the system resource metrics.
		Display nDisplay;

		//Strategy
		nSize.x = 0;
		nSize.y = 0;
		displayMetrics = new DisplayMetrics();
		nDisplay = IcoApp.iMain_GetActivity().getWindowManager().getDefaultDisplay();
		if (nDisplay != null)
			nDisplay.getMetrics(displayMetrics);
		else
			displayMetrics = Resources.getSystem().getDisplayMetrics();
		nSize.x = displayMetrics.widthPixels;
		nSize.y = displayMetrics.heightPixels;
	}

	//Get Size Screen
	public static void iGdi_GetScreenSize_B(Point nSize)
	{
		//Param
		Rect rect = null;
		WindowMetrics windowmetrics = null;

		//Strategy
		nSize.x = 0;
		nSize.y = 0;
		// getCurrentWindowMetrics exists from API level R on, so iGdi_GetMetricsInfo calls this
		// method only on those versions.
		windowmetrics = IcoApp.iMain_GetActivity().getWindowManager().getCurrentWindowMetrics();

		rect = windowmetrics.getBounds();

		nSize.x = rect.width();
		nSize.y = rect.height();
	}

	//Function
	public static void iGdi_GetMetricsInfo()
	{
		//Param
		Point nPoint = null;
		float lOSDensityClass = -1.0f;

		//Strategy
		if(iGdi_DisplayMetrics_widthPixels == -1)
		{
			//Param
			nPoint = new Point();

			//Strategy
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				iGdi_GetScreenSize_B(nPoint);
			else
				iGdi_GetScreenSize_A(nPoint);

            //Set DisplayMetrics
			iGdi_DisplayMetrics_widthPixels = nPoint.x;
			// Pixel sizes come from the activity window or display, while the dpi values come from
			// the application resources.
			iGdi_DisplayMetrics_heightPixels = nPoint.y;
			DisplayMetrics nDisplayMetrics = IcoApp.iMain_GetApplicationContext().getResources().getDisplayMetrics();
			iGdi_DisplayMetrics_xdpi = nDisplayMetrics.xdpi;
			iGdi_DisplayMetrics_ydpi = nDisplayMetrics.ydpi;
		}
		// Each block runs only while its sentinel is -1, so later calls keep the cached values
		// even if the configuration changes.
		if(iGdi_DisplayMetrics_densityDpi == -1)
		{
			DisplayMetrics nDisplayMetrics = IcoApp.iMain_GetApplicationContext().getResources().getDisplayMetrics();
			iGdi_DisplayMetrics_density = nDisplayMetrics.density;
			iGdi_DisplayMetrics_densityDpi = nDisplayMetrics.densityDpi;
			iGdi_DisplayMetrics_scaledDensity = nDisplayMetrics.scaledDensity;
			Configuration nConfiguration = IcoApp.iMain_GetApplicationContext().getResources().getConfiguration();
			iGdi_DisplayMetrics_densityDpi2 = nConfiguration.densityDpi;
			iGdi_DisplayMetrics_screenWidthDp = nConfiguration.screenWidthDp;
			iGdi_DisplayMetrics_screenHeightDp = nConfiguration.screenHeightDp;
			// Physical size is pixels divided by dpi, e.g. 1080 px at 420 xdpi gives about 2.57
			// inches; the diagonal then follows from Pythagoras on both sides. These fields are
			// set in the first block, which runs before this one.
			iGdi_DisplayMetrics_xscreeninches = (float)iGdi_DisplayMetrics_widthPixels / iGdi_DisplayMetrics_xdpi;
			iGdi_DisplayMetrics_yscreeninches = (float)iGdi_DisplayMetrics_heightPixels / iGdi_DisplayMetrics_ydpi;
			iGdi_DisplayMetrics_calcscreeninches = (float)Math.sqrt( Math.pow(iGdi_DisplayMetrics_xscreeninches,2.0) + Math.pow(iGdi_DisplayMetrics_yscreeninches,2.0));
			iGdi_DisplayMetrics_smallestScreenWidthDp = IcoApp.iMain_GetApplicationContext().getResources().getConfiguration().smallestScreenWidthDp;
			// Stays 0 when the platform has no status_bar_height dimension.
			iGdi_DisplayMetrics_StatusBar = 0;
			int lResourceID = IcoApp.iMain_GetApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
			if(lResourceID > 0)
				iGdi_DisplayMetrics_StatusBar = IcoApp.iMain_GetApplicationContext().getResources().getDimensionPixelSize(lResourceID);
			//OS Density Class - Classes of density that the operating system contemplates.	Values - 160/240/320/480/640
			//Above 640 dpi the class is 640.
			lOSDensityClass = DisplayMetrics.DENSITY_MEDIUM;
			if(iGdi_DisplayMetrics_densityDpi > DisplayMetrics.DENSITY_LOW)
			{
				if(iGdi_DisplayMetrics_densityDpi > DisplayMetrics.DENSITY_MEDIUM)
				{
					if(iGdi_DisplayMetrics_densityDpi <= DisplayMetrics.DENSITY_HIGH)
						lOSDensityClass = DisplayMetrics.DENSITY_HIGH;
					else if(iGdi_DisplayMetrics_densityDpi <= DisplayMetrics.DENSITY_XHIGH)
						lOSDensityClass = DisplayMetrics.DENSITY_XHIGH;
					else if(iGdi_DisplayMetrics_densityDpi <= DisplayMetrics.DENSITY_XXHIGH)
						lOSDensityClass = DisplayMetrics.DENSITY_XXHIGH;
					else
						lOSDensityClass = DisplayMetrics.DENSITY_XXXHIGH;
				}
			}
			iGdi_DisplayMetrics_OSDensityClass = lOSDensityClass;
		}
	}
}
