/*
 * Builds a two-page coupon panel from the wallet in SdkContext: page 0 lists available coupons,
 * and page 1 lists used coupons followed by expired ones. The two tab labels show the counts and
 * move the ViewPager when tapped, and the page-change listener recolours them. Tapping an
 * available row stores its position in selectedIndex, redraws the list so getView moves the tick,
 * and passes the position to the PayTypeSelectListener. Tapping an unavailable row only shows a
 * used or expired toast. The caller hosts the panel returned by getRootView, which the constructor
 * has already filled through initViews.
 */
package com.elsavia.moduel.pay;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.elsavia.local.SdkContext;
import com.elsavia.utils.SdkLogger;
import com.elsavia.utils.ViewUtils;
import com.elsavia.widget.CouponPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class CouponDialog implements View.OnClickListener {

    public View rootView;
    public Activity activity;
    public TextView availableTab;
    public TextView unavailableTab;
    public ListView unavailableList;
    public PayTypeSelectListener listener;
    public ListView availableList;
    public ListView listView;
    public CouponListAdapter adapter;
    public ViewPager pager;
    /**
     * Position of the chosen row in the available list; -1 means nothing is chosen, so no row
     * matches it in getView and no tick is shown.
     */
    public int selectedIndex = -1;
    /**
     * Wallet captured in the constructor; every count and list below is read from it.
     */
    public PayCallback wallet;

    public CouponDialog(Activity activity, PayTypeSelectListener listener) {
        this.listener = listener;
        this.activity = activity;
        rootView = LayoutInflater.from(activity).inflate(ViewUtils.getLayoutId(activity, "cw_dialog_newpay_coupon"), null);
        // Must be set before initViews, which reads the coupon lists from it.
        wallet = SdkContext.getInstance().getWallet();
        initViews();
    }

    private void initViews() {
        availableTab = findView("ch_layout_coupon_tv_available");
        unavailableTab = findView("ch_layout_coupon_tv_unavailable");
        // A null list counts as zero, so an empty wallet shows 可使用(0).
        availableTab.setText("可使用(" + ((wallet.getAvailableCoupons() == null ? 0 : wallet.getAvailableCoupons().size())) + ")");
        // The unavailable count is the sum of used and expired coupons, e.g. 2 used and 3 expired
        // gives 不可使用(5), matching the merged list built in initLists.
        unavailableTab.setText("不可使用(" + ((wallet.getUsedCoupons() == null ? 0 : wallet.getUsedCoupons().size()) + (wallet.getExpiredCoupons() == null ? 0 : wallet.getExpiredCoupons().size())) + ")");
        availableTab.setOnClickListener(this);
        unavailableTab.setOnClickListener(this);

        pager = findView("ch_layout_coupon_pager");
        View pageleft = LayoutInflater.from(activity).inflate(ViewUtils.getLayoutId(activity, "cw_dialog_newpay_coupon_pageleft"), null);
        View pageright = LayoutInflater.from(activity).inflate(ViewUtils.getLayoutId(activity, "cw_dialog_newpay_coupon_pageright"), null);
        initLists(pageleft, pageright);
        // The order in this list makes index 0 the available page and index 1 the unavailable
        // page, which onClick and onPageSelected rely on.
        List<View> views = new ArrayList<View>();
        views.add(pageleft);
        views.add(pageright);
        pager.setAdapter(new CouponPagerAdapter(views));
        pager.setCurrentItem(0);
        // Added after setCurrentItem(0), so the starting tab colours come from the layout rather
        // than from this listener.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The selected page's tab gets the dark colour and the other tab gets the grey
                // one.
                if (i == 0) {
                    availableTab.setTextColor(Color.parseColor("#ff303030"));
                    unavailableTab.setTextColor(Color.parseColor("#ffb4b4b4"));
                } else {
                    availableTab.setTextColor(Color.parseColor("#ffb4b4b4"));
                    unavailableTab.setTextColor(Color.parseColor("#ff303030"));
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    public View getRootView() {
        return rootView;
    }

    private void initLists(View pageleft, View pageRight) {
        availableList = findView(pageleft, "ch_layout_pay_coupon_item_list");
        availableList.setAdapter(new CouponListAdapter(wallet.getAvailableCoupons()));
        ImageView emptyImage = new ImageView(activity);
        emptyImage.setImageResource(ViewUtils.getDrawableId(activity, "cw_pay_coupon_empty"));
        // The empty image is added only when there are no available coupons; it becomes a
        // clickable row at position 0, which the click handler skips because that position is not
        // below the list size.
        if (wallet.getAvailableCoupons() == null || wallet.getAvailableCoupons().size() == 0)
            availableList.addFooterView(emptyImage);

        unavailableList = findView(pageRight, "ch_layout_pay_coupon_item_list");
        // Used coupons come first, then expired ones, so row positions follow that order.
        List<CouponModel> coupons = new ArrayList<CouponModel>();
        if (wallet.getUsedCoupons() != null)
            coupons.addAll(wallet.getUsedCoupons());
        if (wallet.getExpiredCoupons() != null)
            coupons.addAll(wallet.getExpiredCoupons());

        unavailableList.setAdapter(new CouponListAdapter(coupons));
        if (coupons.size() == 0) {
            // a footer view can only belong to one list
            ImageView unavailableEmptyImage = new ImageView(activity);
            unavailableEmptyImage.setImageResource(ViewUtils.getDrawableId(activity, "cw_pay_coupon_empty"));
            unavailableList.addFooterView(unavailableEmptyImage);
        }
        availableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position is also the index passed to the listener. notifyDataSetChanged
                // redraws the rows so the tick moves to the new row. The empty-state footer is no
                // coupon.
                if (wallet.getAvailableCoupons() != null && i < wallet.getAvailableCoupons().size()) {
                    selectedIndex = i;
                    ((BaseAdapter) availableList.getAdapter()).notifyDataSetChanged();
                    if (listener != null)
                        listener.onPayTypeSelected(i);
                }
            }
        });
        unavailableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // For the empty-state footer the wrapping adapter returns the footer's data, which
                // addFooterView(View) leaves null, so no toast appears.
                CouponModel coup = (CouponModel) unavailableList.getAdapter().getItem(i);
                if (coup != null) {
                    // Type 1 means used; any other type here is treated as expired, matching
                    // getView.
                    if (coup.getType() == 1)
                        Toast.makeText(activity, "该券已使用", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(activity, "该券已过期", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    /**
     * Adapter used by both pages; it draws the given list and reads the outer selectedIndex to
     * place the tick.
     */
    public class CouponListAdapter extends BaseAdapter {

        public List<CouponModel> coupons;

        public CouponListAdapter(List<CouponModel> coupons) {
            this.coupons = coupons;
        }

        @Override
        public int getCount() {
            // A null list is shown as zero rows, so getItem and getView are not reached for it.
            SdkLogger.logDebug((coupons == null ? 0 : coupons.size()) + ".coupon....");
            return coupons != null ? coupons.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return coupons.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // New rows are inflated and their child views cached in a ViewHolder tag; recycled
            // rows reuse the holder, so every field below is set again on each bind to clear what
            // the previous coupon left.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(activity).inflate(ViewUtils.getLayoutId(activity, "cw_dialog_newpay_coupon_item"), null);
                viewHolder.valueText = ViewUtils.findView(view, resolveId("ch_dialog_coupon_list_item_value"));
                viewHolder.formText = ViewUtils.findView(view, resolveId("ch_dialog_coupon_list_item_form"));
                viewHolder.nameText = ViewUtils.findView(view, resolveId("ch_dialog_coupon_list_item_name"));
                viewHolder.timeText = ViewUtils.findView(view, resolveId("ch_dialog_coupon_list_item_time"));
                viewHolder.checkBox = ViewUtils.findView(view, resolveId("ch_dialog_coupon_list_item_cbox"));
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            CouponModel coupon = coupons.get(i);
            viewHolder.valueText.setText(coupon.getValue());
            // Form 1 is shown as a discount (折); every other form is shown as an amount (元).
            viewHolder.formText.setText(coupon.getForm() == 1 ? "折" : "元");
            viewHolder.nameText.setText(coupon.getName());
            // Type 0 is valid and shows the expiry time. Type 1 is used, and anything else is
            // expired.
            if (coupon.getType() == 0) {
                viewHolder.timeText.setText("有效期至：" + coupon.getExpireTime());
                viewHolder.timeText.setTextColor(Color.parseColor("#a79ee6"));
            } else if (coupon.getType() == 1) {
                viewHolder.timeText.setTextColor(Color.parseColor("#ff5f00"));
                viewHolder.timeText.setText("已使用");
            } else {
                viewHolder.timeText.setTextColor(Color.parseColor("#ff5f00"));
                viewHolder.timeText.setText("已过期");
            }
            // INVISIBLE rather than GONE keeps the tick's space, so rows keep the same layout
            // whether or not they are chosen.
            if (selectedIndex == i)
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            else
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
            return view;
        }

        /**
         * Holds the child views of one recycled row so getView skips repeated lookups.
         */
        public class ViewHolder {
            public TextView valueText;
            public TextView formText;
            public TextView nameText;
            public TextView timeText;
            public ImageView checkBox;
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping a tab scrolls the pager smoothly; the page-change listener then recolours the
        // tabs.
        if (view == availableTab) {
            pager.setCurrentItem(0, true);
        } else if (view == unavailableTab) {
            pager.setCurrentItem(1, true);
        }
    }


    /**
     * A view of the wrong type fails with ClassCastException at the caller's assignment.
     */
    private <T extends View> T findView(String id) {
        // Searches inside the dialog's root view; the other overload searches a given page
        // instead.
        return ViewUtils.findView(rootView, resolveId(id));
    }

    private <T extends View> T findView(View view, String id) {
        return ViewUtils.findView(view, resolveId(id));
    }

    /**
     * Converts a resource name to a view id through ViewUtils for the dialog's activity.
     */
    private int resolveId(String id) {
        return ViewUtils.getViewId(activity, id);
    }
}
