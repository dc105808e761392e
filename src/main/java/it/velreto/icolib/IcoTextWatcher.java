package it.velreto.icolib;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Lays the field's buttons out again after its text changes, since buttons shown only while the
 * field has text depend on it.
 */
public class IcoTextWatcher implements TextWatcher {

    private final IcoEditText editText;

    public IcoTextWatcher(IcoEditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        editText.layoutButtons();
    }
}
