/*
 * An AppCompatEditText that registers itself with IcoApp, is placed in a RelativeLayout parent
 * through margins and size, and reads its options by key from the session text using IcoApp parse
 * helpers. init builds the session first, because nearly every later step, including the color
 * setters and focus handling, looks up keys such as SHADOW, SHOWCURSOR and B0 to B2 in that text.
 * Up to three side buttons are separate image views added to the same parent. layoutButtons stacks
 * the visible ones right to left inside the field's right edge and widens the right padding so
 * text stays clear of them. Editor actions and button clicks are reported by posting IcoMsg
 * commands.
 */
package it.velreto.icolib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class IcoEditText extends androidx.appcompat.widget.AppCompatEditText {

  /**
   * Created first in init; getSessionId and every SHADOW check dereference it, so those calls fail
   * once release has set it to null.
   */
  private IcoObjInfo session;
  /**
   * Holds the last value passed to setPasswordMode; -1 is the value that turns the mode on, as
   * with the other flags.
   */
  private int passwordFlag;
  private int searchIconFlag;
  private int readOnlyFlag;
  /**
   * -1 lets a click make the cursor visible again; 0 (SHOWCURSOR=1) keeps the click listener from
   * showing it.
   */
  private int cursorMode;
  private IcoTextWatcher textWatcher;
  private IcoGestureListener gestureListener;
  private GestureDetector gestureDetector;
  private EditorActionHandler editorActionHandler;
  private View.OnClickListener clickListener;
  /**
   * Stays 0 when SHADOW=1, because both color setters ignore calls in that case.
   */
  private int unfocusedColor;
  private int focusedColor;
  /**
   * Fixed at 3 and must match the length of the three arrays below; loadButton asserts indexes
   * against it.
   */
  private int buttonCount;
  /**
   * Per button: 0 none, 1 ANNULLA, 2 CONFERMA, 3 MIC, as set by loadButton.
   */
  private int[] buttonStates;
  private Rect[] buttonMargins;
  private androidx.appcompat.widget.AppCompatImageView[] buttonViews;
  /**
   * These four hold the PADDING* values parsed in init; setSize and layoutButtons restore the left
   * and right sides from them.
   */
  private int paddingTop;
  private int paddingLeft;
  private int paddingBottom;
  private int paddingRight;

  public IcoEditText(Context context, int objType, int parentJid, int marginLeft, int marginTop,
                     int width, int height, String sessionText) {
    super(context);
    passwordFlag = 0;
    searchIconFlag = 0;
    readOnlyFlag = 0;
    // Set before init runs, so init's setUnfocusedColor and setFocusedColor calls pass these zero
    // defaults.
    cursorMode = -1;
    textWatcher = null;
    gestureListener = null;
    gestureDetector = null;
    editorActionHandler = null;
    clickListener = null;
    unfocusedColor = 0;
    focusedColor = 0;
    buttonCount = 3;
    buttonStates = new int[]{0, 0, 0};
    buttonMargins = new Rect[]{new Rect(0,0,0,0), new Rect(0,0,0,0), new Rect(0,0,0,0)};
    buttonViews = new androidx.appcompat.widget.AppCompatImageView[]{null, null, null};
    paddingTop = 0;
    paddingLeft = 0;
    paddingBottom = 0;
    paddingRight = 0;
    init(context, objType, parentJid, marginLeft, marginTop, width, height, sessionText);
  }

  @Override
  protected int getSuggestedMinimumHeight() {
    return super.getSuggestedMinimumHeight();
  }

  @Override
  protected int getSuggestedMinimumWidth() {
    return super.getSuggestedMinimumWidth();
  }

  public void applyTextColor(int color) {
    setTextColor(color);
  }

  public void applyTypeface(Typeface typeface) {
    setTypeface(typeface);
  }

  /**
   * Only -1 means visible; any other value, including 0, hides the view but keeps its layout space
   * (INVISIBLE, not GONE).
   */
  public void setVisibleFlag(int visible) {
    if (visible == -1) setVisibility(VISIBLE);
    else setVisibility(INVISIBLE);
  }

  /**
   * Must be rerun after size or text changes, since ANNULLA and CONFERMA buttons only show while
   * the text is non-empty.
   */
  public void layoutButtons() {

    // Accumulate padding
    int accumPadding = 0;

    // Update buttons
    int uiButton = 0;
    // uiButton counts buttons placed so far, so each next visible one sits one button width
    // further left; only its own margins are subtracted, not earlier buttons' margins.
    for (int i=0; i<buttonCount; i++) {
      if (buttonViews[i] != null) {

        // Update top, left margins, visibility
        RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams)getLayoutParams();
        // Fallback params with 0 size and margins, which happens before this view is laid out in a
        // parent.
        if (parentParams == null) parentParams = new RelativeLayout.LayoutParams(0, 0);
        RelativeLayout.LayoutParams buttonParentParams = (RelativeLayout.LayoutParams)buttonViews[i].getLayoutParams();
        if (buttonParentParams == null) buttonParentParams = new RelativeLayout.LayoutParams(0, 0);
        // MIC buttons are shown whatever the text holds.
        if (buttonStates[i] == 3) {
          uiButton++;
          // Example: field leftMargin 10, width 300, button width 40, margins left 2 and right 3:
          // first button leftMargin = 10 + 300 - 40 - 2 - 3 = 265, second = 225.
          buttonParentParams.leftMargin = parentParams.leftMargin + parentParams.width - uiButton * buttonParentParams.width - buttonMargins[i].left - buttonMargins[i].right;
          // Centers vertically: field topMargin 5, height 50, button height 30, margins top 2 and
          // bottom 4 give 5 + (50 - 30 - 6) / 2 = 12.
          buttonParentParams.topMargin = parentParams.topMargin + (parentParams.height - buttonParentParams.height - buttonMargins[i].top - buttonMargins[i].bottom) / 2;
          // Adds the button's full width plus horizontal margins, 45 in the example, to the right
          // padding applied at the end.
          accumPadding += buttonParentParams.width + buttonMargins[i].left + buttonMargins[i].right;
          buttonViews[i].setLayoutParams(buttonParentParams);
          buttonViews[i].setVisibility(VISIBLE);
        }
        else if (buttonStates[i] == 1 || buttonStates[i] == 2) {
          if (getText().length() > 0) {
            uiButton++;
            buttonParentParams.leftMargin = parentParams.leftMargin + parentParams.width - uiButton * buttonParentParams.width - buttonMargins[i].left - buttonMargins[i].right;
            buttonParentParams.topMargin = parentParams.topMargin + (parentParams.height - buttonParentParams.height - buttonMargins[i].top - buttonMargins[i].bottom) / 2;
            accumPadding += buttonParentParams.width + buttonMargins[i].left + buttonMargins[i].right;
            buttonViews[i].setLayoutParams(buttonParentParams);
            buttonViews[i].setVisibility(VISIBLE);
          }
          else buttonViews[i].setVisibility(INVISIBLE);
        }
      }
    }

    // Reset right padding
    if (uiButton == 0) setPadding(getPaddingLeft(), getPaddingTop(), paddingRight, getPaddingBottom());
    else setPadding(getPaddingLeft(), getPaddingTop(), accumPadding, getPaddingBottom());
  }

  public int getSessionId() {
    return session.javaObjId;
  }

  public int getPreferredWidth() {
    // 0 is an UNSPECIFIED MeasureSpec, so the view measures its natural content size, not the size
    // set in its layout params.
    measure(0, 0);
    return Math.max(getMeasuredWidth(), getSuggestedMinimumWidth());
  }

  public int getPreferredHeight() {
    measure(0, 0);
    return Math.max(getMeasuredHeight(), getSuggestedMinimumHeight());
  }

  public int[] getSelectionRange() {
    return new int[] {getSelectionStart(), getSelectionEnd()};
  }

  public String getTextString() {
    return getText().toString();
  }

  /**
   * The text watcher and click listener stay attached; only the session, gesture and editor-action
   * objects are dropped.
   */
  public void release() {
    if (session != null) {
      session.clear();
      session = null;
    }
    if (gestureListener != null) {
      gestureListener.release();
      gestureListener = null;
    }
    gestureDetector = null;
    if (editorActionHandler != null) {
      editorActionHandler.release();
      editorActionHandler = null;
    }
  }

  public void init(Context context, int objType, int parentJid, int marginLeft, int marginTop,
                   int width, int height, String sessionText) {

    // New object info
    session = new IcoObjInfo();
    session.objType = objType;
    // Registers this view with IcoApp and keeps the returned id, which getSessionId and button
    // clicks report.
    session.javaObjId = IcoApp.iMain_AddJavaObj(this);
    session.parentJid = parentJid;
    session.frameJid = parentJid;
    session.setLabel(toString());
    session.setText(sessionText);

    // Cross links
    IcoApp.iMain_AddToParent(this, session.parentJid);

    // Set size
    setSize(width, height);

    // Set margins
    setMargins(marginLeft, marginTop);

    // Set colors
    setUnfocusedColor(unfocusedColor);
    setFocusedColor(focusedColor);

    // Set padding
    paddingTop = IcoApp.iMain_ParseStringGetInt(session.getText(), "PADDINGTOP", 0);
    paddingLeft = IcoApp.iMain_ParseStringGetInt(session.getText(), "PADDINGLEFT", 0);
    paddingBottom = IcoApp.iMain_ParseStringGetInt(session.getText(), "PADDINGBOTTOM", 0);
    paddingRight = IcoApp.iMain_ParseStringGetInt(session.getText(), "PADDINGRIGHT", 0);
    // Left and right take the parsed values; top and bottom add them to what setSize applied while
    // the parsed fields were still 0.
    setPadding(paddingLeft, getPaddingTop() + paddingTop, paddingRight, getPaddingBottom() + paddingBottom);

    // Cursor
    setCursorVisible(false);

    // Set default visible
    setVisibleFlag(-1);

    // Set default alpha
    setAlpha(1);

    // Set default text color
    setTextColor(Color.BLACK);

    // Single line
    setSingleLine();

    // Text watcher
    textWatcher = new IcoTextWatcher(this);
    addTextChangedListener(textWatcher);

    // Drop shadow
    if (IcoApp.iMain_ParseStringGetString(session.getText(), "SHADOW", "").equals("1")) {
      // With SHADOW=1 this frame drawable replaces the background, and the color setters and focus
      // handler leave it alone.
      setBackground(ContextCompat.getDrawable(IcoApp.iMain_GetApplicationContext(),
              android.R.drawable.dialog_holo_light_frame));
    }

    // Gesture
    if (IcoApp.iMain_ParseStringGetString(session.getText(), "MANAGEGESTURE", "").equals("1")) {
      gestureListener = new IcoGestureListener(this);
      gestureDetector = new GestureDetector(context, gestureListener);
    }

    // Editor action
    editorActionHandler = new EditorActionHandler(this);
    setOnEditorActionListener(editorActionHandler);

    // On click show cursor
    clickListener = new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        // The listener is only set on this view, so the id check compares the view with itself.
        if (view.getId() == getId()) {

          if (cursorMode == -1) {
            // Brings back the cursor that an editor action hid.
            setCursorVisible(true);
          }
        }
      }
    };
    setOnClickListener(clickListener);

    // No software keyboard
    if (IcoApp.iMain_ParseStringGetString(session.getText(), "NOKEYBOARD", "").equals("1")) {
      setShowSoftInputOnFocus(false);
    }

    // Cursor mode
    if (IcoApp.iMain_ParseStringGetString(session.getText(), "SHOWCURSOR", "").equals("1")) {
      setCursorVisible(false);
      cursorMode = 0;
    }
    else {
      setCursorVisible(true);
      cursorMode = -1;
    }

    // Each of B0, B1 and B2 is optional; an empty value or an unrecognised name leaves that slot
    // with state 0 and no view.
    String button = IcoApp.iMain_ParseStringGetString(session.getText(), "B0", "");
    if (!button.equals("")) {
      loadButton(0, button);
    }
    button = IcoApp.iMain_ParseStringGetString(session.getText(), "B1", "");
    if (!button.equals("")) {
      loadButton(1, button);
    }
    button = IcoApp.iMain_ParseStringGetString(session.getText(), "B2", "");
    if (!button.equals("")) {
      loadButton(2, button);
    }
  }

  @Override
  protected void onCreateContextMenu(ContextMenu menu) {
    super.onCreateContextMenu(menu);
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);

    // If not shadow
    if (!IcoApp.iMain_ParseStringGetString(session.getText(), "SHADOW", "").equals("1")) {

      // Set focused/unfocused background color
      applyBackgroundColor(focused ? focusedColor : unfocusedColor);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // super always runs so normal text touch handling happens; when a detector exists its result
    // is returned in place of super's.
    boolean detected = super.onTouchEvent(event);
    if (gestureDetector != null) {
      return gestureDetector.onTouchEvent(event);
    }
    return detected;
  }

  public void setFocusedColor(int color) {
    // If not shadow
    if (!IcoApp.iMain_ParseStringGetString(session.getText(), "SHADOW", "").equals("1")) {
      focusedColor = color;
    }
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }

  public void applyBackgroundColor(int color) {
    // If not shadow
    if (!IcoApp.iMain_ParseStringGetString(session.getText(), "SHADOW", "").equals("1")) {

      // Apply background color
      setBackgroundColor(color);
    }
  }

  public void setUnfocusedColor(int color) {
    // If not shadow
    if (!IcoApp.iMain_ParseStringGetString(session.getText(), "SHADOW", "").equals("1")) {
      unfocusedColor = color;
    }
  }

  public void setPasswordMode(int visible) {

    // Set flag
    passwordFlag = visible;

    // Any value other than -1 only records the flag and leaves the current transformation in
    // place.
    if (visible == -1) {
      setTransformationMethod(new PasswordTransformationMethod());
    }
  }

  public void setSearchIconMode(int visible) {

    // Set flag
    searchIconFlag = visible;

    if (visible == -1) {
      setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(
              IcoApp.iMain_GetApplicationContext(), android.R.drawable.ic_search_category_default),
              null);
    }
  }

  public void setFont(String font) {
    IcoApp.iMain_SetFont(this, font);
  }

  public void setMargins(int marginLeft, int marginTop) {

    // Set margins
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
    if (params == null) params = new RelativeLayout.LayoutParams(0, 0);
    params.leftMargin = marginLeft;
    params.topMargin = marginTop;
    setLayoutParams(params);
  }

  public void setReadOnly(int readOnly) {

    // Set flag
    readOnlyFlag = readOnly;

    if (readOnly == -1) {
      // A null key listener stops typing; other values only record the flag.
      setKeyListener(null);
    }
  }

  public void setSelectionRange(int start, int end) {

    // Set start and end
    if (start < 0) start = end;
    if (end < 0) end = start;
    if (start < 0) {
      start = 0;
      end = 0;
    }
    if (start > end) {
      int temp = start;
      start = end;
      end = temp;
    }

    // Set selection
    if (start == end) setSelection(start);
    else setSelection(start, end);
  }

  public void setSize(int width, int height) {

    // Set size
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
    if (params == null) params = new RelativeLayout.LayoutParams(0, 0);
    params.width = width;
    params.height = height;
    setLayoutParams(params);

    // Set padding
    setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());

    // Update buttons
    layoutButtons();
  }

  public void replaceText(String text) {

    // Replace text
    setText(text);

    // Move cursor to end
    setSelection(getText().length());
  }

  private class EditorActionHandler implements TextView.OnEditorActionListener {

    private View owner;

    public EditorActionHandler(View owner) {
      this.owner = owner;
    }

    public void release() {
    }
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      // Returning true marks the action handled, so the TextView's default handling of DONE, GO or
      // NEXT is skipped; other action ids fall through.
      if (actionId == EditorInfo.IME_ACTION_DONE
              || actionId == EditorInfo.IME_ACTION_GO
              || actionId == EditorInfo.IME_ACTION_NEXT) {
        setCursorVisible(false);
        // Message code 14 carries the JID that IcoApp holds for this view.
        IcoApp.iMain_PostIcoCmd(new IcoMsg(14, IcoApp.iMain_GetJID(owner)));
        return true;
      }
      return false;
    }
  }

  static IcoObjInfo getSession(IcoEditText textView) {
    return textView.session;
  }

  static int[] getButtonStates(IcoEditText textView) {
    return textView.buttonStates;
  }

  static int getCursorMode(IcoEditText textView) {
    return textView.cursorMode;
  }

  private void loadButton(int index, String button) {

    // Set button type
    IcoAssert.check(index >= 0 && index < buttonCount);
    IcoAssert.check(button != null);
    // Only these three names are accepted; anything else returns before margins are read or a view
    // is created.
    if (button.equals("ANNULLA")) {
      buttonStates[index] = 1;
    }
    else if (button.equals("CONFERMA")) {
      buttonStates[index] = 2;
    }
    else if (button.equals("MIC")) {
      buttonStates[index] = 3;
    }
    else return;

    // Get configured margins
    String marginLeft = "B" + index + ".MARGINLEFT";
    buttonMargins[index].left = IcoApp.iMain_ParseStringGetInt(session.getText(), marginLeft, 0);
    String marginTop = "B" + index + ".MARGINTOP";
    buttonMargins[index].top = IcoApp.iMain_ParseStringGetInt(session.getText(), marginTop, 0);
    String marginRight = "B" + index + ".MARGINRIGHT";
    buttonMargins[index].right = IcoApp.iMain_ParseStringGetInt(session.getText(), marginRight, 0);
    String marginBottom = "B" + index + ".MARGINBOTTOM";
    buttonMargins[index].bottom = IcoApp.iMain_ParseStringGetInt(session.getText(), marginBottom, 0);

    // Create button bitmap
    String bitmap = "B" + index + ".BITMAP";
    // The default "0" means no bitmap button.
    String bitmapName = IcoApp.iMain_ParseStringGetString(session.getText(), bitmap, "0");
    if (!bitmapName.equals("0")) {

      // Create bitmap
      IcoBitmap ib = IcoApp.iMain_CreateBitmapFromFile(bitmapName);
      if (ib != null) {
        buttonViews[index] = new androidx.appcompat.widget.AppCompatImageView(IcoApp.iMain_GetActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        params.leftMargin = 0;
        params.topMargin = 0;
        // The image view takes the bitmap's own pixel size; margins are 0 until layoutButtons
        // positions it.
        params.width = ib.GetBitmap().getWidth();
        params.height = ib.GetBitmap().getHeight();
        buttonViews[index].setLayoutParams(params);
        buttonViews[index].setPadding(0, 0, 0, 0);
        buttonViews[index].setBackgroundColor(Color.TRANSPARENT);
        // Starts hidden; layoutButtons decides visibility.
        buttonViews[index].setVisibility(INVISIBLE);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), ib.GetBitmap());
        drawable.setGravity(Gravity.CENTER);
        buttonViews[index].setImageDrawable(drawable);
        buttonViews[index].setOnClickListener(new ButtonClickListener(this, index));
        IcoApp.iMain_AddToParent(buttonViews[index], session.parentJid);
      }
    }

    // Create character code
    String text = "B" + index + ".TEXT";
    String textString = IcoApp.iMain_ParseStringGetString(session.getText(), text, "");
    // When TEXT is also set, this view replaces any bitmap view in the slot, so layoutButtons
    // manages this one.
    if (!textString.equals("")) {

      // Create image view
      buttonViews[index] = new androidx.appcompat.widget.AppCompatImageView(IcoApp.iMain_GetActivity());
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
      params.leftMargin = 0;
      params.topMargin = 0;
      String width = "B" + index + ".WIDTH";
      // A non-numeric WIDTH or HEIGHT makes parseInt throw; a missing key gives size 0.
      params.width = Integer.parseInt(IcoApp.iMain_ParseStringGetString(session.getText(), width, "0"));
      String height = "B" + index + ".HEIGHT";
      params.height = Integer.parseInt(IcoApp.iMain_ParseStringGetString(session.getText(), height, "0"));
      buttonViews[index].setLayoutParams(params);
      buttonViews[index].setPadding(0, 0, 0, 0);
      buttonViews[index].setBackgroundColor(Color.TRANSPARENT);
      buttonViews[index].setVisibility(INVISIBLE);
      TextDrawable tDrawable = new TextDrawable(getContext());
      try {
        // TEXT is a hexadecimal character code, e.g. "41" parses to 65 and draws 'A'; text that is
        // not hex falls back to a fixed code.
        int value = Integer.parseInt(textString, 16);
        tDrawable.setText(String.valueOf((char)value));
      }
      catch (NumberFormatException ignored) {
        tDrawable.setText(String.valueOf((char)120));
      }
      String textFont = "B" + index + ".TEXTFONT";
      tDrawable.setFontName(IcoApp.iMain_ParseStringGetString(session.getText(), textFont, ""));
      String textColor = "B" + index + ".TEXTCOLOR";
      tDrawable.setTextColor(IcoApp.iMain_GetColor(IcoApp.iMain_ParseStringGetString(session.getText(), textColor, "0,0,0,255")));
      buttonViews[index].setImageDrawable(tDrawable);
      buttonViews[index].setOnClickListener(new ButtonClickListener(this, index));
      IcoApp.iMain_AddToParent(buttonViews[index], session.parentJid);
    }
  }

  public class ButtonClickListener implements View.OnClickListener {

    IcoEditText owner;
    int index;

    public ButtonClickListener(IcoEditText owner, int index) {
      this.owner = owner;
      this.index = index;
    }

    @Override
    public void onClick(View view) {

      // Actions
      if (getButtonStates(IcoEditText.this)[index] == 1) {
        IcoEditText.this.replaceText("");
        layoutButtons();
      }
      // Message code 19 reports this view's id and the button's state, so the receiver learns
      // which kind of button was pressed.
      IcoApp.iMain_PostIcoCmd(new IcoMsg(19, getSession(IcoEditText.this).javaObjId, getButtonStates(IcoEditText.this)[index]));
    }
  }
}
