/*
 * A plain holder for one object's registry id, type, parent and frame ids, spec text and label.
 * Ids stay -1 until set, and clear resets only the two strings.
 */
package it.velreto.icolib;

public class IcoObjInfo {

    public int javaObjId = -1;
    private String text = null;
    public int objType = -1;
    public int parentJid = -1;
    public int frameJid = -1;
    private String label;

    public String getText() {
        return(this.text);
    }

    public void clear() {
        this.label = null;
        this.text = null;
    }

    public void setLabel(String p_label) {
        this.label = p_label;
    }

    public void setText(String p_text) {
        this.text = p_text;
    }

}
