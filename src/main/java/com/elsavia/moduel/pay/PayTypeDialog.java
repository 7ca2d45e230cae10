/*
 * Builds the view for a pay-type picker list and reports the chosen type to a
 * PayTypeSelectListener. payTypes maps list positions to pay-type codes, and the adapter reads it
 * by position; selectedType decides which row shows the check mark. When more than two types
 * exist, only the first two rows appear, with a footer row below them. Tapping that footer sets
 * footerChecked, which makes getCount report every type and hides the footer. The constructor
 * inflates rootView and wires everything, so the view from getRootView is ready to show as soon as
 * the object exists.
 */
package com.elsavia.moduel.pay;

import android.app.Activity;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elsavia.local.SdkContext;
import com.elsavia.utils.SdkLogger;
import com.elsavia.utils.ViewUtils;

/**
 * 选择付款方式的对话框
 *
 */
public class PayTypeDialog {

    public Activity activity;

    public PayTypeSelectListener listener;

    public View rootView;

    public ListView listView;

    //选择支付类型的listview的底部View
    public View footerView;

    //存在的支付类型
    public SparseIntArray payTypes;
    public PayTypeAdapter adapter;
    /**
     * Code of the currently checked type; it is compared with each row's code in getView and
     * replaced on every row tap before the listener is called.
     */
    public int selectedType;

    /**
     * Once set to true it is never reset here; it expands the list to all types and keeps the
     * footer hidden.
     */
    public boolean footerChecked = false;

    /**
     * Loaded once in initViews and replayed each time updateFooterVisibility shows the footer.
     */
    public AnimationSet footerAnimation;


    public PayTypeDialog(Activity activity, SparseIntArray payTypes, int selectedType, PayTypeSelectListener listener) {
        this.activity = activity;

        this.payTypes = payTypes;
        this.selectedType = selectedType;
        this.listener = listener;
        // Inflated with no parent, so the caller decides where the view is attached.
        rootView = LayoutInflater.from(activity).inflate(ViewUtils.getLayoutId(activity, "cw_dialog_newpay_selecttype"), null);
        initViews();
    }


    private int resolveId(String fieldName) {
        return ViewUtils.getViewId(activity, fieldName);
    }

    private void initViews() {
        footerView = LayoutInflater.from(activity).inflate(ViewUtils.getLayoutId(activity, "cw_dialog_newpay_selecttype_foot"), null);
        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Expanding takes the same three steps as tapping position 2 in onItemClick: set
                // the flag, refresh the row count, then hide the footer.
                footerChecked = true;
                adapter.notifyDataSetChanged();
                updateFooterVisibility();
            }
        });

        footerAnimation = (AnimationSet) AnimationUtils.loadAnimation(activity, ViewUtils.getAnimId(activity, "cw_pay_exposed"));

        // Runs before the footer is attached, so the footer starts either hidden or animating
        // according to the type count.
        updateFooterVisibility();

        listView = ViewUtils.findView(rootView, resolveId("ch_layout_new_pay_select_type_list"));
        // ListView on older Android versions shows a footer only if it is added before setAdapter,
        // so this order matters.
        listView.addFooterView(footerView);
        adapter = new PayTypeAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SdkLogger.logDebug(position + "..." + footerChecked);
                // While collapsed the adapter has two rows, so position 2 is the footer. With
                // three types, for example, tapping it expands the list to positions 0–2 instead
                // of selecting a type.
                if (!footerChecked && position == 2) {
                    footerChecked = true;
                    adapter.notifyDataSetChanged();
                    updateFooterVisibility();
                    return;
                }
                // SparseIntArray.get returns 0 for a missing key, so payTypes needs a key for
                // every visible position.
                selectedType = payTypes.get(position);
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onPayTypeSelected(selectedType);
                }
            }
        });
    }

    /**
     * The footer shows only while the list is collapsed and some types are hidden. With three
     * types and footerChecked false it animates in; with two types, or once the list is expanded,
     * its animation is cleared and it is set to GONE.
     */
    private void updateFooterVisibility() {
        if (footerChecked) {
            footerView.clearAnimation();
            footerView.setVisibility(View.GONE);
        } else if (!footerChecked && payTypes.size() <= 2) {
            footerView.clearAnimation();
            footerView.setVisibility(View.GONE);
        } else {
            footerView.startAnimation(footerAnimation);
            footerView.setVisibility(View.VISIBLE);
        }
    }


    public class PayTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            SdkLogger.logDebug((payTypes == null ? 0 : payTypes.size()) + ".....");
            // Caps the rows at two while collapsed. Five types show 2 rows until the footer is
            // tapped, then 5; a null payTypes gives 0.
            return payTypes != null ? ((payTypes.size() > 2 && !footerChecked ) ? 2 : payTypes.size()) : 0;
        }

        @Override
        public Object getItem(int position) {
            return payTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled: the child views are looked up once per inflated row and kept
            // in a ViewHolder stored as the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(ViewUtils.getLayoutId(activity, "cw_dialog_newpay_selecttype_item"), null);
                holder.icon = ViewUtils.findView(convertView, resolveId("ch_icon_pay_type"));
                holder.checkImage = ViewUtils.findView(convertView, resolveId("ch_dialog_pay_select_type_img"));
                holder.nameText = ViewUtils.findView(convertView, resolveId("ch_dialog_pay_select_type_name"));
                holder.descText = ViewUtils.findView(convertView, resolveId("ch_dialog_pay_select_type_des"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each case sets descText visibility itself, because a recycled row may still carry
            // the balance line from an earlier bind.
            int payType = payTypes.get(position);
            switch (payType) {
                case PayDialog.PAY_ALIPAY://支付宝
                    holder.icon.setImageResource(ViewUtils.getDrawableId(activity, "cw_dialog_pay_alipay_small"));
                    holder.nameText.setText("支付宝");
                    holder.descText.setVisibility(View.GONE);
                    break;
                case PayDialog.PAY_MAYA://玛雅币支付
                    holder.descText.setVisibility(View.VISIBLE);
                    holder.nameText.setText("玛雅币");
                    holder.icon.setImageResource(ViewUtils.getDrawableId(activity, "cw_dialog_pay_myb_small"));
                    // The balance is read from the wallet each time the row is bound.
                    holder.descText.setText("(剩余" + SdkContext.getInstance().getWallet().getCoinBalance() + "个)");
                    break;
                case 25://微信支付
                case PayDialog.PAY_WECHAT://微信支付
                    holder.descText.setVisibility(View.GONE);
                    holder.nameText.setText("微信");
                    holder.icon.setImageResource(ViewUtils.getDrawableId(activity, "cw_dialog_pay_wechat_small"));
                    break;
            }
            // Only the row whose code equals selectedType shows the mark. notifyDataSetChanged
            // after a change rebinds every row, so the old mark clears.
            if (selectedType == payType) {
                holder.checkImage.setVisibility(View.VISIBLE);
            } else {
                holder.checkImage.setVisibility(View.INVISIBLE);
            }
            // A fresh listener is set on every bind so that a recycled view selects the code for
            // its current position, not the one it was first built for.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SdkLogger.logDebug("..setOnClickListener." + position);
                    selectedType = payTypes.get(position);

                    adapter.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onPayTypeSelected(selectedType);
                    }
                }
            });
            return convertView;
        }

        public class ViewHolder {
            public ImageView icon;
            public ImageView checkImage;
            public TextView nameText;
            public TextView descText;
        }
    }

    /**
     * Returns the view built in the constructor, or whatever setRootView last stored.
     */
    public View getRootView() {
        return rootView;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }


}
