/*
 * Wraps a dropdown whose rows come from a string list shared with an inner ArrayAdapter; the
 * spinner is registered with IcoApp under a handle and placed in its parent by RelativeLayout
 * margins. Item edits change the list and then notify the adapter, which restyles each row from
 * the spinner's style fields whenever it binds one. Choosing an item posts an IcoMsg of type 102
 * carrying the handle and the position. initialize, run from the constructor, creates the list and
 * adapter, so item calls depend on it.
 */
package it.velreto.icolib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner (dropdown) wrapper.
 * Manages items, selection messaging and UI styling using an internal ArrayAdapter.
 */
public class IcoSpinner extends AppCompatSpinner {
    private IcoObjInfo widget = null;
    /**
     * Backing list handed to the adapter, which keeps and reads it directly, so every change here
     * is followed by notifyDataSetChanged.
     */
    private ArrayList<String> items = null;
    private SpinnerAdapter adapter = null;
    /**
     * Row style fields, read each time a row is bound; their setters only store values, so a
     * change shows on rows bound afterward.
     */
    private Typeface typeface = null;
    private float textScaleX = 1.f;
    private float textSize = 14.f;
    private int textColor = Color.BLACK;
    /**
     * Holds the last selection message posted.
     */
    private IcoMsg selectionMsg = null;
    /**
     * In the open list, the selected position gets selectedBackgroundColor and other rows get
     * normalBackgroundColor; the closed view always uses the normal fill. Both start at 0, which
     * is transparent.
     */
    private int normalBackgroundColor = 0;
    private int selectedBackgroundColor = 0;

    public int getHandle()
    {return widget.javaObjId;}

    /**
     * Needs a selected item, since getSelectedItem is null when the list is empty.
     */
    public String getSelectedItemText()
    {return this.getSelectedItem().toString();}

    public int getSelectedIndex()
    {return this.getSelectedItemPosition();}

    public int getItemCount()
    {return this.items.size();}

    /**
     * A spec of 0 is the unspecified mode, so this reports the natural size, raised to the
     * suggested minimum when smaller.
     */
    public int getPreferredWidth()
    {
        this.measure(0, 0);

        return Math.max(this.getMeasuredWidth(), this.getSuggestedMinimumWidth());
    }

    public int getPreferredHeight()
    {
        this.measure(0, 0);

        return Math.max(this.getMeasuredHeight(), this.getSuggestedMinimumHeight());
    }

    public IcoSpinner(Context context, int objType, int parentJid, int left, int top, int width, int height, String params) {
        super(context, 0);

        this.initialize(context, objType, parentJid, left, top, width, height, params);
    }

    public void release() {
        if( this.widget != null ) {
            this.widget.clear();
            this.widget = null;
        }

        this.items = null;

        if( this.adapter != null ) {
            this.adapter.release();
            this.adapter = null;
        }
    }

