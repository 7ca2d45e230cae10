/*
 * Shows a login dialog filled in with the first locally saved account, and logs that account in
 * when the enter-game button is pressed. initViews runs from the base show(). It fills the account
 * field and savedPassword from the SdkContext account list and wires three buttons. One opens a
 * popup list of saved accounts, and picking a row replaces both account and password. One switches
 * to a LoginDialog, and one starts login. Login uses LoginApi.normalLogin when a password is saved
 * and LoginApi.autoLogin with the stored token otherwise. Success continues into the base doLogin
 * chain, and failure opens a fresh LoginDialog.
 */
package com.elsavia.moduel.login;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elsavia.api.LoginCallBack;
import com.elsavia.http.ResultCallback;
import com.elsavia.local.SdkContext;
import com.elsavia.local.UserStore;
import com.elsavia.utils.ViewUtils;
import com.elsavia.widget.LoadingDialog2;
import com.elsavia.widget.ToastUtil;
import com.qq.gdt.action.ActionUtils;

import java.util.List;

/**
 * Auto-login dialog that shows a saved account and an "enter game" button.
 * With a saved password it logs in with it, otherwise with the saved auto token.
 */
public class AutoLoginDialog extends BaseLoginDialog {
    public Button enterGameButton;
    public ImageView operateButton;
    public ListView listView;
    /**
     * Password of the account now shown, taken from the first saved account or from the popup
     * choice; when it is null or empty, the auto token is used instead.
     */
    public String savedPassword;
    public PopupWindow popupWindow;
    /**
     * Account-switch dialog, created the first time the change-user button passes the clickable
     * check and reused as the marker that it already exists.
     */
    public LoginDialog accountLoginDialog;
    public ImageView changeUserButton;
    public EditText accountEdit;
    /**
     * Set to true when the change-user button goes on to open the account dialog.
     */
    public boolean loginInProgress = false;
    /**
     * Saved accounts from SdkContext; entry 0 is shown at first, and popup row positions index
     * into this same list.
     */
    public List<SavedAccount> accountList;
    public AccountListAdapter accountAdapter;
    public View autoLoginLayout;
    /**
     * Checked by the change-user button before it opens the account dialog.
     */
    public boolean clickable = true;

    /**
     * The layout is resolved by resource name here but inflated only when show() runs.
     */
    public AutoLoginDialog(Activity activity, LoginCallBack callBack) {
        super(activity, callBack, ViewUtils.getLayoutId(activity, "cw_dialog_auto_login"));
    }

