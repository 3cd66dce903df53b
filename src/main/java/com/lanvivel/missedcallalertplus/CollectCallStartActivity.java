/*
 * Collects three values for a free collect call request (the user's own number, the number to call
 * with an optional contact name, and a code) and turns them into one message that is either sent
 * by SMS to the called number or copied to the clipboard. Each value lives in preferences through
 * L.Pref: the edit dialogs and the contact picker write the preference first, then call the
 * matching update method, which reads it back into its TextView. onResume runs all three updates,
 * so the screen reflects storage each time it returns to the foreground. The code falls back to a
 * string passed in the launching intent when no code is stored. Both send buttons read the
 * TextViews, so they depend on the update methods having run.
 */
package com.lanvivel.missedcallalertplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class CollectCallStartActivity extends AppCompatActivity {

    /**
     * Field initializers run during construction, so this already refers to the activity;
     * mActivity is kept for calls that take an activity, such as starting the contact picker and
     * writing preferences from onActivityResult.
     */
    private Context mContext = this;
    private AppCompatActivity mActivity = this;

    /**
     * Code handed in through the C.param1 extra; it stays empty when the extra is missing, and
     * updateCodeOnScreen uses it only when no code is stored.
     */
    private String mIncludeString = "";
    private TextView mTextViewMyPhoneNumber = null;
    private TextView mTextViewCode = null;

    private TextView mTextViewCalledName = null;
    private TextView mTextViewCalledNumber = null;


    /**
     * Returns false and shows a toast for the first missing value, checked in the order my number,
     * called number, code, so the user sees one message per tap. A number counts as missing when
     * its form from getPurePhoneNumber is empty, while the code only has to be non-empty text.
     */
    private boolean checkInputValues()
    {
        String myPhoneNumber = L.PhoneLookup.getPurePhoneNumber(mTextViewMyPhoneNumber.getText().toString(),false, false);
        if(myPhoneNumber.isEmpty()){
            L.Toast.show(mContext, getString(R.string.toast_input_my_number), Toast.LENGTH_SHORT, Gravity.CENTER);
            return false;
        }


        String calledNumber = L.PhoneLookup.getPurePhoneNumber(mTextViewCalledNumber.getText().toString(),false, false);
        if(calledNumber.isEmpty()){
            L.Toast.show(mContext, getString(R.string.toast_input_called_number), Toast.LENGTH_SHORT, Gravity.CENTER);
            return false;
        }

        String code = mTextViewCode.getText().toString();
        if(code.isEmpty()){
            L.Toast.show(mContext, getString(R.string.toast_input_code), Toast.LENGTH_SHORT, Gravity.CENTER);
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_call_start);

        setTitle(L.Util.resourceArrayToString(mContext, R.array.add_popup_menu, C.SERVICE_TYPE_FREE_COLLECT_CALL));

        Intent inputIntent = getIntent();
        String code = inputIntent.getStringExtra(C.param1);

        mTextViewMyPhoneNumber = findViewById(R.id.collectCallStartTextViewMyNumber);
        mTextViewCode = findViewById(R.id.collectCallStartTextViewCode);

        // getStringExtra returns null when the extra is absent, so the field keeps its empty
        // default instead of becoming null.
        if(code != null) {
            mIncludeString = code;
        }

        mTextViewCalledName = findViewById(R.id.collectCallStartTextViewCalledName);
        mTextViewCalledNumber = findViewById(R.id.collectCallStartTextViewCalledNumber);
        // Start blank, until onResume shows the stored number.
        mTextViewCalledName.setText("");
        mTextViewCalledNumber.setText("");


        Button buttonBySMS = findViewById(R.id.collectCallStartButtonCallBySMS);
        buttonBySMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs first; on failure the toast from checkInputValues is the only
                // effect.
                if(checkInputValues() == false){
                    return;
                }

                String code = mTextViewCode.getText().toString();
                String myPhoneNumber = mTextViewMyPhoneNumber.getText().toString();

                // The message is built from the views' current text rather than from preferences.
                String codeMsg = getCodeMsg(code, myPhoneNumber);

                String calledNumber = mTextViewCalledNumber.getText().toString();
                // The called number view's text is the SMS destination; numbers entered through
                // the edit dialog or picked from contacts pass through getPurePhoneNumber before
                // being stored and shown here.
                L.sendSmsMessage(mContext, calledNumber, codeMsg);



            }
        });

        Button buttonCopyToClipboard = findViewById(R.id.collectCallStartButtonCopyToClipboard);
        buttonCopyToClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkInputValues() == false){
                    return;
                }

                String code = mTextViewCode.getText().toString();
                String myPhoneNumber = mTextViewMyPhoneNumber.getText().toString();

                String codeMsg = getCodeMsg(code, myPhoneNumber);

                // 클립보드로 복사
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip carries the same message as the SMS button and becomes the primary
                // clip, replacing whatever the clipboard held before.
                ClipData clip = ClipData.newPlainText("codeMsg", codeMsg);
                clipboard.setPrimaryClip(clip);

                L.Toast.show(mContext, getString(R.string.toast_code_copy_to_clipboard), Toast.LENGTH_SHORT, Gravity.CENTER);

            }
        });


        ImageView imageViewMyNumberEdit = findViewById(R.id.collectCallStartImageViewMyNumberEdit);
        imageViewMyNumberEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater layoutInflaterAndroid = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout layout = (LinearLayout) layoutInflaterAndroid.inflate(R.layout.dialog_input_text,null);
                final EditText userInput = layout.findViewById(R.id.dialogInputTextEditTextUserInput);
                // TYPE_CLASS_PHONE asks for a phone-number keyboard; the field starts empty rather
                // than showing the current number.
                userInput.setInputType(InputType.TYPE_CLASS_PHONE);
                userInput.setText("");

                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(mContext)
                        .setTitle(getString(R.string.title_my_number))
                        .setIcon(R.drawable.ic_button_edit)
                        .setView(layout)
                        .setNeutralButton(R.string.button_cancel, null)
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String number = userInput.getText().toString();
                                        // Normalizing before storing means the preference holds
                                        // the same pure form that checkInputValues tests.
                                        number = L.PhoneLookup.getPurePhoneNumber(number, false, false);

                                        L.Pref.putString(mContext, C.prefCollectCallMyPhoneNumber, number);
                                        // The view is refreshed from the preference, not from the
                                        // typed text, so the view and storage stay identical.
                                        updateMyPhoneNumberOnScreen();
                                    }
                                });

                // The neutral Cancel button has no listener, so it only closes the dialog and
                // leaves the stored value untouched.
                alertDialogBuilderUserInput.show();
            }
        });
        setHelpListener(R.string.title_my_number, R.string.title_my_number_help, R.id.collectCallStartImageViewMyNumberHelp);

        ImageView imageViewCalledNumberEdit = findViewById(R.id.collectCallStartImageViewCalledNumberEdit);
        imageViewCalledNumberEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater layoutInflaterAndroid = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout layout = (LinearLayout) layoutInflaterAndroid.inflate(R.layout.dialog_input_text,null);
                final EditText userInput = layout.findViewById(R.id.dialogInputTextEditTextUserInput);
                userInput.setInputType(InputType.TYPE_CLASS_PHONE);
                userInput.setText("");

                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(mContext)
                        .setTitle(getString(R.string.title_called_number))
                        .setIcon(R.drawable.ic_button_edit)
                        .setView(layout)
                        .setNeutralButton(R.string.button_cancel, null)
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String number = userInput.getText().toString();
                                        number = L.PhoneLookup.getPurePhoneNumber(number, false, false);

                                        L.Pref.putString(mContext, C.prefCollectCallCalledNumber, number);
                                        // The stored name is cleared because a typed number has no
                                        // contact name; otherwise a name picked earlier would stay
                                        // next to the new number.
                                        L.Pref.putString(mContext, C.prefCollectCallCalledName, "");

                                        updateCalledNumberOnScreen();

                                    }
                                });

                alertDialogBuilderUserInput.show();
            }
        });
        setHelpListener(R.string.title_called_number, R.string.title_called_number_help, R.id.collectCallStartImageViewCalledNumberHelp);

        ImageView imageViewCalledNumberPhonebook = findViewById(R.id.collectCallStartImageViewCalledNumberPhonebook);
        imageViewCalledNumberPhonebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked contact comes back through onActivityResult under
                // C.REQUEST_CODE_PHONEBOOK.
                L.Util.startActivityForResultContacts(mActivity, C.REQUEST_CODE_PHONEBOOK);
            }
        });
        setHelpListener(R.string.title_called_number, R.string.title_called_number_phonebook_help, R.id.collectCallStartImageViewCalledNumberPhonebookHelp);


        ImageView imageViewCodeEdit = findViewById(R.id.collectCallStartImageViewCodeEdit);
        imageViewCodeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater layoutInflaterAndroid = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout layout = (LinearLayout) layoutInflaterAndroid.inflate(R.layout.dialog_input_text,null);
                final EditText userInput = layout.findViewById(R.id.dialogInputTextEditTextUserInput);
                // Unlike the number dialogs, no input type is set and the text is not normalized,
                // so the code is stored exactly as typed.
                userInput.setText("");

                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(mContext)
                        .setTitle(getString(R.string.title_code))
                        .setIcon(R.drawable.ic_button_edit)
                        .setView(layout)
                        .setNeutralButton(R.string.button_cancel, null)
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String code = userInput.getText().toString();

                                        // An empty entry is stored as is, but updateCodeOnScreen
                                        // then replaces it with mIncludeString.
                                        L.Pref.putString(mContext, C.prefCollectCallCode, code);

                                        updateCodeOnScreen();
                                    }
                                });

                alertDialogBuilderUserInput.show();
            }
        });
        setHelpListener(R.string.title_code, R.string.title_code_help, R.id.collectCallStartImageViewCodeHelp);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only a successful return from this screen's contact request is handled; other request
        // codes and a cancelled picker leave everything unchanged.
        if (requestCode == C.REQUEST_CODE_PHONEBOOK) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                // Only the number and display name columns are requested, and only the first row
                // of the result is read.
                String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME };
                Cursor cursor = getContentResolver().query(contactData, projection, null, null, null);

                // When the query gives no cursor, nothing is stored and the screen keeps its
                // previous values.
                if (cursor != null) {
                    cursor.moveToFirst();
                    int phoneNumberID = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String phoneNumber = cursor.getString(phoneNumberID);
                    if(phoneNumber != null){
                        // A null number skips normalization and is passed to the preference
                        // unchanged.
                        phoneNumber = L.PhoneLookup.getPurePhoneNumber(phoneNumber, false, false);
                    }

                    int nameID = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                    String name = cursor.getString(nameID);

                    cursor.close();

                    // Number and name are stored together so updateCalledNumberOnScreen can show
                    // both.
                    L.Pref.putString(mActivity, C.prefCollectCallCalledNumber, phoneNumber);
                    L.Pref.putString(mActivity, C.prefCollectCallCalledName, name);

                    updateCalledNumberOnScreen();
                }
            }
        }
    }


    /**
     * Binds the icon viewID to a help dialog with titleID as title and summaryID as message;
     * onCreate uses it for four help icons.
     */
    private void setHelpListener(int titleID, int summaryID, int viewID) {
        ImageView imageView = findViewById(viewID);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogHelp(titleID, summaryID);
            }
        });
    }

    /**
     * The only button is OK with no listener, so tapping it just closes the dialog.
     */
    void showDialogHelp(int titleID, int summaryID) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext)
                .setTitle(titleID)
                .setIcon(R.drawable.ic_button_help)
                .setMessage(summaryID)
                .setPositiveButton(R.string.button_ok, null);

        alertDialogBuilder.show();
    }


    /**
     * Reads the stored number with an empty default, so the field is blank until a number has been
     * saved.
     */
    private void updateMyPhoneNumberOnScreen()
    {
        String myPhoneNumber = L.Pref.getString(mContext, C.prefCollectCallMyPhoneNumber, "");
        mTextViewMyPhoneNumber.setText(myPhoneNumber);
    }
    private void updateCalledNumberOnScreen()
    {
        String calledNumber = L.Pref.getString(mContext, C.prefCollectCallCalledNumber, "");
        String calledName = L.Pref.getString(mContext, C.prefCollectCallCalledName, "");

        // With no stored number both views are blanked, so the screen shows what is stored.
        if(calledNumber.isEmpty()) {
            calledName = "";
        }

        mTextViewCalledNumber.setText(calledNumber);
        mTextViewCalledName.setText(calledName);
    }
    /**
     * A stored code always wins over the intent's string. When none is stored, mIncludeString is
     * shown and written back, so later launches without the extra still show it. Example: stored
     * "" and extra "AB" stores and shows "AB"; stored "" with no extra stores "" and leaves the
     * field blank, which checkInputValues then rejects.
     */
    private void updateCodeOnScreen()
    {
        String code = L.Pref.getString(mContext, C.prefCollectCallCode, "");
        if(code.isEmpty()){
            code = mIncludeString;
            L.Pref.putString(mContext, C.prefCollectCallCode, code);
        }



        mTextViewCode.setText(code);
    }

    /**
     * Joins code and number with one space; Locale.ENGLISH keeps the formatting independent of the
     * device locale. Example: code "AB" and number "123" give "AB 123".
     */
    private String getCodeMsg(String code, String myPhoneNumber){
        return String.format(Locale.ENGLISH, "%s %s", code, myPhoneNumber);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreate and again each time the screen returns, such as after the contact
        // picker or another activity closes, so all three views are re-read from preferences.
        updateMyPhoneNumberOnScreen();
        updateCalledNumberOnScreen();
        updateCodeOnScreen();

    }

}
