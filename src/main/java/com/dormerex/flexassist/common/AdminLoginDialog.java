package com.dormerex.flexassist.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dormerex.cyberlib.common.SupportLog;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.data.AppData;

/**
 * DialogFragment for when CyberAudit-Web login is prompted.
 */

public class AdminLoginDialog extends DialogFragment {
    /** Activity listener */
    private AdminLoginDialogListener listener;

    /** Application context */
    private Context context;

    /** Layout View for inflating dialog */
    private LinearLayout dialogLayout;

    /** Initial username for Two-Factor Authentication */
    private String login;

    /** Initial password for Two-Factor Authentication */
    private String password;

    /** Initial authCode for Two-Factor Authentication */
    private String authCode;

    /** TextView for EditText Account - The account the user is logging into */
    private TextView accountText;

    /** TextView for EditText Username */
    private EditText usernameText;

    /** TextView for EditText Password */
    private EditText passwordText;

    /** TextView for EditText Two-Factor Authentication */
    private EditText twoFactorText;

    /** AlertDialog Builder */
    private AlertDialog.Builder builder;

    /** Method of contact for Two-Factor Authentication */
    private String contact;

    /** Account to log into */
    private AppData appData;

    /** Is Two-Factor Authentication being requested */
    private boolean isTwoFactor;

    /**
     * Interface for communicating with Activity which created dialog
     */
    public interface AdminLoginDialogListener {
        /**
         * onClick handler for Positive Button click - user tries to log into CyberAudit-Web
         */
        void onAdminLoginDialogPositiveClick(AdminLoginDialog loginDialog);

        /**
         * onClick handler for Negative Button click - user closes dialog
         */
        void onAdminLoginDialogNegativeClick(AdminLoginDialog loginDialog);
    }

    /**
     * Starts the dialog at the two-factor step. The server's contact is shown in the message, and
     * the login and password are prefilled so the user only needs to enter the code.
     */
    public AdminLoginDialog(String login, String password, String authCode, String contact, AppData appData) {
        this.login = login;
        this.password = password;
        this.authCode = authCode;
        this.contact = contact;
        this.isTwoFactor = true;
        this.appData = appData;
        // Kept in the arguments, which the framework gives back when it recreates the dialog.
        Bundle args = new Bundle();
        args.putString("contact", contact);
        setArguments(args);
    }

    /**
     * Starts the dialog at the first login step. The fields begin blank, and isTwoFactor stays
     * false, so the two-factor field keeps the visibility set in the layout.
     */
    public AdminLoginDialog(AppData appData) {
        this.login = "";
        this.password = "";
        this.authCode = "";
        this.isTwoFactor = false;
        this.appData = appData;
    }

    /**
     * Used by the fragment framework when it recreates the dialog, after a rotation or a process
     * restore. onAttach then reads the settings again and takes the two-factor step from the
     * arguments; the fields keep what was typed in them.
     */
    public AdminLoginDialog() {
    }

    /**
     * @param context Application context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // instantiate context and listener
            this.context = context;
            // If the host does not implement the listener, the cast throws and is only logged.
            // Context is still set but listener stays null, and onCreateDialog then builds the
            // error dialog instead.
            this.listener = (AdminLoginDialogListener) context;
        }
        catch (ClassCastException err){
            SupportLog.log(err);
        }

        // A recreated dialog is at the two-factor step when its arguments hold the contact.
        if (appData == null) {
            appData = new AppData(context);
            contact = (getArguments() == null) ? null : getArguments().getString("contact");
            isTwoFactor = contact != null;
        }

    }

    /**
     * builds and initializes Login Dialog
     *
     * @param savedInstanceState saved state of view associated with Dialog
     * @return Dialog ready to be displayed
     */
    @NonNull
    @SuppressLint("InflateParams") // for inflating login layout
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // dialog should not be cancelable
        setCancelable(false);

        // instantiate alert dialog builder and layout inflater
        builder = new AlertDialog.Builder(getActivity());
        // The root is null because AlertDialog supplies the parent when setView is called; the
        // SuppressLint above covers this.
        dialogLayout = (LinearLayout) requireActivity().getLayoutInflater().inflate(R.layout.dialog_admin_login, null);

        // instantiate UI elements
        accountText = dialogLayout.findViewById(R.id.admin_account);
        // The views are bound before the data check, so the getters return text rather than null
        // once the dialog is created, even on the error path, which reuses this layout.
        usernameText = dialogLayout.findViewById(R.id.admin_username);
        passwordText = dialogLayout.findViewById(R.id.admin_password);
        twoFactorText = dialogLayout.findViewById(R.id.admin_two_factor);

        // if data not available
        if (context == null || listener == null || appData == null)
            return createErrorDialog("Error", "Something went wrong creating the login form.");

        // update text
        accountText.setText("Account: " + appData.getAccountName());
        // The first-step prompt. It is replaced below when a two-factor code is being requested.
        String text = "Please enter your login information.";

        if (isTwoFactor) {
            // prefill login fields, display Two-Factor field and update text
            usernameText.setText(login);
            passwordText.setText(password);
            twoFactorText.setVisibility(View.VISIBLE);
            // The code length named here is message text only; nothing in this dialog checks how
            // long the entered code is.
            text = "Two-Factor Authentication is enabled for your account." +
                    " Please provide the 11 character code sent to:\n\n" +
                    contact + "\n";
        }

        // build and return login dialog
        return builder.setView(dialogLayout)
                .setTitle("CyberAudit-Web Login")
                .setMessage(text)
                .setPositiveButton(R.string.login_lbl, new DialogInterface.OnClickListener() {
                    @Override // trigger positive login action
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes the dialog itself so the host can read getUsername, getPassword,
                        // getTwoFactor and isTwoFactor.
                        listener.onAdminLoginDialogPositiveClick(AdminLoginDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel_lbl, new DialogInterface.OnClickListener() {
                    @Override // cancel
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onAdminLoginDialogNegativeClick(AdminLoginDialog.this);
                    }
                })
                .create();
    }

    /**
     * builds and returns alert dialog to display error in dialog creation
     *
     * @return created AlertDialog
     */
    private Dialog createErrorDialog(String title, String message) {
        return builder.setView(dialogLayout)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok_lbl, new DialogInterface.OnClickListener() {
                    @Override // trigger positive error action
                    public void onClick(DialogInterface dialog, int id) {
                        // The error dialog's only button reports a negative click, so the host
                        // handles it the same as a cancel. Without a listener the button only
                        // closes the dialog.
                        if (listener != null)
                            listener.onAdminLoginDialogNegativeClick(AdminLoginDialog.this);
                    }
                })
                .create();
    }

    /**
     * @return username entered by user
     */
    public String getUsername() {
        // Returns null until onCreateDialog has bound the views; after that an untouched field
        // gives an empty string.
        return (usernameText == null) ? null : usernameText.getText().toString();
    }

    /**
     * @return password entered by user
     */
    public String getPassword() {
        return (passwordText == null) ? null : passwordText.getText().toString();
    }

    /**
     * @return Two-Factor Authentication string
     */
    public String getTwoFactor() {
        return (twoFactorText == null) ? null : twoFactorText.getText().toString();
    }

    /**
     * @return true if Two-Factor Authentication is currently being requested
     */
    public boolean isTwoFactor() {
        return isTwoFactor;
    }
}
