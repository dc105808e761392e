/*
 * A table of items kept in four parallel lists, texts, ids, otherValues and extraValues, where one
 * index refers to one item in all four. Items are found by a linear scan over ids. insertItem and
 * removeItem change all four lists together, so they always keep the same length. The table is no
 * view; init only registers it for an id and keeps its spec in objInfo.
 */
package it.velreto.icolib;

import android.content.Context;

import java.util.ArrayList;

public class IcoCmdTable {

	//members
    private IcoObjInfo objInfo = null;
    /**
     * The loops use texts.size() as the bound for all four lists, which works only while all of
     * them have the same length.
     */
    private ArrayList<String> texts = null;
    private ArrayList<Integer> ids = null;
    private ArrayList<Integer> otherValues = null;
    private ArrayList<Integer> extraValues = null;

    public IcoCmdTable(Context p_ctx, int p_objType,int p_parent,String p_spec) {
        //init table object
        this.init(p_objType,p_parent,p_spec);
    }

    //get object id
    public int getObjId() {
        return this.objInfo.javaObjId;
    }

    //initialization
    public void init(int p_objType,int p_parent,String p_spec) {
        //save data
        this.objInfo = new IcoObjInfo();
        this.objInfo.objType = p_objType;
        this.objInfo.javaObjId = IcoApp.iMain_AddJavaObj(this);
        this.objInfo.parentJid = p_parent;
        this.objInfo.frameJid = p_parent;
        this.objInfo.setLabel(this.toString());
        this.objInfo.setText(p_spec);
        //lists
        this.texts = new ArrayList<String>();
        this.ids = new ArrayList<Integer>();
        this.otherValues = new ArrayList<Integer>();
        this.extraValues = new ArrayList<Integer>();
    }

    /**
     * The loop does not stop at a match, so the last matching index wins. Example: ids [5,7,5] and
     * id 5 give 2; an absent id gives -1.
     */
    public int indexOfId(int p_id) {
    	int _idx = -1;
        for(int _i = 0; _i < this.texts.size(); _i++) {
            // The Integer from the list is unboxed, so ids are compared by value.
            if(this.ids.get(_i) == p_id) {
                _idx = _i;
            }
        }
        return _idx;
    }

    /**
     * Every entry with this id is updated; an unknown id changes nothing.
     */
    public void setExtraValue(int p_id,int p_value) {
        for(int _i = 0; _i < this.texts.size(); _i++) {
            if(this.ids.get(_i) == p_id) {
                this.extraValues.set(_i,p_value);
            }
        }
    }

    public void setOtherValue(int p_id,int p_value) {
        for(int _i = 0; _i < this.texts.size(); _i++) {
            if(this.ids.get(_i) == p_id) {
                this.otherValues.set(_i,p_value);
            }
        }
    }

    /**
     * p_idx -2 appends and -1 inserts at the front; any other value is an index from 0 to size,
     * and values outside that range throw.
     */
    public void insertItem(int p_id,int p_idx,String p_name) {
        // New items start with -100 as their extra value and -1 as their other value.
        int _extraValue = -100;
        int _otherValue = -1;
        if(p_idx == -2) {
            this.texts.add(p_name);
            this.ids.add(p_id);
            this.otherValues.add(_otherValue);
            this.extraValues.add(_extraValue);
        } else if(p_idx == -1) {
            this.texts.add(0, p_name);
            this.ids.add(0, p_id);
            this.otherValues.add(0, _otherValue);
            this.extraValues.add(0, _extraValue);
        } else {
            this.texts.add(p_idx, p_name);
            this.ids.add(p_idx, p_id);
            this.otherValues.add(p_idx, _otherValue);
            this.extraValues.add(p_idx, _extraValue);
        }
    }

    /**
     * Returns the last match, or 0 when the id is absent, which looks the same as a stored 0.
     */
    public int getExtraValue(int p_id) {
        int _v = 0;
        for(int _i = 0; _i < this.texts.size(); _i++) {
            if(this.ids.get(_i) == p_id) {
                _v = this.extraValues.get(_i);
            }
        }
        return _v;
    }

    public int getOtherValue(int p_id) {
        int _v = 0;
        for(int _i = 0; _i < this.texts.size(); _i++) {
            if(this.ids.get(_i) == p_id) {
                _v = this.otherValues.get(_i);
            }
        }
        return _v;
    }

    /**
     * Unlike the value setters, only the first match is changed.
     */
    public void setText(int p_id,String p_text) {
        for(int _i = 0; _i < this.texts.size(); _i++) {
            if(this.ids.get(_i) == p_id) {
                this.texts.set(_i, p_text);
                break;
            }
        }
    }

    public void removeItem(int p_id) {
        for(int _i = 0; _i < this.texts.size(); _i++) {
            // _i is an int, so remove(int) removes by position and never looks up an equal
            // Integer.
            if(this.ids.get(_i) == p_id) {
                this.texts.remove(_i);
                this.ids.remove(_i);
                this.otherValues.remove(_i);
                this.extraValues.remove(_i);
                break;
            }
        }
    }


}
