/*
 * Shows the remembered accounts in a popup list, one row per SavedAccount, with the selected
 * account's name in green and a delete icon on each row. Rows reuse their views through a
 * ViewHolder kept in the view's tag. A delete click removes the entry from the shared list and
 * from UserStore, refreshes the list, then tells the listener the account and whether the list is
 * now empty.
 */
package com.elsavia.moduel.login;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsavia.local.UserStore;
import com.elsavia.utils.ViewUtils;

import java.util.List;

/**
 * 登录弹出列表adapter
 * 
 */
public class AccountListAdapter extends BaseAdapter {
    /**
     * The caller's list is kept by reference, not copied, so deletions made here also change the
     * caller's list.
     */
    public List<SavedAccount> accounts;
    public LayoutInflater inflater;
    public Activity activity;
    public AccountActionListener listener;
    public String selectedAccount;

    public AccountListAdapter(Activity activity, List<SavedAccount> accounts,
            AccountActionListener listener) {
        this.activity = activity;
        this.accounts = accounts;
        this.listener = listener;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public SavedAccount getItem(int position) {
        if (null == accounts) {
            return null;
        }
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Always 0, so row ids never tell entries apart.
        return 0;
    }

    public interface AccountActionListener {
        /**
         * noneLeft is true when this deletion emptied the list, e.g. deleting the only entry
         * passes true.
         */
        void onAccountDeleted(String account, boolean noneLeft);
    }

    public void setSelectedAccount(String account) {
        selectedAccount = account;
    }

    @Override
    public int getCount() {
        return null == accounts ? 0 : accounts.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String account;
        final ViewHolder holder;
        // A new row is inflated only when there is no recycled view; otherwise the holder stored
        // in the tag is reused.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = (LinearLayout) inflater.inflate(
                    ViewUtils.getLayoutId(activity, "cw_dialog_login_pop_item"), null);
            holder.deleteView = (ImageView) convertView
                    .findViewById(getResId("ch_list_delete"));
            holder.nameView = (TextView) convertView
                    .findViewById(getResId("ch_list_username"));
            holder.dotView = (ImageView) convertView
                    .findViewById(getResId("ch_list_dot"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Read on every bind because a recycled row may have shown a different account before.
        account = getItem(position).account;

        // 当前选中的账号文柱显示为绿色
        if (!TextUtils.isEmpty(selectedAccount)
                && selectedAccount.equals(account)) {
            holder.nameView.setTextColor(Color.parseColor("#26bc5b"));
        } else {
            holder.nameView.setTextColor(Color.parseColor("#000000"));
        }

        holder.nameView.setText(account);
        // The delete icon forgets the saved account; true tells the listener that none is left.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal from the list comes before the refresh, so the rebind already shows one
                // row fewer; rebinding also gives each remaining row's listener its new position.
                accounts.remove(position);
                UserStore.deleteUser(activity, account);
                notifyDataSetChanged();
                if (listener != null) {
                    // Checked after the removal, so a list of one entry reports true here.
                    listener.onAccountDeleted(account, accounts.isEmpty());
                }
            }
        });
        return convertView;
    }

    public class ViewHolder {
        public ImageView deleteView;
        public TextView nameView;
        public ImageView dotView;
    }

    /**
     * Looks up a view id by its resource name through ViewUtils.
     */
    private int getResId(String name) {
        return ViewUtils.getViewId(activity, name);
    }
}