    /**
     * Shows the loading indicator and picks the login route; both routes share one callback, so
     * success and failure are handled the same way either way.
     */
    private void autoLogin(final String account, final String autoToken, final String password) {
        LoadingDialog2.show(activity);
        ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onSuccess(String message) {
                // When the activity is finishing, nothing is done, and the loading indicator is
                // not dismissed.
                if (!activity.isFinishing()) {
                    LoadingDialog2.dismiss();
                    // A registration is reported only when the server message is exactly "1" and
                    // the 32 bit of the report flags is set; for example, flags 48 (32+16) pass,
                    // flags 16 do not.
                    if (!TextUtils.isEmpty(message) && "1".equals(message) && (SdkContext.getInstance().getAccountInfo().getReportFlags() & 32) == 32) {
                        ActionUtils.onRegister("Mobile", true);
                    }
                    enterGame();
                }
            }

            // User id and token are read from SdkContext rather than from the callback, so doLogin
            // gets whatever the login call left stored there.
            private void enterGame() {
                dismiss();
                doLogin(account, localConfig.getUserId(), localConfig.getToken());
            }

            @Override
            public void onError(int errorCode, String error) {
                // On failure the error is shown in a toast after a fixed prefix, and a new
                // LoginDialog takes over with the same login callback.
                if (!activity.isFinishing()) {
                    LoadingDialog2.dismiss();
                    dismiss();
                    ToastUtil.show(activity, "进入游戏失败：" + error);
                    new LoginDialog(activity, AutoLoginDialog.this.callback).show();
                }
            }
        };
        // TextUtils.isEmpty treats null and "" alike, so an account with no stored password always
        // goes through autoLogin with its token.
        if (TextUtils.isEmpty(password)) {
            LoginApi.autoLogin(account, autoToken, callback);
        } else {
            LoginApi.normalLogin(account, password, callback);
        }
    }

    @Override
    public void initViews() {

        // Populate account display
        autoLoginLayout = findViewByName("ch_dialog_autologin_user_layout");
        accountEdit = findViewByName("ch_dialog_login_edit_user");
        operateButton = findViewByName("ch_dialog_login_operate");
        changeUserButton = findViewByName("ch_dialog_change_user");
        enterGameButton = findViewByName("cw_dialog_btn_entergame");

        // Only the first saved account is shown; with a null or empty list the field stays blank
        // and savedPassword stays null.
        accountList = localConfig.getLoginAccounts();
        if (accountList != null && accountList.size() > 0) {
            String authAccount = accountList.get(0).account;
            savedPassword = accountList.get(0).password;
            accountEdit.setText(authAccount);
        }
        // Dismisses this dialog, then, under a lock on this instance, creates and shows the
        // account dialog only when none exists yet, so repeated taps do not stack a second
        // LoginDialog.
        changeUserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
                synchronized (AutoLoginDialog.this) {
                    if (isClickable(AutoLoginDialog.this)) {
                        setLoginInProgress(AutoLoginDialog.this, true);
                        if (getAccountLoginDialog(AutoLoginDialog.this) == null) {
                            setAccountLoginDialog(AutoLoginDialog.this, new LoginDialog(activity, callback));
                            getAccountLoginDialog(AutoLoginDialog.this).show();
                        }
                    }
                }
            }
        });
        // Each tap builds a new popup of saved accounts, as wide as the account row and dropped
        // below it; the arrow shows the collapsed icon while the popup is open and the expand icon
        // once it closes.
        operateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOperateButton(AutoLoginDialog.this).setImageResource(ViewUtils.getDrawableId(activity, "cw_dialog_autologin_pack"));
                LayoutInflater inflater = LayoutInflater.from(activity);
                int viewId = ViewUtils.getLayoutId(activity, "cw_dialog_login_pop_list");
                View popView = inflater.inflate(viewId, null);
                setListView(AutoLoginDialog.this, (ListView) popView.findViewById(ViewUtils.getViewId(activity, "ch_pop_list")));
                // The adapter is built on the same accountList, so item-click positions map to the
                // same entries read below.
                setAccountAdapter(AutoLoginDialog.this,
                        new AccountListAdapter(
                                activity, getAccountList(AutoLoginDialog.this),
                                new AccountListAdapter.AccountActionListener() {
                                    @Override
                                    public void onAccountDeleted(String account, boolean noneLeft) {
                                    }
                                }
                        ));
                String s = getAccountEdit(AutoLoginDialog.this).getText().toString().trim();
                // Marks the account currently in the field as the selected row.
                getAccountAdapter(AutoLoginDialog.this).setSelectedAccount(s);
                getListView(AutoLoginDialog.this).setAdapter(getAccountAdapter(AutoLoginDialog.this));
                // Width is the row's measured width, so it is zero if the row has not been laid
                // out yet.
                setPopupWindow(AutoLoginDialog.this,
                        new PopupWindow(popView, getAutoLoginLayout(AutoLoginDialog.this).getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                getPopupWindow(AutoLoginDialog.this).setFocusable(true);
                getPopupWindow(AutoLoginDialog.this).setOutsideTouchable(false);
                // A fully transparent drawable gives the popup no background of its own.
                getPopupWindow(AutoLoginDialog.this).setBackgroundDrawable(new ColorDrawable(Color.argb(0x00, 0x00, 0x00, 0x00)));
                getOperateButton(AutoLoginDialog.this).setImageResource(ViewUtils.getDrawableId(activity, "cw_dialog_autologin_pack"));
                getPopupWindow(AutoLoginDialog.this).showAsDropDown(getAutoLoginLayout(AutoLoginDialog.this));
                getPopupWindow(AutoLoginDialog.this).update();
                // Restores the expand icon whenever the popup closes, whether by a row choice or
                // otherwise.
                getPopupWindow(AutoLoginDialog.this).setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        getOperateButton(AutoLoginDialog.this).setImageResource(ViewUtils.getDrawableId(activity, "cw_dialog_autologin_expand"));
                    }
                });
                getListView(AutoLoginDialog.this).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A row choice copies that entry's account and password into the dialog,
                        // so the next enter-game tap uses the chosen account's credentials.
                        String account = ((SavedAccount) getAccountList(AutoLoginDialog.this).get(position)).account;
                        getAccountEdit(AutoLoginDialog.this).setText(account);
                        setSavedPassword(AutoLoginDialog.this, ((SavedAccount) getAccountList(AutoLoginDialog.this).get(position)).password);
                        if (getPopupWindow(AutoLoginDialog.this) != null) {
                            getPopupWindow(AutoLoginDialog.this).dismiss();
                        }
                    }
                });
            }
        });
        enterGameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The saved record is looked up by the trimmed field text; if none is found the
                // token is "", while the password always comes from savedPassword, not from this
                // lookup.
                String account = getAccountEdit(AutoLoginDialog.this).getText().toString().trim();
                SavedAccount saved = UserStore.loadUser(activity, account);
                startLogin(AutoLoginDialog.this, account, saved == null ? "" : saved.autoToken, getSavedPassword(AutoLoginDialog.this));
            }
        });
    }

    /**
     * These static accessors read or write one field of the given dialog, and the setters return
     * the value just stored; the listeners above go through them.
     */
    public static boolean setLoginInProgress(AutoLoginDialog loginDialog, boolean inProgress){
        loginDialog.loginInProgress = inProgress;
        return inProgress;
    }

    /**
     * Starts login on the given dialog; see autoLogin for how the password or token route is
     * chosen.
     */
    public static void startLogin(AutoLoginDialog loginDialog, String account, String autoToken, String password){
        loginDialog.autoLogin(account, autoToken, password);
    }

    public static LoginDialog setAccountLoginDialog(AutoLoginDialog loginDialog, LoginDialog dialog){
        loginDialog.accountLoginDialog = dialog;
        return dialog;
    }

    public static boolean isClickable(AutoLoginDialog loginDialog){
        return loginDialog.clickable;
    }

    public static String getSavedPassword(AutoLoginDialog loginDialog){
        return loginDialog.savedPassword;
    }

    public static LoginDialog getAccountLoginDialog(AutoLoginDialog loginDialog){
        return loginDialog.accountLoginDialog;
    }

    public static ListView setListView(AutoLoginDialog loginDialog, ListView lv){
        loginDialog.listView = lv;
        return lv;
    }

    public static ImageView getOperateButton(AutoLoginDialog loginDialog){
        return loginDialog.operateButton;
    }

    public static AccountListAdapter setAccountAdapter(AutoLoginDialog loginDialog, AccountListAdapter adapter){
        loginDialog.accountAdapter = adapter;
        return adapter;
    }

    /**
     * Returns a raw List, so callers cast each entry to SavedAccount, as the item click does.
     */
    public static List getAccountList(AutoLoginDialog loginDialog){
        return loginDialog.accountList;
    }

    public static EditText getAccountEdit(AutoLoginDialog loginDialog){
        return loginDialog.accountEdit;
    }

    public static PopupWindow setPopupWindow(AutoLoginDialog loginDialog, PopupWindow window){
        loginDialog.popupWindow = window;
        return window;
    }

    public static View getAutoLoginLayout(AutoLoginDialog loginDialog){
        return loginDialog.autoLoginLayout;
    }

    public static PopupWindow getPopupWindow(AutoLoginDialog loginDialog){
        return loginDialog.popupWindow;
    }

    public static ListView getListView(AutoLoginDialog loginDialog){
        return loginDialog.listView;
    }

    public static String setSavedPassword(AutoLoginDialog loginDialog, String password){
        loginDialog.savedPassword = password;
        return password;
    }

    public static AccountListAdapter getAccountAdapter(AutoLoginDialog loginDialog){
        return loginDialog.accountAdapter;
    }

}
