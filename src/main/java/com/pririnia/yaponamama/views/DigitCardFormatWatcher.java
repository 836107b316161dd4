/*
 * Formats an EditText's text as a card number: spaces are stripped, the digits are capped at 16,
 * and a space is put back after each group of four with the cursor moved to the end. The lock flag
 * stops the setText inside afterTextChanged from formatting the text a second time.
 */
package com.pririnia.yaponamama.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Класс-обработчик текста в EditText с числами и пробелами
 */
public class DigitCardFormatWatcher implements TextWatcher {
    private EditText editText;
    /**
     * True only while the grouping branch writes text back, so the afterTextChanged that its
     * setText triggers does nothing.
     */
    private boolean lock;

    public DigitCardFormatWatcher(EditText editText) {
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
        String cardNumber = s.toString();
        cardNumber = cardNumber.replace(" ", "");
        if (!lock) {
            if (cardNumber.length() > 16) {
                // Keeps the first 16 digits; setText comes back here to group them.
                editText.setText(cardNumber.substring(0, 16));
                editText.setSelection(editText.getText().toString().length());
            } else {
                lock = true;
                // Each insertion makes the string one longer, so the next gap is 5 further on: 16
                // digits get spaces at 4, 9 and 14, giving "1234 5678 9012 3456".
                for (int i = 4; i < cardNumber.length(); i += 5) {
                    cardNumber = cardNumber.substring(0, i) + " " + cardNumber.substring(i);
                }
                editText.setText(cardNumber);
                editText.setSelection(editText.getText().toString().length());
                lock = false;
            }
        }
    }
}
