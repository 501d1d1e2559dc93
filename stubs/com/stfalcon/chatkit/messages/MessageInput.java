/*
 * Stand-in for ChatKit's message input (com.stfalcon.chatkit.messages.MessageInput): a horizontal
 * LinearLayout usable in a layout, holding a text field (child 0, an EditText) and a send button
 * (child 1, a Button). The send button is enabled only while the field holds non-blank text. A
 * click on it passes the text to InputListener.onSubmit; when that returns true the field is
 * cleared. Blank text is not submitted.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {
    /** Receives the text the user sends. */
    public interface InputListener {
        /** Returns true when the input was accepted, which clears the field. */
        boolean onSubmit(CharSequence input);
    }

    private final EditText messageInput;
    private final Button messageSendButton;
    private InputListener inputListener;

    /**
     * The attrs go only to LinearLayout here, while ChatKit's MessageInput also reads its own
     * styling attributes from them, such as the hint and button icons. The hint is fixed here, and
     * the send button is a plain Button rather than an image button.
     */
    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        messageInput = new EditText(context);
        messageInput.setHint("Enter a message");
        messageInput.setMaxLines(5);
        addView(messageInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        messageSendButton = new Button(context);
        messageSendButton.setText("Send");
        messageSendButton.setEnabled(false);
        addView(messageSendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                messageSendButton.setEnabled(!isBlank(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        messageSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    private void submit() {
        CharSequence text = messageInput.getText();
        if (isBlank(text) || inputListener == null) {
            return;
        }
        if (inputListener.onSubmit(text.toString())) {
            messageInput.setText("");
        }
    }

    private static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }
}