    public void initialize(Context context, int objType, int parentJid, int left, int top, int width, int height, String params) {
        this.widget             = new IcoObjInfo();
        this.widget.objType     = objType;
        this.widget.javaObjId   = IcoApp.iMain_AddJavaObj(this);
        this.widget.parentJid   = parentJid;
        this.widget.frameJid    = parentJid;
        this.widget.setLabel(this.toString());

        IcoApp.iMain_AddToParent(this, this.widget.parentJid);

        this.setSize(width, height);
        this.setPosition(left, top);

        this.setNormalBackgroundColor(this.normalBackgroundColor);
        this.setSelectedBackgroundColor(this.selectedBackgroundColor);

        this.setPadding(0, 0, 0, 0);

        this.setVisibilityFlag(-1);

        this.setAlpha(1.0f);

        this.items      = new ArrayList<>();
        // The rows come from this layout's TextView, which both adapter view methods cast to.
        // attachToSpinner sets the owner those methods read, so it runs before any row is bound.
        this.adapter    = new SpinnerAdapter(IcoApp.iMain_GetActivity(), android.R.layout.simple_list_item_activated_1, this.items).attachToSpinner(this);
        this.setAdapter(this.adapter);
        this.setGravity(Gravity.CENTER);

        this.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // position indexes items; the handle comes from the spinner that raised the event.
                selectionMsg = new IcoMsg(102, ((IcoSpinner) parentView).getHandle(), position);
                IcoApp.iMain_PostIcoCmd(selectionMsg);
            }
            @Override public void onNothingSelected(AdapterView<?> parentView) {}
        });

        this.setSelection(0, false);
    }

    /**
     * Adapter over the shared items list; owner must be set by attachToSpinner before rows are
     * drawn, because both view methods read its style fields.
     */
    private class SpinnerAdapter extends ArrayAdapter<String> {
        private IcoSpinner owner = null;

        public void release() {}

        private SpinnerAdapter(Context context, int resourceId, List<String> objects)
        {super(context, resourceId, objects);}

        public SpinnerAdapter attachToSpinner(IcoSpinner outer)
        {
            owner = outer;
            return this;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // The base class may reuse convertView, so every attribute is set on each bind; one
            // skipped here would carry over from the reused row.
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);

            // A null typeface leaves the view's current typeface in place.
            if( owner.typeface != null )
            {view.setTypeface(owner.typeface);}

            view.setTextScaleX(owner.textScaleX);
            view.setTextSize(owner.textSize);
            view.setTextColor(owner.textColor);
            // The row at the spinner's selected position gets the selected fill and the rest get
            // the normal fill.
            view.setBackgroundColor(position == IcoSpinner.this.getSelectedIndex() ?  owner.selectedBackgroundColor : owner.normalBackgroundColor);
            // Padding is in raw pixels, not scaled for screen density.
            view.setPadding(10,0,10,0);

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView view = (TextView) super.getView(position, convertView, parent);

            if( owner.typeface != null )
            {view.setTypeface(owner.typeface);}

            view.setTextScaleX(owner.textScaleX);
            view.setTextSize(owner.textSize);
            view.setTextColor(owner.textColor);
            view.setBackgroundColor(owner.normalBackgroundColor);
            view.setPadding(10,0,10,0);

            return view;
        }
    }

    @Override
    protected int getSuggestedMinimumHeight()
    {return super.getSuggestedMinimumHeight();}

    @Override
    protected int getSuggestedMinimumWidth()
    {return super.getSuggestedMinimumWidth();}

    public void setFont(String fontName)
    {IcoApp.iMain_SetFont(this, fontName);}

    /**
     * The index must lie within items, because ArrayList.get throws otherwise.
     */
    public String getItemAt(int index)
    {return this.items.get(index);}

    /**
     * @return the index of the first item equal to the given text, or -1
     */
    public int indexOfItem(String item) {
        // The comparison calls item.equals, so item must not be null; with duplicates, the first
        // match wins.
        for( int ctr = 0; ctr < items.size(); ctr++ ) {
            if( item.equals(this.items.get(ctr)) ) {
                return ctr;
            }
        }
        return -1;
    }

    public void setPosition(int left, int top) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

        if(layoutParams==null) {
            layoutParams = new RelativeLayout.LayoutParams(0,0);
        }

        layoutParams.leftMargin = left;
        layoutParams.topMargin	= top;
        this.setLayoutParams(layoutParams);
    }

    public void setSize(int width, int height) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

        if(layoutParams==null) {
            layoutParams = new RelativeLayout.LayoutParams(0,0);
        }

        layoutParams.width  = width;
        layoutParams.height = height;
        this.setLayoutParams(layoutParams);
    }

    // -1 shows the spinner, any other value hides it
    public void setVisibilityFlag(int flag)
    {this.setVisibility(flag == -1 ? View.VISIBLE : View.INVISIBLE);}

    public void setItemTextColor(int color)
    {this.textColor = color;}

    public void setNormalBackgroundColor(int color)
    {this.normalBackgroundColor = color;}

    public void setSelectedBackgroundColor(int color)
    {this.selectedBackgroundColor = color;}

    public void setItemTextScaleX(float scale)
    {this.textScaleX = scale;}

    public void setItemTextSize(float size)
    {this.textSize = size;}

    public void setItemTypeface(Typeface tf)
    {this.typeface = tf;}

    /**
     * Colors the spinner's own background, not its rows.
     */
    public void setWidgetBackgroundColor(int color)
    {this.setBackgroundColor(color);}

    public void selectIndex(int index)
    {this.setSelection(index);}

    /**
     * Inserts the text at the given index, or appends it when index is -1.
     *
     * @return the index of the inserted item
     */
    public int insertItem(int index, String text) {
        // -1 appends and returns the new last index: with 3 items, the text lands at 3. Any other
        // index shifts later items up and must lie between 0 and the size, or ArrayList.add
        // throws.
        if( index == -1 ) {
            this.items.add(text);
            index = this.items.size() - 1;
        }
        else {
            this.items.add(index, text);
        }
        this.adapter.notifyDataSetChanged();

        return index;
    }

    public void removeItem(int index) {
        // Indices at or beyond the size are ignored, and the adapter is notified either way.
        if( index < this.items.size() ) {
            this.items.remove(index);
        }
        this.adapter.notifyDataSetChanged();
    }

    public void clearItems() {
        // Clearing keeps the same list object, so the adapter still sees it.
        this.items.clear();
        this.adapter.notifyDataSetChanged();
    }
}
